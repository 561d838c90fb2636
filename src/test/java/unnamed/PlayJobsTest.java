/*
 * Plays levels through the headless host. load stops the frame loop once a level has loaded, so
 * each test steps 40 ms frames itself, holds keys and reads fields of the CaveGame instance to
 * check rides, scores, lives, node links, sprites and the boss. rideTo, autopilot, autopilotOff,
 * autopilotUntil and restart are the stepping loops. autopilot picks a held key from the owners of
 * the three checkpoints around the wagon and fires when targetAhead finds a target within 8
 * degrees of the camera's heading. Tests share the canvas, the cave reference and statics such as
 * WagonsMIDlet.lifeCount and BossController.activeMinions. The After method resumes a canvas left
 * with its finished flag set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import application.Emulator;
import application.WagonsMIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 14 to 18: riding the levels, the boss, the map, pause and music. Rides run the frame loop
 * with simulated time (40 ms a frame) and the keys a player would hold.
 */
public class PlayJobsTest {

    /**
     * The same key codes as in MenuJobsTest, with -5 serving as fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Taken once after startup, and every level loaded later is read through it.
     */
    static CaveGame cave;

    @BeforeClass
    public static void startMidlet() {
        Emulator.startAtMainMenu();
        cave = CaveGame.getInstance();
    }

    @After
    public void runTheLoopAgain() {
        // A test can leave the canvas with its finished flag set; resuming lets the next test
        // start from a running canvas.
        if ((Boolean) Emulator.field(Emulator.canvas(), "finished")) {
            Emulator.resume();
        }
    }

    /** Loads a level and stops the frame loop at its first frame. */
    static void load(int level) {
        // The loading state needs the canvas running, so a stopped canvas is resumed first.
        if ((Boolean) Emulator.field(Emulator.canvas(), "finished")) {
            Emulator.resume();
        }
        // Ten lives, so a lost life shows as 9 and a bonus life as 11.
        WagonsMIDlet.lifeCount = 10;
        LevelSelectState.currentLevel = level;
        Emulator.go("StateLoading", String.valueOf(level));
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        // From here on, frames advance only through Emulator.frames, which makes every ride
        // repeatable.
        Emulator.hold();
        // Thirty frames of 40 ms give 1.2 s of simulated time.
        Emulator.frames(30, 40);                 // the fade-in
    }

    static int node() {
        // The position of the current checkpoint in the cave's checkpoint list.
        return LevelFlowTest.index(cave, cave.currentCheckpoint);
    }

    /** Rides until the wagon is at the node, or the state changes; false if it never got there. */
    static boolean rideTo(int target, int maxFrames) {
        // Ends early if a finish or a game over changes the state; the node is tested before each
        // step, so a wagon already at the target returns true at once.
        for (int f = 0; f < maxFrames && "StateGame".equals(Emulator.state().name); f++) {
            if (node() == target) {
                return true;
            }
            Emulator.frames(1, 40);
        }
        return false;
    }

    /**
     * Key that autopilot is holding, or 0 for none; it is static so a hold lasts across the
     * autopilot(1) calls of the step loops.
     */
    static int held;

    /**
     * Plays as a player who reads the alerts: rolls towards the safe rails, brakes in bends,
     * speeds up over abysses and fires at what stands ahead.
     */
    static String autopilot(int maxFrames) {
        for (int f = 0; f < maxFrames && "StateGame".equals(Emulator.state().name); f++) {
            // Later entries of the window override earlier ones, so the head checkpoint's hazard
            // wins: a bend at the rear and an abyss at the head give UP.
            int want = 0;
            ObjectData[] window = { cave.rearCheckpoint, cave.frontCheckpoint, cave.headCheckpoint };
            for (int i = 0; i < window.length; i++) {
                CollisionListener owner = window[i].owner;
                // Broken rails of kind -2 call for RIGHT, and any other kind calls for LEFT.
                if (owner instanceof BrokenRailsHandler) want = window[i].kind == -2 ? RIGHT : LEFT;
                if (owner instanceof BendHandler) want = DOWN;
                if (owner instanceof AbyssHandler) want = UP;
            }
            // Keys are pressed or released only when the wanted key changes, so a key stays held
            // across frames.
            if (want != held) {
                if (held != 0) Emulator.release(held);
                if (want != 0) Emulator.press(want);
                held = want;
            }
            // A shot takes one extra frame with fire held, and that frame is not counted in
            // maxFrames.
            if (cave.gunReady && !cave.gunFiring && targetAhead()) {
                Emulator.press(FIRE);
                Emulator.frames(1, 40);
                Emulator.release(FIRE);
            }
            Emulator.frames(1, 40);
        }
        // Releasing here keeps a held key from carrying over into the next call or test.
        if (held != 0) Emulator.release(held);
        held = 0;
        return Emulator.state().name;
    }

    static boolean targetAhead() {
        for (int i = 0; i < cave.visibleCount; i++) {
            GameObject o = cave.visibleObjects[i];
            // Each && binds to its own instanceof: living enemies, unbroken barricades, the boss
            // and unspent fireballs count as targets.
            if (o instanceof Enemy && !((Enemy) o).dead || o instanceof BarricadeEffect && !((BarricadeEffect) o).broken
                    || o instanceof BossController || o instanceof Fireball && !o.spent) {
                // The bearing of the object as seen from the camera view, less the camera angle
                // shifted out of fixed point into degrees.
                int bearing = MathUtil.atan2(o.animator.posY - cave.cameraView.posY, o.animator.posX - cave.cameraView.posX)
                        - (cave.cameraAngle >> FixedPoint.SHIFT);
                // Folds the bearing into -180..179, so 350 gives (890 % 360) - 180 = -10 and -350
                // gives 10.
                bearing = (bearing + 540) % 360 - 180;
                if (Math.abs(bearing) < 8) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aLevelIsRiddenFromItsStartToTheFinish() {
        load(2);
        assertTrue(cave.gunReady);
        // 3000 frames are 120 s of simulated play.
        assertEquals("StateCongratulations", autopilot(3000));
        assertEquals(10, WagonsMIDlet.lifeCount);
        assertTrue(cave.levelWon);
        assertTrue(cave.scoreValue >= 4 + 3 * 2);       // diamonds 1 + 3, barrier, enemies
        // Winning moves the selected level on by one.
        assertEquals(3, LevelSelectState.currentLevel);
    }

    @Test
    public void theTutorialSteersItselfThroughEveryHintToTheMainMenu() {
        load(0);
        // The tutorial is stepped with no keys at all, and it must end by itself at the main menu
        // after its last hint.
        assertEquals("StateMainMenu", autopilotOff(4000));
        assertEquals(10, WagonsMIDlet.lifeCount);
        assertEquals(31, TutorialHints.hintIndex);
    }

    static String autopilotOff(int maxFrames) {
        // Only steps frames, without pressing any key.
        for (int f = 0; f < maxFrames && "StateGame".equals(Emulator.state().name); f++) {
            Emulator.frames(1, 40);
        }
        return Emulator.state().name;
    }

    @Test
    public void checkpointKindsGetTheirOwnersAndValueSettersShowTheirAlert() {
        load(2);
        // Each row holds a node index, the listener class expected to own that node, and the
        // node's kind.
        Object[][] owners = { { 2, AlertTrigger.class, -2 }, { 3, JunctionHandler.class, 1 },
                { 7, AlertTrigger.class, 20 }, { 8, BrokenRailsHandler.class, -2 }, { 12, AlertTrigger.class, 0 },
                { 13, BendHandler.class, -4 }, { 17, AlertTrigger.class, 4 }, { 18, AbyssHandler.class, -6 },
                { 24, FinishTrigger.class, 8 }, { 29, CrashHandler.class, 7 }, { 5, NoOpListener.class, 0 } };
        for (int i = 0; i < owners.length; i++) {
            ObjectData node = cave.checkpoints[((Integer) owners[i][0]).intValue()];
            assertSame("node " + owners[i][0], owners[i][1], node.owner.getClass());
            assertEquals("node " + owners[i][0], ((Integer) owners[i][2]).intValue(), node.kind);
        }
        // Calling the alert owner's onHit directly must leave the life clock alone and show an
        // alert frame equal to the node's kind, 4.
        int ticks = cave.lifeTicks;
        cave.checkpoints[17].owner.onHit(cave, cave.checkpoints[17]);
        assertEquals(ticks, cave.lifeTicks);                // the clock does not move
        assertEquals(4, cave.alertSprite.frame);                // the "speed up" alert shows
        assertEquals(4, ((Byte) Emulator.field(cave, "currentSpriteState")).byteValue());

        // Levels 0 and 4 give some nodes their own owner classes.
        load(0);
        assertSame(TutorialHints.class, cave.checkpoints[1].owner.getClass());
        load(4);
        assertSame(TrackSwitchHandler.class, cave.checkpoints[173].owner.getClass());
    }

    @Test
    public void aJunctionTakesTheBranchNearerTheHeadingAndANodeWithOneLinkItsOnlyLink() {
        load(2);
        ObjectData chase = cave.checkpoints[3], junction = null, single = null;
        // Scanning from the end leaves the lowest-index match of each shape: a node with both
        // links set, and a node whose only link is x.
        for (int i = cave.checkpointCount - 1; i >= 0; i--) {
            ObjectData node = cave.checkpoints[i];
            if (node.x != -1 && node.y != -1) junction = node;
            if (node.x != -1 && node.y == -1) single = node;
        }
        // A still camera and one swinging past the threshold must both follow the only link.
        int[] velocities = { 0, CaveGame.SWING_THRESHOLD + 1 };
        for (int i = 0; i < velocities.length; i++) {
            cave.cameraVelocity = velocities[i];
            // Puts the wagon just past the front node; calling onDestroy on node 3, a junction
            // owner, then picks the next head node.
            cave.frontCheckpoint = single;
            cave.splinePosition = 600;
            chase.owner.onDestroy(cave, chase);
            assertSame(cave.checkpoints[single.x], cave.headCheckpoint);
        }

        // heading 354 degrees; branch x lies at 17 degrees, branch y at 315
        cave.cameraVelocity = 0;
        // With the camera at the origin, each branch's bearing depends only on the positions set
        // below.
        cave.cameraPos.x = cave.cameraPos.y = 0;
        cave.velocity.x = 1000;
        cave.velocity.y = 100;
        cave.checkpoints[junction.x].position.x = 1000;
        cave.checkpoints[junction.x].position.y = -300;
        cave.checkpoints[junction.y].position.x = 1000;
        cave.checkpoints[junction.y].position.y = 1000;
        cave.frontCheckpoint = junction;
        cave.splinePosition = 600;
        chase.owner.onDestroy(cave, chase);
        assertSame(cave.checkpoints[junction.x], cave.headCheckpoint);
    }

    @Test
    public void spriteRunsDecodeAndShadingSticks() throws Exception {
        // Builds a sprite stream in memory, so the decoded run values and colour index can be
        // checked against bytes that are known in advance.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(9);
        out.writeShort(1);
        out.writeByte(3);                               // 3 bits of inline run above 5 of colour
        out.writeShort(3);
        out.writeShort(1);
        out.write(new byte[] { (byte) 0xE5, 0x25, 0x02, 1 });   // runs 7 and 1 inline, then a stored 1
        out.writeByte(2);
        out.writeShort(0x0FFF);
        out.writeShort(0x0800);
        Sprite sprite = new Sprite(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), true);
        assertEquals(7, sprite.values[0]);
        assertEquals(1, sprite.values[1]);
        assertEquals(5, sprite.indices[0]);

        Palette palette = sprite.palette;
        // After a shade of 16 the plain palette is active, and a shade of 8 afterwards brings back
        // the shaded one.
        palette.applyShade(0, 8);
        palette.applyShade(0, 16);
        assertSame(palette.palette, palette.activePalette);
        palette.applyShade(0, 8);
        assertSame(palette.shadedPalette, palette.activePalette);
    }

    @Test
    public void brokenRailsBendsAndAbyssesCostALifeUnlessRiddenRight() {
        load(2);
        // Riding with no key held across the broken rails costs a life and starts the fade.
        assertTrue(rideTo(9, 1000));                        // no roll at the broken rails
        assertEquals(9, WagonsMIDlet.lifeCount);
        assertTrue(cave.gameOver);
        restart();
        // Without a savepoint passed, the ride restarts at node 0.
        assertEquals(0, node());

        // RIGHT, held across node 8, whose kind is -2, keeps the wagon on the rails.
        Emulator.press(RIGHT);
        assertTrue(rideTo(9, 1000));
        Emulator.release(RIGHT);
        assertFalse(cave.gameOver);
        assertTrue(rideTo(12, 1000));
        assertTrue(rideTo(14, 1000));                       // at full speed into the bend
        // A second life is lost in the bend, and the wagon falls.
        assertEquals(8, WagonsMIDlet.lifeCount);
        assertTrue(cave.freeFall);
    }

    @Test
    public void theSavepointIsWhereALostLifeRestarts() {
        load(2);
        // Steps one autopilot frame at a time until CaveGame.restartNode leaves 0.
        for (int f = 0; f < 2000 && CaveGame.restartNode == 0; f++) {
            autopilot(1);
        }
        int restart = CaveGame.restartNode;                // the node passed at the savepoint
        assertTrue(restart >= 12 && restart <= 15);
        int saved = cave.savedTime;
        // At the savepoint the current score and time are saved, and the bonus timer shows the
        // message.
        assertEquals(cave.scoreValue, cave.savedScore);
        assertTrue(cave.bonusTimer > 0);                    // "savepoint!"
        assertTrue(rideTo(19, 1000));                       // too slow over the abyss
        assertEquals(9, WagonsMIDlet.lifeCount);
        restart();
        // After the lost life, the ride starts again at the saved node, with the saved score and
        // the saved time within 2 s.
        assertEquals(restart, node());
        assertEquals(saved, cave.lifeMinutes * 60 + cave.lifeSeconds, 2);
        assertEquals(cave.savedScore, cave.scoreValue);
    }

    /** Runs the frames of the fade after a lost life, up to the new start. */
    static void restart() {
        // At most 400 frames, 16 s of simulated time, for the fade to end.
        for (int f = 0; f < 400 && cave.gameOver; f++) {
            Emulator.frames(1, 40);
        }
        assertFalse(cave.gameOver);
    }

    static String autopilotUntil(int target) {
        // autopilot(1) does nothing once the state leaves the game, and the returned name shows
        // whether the game was still running.
        for (int f = 0; f < 2000 && node() != target; f++) {
            autopilot(1);
        }
        return Emulator.state().name;
    }

    @Test
    public void pickupsScoreTimeAndAmmoAndTheClockRunningOutCostsALife() {
        load(1);
        assertFalse(cave.gunReady);                         // level 1 starts without a gun
        // The clock is read at the start; the test expects more than a minute.
        int seconds = cave.lifeMinutes * 60 + cave.lifeSeconds;
        assertTrue(rideTo(1, 200));
        assertEquals(1, cave.scoreValue);                   // the blue diamond
        assertTrue(rideTo(4, 1000));
        int before = cave.lifeMinutes * 60 + cave.lifeSeconds;
        assertTrue(rideTo(6, 1000));
        assertEquals(4, cave.scoreValue);                   // the red one gives three
        Emulator.press(RIGHT);                              // over the broken rails
        assertTrue(rideTo(8, 1000));
        // The hourglass adds more than 15 s, so the clock rises even though it runs down while
        // riding.
        assertTrue(cave.lifeMinutes * 60 + cave.lifeSeconds > before + 15);   // the hourglass
        assertTrue(rideTo(12, 1000));
        Emulator.release(RIGHT);
        assertTrue(cave.gunReady);
        assertEquals(6, cave.ammoCount);                    // the ammo box
        assertTrue(seconds > 60);

        // With zero time on the clock and 10 ticks left, the next frame runs out the clock and
        // costs a life.
        cave.lifeMinutes = 0;
        cave.lifeSeconds = 0;
        cave.lifeTicks = 10;
        Emulator.frames(1, 40);
        assertEquals(9, WagonsMIDlet.lifeCount);
        assertTrue(cave.gameOver);
        assertTrue(cave.timeWarning);
        restart();
        assertEquals(0, node());
        // The restart is at node 0 with the clock back at 2 minutes.
        assertEquals(2, cave.lifeMinutes);
    }

    @Test
    public void aSignShotGivesABonusAndAnEnemyNotShotKills() {
        load(3);
        int score = cave.scoreValue;
        // Runs up to 400 frames until the score has risen by at least 2 from its value before the
        // last shot.
        for (int f = 0; f < 400 && score + 2 > cave.scoreValue; f++) {
            for (int i = 0; i < cave.visibleCount; i++) {
                GameObject o = cave.visibleObjects[i];
                // A null slot gets a bearing of 180 so it is never dereferenced; the RoadSign
                // check also rules it out.
                int bearing = o == null ? 180 : MathUtil.atan2(o.animator.posY - cave.cameraView.posY,
                        o.animator.posX - cave.cameraView.posX) - (cave.cameraAngle >> FixedPoint.SHIFT);
                if (o instanceof RoadSign && Math.abs((bearing + 540) % 360 - 180) < 8 && !cave.gunFiring) {
                    score = cave.scoreValue;                // a diamond may come first
                    Emulator.press(FIRE);
                    Emulator.frames(1, 40);
                    Emulator.release(FIRE);
                }
            }
            Emulator.frames(1, 40);
        }
        assertTrue(cave.scoreValue >= score + 2);
        assertTrue(signsShot() > 0);
        load(3);                                        // the signs are spawned again
        assertEquals(0, signsShot());

        load(2);
        // Autopilot reaches node 20 with the game still running.
        assertEquals("StateGame", autopilotUntil(20));
        // The gun is disabled so the enemies ahead cannot be shot.
        cave.gunReady = false;                              // no shots left for the enemies
        // Steps at most 300 frames, 12 s, until an enemy takes a life.
        for (int f = 0; f < 300 && WagonsMIDlet.lifeCount == 10; f++) {
            Emulator.frames(1, 40);
        }
        assertEquals(9, WagonsMIDlet.lifeCount);
        // The broken-glass overlay shows, and the life was lost between nodes 20 and 23.
        assertTrue(cave.overlayVisible);                             // the broken glass
        assertTrue(node() >= 20 && node() <= 23);
    }

    static int signsShot() {
        int shot = 0;
        for (int i = 0; i < cave.gameObjectCount; i++) {
            // Counts the signs whose shot state is showing, among all game objects.
            if (cave.gameObjects[i] instanceof RoadSign && ((RoadSign) cave.gameObjects[i]).deadSignShown) shot++;
        }
        return shot;
    }

    @Test
    public void theBossBarDropsWithEachHitAndTheBossFallsToWinTheLevel() {
        load(4);
        int f = 0;
        // Waits until the boss has launched fireballs.
        while (f++ < 400 && BossController.activeMinions == 0) {
            Emulator.frames(1, 40);
        }
        assertTrue("fireballs fly", BossController.activeMinions > 0);
        BossController boss = null;
        for (int i = 0; i < cave.gameObjectCount; i++) {
            if (cave.gameObjects[i] instanceof BossController) boss = (BossController) cave.gameObjects[i];
        }
        int health = boss.health;
        // The boss starts at 127 health, and the boss bar shows the same value.
        assertEquals(127, health);
        assertEquals(health, cave.bossHealth);           // the boss bar
        while (f++ < 2000 && boss.health == health) {
            autopilot(1);
        }
        // One hit costs the boss 16 health.
        assertEquals(health - 16, boss.health);
        while (f++ < 6000 && "StateGame".equals(Emulator.state().name)) {
            autopilot(1);
        }
        assertTrue(boss.dead);
        assertEquals(0, boss.health);
        assertEquals("StateCongratulations", Emulator.state().name);
        // The boss is dead with 0 health, and the result screen shows result type 2.
        assertEquals((byte) 2, Emulator.field(Emulator.state(), "resultType"));
        assertEquals(11, WagonsMIDlet.lifeCount);       // no life lost, and the boss gives one
    }

    @Test
    public void aFireballShotDownFreesItsSlotAndTheOtherTwoFlyOn() {
        load(4);
        // Runs in real time, so the fireballs fly at the host's own frame rate.
        Emulator.resume();                              // in real time, at the host's frame rate
        for (int i = 0; i < 500 && BossController.activeMinions < 3; i++) {
            Emulator.pause(20);
        }
        assertEquals(3, BossController.activeMinions);
        Fireball first = BossController.minions[0];
        Emulator.key(FIRE);
        // A single fire key press hits the first fireball at once.
        assertTrue(first.exploded);
        for (int i = 0; i < 100 && !first.spent; i++) {
            Emulator.pause(20);                         // the explosion grows, then frees the slot
        }
        // The loop is stopped again so the pool cannot change while it is checked.
        Emulator.hold();
        Fireball[] pool = BossController.minions;
        // The three slots hold three different fireballs, and the spent one has moved to the last
        // slot.
        assertTrue(pool[0] != pool[1] && pool[1] != pool[2] && pool[0] != pool[2]);
        assertSame(first, pool[2]);
    }

    @Test
    public void theLoopKeepsTheWagonWhileTheBossLivesThoughTheGunIsEmpty() {
        load(4);
        Emulator.frames(10, 40);
        ObjectData switchNode = null;
        // The last node owned by a track switch is used, and its x link is the junction that
        // follows.
        for (int i = 0; i < cave.checkpointCount; i++) {
            if (cave.checkpoints[i].owner instanceof TrackSwitchHandler) switchNode = cave.checkpoints[i];
        }
        ObjectData junction = cave.checkpoints[switchNode.x];
        // With an empty gun and the boss alive, the switch must still send the wagon along the
        // junction's y link.
        cave.ammoCount = 0;
        cave.gunReady = false;
        cave.frontCheckpoint = junction;
        cave.splinePosition = 600;
        switchNode.owner.onDestroy(cave, switchNode);   // as the wagon passes the switch
        assertTrue(cave.bossHealth > 0);
        assertSame(cave.checkpoints[junction.y], cave.headCheckpoint);
    }

    @Test
    public void theMapPauseAndMusicKeys() {
        WagonsMIDlet.lifeCount = 10;
        LevelSelectState.currentLevel = 2;
        Emulator.go("StateLoading", "2");
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        // Every in-game key below comes after 1.5 s of real play.
        Emulator.pause(1500);
        Emulator.keyInGame(SOFT_LEFT);
        assertEquals("StateMap", Emulator.waitFor("StateMap", 2000));
        // Opening the map and closing it with fire leaves the wagon at the same rear checkpoint.
        ObjectData where = cave.rearCheckpoint;
        Emulator.key(FIRE);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 2000));
        assertSame(where, cave.rearCheckpoint);

        Emulator.pause(1500);
        Emulator.keyInGame('#');
        assertEquals("StatePause", Emulator.waitFor("StatePause", 2000));
        ObjectData paused = cave.currentCheckpoint;
        // While paused, the spline position must stay the same for 500 ms.
        int speed = cave.splinePosition;
        Emulator.pause(500);
        assertEquals(speed, cave.splinePosition);
        Emulator.key('#');
        assertEquals("StateGame", Emulator.waitFor("StateGame", 2000));
        assertSame(paused, cave.currentCheckpoint);
        Emulator.pause(200);
        Emulator.canvas().hideNotify();                     // the host hides the MIDlet
        assertEquals("StatePause", Emulator.waitFor("StatePause", 2000));
        Emulator.canvas().showNotify();
        // The left soft key resumes the game from pause.
        Emulator.key(SOFT_LEFT);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 2000));

        Emulator.pause(1500);
        WagonsMIDlet.soundEnabled = false;
        // Each '*' press in the game flips the sound setting.
        Emulator.keyInGame('*');
        assertTrue(WagonsMIDlet.soundEnabled);
        Emulator.keyInGame('*');
        assertFalse(WagonsMIDlet.soundEnabled);

        Emulator.keyInGame('#');
        assertEquals("StatePause", Emulator.waitFor("StatePause", 2000));
        // Quitting from pause marks the main menu as reached from a game, and fire then continues
        // the game.
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        assertTrue(MainMenuState.fromGameOver);             // continue is offered
        Emulator.key(FIRE);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 2000));
        Emulator.pause(300);
        // Checked at once after 300 ms: continuing does not open pause again.
        assertEquals("StateGame", Emulator.state().name);   // not paused again
    }
}
