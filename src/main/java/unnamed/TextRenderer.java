/*
 * Draws text with a monospaced bitmap font stored as sprite frames, one frame per character. It is
 * a singleton: the font pool id must be set before the first getInstance, and a custom character
 * set only before that. The constructor selects the first resource named FONT_ in the pool and
 * maps each character to its frame index. drawWrappedText breaks text into a reused line buffer,
 * counts the lines and can draw a centred or left-aligned window of them. wrapText runs that same
 * pass without drawing.
 */
package unnamed;

import application.WagonsMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private static TextRenderer instance;
    /**
     * -1 means the pool id is unset, which getInstance refuses.
     */
    private static short fontPoolId = (short) -1;
    private static char[] charMap;
    private int charWidth;
    public int lineHeight;
    private AnimatedSprite currentFont;
    private int fontExtraX;
    private int fontExtraY;
    private StringBuffer lineBuffer;
    private CharHashtable charIndex;

    private TextRenderer() {
        String key;
        ResourceManager resourceManager = ResourceManager.getInstance();

        Enumeration keys = resourceManager.getPoolKeys(fontPoolId);
        // Stops at the first pool key starting with FONT_ (any case), since setFontByName then
        // sets currentFont.
        do {
            key = (String) keys.nextElement();
            if (key.regionMatches(true, 0, "FONT_", 0, 5))
                setFontByName(key);
        } while ((keys.hasMoreElements()) && (currentFont == null));

        // charIndex is built once from charMap, so a later change to charMap has no effect on a
        // live instance.
        charIndex = new CharHashtable(charMap.length);
        for (int i = 0; i < charMap.length; i++) {
            charIndex.put( charMap[i], i );
        }

        lineBuffer = new StringBuffer();
    }

    public static void setResourcesPoolId(short id) {
        fontPoolId = id;
    }

    public static void setCharMap(char[] charSet) {
        if (instance != null) {
            throw new RuntimeException(
                    "You only can invoke TextRenderer.setResourcesPoolId() before first use of TextRender!");
        }
        charMap = charSet;
    }

    /**
     * Synchronized so that two first calls cannot create two instances.
     */
    public static synchronized TextRenderer getInstance() {
        if (fontPoolId == -1) {
            throw new RuntimeException(
                    "You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time.");
        }
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }

    public final int textWidth(int charNumber) {
        return charWidth * charNumber;
    }

    public final int textHeight(int lineNumber) {
        return lineHeight * lineNumber;
    }

    public static AnimatedSprite loadFont(String fontName) {
        AnimatedSprite font = null;
        ResourceManager resourceManager = ResourceManager.getInstance();
        font = (AnimatedSprite) resourceManager.getResource(fontName, fontPoolId);
        return font;
    }

    public final void setFont(AnimatedSprite font) {
        if (font == null) {
            throw new RuntimeException("TextRenderer couldn't set font to <reference> : " + font);
        }
        currentFont = font;
        updateMetrics();
    }

    public final void setFontByName(String fontName) {
        AnimatedSprite font =
                (AnimatedSprite)ResourceManager.getInstance().getResource(fontName, fontPoolId);

        if (font == null) {
                throw new RuntimeException("TextRenderer couldn't change font to : " + fontName);
        }
        currentFont = font;
        updateMetrics();
    }

    public final void drawString(Graphics g, int x, int y, StringBuffer str) {
        for (int i = 0; i < str.length(); i++) {
            // Every character advances by the same charWidth, whatever its glyph.
            currentFont.drawFrame(g, x, y, charIndex.get(str.charAt(i)));
            x += charWidth;
        }
    }

    /**
     * Wraps str into lineBuffer by inserting newlines and returns the line count; skipLines lines
     * are skipped before drawing, and -1 or a null g only measures.
     */
    public final int drawWrappedText(Graphics g, int x, int y, int width, int height, int skipLines,
                                     StringBuffer str, boolean arrangeHorizontally) {
        //calculate no. of chars in w and h
        int rowWidth = width / charWidth; //no. of chars in a row
        int rowCount = height / lineHeight; //no. of rows that fit
        if ((rowWidth == 0) || (rowCount == 0)) //if we are to write even one char
        {
            throw new RuntimeException("TextRenderer cannot render text : " + str.toString());
        }

        int linePos = 0; //where we at?
        int lastSpacePos = 0; //where was the last space
        int nLines = 1; //and how many lines are there?
        int strLen = str.length();
        int wordLength = 0;
        // The shift between a character's index in str and its index in lineBuffer. Dropped spaces
        // lower it and inserted newlines raise it.
        int newlineOffset = 0;

        //reset line buffer
        lineBuffer.setLength(0);

        //start writin' : char by char

        if( strLen > 0 && str.charAt( 0 ) == ' ' )
        {
           lineBuffer.append( ' ' );
        }

        for (int i = 0; i < strLen; i++) {
            char chr = str.charAt(i);

            //check for whitespace
            if (chr == ' ') {
                //a space at the start of a line is dropped
                lastSpacePos = i;
                wordLength = 0;
                if (linePos != 0) {
                    lineBuffer.append(' ');
                } else {
                    // linePos-- cancels the linePos++ further on, so a dropped leading space takes
                    // no column.
                    newlineOffset--;
                    linePos--;
                }
            } else if (chr == '\n') {
                lineBuffer.append('\n');
                wordLength = 0;
                lastSpacePos = i + 1;
                // -1 becomes 0 after the increment at the end of the step, so the next line starts
                // empty.
                linePos = -1;
                nLines++;
                //strip trailing spaces before the newline
                for (; ((i + newlineOffset - 1 > 0) && (lineBuffer.charAt(i + newlineOffset - 1) == ' ')); newlineOffset--) {
                    lineBuffer.deleteCharAt(i + newlineOffset - 1);
                }
            } else {
                lineBuffer.append(chr);
                wordLength++;
            }

            //we have enough chars?
            if (linePos >= rowWidth) {
                //strip spaces at the break point
                for (; ((lastSpacePos + newlineOffset > 0) &&
                        (lastSpacePos + newlineOffset < lineBuffer.length()) &&
                        (lineBuffer.charAt(lastSpacePos + newlineOffset) == ' ')); newlineOffset--) {
                    lineBuffer.deleteCharAt(lastSpacePos + newlineOffset);
                }

                if (wordLength >= rowWidth) {
                    lineBuffer.insert(i + newlineOffset, '\n');
                    linePos = wordLength - rowWidth; //there're this many characters on the next line as well
                    wordLength -= rowWidth;
                } else {
                    lineBuffer.insert(lastSpacePos + newlineOffset + 1, '\n');
                    linePos = wordLength; //there's at least this word left on the line
                }
                newlineOffset++;
                lastSpacePos = i + newlineOffset + 1;
                nLines++; //line count incresed
            } else {
                linePos++; //another char on the row
            }
        }

        if( skipLines != -1 && g != null )
        {

          //draw the line buffer
          int origX = x;

          int strLen2 = lineBuffer.length();
          int bufferPos = 0;
          //skip the first skipLines lines
          for( ; skipLines > 0 && bufferPos < strLen2; bufferPos++ )
          {
            if( lineBuffer.charAt( bufferPos ) == '\n' )
            {
               skipLines--;
            }
          }

          if( arrangeHorizontally )
          {
             //center text
             //count chars in this line
             int nChars = 0;
             // Counts the first line's characters for centring, then rewinds bufferPos. For
             // example, width 100 with 5 characters of 8 starts x at (100 - 40) >> 1 = 30.
             for( ; bufferPos < strLen2 && lineBuffer.charAt( bufferPos ) != '\n'; bufferPos++ )
             {
                nChars++;
             }

             bufferPos -= nChars;

             x += ( width - textWidth( nChars ) ) >> 1;

             // rowCount stops drawing once the lines that fit into height are used up.
             for( ; bufferPos < strLen2 && rowCount > 0; bufferPos++ )
             {
                char chr = lineBuffer.charAt( bufferPos );
                if (chr == '\n') {
                    nChars = 0;
                    for (int i = bufferPos + 1; i < strLen2; i++) {
                        if (lineBuffer.charAt(i) == '\n') {
                            break;
                        }
                        nChars++;
                    }

                    x = origX + (( width - textWidth( nChars ) ) >> 1);

                    y += lineHeight;
                    rowCount--;
                } else {
                    currentFont.drawFrame(g, x, y, charIndex.get(chr));
                    x += charWidth;
                }
            }
          }
          else
          {
            for( int i = bufferPos; i < strLen2 && rowCount > 0; i++ )
            {
               //draw char
               char chr = lineBuffer.charAt( i );

               if( chr == '\n' )
               {
                  x = origX;
                  y += lineHeight;
                  rowCount--;
               }
               else
               {
                  currentFont.drawFrame(g, x, y, charIndex.get(chr));
                  x += charWidth;
               }
            }

          }
       }


        // The count covers all wrapped lines, whatever skipLines or height allow to be drawn.
        return nLines;
    }

    public final void drawMultilineString(Graphics g, int x, int y, StringBuffer str) {
        int initX = x;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n') {
                x = initX;
                y += lineHeight;
            } else {
                currentFont.drawFrame(g, x, y, charIndex.get(c));
                x += charWidth;
            }
        }
    }

    public final int wrapText(int width, int height, StringBuffer str, boolean arrangeHorizontally) {
        // Measuring pass only: a null g and skipLines -1 skip all drawing.
        return drawWrappedText(null, 0, 0, width, height, -1, str, arrangeHorizontally);
    }

    private void updateMetrics() {
        // Metrics are recomputed on every font change, because all widths and line heights come
        // from these two fields.
        charWidth = currentFont.frameWidth + fontExtraX;
        lineHeight = currentFont.frameHeight + fontExtraY;
    }

    static {
        // The static initializer runs before any instance exists, so the default character set is
        // the application's language characters.
        charMap = WagonsMIDlet.languageCharacters;
    }
}
