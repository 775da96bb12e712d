/*
 * One-method callback that receives a match id and a boxed Long finish time.
 */
package app.listener;

public interface MatchClickListener {
    void onMatchClick(String matchId, Long finishedAt);
}
