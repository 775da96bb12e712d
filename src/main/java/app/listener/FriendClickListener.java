/*
 * One-method callback that receives a player id as a string.
 */
package app.listener;

public interface FriendClickListener {
    void onFriendClick(String playerId);
}
