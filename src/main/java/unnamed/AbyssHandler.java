package unnamed;

import application.WagonsMIDlet;

/**
 * Owner of a node before an abyss: a fast wagon jumps across, a slow one falls and loses a life.
 */
public final class AbyssHandler implements CollisionListener
{
    /**
     * Collider x and y are checkpoint indexes where -1 means none; each link falls back to the
     * other index when its own is -1.
     */
    public final void onHit(CaveGame player, ObjectData collider)
    {
        // Change player's sprite state
    	player.setSpriteState((byte)4);
    	
    	// Determine which checkpoint leads to next one
        player.nextCheckpoint = player.checkpoints[collider.x!=-1?collider.x:collider.y];        
        player.targetCheckpoint = player.checkpoints[collider.y!=-1?collider.y:collider.x];                
    }
    
    /**
     * At splinePosition above 1024 the player falls back two checkpoints, otherwise one and the
     * factor drops to 512.
     */
    public final void onDestroy(CaveGame player, ObjectData target)
    {
    	// Cofnij gracza do ostatniego checkpointa
    	if(player.splinePosition > 1024)
    	{
    		// The old head becomes the rear before the head is replaced, so this line must come
    		// first; the window then shifts a whole segment.
    		player.rearCheckpoint = player.headCheckpoint;
    		short nextIndex;    		
    		
    		// Above swing speed 2196 the player steps back along x; otherwise the y link is taken
    		// and the game ends.
    		if(player.wagonSpeed > 2196)
    			nextIndex = player.rearCheckpoint.x;    		
    		else {
    			nextIndex = player.rearCheckpoint.y;
    			// A life is taken only on the first game-over, so repeated hits do not remove more
    			// lives.
    			if(!player.gameOver) WagonsMIDlet.lifeCount--;
    			// 1771 lies below the 2196 jump limit, so the speed left after the fall does not
    			// count as a jump.
    			player.wagonSpeed = 1771;
    			player.turnInput = CaveGame.STEP_ACCEL>>1;
    			player.cameraPitch = CaveGame.MAX_SWING;
    			
    			player.turnDamping = false;
    			player.inputEnabled = false;
    			player.gameOver = true;
    		}
    		
    		player.frontCheckpoint = player.checkpoints[nextIndex];
    		// The new head is one step past the front: its x link, or its y link when x is -1.
    		nextIndex = player.frontCheckpoint.x != -1?player.frontCheckpoint.x:player.frontCheckpoint.y;
    		player.headCheckpoint = player.checkpoints[nextIndex];    		
    	} 
    	else 
    	{
    		// Cofnij do tylko jednego checkpointa
    		short nextIndex;
    		
    		// Same 2196 limit as the far branch, but here only the head moves, and rear and front
    		// stay.
    		if(player.wagonSpeed > 2196)
        		nextIndex = player.frontCheckpoint.x;
        	else { 
        		nextIndex = player.frontCheckpoint.y;
        		
        		// Take one life out, and make GAME OVER
        		if(!player.gameOver) WagonsMIDlet.lifeCount--;
        		player.wagonSpeed = 1771;
        		player.turnInput = CaveGame.STEP_ACCEL>>1;
        		player.cameraPitch = CaveGame.MAX_SWING;
        		
        		player.turnDamping = false;
        		player.inputEnabled = false;
        		player.gameOver = true;
        	}
    		
    		player.headCheckpoint = player.checkpoints[nextIndex];
    		player.splinePosition = 512;    		
    	}

    	// The next and target checkpoints are both reset to the new head.
    	player.nextCheckpoint = player.targetCheckpoint = player.headCheckpoint;        	
    }
    
    /**
     * Always alive, unlike the triggers that return false.
     */
    public final boolean isAlive()
    {
        return true;
    }
}
