package unnamed;

/**
 * The savepoint: passing it shows "savepoint!" and keeps the node just passed, the time and the
 * diamonds, so that a lost life restarts the run there.
 */
public final class SavepointEffect extends GameObject {

    public boolean reached;

    public final void onSpawn(int x, int y, int z, Object animations) {
        try {
            if (animator == null) {
                animator = new AnimationSprite((AnimationSet) animations, 40, 0);
            }
            animator.width = 40;
            animator.play("saver", 0);
            animator.setPosition(x, y, z + 20, 0);
            // Cleared on every spawn, so a reused object can be reached again.
            reached = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean canInteract(int posX, int posY, int lane) {
        // Drops 12 fraction bits first so the squares stay small.
        int dx = (posX - animator.posX) >> 12;
        int dy = (posY - animator.posY) >> 12;
        // Hit within 20 whole units, as 20 * 20 = 400, and only until reached.
        return !reached && dx * dx + dy * dy < 400;
    }

    public final void onContact(CaveGame game) {
        // a wagon already lost saves nothing
        if (game.gameOver) {
            return;
        }
        reached = true;
        game.bonusTimer = 2000;
        game.bonusPhase = 0;
        // Saved as whole seconds: 1 minute 5 seconds gives 65.
        game.savedTime = game.lifeMinutes * 60 + game.lifeSeconds;
        game.savedScore = game.scoreValue;
        // The last matching index is kept; no match leaves restartNode as it was.
        for (short i = 0; i < game.checkpointCount; i++) {
            if (game.checkpoints[i] == game.rearCheckpoint) {
                CaveGame.restartNode = i;
            }
        }
    }

    public final void render(Renderer renderer, int strip) {
        animator.render(renderer, strip);
    }
}
