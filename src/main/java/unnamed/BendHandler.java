package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

/**
 * Owner of a node before a sharp bend (kind -4 bends left, -5 right): a wagon slower than
 * MAX_SPEED stays on the rails (x); a faster one flies off the track (y) and loses a life.
 */
public final class BendHandler implements CollisionListener {

	public static final int MAX_SPEED = 1400;

	public final void onHit(CaveGame game, ObjectData node) {
		game.nextCheckpoint = game.checkpoints[(node.x != -1) ? node.x : node.y];
		game.targetCheckpoint = game.checkpoints[(node.y != -1) ? node.y : node.x];
	}

	public final void onDestroy(CaveGame game, ObjectData node) {
		// As in AbyssHandler: past 1024 the window moves a whole segment, else only the head.
		if (game.splinePosition > 1024) {
			game.rearCheckpoint = game.headCheckpoint;
			// choose may end the game and take a life before it returns the link to follow.
			game.frontCheckpoint = game.checkpoints[choose(game, node, game.rearCheckpoint)];
			game.headCheckpoint = game.checkpoints[(game.frontCheckpoint.x != -1) ?
				game.frontCheckpoint.x : game.frontCheckpoint.y];
		} else {
			game.headCheckpoint = game.checkpoints[choose(game, node, game.frontCheckpoint)];
			// Only the head moves here; rear and front stay.
			game.splinePosition = 512;
		}
		game.nextCheckpoint = game.targetCheckpoint = game.headCheckpoint;
	}

	public final boolean isAlive() {
		return true;
	}

	private static short choose(CaveGame game, ObjectData node, ObjectData bend) {
		// A bend without a y link (-1) keeps the wagon on x at any speed.
		if (game.wagonSpeed < MAX_SPEED || bend.y == -1) {
			return bend.x;
		}
		// Derailed: only the first crash costs a life
		if (!game.gameOver) WagonsMIDlet.lifeCount--;
		game.turnDamping = false;
		game.inputEnabled = false;
		game.freeFall = true;
		game.gameOver = true;
		// Kind -4 rolls at -6, every other kind at 6, in fixed point.
		game.rollSpeed = ((node.kind == -4) ? -6 : 6) << FixedPoint.SHIFT;
		if (WagonsMIDlet.vibraEnabled) {
			MIDletTemplate.vibrate(1000);
		}
		return bend.y;
	}
}
