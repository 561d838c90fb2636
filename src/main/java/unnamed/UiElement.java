package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One control of a ControlLayout: a text drawn in the font of its state, anchored at posX, posY by
 * alignFlags (Graphics anchor bits). Text and scroll boxes wrap their text in width x height.
 */
public final class UiElement {

    public int type;
    public int group;
    public int state;
    public StringBuffer text;
    public int textFlags;
    public AnimatedSprite sprite;
    public boolean visible;
    public int index;
    public int width;
    public int height;
    public int posX;
    public int posY;
    public int alignFlags;
    public int lineCount;
    public int visibleLines;
    public int scrollLine;
    public AnimatedSprite normalFont;
    public AnimatedSprite highlightedFont;
    public AnimatedSprite pressedFont;

    // Top left corner of the text, found by layout
    private int drawX;
    private int drawY;

    private boolean isBox() {
        return type == ControlLayout.TEXT_BOX || type == ControlLayout.SCROLL_BOX;
    }

    /**
     * Places the text block by its anchor, shifted by dx, dy (the sway of a selected item).
     */
    public final void layout(int dx, int dy, TextRenderer r) {
        if (normalFont != null) {
            r.setFont(normalFont);
        }
        // Boxes use their fixed width; other controls measure their text by its character count.
        int w = isBox() ? width : r.textWidth(text.length());
        // Text box: all lines; scroll box: at most visibleLines, so 30 lines with 8 visible gives
        // 8; else one line.
        int h = r.textHeight(type == ControlLayout.TEXT_BOX ? lineCount
                : type == ControlLayout.SCROLL_BOX ? Math.min(lineCount, visibleLines) : 1);
        drawX = posX + dx;
        drawY = posY + dy;
        // HCENTER wins over RIGHT; with neither, posX is the left edge. Centring 40 wide at 64
        // gives 44.
        if ((alignFlags & Graphics.HCENTER) != 0) {
            drawX -= w >> 1;
        } else if ((alignFlags & Graphics.RIGHT) != 0) {
            drawX -= w;
        }
        // VCENTER wins over BOTTOM; with neither, posY is the top.
        if ((alignFlags & Graphics.VCENTER) != 0) {
            drawY -= h >> 1;
        } else if ((alignFlags & Graphics.BOTTOM) != 0) {
            drawY -= h;
        }
    }

    public final void paint(Graphics g, TextRenderer r) {
        if (!visible || text == null) {
            return;
        }
        // A state without its own font keeps the renderer's current font.
        AnimatedSprite font = state == ControlLayout.ACTIVE ? highlightedFont
                : state == ControlLayout.LOCKED ? pressedFont : normalFont;
        if (font != null) {
            r.setFont(font);
        }
        if (isBox()) {
            r.drawWrappedText(g, drawX, drawY, width, height, scrollLine, text, (textFlags & 2) != 0);
        } else {
            r.drawString(g, drawX, drawY, text);
        }
    }
}
