/*
 * Collision listener that ignores hits and destroy events and always reports itself as not alive.
 */
package unnamed;

public final class NoOpListener implements CollisionListener {

   public final void onHit(CaveGame game, ObjectData object) {}

   public final void onDestroy(CaveGame game, ObjectData object) {}

   public final boolean isAlive() {
      return false;
   }
}
