/*
 * Drives the running program through its menus and level flow with emulated key presses and direct
 * state switches. It then checks the static fields, control texts and record stores that each step
 * leaves behind. All tests share the one MIDlet started before them, so each test sets the globals
 * it depends on first, and some put them back at the end. The helpers at the bottom map checkpoint
 * nodes back to their indices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import application.Emulator;
import application.WagonsMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 to 13 and 19 to 21: level select, tutorial prompt, world map, loading, result, name, continue. */
public class LevelFlowTest {

    /**
     * Key codes as the emulator's display delivers them; the soft keys -6 and -7 are the codes the
     * menu states test for.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Runs once for the class; since the MIDlet starts only once per JVM, every test here works on
     * the same program, which is already at the main menu.
     */
    @BeforeClass
    public static void startMidlet() {
        Emulator.startAtMainMenu();
    }

    /**
     * Opens the store without creating it, so a missing store throws, and closes it even when
     * reading record 1 fails.
     */
    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

    /**
     * Reads the ControlLayout that the current state keeps in layoutField; String.valueOf gives
     * "null" if the control has no text.
     */
    static String text(String layoutField, int id) {
        return String.valueOf(((ControlLayout) Emulator.field(Emulator.state(), layoutField)).getControl(id).text);
    }

    @Test
    public void levelSelectCyclesBlocksAndRoutesTheFirstLevelThroughTheTutorialPrompt() throws Exception {
        // With firstGameRun set and level 1 chosen, SELECT goes through the tutorial prompt
        // further down.
        WagonsMIDlet.firstGameRun = true;
        WagonsMIDlet.levelsComplete = 1;
        LevelSelectState.currentLevel = 1;
        Emulator.go("StateSelectLevel", null);
        AnimatedSprite thumbnails = (AnimatedSprite) Emulator.field(Emulator.state(), "thumbnails");
        Emulator.key(LEFT);                     // wraps to the last level
        assertEquals(12, LevelSelectState.currentLevel);
        assertEquals(" level 12", text("menu", 0));
        assertEquals(5, thumbnails.frame);
        Emulator.key(SELECT);                   // blocked: stays
        // Gives a blocked selection time to switch state, if it were going to, before the state
        // name is checked.
        Emulator.pause(200);
        assertEquals("StateSelectLevel", Emulator.state().name);
        assertEquals("blocked", text("menu", 1));
        Emulator.key(RIGHT);
        assertEquals(1, LevelSelectState.currentLevel);
        assertEquals(0, thumbnails.frame);
        Emulator.key(SELECT);
        assertEquals("StatePlayTutorial", Emulator.waitFor("StatePlayTutorial", 2000));

        Emulator.key(SOFT_RIGHT);               // no tutorial: the episode's map
        assertEquals("StateWorldMap", Emulator.waitFor("StateWorldMap", 2000));
        assertSame(TextConstants.titleLine1, Emulator.field(Emulator.state(), "titleText"));
        Emulator.key(SELECT);
        // Loading a level can take seconds, hence the long wait.
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertEquals(1, LevelLoadState.lastLevel);
        // The first byte of the LastLevel record holds the level last loaded.
        assertEquals(1, record("LastLevel")[0]);

        WagonsMIDlet.levelsComplete = 6;        // level 5 unlocked: a new episode opens its map
        LevelSelectState.currentLevel = 4;
        Emulator.go("StateSelectLevel", null);
        // From level 4, RIGHT selects level 5, which levelsComplete 6 has unlocked.
        Emulator.key(RIGHT);
        Emulator.key(SELECT);
        assertEquals("StateWorldMap", Emulator.waitFor("StateWorldMap", 2000));
        assertSame(TextConstants.titleLine3, Emulator.field(Emulator.state(), "titleText"));
        assertEquals("5", Emulator.field(Emulator.state(), "levelName"));
        // Puts levelsComplete back to 1, the progress this test started from.
        WagonsMIDlet.levelsComplete = 1;
    }

    @Test
    public void tutorialPromptYesStartsTheTutorial() {
        Emulator.go("StatePlayTutorial", null);
        Emulator.key(SELECT);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        // The tutorial loads as level 0, with the gun not yet ready.
        assertTrue(PlayState.tutorialMode);
        assertEquals(0, LevelLoadState.lastLevel);
        assertFalse(CaveGame.getInstance().gunReady);
    }

    @Test
    public void loadingBringsTheGamePoolTheGroupsEnemiesAndTheLevel() {
        CaveGame cave = CaveGame.getInstance();
        LevelSelectState.currentLevel = 6;
        Emulator.go("StateLoading", "6");
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertTrue(WagonsMIDlet.gameResourcesPoolID >= 0);
        assertEquals("/levels/level6.lev", cave.levelData.resourceName);
        assertNotNull(cave.enemyAnimations);           // spiders for episode two
        assertNull(cave.ghostAnimations);              // the ghost belongs to episode one
        assertNull(cave.bossAnimations);
        assertEquals(-1, cave.bossHealth);
        assertEquals("/music/tune1.mid", WagonsMIDlet.musicTrackName);

        LevelSelectState.currentLevel = 8;
        Emulator.go("StateLoading", "8");
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertNotNull(cave.bossAnimations);           // the boss and its fireballs
        assertNotNull(cave.bossProjectileAnimations);
        assertEquals(177, BossController.maxHealth);
        // The boss bar fills over time, so the loop polls up to 100 times at 20 ms, about two
        // seconds, for it to reach 177.
        for (int i = 0; i < 100 && cave.bossHealth != 177; i++) {
            Emulator.pause(20);
        }
        assertEquals(177, cave.bossHealth);      // the boss bar shows its health
    }

    @Test
    public void levelResultAddsTheScoreUnlocksTheNextLevelAndLeadsOn() throws Exception {
        CaveGame cave = CaveGame.getInstance();
        // With 100 points banked, scoreValue 12 and a time of 1 min 5 s, the result expects 100 +
        // 120 + 65 = 285.
        WagonsMIDlet.levelsComplete = 2;
        WagonsMIDlet.totalScore = 100;
        WagonsMIDlet.lifeCount = 5;
        LevelSelectState.currentLevel = 2;
        cave.scoreValue = 12;
        cave.lifeMinutes = 1;
        cave.lifeSeconds = 5;
        Emulator.go("StateCongratulations", "Level");
        assertEquals(100 + 120 + 65, WagonsMIDlet.totalScore);
        // Finishing level 2 moves currentLevel to 3 and stores 3 as the number of levels
        // completed.
        assertEquals(3, LevelSelectState.currentLevel);
        assertEquals(3, record("LevelsCompleted")[0]);
        byte[] lifeAndScore = record("LifeAndScore");
        assertEquals(5, lifeAndScore[0]);
        // The score is stored low byte first: 285 is 29 + 1 * 256, so the bytes read back are 29
        // and 1.
        assertEquals(285, (lifeAndScore[1] & 255) | (lifeAndScore[2] & 255) << 8);
        assertEquals("l e v e l completed", text("menu", 3));
        Emulator.key(SELECT);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        // SELECT on the result loads the next level, 3, directly.
        assertEquals(3, LevelLoadState.lastLevel);

        // a boss gives a life and opens the next episode's map
        LevelSelectState.currentLevel = 4;
        // The boss result starts from level 4 with 5 lives; it adds one and leads to level 5's
        // map.
        cave.scoreValue = 0;
        Emulator.go("StateCongratulations", "Boss");
        assertEquals(6, WagonsMIDlet.lifeCount);
        assertEquals("episode completed", text("menu", 3));
        Emulator.key(SELECT);
        assertEquals("StateWorldMap", Emulator.waitFor("StateWorldMap", 2000));
        assertEquals("5", Emulator.field(Emulator.state(), "levelName"));

        // past the last level the game is completed and the run ends in the table
        LevelSelectState.currentLevel = 12;
        // Level 12 is the last, so currentLevel stays 12, and 5000 points take rank 0. After
        // SELECT the name entry follows and totalScore is reset to 0.
        WagonsMIDlet.totalScore = 5000;
        Emulator.go("StateCongratulations", "Boss");
        assertEquals(12, LevelSelectState.currentLevel);
        assertEquals("g a m e completed", text("menu", 3));
        assertEquals(0, Emulator.field(Emulator.state(), "highscoreRank"));
        Emulator.key(SELECT);
        assertEquals("StateEnterName", Emulator.waitFor("StateEnterName", 2000));
        assertEquals(0, WagonsMIDlet.totalScore);
    }

    @Test
    public void gameOverRanksTheScoreAndTheNameGoesIntoTheTable() throws Exception {
        int[] before = WagonsMIDlet.highscoresPoints.clone();
        // The total is set so that, with 65 points from 1:05, it ends at before[2] + 1. That takes
        // index 2 of the table and pushes entries 2 and 3 down one place.
        WagonsMIDlet.totalScore = before[2] + 1 - 65;
        CaveGame cave = CaveGame.getInstance();
        cave.scoreValue = 0;
        cave.lifeMinutes = 1;
        cave.lifeSeconds = 5;
        Emulator.go("StateCongratulations", "GameOver");
        assertEquals("game over", text("menu", 3));
        assertEquals(2, Emulator.field(Emulator.state(), "highscoreRank"));
        assertEquals(before[2] + 1, WagonsMIDlet.highscoresPoints[2]);
        assertEquals(before[2], WagonsMIDlet.highscoresPoints[3]);
        assertEquals(before[3], WagonsMIDlet.highscoresPoints[4]);
        Emulator.key(SOFT_RIGHT);               // ignored after a game over
        Emulator.key(SELECT);
        assertEquals("StateEnterName", Emulator.waitFor("StateEnterName", 2000));

        Emulator.key(SELECT);                   // next letter slot
        Emulator.press(UP);                     // letters cycle while up is held
        Emulator.pause(200);
        Emulator.release(UP);
        // SOFT_RIGHT confirms the name and shows the table.
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateHighScores", Emulator.waitFor("StateHighScores", 2000));
        String name = WagonsMIDlet.highscoresNicknames[2];
        // Names have six slots; the slot changed with UP must hold a letter from a to z.
        assertEquals(6, name.length());
        assertTrue(name.charAt(1) >= 'a' && name.charAt(1) <= 'z');
        // The table kept in the Highscores store must match the one in memory.
        application.records.RMSHighscores stored = (application.records.RMSHighscores)
                RecordStoreUtil.loadRecords("Highscores", application.records.RMSHighscores.class).elementAt(0);
        assertEquals(name, stored.nicknames[2]);
        assertEquals(before[2] + 1, stored.score[2]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("PlayerName")));
        // The stored name is compared with spaces and dashes treated alike.
        assertEquals(name.replace(' ', '-'), in.readUTF().replace(' ', '-'));
    }

    @Test
    public void aNameStoreWithoutItsRecordGivesTheDefaultNameAndIsWrittenAgain() throws Exception {
        // Leaves an empty PlayerName store, with no record 1, before the name state starts.
        if (RecordStoreUtil.storeExists("PlayerName")) {
            RecordStoreUtil.deleteStore("PlayerName");
        }
        RecordStoreUtil.ensureStore("PlayerName");
        NicknameState entry = new NicknameState("StateEnterName", Emulator.canvas());
        // init on that store must write the default name back, read here as six dashes.
        assertTrue(entry.init(null));
        entry.unload();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("PlayerName")));
        assertEquals("------", in.readUTF());
    }

    @Test
    public void aPoolListWithASoundThisDeviceDoesNotPlayStillLoads() {
        // A one-element array lets the anonymous listener hand the last progress value back to the
        // test.
        final short[] percent = { 0 };
        ResourceListener listener = new ResourceListener() {
            public Object loadUnknownResource(short pool, String name, String type, String data, String more) {
                return null;
            }

            public void onResourcesLoadingProgress(short pool, short progress, String error) {
                percent[0] = progress;
            }
        };
        ResourceManager resources = ResourceManager.getInstance();
        // loadPoolAndWait returns once loading ends, so the last progress reported must be 100
        // even with the sound list.
        resources.loadPoolAndWait(listener, "/ResSounds.txt", (short) -1);
        assertEquals(100, percent[0]);
    }

    @Test
    public void continueResumesTheRunFromMemoryAndFromTheStores() throws Exception {
        CaveGame cave = CaveGame.getInstance();
        MainMenuState.hasSavedGame = false;
        LevelSelectState.currentLevel = 2;
        Emulator.go("StateLoading", "2");
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        // Lets the run go on for three seconds, so the wagon has left its start before the game is
        // left.
        Emulator.pause(3000);
        Emulator.keyInGame(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        // These are the indices and score at the moment of leaving; continuing must keep them.
        int rear = index(cave, cave.rearCheckpoint);
        int head = index(cave, cave.headCheckpoint);
        int score = cave.scoreValue;
        Emulator.key(SELECT);                   // continue, on top
        assertEquals("StateGame", Emulator.waitFor("StateGame", 2000));
        assertOnTheSameWay(rear, head);
        assertEquals(score, cave.scoreValue);

        // quitting saves the run; the next start finds "Game" and "LastLevel" and restores it
        Emulator.hold();
        // The frame loop is held, so the save and the indices read after it describe one moment of
        // the run.
        cave.saveGameToRms();
        rear = index(cave, cave.rearCheckpoint);
        head = index(cave, cave.headCheckpoint);
        int seconds = cave.lifeMinutes * 60 + cave.lifeSeconds;
        Emulator.resume();
        Emulator.go("StateMainMenu", Boolean.FALSE);
        // Moves the run to node 0 and clears the score in memory, so only a restore from the
        // stores can pass the checks below.
        cave.rearCheckpoint = cave.headCheckpoint = cave.checkpoints[0];
        cave.scoreValue = 0;
        // Sets the flag from the two stores, as the next start would find them.
        MainMenuState.hasSavedGame = RecordStoreUtil.storeExists("Game") && RecordStoreUtil.storeExists("LastLevel");
        assertTrue(MainMenuState.hasSavedGame);
        Emulator.go("StateMainMenu", Boolean.FALSE);
        Emulator.key(SELECT);
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertOnTheSameWay(rear, head);
        assertEquals(score, cave.scoreValue);
        // The time is compared in seconds, with a tolerance of 1.
        assertEquals(seconds, cave.lifeMinutes * 60 + cave.lifeSeconds, 1);
        // Continuing uses up the saved game.
        assertFalse(MainMenuState.hasSavedGame);
    }

    /** The run goes on from where it was: the same segment, or the next one it was entering. */
    static void assertOnTheSameWay(int rear, int head) {
        int now = index(CaveGame.getInstance(), CaveGame.getInstance().rearCheckpoint);
        assertTrue("rear " + now + " after " + rear + ", " + head, now == rear || now == head);
    }

    /**
     * Scans only the first checkpointCount entries; -1 means the node is not among them.
     */
    static int index(CaveGame cave, ObjectData node) {
        for (int i = 0; i < cave.checkpointCount; i++) {
            if (cave.checkpoints[i] == node) {
                return i;
            }
        }
        return -1;
    }
}
