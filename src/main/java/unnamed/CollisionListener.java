package unnamed;

/**
 * Gets notified of object collisions.
 *
 */
public interface CollisionListener
{
	/**
	 * Called when the object is hit by a projectile.
	 *
	 * @param game The game world.
	 * @param projectile Data of the projectile.
	 */
	public void onHit(CaveGame game, ObjectData projectile);

	/**
	 * This is called instead of onHit() if the object was destroyed due to the
	 * collision.
	 *
	 * @param game The game world.
	 * @param projectile Data of the projectile.
	 */
	public void onDestroy(CaveGame game, ObjectData projectile);

	/**
	 * This method should return true as long as the object is present in the
	 * game world, false otherwise.
	 *
	 * @return true if the object is alive, false otherwise.
	 */
	public boolean isAlive();
}
