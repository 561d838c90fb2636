package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.Emulator;

import org.junit.Test;

/** Job 23: more games pages, prices from the descriptor, the SMS and the link. */
public class MoreGamesTest {

    static final int RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Needs the main menu with its first item selected: up wraps to the last item, and select
     * opens it.
     */
    static void open() {
        Emulator.keys(-1, -5);                  // the last item of the main menu
        assertEquals("MoreGamesAppState", Emulator.waitFor("MoreGamesAppState", 2000));
    }

    static int page() {
        return (Integer) Emulator.field(Emulator.state(), "currentPage");
    }

    /**
     * Pages turn on a held key. Right is held until the page changes or 1 s passes, then the wait
     * runs past the 500 ms limit so the next turn is not refused.
     */
    static void nextPage() {
        int page = page();
        Emulator.press(RIGHT);
        for (int i = 0; i < 100 && page() == page; i++) {
            Emulator.pause(10);
        }
        Emulator.release(RIGHT);
        Emulator.pause(600);                    // pages turn at most every 500 ms
    }

    @Test
    public void pagesShowTheDescriptorsPricesAndSendTheirCodes() {
        Emulator.startAtMainMenu();
        open();
        // The prices are built from the descriptor's properties when the state opens.
        StringBuffer[] prices = (StringBuffer[]) Emulator.field(Emulator.state(), "priceTexts");
        assertEquals("cena 1,22 pln z vat", prices[0].toString());
        assertEquals("cena 3,66 pln z vat", prices[2].toString());
        assertEquals(0, page());
        // The left soft key fills in the SMS for the game on the current page.
        Emulator.key(SOFT_LEFT);
        SmsSender sms = (SmsSender) Emulator.field(Emulator.state(), "smsSender");
        assertEquals("game one", sms.text);
        assertEquals("7100", sms.phoneNumber);
        nextPage();
        nextPage();
        assertEquals(2, page());
        Emulator.key(SOFT_LEFT);
        assertEquals("game three", sms.text);
        assertEquals("7300", sms.phoneNumber);
        // Gives the sender thread up to 1 s to clear the request.
        for (int i = 0; i < 50 && sms.sendRequested; i++) {
            Emulator.pause(20);                 // the sender's thread takes it; the host delivers nothing
        }
        assertTrue(!sms.sendRequested);
        nextPage();
        assertEquals(3, page());                // the link page
        assertTrue(Emulator.field(Emulator.state(), "wapText").toString().endsWith("\nwap.example.com"));
        // Emptied so that any SMS sent from the link page would show.
        sms.text = "";
        Emulator.key(SOFT_LEFT);                // opens the address through the host, sends nothing
        assertEquals("", sms.text);
        nextPage();
        assertEquals(0, page());                // wraps round
        Emulator.key(SOFT_RIGHT);
        assertEquals("StateMainMenu", Emulator.waitFor("StateMainMenu", 2000));
    }
}
