/*
 * Reacts to a cart meeting a fork in the track, where each checkpoint links to two others by the
 * indices x and y, and -1 marks a missing branch. onHit sets the sprite state and points the game
 * at a candidate checkpoint. onDestroy then picks a branch from the camera swing: kind -2 needs a
 * swing above SWING_THRESHOLD to take branch y, and any other kind needs one below its negative to
 * take branch x. Otherwise the cart takes the other branch and crashes. Every path ends with the
 * next and target checkpoints both set to the new head.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public final class BrokenRailsHandler implements CollisionListener {
	/**
	 * Shared by every crash: prevPos is pointed at this object itself, so a later crash overwrites
	 * the position prevPos already holds.
	 */
	public static Vec3 deathEffect;
	
	static {
		deathEffect = new Vec3();
	}

	@Override
	public final void onHit(CaveGame game, ObjectData obj) {		
		if(obj.kind == -2) {
			game.setSpriteState((byte)20);
		} else if(obj.kind == -3) {
			game.setSpriteState((byte)2);
		}
		
		// Each field falls back to the other index when its own is -1, so with only one branch
		// both fields get the same checkpoint.
		game.nextCheckpoint = (obj.x != -1) ? game.checkpoints[obj.x]
		                                 : game.checkpoints[obj.y];
		game.targetCheckpoint = (obj.y != -1) ? game.checkpoints[obj.y]
		                                   : game.checkpoints[obj.x];
	}

	@Override
	public final void onDestroy(CaveGame game, ObjectData obj) {
		short next;
		
		// Above 1024 the rear/head checkpoints advance; otherwise the front checkpoint decides and
		// splinePosition resets to 512.
		if(game.splinePosition > 1024) {
			game.rearCheckpoint = game.headCheckpoint;
			
			if(obj.kind == -2) {
				if(game.cameraVelocity > CaveGame.SWING_THRESHOLD)
					next = game.rearCheckpoint.y;
				else {
					next = game.rearCheckpoint.x;
					
					// The guard keeps a second crash during the same game over from taking another
					// life.
					if(!game.gameOver)
						WagonsMIDlet.lifeCount--;
					
					game.turnInput = (CaveGame.STEP_ACCEL >> 1);
					game.turnDamping = false;
					game.wobbleInterval = 25;
					
					// The crash point is the position of the checkpoint on the branch that was
					// missed.
					game.checkpoints[game.rearCheckpoint.y].position.copyTo(deathEffect);
					game.prevPos = deathEffect;
					game.physicsEnabled = false;
					
					if(WagonsMIDlet.vibraEnabled) {
						MIDletTemplate.vibrate(1000);
					}
					
					// The roll runs one way for kind -2 and the other way for other kinds: -6 in
					// fixed point here and +6 in the mirrored branch.
					game.rollSpeed = -(6 << FixedPoint.SHIFT);
					game.gameOver = true;			
				}
			} else {
				if(game.cameraVelocity < -CaveGame.SWING_THRESHOLD)
					next = game.rearCheckpoint.x;
				else {
					next = game.rearCheckpoint.y;
					
					if(!game.gameOver)
						WagonsMIDlet.lifeCount--;
					
					game.turnInput = -(CaveGame.STEP_ACCEL >> 1);
					game.turnDamping = false;
					game.wobbleInterval = 25;

					game.checkpoints[game.rearCheckpoint.x].position.copyTo(deathEffect);
					game.prevPos = deathEffect;
					game.physicsEnabled = false;
					
					if(WagonsMIDlet.vibraEnabled) {
						MIDletTemplate.vibrate(1000);
					}
					
					game.rollSpeed = (6 << FixedPoint.SHIFT);
					game.gameOver = true;					
				}
			}
			
			game.frontCheckpoint = game.checkpoints[next];
			
			// The head looks one checkpoint past the front one, preferring its x branch and using
			// y only when x is -1.
			game.headCheckpoint = (game.frontCheckpoint.x != -1) ?
					game.checkpoints[game.frontCheckpoint.x] :
					game.checkpoints[game.frontCheckpoint.y];
		} else {			
			if(obj.kind == -2) {
				if(game.cameraVelocity > CaveGame.SWING_THRESHOLD)
					next = game.frontCheckpoint.y;
				else {
					next = game.frontCheckpoint.x;
					
					if(!game.gameOver)
						WagonsMIDlet.lifeCount--;
					
					game.turnInput = (CaveGame.STEP_ACCEL >> 1);
					game.turnDamping = false;
					game.wobbleInterval = 25;

					game.checkpoints[game.frontCheckpoint.y].position.copyTo(deathEffect);
					game.prevPos = deathEffect;
					game.physicsEnabled = false;
					
					if(WagonsMIDlet.vibraEnabled) {
						MIDletTemplate.vibrate(1000);
					}
					
					game.rollSpeed = -(6 << FixedPoint.SHIFT);
					game.gameOver = true;			
				}
			} else {
				if(game.cameraVelocity < -CaveGame.SWING_THRESHOLD)
					next = game.frontCheckpoint.x;
				else {
					next = game.frontCheckpoint.y;
					
					if(!game.gameOver)
						WagonsMIDlet.lifeCount--;
					
					game.turnInput = -(CaveGame.STEP_ACCEL >> 1);
					game.turnDamping = false;
					game.wobbleInterval = 25;

					game.checkpoints[game.frontCheckpoint.x].position.copyTo(deathEffect);
					game.prevPos = deathEffect;
					game.physicsEnabled = false;
					
					if(WagonsMIDlet.vibraEnabled) {
						MIDletTemplate.vibrate(1000);
					}
					
					game.rollSpeed = (6 << FixedPoint.SHIFT);
					game.gameOver = true;				
				}
			}
	
			game.headCheckpoint = game.checkpoints[next];
			game.splinePosition = 512;
		}
		
		// Both fields are set to the new head whether or not a crash happened.
		game.nextCheckpoint = game.targetCheckpoint = game.headCheckpoint;
	}

	@Override
	public final boolean isAlive() {
		return true;
	}

}
