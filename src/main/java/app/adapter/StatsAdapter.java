/*
 * Binds StatRow items into item_stats_row rows. Each row holds four label/value fields, and a bind
 * shows either the first alone or the second to fourth. label1 to label3 are compared with -1 and
 * passed to setText, so they act as string resource ids, with -1 marking an absent field. The
 * holder finds the four field containers and then the label and value views inside each one.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.StatRow;

import com.blunix.statsforfaceit.R;

import java.util.List;

/**
 * Each row shows either field 0 alone (label1 -1) or fields 1–3, and field 3 is dropped when
 * label3 is -1. Field 0 never shows together with the others.
 */
public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.StatsRowViewHolder> {

    /**
     * Kept by reference; changes to it need a notify call before they show.
     */
    private List<StatRow> rows;

    /**
     * Every field container has children with the same ids, label and value, so they are looked up
     * inside each container. A lookup on the whole row would return only the first match.
     */
    public static class StatsRowViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout field0Row;
        public RelativeLayout field1Row;
        public RelativeLayout field2Row;
        public RelativeLayout field3Row;

        public TextView field0Label;
        public TextView field1Label;
        public TextView field2Label;
        public TextView field3Label;

        public TextView field0Value;
        public TextView field1Value;
        public TextView field2Value;
        public TextView field3Value;

        public StatsRowViewHolder(View view) {
            super(view);
            field0Row = (RelativeLayout) view.findViewById(R.id.field0);
            field1Row = (RelativeLayout) view.findViewById(R.id.field1);
            field2Row = (RelativeLayout) view.findViewById(R.id.field2);
            field3Row = (RelativeLayout) view.findViewById(R.id.field3);

            field0Label = (TextView) field0Row.findViewById(R.id.label);
            field1Label = (TextView) field1Row.findViewById(R.id.label);
            field2Label = (TextView) field2Row.findViewById(R.id.label);
            field3Label = (TextView) field3Row.findViewById(R.id.label);

            field0Value = (TextView) field0Row.findViewById(R.id.value);
            field1Value = (TextView) field1Row.findViewById(R.id.value);
            field2Value = (TextView) field2Row.findViewById(R.id.value);
            field3Value = (TextView) field3Row.findViewById(R.id.value);
        }
    }

    public StatsAdapter(List<StatRow> rows) {
        this.rows = rows;
    }

    @Override
    public StatsRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stats_row, parent, false);
        StatsRowViewHolder vh = new StatsRowViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(StatsRowViewHolder holder, final int position) {
        StatRow c = rows.get(position);

        // a label1 of -1 marks a row that only shows the first field
        if (c.label1 == -1) {
            // Single-field rows use title as the label and value1 as the value.
            holder.field0Label.setText(c.title);
            holder.field0Value.setText(c.value1);

            holder.field0Row.setVisibility(View.VISIBLE);
            holder.field1Row.setVisibility(View.GONE);
            holder.field2Row.setVisibility(View.GONE);
            holder.field3Row.setVisibility(View.GONE);
        } else {
            // Each field's visibility is set in both branches, so a recycled holder never keeps
            // fields from its previous row.
            holder.field0Row.setVisibility(View.GONE);
            holder.field1Row.setVisibility(View.VISIBLE);
            holder.field2Row.setVisibility(View.VISIBLE);

            // Labels go to setText as resource ids; values are set as given.
            holder.field1Label.setText(c.label1);
            holder.field1Value.setText(c.value1);
            holder.field2Label.setText(c.label2);
            holder.field2Value.setText(c.value2);

            // A label3 of -1 hides the third field. Any other value shows it along with value3.
            if (c.label3 == -1) {
                holder.field3Row.setVisibility(View.GONE);
            } else {
                holder.field3Row.setVisibility(View.VISIBLE);
                holder.field3Label.setText(c.label3);
                holder.field3Value.setText(c.value3);
            }
        }
    }
}
