/*
 * Finds the label and value TextViews of one stat layout once by id, so callers can set the label
 * from a string resource and the value as text.
 */
package app.model;

import android.view.View;
import android.widget.TextView;

import com.blunix.statsforfaceit.R;

public class StatView {
    TextView labelView;
    TextView valueView;
    public StatView(View layout) {
        labelView = layout.findViewById(R.id.label);
        valueView = layout.findViewById(R.id.value);
    }
    public void setLabelText(int resId) {
        labelView.setText(resId);
    }
    public void setValueText(String value) {
        valueView.setText(value);
    }
}
