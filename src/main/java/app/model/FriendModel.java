/*
 * Holds one player entry as Gson reads it from JSON, mapping player_id, nickname, avatar and
 * country onto fields. The constructors and accessors let the fragments build, read and store
 * these entries, and only playerId has no setter.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendModel {

    /**
     * Starts as an empty string, so an entry made by the no-argument constructor has an empty,
     * non-null id. FriendsFragment uses such an entry as its trailing placeholder.
     */
    @SerializedName("player_id")
    @Expose
    private String playerId = "";
    @SerializedName("nickname")
    @Expose
    private String nickname;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("country")
    @Expose
    private String country;

    public FriendModel() {
    }

    public FriendModel(String playerId, String nickname, String avatar, String country) {
        super();
        this.playerId = playerId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.country = country;
    }

    public String getAvatar() { return this.avatar; }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getNickname() { return this.nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getPlayerId() { return this.playerId; }
}
