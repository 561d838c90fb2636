/*
 * An enemy sprite that, except on layer 1, slides back and forth along the game's aim vector from
 * its spawn point. It dies when a shot's angle falls inside its hit radius, then shrinks and flags
 * itself spent for reuse. canInteract decides whether it detects the player, and onContact ends
 * the run. onSpawn must run before onFrame or render, because it creates or rebinds the animator
 * those methods use.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public class Enemy extends GameObject
{
    public boolean dead;

    public static int spriteWidth = 75;
    public static int detectRange = 350;
    public static int hitRadius = 12;
    public int startX;
    public int startY;
    public int speed;

    public boolean reversing;

    public final void onSpawn(int px, int py, int pz, Object context)
    {
        try
        {
            if (animator == null)
            {
                animator = new AnimationSprite((AnimationSet)context, getSpriteWidth(), 0);
            }
            else
            {
                animator.animationSet = (AnimationSet)context;
            }
            
            animator.width = getSpriteWidth();

            // Layer 0 plays the right-facing animation; every other layer plays the left-facing
            // one.
            if (super.layer == 0)
            {
                animator.play("enemy_right", 0);
            }
            else
            {
                animator.play("enemy_left", 0);
            }

            // The sprite is placed 20 units further along z than the spawn point given.
            pz += 20;

            animator.setPosition(px, py, pz, 0);

            startX = px;
            startY = py;

            dead = false;
            // The starting speed is the free-memory count modulo 100, times 256, divided by 150,
            // which gives 0 to 168. For example, 75 gives 19200 / 150 = 128.
            speed = ((int) ((Runtime.getRuntime().freeMemory() % 100) << 8) / 150);
            reversing = true;
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }

    public final void onFrame(int deltaTime, CaveGame game)
    {
        animator.advance(deltaTime);

        // Linear movement
        if (super.layer != 1)
        {
            // Layer 2 moves against the aim vector and the other moving layers move along it.
            // Layer 1 skips this block and stays where it was spawned.
            if (super.layer != 2)
            {
                animator.posX = startX + speed * game.aimVector.x;
                animator.posY = startY + speed * game.aimVector.y;
            }
            else
            {
                animator.posX = startX - speed * game.aimVector.x;
                animator.posY = startY - speed * game.aimVector.y;
            }

            // Speed changes by deltaTime/8 per frame (40 ms gives 5) and is clamped to
            // 0..FixedPoint.ONE. The direction flips at each bound, so the enemy oscillates.
            speed += reversing ? (deltaTime >> 3) : -(deltaTime >> 3);

            if (speed > FixedPoint.ONE)
            {
                speed = FixedPoint.ONE;
                reversing = false;
            }
            else if (speed < 0)
            {
                speed = 0;
                reversing = true;
            }
        }

        // Check collision with gunshot
        if (game.gunFiring && game.shotFired && !dead)
        {
            int dx = animator.posX - game.cameraView.posX;
            int dy = animator.posY - game.cameraView.posY;

            int angle = MathUtil.atan2(dy, dx);

            int hitAngle = angle - (game.cameraAngle >> FixedPoint.SHIFT);

            // The camera angle is shifted down to whole units before comparing. With hitRadius 12,
            // a hit is -12 < hitAngle < 12, or hitAngle below -336, which catches the wrap near
            // -360.
            if ((hitAngle < getHitRadius() && hitAngle > -getHitRadius()) || (hitAngle < -360 + (getHitRadius() << 1)))
            {
                // Increase player score due to successful killed
                game.addBonus();

                // Set to die
                dead = true;

                // Reset shot flag to toggle off any other enemies hit
                game.shotFired = false;

                try
                {
                    animator.play("died", 0);
                }
                catch (Exception ex)
                {
                	ex.printStackTrace();
                }
            }
        }

        if (dead)
        {
            // The width shrinks by deltaTime/16 per frame while above 5. Once it is 5 or less, the
            // object is released on a later frame.
            if (animator.width > 5)
            {
                animator.width -= (deltaTime >> 4);

                if (animator.width < 0)
                {
                    animator.width = 0;

                    return;
                }
            }
            else
            {
                // Setting spent marks this object as free for reuse.
                spent = true;
            }
        }
    }

    public final boolean canInteract(int toX, int toY, int toZ)
    {
        // Early exit test
        if (dead)
        {
            return false;
        }

        // We do not detect player from behind
        if (Math.abs(toZ - super.layer) == 2)
        {
            return false;
        }

        // We do not detect player from sides
        if (super.layer != 1 && speed > FixedPoint.HALF)
        {
            return false;
        }

        // Get distance from this enemy to target
        int dx = (toX - animator.posX) >> 12;
        int dy = (toY - animator.posY) >> 12;

        if ((dx * dx + dy * dy) > getDetectRange())
        {
            return false;
        }

        // Do direct monster-player dot check of player can detect monster from that direction
        int ddx = (animator.posX - toX) >> 8;
        int ddy = (animator.posY - toY) >> 8;

        // A positive dot product of the enemy-minus-player offset with the player's velocity means
        // the enemy lies ahead of the player's motion.
        int dot = ((ddx * CaveGame.getInstance().velocity.x) >> 8) + ((ddy * CaveGame.getInstance().velocity.y) >> 8);

        if (dot > 0)
        {
            return true;
        }

        return false;
    }

    public final void onContact(CaveGame game)
    {
        // Once input is disabled, later contacts change nothing, so the game-over state is set
        // once.
        if (!game.inputEnabled)
        {
            return;
        }

        if (WagonsMIDlet.vibraEnabled)
        {
            MIDletTemplate.vibrate(1000);
        }

        if (!game.gameOver)
        {
            WagonsMIDlet.lifeCount--;
        }

        // Game over
        game.inputEnabled = false;
        game.freeFall = true;
        game.overlayVisible = true;
        game.gameOver = true;
        // A layer 2 enemy sets a roll of +10 in fixed point; other layers set -10.
        game.rollSpeed = (((super.layer == 2) ? 10 : -10) << FixedPoint.SHIFT);
    }

    public final void render(Renderer renderer, int strip)
    {
        animator.render(renderer, strip);
    }

    /**
     * Returns the shared static value; the method is not final, so a subclass can return its own.
     */
    public int getSpriteWidth()
    {
        return spriteWidth;
    }

    public int getHitRadius()
    {
        return hitRadius;
    }

    public int getDetectRange()
    {
        return detectRange;
    }
}
