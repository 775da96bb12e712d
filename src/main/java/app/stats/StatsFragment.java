/*
 * Shows one player's statistics for one game. It requests a JSON response, parses it, and fills
 * these sections: a header, a matches and wins card with an animated win-rate circle, a level and
 * elo bar, lifetime and last-20 stat lists, recent results, match history and a segment picker
 * grouped by mode. onCreate reads the arguments stored by newInstance. onCreateView then builds
 * every adapter over the fragment's own lists and either sends a request or redraws the cached
 * response, so those lists exist before showStats refills them. The listener callbacks switch
 * between the loading, data, no-stats and no-connection layouts. selectMode filters segments into
 * visibleSegments and marks the first one, and fillSegmentStats renders that segment's stats.
 */
package app.stats;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MatchHistoryAdapter;
import app.adapter.SegmentAdapter;
import app.adapter.StatsAdapter;
import app.model.GameModel;
import app.model.MatchHistoryEntry;
import app.model.PlayerApi;
import app.model.PlayerHeader;
import app.model.Segment;
import app.model.StatRow;
import app.model.StatView;
import app.views.WinRateCircleView;
import app.listener.ConnectionListener;
import app.listener.MatchClickListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;
import app.listener.SegmentPickListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for the stats request: a successful response arrives in onResponse, and
 * the two other outcomes arrive in onNoStats and onConnectionError.
 */
public class StatsFragment extends Fragment implements
    NicknameListener, NoStatsListener, ConnectionListener {

    /**
     * Deserialized in onCreate from the JSON string that newInstance stored. Its game id picks the
     * row layout in showStats and fillSegmentStats and is part of the request path and the match
     * links.
     */
    private GameModel game;
    private String playerId;
    private String nickname;

    View rootView;
    /**
     * Raw response from the last successful request. It outlives the view, so when onCreateView
     * runs again with a non-empty value the stats are redrawn from it instead of requested again.
     * The empty string means nothing has arrived yet.
     */
    private String responseJson = "";

    RelativeLayout loadingLayout, noConnectionLayout;
    RelativeLayout noStatsLayout, loadingErrorLayout;
    ImageView reloadButton, browserButton;
    Spinner modeSpinner;
    PlayerHeader playerHeader;
    RelativeLayout last20Layout;

    /**
     * Each adapter is created in onCreateView over one of the lists below. The lists are cleared
     * and refilled in place and the adapter is then notified, so the list objects themselves are
     * never replaced.
     */
    RecyclerView.Adapter mainStatsAdapter = null;
    RecyclerView.Adapter last20Adapter = null;
    MatchHistoryAdapter matchHistoryAdapter = null;

    ArrayList<StatRow> mainStats = new ArrayList<>();
    ArrayList<StatRow> last20Stats = new ArrayList<>();
    ArrayList<MatchHistoryEntry> matchHistory = new ArrayList<>();

    RecyclerView.Adapter segmentPickAdapter = null;
    RecyclerView.Adapter segmentStatsAdapter = null;

    /**
     * segments holds every segment of the response, sorted by label. visibleSegments is the subset
     * for the current mode that the picker grid shows, and segmentStats holds the rows of the
     * segment being displayed.
     */
    ArrayList<Segment> segments = new ArrayList<>();
    ArrayList<Segment> visibleSegments = new ArrayList<>();
    ArrayList<StatRow> segmentStats = new ArrayList<>();

    ArrayAdapter<String> modeAdapter = null;
    /**
     * Distinct segment modes; modeAdapter, and through it the spinner, reads this same list.
     */
    ArrayList<String> modes = new ArrayList<>();

    /**
     * The game goes into the Bundle as a JSON string, and onCreate must read the same three keys
     * back.
     */
    public static StatsFragment newInstance(GameModel game, String playerId, String nickname) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putString("player_profile_game", (new Gson()).toJson(game));
        args.putString("player_id", playerId);
        args.putString("nickname", nickname);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds segmentStats from one segment's stats object and refreshes segmentStatsAdapter, so
     * onCreateView must already have created that adapter. In the fixed layouts a missing key
     * makes stats.get return null, and the getAsString after it throws to the caller.
     */
    private void fillSegmentStats(JsonObject stats) {

        segmentStats.clear();

        // Maps the game id to a layout number: csgo is 0, the three wot ids are 1 to 3, and any
        // other id stays -1 and takes the default branch. showStats uses the same mapping.
        int gameNumber = -1;
        switch (game.getGameId()) {
            case "csgo":
                gameNumber = 0;
                break;
            case "wot_EU":
                gameNumber = 1;
                break;
            case "wot_RU":
                gameNumber = 2;
                break;
            case "wot_NA":
                gameNumber = 3;
                break;
        }

        switch (gameNumber) {
            case 0: // CS:GO
            {
                // Each row holds up to three labelled cells. Percentage values get a % appended,
                // so a Win Rate % of 52 shows as 52%.
                segmentStats.add(new StatRow(R.string.matches, stats.get("Matches").getAsString(),
                                             R.string.win_rate, stats.get("Win Rate %").getAsString() + "%",
                                             R.string.wins, stats.get("Wins").getAsString()));
                segmentStats.add(new StatRow(R.string.kd, stats.get("Average K/D Ratio").getAsString(),
                                             R.string.mvps, stats.get("MVPs").getAsString(),
                                             R.string.headshots, stats.get("Average Headshots %").getAsString() + "%"));
                segmentStats.add(new StatRow(R.string.threeK, stats.get("Triple Kills").getAsString(),
                                             R.string.fourK, stats.get("Quadro Kills").getAsString(),
                                             R.string.fifeK, stats.get("Penta Kills").getAsString()));
                segmentStats.add(new StatRow(R.string.averageKills, stats.get("Average Kills").getAsString(),
                                             R.string.averageAssists, stats.get("Average Assists").getAsString(),
                                             R.string.averageDeaths, stats.get("Average Deaths").getAsString()));
                break;
            }
            // The three regional ids share one layout and one set of keys. Their spellings (Win
            // rate, Win) differ from the csgo keys and must match the response exactly.
            case 1: // WoT EU
            case 2: // WoT RU
            case 3: // WoT NA
            {
                segmentStats.add(new StatRow(R.string.matches, stats.get("Matches").getAsString(),
                                             R.string.win_rate, stats.get("Win rate").getAsString() + "%",
                                             R.string.wins, stats.get("Win").getAsString()));
                // This row has only two cells, unlike the three-cell rows around it.
                segmentStats.add(new StatRow(R.string.averageKills, stats.get("Average Kills").getAsString(),
                                             R.string.averageSurvived, stats.get("Average Survived").getAsString()));
                segmentStats.add(new StatRow(R.string.averageDamageDealt, stats.get("Average Damage Dealt").getAsString(),
                                             R.string.averageDamageRatio, stats.get("Average Damage Ratio").getAsString(),
                                             R.string.averageDamageReceived, stats.get("Average Damage Received").getAsString()));
                break;
            }
            default: {

                // Games without a fixed layout list every entry. Values whose getAsString throws
                // (null, nested objects, arrays) are left out, and rows are sorted by key so their
                // order does not follow the JSON.
                for (Map.Entry<String, JsonElement> entry : stats.entrySet()) {
                    try {
                        String key = entry.getKey();
                        segmentStats.add( new StatRow(key, stats.get(key).getAsString()) );
                    } catch (IllegalStateException | UnsupportedOperationException ex) {}
                }
                // Orders the generic rows by comparing their title fields.
                Collections.sort(segmentStats, new Comparator<StatRow>() {
                    @Override
                    public int compare(StatRow o1, StatRow o2) {
                        return o1.title.compareTo(o2.title);
                    }
                });
                break;
            }
        }

        // A full refresh is used because the row count can differ from one segment to the next.
        segmentStatsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the elo still missing to reach the next level threshold. The thresholds are the
     * eloValues bounds plus one, so an elo equal to a bound, such as 950, still needs 1. Example:
     * 1000 is below 1101, so the result is 101. Any elo of 2001 or more returns 0.
     */
    private int eloToNextLevel(int elo) {
        if (elo < 801) {
            return 801 - elo;
        } else if (elo < 951) {
            return 951 - elo;
        } else if (elo < 1101) {
            return 1101 - elo;
        } else if (elo < 1251) {
            return 1251 - elo;
        } else if (elo < 1401) {
            return 1401 - elo;
        } else if (elo < 1551) {
            return 1551 - elo;
        } else if (elo < 1701) {
            return 1701 - elo;
        } else if (elo < 1851) {
            return 1851 - elo;
        } else if (elo < 2001) {
            return 2001 - elo;
        } else {
            return 0;
        }
    }

    /**
     * Builds every view and adapter on each call and clears the backing lists first, so a
     * recreated view starts without rows from an earlier one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        playerHeader = new PlayerHeader( (TextView)rootView.findViewById(R.id.title),
                                         (TextView)rootView.findViewById(R.id.subTitle),
                                         (ImageView)rootView.findViewById(R.id.logo) );

        loadingLayout = rootView.findViewById(R.id.loading);
        // Only the loading layout starts visible. The error and no-data layouts stay hidden until
        // a listener callback or showStats shows them.
        loadingLayout.setVisibility(View.VISIBLE);

        noConnectionLayout = rootView.findViewById(R.id.no_connection);
        noConnectionLayout.setVisibility(View.GONE);

        noStatsLayout = rootView.findViewById(R.id.no_stats);
        noStatsLayout.setVisibility(View.GONE);

        loadingErrorLayout = rootView.findViewById(R.id.loading_error);
        loadingErrorLayout.setVisibility(View.GONE);

        playerHeader.setHeader(getString(R.string.loading), "");

        reloadButton = rootView.findViewById(R.id.reload);
        // The reload and browser buttons stay hidden until showStats has drawn data.
        reloadButton.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the screen back into the loading state before asking again. The result
                // comes back through the same listener callbacks as the first request.
                reloadButton.setVisibility(View.GONE);
                browserButton.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                playerHeader.setHeader(getString(R.string.loading), "");
                requestStats();
            }
        });

        browserButton = rootView.findViewById(R.id.browser);
        browserButton.setVisibility(View.GONE);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player's page in a browser, with the path built from the nickname and
                // the game id. It then logs an analytics event with an empty parameter bundle.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                  Uri.parse("https://playerboard.example/player/" + nickname + "/game/" + game.getGameId()));
                startActivity(browserIntent);
                Bundle params = new Bundle();
                MainActivity.analytics.logEvent("sff_stats_button_click", params);

            }
        });

        // Main stats
        mainStats.clear();
        // Lifetime stats list, filled by showStats.
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.stats_recycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        mainStatsAdapter = new StatsAdapter(mainStats);
        recyclerView.setAdapter(mainStatsAdapter);

        // Last 20 stats
        last20Layout = rootView.findViewById(R.id.last20_RR);
        // Stays hidden until showStats finds at least 20 lifetime matches in the csgo layout.
        last20Layout.setVisibility(View.GONE);
        last20Stats.clear();
        RecyclerView last20RecyclerView = (RecyclerView) rootView.findViewById(R.id.last20_recycler);
        RecyclerView.LayoutManager last20LayoutManager = new LinearLayoutManager(rootView.getContext());
        last20RecyclerView.setLayoutManager(last20LayoutManager);
        last20Adapter = new StatsAdapter(last20Stats);
        last20RecyclerView.setAdapter(last20Adapter);

        // Match history
        matchHistory.clear();
        RecyclerView matchHistoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.matches_history_recycler);
        RecyclerView.LayoutManager matchHistoryLayoutManager = new LinearLayoutManager(rootView.getContext());
        matchHistoryRecyclerView.setLayoutManager(matchHistoryLayoutManager);
        // Clicking a match opens MatchLinks on the back stack with the match id, its stamp, the
        // game id and the player id.
        matchHistoryAdapter = new MatchHistoryAdapter( matchHistory, game.getGameId(), new MatchClickListener() {
            @Override
            public void onMatchClick(String matchId, Long stamp) {
                MainActivity.showFragmentWithBackStack(MatchLinks.newInstance( matchId, game.getGameId(), playerId, stamp ));
            }
        });
        matchHistoryRecyclerView.setAdapter(matchHistoryAdapter);

        // Segments

        visibleSegments.clear();
        segments.clear();
        RecyclerView segmentPickRecyclerView = (RecyclerView) rootView.findViewById(R.id.segment_picker_recycler);
        // Segment tiles are laid out three per row.
        GridLayoutManager segmentPickLayoutManager = new GridLayoutManager( getContext(), 3 );
        segmentPickRecyclerView.setLayoutManager(segmentPickLayoutManager);
        // Picking a tile passes that segment's stats object straight to fillSegmentStats; the
        // index argument is not used here.
        segmentPickAdapter = new SegmentAdapter(visibleSegments, new SegmentPickListener() {
            @Override
            public void onSegmentPick(JsonObject stats, int index) {
                fillSegmentStats(stats);
            }
        });
        segmentPickRecyclerView.setAdapter(segmentPickAdapter);

        // Mode picker
        modes.clear();
        modeSpinner = rootView.findViewById(R.id.spinner);
        // The adapter wraps the modes list itself, so showStats refills modes in place and then
        // calls notifyDataSetChanged.
        modeAdapter = new ArrayAdapter<>(this.getContext(), R.layout.item_mode_spinner, modes);
        modeSpinner.setAdapter(modeAdapter);
        // modeListener is a field initializer, so it is already assigned before onCreateView runs.
        modeSpinner.setOnItemSelectedListener(modeListener);

        // SegmentStats
        RecyclerView segmentStatsRecycler = rootView.findViewById(R.id.segment_stats_recycler);
        RecyclerView.LayoutManager segmentStatsLayoutManager = new LinearLayoutManager(rootView.getContext());
        segmentStatsRecycler.setLayoutManager(segmentStatsLayoutManager);
        segmentStatsAdapter = new StatsAdapter(segmentStats);
        segmentStatsRecycler.setAdapter(segmentStatsAdapter);

        // An empty cached response means no data yet, so a request is sent. Otherwise the stored
        // JSON is drawn again without a network call.
        if (responseJson.equals("")) {
            requestStats();
        } else {
            showStats(responseJson);
        }

        return rootView;
    }

    AdapterView.OnItemSelectedListener modeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position can index modes directly because modeAdapter is backed by that same
            // list.
            selectMode(modes.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Shows the matches and wins card and animates the win rate from 0 to winRate over 700 ms.
     * Every frame rewrites the percentage text, empties the circle container and adds a new
     * WinRateCircleView for the current value. For example, a win rate of 52 draws frames from 0
     * up to 52.
     */
    void showMatchesAndWins(int matches, int wins, int winRate) {

        CardView card = rootView.findViewById(R.id.matches_and_wins_card);
        card.setVisibility(View.VISIBLE);

        StatView matchesView = new StatView(rootView.findViewById(R.id.matchesField));
        matchesView.setLabelText(R.string.matches);
        matchesView.setValueText(matches + "");

        final StatView wr = new StatView(rootView.findViewById(R.id.wr));
        wr.setLabelText(R.string.win_rate);

        StatView winsView = new StatView(rootView.findViewById(R.id.wins));
        winsView.setLabelText(R.string.wins);
        winsView.setValueText(wins + "");

        final FrameLayout circle = (FrameLayout) rootView.findViewById(R.id.wrCircle);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, winRate);
        valueAnimator.setDuration(700);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                wr.setValueText( animation.getAnimatedValue() + "%");

                circle.removeAllViews();
                WinRateCircleView wrCircle = new WinRateCircleView(rootView.getContext(), ( (int) animation.getAnimatedValue()));
                circle.addView(wrCircle);
            }
        });
        valueAnimator.start();

    }

    @Override
    public void onResponse(String json) {
        // The response is cached before drawing, so a later onCreateView can redraw it without a
        // new request.
        responseJson = json;
        showStats(responseJson);
    }

    /**
     * Builds one HTML string with a green W or a red L for each result, each followed by a space.
     * For example, [true, false] gives W L in those colours. An empty list leaves the text empty.
     */
    void showRecentResults(List<Boolean> results) {
        TextView rrView = rootView.findViewById(R.id.recent_results);
        String message = "";
        for (Boolean isWin : results) {
            message += isWin ? "<font color='#00ff00'>W</font>" : "<font color='#ff0000'>L</font>";
            message += " ";
        }
        rrView.setText(Html.fromHtml(message));
    }

    void showLevel( int level, int elo ) {
        ImageView leftLevel = rootView.findViewById(R.id.leftLevel);
        ImageView levelImg = rootView.findViewById(R.id.levelImg);
        ImageView rightLevel = rootView.findViewById(R.id.rightLevel);

        // Drawables are found by the name ic_lvl_ plus a number, showing the previous, current and
        // next level. For example, level 4 uses ic_lvl_3, ic_lvl_4 and ic_lvl_5.
        leftLevel.setImageResource( getContext().getResources().getIdentifier("ic_lvl_" + (level-1), "drawable", getContext().getPackageName()) );
        levelImg.setImageResource( getContext().getResources().getIdentifier("ic_lvl_" + level, "drawable", getContext().getPackageName()) );
        rightLevel.setImageResource( getContext().getResources().getIdentifier("ic_lvl_" + (level+1), "drawable", getContext().getPackageName()) );

        View coloredBar = rootView.findViewById(R.id.colored_bar);
        int barBackground = 0;
        // Levels 5 and 6 share the same drawable.
        switch (level) {
            case 1: barBackground = R.drawable.gradient_white_white_green; break;
            case 2:barBackground = R.drawable.gradient_white_green_green; break;
            case 3:barBackground = R.drawable.gradient_green_green_yellow; break;
            case 4:barBackground = R.drawable.gradient_green_yellow_yellow; break;
            case 5:barBackground = R.drawable.yellow; break;
            case 6:barBackground = R.drawable.yellow; break;
            case 7:barBackground = R.drawable.gradient_yellow_yellow_orange; break;
            case 8:barBackground = R.drawable.gradient_yellow_orange_orange; break;
            case 9:barBackground = R.drawable.gradient_orange_orange_red; break;
            case 10:barBackground = R.drawable.gradient_orange_red_red; break;
        }
        // Levels outside 1..10 leave barBackground at 0, and the bar keeps its current background.
        if (barBackground != 0)
        coloredBar.setBackgroundResource( barBackground );

        TextView eloView = rootView.findViewById(R.id.eloValue);
        eloView.setText("" + elo);

        // Above 2000 there is no next level, so the needed-elo row is hidden. At exactly 2000 the
        // row still shows, with eloToNextLevel giving 1.
        if( elo > 2000) {
            RelativeLayout eloNext = rootView.findViewById(R.id.eloNeededLayout);
            eloNext.setVisibility(View.GONE);
        } else {
            TextView nextView = rootView.findViewById(R.id.nextValue);
            nextView.setText("" + eloToNextLevel(elo));
        }

        final View leftBar = rootView.findViewById(R.id.left_bar);
        final View rightBar = rootView.findViewById(R.id.right_bar);

        // Animates the bar fill from 0 up to eloProgress(elo), which lies in 0..1000 while elo is
        // between 0 and 3000.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, eloProgress(elo));
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // The two bars split the row by weight: the left bar gets the progress and the
                // right bar the rest of 1000, so a progress of 333 fills about a third. New
                // zero-size params are made each frame, and the weights alone set the widths.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                params.weight = (int) animation.getAnimatedValue();
                leftBar.setLayoutParams(params);

                params = new LinearLayout.LayoutParams(0, 0);
                params.weight = 1000 - (int) animation.getAnimatedValue();
                rightBar.setLayoutParams(params);

            }
        });
        valueAnimator.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the three values stored by newInstance. game is used throughout the fragment,
        // so the arguments are expected to be present.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            game = (new Gson()).fromJson(getArguments().getString("player_profile_game"), GameModel.class);
            playerId = getArguments().getString("player_id");
            nickname = getArguments().getString("nickname");
        }
    }

    /**
     * Parses the response and fills every section. Any exception in the outer block, such as a
     * missing required key or a root that is not an object, ends in showLoadingError. A failure
     * inside the segments block only hides the segments card and header. The loading layout is
     * hidden and the buttons shown only after every section has been filled.
     */
    public void showStats(String json) {
        try {
            String gameName = game.getShortLabel();
            // An empty short label falls back to the raw game id as the header title.
            if (gameName.equals("")) gameName = game.getGameId();
            playerHeader.setHeader( gameName, nickname);

            Gson codec = new Gson();
            JsonObject jo = JsonParser.parseString(json).getAsJsonObject();

            // These four keys are read for every game. A missing one throws and leads to the
            // loading-error view.
            JsonObject lifetimeStats = jo.get("lifetime").getAsJsonObject();
            JsonObject last20JSON = jo.get("last20").getAsJsonObject();
            Integer faceitElo = jo.get("faceit_elo").getAsInt();
            Integer skillLevel = jo.get("skill_level").getAsInt();

            // Gson needs a TypeToken to deserialize into a generic List of MatchHistoryEntry.
            java.lang.reflect.Type mhListType = new TypeToken<List<MatchHistoryEntry>>() {
            }.getType();
            List<MatchHistoryEntry> mh = codec.fromJson(jo.get("matches_history"), mhListType);

            // History is replaced in place so that matchHistoryAdapter, which holds this list,
            // sees the new entries.
            matchHistory.clear();
            matchHistory.addAll( mh );
            matchHistoryAdapter.notifyItemInserted( matchHistory.size() - 1 );
            matchHistoryAdapter.notifyDataSetChanged();

            mainStats.clear();
            last20Stats.clear();
            // Stays -1 for games without a fixed layout and is then passed to MoreMatchesLinks as
            // the match count.
            int usMatchesCount = -1;
            String defaultMode = "";
            Log.v("GAME", game.getGameId());

            int gameNumber = -1;
            switch (game.getGameId()) {
                case "csgo":
                    gameNumber = 0;
                    break;
                case "wot_EU":
                    gameNumber = 1;
                    break;
                case "wot_RU":
                    gameNumber = 2;
                    break;
                case "wot_NA":
                    gameNumber = 3;
                    break;
            }

            switch (gameNumber) {
                case 0: // CS:GO
                {
                    // The lifetime match count is kept for the more-matches link and decides below
                    // whether the last-20 block is shown.
                    usMatchesCount = lifetimeStats.get("Matches").getAsInt();

                    showMatchesAndWins( lifetimeStats.get("Matches").getAsInt(), lifetimeStats.get("Wins").getAsInt(),  lifetimeStats.get("Win Rate %").getAsInt());

                    mainStats.add(new StatRow(R.string.kd, lifetimeStats.get("Average K/D Ratio").getAsString(),
                                              R.string.headshots, lifetimeStats.get("Average Headshots %").getAsString() + "%"));
                    mainStats.add(new StatRow(R.string.currentWinStreak, lifetimeStats.get("Current Win Streak").getAsString(),
                                              R.string.longestWinStreak, lifetimeStats.get("Longest Win Streak").getAsString()));

                    Log.v("lifetime",  lifetimeStats.get("Wins").getAsInt()+"" );

                    // Last 20
                    int matchesCount = lifetimeStats.get("Matches").getAsInt();
                    // Fewer than 20 lifetime matches hide the last-20 block. Otherwise the block
                    // is shown, and any exception while reading the last20 keys hides it again.
                    if (matchesCount < 20) {
                        last20Layout.setVisibility(View.GONE);
                    } else {
                        last20Layout.setVisibility(View.VISIBLE);
                        try {
                            last20Stats.add(new StatRow(R.string.matches, last20JSON.get("Matches").getAsString(),
                                                        R.string.win_rate, last20JSON.get("Win Rate %").getAsString() + "%",
                                                        R.string.wins, last20JSON.get("Wins").getAsString()));
                            last20Stats.add(new StatRow(R.string.kd, last20JSON.get("Average K/D Ratio").getAsString(),
                                                        R.string.headshots, last20JSON.get("Average Headshots %").getAsString() + "%"));
                         } catch (Exception ex) {
                            last20Layout.setVisibility(View.GONE);
                        }
                    }

                    // Recent Results is a JSON array of strings. The string 1 counts as a win, any
                    // other string as a loss, and null entries are skipped, so [1, 0, 1] gives W L
                    // W.
                    JsonElement rr = lifetimeStats.get("Recent Results");
                    Type listType = (new TypeToken<List<String>>(){}).getType();
                    List<String> data = (new Gson()).fromJson(rr, listType);

                    List<Boolean> recentResults = new ArrayList<>();
                    for (String res : data) {
                        if (res != null) recentResults.add(res.equals("1"));
                    }

                    showRecentResults(recentResults);
                    // The preferred spinner mode for this game. If the segment modes do not
                    // include it, only the spinner position moves to the first entry.
                    defaultMode = "5v5";
                    break;
                }
                case 1: // WoT EU
                case 2: // WoT RU
                case 3: // WoT NA
                {
                    // Besides the different key spellings, this branch sets no last-20 rows, so
                    // that block stays hidden.
                    usMatchesCount = lifetimeStats.get("Matches").getAsInt();
                    defaultMode = "7v7";

                    showMatchesAndWins( lifetimeStats.get("Matches").getAsInt(), lifetimeStats.get("Win").getAsInt(),  lifetimeStats.get("Win rate").getAsInt());
                    mainStats.add(new StatRow(R.string.averageKills, lifetimeStats.get("Average Kills").getAsString(),
                                              R.string.averageSurvived, lifetimeStats.get("Average Survived").getAsString()));
                    mainStats.add(new StatRow(R.string.averageDamageDealt, lifetimeStats.get("Average Damage Dealt").getAsString(),
                                              R.string.averageDamageRatio, lifetimeStats.get("Average Damage Ratio").getAsString(),
                                              R.string.averageDamageReceived, lifetimeStats.get("Average Damage Received").getAsString()));
                    mainStats.add(new StatRow(R.string.currentWinStreak, lifetimeStats.get("Current winning streak").getAsString(),
                                              R.string.longestWinStreak, lifetimeStats.get("Longest winning streak").getAsString()));

                    // The key here is Recent results with a lowercase r, unlike the csgo branch.
                    JsonElement rr = lifetimeStats.get("Recent results");
                    Type listType = (new TypeToken<List<String>>(){}).getType();
                    List<String> data = (new Gson()).fromJson(rr, listType);

                    List<Boolean> recentResults = new ArrayList<>();
                    for (String res : data) {
                        if (res != null) recentResults.add(res.equals("1"));
                    }

                    showRecentResults(recentResults);
                    break;
                }
                default: {
                    // Lists every lifetime entry under its raw key. Entries whose value cannot
                    // become a string are skipped, as in fillSegmentStats, and the rows are then
                    // sorted by title.
                    for (Map.Entry<String, JsonElement> entry : lifetimeStats.entrySet()) {
                        Log.v("uyt", "Key = " + entry.getKey() + " Value = " + entry.getValue());
                        try {
                            mainStats.add( new StatRow( entry.getKey(), lifetimeStats.get(entry.getKey()).getAsString() ));
                        } catch (IllegalStateException | UnsupportedOperationException ex) {}
                    }
                    Collections.sort(mainStats, new Comparator<StatRow>() {
                        @Override
                        public int compare(StatRow o1, StatRow o2) {
                            return o1.title.compareTo(o2.title);
                        }
                    });
                    break;
                }
            }
            // Copied into a final local so the click listener below can capture it.
            final int matchesCount2 = usMatchesCount;

            TextView moreMatchesView = rootView.findViewById(R.id.more_matches);
            // The more-matches link gets a new listener each time showStats runs, which replaces
            // the previous one.
            moreMatchesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.showFragmentWithBackStack(MoreMatchesLinks.newInstance(playerId, game.getGameId(), nickname, matchesCount2 ));
                }
            });

            // Segments
            try {
                // The set keeps each mode once. Its iteration order is not defined, and the
                // multi-mode branch below sorts the list afterwards.
                Set<String> modesSet = new HashSet<>();

                segments.clear();
                modes.clear();
                JsonArray segmentsJSON = jo.get("segments").getAsJsonArray();
                for (int i = 0; i < segmentsJSON.size(); i++) {
                    JsonObject segmentJSON = segmentsJSON.get(i).getAsJsonObject();
                    // label, img_regular, mode and stats are required for each segment. A missing
                    // one throws into the catch below.
                    Segment segment = new Segment( segmentJSON.get("label").getAsString(),
                                                   segmentJSON.get("img_regular").getAsString(),
                                                   segmentJSON.get("mode").getAsString(),
                                                   segmentJSON.get("stats").getAsJsonObject() );
                    modesSet.add(segment.mode);
                    segments.add(segment);
                }

                // Tiles are sorted by label, and selectMode keeps this order when it filters by
                // mode.
                Collections.sort(segments, new Comparator<Segment>() {
                    @Override
                    public int compare(Segment o1, Segment o2) {
                        return o1.label.compareTo(o2.label);
                    }
                });

                modes.addAll(modesSet);

                RelativeLayout oneMode = rootView.findViewById(R.id.oneElementSpinner);
                // With a single mode, the spinner is replaced by static text. selectMode with an
                // empty string then falls back to modes.get(0).
                if (modes.size() == 1) {
                    oneMode.setVisibility(View.VISIBLE);
                    modeSpinner.setVisibility(View.GONE);
                    TextView modeText = oneMode.findViewById(R.id.spinnerItemText);
                    modeText.setText(modes.get(0));
                    Log.v("PICKER", "1 mode");
                    selectMode("");

                } else {
                    oneMode.setVisibility(View.GONE);
                    modeSpinner.setVisibility(View.VISIBLE);

                    Collections.sort(modes);
                    modeAdapter.notifyDataSetChanged();
                    // modeListener is detached while the selection is set from code and reattached
                    // at the end. The chosen mode is applied by calling selectMode directly.
                    modeSpinner.setOnItemSelectedListener(null);
                    if( ! defaultMode.equals("")) {

                        boolean found = false;
                        for (int i = 0; i < modes.size(); i++) {
                            if (modes.get(i).equals(defaultMode)) {
                                modeSpinner.setSelection(i);
                                selectMode(modes.get(i));
                                found = true;
                                break;
                            }
                        }
                        // When defaultMode is not in the list, only the spinner position is moved
                        // to the first entry here.
                        if (!found) {
                            modeSpinner.setSelection(0);
                        }
                    } else {
                        // Without a default mode, the first mode in sorted order is chosen and
                        // applied. An empty modes list throws here and reaches the catch below.
                        modeSpinner.setSelection(0);
                        selectMode( modes.get(0) );
                    }
                    modeSpinner.setOnItemSelectedListener(modeListener);
                }
            } catch (Exception ex) {
                // Any failure while parsing or showing segments hides the whole segments section,
                // and the other stats still show.
                rootView.findViewById(R.id.segmentsCard).setVisibility(View.GONE);
                rootView.findViewById(R.id.segmentsHeader).setVisibility(View.GONE);
                Log.v("Segments", ex.toString());
            }

            // The main and last-20 lists were filled above, and one refresh each updates their
            // RecyclerViews.
            mainStatsAdapter.notifyDataSetChanged();
            last20Adapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
            browserButton.setVisibility(View.VISIBLE);
            // The level section is drawn last, after the loading layout is gone.
            showLevel( skillLevel, faceitElo );
        } catch (Exception err) {
            Log.v("Exception", err.toString() );
            // The id joins the player id and game id with an underscore, so a player abc in csgo
            // logs abc_csgo.
            showLoadingError(playerId + "_" + game.getGameId());
        }
    }

    /**
     * Upper bounds of each level's elo range, starting from 0. eloProgress measures where elo
     * falls between two neighbouring entries.
     */
    final int[] eloValues = { 0, 800, 950, 1100, 1250, 1400, 1550, 1700, 1850, 2000, 3000 };

    // Progress within the current level's elo range, scaled to 0..1000
    int eloProgress( int elo ) {
        // The default of 1 covers elo above the last bound of 3000, which therefore reports a full
        // bar.
        double progress = 1d;

        for (int i=1; i<eloValues.length; i++) {
            if (elo <= eloValues[i]) {
                // Example: elo 1000 is first at or below 1100 (i = 3), so progress is (1000 - 950)
                // / (1100 - 950) = 0.333 and the method returns 333. An elo equal to a bound, such
                // as 950, gives 1.0 and so 1000. Adding 0d forces floating-point division.
                progress = (elo - eloValues[i-1] + 0d) / (eloValues[i] - eloValues[i-1] + 0d);
                break;
            }
        }

        return (int) (1000 * progress);
    }

    @Override
    public void onNoStats() {
        // Shown when the request reports no stats for this player and game. The reload and browser
        // buttons stay hidden.
        loadingLayout.setVisibility(View.GONE);
        noStatsLayout.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Filters segments to the given mode into visibleSegments, clears the selected flag of each
     * match and sets it on the first, then shows that segment's stats. An empty mode means
     * modes.get(0), which throws if modes is empty. The flags live on the shared Segment objects,
     * so they persist across mode switches.
     */
    void selectMode( String mode ) {
        Log.v("PICKER", "mode: " + mode);
        if (mode.equals("")) {
            mode = modes.get(0);
        }
        visibleSegments.clear();
        for (Segment segment: segments) {
            if (segment.mode.equals(mode)) {
                segment.selected = false;
                visibleSegments.add(segment);
            }
        }
        // A mode with no segments leaves the grid empty and segmentStats unchanged, because
        // showSelectedSegment then does nothing.
        if (visibleSegments.size() > 0) {
            visibleSegments.get(0).selected = true;
        }
        segmentPickAdapter.notifyDataSetChanged();
        showSelectedSegment();
    }

    @Override
    public void onConnectionError() {
        // Replaces the loading view with the no-connection view; the reload button stays hidden.
        loadingLayout.setVisibility(View.GONE);
        noStatsLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading-error view and logs an analytics event that carries the given id.
     */
    public void showLoadingError( String id ) {
        loadingLayout.setVisibility(View.GONE);
        loadingErrorLayout.setVisibility(View.VISIBLE);

        Bundle params = new Bundle();
        params.putString("player_id_game_id", id);
        MainActivity.analytics.logEvent("stats_fragment_loading_error", params);
    }

    public void requestStats() {
        // Relative path of the stats request. PlayerApi reports back through this fragment, which
        // is passed as all three listener arguments.
        String url = "/players/" + playerId + "/stats/" + game.getGameId();
        PlayerApi.fetchWithFallback(url, this, this, this);
    }

    void showSelectedSegment() {
        // Shows the first visible segment, the one selectMode marked as selected. Tile picks go
        // straight to fillSegmentStats instead.
        if (visibleSegments.size() > 0) {
            fillSegmentStats(visibleSegments.get(0).stats);
        }
    }
}
