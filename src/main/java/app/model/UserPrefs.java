/*
 * Reads and writes user settings in one shared preferences file: language, per-message hidden
 * flags, the favorites list and the user's own profile, the last two stored as Gson JSON.
 * Favorites and the profile are cached in static fields after their first load. saveFavorites and
 * setYou update the cache, commit synchronously and ask HomeFragment to refresh. The favorites
 * helpers build on updateExisting, which finds an entry by player id and also brings its nickname,
 * avatar and country up to date, so add, remove and toggle each refresh a stored entry too.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.stats.HomeFragment;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserPrefs {
    /**
     * Null until getYou loads a saved profile or setYou runs. When no profile is saved it stays
     * null, so each getYou call reads preferences again.
     */
    private static FriendModel youCache;
    /**
     * The same list object that getFavorites returns and saveFavorites replaces, so changing the
     * returned list changes the cache before it is saved.
     */
    private static ArrayList<FriendModel> favoritesCache;
    /**
     * Both flags start at these values on each launch, and nothing in this class stores them.
     */
    public static boolean debugMode = false;
    public static boolean useProxy = true;

    /**
     * Falls back to the device locale's language when no choice is saved or when reading
     * preferences throws, for example on a null context.
     */
    public static String getLanguage(Context context) {
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
            return sharedPrefs.getString("lang", Locale.getDefault().getLanguage());
        } catch (Exception e5) {
            return Locale.getDefault().getLanguage();
        }
    }

    public static ArrayList<FriendModel> getFavorites() {
        if (favoritesCache != null) {
            return favoritesCache;
        }

        // The first call parses the stored JSON array (an absent key reads as "[]") and keeps the
        // result for later calls.
        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString("favorites", "[]");
        Log.v("FAVS", json);
        Gson gson = new Gson();
        Type listType = new TypeToken<List<FriendModel>>(){}.getType();
        favoritesCache = gson.fromJson(json, listType);
        return favoritesCache;
    }

    /**
     * New favorites go to the front; an id that is already present is only refreshed and never
     * added twice.
     */
    public static void addFavorite(FriendModel pl) {
        // Look for existing
        if (updateExisting(pl)) return;

        ArrayList<FriendModel> favs = getFavorites();
        favs.add(0, pl);
        saveFavorites(favs);
    }

    public static Boolean isMessageHidden(String messageId) {
        // Each message id has its own boolean key, and an unset key reads as not hidden.
        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("message_hidden_"+messageId, false);
    }

    public static void setMessageHidden(String messageId) {
        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("message_hidden_"+messageId, true);
        editor.commit();
    }

    /**
     * The given list becomes the cache as it is, is then written, and
     * HomeFragment.refreshFavorites runs after the commit.
     */
    public static void saveFavorites(ArrayList<FriendModel> favs) {
        favoritesCache = favs;

        Gson gson = new Gson();
        String json = gson.toJson(favoritesCache);

        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("favorites", json);
        editor.commit();

        HomeFragment.refreshFavorites();
    }

    public static FriendModel getYou() {
        if (youCache != null) {
            return youCache;
        }

        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        // An absent key reads as "{}", which means no profile has been set.
        String json = sharedPrefs.getString("you", "{}");
        if (!json.equals("{}")) {
            Gson gson = new Gson();
            Type listType = new TypeToken<FriendModel>(){}.getType();
            youCache = gson.fromJson(json, listType);
            return youCache;
        }

        return null;
    }

    /**
     * Matches entries by getPlayerId. Nickname, avatar and country are copied from pl, and the
     * list is saved only if one of them differs. Returns true whenever a match is found.
     */
    public static boolean updateExisting(FriendModel pl) {
        ArrayList<FriendModel> favs = getFavorites();
        for (int i=0; i<favs.size(); i++) {
            if (favs.get(i).getPlayerId().equals(pl.getPlayerId())) {
                // Fields are compared by calling equals on pl's values, so pl must carry a
                // non-null nickname, avatar and country.
                if (!pl.getNickname().equals(favs.get(i).getNickname()) || !pl.getAvatar().equals(favs.get(i).getAvatar()) || !pl.getCountry().equals(favs.get(i).getCountry())) { // Update
                    favs.get(i).setNickname(pl.getNickname());
                    favs.get(i).setAvatar(pl.getAvatar());
                    favs.get(i).setCountry(pl.getCountry());
                    saveFavorites(favs);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Converts favorites kept under the older "fav" key (an object whose "fav" array holds entries
     * with playerId, nick and avatar) and saves them as the whole favorites list, replacing what
     * was there. Returns true when that key holds anything other than "{}".
     */
    public static Boolean importLegacyFavorites() {
        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        String favs = sharedPrefs.getString("fav", "{}");
        if (!favs.equals("{}")) {
            JsonArray legacyFavorites = JsonParser.parseString(favs).getAsJsonObject().get("fav").getAsJsonArray();
            ArrayList<FriendModel> friends = new ArrayList<>();

            for (JsonElement f : legacyFavorites) {
                JsonObject entry = f.getAsJsonObject();

                // Each field defaults to "" when it is missing or cannot be read as a string,
                // because the failing call lands in the empty catch.
                String id = "";
                try {
                    id = entry.get("playerId").getAsString();
                } catch (Exception e1) {

                }

                String avatar = "";
                try {
                    avatar = entry.get("avatar").getAsString();
                } catch (Exception e2) {

                }

                String nick = "";
                try {
                    nick = entry.get("nick").getAsString();
                } catch (Exception e3) {

                }

                // Entries without an id are skipped, and country is stored as "" because this
                // format has none.
                if (!id.equals("")) {
                    friends.add(new FriendModel(id, nick, avatar, ""));
                }
            }

            saveFavorites(friends);

            return true;
        }

        return false;
    }

    /**
     * updateExisting both checks that the entry is present and refreshes its stored fields before
     * removal. Only the first entry with the id is removed.
     */
    public static void removeFavorite(FriendModel pl) {
        if (!updateExisting(pl)) {
            return; // Does not exist
        }

        ArrayList<FriendModel> favs = getFavorites();

        for (int i=0; i<favs.size(); i++) {
            if (favs.get(i).getPlayerId().equals(pl.getPlayerId())) {
                favs.remove(i);
                break;
            }
        }

        saveFavorites(favs);
    }

    /**
     * getLanguage returns this value instead of the device default from then on.
     */
    public static void setLanguage(String lang) {
        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("lang", lang);
        editor.commit();
    }

    /**
     * Replaces the cache even with null; Gson writes null as "null", which getYou then parses back
     * to null.
     */
    public static void setYou(FriendModel you) {
        youCache = you;

        Gson gson = new Gson();
        String json = gson.toJson(youCache);

        SharedPreferences sharedPrefs = MainActivity.getAppContext().getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("you", json);
        editor.commit();

        HomeFragment.refreshYou();
    }

    /**
     * Order matters: the old profile is added to favorites first, then pl becomes the profile and
     * is removed from favorites, so the new profile is not also listed as a favorite.
     */
    public static void replaceYou(FriendModel pl) {
        FriendModel currentYou = youCache; // Current you
        if (currentYou != null) {
            addFavorite(currentYou);
        }
        setYou(pl);
        removeFavorite(pl);
    }

    /**
     * A present entry is refreshed and then removed; the second updateExisting call inside
     * removeFavorite finds nothing new to save.
     */
    public static void toggleFavorite(FriendModel pl) {
        if (updateExisting(pl)) {
            removeFavorite(pl);
        } else {
            addFavorite(pl);
        }
    }
}
