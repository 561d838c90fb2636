/*
 * Drives the menu states through the headless host with key presses, then checks where each key
 * leads, which item of the state's control layout is selected, and what the static settings and
 * stored records hold afterwards. The MIDlet is started once for the class. Each test then jumps
 * with Emulator.go to the state it needs, so every test shares one running canvas and the static
 * fields it sets, such as MainMenuState.hasSavedGame and the WagonsMIDlet options and highscore
 * arrays. State changes are awaited by name with a timeout, while keys that must leave the state
 * alone are checked at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import application.Emulator;
import application.WagonsMIDlet;
import application.records.RMSHighscores;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 5 to 9, 22 and 24: the menus, run in the headless host with keys. */
public class MenuJobsTest {

    /**
     * Negative key codes handed to the host, one per named key; MoreGamesTest and PlayJobsTest
     * pass the same values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startMidlet() {
        Emulator.startAtMainMenu();
    }

    static ControlLayout menu() {
        // Reads the current state's field named "menu" through the host, so each state checked
        // this way must hold its controls in a ControlLayout field of that name.
        return (ControlLayout) Emulator.field(Emulator.state(), "menu");
    }

    static String text(ControlLayout layout, int id) {
        // String.valueOf lets the assertions compare the control's text as a String.
        return String.valueOf(layout.getControl(id).text);
    }

    @Test
    public void mainMenuMovesChoosesAndOffersContinueOnlyForAGameToContinue() {
        // With no saved game and Boolean.FALSE passed to the state, the menu has six items and
        // "new game" is selected first.
        MainMenuState.hasSavedGame = false;
        Emulator.go("StateMainMenu", Boolean.FALSE);
        assertEquals(6, menu().controls.length);
        assertEquals("new game", text(menu(), menu().selectedIndex));
        // From "new game", DOWN, DOWN, UP ends one item lower, on "highscores".
        Emulator.keys(DOWN, DOWN, UP);
        assertEquals("highscores", text(menu(), menu().selectedIndex));
        Emulator.key(SELECT);
        assertEquals("StateHighScores", Emulator.waitFor("StateHighScores", 2000));

        Emulator.go("StateMainMenu", Boolean.FALSE);
        Emulator.keys(UP, SOFT_LEFT);           // up from the first item wraps to the last: more games
        assertEquals("MoreGamesAppState", Emulator.waitFor("MoreGamesAppState", 2000));

        Emulator.go("StateMainMenu", Boolean.FALSE);
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateExitGame", Emulator.waitFor("StateExitGame", 2000));
        Emulator.key(SOFT_RIGHT);               // no: back to the menu
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));

        // a game that can be continued adds "continue" on top, and it does not open more games
        Emulator.go("StateMainMenu", Boolean.TRUE);
        // The game to continue adds a seventh item and moves the first selection to it.
        assertEquals(7, menu().controls.length);
        assertEquals("continue", text(menu(), menu().selectedIndex));
        // Continuing from level 1 is expected to load level 2, and both the selected and the last
        // loaded level must read 2.
        LevelSelectState.currentLevel = 1;
        Emulator.key(SELECT);
        // The longer timeout covers loading the level before the game state starts.
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertEquals(2, LevelSelectState.currentLevel);
        assertEquals(2, LevelLoadState.lastLevel);
    }

    @Test
    public void optionsToggleSoundVibraAndCycleVolumeIntoTheSettingsStore() {
        // Fixed starting values, so that each toggle and volume step below has a known result.
        WagonsMIDlet.soundEnabled = false;
        WagonsMIDlet.vibraEnabled = true;
        WagonsMIDlet.soundVolume = 5;
        Emulator.go("StateOptions", null);
        Emulator.key(SELECT);                   // sound on
        Emulator.keys(DOWN, RIGHT);             // volume 5 -> 1 (wraps)
        Emulator.key(LEFT);                     // 1 -> 5 (wraps back)
        Emulator.key(LEFT);                     // 5 -> 4
        Emulator.keys(DOWN, SELECT);            // vibra off
        // Changes apply to the WagonsMIDlet statics as soon as each key is handled, before the
        // screen is left.
        assertTrue(WagonsMIDlet.soundEnabled);
        assertEquals(4, WagonsMIDlet.soundVolume);
        assertFalse(WagonsMIDlet.vibraEnabled);
        Emulator.key(SOFT_RIGHT);               // leaving saves the store
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));

        // the next start reads the store back as it builds the options screen
        WagonsMIDlet.soundEnabled = false;
        // The statics are reset to the starting values, so the asserts below can pass only with
        // what was saved.
        WagonsMIDlet.vibraEnabled = true;
        WagonsMIDlet.soundVolume = 5;
        // Building a new options screen reads the stored settings back into the statics.
        new SettingsScreen("StateOptions", Emulator.canvas());
        assertTrue(WagonsMIDlet.soundEnabled);
        assertEquals(4, WagonsMIDlet.soundVolume);
        assertFalse(WagonsMIDlet.vibraEnabled);

        Emulator.go("StateOptions", null);
        // The fourth item, three steps below sound, opens the clear-scores question.
        Emulator.keys(DOWN, DOWN, DOWN, SELECT);
        assertEquals("StateClearScores", Emulator.waitFor("StateClearScores", 2000));
    }

    @Test
    public void clearScoresResetsTheTableOrGoesBack() {
        Emulator.go("StateClearScores", null);
        // The right soft key answers no and returns to options.
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateOptions", Emulator.waitFor("StateOptions", 2000));

        // A high entry is put in the in-memory table so that a reset shows in the store.
        WagonsMIDlet.highscoresNicknames[0] = "winner";
        WagonsMIDlet.highscoresPoints[0] = 9999;
        Emulator.go("StateClearScores", null);
        Emulator.key(SOFT_LEFT);
        assertEquals("StateHighScores", Emulator.waitFor("StateHighScores", 2000));
        // loadRecords gives a Vector of records of the given class, and its first element holds
        // the whole table; after the reset it holds the default entries, 1000 points on top and
        // 200 in fifth place.
        RMSHighscores stored = (RMSHighscores) RecordStoreUtil.loadRecords("Highscores", RMSHighscores.class).elementAt(0);
        assertEquals("ngames", stored.nicknames[0]);
        assertEquals(1000, stored.score[0]);
        assertEquals(200, stored.score[4]);
    }

    @Test
    public void highscoresShowTheStoredTableAndIgnoreOtherKeys() {
        // The test expects exactly one stored table.
        Vector records = RecordStoreUtil.loadRecords("Highscores", RMSHighscores.class);
        assertEquals(1, records.size());
        RMSHighscores stored = (RMSHighscores) records.elementAt(0);
        Emulator.go("StateHighScores", null);
        ControlLayout table = (ControlLayout) Emulator.field(Emulator.state(), "menu");
        // Control 1 lists the nicknames and control 2 the scores, one entry per line, so the first
        // line must be the top stored entry.
        assertTrue(text(table, 1).startsWith(stored.nicknames[0] + "\n"));
        assertTrue(text(table, 2).startsWith(stored.score[0] + "\n"));
        Emulator.keys(UP, SELECT);
        // Read at once instead of waited for, because the state must not have changed at all.
        assertEquals("StateHighScores", Emulator.state().name);
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
    }

    @Test
    public void helpOpensStoryAndControlsWhichScroll() {
        Emulator.go("StateHelpMenu", null);
        // The help menu can open with another item selected, so UP is pressed until the first item
        // is selected and the next DOWN is sure to reach the second.
        while (menu().selectedIndex != 0) {
            Emulator.key(UP);
        }
        Emulator.keys(DOWN, SELECT);
        assertEquals("StateHelpStory", Emulator.waitFor("StateHelpStory", 2000));
        UiElement story = menu().getControl(0);
        // The story is longer than the screen, so scrolling can be checked.
        assertTrue(story.lineCount > story.visibleLines);
        // Each DOWN moves the story down by one line and each UP moves it back by one: 0 to 2,
        // then back to 1.
        Emulator.keys(DOWN, DOWN);
        assertEquals(2, story.scrollLine);
        Emulator.key(UP);
        assertEquals(1, story.scrollLine);
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateHelpMenu", Emulator.waitFor("StateHelpMenu", 2000));
        // In this menu the left soft key also opens the selected item, here the third.
        Emulator.keys(DOWN, SOFT_LEFT);
        assertEquals("StateHelpControls", Emulator.waitFor("StateHelpControls", 2000));
        // The controls text opens at its top line.
        assertEquals(0, menu().getControl(0).scrollLine);
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateHelpMenu", Emulator.waitFor("StateHelpMenu", 2000));
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
    }

    @Test
    public void creditsScrollAndGoBack() {
        Emulator.go("StateMainMenu", Boolean.FALSE);
        Emulator.keys(UP, UP, SELECT);          // credits sits above more games
        assertEquals("StateCredits", Emulator.waitFor("StateCredits", 2000));
        // The credits text is in the first control.
        assertTrue(text(menu(), 0).startsWith("3d diamond fever"));
        Emulator.key(DOWN);
        assertEquals(1, menu().getControl(0).scrollLine);
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
    }

    @Test
    public void restartConfirmationLeadsToLevelSelectOrTutorial() {
        // A saved game makes new game ask before starting over; the menu still shows continue
        // above it.
        MainMenuState.hasSavedGame = true;
        PlayState.tutorialMode = false;
        Emulator.go("StateMainMenu", Boolean.FALSE);
        Emulator.keys(DOWN, SELECT);            // new game, below continue
        assertEquals("StateRestart", Emulator.waitFor("StateRestart", 2000));
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        // The state is entered directly so the yes answer can be checked as well.
        Emulator.go("StateRestart", null);
        Emulator.key(SOFT_LEFT);
        assertEquals("StateSelectLevel", Emulator.waitFor("StateSelectLevel", 2000));

        // Set again so the tutorial also meets the question, whatever the yes answer did to the
        // flag.
        MainMenuState.hasSavedGame = true;
        Emulator.go("StateHelpMenu", null);
        while (menu().selectedIndex != 0) {
            Emulator.key(UP);
        }
        Emulator.key(SELECT);                   // tutorial while a game could be continued
        assertEquals("StateRestart", Emulator.waitFor("StateRestart", 2000));
        Emulator.key(SOFT_LEFT);
        // The tutorial is level 0 and runs in tutorial mode.
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        assertEquals(0, LevelLoadState.lastLevel);
        assertTrue(PlayState.tutorialMode);
        // Cleared so that later menus are built without a game to continue.
        MainMenuState.hasSavedGame = false;
    }

    @Test
    public void anUnknownStateShowsTheErrorMessage() {
        // A state name that no state has.
        Emulator.canvas().changeState("StateNowhere");
        assertEquals("ErrorAppState", Emulator.waitFor("ErrorAppState", 2000));
        // The error screen keeps its message split into display lines, in a field named "lines".
        String[] lines = (String[]) Emulator.field(Emulator.state(), "lines");
        assertEquals("Error: There's no such", lines[0]);
        assertEquals("state as StateNowhere.", lines[1]);
        assertNotEquals("StateNowhere", Emulator.state().name);
    }
}
