package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public final class Fireball extends GameObject
{
    // Angular radius for gunshot hits
    public static byte hitRadius = 9;

    // Velocity direction vector
    public Vector2 velocity = new Vector2();

    // Index in the boss controller's minion array
    public byte index;

    // Set once hit by a shot
    public boolean exploded;
    private int dot;

    public final void onSpawn(int x, int y, int z, Object context)
    {
        try
        {
            if (animator == null)
            {
                // Attach animation set to sprite
                animator = new AnimationSprite((AnimationSet)context, 30, 0);
            }
            else
            {
                // Attach animation set to sprite
                animator.animationSet = (AnimationSet)context;
            }

            // Set inner size to match whole sprite
            animator.width = 30;

            animator.play("fireball", 0);

            // Raises the sprite 45 units above the given z.
            z += 45;

            // Set position
            animator.setPosition(x, y, z, 0);

            // Default initialization
            exploded = false;
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }

    /**
     * Resets a pooled fireball for a new flight and records its slot in BossController.minions.
     */
    public final void launch(byte index, int x, int y, Vector2 vel)
    {
        // Set array index
        this.index = index;

        // Set direction and velocity by given direction
        velocity.x = (int)(32768L * ((vel.x << 8)) >> 16);
        velocity.y = (int)(32768L * ((vel.y << 8)) >> 16);

        // Store 3D starting position
        animator.setPosition(x, y, animator.posZ, 0);

        // Set inner size to match whole sprite
        animator.width = 30;
        // Not spent means the fireball is in flight; it is set back to spent to free the object.
        super.spent = false;

        // Reset facing value
        dot = 0;

        // Not exploded yet
        exploded = false;

        try
        {
            animator.play("fireball", 0);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }

    public final void render(Renderer renderer, int strip)
    {
        animator.render(renderer, strip);
    }

    public final void onFrame(int deltaTime, CaveGame game)
    {
        // Frame time in 16.16 seconds
        int timeSeconds = (int)(((long)deltaTime << 16) / 1000);

        // Move by direction vector
        animator.posX += (int)((long)velocity.x * timeSeconds >> 16);
        animator.posY += (int)((long)velocity.y * timeSeconds >> 16);

        // Check whether the fireball is still ahead of the player
        int ddx = ((animator.posX - game.cameraView.posX) >> 8);
        int ddy = ((animator.posY - game.cameraView.posY) >> 8);

        dot = ((ddx * CaveGame.getInstance().velocity.x) >> 8) + ((ddy * CaveGame.getInstance().velocity.y) >> 8);

        // A negative dot product means the fireball is behind the player, so it is retired.
        if (dot < 0)
        {
            // Set marker object free
            super.spent = true;

            // Swap-remove: the last active minion moves into this slot, so slots
            // 0..activeMinions-1 stay packed.
            BossController.minions[index] = BossController.minions[BossController.activeMinions - 1];
            BossController.minions[index].index = index;
            BossController.minions[BossController.activeMinions - 1] = this;

            BossController.activeMinions--;

            return;
        }

        // Check collision with gunshot
        if (game.gunFiring && game.shotFired && !exploded)
        {
            // Get player angle to center
            int angle = MathUtil.atan2(ddy, ddx);
            int hitAngle = angle - (game.cameraAngle >> FixedPoint.SHIFT);

            // If it was this one, mark it for explosion
            if ((hitAngle < hitRadius) && (hitAngle > -hitRadius))
            {
                // Set to explode
                exploded = true;

                // Reset shot flag to toggle off any other fireballs hit
                game.shotFired = false;

                // Increase score
                game.addBonus();

                try
                {
                    // Set new animation
                    animator.play("dead", 0);
                }
                catch (Exception ex)
                {
                	ex.printStackTrace();
                }
            }
        }

        if (exploded)
        {
            // The explosion grows the sprite by deltaTime / 16 each frame up to 60, then frees the
            // slot the same way as above.
            if (animator.width < 60)
            {
                animator.width += (deltaTime >> 4);
            }
            else
            {
                // Set marker object free
                super.spent = true;

                BossController.minions[index] = BossController.minions[BossController.activeMinions - 1];
                BossController.minions[index].index = index;
                BossController.minions[BossController.activeMinions - 1] = this;
                BossController.activeMinions--;
            }
        }
    }

    public final void onContact(CaveGame game)
    {
        // No damage once the level is won
        if (game.levelWon)
        {
            return;
        }

        if (WagonsMIDlet.vibraEnabled)
        {
            MIDletTemplate.vibrate(1000);
        }

        // Lives drop only once because gameOver is set just below.
        if (!game.gameOver)
        {
            WagonsMIDlet.lifeCount--;
        }

        // Start "flash" screen colour
        game.inputEnabled = false;
        game.freeFall = true;
        game.overlayVisible = true;
        game.gameOver = true;
    }

    // Test if player can reach fireball anyway

    public final boolean canInteract(int toX, int toY, int toZ)
    {
        // Only fireballs that are still ahead of the player and not exploded can hit.
        if (dot >= 0 && !exploded)
        {
            // Get distance from this enemy to target
            int dx = (toX - animator.posX) >> 12;
            int dy = (toY - animator.posY) >> 12;

            // Player is approaching from left or right side
            if ((velocity.x > 0) && (toZ == 2))
            {
                // Right
                dx += 4;
            }
            else if ((velocity.x <= 0) && (toZ == 0))
            {
                // Left
                dx -= 4;
            }

            // Generic distance check for enemy hit
            if ((dx * dx + dy * dy) < 80)
            {
                return true;
            }

            return false;
        }

        return false;
    }
}
