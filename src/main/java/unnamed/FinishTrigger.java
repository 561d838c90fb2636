/*
 * Collision listener that ignores hits. When destroyed, it picks the next and target checkpoints
 * from the object's x and y indices, then ends the game as won with input disabled.
 */
package unnamed;

public final class FinishTrigger implements CollisionListener {

    public final void onHit(CaveGame game, ObjectData object) {
    }

    public final void onDestroy(CaveGame game, ObjectData object) {

        // each index falls back to the other one when unset
        if (object.x != -1)
            game.nextCheckpoint = game.checkpoints[object.x];
        else
            game.nextCheckpoint = game.checkpoints[object.y];

        if (object.y != -1)
            game.targetCheckpoint = game.checkpoints[object.y];
        else
            game.targetCheckpoint = game.checkpoints[object.x];

        game.inputEnabled = false;
        game.levelWon = true;
        game.gameOver = true;
    }

    public final boolean isAlive() {

        return false;
    }
}
