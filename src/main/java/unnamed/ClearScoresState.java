/*
 * Shows a confirmation screen for wiping the high score table, with a menu background, two
 * soft-key button frames and a text box. The text box layout is built once, on the first init. The
 * left soft key (-6) resets every entry to a default, saves the table and moves to the high scores
 * state. The right soft key (-7) goes back to options, and every other key goes to the layout.
 * Images are fetched on each init and dropped on unload, so paint checks them for null.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClearScoresState extends GameState implements MenuListener {

  private ControlLayout stage;
  private Image menuBackground;
  private AnimatedSprite menuButtons;

  public ClearScoresState(String s, StateMachineCanvas canvas) {
    super(s, canvas);
  }

  public final boolean init(Object obj) {
    // The layout is built only on the first init and kept after that, because unload clears the
    // images but not stage.
    if (stage == null) {
      buildStage();
    }
    menuBackground =
        (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND",
                                                          WagonsMIDlet.menuResourcesPoolID);
    menuButtons =
        (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS",
                                                                   WagonsMIDlet.immediateResourcesPoolID);
    return true;
  }

  public final void unload() {
    menuBackground = null;
    menuButtons = null;
  }

  public final void paint(Graphics g) {
    if (menuBackground != null) {
      g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (menuButtons != null) {
      // Both buttons sit at the bottom corners, with their bottom edges at y 158: frame 2 on the
      // left edge and frame 3 against the right edge.
      menuButtons.drawFrame(g, 1, 158 - menuButtons.frameHeight, 2);
      menuButtons.drawFrame(g, 128 - menuButtons.frameWidth - 1, 158 - menuButtons.frameHeight,
                    3);
    }
    // stage is null until init has run once, so paint must not come before the first init.
    stage.paint(g);
  }

  public final void onKeyPressed(int key) {

    if (key == -6) {
      manager.changeState("StateHighScores");
      // Each rank gets the same nickname and a score 200 below the one above it: 1000, 800, 600
      // and so on. The record is saved under "Highscores" after the state change has been
      // requested.
      for (int i = 0; i < WagonsMIDlet.highscoresNicknames.length; i++) {
        WagonsMIDlet.highscoresRecord.nicknames[i] = "ngames";
        WagonsMIDlet.highscoresRecord.score[i] = 1000 - i * 200;
      }
      RecordStoreUtil.saveRecord("Highscores", WagonsMIDlet.highscoresRecord);
      return;
    } else if (key == -7) {
      manager.changeState("StateOptions");
      return;
    }

    stage.handleKey(key);
  }


  /**
   * Layout selections do nothing here; confirming and cancelling go only through the soft keys in
   * onKeyPressed.
   */
  public final void onItemSelected(int key) {
  }

  private void buildStage() {
    /* create menu */
    try {
      stage = ControlLayout.create(1, new int[] {30, 40, 30}, new int[] {-1}, 128, 160,
                                   (byte) 0,
                                   (byte) 0);
      // Registers this state so the layout reports selections to onItemSelected.
      stage.listener = this;

      stage.addTextBox(115, 160, -1, 1, 0, 10, 10, TextConstants.clearScoresConfirm, 0);
    } catch (Exception ex) {

      // Any failure while building the layout is rethrown unchecked with only its message, so init
      // cannot continue with a null stage.
      throw new RuntimeException(ex.getMessage());
    }
  }
}
