package unnamed;

/**
 * Trigger that announces the rule ahead: its kind is the alert state the game shows.
 * 
 */
public final class AlertTrigger implements CollisionListener {

    /**
     * Shows the alert whose state is the object kind.
     */
    public final void onHit(CaveGame game, ObjectData object) {

        // The kind byte is passed on unchanged as the sprite state.
        game.setSpriteState(object.kind);
    }

    /**
     * Nothing to do on destroy.
     */
    public final void onDestroy(CaveGame game, ObjectData object) {
    }

    /**
     * Returning false reports the trigger as not alive.
     */
    public final boolean isAlive() {

        return false;
    }
}
