/*
 * Binds MatchHistoryEntry items into item_match_preview cards. Each card shows team, map, score or
 * result, Elo, finish time, the Elo change against the following entry, and per-game stats. An
 * entry with an empty match id is drawn as a loading spinner instead of a card. setVisibleCount
 * can cap the row count. onCreateViewHolder keeps the parent's Context because onBindViewHolder
 * reads the stats labels from its string resources. Clicking a card sends the match id and finish
 * time to the MatchClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.MatchClickListener;
import app.model.MatchHistoryEntry;

import com.google.gson.JsonObject;

import com.blunix.statsforfaceit.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MatchHistoryAdapter extends RecyclerView.Adapter<MatchHistoryAdapter.MatchViewHolder> {

    /**
     * -1 means no cap; any other value limits getItemCount only when it is not larger than the
     * list.
     */
    int visibleCount = -1;
    private List<MatchHistoryEntry> matches;
    /**
     * Chooses the stats block in onBindViewHolder; only "csgo" fills it.
     */
    private String gameType;
    private MatchClickListener listener;
    /**
     * Assigned in onCreateViewHolder, so it is set only once a holder has been created; the stats
     * labels in onBindViewHolder depend on that order.
     */
    private Context context;

    public MatchHistoryAdapter(List<MatchHistoryEntry> matches, String gameType, MatchClickListener listener) {
        this.matches = matches;
        this.gameType = gameType;
        this.listener = listener;
    }


    @Override
    public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match_preview, parent, false);
        MatchViewHolder vh = new MatchViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(MatchHistoryAdapter.MatchViewHolder holder, int position) {
        final MatchHistoryEntry c = matches.get(position);

        // An empty match id marks a placeholder. Only the spinner shows, and the click handler is
        // cleared so a recycled row cannot open an earlier match.
        if (c.getMatchId().equals("")) {
            holder.loading.setVisibility(View.VISIBLE);
            holder.card.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.loading.setVisibility(View.GONE);
            holder.card.setVisibility(View.VISIBLE);

            holder.teamName.setText(c.getTeamName());
            holder.mapName.setText(c.getMapName());

            // A non-empty score is shown as it is. Without one, a result of "win" or "loss"
            // becomes a localized word, and any other result leaves the score blank.
            if (!c.getScore().equals("")) {
                holder.score.setText(c.getScore());
            } else {
                if (c.getResult().equals("win")) {
                    holder.score.setText(R.string.win);
                } else if (c.getResult().equals("loss")) {
                    holder.score.setText(R.string.loss);
                } else {
                    holder.score.setText("");
                }
            }

            // An empty Elo is shown as "?".
            if (!c.getElo().equals("")) {
                holder.eloPoints.setText(c.getElo());
            } else {
                holder.eloPoints.setText("?");
            }

            // getFinishedAt is read as epoch milliseconds and formatted in the default time zone
            // as day, short month name, year and 24-hour time.
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeInMillis(c.getFinishedAt());
            String date = DateFormat.format("dd MMM yyyy HH:mm", cal).toString();

            holder.date.setText(date);

            // Elo change compared with the next (older) match in the list
            int eloDiff = 0;
            // Only an entry that has a following entry gets a difference. The last row, or a row
            // where either Elo fails to parse as an integer, hides the arrow and clears the text.
            if ((position + 1) < matches.size()) {
                try {

                    // Example: Elo 1490 here and 1510 on the next entry gives -20, shown as 20 in
                    // red with the down arrow. 1510 here and 1490 next gives 20 in green with the
                    // up arrow. A difference of 0 counts as a gain.
                    eloDiff = Integer.parseInt(c.getElo()) - Integer.parseInt(matches.get(position + 1).getElo());
                    holder.eloDiffArrow.setVisibility(View.VISIBLE);
                    holder.eloDiffDownArrow.setVisibility(eloDiff < 0 ? View.VISIBLE : View.GONE);
                    holder.eloDiffUpArrow.setVisibility(eloDiff < 0 ? View.GONE : View.VISIBLE);
                    holder.eloDiff.setTextColor(eloDiff < 0 ? Color.RED : Color.GREEN);
                    holder.eloDiff.setText(Math.abs(eloDiff) + "");
                } catch (Exception e) {
                    holder.eloDiff.setText("");
                    holder.eloDiffArrow.setVisibility(View.GONE);
                }
            } else {
                holder.eloDiff.setText("");
                holder.eloDiffArrow.setVisibility(View.GONE);
            }

            // The background follows the result when there is one. Otherwise it uses the sign of
            // eloDiff, which stays 0, drawn as a win, when no difference could be computed.
            if (!c.getResult().equals("")) {
                holder.container.setBackgroundResource(c.getResult().equals("win") ? R.drawable.gradient_win : R.drawable.gradient_loss);
            } else {
                holder.container.setBackgroundResource(eloDiff < 0 ? R.drawable.gradient_loss : R.drawable.gradient_win);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler captures the entry itself, not a position, so it reports the
                    // match this row was bound to.
                    listener.onMatchClick(c.getMatchId(), c.getFinishedAt());
                }
            });

            // For csgo, each stats line is a localized label, a colon and the raw value from
            // getStats. Other game types hide the stats block.
            switch (gameType) {
                case "csgo":
                    // Each key read below is looked up by its exact display name; JsonObject.get
                    // returns null for a key that is absent.
                    JsonObject stats = c.getStats().getAsJsonObject();

                    holder.stats0.setText(context.getString(R.string.short_kills) + ": " + stats.get("Kills").getAsString());
                    holder.stats1.setText(context.getString(R.string.short_assists) + ": " + stats.get("Assists").getAsString());
                    holder.stats2.setText(context.getString(R.string.short_deaths) + ": " + stats.get("Deaths").getAsString());
                    holder.stats3.setText(context.getString(R.string.kd) + ": " + stats.get("Average K/D Ratio").getAsString());
                    holder.stats4.setText(context.getString(R.string.hsP) + ": " + stats.get("Average Headshots %").getAsString());

                    break;
                default:
                    holder.matchStats.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Takes effect on the next count query; the RecyclerView redraws only after the adapter is
     * notified.
     */
    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    @Override
    public int getItemCount() {
        // Example: with 20 matches, a cap of 5 gives 5, a cap of 30 exceeds the list and gives 20,
        // and -1 gives 20.
        if (visibleCount != -1 && visibleCount <= matches.size()) {
            return visibleCount;
        } else {
            return matches.size();
        }
    }

    /**
     * Caches the card's views; matchStats wraps the five stats lines.
     */
    public static class MatchViewHolder extends RecyclerView.ViewHolder {
        public TextView teamName;
        public RelativeLayout container;
        public TextView date;
        public TextView mapName;
        public TextView score;
        public TextView eloLabel;
        public TextView eloPoints;
        public TextView eloDiff;
        public RelativeLayout eloDiffArrow;
        public ImageView eloDiffDownArrow;
        public ImageView eloDiffUpArrow;
        public View loading;
        public CardView card;

        public TextView stats0;
        public TextView stats1;
        public TextView stats2;
        public TextView stats3;
        public TextView stats4;
        public LinearLayout matchStats;

        public MatchViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            teamName = (TextView) view.findViewById(R.id.teamName);
            mapName = (TextView) view.findViewById(R.id.mapName);
            score = (TextView) view.findViewById(R.id.score);
            eloLabel = (TextView) view.findViewById(R.id.eloLabel);
            eloDiff = (TextView) view.findViewById(R.id.eloDiff);
            eloDiffArrow = (RelativeLayout) view.findViewById(R.id.eloDiffArrow);
            eloDiffUpArrow = (ImageView) view.findViewById(R.id.eloDiffUpArrow);
            eloDiffDownArrow = (ImageView) view.findViewById(R.id.eloDiffDownArrow);
            eloPoints = (TextView) view.findViewById(R.id.eloPoints);
            date = (TextView) view.findViewById(R.id.date);
            loading = view.findViewById(R.id.loading);
            card = (CardView) view.findViewById(R.id.card);

            matchStats = (LinearLayout) view.findViewById(R.id.match_stats);
            stats0 = (TextView) view.findViewById(R.id.stats0);
            stats1 = (TextView) view.findViewById(R.id.stats1);
            stats2 = (TextView) view.findViewById(R.id.stats2);
            stats3 = (TextView) view.findViewById(R.id.stats3);
            stats4 = (TextView) view.findViewById(R.id.stats4);
        }
    }
}
