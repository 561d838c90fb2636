/*
 * Pause screen: a dark red band with a label that sways sideways, plus two soft-key button frames.
 * update advances the sway phase each tick, and paint reads it. Leaving by either exit clears the
 * global pause flag before the state changes.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;

public final class PauseState extends GameState {

  private int animPhase;

  private AnimatedSprite menuButtons;

  public PauseState(String s, StateMachineCanvas canvas) {
    super(s, canvas);
  }

  public final boolean init(Object obj) {
    animPhase = 0;

    menuButtons =
        (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS",
                                                                   WagonsMIDlet.immediateResourcesPoolID);
    return true;
  }

  public final void update(int ticks) {
    // The phase grows by 64 per tick and wraps at 90 * 1024 = 92160. Shifted by 8, that gives sine
    // angles 0..359, so one full sway takes 1440 ticks.
    animPhase += ticks << 6;

    if (animPhase >= 90 * 1024) { //when it overflows
      animPhase -= 90 * 1024;
    }
  }

  public final void unload() {
    menuButtons = null;
  }

  public final void paint(Graphics g) {
    TextRenderer.getInstance().setFontByName("FONT_SMALL");

    // The label is centred using the width of six characters from the monospaced font.
    int paused_width = TextRenderer.getInstance().textWidth(6);

    int pausedRectHeight = TextRenderer.getInstance().textHeight(1) << 1;
    // 160 << 16 is 0xA00000, a dark red. The band is two text lines tall and ends at y 80.
    g.setColor(160 << 16);
    g.fillRect(0, 80 - pausedRectHeight, 128, pausedRectHeight);

    // the label sways sideways with the animation phase
    TextRenderer.getInstance().drawString(g, ((128 - paused_width) >> 1)
                                          + ((7 * MathUtil.sin(animPhase >> 8)) >> 8),
                                          80 - pausedRectHeight + (pausedRectHeight >> 2),
                                          TextConstants.pausedLabel);

    if (menuButtons != null) {
      menuButtons.drawFrame(g, 1, 158 - menuButtons.frameHeight, 8);
      menuButtons.drawFrame(g, 128 - menuButtons.frameWidth - 1, 158 - menuButtons.frameHeight,
                    0);
    }
  }

  public final void onKeyPressed(int key) {
    if (key == -7) {
      // Boolean true is passed on to the main menu state; the pause ends with the screen, or the
      // next game would open paused.
      WagonsMIDlet.gamePaused = false;
      manager.changeState("StateMainMenu", new Boolean(true));
      return;
    }
    // Key 35 is the MIDP pound key, which resumes the game just like the left soft key.
    if (key == -6 || key == 35) {
      WagonsMIDlet.gamePaused = false;
      manager.changeState("StateGame");
    }
  }

}
