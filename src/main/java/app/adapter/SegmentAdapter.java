/*
 * Shows Segment entries as picker tiles, each with a label and a blurred image, and keeps one tile
 * selected. The selection is kept in two places: each Segment's selected flag, which survives
 * rebinding, and selectedView, the tile view last marked selected. A click clears the old view and
 * every flag, marks the clicked tile and its segment, and passes the segment's stats and position
 * to the SegmentPickListener.
 */
package app.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.SegmentPickListener;
import app.model.Segment;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.util.List;

public class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.SegmentViewHolder> {

    private List<Segment> segments;
    private SegmentPickListener listener;
    /**
     * The tile view currently highlighted, so a click can unhighlight it without a rebind. Updated
     * when a selected segment is bound and on each click.
     */
    View selectedView = null;

    public static class SegmentViewHolder extends RecyclerView.ViewHolder {
        public ImageView segmentImage;
        public View selectedBackground;
        public TextView segmentLabel;
        public SegmentViewHolder(View view) {
            super(view);
            segmentImage = (ImageView) view.findViewById(R.id.segmentImage);
            selectedBackground = view.findViewById(R.id.segmentSelectedBg);
            segmentLabel = (TextView) view.findViewById(R.id.segmentLabel);
        }
    }

    public SegmentAdapter(List<Segment> segments, SegmentPickListener listener) {
        this.segments = segments;
        this.listener = listener;
    }

    @Override
    public SegmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_segment_picker, parent, false);
        SegmentViewHolder vh = new SegmentViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SegmentAdapter.SegmentViewHolder holder, int position) {
        final int pos = position;
        final Segment c = segments.get(position);

        holder.segmentLabel.setText(c.label);
        // Binding a selected segment records its view, so a later click can clear it.
        if(c.selected) {
            selectedView = holder.itemView;
        }
        // Set in both directions so a recycled view does not keep a previous highlight.
        holder.itemView.setSelected(c.selected);

        try {
            RequestBuilder r = Glide.with(MainActivity.getAppContext()).load(c.image)
                    .transform(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new BlurTransformation(5, 1)});
            r.transition(DrawableTransitionOptions.withCrossFade());
            r.into(holder.segmentImage);
        } catch (Exception e) {
            Log.v("glide", e.toString());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old highlight is cleared first so that only the clicked tile stays selected.
                if(selectedView != null){
                    selectedView.setSelected(false);
                }
                selectedView = view;
                selectedView.setSelected(true);

                // Every flag is reset before the clicked segment is set, so after a click exactly
                // one flag is true.
                for (Segment s : segments) {
                    s.selected = false;
                }
                c.selected = true;
                // The listener gets the segment's stats and the bind-time position.
                listener.onSegmentPick(c.stats, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }
}
