package unnamed;

/**
 * Owner of a kind 10 node: the switch after it sends the wagon round the loop (y) while a boss is
 * alive, and on along x otherwise.
 */
public final class TrackSwitchHandler implements CollisionListener {

	public final void onHit(CaveGame game, ObjectData node) {
		// -1 marks a missing link; next prefers x, target prefers y, each falling back to the
		// other.
		game.nextCheckpoint = game.checkpoints[(node.x != -1) ? node.x : node.y];
		game.targetCheckpoint = game.checkpoints[(node.y != -1) ? node.y : node.x];
	}

	public final void onDestroy(CaveGame game, ObjectData node) {
		// Like JunctionHandler: past 1024 the window moves a whole segment, else only the head is
		// chosen again and splinePosition goes back to 512.
		if (game.splinePosition > 1024) {
			game.rearCheckpoint = game.headCheckpoint;
			game.frontCheckpoint = game.checkpoints[branch(game, game.rearCheckpoint)];
			game.headCheckpoint = game.checkpoints[(game.frontCheckpoint.x != -1) ?
				game.frontCheckpoint.x : game.frontCheckpoint.y];
		} else {
			game.headCheckpoint = game.checkpoints[branch(game, game.frontCheckpoint)];
			game.splinePosition = 512;
		}
		game.nextCheckpoint = game.headCheckpoint;
		game.targetCheckpoint = game.headCheckpoint;
	}

	public final boolean isAlive() {
		return true;
	}

	private static short branch(CaveGame game, ObjectData junction) {
		// Loops only while the boss has health left and the level is not won.
		boolean loop = game.bossHealth > 0 && !game.levelWon;
		// y when looping and y exists, or when x is missing; otherwise x. With both -1 the result
		// is -1.
		return (loop && junction.y != -1 || junction.x == -1) ? junction.y : junction.x;
	}
}
