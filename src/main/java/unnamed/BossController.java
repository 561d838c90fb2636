/*
 * Runs a boss that bobs on a sine wave at a fixed vertical offset from the camera, launches up to
 * three shared Fireball minions on a random cooldown, and loses health when the player fires while
 * facing it. onSpawn must run before onFrame, because it sets the animator, health and counters
 * that onFrame uses. onFrame handles movement, shooting, hit tests, the death growth and the
 * health bar, and render only draws the animator.
 */
package unnamed;

/**
 * Behavior controller for the level boss entity.
 * Moves the boss up and down relative to the camera, periodically launches
 * Fireball minions toward the player, and tracks health and damage.
 * When the boss dies, the level is won.
 */
public final class BossController extends GameObject {

    public int angle;
    public boolean dead;
    public boolean died;
    public short shootCooldown;
    public int health;
    public static int maxHealth;
    public int displayHealth;
    public static byte activeMinions;
    /**
     * Static and shared by every boss: each constructor replaces all three Fireballs, and
     * activeMinions is the index of the next one to launch.
     */
    public static Fireball[] minions = new Fireball[3];
    public static Vector2 minionPos;
    public static Vector2 minionOffset = new Vector2();

    static {
        minionPos = new Vector2();
    }

    public BossController()
    {
        for(int i = 0; i < minions.length; i++)
            minions[i] = new Fireball();

    }

    public final void onSpawn(int x, int y, int z, Object spec)
    {
        try
        {
            
			if (this.animator == null) {
				this.animator = new AnimationSprite((AnimationSet) spec, 140,
						0);
			} else
				this.animator.animationSet = (AnimationSet) spec;

			this.animator.width = 140;
			this.animator.play("boss", 0);
			this.animator.setPosition(x, y, z, 0);
			this.animator.setTransparency(80);

			// Levels 4, 8 and 12 get 127, 177 and 207 health, and any other level falls back to
			// 127.
			switch (LevelLoadState.lastLevel) {

			case 4:
				maxHealth = 127;
				break;

			case 8:
				maxHealth = 177;
				break;

			case 12:
				maxHealth = 207;
				break;

			default:
				maxHealth = 127;
				break;
			}
			health = maxHealth;
            // displayHealth holds health with 8 fractional bits so the bar can drain smoothly.
            displayHealth = health << 8;
            dead = false;
            died = false;
            angle = 256;
            activeMinions = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onFrame(int dt, CaveGame game)
    {
        // Positions carry 8 fractional bits (trySpawnMinion shifts by 8 for whole units), so
        // 0x40000 is an offset of 1024 whole units.
        animator.posY = (game.cameraView.posY - 0x40000) + (MathUtil.sin(angle >> 8) << 8);
        angle += dt << 3;
        // 92160 is 360 << 8, so angle >> 8 cycles through 0..359, and at 8 per dt unit one cycle
        // takes 11520 dt units.
        if(angle >= 92160)
            angle = 0;
        shootCooldown -= dt;
        // trySpawnMinion returns true even when no slot is free, so the 1000..3999 cooldown
        // restarts after every attempt.
        if(shootCooldown <= 0 && !dead && trySpawnMinion(game))
            shootCooldown = (short)(1000 + game.random.nextInt(3000));
        if(game.gunFiring && game.shotFired && !dead)
        {
            int bdx = animator.posX - game.cameraView.posX;
            int bdy = animator.posY - game.cameraView.posY;
            bdx = MathUtil.atan2(bdy, bdx);
            if(bdx - (game.cameraAngle >> FixedPoint.SHIFT) < 15 && bdx - (game.cameraAngle >> FixedPoint.SHIFT) > -15)
            {
                game.addBonus();
                game.shotFired = false;
                // Each hit does 16 damage: 127 health falls in 8 hits, 177 in 12 and 207 in 13.
                health -= 8 << 1;
                if(health <= 0)
                {
                    health = 0;
                    dead = true;
                    died = true;
                    try
                    {
                        animator.play("died", 0);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    game.levelWon = true;
                    game.gameOver = true;
                }
            }
        }
        if(died && animator.width < 800)
        {
            // After death the sprite widens by dt/8 per frame until it reaches at least 800.
            animator.width += dt >> 3;
            if(animator.width < 0)
                animator.width = 0;
        }
        animator.advance(dt);
        
		// The bar drains dt<<3 units, which is dt/32 health, so a 16-point hit (4096 units) takes
		// 512 dt units to show, while any rise snaps at once.
		if (displayHealth > (health << 8)) {
			displayHealth -= dt << 3;
			if (displayHealth < (health << 8))
				displayHealth = health << 8;
		} else
			displayHealth = health << 8;
        game.bossHealth = displayHealth >> 8;
    }

    public final void render(Renderer r, int strip)
    {
        animator.render(r, strip);
    }

    /**
     * Launches a Fireball minion toward the camera position if a free minion
     * and a free visible-object slot remain. The minion is added to the visible
     * objects and to the cave renderer.
     *
     * @param game the active CaveGame instance
     * @return always true
     */
    private boolean trySpawnMinion(CaveGame game)
    {
        if(activeMinions >= minions.length || game.visibleCount >= game.visibleObjects.length)
            return true;
        minionPos.x = game.cameraView.posX >> 8;
        minionPos.y = (game.cameraView.posY >> 8) - 1280;
        int x = animator.posX >> 8;
        int y = animator.posY >> 8;
        minionOffset.x = minionPos.x - x;
        minionOffset.y = minionPos.y - y;
        minionOffset.normalize();
        minions[activeMinions].launch(activeMinions, x << 8, y << 8, minionOffset);
        // Moves the object in slot activeMinions to the end and puts the minion in its place, so
        // launched minions fill the first slots of visibleObjects in launch order.
        game.visibleObjects[game.visibleCount] = game.visibleObjects[activeMinions];
        game.visibleObjects[activeMinions] = minions[activeMinions];
        game.caveRenderer.enqueue(minions[activeMinions]);
        game.visibleCount++;
        activeMinions++;
        return true;
    }
}
