package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Arranges controls on a grid of row and column offsets computed once in the constructor. Controls
 * are added in order up to the declared count.
 */
public final class ControlLayout
{
    public UiElement[] controls;
    public int offsetX;
    public int offsetY;
    public MenuListener listener;
    public byte id;

    /**
     * Starts at -1 because addControl increments it before use, so the first control gets ID 0.
     */
    private byte controlCount = -1;

    private int[] columnOffsets; // Contains col start position (x)
    private int[] rowOffsets; // Contains row start position (y)

    public static byte idCounter = -1; // Controls layout ID's

    public static final byte MODE_VERTICAL = 0x00;

    private byte mode;

    // Current selected control
    public int selectedIndex = -1;
    private TextRenderer font;
    private int width;
    private int height;

    /**
     * The sizeUnit parameter selects the unit for sizes: 0 means percent of width or height,
     * anything else means pixels. Sizes of 0 or less share the space left over.
     */
    private ControlLayout(byte id, int controlCount, int[] rows, int[] columns, int width, int height, byte sizeUnit, byte mode)
    {
        offsetX = offsetY = 0;

        font = TextRenderer.getInstance();

        this.id = id;
        controls = new UiElement[controlCount];

        rowOffsets = new int[rows.length];
        columnOffsets = new int[columns.length];
        this.mode = mode;

        this.width = width;
        this.height = height;

        int usedHeight = 0;
        int autoRows = 0;
        int autoHeight = 0;

        // Are rows given as percent value of unit value
        for (int i = 0; i < rows.length; i++)
        {
            if (sizeUnit == 0 && rows[i] > 100)
            {
                throw new RuntimeException("Bad percent: " + rows[i]);
            }

            // On this first pass rowOffsets holds sizes. They are turned into start positions
            // below.
            if (rows[i] > 0)
            {
                rowOffsets[i] = (sizeUnit == 0) ? ((height * rows[i]) / 100) : rows[i];
                usedHeight += rowOffsets[i];
            }
            else
            {
                // Mark this row as having no specified size
                autoRows++;
            }
        }

        // Once that all explicitly states have been processed, deal with auto fill
        if (autoRows > 0)
        {
            // Share the remaining space
            autoHeight = (height - usedHeight) / autoRows;
        }

        // Set final position offsets
        int offset = 0;

        for (int i = 0; i < rows.length; i++)
        {
            if (rows[i] > 0)
            {
                int p = rowOffsets[i];
                rowOffsets[i] = offset;
                offset += p;
            }
            else
            {
                rowOffsets[i] = offset;
                offset += autoHeight;
            }
        }

        // Check maybe last position/height is fully used
        rowOffsets[rowOffsets.length - 1] += (height - offset);

        // Do same with colums
        // Set column offsets
        offset = usedHeight = 0;
        autoRows = 0;
        autoHeight = 0;

        // Are columns given as percent value of unit value
        for (int i = 0; i < columns.length; i++)
        {
            if (sizeUnit == 0 && columns[i] > 100)
            {
                throw new RuntimeException("Bad percent: " + columns[i]);
            }

            if (columns[i] > 0)
            {
                columnOffsets[i] = (sizeUnit == 0) ? ((width * columns[i]) / 100) : columns[i];

                usedHeight += columnOffsets[i];
            }
            else
            {
                // Mark this column as having no specified size
                autoRows++;
            }
        }

        // Once that all explicitly states have been processed, deal with auto fill
        if (autoRows > 0)
        {
            // Share the remaining space
            autoHeight = (width - usedHeight) / autoRows;
        }

        // Set final position offsets
        offset = 0;

        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i] > 0)
            {
                int p = columnOffsets[i];
                columnOffsets[i] = offset;
                offset += p;
            }
            else
            {
                columnOffsets[i] = offset;
                offset += autoHeight;
            }
        }

        columnOffsets[columnOffsets.length - 1] += (width - offset);
    }

    public static ControlLayout create(int controls, int[] rows, int[] columns, int width, int height, byte sizeUnit, byte mode)
    {
        // Each layout gets its own ID
        ControlLayout.idCounter++;
        return new ControlLayout(ControlLayout.idCounter, controls, rows, columns, width, height, sizeUnit, mode);
    }

    public final int addControl(int type, int posX, int posY, int group, int row, int column, int flags, int flags2, AnimatedSprite sprite, StringBuffer text, int index, int margin)
    {
        controlCount++;

        // The controls array is sized once, so adding more than the declared count throws.
        if (controlCount >= controls.length)
        {
            throw new RuntimeException("More controls added the declared!!");
        }

        // Add new control with unique ID
        UiElement control = new UiElement();
        control.type = type;
        control.group = group;
        control.textFlags = flags2;
        control.sprite = sprite;
        control.text = text;
        control.visible = true;
        control.state = ControlLayout.IDLE;

        control.index = index;

        // For text and scroll boxes, width and height hold the wrap area passed as x and y.
        control.width = posX; // Initial position
        control.height = posY;

        // Do layout
        control.alignFlags = 0x00000000;

        // Vertical alignment within the row
        if ((flags & 8) != 0)
        {
            // Flag 8 aligns to the top of the row, 0x10 to its centre and 0x20 to its bottom. The
            // last row uses the layout height as its end.
            control.posY = rowOffsets[row] + margin;
            control.alignFlags = control.alignFlags | Graphics.TOP;
        }
        else if ((flags & 0x10) != 0)
        {
            control.posY = rowOffsets[row] + (((row < rowOffsets.length - 1) ? rowOffsets[row + 1] : height) - rowOffsets[row]) / 2;
            control.alignFlags = control.alignFlags | Graphics.VCENTER;
        }
        else if ((flags & 0x20) != 0)
        {
            control.posY = rowOffsets[row] + (((row < rowOffsets.length - 1) ? rowOffsets[row + 1] : height) - rowOffsets[row]) - margin;
            control.alignFlags = control.alignFlags | Graphics.BOTTOM;
        }

        // Horizontal alignment within the column
        if ((flags & 1) != 0)
        {
            // Flag 1 aligns to the left of the column, 2 to its centre and 4 to its right.
            control.posX = (columnOffsets[column] + margin);
            control.alignFlags = control.alignFlags | Graphics.LEFT;
        }
        else if ((flags & 2) != 0)
        {
            control.posX = columnOffsets[column] + ((((column < columnOffsets.length - 1) ? columnOffsets[column + 1] : width) - columnOffsets[column]) >> 1);
            control.alignFlags = control.alignFlags | Graphics.HCENTER;
        }
        else if ((flags & 4) != 0)
        {
            control.posX = (((column < columnOffsets.length - 1) ? (columnOffsets[column] + (columnOffsets[column + 1] - columnOffsets[column])) : width) - margin);
            control.alignFlags = control.alignFlags | Graphics.RIGHT;
        }

        // Must pass any needed offsets (already stored in layout)
        if (type != ControlLayout.SCROLL_BOX && type != ControlLayout.TEXT_BOX)
        {
            control.layout(offsetX, offsetY, font);
        }

        // Add control
        controls[controlCount] = control;

        // Initial select
        if (group == 0 && selectedIndex < 0)
        {
            selectedIndex = controlCount;

            controls[controlCount].state = ControlLayout.ACTIVE;
        }

        // Initialize text
        setControlFonts(controlCount, "FONT_NORMAL", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");

        return controlCount;
    }

    // Core controls
    public static final int TEXT_BOX = 1;
    public static final int SCROLL_BOX = 6;

    // State
    public static final int IDLE = 0;
    public static final int ACTIVE = 1;
    public static final int LOCKED = 2;

    public final UiElement getControl(int id)
    {
        // Returns null for an out-of-range ID instead of throwing.
        return ((id < 0) || (id >= controls.length)) ? null : controls[id];
    }

    public final void handleKey(int key)
    {
        // Fire or left soft key
        if (key == -5 || key == -6)
        {
            // Push?
            if (selectedIndex >= 0)
            {
                controls[selectedIndex].state = ControlLayout.LOCKED;
            }

            if (listener != null)
            {
                // Fire event
                listener.onItemSelected(selectedIndex);
            }
        }
        else
        {
            // Do focus
            int numFind = -1;

            // User pressed some other, check to other buttons was selected
            if (mode == MODE_VERTICAL)
            {
                if (key == -1) // UP
                {
                    numFind = findNextSelectable(selectedIndex, false);
                }
                else if (key == -2) // DOWN
                {
                    numFind = findNextSelectable(selectedIndex, true);
                }
            }
            else
            {
                if (key == -3) // LEFT
                {
                    numFind = findNextSelectable(selectedIndex, false);
                }
                else if (key == -4) // RIGHT
                {
                    numFind = findNextSelectable(selectedIndex, true);
                }
            }

            if (numFind >= 0)
            {
                // Unselect current
                if (selectedIndex >= 0)
                {
                    controls[selectedIndex].state = IDLE;
                }

                // Select new
                controls[numFind].state = ACTIVE;
                selectedIndex = numFind;
            }
        }
    }

    /**
     * Returns the first control in the group just after or just before the current one. At either
     * end it wraps to the lowest or highest group; group -1 is never chosen by the lowest-group
     * search.
     */
    private int findNextSelectable(int current, boolean next)
    {
        // Find next or prev ID of next group, otherwise find group that is next/previous group number,
        // i.e. not only IDX of control, but group number group control belongs to
        int maxGroup = 0;
        int maxGroupIdx = 0;

        int minGroup = 100;
        int minGroupIdx = 0;

        int initGroup = -1;

        initGroup = (current >= 0 && current < controls.length) ? controls[current].group : -1;

        // Find max group index
        for (int i = 0; i < controls.length; i++)
        {
            if (controls[i].group > maxGroup)
            {
                maxGroup = controls[i].group;
                maxGroupIdx = i; // Store ID of control (not group number)
            }

            // Make sure that dummy elements in group -1 are not taken
            if (controls[i].group != -1 && controls[i].group < minGroup)
            {
                minGroup = controls[i].group;
                minGroupIdx = i; // Store ID of control (not group number)
            }

            if (next && (controls[i].group == initGroup + 1 && initGroup >= 0))
            {
                return i;
            }

            // Group 0 has no previous group, so stepping back from it falls through to the wrap
            // below.
            if (!next && initGroup != 0)
            {
                if ((controls[i].group == initGroup - 1 && initGroup >= 0))
                {
                    return i;
                }
            }
        }

        // No selection to start with and no new group
        if (selectedIndex < 0 && initGroup < 0)
        {
            return -1;
        }

        // There is a selection but no neighbouring group, so wrap around
        if (selectedIndex >= 0 && initGroup >= 0)
        {
            // Selection on first one and we pressed previous
            if (!next && initGroup == 0)
            {
                return maxGroupIdx;
            }
            else if (next && initGroup == maxGroup)
            {
                return minGroupIdx;
            }

            return minGroupIdx;
        }

        // Without a neighbouring group the result is the lowest group, and index 0 if none was
        // found.
        return minGroupIdx;
    }

    public final int addImageButton(int type, int group, int row, int column, AnimatedSprite sprite, StringBuffer labelKey)
    {
        // Centered horizontally and vertically
        int flags = 18;
        // 18 sets bit 2 (horizontal centre) and bit 0x10 (vertical centre).
        int alignment = 18;

        // Return control ID in layout
        return addControl(type, 0, 0, group, row, column, flags, alignment, sprite, labelKey, 0, 0);
    }

    public final int addTextBox(int x, int y, int group, int row, int column, int flags, int flags2, StringBuffer text, int margin)
    {
        int id = addControl(ControlLayout.TEXT_BOX, x, y, group, row, column, flags, flags2, null, text, 0, margin);

        // Do update of text
        int numLines = 1;

        try
        {
            // Wrap and calculate number of lines
            numLines = font.wrapText(x, y, text, ((flags2 & 2) != 0));
        }
        catch (Exception e)
        {
        	System.out.println("TextBox area is to small to render text!" + e.toString());
        }

        // Init scroller if present as left & center component
        if (numLines < 1)
        {
            numLines = 1;
        }

        // Update position
        controls[id].lineCount = numLines;
        controls[id].layout(offsetX, offsetY, font);

        // Return
        return id;
    }

    public final int addScrollBox(int x, int y, int group, int row, int column, int flags, int flags2, StringBuffer text, int margin)
    {
        int id = addControl(ControlLayout.SCROLL_BOX, x, y, group, row, column, flags, flags2, null, text, 0, margin);

        // Do update of text (returns number of lines to render, i.e.
        int numLines = 1;

        try
        {
            // Wrap and calculate number of lines
            numLines = font.wrapText(x, y, text, ((flags2 & 2) != 0));
        }
        catch (Exception e)
        {
        	System.out.println("ScrollBox area is to small to render text!" + e.toString());
        }

        // Init scroller if present as left & center component
        if (numLines < 1)
        {
            numLines = 1;
        }

        // Get number of lines
        controls[id].lineCount = numLines;

        // How many lines can be displayed on window
        controls[id].visibleLines = y / font.lineHeight;

        // Initially not drawn from first line
        controls[id].scrollLine = 0;

        // Update position
        controls[id].layout(offsetX, offsetY, font);

        // Return
        return id;
    }

    /**
     * Wraps the text again using the stored area and resets the scroll to the top. Any other
     * control type is ignored.
     */
    public final void updateScrollBox(int controlID)
    {
        if (controls[controlID].type == ControlLayout.SCROLL_BOX)
        {
            // Do update of text (returns number of lines to render, i.e.
            int numLines = 1;

            try
            {
                // Wrap and calculate number of lines
                numLines = font.wrapText(controls[controlID].width, controls[controlID].height, controls[controlID].text, ((controls[controlID].textFlags & 2) != 0));
            }
            catch (Exception e)
            {
            	System.out.println("ScrollBox area is to small to render text!" + e.toString());
            }

            // Init scroller if present as left & center component
            if (numLines < 1)
            {
                numLines = 1;
            }

            // Get number of lines
            controls[controlID].lineCount = numLines;

            // How many lines can be displayed on window
            controls[controlID].visibleLines = controls[controlID].height / font.lineHeight;

            // Initially not drawn from first line
            controls[controlID].scrollLine = 0;

            // Update position
            controls[controlID].layout(offsetX, offsetY, font);
        }
    }

    /**
     * Every declared slot must be filled before painting, or this throws.
     */
    public final void paint(Graphics g)
    {
        // Paint all these
        for (int i = 0; i < controls.length; i++)
        {
            if (controls[i] == null)
            {
                throw new RuntimeException("More controls declared then added! Added: " + i + ", declared: " + controls.length);
            }

            controls[i].paint(g, font);
        }
    }

    public final void setControlFonts(int controlID, String normalFont, String highlightedFont, String pressedFont)
    {
        if (controlID < controls.length && controlID >= 0 && controls[controlID] != null)
        {
            controls[controlID].normalFont = TextRenderer.loadFont(normalFont);
            controls[controlID].highlightedFont = TextRenderer.loadFont(highlightedFont);
            controls[controlID].pressedFont = TextRenderer.loadFont(pressedFont);

            // Makes the normal font current on the shared renderer so layout measures with it.
            TextRenderer.getInstance().setFont(controls[controlID].normalFont);

            // Update position
            controls[controlID].layout(offsetX, offsetY, font);
        }
        else
        {
            throw new RuntimeException("There is no control with ID " + controlID);
        }
    }
}
