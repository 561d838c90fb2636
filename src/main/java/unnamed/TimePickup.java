/*
 * Time bonus pickup: onSpawn creates or reuses its animation and shows it at z + 30. onContact
 * sends it homing toward the camera, adds twenty seconds to the game's minute and second counters
 * and refreshes the timer text. onContact reads the animator, so onSpawn must have run first.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public final class TimePickup extends DiamondPickup {

   public final void onSpawn(int x, int y, int z, Object info) {
      try {
         if(super.animator == null) {
            super.animator = new AnimationSprite((AnimationSet) info, 30, 0);
         }

         super.animator.width = 30;
         super.animator.play("time", 0);
         super.animator.setPosition(x, y, z + 30, 0);
         super.visible = true;
         super.homing = false;
         super.age = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void onContact(CaveGame game) {
      super.homing = true;
      super.velocity.x = game.velocity.x;
      super.velocity.y = game.velocity.y;
      super.velocity.normalize();
      super.velocity.scale(FixedPoint.ONE * 8);
      super.velocity.x <<= 8;
      super.velocity.y <<= 8;
      super.velocity.x += (game.cameraView.posX - super.animator.posX);
      super.velocity.y += (game.cameraView.posY - super.animator.posY);
      super.velocity.normalize();
      game.messageTimer = 2560;
      // Single carry: 50 s plus 20 gives 70, stored as 10 s and one more minute.
      game.lifeSeconds += 20;
      if(game.lifeSeconds >= 60) {
         game.lifeSeconds -= 60;
         game.lifeMinutes++;
      }

      game.updateTimerText();
      if(WagonsMIDlet.vibraEnabled) {
         MIDletTemplate.vibrate(200);
      }

      if(WagonsMIDlet.soundEnabled) {
         PoolRegistry.getInstance();
      }
   }
}
