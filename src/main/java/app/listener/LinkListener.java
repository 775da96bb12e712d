/*
 * One-method callback that receives a link as a plain string.
 */
package app.listener;

public interface LinkListener {
    void onLinkClick(String link);
}
