/*
 * Drives the emulated MIDlet from the splash screens into level 3, back to the main menu, and
 * through the exit prompt's yes, then checks what was saved. A record listener installed right
 * after start copies each added or changed record into the shared written table by store name, so
 * the bytes outlive the memory stores. Lives and score are set just before quitting so the saved
 * values can be told apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;

import application.Emulator;
import application.WagonsMIDlet;

import org.junit.Test;

/** Job 4: quitting ends the MIDlet and keeps lives, score, the flag and an unfinished game. */
public class QuitTest {

    /** Last record written to each store; the host wipes its memory stores once the MIDlet ends. */
    static final Hashtable written = new Hashtable();

    @Test
    public void yesEndsTheMidletAndSavesTheRun() throws Exception {
        Emulator.start();
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).setRecordListener(new ExtendedRecordListener() {
            public void recordEvent(int type, long time, RecordStore store, int id) {
                try {
                    if (type == RECORD_ADD || type == RECORD_CHANGE) {
                        // A later write to the same store replaces the entry, so only the last
                        // save of each store is checked.
                        written.put(store.getName(), store.getRecord(id));
                    }
                } catch (Exception e) {
                    // getRecord throws checked exceptions that recordEvent cannot declare, so they
                    // are wrapped to fail the test.
                    throw new RuntimeException(e);
                }
            }
            public void recordStoreEvent(int type, long time, String name) {}
            public void recordAdded(RecordStore store, int id) {}
            public void recordChanged(RecordStore store, int id) {}
            public void recordDeleted(RecordStore store, int id) {}
        });
        Emulator.keys(-5, -5, -5);
        Emulator.waitFor("StateTurnOnSound", 2000);
        // LastLevel is later expected to hold this 3.
        LevelSelectState.currentLevel = 3;
        Emulator.go("StateLoading", "3");
        assertEquals("StateGame", Emulator.waitFor("StateGame", 20000));
        Emulator.pause(1500);                    // keys wait for the fade-in
        Emulator.keyInGame(-7);                  // right soft in the game: main menu, game kept
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
        WagonsMIDlet.lifeCount = 7;
        WagonsMIDlet.totalScore = 1234;

        Emulator.key(-7);
        assertEquals("StateExitGame", Emulator.waitFor("StateExitGame", 2000));
        Emulator.press(-6);                      // yes
        // Polls at most 100 times with 20 ms pauses, about 2 s, for the canvas's finished field to
        // turn true.
        for (int i = 0; i < 100 && !((Boolean) Emulator.field(Emulator.canvas(), "finished")); i++) {
            Emulator.pause(20);
        }
        assertTrue("the frame loop ended", (Boolean) Emulator.field(Emulator.canvas(), "finished"));
        Emulator.pause(200);

        byte[] record = (byte[]) written.get("LifeAndScore");
        assertEquals(7, record[0]);
        // Score is stored low byte first: 1234 is 0x04D2, so record[1] is 0xD2 (210 once masked)
        // and record[2] is 4, giving 210 | 1024 = 1234.
        assertEquals(1234, (record[1] & 255) | (record[2] & 255) << 8);
        assertEquals(1, ((byte[]) written.get("GameInBackground"))[0]);
        assertEquals(3, ((byte[]) written.get("LastLevel"))[0]);
        assertTrue(((byte[]) written.get("Game")).length > 100);
    }
}
