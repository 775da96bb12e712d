/*
 * Shows the details of one finished match. Match, game and player ids and the finish time come
 * from the arguments; the stats JSON is fetched through PlayerApi and handed back to onResponse.
 * showMatch parses it, picks from the game id which team fields and per-player stat keys to read,
 * and then calls fillTables once for each team. The raw response is kept in a field, so when the
 * view is created again while the fragment instance lives on, the match is redrawn without another
 * request. The listener callbacks switch between the loading, no-connection and error views, and
 * any parse failure ends in showLoadingError.
 */
package app.stats;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.listener.ConnectionListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;
import app.model.PlayerApi;
import app.model.PlayerHeader;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MatchLinks extends Fragment implements
        NicknameListener,
        NoStatsListener,
        ConnectionListener {

    /**
     * Read from the arguments in onCreate, which runs before onCreateView uses them.
     */
    private String matchId;
    private String gameId;
    private String playerId;
    private Long finishedAt;
    /**
     * The empty string means no response has arrived yet; onCreateView uses this to choose between
     * fetching and redrawing.
     */
    private String response = "";
    /**
     * These view references, and the ones below, are looked up again each time onCreateView
     * inflates a new layout.
     */
    View rootView;
    RelativeLayout loadingView;
    RelativeLayout noConnectionView;
    RelativeLayout loadingErrorView;
    PlayerHeader headerPresenter;

    ImageView browserButton;

    TextView finishedTimeView;

    TextView team1NameView;
    TextView team2NameView;
    TextView team1HeaderView;
    TextView team2HeaderView;

    RelativeLayout finalScoreLayout;
    TextView finalScoreView;
    LinearLayout additionalScoresLayout;

    RelativeLayout mapLayout;
    TextView mapNameView;

    RelativeLayout modeLayout;
    TextView modeNameView;

    RelativeLayout regionLayout;
    TextView regionNameView;

    /**
     * Builds one row of the players table from an inflated name cell. A header row stops after
     * that cell. A data row also gets an icon cell, and its look depends on whether it belongs to
     * the viewed player.
     */
    private TableRow createPlayerRow(String name, boolean lightBlue, final String player_id, boolean header) {
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow row = new TableRow(rootView.getContext());

        ImageView icon = new ImageView(rootView.getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(params);

        View cell = inflater.inflate(header ? R.layout.item_player_table_header : R.layout.item_player_table, null);
        TextView text = (TextView) cell.findViewById(R.id.tv);
        text.setText(name);

        row.addView(cell);

        // Header rows get no background, no icon and no click handler.
        if (header) {
            return row;
        }

        // The viewed player's own row is highlighted and its icon gets no image or click. Every
        // other row shows the launch icon and opens that player's profile when tapped.
        if (lightBlue) {
            row.setBackgroundResource(R.drawable.gradient_highlight);
        } else {
            icon.setImageResource(R.drawable.ic_launch_24px);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.showFragmentWithBackStack(PlayerProfileFragment.newInstance("player_id", player_id));
                }
            });
        }

        // The icon view is added in both branches, so every data row has two cells.
        row.addView(icon);

        return row;
    }

    /**
     * Builds one row with one cell per string, in list order. The header flag picks the header or
     * plain cell layout.
     */
    private TableRow createStatsRow(List<String> params, boolean lightBlue, boolean header) {
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow row = new TableRow(rootView.getContext());

        for (String stat : params) {
            View cell = inflater.inflate(header ? R.layout.item_table_header : R.layout.item_table, null);
            TextView text = (TextView) cell.findViewById(R.id.tv);
            text.setText(stat);
            row.addView(cell);
        }

        return row;
    }

    /**
     * The keys written here must match the ones read back when the arguments are unpacked. The
     * game id later picks the layout branch in showMatch. finished_at is epoch milliseconds and must
     * not be null, because putLong takes a primitive and unboxing null throws
     * NullPointerException.
     */
    public static MatchLinks newInstance(String match_id, String game_id, String player_id, Long finished_at) {
        MatchLinks f = new MatchLinks();
        Bundle params = new Bundle();
        params.putString("match_id", match_id);
        params.putString("game_id", game_id);
        params.putString("player_id", player_id);
        params.putLong("finished_at", finished_at);
        f.setArguments(params);
        return f;
    }

    /**
     * Here rootView is the container of one team's tables and not the whole fragment layout. Each
     * table gets a header row, then one row per player in array order, so row n of the players
     * table lines up with row n of the stats table.
     */
    private void fillTables(View rootView, ArrayList<String> statsHeader, ArrayList<String> statsArgs, JsonArray scores) {
        TableLayout players = (TableLayout)rootView.findViewById(R.id.playersTable);
        TableLayout stats = (TableLayout)rootView.findViewById(R.id.statsTable);
        stats.addView(createStatsRow(statsHeader, false, true), new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        players.addView(createPlayerRow(getString(R.string.player), false, "", true));

        for (JsonElement adversariesJSONObject : scores) {
            String name = adversariesJSONObject.getAsJsonObject().get("nickname").getAsString();
            String id = adversariesJSONObject.getAsJsonObject().get("player_id").getAsString();
            // The player id is compared with the viewed player's id to highlight both of that
            // player's rows.
            players.addView(createPlayerRow(name, id.equals(playerId), id, false));
            JsonObject adversaryStats = adversariesJSONObject.getAsJsonObject().get("player_stats").getAsJsonObject();
            ArrayList<String> gameStats = new ArrayList<>();
            // Values follow the order of statsArgs, so they fall under the matching titles.
            // Example: keys Kills and Deaths with player_stats {"Kills":"21","Deaths":"15"} give
            // the cells 21 and 15.
            for (String key : statsArgs) {
                // If a key is missing, get returns null and getAsString throws. showMatch catches
                // that and shows the loading error.
                gameStats.add(adversaryStats.get(key).getAsString());
            }
            stats.addView(createStatsRow(gameStats, id.equals(playerId), false));
        }
    }

    /**
     * Each call appends one more labelled score row below the earlier ones, in call order.
     */
    private void addAdditionalScore(String title, String scores) {
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.layout_additional_score, null);
        TextView scoreTitle = (TextView) root.findViewById(R.id.scoreLabel);
        TextView scoreTV = (TextView) root.findViewById(R.id.score);
        scoreTitle.setText(title);
        scoreTV.setText(scores);
        additionalScoresLayout.addView(root);
    }

    private void setFinalScore(String team1_finalScore, String team2_finalScore) {
        finalScoreLayout.setVisibility(View.VISIBLE);
        // Example: "16" and "12" are shown as 16/12.
        finalScoreView.setText(team1_finalScore + "/" + team2_finalScore);
    }

    private void setTeamNames(String team1_name, String team2_name) {
        team1NameView.setVisibility(View.VISIBLE);
        team2NameView.setVisibility(View.VISIBLE);
        team1NameView.setText(team1_name);
        team2NameView.setText(team2_name);

        // The same names also label the two team tables.
        team1HeaderView.setText(team1_name);
        team2HeaderView.setText(team2_name);
    }

    /**
     * An empty map name hides the map row. Any exception, such as a null argument, hides it as
     * well. setModeName and setRegionName follow the same rule for their rows.
     */
    private void setMapName(String map) {
        try {
            if (map.equals("")) {
                mapLayout.setVisibility(View.GONE);
            } else {
                mapLayout.setVisibility(View.VISIBLE);
                mapNameView.setText(map);
            }
        } catch (Exception e) {
            mapLayout.setVisibility(View.GONE);
        }
    }

    private void setModeName(String mode) {
        try {
            if (mode.equals("")) {
                modeLayout.setVisibility(View.GONE);
            } else {
                modeLayout.setVisibility(View.VISIBLE);
                modeNameView.setText(mode);
            }
        } catch (Exception e) {
            modeLayout.setVisibility(View.GONE);
        }
    }

    private void setRegionName(String region) {
        try {
            if (region.equals("")) {
                regionLayout.setVisibility(View.GONE);
            } else {
                regionLayout.setVisibility(View.VISIBLE);
                regionNameView.setText(region);
            }
        } catch (Exception e) {
            regionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every optional section below starts hidden and is shown only by showMatch, once the data
        // for it exists.
        rootView = inflater.inflate(R.layout.fragment_match, container, false);
        headerPresenter = new PlayerHeader(
                (TextView) rootView.findViewById(R.id.title),
                (TextView) rootView.findViewById(R.id.subTitle),
                (ImageView) rootView.findViewById(R.id.logo)
        );
        // This placeholder title stays until showMatch finishes without error.
        headerPresenter.setHeader(getString(R.string.loading), "");

        loadingView = rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);

        browserButton = rootView.findViewById(R.id.browser);
        // Kept hidden until a match has been shown, so the button only appears on success.
        browserButton.setVisibility(View.GONE);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the match page in whatever app handles ACTION_VIEW, with matchId appended
                // to the path, and then logs a click event with an empty bundle.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://scores.example/match/" + matchId));
                startActivity(i);
                Bundle params = new Bundle();
                MainActivity.analytics.logEvent("sff_match_button_click", params);
            }
        });

        noConnectionView = rootView.findViewById(R.id.no_connection);
        noConnectionView.setVisibility(View.GONE);

        loadingErrorView = rootView.findViewById(R.id.loading_error);
        loadingErrorView.setVisibility(View.GONE);

        finishedTimeView = rootView.findViewById(R.id.finishedTime);
        // finishedAt must already be set by onCreate, because setTimeInMillis unboxes it. The text
        // is day, short month name, four-digit year and 24-hour time in the default locale and
        // time zone.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(finishedAt);
        finishedTimeView.setText(DateFormat.format("dd MMM yyyy HH:mm", cal).toString());

        team1NameView = rootView.findViewById(R.id.team1Name);
        team1NameView.setVisibility(View.GONE);
        team2NameView = rootView.findViewById(R.id.team2Name);
        team2NameView.setVisibility(View.GONE);

        finalScoreLayout = rootView.findViewById(R.id.finalScoreRR);
        finalScoreLayout.setVisibility(View.GONE);
        finalScoreView = rootView.findViewById(R.id.finalScore);
        additionalScoresLayout = rootView.findViewById(R.id.additionalScores);

        mapLayout = rootView.findViewById(R.id.mapRR);
        mapLayout.setVisibility(View.GONE);
        mapNameView = rootView.findViewById(R.id.mapName);

        modeLayout = rootView.findViewById(R.id.modeRR);
        modeLayout.setVisibility(View.GONE);
        modeNameView = rootView.findViewById(R.id.modeName);

        regionLayout = rootView.findViewById(R.id.regionRR);
        regionLayout.setVisibility(View.GONE);
        regionNameView = rootView.findViewById(R.id.regionName);

        team1HeaderView = rootView.findViewById(R.id.team1TableHeader);
        team2HeaderView = rootView.findViewById(R.id.team2TableHeader);

        // A stored response means this view is being rebuilt, so it is redrawn from memory instead
        // of being fetched again.
        if (response.equals("")) {
            loadMatch();
        } else {
            showMatch(response);
        }

        return rootView;
    }

    @Override
    public void onResponse(String response) {
        // Stored before it is shown, so a later onCreateView can redraw it even if parsing fails
        // now.
        this.response = response;
        showMatch(response);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the ids stay null. A null gameId makes the switch in showMatch throw,
        // which ends in the loading error.
        if (getArguments() != null) {
            matchId = getArguments().getString("match_id");
            gameId = getArguments().getString("game_id");
            playerId = getArguments().getString("player_id");
            finishedAt = getArguments().getLong("finished_at");
        }
    }

    /**
     * Fills every section from the stats JSON. Any exception along the way, such as a missing key,
     * a JSON null or too few teams, is caught and shown as the loading error. Tables already
     * partly filled before the failure remain in place.
     */
    public void showMatch(String response) {
        try {
            JsonObject matchDetails = JsonParser.parseString(response).getAsJsonObject();
            JsonArray teams = matchDetails.get("teams").getAsJsonArray();
            // Only the first two entries of teams are read, and fewer than two throws.
            JsonObject team1 = teams.get(0).getAsJsonObject();
            JsonObject team2 = teams.get(1).getAsJsonObject();
            JsonObject team1Stats = team1.get("team_stats").getAsJsonObject();
            JsonObject team2Stats = team2.get("team_stats").getAsJsonObject();
            JsonObject roundStats = matchDetails.get("round_stats").getAsJsonObject();

            ArrayList<String> statsFromApi = new ArrayList<>();
            ArrayList<String> statsTitles = new ArrayList<>();
            JsonArray team1Players = team1.get("players").getAsJsonArray();
            JsonArray team2Players = team2.get("players").getAsJsonArray();

            String team1_name;
            String team2_name;

            // The mode is read for every game, before the game-specific branch.
            setModeName(matchDetails.get("game_mode").getAsString());

            // Each branch fills statsFromApi and statsTitles in the same order, so title i labels
            // the column read with key i. The branches also differ in the names of the team and
            // score fields.
            switch (gameId) {
                case "battalion":
                    team1_name = team1Stats.get("Team").getAsString();
                    team2_name = team2Stats.get("Team").getAsString();

                    // For this game the final score is each team's Team Win value.
                    setFinalScore(team1Stats.get("Team Win").getAsString(), team2Stats.get("Team Win").getAsString());

                    setMapName(roundStats.get("Map").getAsString());
                    setRegionName(roundStats.get("Region").getAsString());
                    statsFromApi.add("Score");
                    statsFromApi.add("Kills");
                    statsFromApi.add("Deaths");
                    statsFromApi.add("Assists");
                    statsFromApi.add("K/D Ratio");

                    statsTitles.add(getString(R.string.score));
                    statsTitles.add(getString(R.string.short_kills));
                    statsTitles.add(getString(R.string.short_deaths));
                    statsTitles.add(getString(R.string.short_assists));
                    statsTitles.add(getString(R.string.kd));
                    break;
                case "csgo":
                    team1_name = team1Stats.get("Team").getAsString();
                    team2_name = team2Stats.get("Team").getAsString();

                    setFinalScore(team1Stats.get("Final Score").getAsString(), team2Stats.get("Final Score").getAsString());

                    addAdditionalScore(getString(R.string.first_half_score), team1Stats.get("First Half Score").getAsString() + "/" + team2Stats.get("First Half Score").getAsString() );
                    addAdditionalScore(getString(R.string.second_half_score), team1Stats.get("Second Half Score").getAsString() + "/" + team2Stats.get("Second Half Score").getAsString() );

                    // The overtime row is added only if either side's value is not "0". Example:
                    // "0" and "0" adds nothing, while "3" and "0" adds 3/0.
                    if (!team1Stats.get("Overtime score").getAsString().equals("0")
                            || !team2Stats.get("Overtime score").getAsString().equals("0")) {
                        addAdditionalScore(getString(R.string.overtime_score), team1Stats.get("Overtime score").getAsString() + "/" + team2Stats.get("Overtime score").getAsString());
                    }

                    setMapName(roundStats.get("Map").getAsString());
                    setRegionName(roundStats.get("Region").getAsString());
                    statsFromApi.add("Kills");
                    statsFromApi.add("Assists");
                    statsFromApi.add("Deaths");
                    statsFromApi.add("MVPs");
                    statsFromApi.add("K/D Ratio");
                    statsFromApi.add("Headshots %");
                    statsFromApi.add("Triple Kills");
                    statsFromApi.add("Quadro Kills");
                    statsFromApi.add("Penta Kills");

                    statsTitles.add(getString(R.string.short_kills));
                    statsTitles.add(getString(R.string.short_assists));
                    statsTitles.add(getString(R.string.short_deaths));

                    statsTitles.add(getString(R.string.mvps));
                    statsTitles.add(getString(R.string.kd));
                    statsTitles.add(getString(R.string.hsP));

                    statsTitles.add(getString(R.string.threeK));
                    statsTitles.add(getString(R.string.fourK));
                    statsTitles.add(getString(R.string.fifeK));
                    break;
                // These three game ids share one branch and read the same field names.
                case "wot_NA":
                case "wot_EU":
                case "wot_RU":
                    team1_name = team1Stats.get("Team name").getAsString();
                    team2_name = team2Stats.get("Team name").getAsString();

                    setFinalScore(team1Stats.get("Team win").getAsString(), team2Stats.get("Team win").getAsString());
                    setMapName(roundStats.get("Map").getAsString());
                    setRegionName(roundStats.get("Region").getAsString());

                    statsFromApi.add("Kills");
                    statsFromApi.add("Survived");
                    statsFromApi.add("Shots");
                    statsFromApi.add("Direct Hits");
                    statsFromApi.add("Damage Dealt");
                    statsFromApi.add("Damage Received");

                    statsTitles.add(getString(R.string.kills));
                    statsTitles.add(getString(R.string.survived));
                    statsTitles.add(getString(R.string.shots));
                    statsTitles.add(getString(R.string.direct_hits));
                    statsTitles.add(getString(R.string.damage_dealt));
                    statsTitles.add(getString(R.string.damage_received));
                    break;
                default:
                    // Other games: the raw stat keys of the first player serve as column titles
                    team1_name = "team_1";
                    team2_name = "team_2";

                    // The column set comes from the first player of team 1 only. If that team has
                    // no players, get(0) throws and the loading error is shown.
                    Set<Map.Entry<String, JsonElement>> stats = team1Players.get(0).getAsJsonObject().get("player_stats").getAsJsonObject().entrySet();

                    for (Map.Entry<String, JsonElement> stat : stats) {
                        try {
                            statsFromApi.add(stat.getKey());
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    // The raw keys are also used as the titles, in the same order.
                    statsTitles.addAll(statsFromApi);
                    break;
            }

            setTeamNames(team1_name, team2_name);

            // Both teams use the same keys and titles, so their tables have the same columns.
            View table1 = rootView.findViewById(R.id.table1);
            View table2 = rootView.findViewById(R.id.table2);
            fillTables(table1, statsTitles, statsFromApi, team1Players);
            fillTables(table2, statsTitles, statsFromApi, team2Players);

            // Reached only if nothing above threw. Hiding the loading view and showing the browser
            // button mark success.
            headerPresenter.setHeader(getString(R.string.match_details), "");
            loadingView.setVisibility(View.GONE);
            browserButton.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
            showLoadingError(matchId);
        }
    }

    @Override
    public void onNoStats() {
        loadingView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
    }

    /**
     * Shows the error view and logs an analytics event that carries the match id.
     */
    public void showLoadingError(String match_id) {
        loadingView.setVisibility(View.GONE);
        loadingErrorView.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("match_id", match_id);
        MainActivity.analytics.logEvent("match_fragment_loading_error", params);
    }

    @Override
    public void onConnectionError() {
        loadingView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.VISIBLE);
    }

    public void loadMatch() {
        // This fragment serves as all three listeners, so the reply arrives in onResponse,
        // onNoStats or onConnectionError.
        PlayerApi.fetchWithFallback("/matches/" + matchId + "/stats", this, this, this);
    }
}
