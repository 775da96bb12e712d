/*
 * Binds a list of FriendModel entries into rows inflated from item_friend, one row per list
 * element. onCreateViewHolder inflates the layout and FriendViewHolder looks up its four child
 * views once. onBindViewHolder then either shows a loading spinner, or fills nickname, flag and
 * avatar and attaches a click handler that passes the row's player id to the FriendClickListener.
 * The list is stored by reference, so the caller changes it and must notify the adapter. Images
 * load through Glide with MainActivity's application context rather than the row's own context.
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
import app.model.FriendModel;
import app.model.PlayerApi;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * Shows friend rows. An entry whose getPlayerId() is empty is drawn as a loading placeholder
 * instead of a player.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

    /**
     * Stored as given, not copied; getItemCount and every bind read it directly.
     */
    private List<FriendModel> friends;
    private FriendClickListener listener;

    /**
     * Caches the row's child views, found once per inflated row, so binding does no view lookups.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {

        public TextView nickname;
        public ImageView flag;
        public ImageView avatar;
        public View loading;

        public FriendViewHolder(View view) {
            super(view);
            nickname = (TextView) view.findViewById(R.id.nickname);
            flag = (ImageView) view.findViewById(R.id.flag);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            loading = view.findViewById(R.id.loading);
        }
    }

    public FriendsAdapter(List<FriendModel> myDataset, FriendClickListener listener) {
        friends = myDataset;
        this.listener = listener;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so its layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
        FriendViewHolder vh = new FriendViewHolder(v);
        return vh;
    }


    @Override
    public int getItemCount() {
        return friends.size();
    }


    @Override
    public void onBindViewHolder(FriendViewHolder holder, final int position) {
        // An empty getPlayerId() marks a placeholder row. Only the spinner shows, and the click
        // handler is removed so a recycled holder cannot fire an earlier row's click.
        if (friends.get(position).getPlayerId().equals("")) {
            holder.loading.setVisibility(View.VISIBLE);
            holder.nickname.setVisibility(View.GONE);
            holder.flag.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.loading.setVisibility(View.GONE);
            holder.nickname.setVisibility(View.VISIBLE);
            holder.flag.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);

            // Any exception while setting the nickname is logged under the tag frad, and binding
            // goes on to the flag and avatar.
            try {
                holder.nickname.setText(friends.get(position).getNickname());
            } catch (Exception e) {
                Log.v("frad", e.toString());
            }
            // The flag is read from bundled assets by lower-cased country code, so "DE" loads
            // flags/de.png. A null country is logged and clears the recycled flag.
            try {
                Glide.with(MainActivity.getAppContext()).load(Uri.parse("file:///android_asset/flags/" + friends.get(position).getCountry().toLowerCase() + ".png")).into(holder.flag);
            } catch (Exception e) {
                Log.v("glide", e.toString());
                Glide.with(MainActivity.getAppContext()).clear(holder.flag);
            }
            try {
                // An empty avatar string loads the bundled round placeholder. Otherwise the URL
                // returned by PlayerApi.checkImageUrl is loaded, with that placeholder shown until
                // the image arrives.
                RequestBuilder avatarRequest;
                // A null avatar makes equals throw, which lands in the catch below and shows the
                // placeholder drawable instead.
                if (friends.get(position).getAvatar().equals("")) {
                    avatarRequest = Glide.with(MainActivity.getAppContext())
                            .load(R.drawable.no_avatar_round);
                    // transition() on a Glide RequestBuilder changes and returns the same builder,
                    // so its effect carries over to into() without reassignment.
                    avatarRequest.transition(DrawableTransitionOptions.withCrossFade());
                    avatarRequest.into(holder.avatar);
                } else {
                    avatarRequest = Glide
                            .with(MainActivity.getAppContext())
                            .load(PlayerApi.checkImageUrl(friends.get(position).getAvatar()))
                            .placeholder(R.drawable.no_avatar_round);
                    avatarRequest.transition(DrawableTransitionOptions.withCrossFade());
                    // Only the remote avatar gets the circle crop; the empty-avatar branch loads
                    // the drawable as it is.
                    avatarRequest.apply(RequestOptions.circleCropTransform())
                            .into(holder.avatar);
                }

            } catch (Exception e) {
                Log.v("glide", e.toString());

                // Fallback after any failure above: the placeholder is loaded so that a recycled
                // row does not keep the previous player's avatar.
                RequestBuilder avatarRequest = Glide
                        .with(MainActivity.getAppContext())
                        .load(R.drawable.no_avatar_round)
                        .placeholder(R.drawable.no_avatar_round);
                avatarRequest.transition(DrawableTransitionOptions.withCrossFade());
                avatarRequest.into(holder.avatar);
            }
            // The handler reads friends.get(position) when clicked, using the position this row
            // was bound at, and passes on only the player id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFriendClick(friends.get(position).getPlayerId());
                }
            });
        }
    }
}
