/*
 * Exercises the player profile screen end to end: lookups by nickname or player id, the not-found,
 * no-connection and loading-error overlays, and the sorted game list. It also covers the friends
 * preview, the favourite and own-profile buttons, and the outside links. Each test opens the
 * screen through the AppTestCase helpers, then checks views, stored preferences, logged events or
 * started intents. The two service constants are shared with the other screen tests, which pass
 * them to useServices to get an unusable answer or none at all.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppTestCase;
import app.model.FriendModel;
import app.model.UserPrefs;

import com.blunix.statsforfaceit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class ProfileScreenTest extends AppTestCase {
    /** A service whose every answer is an image, not the JSON the screens expect. */
    public static final String BROKEN_SERVICE = "https://waw1.api-host.example/avatars/p1.png?";
    /** A service whose host has no address. */
    public static final String DEAD_SERVICE = "https://fra1.api-host.example/api/v2";

    @Test
    public void lookupByNicknameAndByIdShowsTheDetails() {
        // The nickname is given in upper case, and the profile still shows the stored spelling.
        openProfile("nickname", "BLUEFOX");
        assertEquals("Bluefox", text(R.id.nickname));
        assertEquals("Poland", text(R.id.country));
        assertEquals("Player profile", text(R.id.title));
        assertEquals("Bluefox", text(R.id.subTitle));
        assertTrue(shown(view(R.id.browser)));

        // Opening by player id loads another player's details the same way.
        show(PlayerProfileFragment.newInstance("player_id", "p-0002"));
        waitUntil(() -> "Nightowl".equals(text(R.id.nickname)));
        assertEquals("Germany", text(R.id.country));
    }

    @Test
    public void unknownNicknameShowsNotFound() {
        show(PlayerProfileFragment.newInstance("nickname", "nobody_here"));
        waitUntil(() -> shown(view(R.id.not_found)));
        // The not-found view must cover the content area, with neither the connection error nor
        // the spinner still visible.
        assertTrue(coversTheContent(R.id.not_found));
        assertFalse(shown(view(R.id.no_connection)));
        assertFalse(shown(view(R.id.loading)));
    }

    /** Opens a profile through the given service, once the app has started. */
    private void openThrough(String service) throws Exception {
        startApp();
        useServices(service);
        show(PlayerProfileFragment.newInstance("player_id", "p-0001"));
    }

    @Test
    public void unreachableServerShowsNoConnection() throws Exception {
        openThrough(DEAD_SERVICE);
        waitUntil(() -> shown(view(R.id.no_connection)));
        assertFalse(shown(view(R.id.not_found)));
        assertTrue(coversTheContent(R.id.no_connection));
    }

    @Test
    public void answerThatCannotBeBoundShowsTheLoadingError() throws Exception {
        openThrough(BROKEN_SERVICE);
        waitUntil(() -> shown(view(R.id.loading_error)));
        // Besides showing the error view, the failure is recorded as a named event.
        assertTrue(events().contains("player_profile_fragment_loading_error"));
    }

    @Test
    public void gamesAreSortedByLabelWithExpiredOnesLastAndOpenTheirStats() {
        PlayerProfileFragment profile = openProfile("player_id", "p-0001");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows(R.id.games_recycler); i++) {
            labels.add(((TextView) row(R.id.games_recycler, i).findViewById(R.id.gameName)).getText().toString());
        }
        // Expected order of the game labels, with "pubg" after the capitalised labels.
        assertEquals(List.of("Battalion", "CS:GO", "WoT EU", "pubg"), labels);
        // The second row is the CS:GO tile and shows its elo.
        assertEquals("1820", ((TextView) row(R.id.games_recycler, 1).findViewById(R.id.faceit_elo)).getText().toString());

        // Row 2 is the WoT EU tile. Its stats screen receives the game as a string containing
        // wot_EU, plus the player id.
        row(R.id.games_recycler, 2).performClick();
        StatsFragment stats = waitForScreen(StatsFragment.class);
        assertTrue(stats.getArguments().getString("player_profile_game").contains("wot_EU"));
        assertEquals("p-0001", stats.getArguments().getString("player_id"));
        // Opening the stats screen also writes an interstitial line under the "ads" log tag, the
        // second line on that tag.
        assertTrue(ShadowLog.getLogsForTag("ads").get(1).msg.startsWith("interstitial gamestats"));
    }

    @Test
    public void friendsPreviewCountsAllFriendsAndOpensThem() {
        openProfile("player_id", "p-0001");
        // The header counts all 27 friends, while the preview holds only 5 rows.
        assertEquals("Friends (27)", text(R.id.friends_header));
        assertEquals(5, rows(R.id.friends_recycler));
        row(R.id.friends_recycler, 1).performClick();
        // Before reading the nickname, the wait checks the new profile's id argument, that its
        // view exists and that loading has finished.
        waitUntil(() -> screen().getArguments().getString("param2").equals("p-0003")
                && screen().getView() != null && !shown(view(R.id.loading)));
        assertEquals("Bluebird", text(R.id.nickname));
        // a player with no friends has no friends header
        show(PlayerProfileFragment.newInstance("player_id", "f-05"));
        waitUntil(() -> "friend05".equals(text(R.id.nickname)));
        // A player with no friends hides the whole header row, not just the count.
        assertFalse(shown(view(R.id.friends_header_rr)));

        // Two pops go back past both profiles opened from the preview, returning to the first one.
        activity.getSupportFragmentManager().popBackStack();
        activity.getSupportFragmentManager().popBackStack();
        waitUntil(() -> screen().getView() != null && "Bluefox".equals(text(R.id.nickname)));
        view(R.id.more_friends).performClick();
        FriendsFragment friends = waitForScreen(FriendsFragment.class);
        // The full list receives the total count, not the 5 shown in the preview.
        assertEquals(27, friends.getArguments().getInt("friendsCount"));
    }

    @Test
    public void favouriteButtonTogglesTheStoredFavourite() {
        openProfile("player_id", "p-0001");
        com.github.ivbaranov.mfb.MaterialFavoriteButton favorite =
                (com.github.ivbaranov.mfb.MaterialFavoriteButton) view(R.id.fav);
        assertFalse(favorite.isFavorite());
        favorite.performClick();
        // A click stores the player both in the saved favourites and in HomeFragment's static
        // list. A second click empties the saved favourites.
        assertEquals("p-0001", UserPrefs.getFavorites().get(0).getPlayerId());
        assertEquals("Bluefox", HomeFragment.favorites.get(0).getNickname());
        favorite.performClick();
        assertEquals(0, UserPrefs.getFavorites().size());
    }

    @Test
    public void setAsMyProfileAsksFirst() {
        startApp();
        waitForScreen(HomeFragment.class);
        // Another player is already stored as the user's own profile, so choosing this one has to
        // be confirmed.
        UserPrefs.setYou(new FriendModel("p-0002", "Nightowl", "", "de"));
        openProfile("player_id", "p-0001");
        view(R.id.me).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining keeps the stored profile and leaves the button visible.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals("p-0002", UserPrefs.getYou().getPlayerId());
        assertTrue(shown(view(R.id.me)));

        // Accepting swaps the stored own profile, and the previous one, p-0002, ends up first in
        // the favourites. The screen then titles itself "Your profile" and hides both the
        // favourite and own-profile buttons.
        view(R.id.me).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> UserPrefs.getYou().getPlayerId().equals("p-0001"));
        assertEquals("p-0002", UserPrefs.getFavorites().get(0).getPlayerId());
        assertEquals("Your profile", text(R.id.title));
        assertFalse(shown(view(R.id.fav)));
        assertFalse(shown(view(R.id.me)));
    }

    @Test
    public void ownProfileIsRecognisedWhenItLoads() {
        startApp();
        waitForScreen(HomeFragment.class);
        UserPrefs.setYou(new FriendModel("p-0003", "Bluebird", "", "us"));
        // A lower-case nickname is still recognised as the stored own profile, and no confirmation
        // dialog is opened.
        openProfile("nickname", "bluebird");
        assertEquals("Your profile", text(R.id.title));
        assertFalse(shown(view(R.id.fav)));
        assertNull(((Dialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void browserSteamAndPlatformOpenTheirPages() {
        openProfile("player_id", "p-0001");
        view(R.id.browser).performClick();
        // Each button starts a view intent for its page. Two are built from the nickname, and the
        // community profile link is built from a numeric id.
        assertEquals("https://profiles.example/player/Bluefox", nextStartedIntent().getDataString());
        assertTrue(shown(view(R.id.steam)));
        view(R.id.steam).performClick();
        Intent steam = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, steam.getAction());
        assertEquals("https://steamcommunity.com/profiles/76561198000000001", steam.getDataString());
        view(R.id.faceit).performClick();
        assertEquals("https://www.faceit.com/en/players/Bluefox", nextStartedIntent().getDataString());

        show(PlayerProfileFragment.newInstance("player_id", "p-0002"));
        waitUntil(() -> "Nightowl".equals(text(R.id.nickname)));
        // For the second player that community profile button is hidden.
        assertFalse(shown(view(R.id.steam)));
    }
}
