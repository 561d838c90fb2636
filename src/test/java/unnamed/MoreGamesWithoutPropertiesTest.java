/*
 * Starts the host from a descriptor under test-classes, then checks that the code and price
 * strings stay null. It opens the more-games screen and checks that selecting is disabled there,
 * and that the left soft key (-6) leaves the SMS sender idle with empty text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import application.Emulator;
import application.WagonsMIDlet;

import org.junit.Test;

/** Job 23 with a descriptor that gives no codes, numbers or prices: nothing is offered to buy. */
public class MoreGamesWithoutPropertiesTest {

    @Test
    public void theLeftSoftKeySendsNothing() {
        Emulator.start("target/test-classes/NoProperties.jad");
        assertNull(WagonsMIDlet.codeString);
        assertNull(WagonsMIDlet.priceString);
        Emulator.startAtMainMenu();
        MoreGamesTest.open();
        assertFalse((Boolean) Emulator.field(Emulator.state(), "selectEnabled"));
        Emulator.key(-6);
        SmsSender sms = (SmsSender) Emulator.field(Emulator.state(), "smsSender");
        assertFalse(sms.sendRequested);
        assertEquals("", sms.text);
        Emulator.key(-7);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
    }
}
