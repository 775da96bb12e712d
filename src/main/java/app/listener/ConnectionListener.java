/*
 * Single no-argument callback that PlayerApi's fetchWithFallback calls when none of its services
 * answers.
 */
package app.listener;

public interface ConnectionListener {
    void onConnectionError();
}
