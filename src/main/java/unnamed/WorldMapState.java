/*
 * Game state for the world map: it shows the map, the current episode's two title lines, a
 * blinking cross on that episode's button, and a black curtain that opens from both edges. init
 * takes the episode as LevelSelectState.currentLevel divided by LEVELS_PER_EPISODE and loads the
 * images. update advances the curtain and blink timers, and paint draws from those fields. A
 * select key leaves for level selection or for loading.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapState extends GameState {

    /**
     * Holds one x, y pair per episode, read at buttonIndex * 2 and buttonIndex * 2 + 1.
     */
    public static final short[] buttonPositions = new short[]{20, 55, 105, 70, 45, 120};
    private int curtain;
    private String levelName;
    private byte buttonIndex;
    private AnimatedSprite buttonSprites;
    private Image mapImage;
    private Image crossImage;
    private short blinkTimer;
    private boolean blinkOn;
    private StringBuffer titleText;
    private StringBuffer subtitleText;

    public WorldMapState(String name, StateMachineCanvas canvas) {
        super(name, canvas);
    }

    @Override
    public final boolean init(Object data) {
        this.levelName = data != null ? (String) data : null;
        this.buttonIndex = (byte) (LevelSelectState.currentLevel / WagonsMIDlet.LEVELS_PER_EPISODE);

        this.buttonSprites = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        try {
            this.mapImage = Image.createImage("/worldmap.jpg");
            this.crossImage = Image.createImage("/cross.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 64 is half the 128-pixel width painted, so the two bars start out covering the screen.
        this.curtain = 64;
        this.blinkTimer = 0;
        this.blinkOn = false;

        TextRenderer.getInstance().setFontByName("FONT_SMALL");

        switch (LevelSelectState.currentLevel / WagonsMIDlet.LEVELS_PER_EPISODE) {
            case 0:
                this.titleText = TextConstants.titleLine1;
                this.subtitleText = TextConstants.titleLine2;
                break;
            case 1:
                this.titleText = TextConstants.titleLine3;
                this.subtitleText = TextConstants.titleLine4;
                break;
            case 2:
                this.titleText = TextConstants.titleLine5;
                this.subtitleText = TextConstants.titleLine6;
                break;
            // Other episodes keep whatever title buffers the fields already hold.
            default:
                break;
        }

        return true;
    }

    @Override
    public final void unload() {
        this.buttonSprites = null;
        this.mapImage = null;
        this.crossImage = null;
        System.gc();
    }

    @Override
    public final void update(int delta) {
        if (this.curtain > 0) {
            // For example, delta 100 opens 12 pixels per update, so the curtain clears in six
            // updates.
            this.curtain -= delta >> 3;
            if (this.curtain < 0) {
                this.curtain = 0;
            }
        }

        this.blinkTimer += delta;
        // The blink toggles each time more than 250 of accumulated delta has built up.
        if (this.blinkTimer > 250) {
            this.blinkTimer = 0;
            this.blinkOn = !this.blinkOn;
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.mapImage != null) {
            g.drawImage(this.mapImage, 0, 0, 0);
        }

        // Subtraction binds before the shift, so the x position is (128 - width) / 2, which
        // centres the text.
        TextRenderer.getInstance().drawString(g, 128 - TextRenderer.getInstance().textWidth(this.titleText.length()) >> 1, 1, this.titleText);
        TextRenderer.getInstance().drawString(g, 128 - TextRenderer.getInstance().textWidth(this.subtitleText.length()) >> 1, 3 + TextRenderer.getInstance().textHeight(1), this.subtitleText);

        if (this.buttonSprites != null) {
            this.buttonSprites.drawFrame(g, 1, 158 - this.buttonSprites.frameHeight, 7);
        }

        // The cross is centred on the button point and drawn only during the off phase of the
        // blink.
        if (!this.blinkOn) {
            g.drawImage(this.crossImage,
                    buttonPositions[this.buttonIndex * 2] - (this.crossImage.getWidth() >> 1),
                    buttonPositions[this.buttonIndex * 2 + 1] - (this.crossImage.getHeight() >> 1),
                    0);
        }

        if (this.curtain != 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.curtain, 160);
            g.fillRect(128 - this.curtain, 0, this.curtain, 160);
        }
    }

    public final void onKeyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -5) {
            // Without a level name the state returns to level selection; otherwise it passes the
            // name to the loading state.
            if (this.levelName == null) {
                this.manager.changeState("StateSelectLevel");
            } else {
                this.manager.changeState("StateLoading", this.levelName);
            }
        }
    }
}
