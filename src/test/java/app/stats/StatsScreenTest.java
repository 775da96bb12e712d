/*
 * Covers the game stats screen for CS:GO, WoT EU and other games. It checks the elo bar, totals,
 * stat rows, the last-20 block, recent results, match previews and per-mode segment tiles. Most
 * tests build the screen directly with open, which makes a GameModel from JSON, shows it and waits
 * for loading to end; one test arrives through the profile screen instead. The elo helpers are
 * also tested without a screen, one through reflection, against a table of expected values. Error
 * cases reuse the broken and unreachable services from ProfileScreenTest.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.AppTestCase;
import app.model.GameModel;
import app.views.WinRateCircleView;

import com.blunix.statsforfaceit.R;
import com.google.gson.Gson;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.List;

public class StatsScreenTest extends AppTestCase {
    private StatsFragment open(String playerId, String nickname, String gameId, String label, int elo, int level) throws Exception {
        // Only four fields are set. An empty label still produces the key with an empty value,
        // which the other-games test uses to check the title fallback.
        GameModel game = new Gson().fromJson("{\"game_id\":\"" + gameId + "\",\"short_label\":\"" + label
                + "\",\"faceit_elo\":" + elo + ",\"skill_level\":" + level + "}", GameModel.class);
        StatsFragment stats = show(StatsFragment.newInstance(game, playerId, nickname));
        // Once the spinner hides, settle runs before the caller reads any rows.
        waitUntil(() -> !shown(view(R.id.loading)));
        settle();
        return stats;
    }

    /** Label and value texts of the visible fields of a stat row. */
    private List<String> statRow(int listId, int position) {
        return texts(row(listId, position));
    }

    @Test
    public void csgoShowsLevelMatchesRowsLast20AndRecentResults() throws Exception {
        openProfile("player_id", "p-0001");
        row(R.id.games_recycler, 1).performClick();
        StatsFragment stats = waitForScreen(StatsFragment.class);
        waitUntil(() -> !shown(view(R.id.loading)));
        settle();

        assertEquals("CS:GO", text(R.id.title));
        assertEquals("Bluefox", text(R.id.subTitle));
        assertEquals("1820", text(R.id.eloValue));
        // At 1820 elo the screen shows 31 points to the next level.
        assertEquals("31", text(R.id.nextValue));
        // For this player the bar weights split 1000 as 800 and 200.
        assertEquals(800f, ((LinearLayout.LayoutParams) view(R.id.left_bar).getLayoutParams()).weight, 0);
        assertEquals(200f, ((LinearLayout.LayoutParams) view(R.id.right_bar).getLayoutParams()).weight, 0);

        assertTrue(shown(view(R.id.matches_and_wins_card)));
        assertEquals(List.of("Matches", "27"), texts(view(R.id.matchesField)));
        assertEquals(List.of("Win rate", "56%"), texts(view(R.id.wr)));
        assertEquals(List.of("Wins", "15"), texts(view(R.id.wins)));
        assertTrue(((FrameLayout) view(R.id.wrCircle)).getChildAt(0) instanceof WinRateCircleView);

        // Each stat row holds two fields, each read as a label followed by its value.
        assertEquals(List.of("K/D", "1.18", "Headshots", "48%"), statRow(R.id.stats_recycler, 0));
        assertEquals(List.of("Current win streak", "2", "Longest win streak", "9"), statRow(R.id.stats_recycler, 1));
        assertTrue(shown(view(R.id.last20_RR)));
        // The last-20 block is one row of three label and value pairs.
        assertEquals(List.of("Matches", "20", "Win rate", "60%", "Wins", "12"), statRow(R.id.last20_recycler, 0));
        assertEquals("W L W W L", text(R.id.recent_results).trim());
    }

    @Test
    public void csgoMatchPreviewsOpenDetailsAndHistory() throws Exception {
        StatsFragment stats = open("p-0001", "Bluefox", "csgo", "CS:GO", 1820, 8);
        assertEquals(5, rows(R.id.matches_history_recycler));
        View first = row(R.id.matches_history_recycler, 0);
        assertEquals("19 / 17", ((TextView) first.findViewById(R.id.score)).getText().toString());
        assertEquals("1820", ((TextView) first.findViewById(R.id.eloPoints)).getText().toString());
        // The first preview's elo change is its own 1820 minus the elo of the next matchHistory
        // entry. The absolute value is shown, red with a down arrow when negative and green
        // otherwise.
        int diff = 1820 - Integer.parseInt(stats.matchHistory.get(1).getElo());
        TextView eloDiff = first.findViewById(R.id.eloDiff);
        assertEquals(Math.abs(diff) + "", eloDiff.getText().toString());
        assertEquals(diff < 0 ? Color.RED : Color.GREEN, eloDiff.getCurrentTextColor());
        assertEquals(diff < 0, shown(first.findViewById(R.id.eloDiffDownArrow)));
        // The date reads as a two-digit day, a month word, a 20xx year and a time.
        assertTrue(((TextView) first.findViewById(R.id.date)).getText().toString().matches("\\d\\d \\w+ 20\\d\\d \\d\\d:\\d\\d"));
        assertTrue(((TextView) first.findViewById(R.id.stats0)).getText().toString().startsWith("K: "));
        // The fifth preview shows no elo-change arrow.
        assertFalse(shown(row(R.id.matches_history_recycler, 4).findViewById(R.id.eloDiffArrow)));

        row(R.id.matches_history_recycler, 0).performClick();
        assertEquals("m-csgo-1-01", waitForScreen(MatchLinks.class).getArguments().getString("match_id"));
        activity.getSupportFragmentManager().popBackStack();
        waitUntil(() -> screen() == stats && stats.getView() != null);
        view(R.id.more_matches).performClick();
        MoreMatchesLinks history = waitForScreen(MoreMatchesLinks.class);
        // The full history receives the total match count of 27.
        assertEquals(27, history.getArguments().getInt("matchesCount"));
    }

    @Test
    public void csgoSegmentsFollowTheChosenModeAndTile() throws Exception {
        StatsFragment stats = open("p-0001", "Bluefox", "csgo", "CS:GO", 1820, 8);
        Spinner modes = (Spinner) view(R.id.spinner);
        assertTrue(shown(modes));
        // Modes are listed as 2v2 then 5v5, with 5v5 selected and the first of its three tiles
        // selected.
        assertEquals(List.of("2v2", "5v5"), stats.modes);
        assertEquals("5v5", modes.getSelectedItem());
        assertEquals(3, rows(R.id.segment_picker_recycler));
        assertEquals("de_dust2", stats.visibleSegments.get(0).label);
        assertTrue(stats.visibleSegments.get(0).selected);
        assertEquals(List.of("Matches", "150", "Win rate", "55%", "Wins", "83"), statRow(R.id.segment_stats_recycler, 0));

        // Picking tile 2 moves the selection flag off tile 0 and shows that tile's stats, 120
        // matches.
        row(R.id.segment_picker_recycler, 2).performClick();
        assertTrue(stats.visibleSegments.get(2).selected);
        assertFalse(stats.visibleSegments.get(0).selected);
        assertEquals("120", statRow(R.id.segment_stats_recycler, 0).get(1));

        modes.setSelection(0);
        // Switching to 2v2 leaves a single tile, whose match count is 30.
        waitUntil(() -> stats.visibleSegments.size() == 1);
        assertEquals("30", statRow(R.id.segment_stats_recycler, 0).get(1));
    }

    @Test
    public void reloadBrowserAndErrorPaths() throws Exception {
        StatsFragment stats = open("p-0001", "Bluefox", "csgo", "CS:GO", 1820, 8);
        view(R.id.browser).performClick();
        assertEquals("https://playerboard.example/player/Bluefox/game/csgo", nextStartedIntent().getDataString());
        // Reload at once shows the loading layout and hides its own button. Both flip back once
        // the data returns, again with five previews.
        view(R.id.reload).performClick();
        assertTrue(shown(stats.loadingLayout));
        assertFalse(shown(view(R.id.reload)));
        waitUntil(() -> shown(view(R.id.reload)) && !shown(stats.loadingLayout));
        assertEquals(5, rows(R.id.matches_history_recycler));

        // A player without stats for this game gets the no-stats view over the content, not a
        // connection error.
        open("p-0003", "Bluebird", "csgo", "CS:GO", 700, 1);
        assertTrue(coversTheContent(R.id.no_stats));
        assertFalse(shown(view(R.id.no_connection)));

        // Each bad service is followed by a fresh open, which waits for loading to end before the
        // error view is checked.
        useServices(ProfileScreenTest.BROKEN_SERVICE);
        open("p-0001", "Bluefox", "csgo", "CS:GO", 1820, 8);
        assertTrue(shown(view(R.id.loading_error)));
        useServices(ProfileScreenTest.DEAD_SERVICE);
        open("p-0001", "Bluefox", "csgo", "CS:GO", 1820, 8);
        assertTrue(shown(view(R.id.no_connection)));
    }

    @Test
    public void wotShowsItsRowsAndASingleMode() throws Exception {
        // WoT uses its own row set and has no last-20 block. With a single mode, it shows a fixed
        // label in place of the spinner.
        open("p-0001", "Bluefox", "wot_EU", "WoT EU", 1180, 4);
        assertEquals("WoT EU", text(R.id.title));
        assertEquals(List.of("Wins", "3"), texts(view(R.id.wins)));
        assertEquals(List.of("Average damage dealt", "1650", "Average damage ratio", "1.2", "Average damage received", "1375"),
                statRow(R.id.stats_recycler, 1));
        assertFalse(shown(view(R.id.last20_RR)));
        assertEquals("W W L", text(R.id.recent_results).trim());
        assertFalse(shown(view(R.id.spinner)));
        assertTrue(shown(view(R.id.oneElementSpinner)));
        assertEquals("7v7", text(R.id.spinnerItemText));
        assertEquals(2, rows(R.id.segment_picker_recycler));
        assertEquals("Himmelsdorf", ((TextView) row(R.id.segment_picker_recycler, 0).findViewById(R.id.segmentLabel)).getText().toString());
        assertEquals(List.of("Average kills", "1.4", "Average survived", "0.41"), statRow(R.id.segment_stats_recycler, 1));
    }

    @Test
    public void otherGamesListEveryKeySortedAndUseTheIdWithoutLabel() throws Exception {
        // With an empty label the title falls back to the game id, and the matches card is hidden.
        // The stats list shows every key in name order, from Deaths at row 0 to Wins at row 4.
        StatsFragment stats = open("p-0001", "Bluefox", "battalion", "", 1300, 5);
        assertEquals("battalion", text(R.id.title));
        assertFalse(shown(view(R.id.matches_and_wins_card)));
        assertEquals(5, rows(R.id.stats_recycler));
        assertEquals(List.of("Deaths", "50"), statRow(R.id.stats_recycler, 0));
        assertEquals(List.of("Wins", "2"), statRow(R.id.stats_recycler, 4));
        assertEquals(List.of("Kills", "380"), statRow(R.id.segment_stats_recycler, 0));
        // values that are objects are left out, on load and when a tile is picked
        row(R.id.segment_picker_recycler, 0).performClick();
        // After picking the first tile, 3 stat rows remain.
        assertEquals(3, rows(R.id.segment_stats_recycler));
        // Match previews for this game have no match stats block.
        assertFalse(shown(view(R.id.matches_history_recycler).findViewById(R.id.match_stats)));

        open("p-0001", "Bluefox", "pubg", "", 850, 2);
        // For this game the segments card is hidden, while the stats list stays.
        assertFalse(shown(view(R.id.segmentsCard)));
        assertTrue(shown(view(R.id.stats_recycler)));
    }

    @Test
    public void eloBandsAndLevelBar() throws Exception {
        StatsFragment stats = new StatsFragment();
        Method toNext = StatsFragment.class.getDeclaredMethod("eloToNextLevel", int.class);
        toNext.setAccessible(true);
        // Each case is {elo, points to the next level, progress}. For example, 801 needs 150 more
        // with progress 6, and 1000 needs 101 with progress 333. 2000 still needs 1, while from
        // 2001 on none are needed.
        int[][] cases = {{0, 801, 0}, {800, 1, 1000}, {801, 150, 6}, {1000, 101, 333}, {2000, 1, 1000}, {2001, 0, 1}, {3500, 0, 1000}};
        for (int[] c : cases) {
            assertEquals("to next from " + c[0], c[1], (int) (Integer) toNext.invoke(stats, c[0]));
            assertEquals("progress at " + c[0], c[2], stats.eloProgress(c[0]));
        }
        // At 2150 elo and level 10, both the points-needed layout and the last-20 block are
        // hidden.
        open("p-0002", "Nightowl", "csgo", "CS:GO", 2150, 10);
        assertFalse(shown(view(R.id.eloNeededLayout)));
        assertFalse(shown(view(R.id.last20_RR)));
    }
}
