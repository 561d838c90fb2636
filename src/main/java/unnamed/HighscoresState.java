/*
 * Game state that shows the high score table. Its constructor either creates the "Highscores"
 * record store from the MIDlet's default nicknames and points, or loads the stored record and
 * copies its arrays back into the MIDlet's static fields. init builds a three-column table and
 * fetches the background and sprites; paint draws them on a fixed 128x160 area; update animates
 * the diamonds. init must run before paint or update, because menu and diamondSprite are set only
 * there.
 */
package unnamed;

import application.WagonsMIDlet;
import application.records.RMSHighscores;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighscoresState extends GameState implements MenuListener {

    private ControlLayout menu;
    private AnimatedSprite buttonSprite, diamondSprite;
    private Image background;
    private int timer;

    public HighscoresState(String stateName, StateMachineCanvas stateMachine) {
        super(stateName, stateMachine);

        try {

            // On first run the in-memory defaults become the store's only record. Later runs read
            // record 0 back instead.
            if (!RecordStoreUtil.storeExists("Highscores")) {
                WagonsMIDlet.highscoresRecord = new RMSHighscores(WagonsMIDlet.highscoresNicknames,
                        WagonsMIDlet.highscoresPoints);
                RecordStoreUtil.ensureStore("Highscores");
                RecordStoreUtil.addRecord("Highscores", WagonsMIDlet.highscoresRecord);
            } else {
                Vector v = RecordStoreUtil.loadRecords("Highscores", Class.forName("application.records.RMSHighscores"));
                WagonsMIDlet.highscoresRecord = (RMSHighscores) v.elementAt(0);
                WagonsMIDlet.highscoresNicknames = WagonsMIDlet.highscoresRecord.nicknames;
                WagonsMIDlet.highscoresPoints = WagonsMIDlet.highscoresRecord.score;
            }
        } catch (Exception exc) {
            // Errors are only printed, so the MIDlet keeps whatever arrays it already held.
            exc.printStackTrace();
        }
    }

    public final boolean init(Object arg) {

        this.buildMenu();
        this.background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND",
                WagonsMIDlet.menuResourcesPoolID);
        this.buttonSprite = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS",
                WagonsMIDlet.immediateResourcesPoolID);
        this.diamondSprite = (AnimatedSprite) ResourceManager.getInstance().getResource("MENU_DIAMOND",
                WagonsMIDlet.menuResourcesPoolID);
        this.timer = 0;
        return true;
    }

    public final void unload() {

        // Only the sprites are dropped; the background and the layout stay until the next init
        // replaces them.
        this.buttonSprite = null;
        this.diamondSprite = null;
    }

    public final void paint(Graphics g) {

        final int width = 128;
        final int height = 160;

        if (this.background != null)
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Button frame 4 sits in the bottom-right corner, one pixel from the right edge and two
        // from the bottom. It is skipped while the sprite is missing.
        if (this.buttonSprite != null)
            this.buttonSprite.drawFrame(g, width - this.buttonSprite.frameWidth - 1, height - 2 - this.buttonSprite.frameHeight,
                    4);

        // The same diamond frame is drawn at y 42 twice: flush left, and right-aligned one pixel
        // in.
        this.diamondSprite.draw(g, 0, 42);
        this.diamondSprite.draw(g, width - this.diamondSprite.frameWidth - 1, 42);

        this.menu.paint(g);
    }

    public final void update(int frameTime) {

        this.timer += frameTime;
        // Time is accumulated and the remainder is kept. With steps of 60 the timer reads 60, then
        // 120, which advances the diamond and leaves 20, then 80, then 140, which advances it
        // again and leaves 40.
        if (this.timer > 100) {
            this.timer -= 100;
            this.diamondSprite.advance();
        }
    }

    public final void onKeyPressed(int key) {

        // Key -7 is caught before the layout sees it and switches to the state named
        // StateMainMenu.
        if (key == -7) {
            this.manager.changeState("StateMainMenu");
            return;
        }

        this.menu.handleKey(key);
    }

    public final void onItemSelected(int id) {
    }

    private void buildMenu() {

        final int width = 128;
        final int height = 160;

        try {
            final int pad = 10;
            ControlLayout ml = ControlLayout.create(4, new int[] { 25, 10, 50, 15 }, new int[] { pad, pad, 40, 35 },
                    width, height, (byte) 0, (byte) 0);
            this.menu = ml;
            ml.listener = this;

            // text boxes serving rank, nicknames and points
            StringBuffer sb = new StringBuffer();
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            // Builds three parallel columns with one line per entry: 1-based rank, nickname and
            // points. For example, the second entry adds "2\n" to the rank column. The loop length
            // comes from the nickname array, so the points array must be at least as long.
            for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
                sb.append("" + (i + 1) + "\n");
                sb1.append(WagonsMIDlet.highscoresNicknames[i] + "\n");
                sb2.append("" + WagonsMIDlet.highscoresPoints[i] + "\n");
            }

            // voidID stays -1 as the third argument of the three column boxes, and is then reused
            // to hold the id of the title box.
            int voidID = -1;
            int textBoxID = ml.addTextBox(width / 8, height, voidID, 2, 0, 9, 10, sb, 0);
            ml.setControlFonts(textBoxID, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            textBoxID = ml.addTextBox(width, height, voidID, 2, 2, 9, 9, sb1, 0);
            ml.setControlFonts(textBoxID, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            textBoxID = ml.addTextBox(width / 4, height, voidID, 2, 3, 10, 10, sb2, 0);
            ml.setControlFonts(textBoxID, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            voidID = ml.addTextBox(width, 80, voidID, 1, 0, 9, 10, TextConstants.highscoresLabel, 0);
            ml.setControlFonts(voidID, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");

        } catch (Exception e) {
            // Any failure is rethrown unchecked with only its message, so init fails instead of
            // returning with a half-built menu.
            throw new RuntimeException(e.getMessage());
        }
    }
}
