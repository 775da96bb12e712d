/*
 * Callback that fetchWithFallback passes the body of a successful answer to, as a string.
 */
package app.listener;

public interface NicknameListener {
    void onResponse(String response);
}
