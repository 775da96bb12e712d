/*
 * Drives the home screen through the started app. It covers the title and search box, announcement
 * rows with open and hide, live and nickname search, the your-profile card, favourites, and the
 * logo that returns home. A profile opened from the screen is checked by the PlayerProfileFragment
 * now in the container and by the id or nickname in its arguments. Favourite changes made through
 * UserPrefs show in the home lists without reopening the screen, and the favourite tests rely on
 * that.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.AppTestCase;
import app.model.FriendModel;
import app.model.UserPrefs;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class HomeScreenTest extends AppTestCase {
    /**
     * Writes straight into the app's preference file before startApp, so the screen starts from
     * that state.
     */
    private static void savePref(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private PlayerProfileFragment openedProfile(String key, String value) {
        PlayerProfileFragment profile = waitForScreen(PlayerProfileFragment.class);
        // Profiles keep the id or nickname under the argument key param2.
        assertEquals(value, profile.getArguments().getString(key));
        return profile;
    }

    @Test
    public void startShowsTheHomeScreen() {
        startApp();
        waitForScreen(HomeFragment.class);
        assertEquals("F Stats", text(R.id.title));
        assertTrue(view(R.id.search_input) instanceof EditText);
        assertTrue(shown(view(R.id.search_input)));
    }

    @Test
    public void announcementsShowOpenAndHide() {
        startApp();
        waitForScreen(HomeFragment.class);
        waitUntil(() -> rows(R.id.messages_recycler) == 2);
        // The request logged under tag result2 ends with the language and the open count. This is
        // the first start, so timesOpen is 1.
        assertTrue(ShadowLog.getLogsForTag("result2").get(0).msg.endsWith("&lang=en&timesOpen=1"));
        View red = row(R.id.messages_recycler, 0);
        View yellow = row(R.id.messages_recycler, 1);
        assertEquals("Server maintenance", ((TextView) red.findViewById(R.id.title)).getText().toString());
        // Each row's title takes its own colour, and only the first row offers a hide button.
        assertEquals(Color.parseColor("#dc3545"), ((TextView) red.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(Color.parseColor("#ffc107"), ((TextView) yellow.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("Read more", ((TextView) yellow.findViewById(R.id.button)).getText().toString());
        assertFalse(shown(yellow.findViewById(R.id.hideButton)));

        // The row's button opens its link as a view intent and logs a message_button event.
        red.findViewById(R.id.button).performClick();
        Intent link = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://status.example/maintenance", link.getDataString());
        assertTrue(events().contains("message_button"));

        // Hiding removes the row at once and stores the message id a-en-1 as hidden.
        red.findViewById(R.id.hideButton).performClick();
        assertEquals(1, rows(R.id.messages_recycler));
        assertTrue(UserPrefs.isMessageHidden("a-en-1"));
        // the replayed answer leaves it out, and so does a new home screen
        HomeFragment home = (HomeFragment) screen();
        MainActivity.showFragmentWithBackStack(SettingsFragment.newInstance());
        waitForScreen(SettingsFragment.class);
        activity.getSupportFragmentManager().popBackStack();
        // popBackStack restores this same fragment instance rather than creating a new one.
        assertTrue(waitForScreen(HomeFragment.class) == home);
        assertEquals(1, rows(R.id.messages_recycler));
        MainActivity.showFragment(HomeFragment.newInstance(), false);
        waitUntil(() -> screen() != home && screen().getView() != null && rows(R.id.messages_recycler) == 1);
        assertEquals("a-en-2", ((HomeFragment) screen()).messages.get(0).getId());
    }

    @Test
    public void liveSearchListsPlayersAndOpensOne() throws Exception {
        startApp();
        HomeFragment home = waitForScreen(HomeFragment.class);
        EditText search = (EditText) view(R.id.search_input);
        search.setText("F");
        // One character: after waiting out any search delay, no results are listed.
        Thread.sleep(500);
        // A true condition just runs the main looper once for 50 ms.
        waitUntil(() -> true);
        assertEquals(0, rows(R.id.search_recycler));

        // The mixed-case query still finds the five friend rows.
        search.setText("FRiend");
        waitUntil(() -> rows(R.id.search_recycler) == 5);
        assertEquals("friend01", home.searchResults.get(0).getNickname());
        assertTrue(shown(row(R.id.search_recycler, 3).findViewById(R.id.verified)));
        assertFalse(shown(row(R.id.search_recycler, 0).findViewById(R.id.verified)));
        // Clicking a result clears the box and the list, then opens that player by the id f-02.
        row(R.id.search_recycler, 1).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(0, home.searchResults.size());
        openedProfile("param2", "f-02");
    }

    @Test
    public void searchByNicknameNeedsTwoCharacters() {
        startApp();
        waitForScreen(HomeFragment.class);
        EditText search = (EditText) view(R.id.search_input);
        // A one-character nickname opens nothing, whether through the button or through the
        // keyboard's search action.
        search.setText("B");
        view(R.id.search_button).performClick();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> true);
        assertTrue(screen() instanceof HomeFragment);

        search.setText("bluefox");
        // Two or more characters open the profile by the nickname as typed, and the box is
        // cleared.
        view(R.id.search_button).performClick();
        assertEquals("", search.getText().toString());
        openedProfile("param2", "bluefox");

        activity.getSupportFragmentManager().popBackStack();
        waitForScreen(HomeFragment.class);
        // Looked up again because the restored home screen has a new view hierarchy.
        search = (EditText) view(R.id.search_input);
        search.setText("nightowl");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        openedProfile("param2", "nightowl");
    }

    @Test
    public void yourProfileCardOpensYourProfile() {
        startApp();
        waitForScreen(HomeFragment.class);
        assertTrue(shown(view(R.id.no_you)));
        assertFalse(shown(view(R.id.youLayout)));
        // setYou updates the visible card without reloading the screen.
        UserPrefs.setYou(new FriendModel("p-0002", "Nightowl", "https://waw1.api-host.example/avatars/p2.png", "de"));
        assertTrue(shown(view(R.id.youLayout)));
        assertFalse(shown(view(R.id.no_you)));
        assertEquals("Nightowl", text(R.id.nickname));
        view(R.id.youLayout).performClick();
        // The card opens the profile by player id, not by nickname.
        openedProfile("param2", "p-0002");
    }

    @Test
    public void favouritesListAndOpen() {
        // Stored as a JSON array of objects with player_id, nickname, avatar and country.
        savePref("favorites", "[{\"player_id\":\"p-0003\",\"nickname\":\"Bluebird\",\"avatar\":\"\",\"country\":\"us\"},"
                + "{\"player_id\":\"f-01\",\"nickname\":\"friend01\",\"avatar\":\"\",\"country\":\"de\"}]");
        startApp();
        waitForScreen(HomeFragment.class);
        waitUntil(() -> rows(R.id.favorites_recycler) == 2);
        assertFalse(shown(view(R.id.no_favorite)));
        assertEquals("friend01", ((TextView) row(R.id.favorites_recycler, 1).findViewById(R.id.nickname)).getText().toString());
        row(R.id.favorites_recycler, 0).performClick();
        openedProfile("param2", "p-0003");
    }

    @Test
    public void legacyFavouritesAreImportedOnceWithoutEntriesLackingAnId() {
        // The legacy fav format uses playerId and nick keys. The entry without a playerId is
        // skipped, which leaves two.
        savePref("fav", "{\"fav\":[{\"playerId\":\"p-0001\",\"nick\":\"Bluefox\",\"avatar\":\"a.png\"},"
                + "{\"nick\":\"nobody\"},{\"playerId\":\"p-0002\",\"nick\":\"Nightowl\"}]}");
        startApp();
        waitForScreen(HomeFragment.class);
        assertEquals(2, UserPrefs.getFavorites().size());
        FriendModel first = UserPrefs.getFavorites().get(0);
        assertEquals("p-0001", first.getPlayerId());
        assertEquals("Bluefox", first.getNickname());
        assertEquals("a.png", first.getAvatar());

        UserPrefs.removeFavorite(first);
        // A second legacy list, saved after the import and read by a new home screen, adds
        // nothing. Only p-0002 remains.
        savePref("fav", "{\"fav\":[{\"playerId\":\"p-0003\"}]}");
        MainActivity.showFragment(HomeFragment.newInstance(), false);
        waitUntil(() -> true);
        assertEquals(1, UserPrefs.getFavorites().size());
        assertEquals("p-0002", UserPrefs.getFavorites().get(0).getPlayerId());
    }

    @Test
    public void favouriteRulesKeepOneEntryPerPlayer() {
        startApp();
        waitForScreen(HomeFragment.class);
        UserPrefs.addFavorite(new FriendModel("p-0001", "Bluefox", "", "pl"));
        UserPrefs.addFavorite(new FriendModel("p-0002", "Nightowl", "", "de"));
        // New favourites go to the front.
        assertEquals("p-0002", UserPrefs.getFavorites().get(0).getPlayerId());
        // an existing player is updated in place, not added again
        UserPrefs.addFavorite(new FriendModel("p-0001", "Bluefox2", "x.png", "pl"));
        assertEquals(2, UserPrefs.getFavorites().size());
        // Bluefox2 stays at index 1, where p-0001 already was.
        assertEquals("Bluefox2", UserPrefs.getFavorites().get(1).getNickname());
        assertEquals(2, rows(R.id.favorites_recycler));

        // Toggling removes a player already in the list and adds, at the front, one who is not.
        UserPrefs.toggleFavorite(new FriendModel("p-0002", "Nightowl", "", "de"));
        assertEquals(1, UserPrefs.getFavorites().size());
        UserPrefs.toggleFavorite(new FriendModel("p-0003", "Bluebird", "", "us"));
        assertEquals("p-0003", UserPrefs.getFavorites().get(0).getPlayerId());
        UserPrefs.removeFavorite(new FriendModel("p-0001", "Bluefox2", "x.png", "pl"));
        // Removing a player who is not a favourite changes nothing.
        UserPrefs.removeFavorite(new FriendModel("f-09", "friend09", "", "de"));
        assertEquals(1, UserPrefs.getFavorites().size());
        assertNull(UserPrefs.getYou());

        // settle lets the removal animation finish, so getChildCount counts only the rows still
        // shown.
        settle();
        assertEquals(1, list(R.id.favorites_recycler).getChildCount());
        UserPrefs.removeFavorite(new FriendModel("p-0003", "Bluebird", "", "us"));
        settle();
        assertEquals(0, list(R.id.favorites_recycler).getChildCount());
        // With no favourites left, the empty hint is shown.
        assertTrue(shown(view(R.id.no_favorite)));
    }

    @Test
    public void logoBringsBackTheHomeScreen() {
        // show starts the app on its home screen first, then pushes the profile.
        show(PlayerProfileFragment.newInstance("player_id", "p-0002"));
        view(R.id.logo).performClick();
        waitForScreen(HomeFragment.class);
        assertEquals("F Stats", text(R.id.title));
    }
}
