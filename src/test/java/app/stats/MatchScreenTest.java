/*
 * Opens MatchLinks for one match of each game type and checks the header, scores, tables and links
 * that the screen builds. open waits until the loading view is gone. table reaches a players table
 * or a stats table inside one of the two team views. The last test points PlayerApi at a broken
 * service and then at an unreachable one to see which status view is shown.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.AppTestCase;

import com.blunix.statsforfaceit.R;

import org.junit.Test;

import java.util.List;

public class MatchScreenTest extends AppTestCase {
    private MatchLinks open(String matchId, String gameId) {
        MatchLinks match = show(MatchLinks.newInstance(matchId, gameId, "p-0001", 1765800000000L));
        waitUntil(() -> !shown(view(R.id.loading)));
        return match;
    }

    private TableLayout table(int tableId, int part) {
        return view(tableId).findViewById(part);
    }

    @Test
    public void csgoMatchShowsScoresTablesAndLinks() {
        open("m-csgo-1-01", "csgo");
        assertEquals("Match details", text(R.id.title));
        // The finish time formats as a two-digit day, month name, four-digit year and hour:minute.
        assertTrue(text(R.id.finishedTime).matches("\\d\\d \\w+ 20\\d\\d \\d\\d:\\d\\d"));
        assertEquals("team_0001", text(R.id.team1Name));
        assertEquals("team_Rival", text(R.id.team2TableHeader));
        assertEquals("19/17", text(R.id.finalScore));
        // Each extra score row is a label followed by its score; this match has halves and
        // overtime.
        assertEquals(List.of("First half", "9/6", "Second half", "6/9", "Overtime", "4/2"),
                texts(view(R.id.additionalScores)));
        assertEquals("5v5", text(R.id.modeName));
        assertEquals("EU", text(R.id.regionName));

        TableLayout players = table(R.id.table1, R.id.playersTable);
        TableLayout stats = table(R.id.table1, R.id.statsTable);
        assertEquals(3, players.getChildCount());
        // The header row and the first player's values line up by position: K 27 and D 18 give K/D
        // 1.50.
        assertEquals(List.of("K", "A", "D", "MVPs", "K/D", "HS %", "Triple kills", "Quadro kills", "Penta kills"),
                texts(stats.getChildAt(0)));
        assertEquals(List.of("27", "4", "18", "3", "1.50", "50", "1", "0", "0"), texts(stats.getChildAt(1)));
        // Row 1 is marked with a background and is not clickable, while row 2 opens that player's
        // profile by id.
        TableRow own = (TableRow) players.getChildAt(1);
        assertNotNull(own.getBackground());
        assertFalse(own.hasOnClickListeners());
        players.getChildAt(2).performClick();
        assertEquals("f-01", waitForScreen(PlayerProfileFragment.class).getArguments().getString("param2"));

        activity.getSupportFragmentManager().popBackStack();
        waitForScreen(MatchLinks.class);
        view(R.id.browser).performClick();
        // The browser button opens the match page for this match id.
        assertEquals("https://scores.example/match/m-csgo-1-01", nextStartedIntent().getDataString());

        open("m-csgo-1-02", "csgo");
        // This match has only two extra score children, fewer than the six texts above.
        assertEquals(2, ((LinearLayout) view(R.id.additionalScores)).getChildCount());
    }

    @Test
    public void battalionMatch() {
        open("m-battalion-1-01", "battalion");
        assertEquals("Allies", text(R.id.team1Name));
        assertEquals("1/0", text(R.id.finalScore));
        assertEquals("US", text(R.id.regionName));
        // Battalion uses its own column set: score first, then kills, deaths and assists.
        assertEquals(List.of("Score", "K", "D", "A", "K/D"), texts(table(R.id.table2, R.id.statsTable).getChildAt(0)));
        assertEquals(List.of("Bluebird"), texts(table(R.id.table2, R.id.playersTable).getChildAt(1)));
    }

    @Test
    public void wotMatch() {
        open("m-wot_EU-1-01", "wot_EU");
        assertEquals("Panthers", text(R.id.team2Name));
        assertEquals("1/0", text(R.id.finalScore));
        assertEquals(List.of("Kills", "Survived", "Shots", "Direct hits", "Damage dealt", "Damage received"),
                texts(table(R.id.table1, R.id.statsTable).getChildAt(0)));
        assertEquals(0, ((LinearLayout) view(R.id.additionalScores)).getChildCount());
    }

    @Test
    public void otherGameUsesTheFirstPlayersKeys() {
        open("m-pubg-1-01", "pubg");
        assertEquals("team_1", text(R.id.team1Name));
        assertFalse(shown(view(R.id.finalScoreRR)));
        assertFalse(shown(view(R.id.regionRR)));
        assertEquals("Squad", text(R.id.modeName));
        // For a game without a fixed column set, the headers come from the first player's stat
        // keys, and the score and region rows are hidden.
        assertEquals(List.of("Kills", "Placement"), texts(table(R.id.table2, R.id.statsTable).getChildAt(0)));
        assertEquals(List.of("6", "1"), texts(table(R.id.table2, R.id.statsTable).getChildAt(1)));
    }

    @Test
    public void errorPaths() throws Exception {
        // An unknown match id shows neither error view nor the browser button.
        open("m-unknown", "csgo");
        assertFalse(shown(view(R.id.loading_error)));
        assertFalse(shown(view(R.id.no_connection)));
        assertFalse(shown(view(R.id.browser)));

        useServices(ProfileScreenTest.BROKEN_SERVICE);
        open("m-csgo-1-01", "csgo");
        // A service that answers with errors shows loading_error and logs the analytics event. One
        // that does not answer shows no_connection.
        assertTrue(shown(view(R.id.loading_error)));
        assertTrue(events().contains("match_fragment_loading_error"));

        useServices(ProfileScreenTest.DEAD_SERVICE);
        open("m-csgo-1-01", "csgo");
        assertTrue(shown(view(R.id.no_connection)));
    }
}
