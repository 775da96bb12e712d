package app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the win rate as a ring: a grey track with a green arc of winRate percent, starting at the
 * top and running clockwise.
 */
public class WinRateCircleView extends View {
    private final int winRate;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public WinRateCircleView(Context context, int winRate) {
        super(context);
        this.winRate = winRate;
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#28a745"));
        canvas.drawArc(bounds, -90, 360f * winRate / 100f, false, paint);
    }
}
