package unnamed;

/**
 * Trigger that passes the object's kind to the game when hit.
 * 
 */
public final class ValueSetterTrigger implements CollisionListener {

    /**
     * Hands the object kind to the game as the value to set.
     */
    public final void onHit(CaveGame game, ObjectData object) {

        game.update(object.kind);
    }

    public final void onDestroy(CaveGame game, ObjectData object) {
    }

    /**
     * Returning false reports the trigger as not alive.
     */
    public final boolean isAlive() {

        return false;
    }
}
