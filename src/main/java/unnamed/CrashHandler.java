package unnamed;

import application.WagonsMIDlet;

/**
 * Owner of the node where a wagon that left the rails ends up: it crashes and the run ends. It
 * never counts as alive.
 */
public final class CrashHandler implements CollisionListener {

    public final boolean isAlive() {
        return false;
    }
    
    public final void onHit(CaveGame game, ObjectData obj) {
        // A value of -1 in either field falls back to the other field, so one set field serves as
        // both checkpoints.
        game.nextCheckpoint = game.checkpoints[(obj.x != -1) ? obj.x : obj.y];
        game.targetCheckpoint = game.checkpoints[(obj.y != -1) ? obj.y : obj.x];
        // A life is taken only on the first hit, so repeated hits after game over cost nothing.
        if (!game.gameOver) WagonsMIDlet.lifeCount--;
        game.inputEnabled = false;
        // Besides input, the camera is switched off as well.
        game.cameraActive = false;
        game.gameOver = true;
        game.overlayVisible = true;
        game.freeFall = true;
    }
    
    /**
     * Nothing to do: everything happens on hit.
     */
    public final void onDestroy(CaveGame game, ObjectData obj) {
        
    }

}
