/*
 * Lists player search results as item_search rows with a nickname, a country flag and a verified
 * badge. onBindViewHolder fills each row from a PlayerItem and, on click, sends the player id to a
 * FriendClickListener, the same listener type the friend rows use. The results list is kept by
 * reference, so the caller updates it and notifies the adapter.
 */
package app.adapter;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.FriendClickListener;
import app.model.PlayerItem;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    private List<PlayerItem> results;
    private FriendClickListener listener;

    public SearchAdapter(List<PlayerItem> results, FriendClickListener listener) {
        this.results = results;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, final int position) {
        holder.nickname.setText(results.get(position).getNickname());
        try {
            // The flag asset path uses the lower-cased country code. A null country is logged and
            // clears the recycled flag.
            Glide.with(MainActivity.getAppContext()).load(Uri.parse("file:///android_asset/flags/" + results.get(position).getCountry().toLowerCase() + ".png")).into(holder.flag);
        } catch (Exception e) {
            Log.v("glide", e.toString());
            Glide.with(MainActivity.getAppContext()).clear(holder.flag);
        }
        // Set on every bind, in both directions, so recycled rows drop a previous badge.
        holder.verified.setVisibility(results.get(position).getVerified() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the result at the bind-time position when clicked and passes on only its
                // player id.
                listener.onFriendClick(results.get(position).getPlayerId());
            }
        });
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        SearchViewHolder vh = new SearchViewHolder(v);
        return vh;
    }

    /**
     * Caches nickname, flag and verified badge views, found once per inflated row.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        public TextView nickname;
        public ImageView flag;
        public ImageView verified;

        public SearchViewHolder(View view) {
            super(view);
            nickname = (TextView) view.findViewById(R.id.nickname);
            flag = (ImageView) view.findViewById(R.id.flag);
            verified = (ImageView) view.findViewById(R.id.verified);
        }
    }
}
