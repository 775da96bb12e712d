/*
 * Binds GameModel entries into item_game rows that show a game name, an Elo value, a skill-level
 * icon and a blurred background image. onCreateViewHolder inflates the row and GameViewHolder
 * caches its views. onBindViewHolder fills them and attaches a click handler that hands the whole
 * GameModel to the GameClickListener. Images load through Glide with MainActivity's application
 * context, and load failures are logged, not thrown.
 */
package app.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.GameClickListener;
import app.model.GameModel;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.util.List;

public class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.GameViewHolder> {

    private List<GameModel> games;
    private GameClickListener listener;

    public GamesAdapter(List<GameModel> games, GameClickListener listener) {
        this.games = games;
        this.listener = listener;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        GameViewHolder vh = new GameViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(GamesAdapter.GameViewHolder holder, final int position) {

        // The short label is preferred; a null or empty one falls back to the raw game id.
        if (games.get(position).getShortLabel() == null || games.get(position).getShortLabel().equals("")) {
            holder.gameName.setText(games.get(position).getGameId());
        } else {
            holder.gameName.setText(games.get(position).getShortLabel());
        }

        // Concatenating with an empty string turns whatever getFaceitElo returns into text.
        // Passing an int straight to setText would instead be read as a string resource id.
        holder.faceitElo.setText(games.get(position).getFaceitElo() + "");

        try {
            // The icon is found by resource name, so skill level 7 becomes drawable ic_lvl_7 in
            // the app's package. getIdentifier returns 0 when no drawable has that name.
            Glide.with(MainActivity.getAppContext())
                    .load(MainActivity.getAppContext().getResources().getIdentifier("ic_lvl_" + games.get(position).getSkillLevel(), "drawable", MainActivity.getAppContext().getPackageName()))
                    .into(holder.skillLevel);
        } catch (Exception e) {
            Log.v("glide", e.toString());
        }
        try {
            // The landing page image is center-cropped first and then blurred.
            // BlurTransformation(15, 3) takes a blur radius and a downsampling factor.
            RequestBuilder r = Glide.with(MainActivity.getAppContext())
                    .load(games.get(position).getLandingPage())
                    .transform(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new BlurTransformation(15, 3)});
            r.transition(DrawableTransitionOptions.withCrossFade());
            r.into(holder.background);
        } catch (Exception e) {
            Log.v("glide", e.toString());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the GameModel found at the bind-time position when the row is clicked.
                listener.onGameClick(games.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * Holds the four row views, looked up once when the row is inflated.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView gameName;
        public ImageView background;
        public ImageView skillLevel;
        public TextView faceitElo;

        public GameViewHolder(View view) {
            super(view);
            gameName = (TextView) view.findViewById(R.id.gameName);
            skillLevel = (ImageView) view.findViewById(R.id.skill_level);
            background = (ImageView) view.findViewById(R.id.background);
            faceitElo = (TextView) view.findViewById(R.id.faceit_elo);
        }
    }
}
