/*
 * Drives the full-screen friends list and match history through the AppTestCase helpers. Each
 * screen first shows 20 entries plus a trailing placeholder row, then fetches the next page when
 * the list is scrolled to that row. The tests read each fragment's own paging state: friends move
 * an offset in steps of 20, and matches count a page number. Error cases switch to the broken or
 * unreachable service from ProfileScreenTest before showing a fresh screen. The last-page cases go
 * through the profile of a player with 21 friends and 21 matches.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.AppTestCase;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;

import org.junit.Test;

/** The friends screen and the match history, both loaded 20 at a time as the list is scrolled. */
public class PagingTest extends AppTestCase {
    @Test
    public void friendsArePagedAsTheListIsScrolled() {
        FriendsFragment friends = show(FriendsFragment.newInstance("p-0001", "Bluefox", 27));
        // 21 rows is the first 20 friends plus one placeholder row, whose entry has an empty
        // player id, as checked three lines below.
        waitUntil(() -> rows(R.id.friends_recycler) == 21);
        assertEquals("Friends", text(R.id.title));
        assertEquals("Bluefox", text(R.id.subTitle));
        assertEquals("", friends.friends.get(20).getPlayerId());

        list(R.id.friends_recycler).smoothScrollToPosition(20);
        // Scrolling to the placeholder loads the rest. With 27 friends the second page adds 7,
        // giving 27 rows and no placeholder, and the offset has moved to 40, two steps of 20.
        waitUntil(() -> rows(R.id.friends_recycler) == 27);
        assertEquals("f-25", friends.friends.get(26).getPlayerId());
        assertEquals(40, friends.offset);

        row(R.id.friends_recycler, 26).performClick();
        // Tapping a friend opens that player's profile, which receives the friend's id under the
        // "param2" argument.
        assertEquals("f-25", waitForScreen(PlayerProfileFragment.class).getArguments().getString("param2"));
    }

    @Test
    public void friendsErrorPaths() throws Exception {
        // no friends to list: the header replaces the spinner
        show(FriendsFragment.newInstance("f-99", "Nobody", 3));
        waitUntil(() -> !shown(view(R.id.loading)));
        assertEquals("Friends", text(R.id.title));

        useServices(ProfileScreenTest.BROKEN_SERVICE);
        show(FriendsFragment.newInstance("p-0001", "Bluefox", 27));
        // The broken service's answer gives the loading error, and the unreachable host then gives
        // the no-connection view.
        waitUntil(() -> shown(view(R.id.loading_error)));

        useServices(ProfileScreenTest.DEAD_SERVICE);
        show(FriendsFragment.newInstance("p-0001", "Bluefox", 27));
        waitUntil(() -> shown(view(R.id.no_connection)));
    }

    @Test
    public void matchHistoryIsPagedAsTheListIsScrolled() {
        MoreMatchesLinks history = show(MoreMatchesLinks.newInstance("p-0001", "csgo", "Bluefox", 27));
        // Same layout as the friends list: 20 matches plus a placeholder whose match id is empty.
        waitUntil(() -> rows(R.id.matches_history_recycler) == 21);
        assertEquals("Matches history", text(R.id.title));
        assertEquals("Bluefox", text(R.id.subTitle));
        assertEquals("", history.matches.get(20).getMatchId());

        list(R.id.matches_history_recycler).smoothScrollToPosition(20);
        waitUntil(() -> rows(R.id.matches_history_recycler) == 27);
        assertNotEquals("", history.matches.get(26).getMatchId());
        // The history counts pages from 1, so one scroll brings it to page 2.
        assertEquals(2, history.page);

        row(R.id.matches_history_recycler, 0).performClick();
        MatchLinks match = waitForScreen(MatchLinks.class);
        assertEquals("m-csgo-1-01", match.getArguments().getString("match_id"));
        // The match screen gets both the match id and the finish time, stored as a long.
        assertEquals(1765800000000L, match.getArguments().getLong("finished_at"));
    }

    @Test
    public void aDragWhileTheFirstPageLoadsAsksForItOnce() throws Exception {
        startApp();
        waitForScreen(HomeFragment.class);
        MoreMatchesLinks history = MoreMatchesLinks.newInstance("p-0001", "csgo", "Bluefox", 27);
        MainActivity.showFragmentWithBackStack(history);
        activity.getSupportFragmentManager().executePendingTransactions();
        // the answer waits on the main looper, so the list is still empty
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // A drag is fed straight to the empty list while its first page is still pending: the
            // down event is at y=500, and the move and up events are at y=200.
            list(R.id.matches_history_recycler).onTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 500 : 200, 0));
        }
        waitUntil(() -> rows(R.id.matches_history_recycler) == 21);
        Thread.sleep(500);
        settle();
        // After the first page arrives, a half-second pause and settle give any extra request time
        // to finish. The page counter staying at 1 and the row count at 21 show the drag neither
        // fetched nor appended the first page again.
        assertEquals(1, history.page);
        assertEquals(21, rows(R.id.matches_history_recycler));
    }

    @Test
    public void matchHistoryErrorPaths() throws Exception {
        startApp();
        useServices(ProfileScreenTest.BROKEN_SERVICE);
        show(MoreMatchesLinks.newInstance("p-0001", "csgo", "Bluefox", 27));
        waitUntil(() -> shown(view(R.id.loading_error)));
        assertTrue(events().contains("matches_history_fragment_loading_error"));

        useServices(ProfileScreenTest.DEAD_SERVICE);
        show(MoreMatchesLinks.newInstance("p-0001", "csgo", "Bluefox", 27));
        waitUntil(() -> shown(view(R.id.no_connection)));
    }

    @Test
    public void friendsLastPageOfOneEntryIsLoaded() {
        // Greywolf has 21 friends and 21 matches: a last page of one entry
        openProfile("player_id", "p-0004");
        view(R.id.more_friends).performClick();
        FriendsFragment friends = waitForScreen(FriendsFragment.class);
        waitUntil(() -> rows(R.id.friends_recycler) == 21);

        list(R.id.friends_recycler).smoothScrollToPosition(20);
        // With 21 friends the second page holds a single entry that replaces the placeholder. The
        // row count therefore stays at 21, so the wait has to check the id at index 20 instead.
        waitUntil(() -> friends.friends.get(20).getPlayerId().equals("f-21"));
        assertEquals(21, rows(R.id.friends_recycler));
    }

    @Test
    public void matchHistoryLastPageOfOneEntryIsLoaded() {
        // Greywolf has 21 friends and 21 matches: a last page of one entry
        openProfile("player_id", "p-0004");
        row(R.id.games_recycler, 0).performClick();
        waitForScreen(StatsFragment.class);
        waitUntil(() -> !shown(view(R.id.loading)));
        view(R.id.more_matches).performClick();
        MoreMatchesLinks history = waitForScreen(MoreMatchesLinks.class);
        waitUntil(() -> rows(R.id.matches_history_recycler) == 21);

        list(R.id.matches_history_recycler).smoothScrollToPosition(20);
        // Same one-entry last page for matches, here reached from the stats screen of the first
        // game tile.
        waitUntil(() -> history.matches.get(20).getMatchId().equals("m-csgo-4-21"));
        assertEquals(21, rows(R.id.matches_history_recycler));
    }
}
