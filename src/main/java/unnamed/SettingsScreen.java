package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings screen for game configuration.
 * Allows users to toggle sound, adjust volume level, toggle vibration,
 * and open the clear scores screen. Settings are persisted to the "Settings" record store.
 */
public final class SettingsScreen extends GameState
    implements MenuListener
{

    private ControlLayout menu;
    private StateRecord settings;
    private int soundButtonId;
    private int volumeButtonId;
    private int vibraButtonId;
    private int clearScoresButtonId;
    private int soundStateItemId;
    private int volumeTextItemId;
    private int vibraStateItemId;
    private Image logo;
    private Image background;
    private AnimatedSprite buttonSprite;
    private int wheelAngle;

    
    /**
     * Creates a new SettingsScreen instance.
     *
     * @param id unique identifier for this state in the state machine
     * @param canvas the state machine canvas for rendering
     */
    public SettingsScreen(String id, StateMachineCanvas canvas)
    {
        super(id, canvas);
        volumeButtonId = -1;
        volumeTextItemId = -1;
        try
        {
            // The first run creates the store from the current globals; later runs load record 0
            // and overwrite the globals from it.
            if(!RecordStoreUtil.storeExists("Settings"))
            {
                RecordStoreUtil.ensureStore("Settings");
                settings = new StateRecord(WagonsMIDlet.soundEnabled, WagonsMIDlet.vibraEnabled, WagonsMIDlet.soundVolume);
                RecordStoreUtil.addRecord("Settings", settings);
            } else
            {
                // Instantiates the record class by its full name; any failure in loading or
                // creating becomes a generic RuntimeException.
                settings = (StateRecord)RecordStoreUtil.loadRecords("Settings", Class.forName("unnamed.StateRecord")).elementAt(0);
                WagonsMIDlet.soundEnabled = settings.soundEnabled;
                WagonsMIDlet.vibraEnabled = settings.vibraEnabled;
                WagonsMIDlet.soundVolume = settings.soundVolume;
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("Error occured when reading settings from RMS!");
        }
    }

    
    /**
     * Initializes the settings screen, loading resources and building menu.
     *
     * @param args optional initialization arguments (unused)
     * @return true if initialization succeeded
     */
    public final boolean init(Object args)
    {
        buildMenu();
        logo = (Image)ResourceManager.getInstance().getResource("MENU_LOGO", WagonsMIDlet.menuResourcesPoolID);
        background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttonSprite = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        wheelAngle = 0;
        return true;
    }

    
    /**
     * Unloads settings screen resources and saves settings to persistent storage.
     * Releases music if sound is disabled and persists all settings to RMS.
     */
    public final void unload()
    {
        background = null;
        buttonSprite = null;
        // With sound off, music resources are released when the screen is left.
        if(!WagonsMIDlet.soundEnabled)
            MusicPlayer.releaseAll();
        try
        {
            // Settings are saved on every unload, whether or not anything changed; a write failure
            // is fatal.
            settings.setValues(WagonsMIDlet.soundEnabled, WagonsMIDlet.vibraEnabled, WagonsMIDlet.soundVolume);
            RecordStoreUtil.saveRecord("Settings", settings);
        }
        catch(Exception e)
        {
            throw new RuntimeException((new StringBuffer("Error occured when writing settings to RMS! ")).append(e.toString()).toString());
        }
    }

    
    /**
     * Renders the settings screen including background, logo, buttons, and menu.
     *
     * @param g the graphics context for drawing
     */
    public final void paint(Graphics g)
    {
        if(background != null)
            g.drawImage(background, 0, 0, 20);
        if(logo != null)
            g.drawImage(logo, 0, 0, 20);
        if(buttonSprite != null)
        {
            buttonSprite.drawFrame(g, 1, 158 - buttonSprite.frameHeight, 6);
            buttonSprite.drawFrame(g, 128 - buttonSprite.frameWidth - 1, 158 - buttonSprite.frameHeight, 4);
        }
        menu.paint(g);
    }

    
    /**
     * Updates the selected menu item's effects (selection pulse animation).
     *
     * @param dt time elapsed since last update
     */
    public final void update(int dt)
    {
        // The selected item wobbles sideways by up to 3 pixels, following the sine of wheelAngle
        // in degrees.
        menu.getControl(menu.selectedIndex).layout((3 * MathUtil.sin(wheelAngle)) >> 8, 0, TextRenderer.getInstance());
        // Integer division, so updates with dt below 3 never move the angle forward.
        wheelAngle += dt / 3;
        wheelAngle %= 360;
    }

    
    /**
     * Handles input key press events for menu navigation and settings adjustment.
     * Key -7 returns to main menu. Keys -3 and -4 decrease/increase the volume
     * while the volume item is selected. Other keys are passed to the menu.
     *
     * @param key the key code
     */
    public final void onKeyPressed(int key)
    {
        if(key == -7)
        {
            manager.changeState("StateMainMenu");
            return;
        }
        if(key == -3 && menu.selectedIndex == volumeButtonId)
        {
            WagonsMIDlet.soundVolume--;
            // Volume cycles through 1 to 5 in both directions and maps to a player volume of 20 to
            // 100.
            if(WagonsMIDlet.soundVolume < 1)
                WagonsMIDlet.soundVolume = 5;
            MusicPlayer.setVolume(WagonsMIDlet.soundVolume * 20);
            menu.getControl(volumeTextItemId).text = new StringBuffer((new StringBuffer("")).append(WagonsMIDlet.soundVolume).toString());
            return;
        }
        if(key == -4 && menu.selectedIndex == volumeButtonId)
        {
            WagonsMIDlet.soundVolume++;
            if(WagonsMIDlet.soundVolume > 5)
                WagonsMIDlet.soundVolume = 1;
            MusicPlayer.setVolume(WagonsMIDlet.soundVolume * 20);
            menu.getControl(volumeTextItemId).text = new StringBuffer((new StringBuffer("")).append(WagonsMIDlet.soundVolume).toString());
            return;
        }
        // -6 is treated as -5 so both keys select.
        if(key == -6)
            key = -5;
        // The wobble offset is reset before focus moves so the old item is not left shifted.
        menu.getControl(menu.selectedIndex).layout(0, 0, TextRenderer.getInstance());
        menu.handleKey(key);
    }

    
    /**
     * Handles menu item selection for sound toggle, volume adjust, vibra toggle
     * and clear scores. Updates settings immediately and reflects in UI text.
     *
     * @param id identifier of the selected menu control
     */
    public final void onItemSelected(int id)
    {
        if(id == soundButtonId)
        {
            WagonsMIDlet.soundEnabled = !WagonsMIDlet.soundEnabled;
            if(WagonsMIDlet.soundEnabled)
            {
                // A zero from getState() leads to loading the menu music; anything else resumes
                // the default track.
                if(MusicPlayer.getState() == 0)
                {
                    System.out.println(":: Loading music");
                    WagonsMIDlet.playMenuMusic();
                } else
                {
                    MusicPlayer.playDefault();
                }
            } else
            {
                MusicPlayer.stopMusic();
            }
            menu.getControl(soundStateItemId).text = WagonsMIDlet.soundEnabled ? TextConstants.xKeyLabel : TextConstants.oKeyLabel;
        } else
        if(id == volumeButtonId)
        {
            WagonsMIDlet.soundVolume++;
            if(WagonsMIDlet.soundVolume > 5)
                WagonsMIDlet.soundVolume = 1;
            MusicPlayer.setVolume(WagonsMIDlet.soundVolume * 20);
            menu.getControl(volumeTextItemId).text = new StringBuffer((new StringBuffer("")).append(WagonsMIDlet.soundVolume).toString());
        } else
        if(id == vibraButtonId)
        {
            WagonsMIDlet.vibraEnabled = !WagonsMIDlet.vibraEnabled;
            menu.getControl(vibraStateItemId).text = WagonsMIDlet.vibraEnabled ? TextConstants.xKeyLabel : TextConstants.oKeyLabel;
        } else
        if(id == clearScoresButtonId)
            manager.changeState("StateClearScores");
    }

    
    /**
     * Builds the menu control layout with setting options and their state indicators.
     * Includes sound toggle, volume adjuster, vibra toggle, and clear scores button.
     */
    private void buildMenu()
    {
        try
        {
            // Two columns of buttons: labels in column 4 take focus, state indicators in column 2
            // get -1 and only show values.
            menu = ControlLayout.create(7, new int[] {
                18, 10, 10, 10, 5, 33
            }, new int[] {
                25, 20, 10, 30, 15
            }, 128, 160, (byte)0, (byte)0);
            menu.listener = this;
            soundButtonId = menu.addImageButton(4, 0, 1, 1, null, TextConstants.soundLabel);
            volumeButtonId = menu.addImageButton(4, 1, 2, 1, null, TextConstants.volumeLabel);
            vibraButtonId = menu.addImageButton(4, 2, 3, 1, null, TextConstants.vibraLabel);
            clearScoresButtonId = menu.addImageButton(4, 3, 4, 2, null, TextConstants.clearScoresLabel);
            soundStateItemId = menu.addImageButton(2, -1, 1, 4, null, WagonsMIDlet.soundEnabled ? TextConstants.xKeyLabel : TextConstants.oKeyLabel);
            volumeTextItemId = menu.addImageButton(2, -1, 2, 4, null, new StringBuffer((new StringBuffer("")).append(WagonsMIDlet.soundVolume).toString()));
            vibraStateItemId = menu.addImageButton(2, -1, 3, 4, null, WagonsMIDlet.vibraEnabled ? TextConstants.xKeyLabel : TextConstants.oKeyLabel);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
}
