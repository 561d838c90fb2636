/*
 * A roadside sign that can be shot. On spawn it creates its animator once, from the animation set
 * in data[0], and plays the animation named in data[1]. On each frame, while the gun is firing
 * with a shot pending, a sign within 10 degrees of the camera's heading switches to its dead
 * animation. It then consumes the shot and awards a bonus once. Its height follows the camera.
 */
package unnamed;

public final class RoadSign extends GameObject {

  public boolean deadSignShown = false;

  public final void onSpawn(int x, int y, int height, Object data) {

    try {
      // The animator is reused across spawns, so data[0] is read only on the first spawn.
      if (animator == null) {
        AnimationSet animSet = (AnimationSet) ((Object[])data)[ 0 ];
        
        animator = new AnimationSprite(animSet, 40, 0);
      }
      
      animator.width = 40;
      deadSignShown = false;
      // The sign is placed 15 units above the given height, and deadSignShown is reset so a
      // respawned sign can be hit again.
      animator.setPosition(x, y, height + 15, 0);
      animator.play( (String) ((Object[])data)[ 1 ],0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


     public final void render(Renderer r, int strip)
     {
        animator.render( r, strip );
     }



     public final void onFrame(int deltaTime, CaveGame owner)
     {
        if( owner.gunFiring )
        {
            if ( owner.shotFired && !deadSignShown )
            {
                int rotateToDeg = MathUtil.atan2( ( animator.posY - owner.cameraView.posY ),
                                                         ( animator.posX - owner.cameraView.posX ) );
                int currZRotation = owner.cameraAngle >> FixedPoint.SHIFT;

                // hit when the camera faces the sign within 10 degrees
                if( ( rotateToDeg - currZRotation ) < 10 &&
                  ( rotateToDeg - currZRotation ) > -10 )
                {
                    try
                    {
                    animator.play( "ANIMSPRITE_DEADSIGN", 0 );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                  // The flag stops a second bonus from this sign. Clearing shotFired means objects
                  // checked after it on this frame no longer see the shot.
                  deadSignShown = true;
                  owner.shotFired = false;
                  owner.addBonus();
                }
            }
        }

        // Height follows the camera each frame, 45 units below it.
        animator.posZ = owner.cameraView.posZ - 45;
     }


}
