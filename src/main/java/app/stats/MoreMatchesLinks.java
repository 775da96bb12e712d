/*
 * Shows a player's match history as a list that loads in pages of up to 20 entries. It starts with
 * the first page and asks for the next one whenever the list is scrolled to its bottom and fewer
 * than matchesCount entries are loaded. parseHistory appends each page to the shared matches list,
 * which the adapter displays, and keeps an empty placeholder entry at the end while more matches
 * remain. page and matches live on the fragment, so a rebuilt view shows the loaded entries
 * without a new request. Tapping an entry opens MatchLinks for that match.
 */
package app.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ConnectionListener;
import app.listener.MatchClickListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;
import app.model.PlayerApi;
import app.model.MatchHistoryEntry;
import app.model.PlayerHeader;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MoreMatchesLinks extends Fragment implements
        NicknameListener,
        NoStatsListener,
        ConnectionListener {

    private String playerId;
    private String gameId;
    private String nickname;
    /**
     * The total number of matches the player has, used as the stopping point for paging.
     */
    private int matchesCount;
    View rootView;
    RelativeLayout loadingView;
    RelativeLayout noConnectionView;
    RelativeLayout loadingErrorView;
    PlayerHeader headerPresenter;

    RecyclerView.Adapter adapter = null;
    /**
     * The adapter is handed this same list, so the entries added in parseHistory show up after
     * notifyDataSetChanged.
     */
    List<MatchHistoryEntry> matches = new ArrayList<>();

    /**
     * The zero-based index of the next page to request, incremented after each page parses
     * successfully.
     */
    int page = 0;
    /**
     * Stops repeated bottom-of-list events, and those while the first page loads, from sending
     * several requests. It is cleared only when a page returns at least one entry, so after an
     * empty page, reaching the bottom again requests nothing.
     */
    boolean loadingMore = false;

    public static MoreMatchesLinks newInstance(String player_id, String game_id, String nickname, int matchesCount) {
        MoreMatchesLinks f = new MoreMatchesLinks();
        Bundle params = new Bundle();
        params.putString("player_id", player_id);
        params.putString("game_id", game_id);
        params.putString("nickname", nickname);
        params.putInt("matchesCount", matchesCount);
        f.setArguments(params);
        return f;
    }

    /**
     * Used both after a page arrives and when a rebuilt view already holds entries.
     */
    private void showHeader() {
        loadingView.setVisibility(View.GONE);
        headerPresenter.setHeader(getString(R.string.matches_history), nickname);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_matches_history, container, false);
        loadingView = rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);

        noConnectionView = rootView.findViewById(R.id.no_connection);
        noConnectionView.setVisibility(View.GONE);

        loadingErrorView = rootView.findViewById(R.id.loading_error);
        loadingErrorView.setVisibility(View.GONE);

        headerPresenter = new PlayerHeader(
                (TextView) rootView.findViewById(R.id.title),
                (TextView) rootView.findViewById(R.id.subTitle),
                (ImageView) rootView.findViewById(R.id.logo)
        );
        headerPresenter.setHeader(getString(R.string.loading), "");

        RecyclerView recyclerView = rootView.findViewById(R.id.matches_history_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is built over the existing matches list each time the view is created.
        // gameId has already been read in onCreate.
        adapter = new app.adapter.MatchHistoryAdapter(matches, gameId, new MatchClickListener() {
            @Override
            public void onMatchClick(String match_id, Long finished_at) {
                // The game and player ids of this list are passed on, so the match screen picks
                // the right layout and highlights this player.
                MainActivity.showFragmentWithBackStack(MatchLinks.newInstance(match_id, gameId, playerId, finished_at));
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, which
                // means its bottom is reached.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        loadingMore = true;
                        // A page brings at most 20 entries, so the trailing placeholder is not
                        // counted. Example with matchesCount 45: after one page 20 entries are
                        // loaded, so another page is requested.
                        if (Math.min(matches.size(), page * 20) < matchesCount) {
                            loadNextPage();
                        }
                    }
                }
            }
        });

        // With no entries loaded yet, the flag is set before the first request so a scroll event
        // cannot start a second one.
        if (matches.size() <= 0) {
            loadingMore = true;
            loadNextPage();
        } else {
            showHeader();
        }

        return rootView;
    }

    @Override
    public void onResponse(String response) {
        // showHeader runs even if parsing failed, so the history title replaces the loading title
        // either way.
        parseHistory(response);
        showHeader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            playerId = getArguments().getString("player_id");
            gameId = getArguments().getString("game_id");
            nickname = getArguments().getString("nickname");
            matchesCount = getArguments().getInt("matchesCount");
        }
    }

    public void parseHistory(String response) {
        Gson gson = new Gson();
        try {
            Type t = new TypeToken<List<MatchHistoryEntry>>() {
            }.getType();
            List<MatchHistoryEntry> newMatches = gson.fromJson(response, t);
            // page advances before the list changes, so the next request asks for the following
            // page.
            page++;
            // An empty trailing entry stands for the rows still to be loaded
            if (matches.size() > 0) {
                if (matches.get(matches.size() - 1).getMatchId().equals("")) {
                    matches.remove(matches.size() - 1);
                }
            }
            matches.addAll(newMatches);
            // Example with matchesCount 45: the pages give 20+1, then 40+1 with the placeholder,
            // then 45 without one.
            if (matches.size() < matchesCount) {
                matches.add(new MatchHistoryEntry());
            }
            adapter.notifyDataSetChanged();

            // An empty page leaves loadingMore set, so later scrolls to the bottom request
            // nothing.
            if (newMatches.size() != 0) {
                loadingMore = false;
            }
        } catch (Exception exception) {
            // The player and game ids joined by an underscore identify the failed list in the
            // analytics event.
            showLoadingError(playerId + "_" + gameId);
        }
    }

    @Override
    public void onNoStats() {
        loadingView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
    }

    public void showLoadingError(String player_id_game_id) {
        loadingView.setVisibility(View.GONE);
        loadingErrorView.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("player_id_game_id", player_id_game_id);
        MainActivity.analytics.logEvent("matches_history_fragment_loading_error", params);
    }

    @Override
    public void onConnectionError() {
        loadingView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.VISIBLE);
    }

    public void loadNextPage() {
        // The page index and size=20 here must agree with the page * 20 check in the scroll
        // listener.
        PlayerApi.fetchWithFallback("/players/" + playerId + "/history?game=" + gameId + "&page=" + page + "&size=20", this, this, this);
    }
}
