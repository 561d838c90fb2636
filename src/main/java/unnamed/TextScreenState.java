/*
 * Shows a full-screen text page: background, logo, a button sprite and one scroll box filled from
 * getText, with arrow sprites above and below it. Up and down keys move the scroll box's first
 * visible line and switch arrow frames to show whether it can still scroll each way. Other keys
 * pass to the layout. The layout is built on the first init and reused, with its scroll position
 * reset on each init. unload drops only the images and sprites.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Text screen (credits, story, controls), shown as full screen background and logo with a
 * scrollable text box on top.
 */
public class TextScreenState extends GameState implements MenuListener
{
    private ControlLayout menu;
    private int textBoxId;

    private Image logoImage;
    private Image backgroundImage;
    private AnimatedSprite buttonsSprite;
    private AnimatedSprite scrollUpSprite;

    private byte scrollUpFrame;
    private byte scrollDownFrame;

    public TextScreenState(String name, StateMachineCanvas canvas)
    {
        super(name, canvas);
    }

    public final boolean init(Object args)
    {
        if (menu == null)
        {
            createMenu();
        }

        // Each entry starts the text at its first line.
        menu.getControl(textBoxId).scrollLine = 0;

        logoImage = (Image)ResourceManager.getInstance().getResource("MENU_LOGO", WagonsMIDlet.menuResourcesPoolID);
        backgroundImage = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttonsSprite = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        scrollUpSprite = (AnimatedSprite)ResourceManager.getInstance().getResource("SCROLL_UP", WagonsMIDlet.menuResourcesPoolID);

        // Frame 0 marks an arrow that cannot scroll further that way; frame 1 marks one that can.
        scrollUpFrame = 0;
        scrollDownFrame = 1;

        return true;
    }

    public final void unload()
    {
        backgroundImage = null;
        buttonsSprite = null;
        logoImage = null;
        scrollUpSprite = null;
    }

    public final void paint(Graphics g)
    {
        // Draw background and logo
        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Draw background and logo
        if (logoImage != null)
        {
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (buttonsSprite != null)
        {
            // Frame 4 is drawn in the bottom-right corner of the 128x160 screen, 1 px in from the
            // right and ending at y 158.
            buttonsSprite.drawFrame(g, 128 - buttonsSprite.frameWidth - 1, 158 - buttonsSprite.frameHeight, 4);
        }

        menu.paint(g);

        // Both arrows are centred on x 64; the down arrow reuses the up sprite drawn with
        // transform 1.
        scrollUpSprite.drawFrame(g, 64 - (scrollUpSprite.frameWidth >> 1), 18, scrollUpFrame);
        scrollUpSprite.drawFrameTransformed(g, 64 - (scrollUpSprite.frameWidth >> 1), 128, scrollDownFrame, 1);
    }

    public final void onKeyPressed(int keyCode)
    {
        // Key -7 switches to the state named by getStateName.
        if (keyCode == -7)
        {
            manager.changeState(getStateName());
        }
        else if (keyCode == -7)
        {
            MIDletTemplate.midlet.destroyApp(true);
        }
        else if (keyCode == -1)
        {
            menu.getControl(textBoxId).scrollLine--;

            if (menu.getControl(textBoxId).scrollLine <= 0)
            {
                scrollUpFrame = 0;
            }
            else
            {
                scrollUpFrame = 1;
            }

            scrollDownFrame = 1;
        }
        else if (keyCode == -2)
        {
            menu.getControl(textBoxId).scrollLine++;

            // The down arrow goes to frame 0 once the last page is reached. For example, 12 lines
            // with 5 visible reach it at scrollLine 7.
            if (menu.getControl(textBoxId).scrollLine >= menu.getControl(textBoxId).lineCount - menu.getControl(textBoxId).visibleLines)
            {
                scrollDownFrame = 0;
            }
            else
            {
                scrollDownFrame = 1;
            }

            scrollUpFrame = 1;
        }
        else
        {
            // Pass key event to controls
            menu.handleKey(keyCode);
        }
    }

    public final void onItemSelected(int id)
    {
    }

    /**
     * Whatever this returns becomes the scroll box text when the layout is first built.
     */
    public StringBuffer getText()
    {
        return null;
    }

    public String getStateName()
    {
        return "StateMainMenu";
    }

    private void createMenu()
    {
        try
        {
            // Create layout for options
            menu = ControlLayout.create(1, new int[] { 20, 50, 20 }, new int[] { -1 }, 128, 160, (byte)0, ControlLayout.MODE_VERTICAL);
            menu.listener = this;

            // Group -1 keeps the box out of the initial selection and out of focus wrapping. Flags
            // 10 top-aligns it in the middle row and centres it on x 64, and flags2 bit 2 is
            // passed to the wrapper.
            textBoxId = menu.addScrollBox(121, 80, -1, 1, 0, 10, 10, getText(), 0);
            menu.setControlFonts(textBoxId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            // The box is rewrapped after the fonts change, because setControlFonts makes
            // FONT_SMALL current and the line count depends on it.
            menu.updateScrollBox(textBoxId);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
