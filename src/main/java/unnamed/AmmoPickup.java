package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public final class AmmoPickup extends DiamondPickup {

    /**
     * Resets a pooled ammo box for reuse; the sprite is created once and kept, so the passed
     * animation set matters only on the first spawn.
     */
    public final void onSpawn(int posX, int posY, int posZ, Object ammoBounty) {
        try {
            if (animator == null)
                animator = new AnimationSprite((AnimationSet) ammoBounty, 25, 0);
            animator.width = 25;
            animator.play("ammo", 0);
            // Raises the box 20 units above the given spawn height.
            posZ += 20;
            animator.setPosition(posX, posY, posZ, 0);
            // Pooled boxes are reused, so visibility, homing and age are reset on every spawn.
            visible = true;
            homing = false;
            age = 0;

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void onContact(CaveGame game) {
        homing = true;

        // take over the game's direction
        velocity.x = game.velocity.x;
        velocity.y = game.velocity.y;
        velocity.normalize();
        velocity.scale(FixedPoint.ONE * 8);

        // adjust homing velocity
        velocity.x <<= 8;
        velocity.y <<= 8;
        // The heading was shifted up 8 bits before this offset to the camera is added, so it
        // outweighs the offset; the sum is normalized again.
        velocity.x += (game.cameraView.posX - animator.posX);
        velocity.y += (game.cameraView.posY - animator.posY);
        velocity.normalize();

        // update game state
        game.updateScoreText();
        if (WagonsMIDlet.vibraEnabled)
            MIDletTemplate.vibrate(200);
        if (WagonsMIDlet.soundEnabled)
            SoundPlayer.play();

        // reload the gun
        game.ammoCount = 6;
        // The count is set to 6, not added to, and the gun is made ready.
        game.gunReady = true;
    }
}
