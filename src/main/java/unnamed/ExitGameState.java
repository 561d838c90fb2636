package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Quit confirmation: the left soft key ends the MIDlet, the right one goes back to the main menu.
 */
public class ExitGameState extends GameState implements MenuListener {

  private ControlLayout stage;
  /**
   * Read only when the stage is first built, so a subclass must set it before the first init.
   */
  protected StringBuffer prompt = TextConstants.quitConfirm;
  private Image menuBackground;
  private AnimatedSprite menuButtons;

  public ExitGameState(String s, StateMachineCanvas canvas) {
    super(s, canvas);
  }

  public boolean init(Object obj) {
    if (stage == null) {
      stage = ControlLayout.create(1, new int[] {30, 40, 30}, new int[] {-1}, 128, 160, (byte) 0,
                                   (byte) 0);
      stage.listener = this;
      stage.addTextBox(115, 160, -1, 1, 0, 10, 10, prompt, 0);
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
    // Only the images are dropped; the stage and its prompt stay for the next init.
    menuBackground = null;
    menuButtons = null;
  }

  public final void paint(Graphics g) {
    if (menuBackground != null) {
      g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (menuButtons != null) {
      menuButtons.drawFrame(g, 1, 158 - menuButtons.frameHeight, 2);
      menuButtons.drawFrame(g, 128 - menuButtons.frameWidth - 1, 158 - menuButtons.frameHeight,
                    3);
    }
    // paint needs init to have run, since stage is not checked for null.
    stage.paint(g);
  }

  /**
   * Other keys are ignored; nothing is passed to the stage.
   */
  public final void onKeyPressed(int key) {
    if (key == -6) {
      confirm();
    } else if (key == -7) {
      manager.changeState("StateMainMenu");
    }
  }

  /**
   * Selections have no effect; only the soft keys act.
   */
  public final void onItemSelected(int id) {
  }

  /**
   * Ends the MIDlet from a thread of its own: stopping waits for the frame loop, whose frame waits
   * for the key handler's thread to paint it.
   */
  protected void confirm() {
    new Thread() {
      public void run() {
        MIDletTemplate.midlet.destroyApp(true);
      }
    }.start();
  }
}
