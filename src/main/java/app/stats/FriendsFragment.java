/*
 * Shows a player's friends as a list loaded in pages of 20. onCreate reads the player id, nickname
 * and friend total from the arguments. onCreateView builds the views and asks for the first page
 * unless entries are already held. PlayerApi.fetchWithFallback answers through this fragment's
 * onResponse, onNoStats or onConnectionError. loadFriends appends each page, advances offset and
 * adds an empty placeholder after a full page. The scroll listener requests the next page at the
 * bottom, and loadingMore keeps requests to one at a time.
 */
package app.stats;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FriendsAdapter;
import app.listener.ConnectionListener;
import app.listener.FriendClickListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;
import app.model.FriendModel;
import app.model.PlayerApi;
import app.model.PlayerHeader;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends Fragment
            implements NicknameListener, NoStatsListener, ConnectionListener {
    View rootView;
    RelativeLayout loadingLayout;
    RelativeLayout noConnectionLayout;
    RelativeLayout loadErrorLayout;
    PlayerHeader header;
    RecyclerView.Adapter friendsAdapter = null;
    /**
     * Passed to FriendsAdapter, and loadFriends calls notifyDataSetChanged after each change to
     * it.
     */
    List<FriendModel> friends = new ArrayList<>();
    private String playerId;
    private String nickname;
    private int totalFriends;
    /**
     * The offset of the next page to request. loadFriends adds 20 after each parsed page, whatever
     * that page's size.
     */
    int offset = 0;
    /**
     * Set when a scroll reaches the bottom or the first page is requested. It is cleared only
     * after a full page of 20, so a shorter page stops further requests.
     */
    boolean loadingMore = false;

    public FriendsFragment() {
        // Required empty public constructor
    }
    /**
     * These argument keys must match the ones read in onCreate.
     */
    public static FriendsFragment newInstance(String playerId, String nickname, int friendsCount) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("player_id", playerId);
        args.putString("nickname", nickname);
        args.putInt("friendsCount", friendsCount);

        fragment.setArguments(args);

        return fragment;
    }
    private void showHeader() {
        loadingLayout.setVisibility(View.GONE);
        final String title = getString(R.string.friends);
        header.setHeader(title, nickname);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        loadingLayout = rootView.findViewById(R.id.loading);
        // The screen starts on the loading panel with both error panels hidden. showHeader,
        // onConnectionError and showLoadError then switch between them.
        loadingLayout.setVisibility(View.VISIBLE);
        noConnectionLayout = rootView.findViewById(R.id.no_connection);
        noConnectionLayout.setVisibility(View.GONE);
        loadErrorLayout = rootView.findViewById(R.id.loading_error);
        loadErrorLayout.setVisibility(View.GONE);
        header = new PlayerHeader((TextView) rootView.findViewById(R.id.title),
                (TextView) rootView.findViewById(R.id.subTitle),
                (ImageView) rootView.findViewById(R.id.logo));
        // The empty subtitle hides the subtitle view until showHeader puts the nickname there.
        header.setHeader(getString(R.string.loading), "");
        RecyclerView friendsRecycler = (RecyclerView) rootView.findViewById(R.id.friends_recycler);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        friendsAdapter = new FriendsAdapter(friends, new FriendClickListener() {
            @Override
            public void onFriendClick(String playerId) {
                PlayerProfileFragment playerProfile = PlayerProfileFragment.newInstance("player_id", playerId);
                MainActivity.showFragmentWithBackStack(playerProfile);
            }
        });
        friendsRecycler.setAdapter(friendsAdapter);
        friendsRecycler.addOnScrollListener(
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // canScrollVertically(1) returns false when the list is at its bottom. The
                    // check runs on every scroll state change.
                    if (!recyclerView.canScrollVertically(1))
                        if (!loadingMore) {
                            loadingMore = true;
                            // The total comes from the arguments. It is 0 when none were given, so
                            // scrolling then never requests more. The placeholder follows only a
                            // full page, so at most offset entries are loaded: it is not counted.
                            if (Math.min(friends.size(), offset) < totalFriends) {
                                // Example: after two full pages, offset is 40 and friends holds 41
                                // entries including the placeholder. min gives 40, so with a total
                                // of 55 the page at offset 40 is requested. When the check fails,
                                // loadingMore stays set and no later scroll requests again.
                                requestFriends();
                            }
                        }
                }
            });

        // Entries kept from an earlier view of this same fragment are shown again without a new
        // request.
        if (friends.size() > 0) {
            showHeader();
        } else {
            // Set before the first request, so reaching the bottom in the meantime sends no second
            // request.
            loadingMore = true;
            requestFriends();
        }

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Absent keys give null strings and a total of 0.
            playerId = getArguments().getString("player_id");
            nickname = getArguments().getString("nickname");
            totalFriends = getArguments().getInt("friendsCount");
        }
    }
    @Override
    public void onResponse(String response) {
        // The list is updated before showHeader hides the loading panel.
        loadFriends(response);
        showHeader();
    }
    @Override
    public void onNoStats() {
        // loadingMore stays set, so no more pages are requested after this.
        showHeader();
        Log.v("Friends", "nf");
    }
    @Override
    public void onConnectionError() {
        // Only the no-connection panel is shown. loadingMore also stays set here, which stops
        // further paging.
        loadingLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        Log.v("Friends", "nc");
    }
    public void requestFriends() {
        // The limit of 20 matches the page size that loadFriends tests for.
        PlayerApi.fetchWithFallback("/players/" + playerId + "/friends?offset=" + offset + "&limit=20", this, this, this);
    }
    public void loadFriends(String friendsJson) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<List<FriendModel>>(){}.getType();
            List<FriendModel>friendsLoaded = gson.fromJson(friendsJson, type);
            // Reached only after parsing succeeds, so a failed page leaves offset unchanged.
            offset += 20;
            // the last entry is an empty placeholder added while more pages may follow
            if (friends.size() > 0 && friends.get(friends.size() - 1).getPlayerId().equals(""))
                friends.remove(friends.size() - 1);
            friends.addAll(friendsLoaded);
            // A full page means more may follow, so paging is re-enabled and an empty-id
            // placeholder is appended. Example: 20 entries add the placeholder, while 7 entries
            // leave loadingMore set and end paging.
            if (friendsLoaded.size() == 20) {
                loadingMore = false;
                friends.add(new FriendModel());
            }
            friendsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            // Any exception from parsing or updating the list shows the error panel and logs an
            // analytics event with the player id.
            showLoadError(playerId);
        }
    }
    public void showLoadError(String playerId) {
        loadingLayout.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("player_id", playerId);
        MainActivity.analytics.logEvent("friends_fragment_loading_error", params);
    }
}
