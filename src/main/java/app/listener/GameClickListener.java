/*
 * One-method callback that receives a single GameModel.
 */
package app.listener;

import app.model.GameModel;

public interface GameClickListener {
    void onGameClick(GameModel game);
}
