/*
 * Places a barrier on the track and settles both ways a wagon can meet it. Each frame, onFrame
 * checks whether a fired shot points at the unbroken barrier; if so, it breaks the barrier and
 * uses up the shot. canInteract decides when the wagon is close enough for onContact, which ends
 * the run.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

/**
 * A barrier across the rails: a shot breaks it for a bonus, a wagon that reaches it whole crashes.
 */
public final class BarricadeEffect extends GameObject {

    public boolean broken;

    public final void onSpawn(int x, int y, int z, Object animations) {
        try {
            if (animator == null) {
                animator = new AnimationSprite((AnimationSet) animations, 40, 0);
            }
            animator.width = 40;
            animator.play("barrier", 0);
            animator.setPosition(x, y, z + 20, 0);
            broken = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFrame(int dt, CaveGame game) {
        if (game.gunFiring && game.shotFired && !broken) {
            // Hit when the camera faces the barrier within 10 degrees, as with signs
            int bearing = MathUtil.atan2(animator.posY - game.cameraView.posY, animator.posX - game.cameraView.posX)
                    - (game.cameraAngle >> FixedPoint.SHIFT);
            if (bearing < 10 && bearing > -10) {
                broken = true;
                // Clearing shotFired spends the shot, so objects checked later with it no longer
                // see a shot.
                game.shotFired = false;
                game.addBonus();
                animator.play("broken", 0);
            }
        }
    }

    public final boolean canInteract(int posX, int posY, int lane) {
        // Both offsets are shifted down 12 bits before squaring, so the test holds within 20 such
        // units (20 * 20 = 400), and only while the barrier is whole.
        int dx = (posX - animator.posX) >> 12;
        int dy = (posY - animator.posY) >> 12;
        return !broken && dx * dx + dy * dy < 400;
    }

    public final void onContact(CaveGame game) {
        // With input already off, a repeated contact changes nothing, so the vibration and the
        // life loss happen once.
        if (!game.inputEnabled) {
            return;
        }
        if (WagonsMIDlet.vibraEnabled) {
            MIDletTemplate.vibrate(1000);
        }
        if (!game.gameOver) {
            WagonsMIDlet.lifeCount--;
        }
        game.inputEnabled = false;
        game.freeFall = true;
        game.overlayVisible = true;
        game.gameOver = true;
    }

    public final void render(Renderer renderer, int strip) {
        animator.render(renderer, strip);
    }
}
