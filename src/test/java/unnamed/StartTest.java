package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.Emulator;
import application.WagonsMIDlet;

import org.junit.Test;

/** Jobs 1 and 2: the splash screens, skipped by keys, then the sound prompt. */
public class StartTest {

    @Test
    public void splashesSkipByKeyThenSoundPromptChoosesSound() {
        Emulator.start();
        assertEquals("StateSplash", Emulator.state().name);
        // three splash screens of 1.8 s each; a key skips one
        Emulator.keys(-5, -5, -5);
        // The wait is shorter than one 1.8 s splash, so reaching the prompt shows the keys skipped
        // them.
        assertEquals("StateTurnOnSound", Emulator.waitFor("StateTurnOnSound", 1500));

        Emulator.key(KEY_NUM1);          // ignored by the prompt
        assertEquals("StateTurnOnSound", Emulator.state().name);
        Emulator.key(-7);                       // right soft: no sound
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        assertFalse(WagonsMIDlet.soundEnabled);

        // Returning straight to the prompt tests the other answer.
        Emulator.go("StateTurnOnSound", null);
        Emulator.key(-6);                       // left soft: sound and menu music
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        assertTrue(WagonsMIDlet.soundEnabled);
    }

    /**
     * MIDP key code for the 1 key, the same as Canvas.KEY_NUM1.
     */
    private static final int KEY_NUM1 = 49;
}
