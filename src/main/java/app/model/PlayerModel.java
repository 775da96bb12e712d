/*
 * Gson data holder for a player profile: ids, nickname, avatar, country, game entries, friend ids
 * and friend previews. toSummary condenses it into a FriendModel, the type that UserPrefs uses for
 * favorites and the user's own profile.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlayerModel {
    @Expose
    @SerializedName("player_id")
    private String playerId;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("games")
    private List<GameModel> games;

    /**
     * Both friend lists stay null when their keys are absent, so callers must check before
     * iterating.
     */
    @Expose
    @SerializedName("friends_ids")
    private List<String> friendIds = null;

    @Expose
    @SerializedName("friends_preview")
    private List<FriendModel> friendsPreview = null;

    @Expose
    @SerializedName("steam_id_64")
    private String steamId64;

    public String getAvatar() {
        return avatar;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getFriendIds() {
        return friendIds;
    }

    public List<FriendModel> getFriendsPreview() {
        return friendsPreview;
    }

    public List<GameModel> getGames() {
        return games;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getSteamId64() {
        return steamId64;
    }

    /**
     * Passes id, nickname, avatar and country, the same constructor order that
     * importLegacyFavorites uses.
     */
    public FriendModel toSummary() {
        return new FriendModel(playerId, nickname, avatar, country);
    }
}
