package unnamed;

public final class JunctionHandler implements CollisionListener {
	public final void onHit(CaveGame game, ObjectData physicsObject) {
		game.setSpriteState((byte) -2);
		// Index -1 in x or y marks a missing link, so the other link is used; with both -1 the
		// array access throws.
		game.nextCheckpoint = game.checkpoints[
			(physicsObject.x != -1) ? physicsObject.x : physicsObject.y];
		game.targetCheckpoint = game.checkpoints[
			(physicsObject.y != -1) ? physicsObject.y : physicsObject.x];
	}

	public final void onDestroy(CaveGame game, ObjectData physicsObject) {
		short branch;

		// Above 1024 the junction moves a whole segment forward, shifting head to rear; otherwise it
		// picks a branch from the front checkpoint and resets splinePosition to 512.
		if (game.splinePosition > 1024) {
			game.rearCheckpoint = game.headCheckpoint;
			// Strong negative camera velocity forces branch x and strong positive forces y; in
			// between, chooseBranch picks the branch closer to the travel direction. A node with
			// one link (-1 in the other) follows that link.
			branch = (game.cameraVelocity < -CaveGame.SWING_THRESHOLD) ? game.rearCheckpoint.x :
				(game.cameraVelocity > CaveGame.SWING_THRESHOLD ||
				chooseBranch(game, game.rearCheckpoint) != 0) ?
				game.rearCheckpoint.y : game.rearCheckpoint.x;
			if (branch == -1) {
				// With both links -1 the lookup below throws.
				branch = (game.rearCheckpoint.x != -1) ? game.rearCheckpoint.x : game.rearCheckpoint.y;
			}
			// The front takes the chosen branch and the head is one step past it.
			game.frontCheckpoint = game.checkpoints[branch];
			game.headCheckpoint = game.checkpoints[(game.frontCheckpoint.x != -1) ?
				game.frontCheckpoint.x : game.frontCheckpoint.y];
		} else {
			branch = (game.cameraVelocity < -CaveGame.SWING_THRESHOLD) ? game.frontCheckpoint.x :
				(game.cameraVelocity > CaveGame.SWING_THRESHOLD ||
				chooseBranch(game, game.frontCheckpoint) != 0) ?
				game.frontCheckpoint.y : game.frontCheckpoint.x;
			if (branch == -1) {
				branch = (game.frontCheckpoint.x != -1) ? game.frontCheckpoint.x : game.frontCheckpoint.y;
			}
			game.headCheckpoint =
				game.checkpoints[branch];
			game.splinePosition = 512;
		}
		// Rear and front keep the values set above.
		game.nextCheckpoint = game.headCheckpoint;
		game.targetCheckpoint = game.headCheckpoint;
	}

	public final boolean isAlive() {
		return true;
	}

	// Returns 0 if the direction to the first branch is closer to the velocity direction, else 1;
	// angles are compared the short way round the circle.
	private static int chooseBranch(CaveGame game, ObjectData obj) {
		int rsx, rsy, da, db;

		if (obj.x == -1 || obj.y == -1) {
			// A missing x gives 1 and a missing y gives 0, so the other link is picked.
			return (obj.x == -1) ? 1 : 0;
		}

		rsx = game.checkpoints[(short) obj.x].position.x -
			game.cameraPos.x;
		rsy = game.checkpoints[(short) obj.x].position.y -
			game.cameraPos.y;
		// The travel heading is taken once and compared with both links.
		int velAngle = MathUtil.atan2(game.velocity.y,
			game.velocity.x);
		int rsxy = MathUtil.atan2(rsy, rsx);
		da = Math.abs(rsxy - velAngle);
		// Folding takes the short way round: headings 350 and 10 differ by 340, folded to 20.
		da = (da > 180) ? 360 - da : da;
		rsx = game.checkpoints[(short) obj.y].position.x -
			game.cameraPos.x;
		rsy = game.checkpoints[(short) obj.y].position.y -
			game.cameraPos.y;
		rsxy = MathUtil.atan2(rsy, rsx);
		db = Math.abs(rsxy - velAngle);
		db = (db > 180) ? 360 - db : db;
		// On a tie the y link wins.
		return ((da < db) ? 0 : 1);
	}
}
