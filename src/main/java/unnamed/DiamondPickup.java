/*
 * A collectible diamond sprite. onSpawn places it 20 units above the spawn point and starts its
 * animation, and canInteract tests whether a position on a lane is close enough. onContact adds
 * score, gives feedback and switches the diamond to homing. From then on onFrame moves it along
 * the velocity set on contact, rising, until its age passes 1000 and it is hidden and marked
 * spent.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public class DiamondPickup extends GameObject
{
    public int age;
    public boolean visible;
    public boolean homing;
    
    public Vector2 velocity = new Vector2();
    
    public void onSpawn(int x, int y, int z, Object customData) 
    {
    	try 
    	{
	        // The sprite is built once and reused on later spawns. customData must be an
	        // AnimationSet, and any failure in the setup is printed and caught.
	        if(animator == null)
	            animator = new AnimationSprite((AnimationSet)customData, 22, 0);
	        
	        animator.width = 22;
	        
	        animator.play("diament", 0);	        
	        age = 0;
	        homing = false;
	        
	        z += 20;
	        
	        animator.setPosition(x, y, z, 0);
	        visible = true;        
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public final void onFrame(int dt, CaveGame g)
    {
    	// Aktualizuj animacje klatki diamenta
    	animator.advance(dt);
    	
    	if(homing)
    	{
    		// Bullet-like object that flies to the player
    		animator.posZ += (6*dt)>>6;
    		animator.posX += (3*dt*velocity.x)>>2;
    		animator.posY += (3*dt*velocity.y)>>2;
    		age+=dt;
    		
    		// Expired homing diamonds are hidden and marked spent.
    		if(age > 1000) { spent = true; visible = false; }
    	}
    }
    
    public final boolean canInteract(int x, int y, int lane)
    {
    	// PseudoCircle-vs-Circle interaction 
    	// is relatively simple:
    	if(homing || !((layer == 1) || (lane == layer))) return false;

    	// Positions are reduced by 12 bits, so the test is a radius of 20 in those units: dx 12
    	// and dy 15 give 144 + 225 = 369, under 400, a hit.
    	int dx = ((x - animator.posX)>>12);
    	int dy = ((y - animator.posY)>>12);
    	
    	return ((dx*dx)+(dy*dy) < 400);
    }
    
    public void onContact(CaveGame game)
    {
    	// "Homing" object update callback for CollisionSystem
    	homing = true;
		// The game's velocity is normalized, scaled by FixedPoint.ONE<<3 and shifted 8 bits. The
		// vector from the diamond to the camera is then added and the sum normalized again, so
		// both the travel direction and the camera offset steer the flight.
		velocity.x = game.velocity.x;
		velocity.y = game.velocity.y;
		velocity.normalize();			
		velocity.scale(FixedPoint.ONE<<3);
		velocity.x<<=8;
		velocity.y<<=8;
		velocity.x += game.cameraView.posX-animator.posX;
		velocity.y += game.cameraView.posY-animator.posY;
		velocity.normalize();    				
		
		game.scoreValue += (kind == 5)?3:1;
		game.updateScoreText();    					
		
		if(WagonsMIDlet.vibraEnabled)
			MIDletTemplate.vibrate(200);
		
		if(WagonsMIDlet.soundEnabled)
		{
			SoundPlayer.play();
		}
    }
    
    public final void render(Renderer r, int strip)
    {
        // If visible, draw the diamond
    	if(visible) animator.render(r, strip);
    }

}
