/*
 * One-method callback that receives a message id as a string.
 */
package app.listener;

public interface DeleteListener {
    void onDelete(String messageId);
}
