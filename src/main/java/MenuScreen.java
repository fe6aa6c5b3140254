/*
 * A static toolkit for a MIDP game. It draws text in a bitmap font, shows a scrolling text panel
 * laid out from a markup resource, runs a nested menu driven by a byte table, and keeps a save
 * buffer in a single-record RecordStore. start must run first: readResource needs its canvas, and
 * every text width needs the glyph metrics it loads. initText or initMenu then fill the layout
 * fields that paintText or paintMenu read. run and runMenu loop on the calling thread, reading the
 * pendingKey value that the key handlers set and asking the canvas to repaint. The save buffer is
 * filled forward by writeBytes and read back from its end, so values must be read in the reverse
 * of their write order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
    /**
     * Save buffer; writePos is both the write cursor and the count of bytes still readable from
     * the end.
     */
    static byte[] recordBuffer;
    static int writePos = 0;
    /**
     * One row per branch. A branch row holds its header label index at [1], its item count at [2],
     * its remembered selection at [3] and one target branch per item from [4]. A target row holds
     * its kind at [0], and kinds 1 to 3 use [1] to [3] as label, value and enabled fields.
     */
    static byte[][] menuData;
    /**
     * Seven ints per laid-out row: height, first char, last char, alignment, width, sprite index,
     * and y within the text; row 0 is the title row.
     */
    static int[][] lineLayout;
    /**
     * Per page, the first and last row index; layoutText fills only page 0.
     */
    static int[][] textBlocks;
    static Image backgroundImage;
    static Image spriteImage;
    static Image titleBarImage;
    static GameCanvas canvas = null;
    /**
     * Sprite sheet table: rows 0 and 1 give the source x and y in the sheet, rows 2 and 3 give
     * width and height.
     */
    static byte[][] spriteMeta;
    /**
     * Font table indexed [field][glyph]: sheet x and y (read unsigned), width, height, x offset
     * and y offset.
     */
    static byte[][] glyphMetrics;
    static long frameStartAt;
    static long frameEndAt;
    static String[] menuLabels;
    static int screenWidth;
    static int screenHeight;
    static boolean noScrollbar;
    /**
     * Top visible text row; it never goes above firstLine + 1 because the title row is drawn
     * separately.
     */
    static int currentLine;
    public static int lineGap = 7;
    static int panelWidth;
    static int panelHeight;
    static int topBarHeight;
    static int bottomBarHeight;
    static int panelX;
    static int panelY;
    static int halfPanelWidth;
    static int textX;
    static int textY;
    static int textWidth;
    static int halfTextWidth;
    static int textViewHeight;
    static int textMarginY;
    public static int charSpacing = 1;
    static int rightLabelWidth;
    static int leftLabelWidth;
    static int panelPadLeft;
    static int panelPadRight;
    static int menuWidth;
    static int halfMenuWidth;
    static int menuHeight;
    static int itemHeight;
    static int menuX;
    static int itemY;
    static int menuY;
    static int itemSpacing;
    static int textHeight;
    static byte itemsPerPage;
    static int itemWidth;
    static char[] textChars;
    static int firstLine;
    static int lineCount;
    static int targetLine;
    static long keyTime;
    /**
     * Key sequence state: 0 idle, 1 after '#', 10 to 12 waiting for '5', where the value minus 10
     * indexes creatureFlag.
     */
    static byte keySequence;
    public static Image fontImage;
    static int textColor;
    static int dimColor;
    static int highlightColor;
    static int lineHeight;
    static Image waveImage;
    static int waveX;
    static int textPadding;
    static long lastPaintAt;
    static Image menuBackground;
    /**
     * Number of menu rows that fit in the menu box, computed by loadItemLayout.
     */
    static byte visibleCount;
    /**
     * Index of the item shown in the first visible row.
     */
    static byte visibleStart;
    static byte selectedItem;
    /**
     * Set whenever the menu must repaint its rows; cleared when the slide animation ends.
     */
    static boolean dirty;
    /**
     * Set when a key is released before the loop has read it, so the loop clears the key after one
     * pass.
     */
    static boolean pendingRelease;
    static boolean readOnlyMenu;
    static boolean hatchOddRows;
    static boolean needsRedraw;
    static int lineSpeed;
    /**
     * Frames left in the menu slide animation; 0 means no slide is running.
     */
    static int dialogAnim;
    static int lineDelta;
    static boolean listScrolling;
    /**
     * Pixel shift applied to menu rows during a slide, moved by lineDelta on each frame.
     */
    static int lineOffset;
    static int highlightY;
    static int frameWait = 1;
    static int pendingKey;
    static boolean keyConsumed;
    static boolean autoScrolling;
    static boolean scrolling;
    /**
     * Pixel shift of the text rows; paintText moves it toward 0 by scrollStep on each paint.
     */
    static int scrollOffset;
    static int scrollStep;
    static int scrollTrackHeight;
    /**
     * Height of the scrollbar thumb, from track height squared over total text height, kept
     * between 2 and the track height.
     */
    static int thumbSize;
    static int currentPage;
    static int backgroundColor;
    static byte headerIndex;
    static byte selectedBranch;
    static boolean bottomReached;
    static int maxTextLines = 200;
    static int maxPages = 2;
    static int lineFields = 7;
    static String previewLeft;
    static String previewRight;
    static int previewOffset;
    static int previewSpeed;
    static int previewDx;
    static Image menuTopImage;
    static Image menuBottomImage;
    static int borderColor;
    static int titleBarColor;
    static boolean previewActive;
    static int previewSteps;
    /**
     * Three flags, each set by a completed key sequence in handleKey.
     */
    static boolean[] creatureFlag;
    
    // The record buffer is read back as a stack: values are popped from the end.
    private static byte popByte()
    {
        // An empty buffer yields 0 instead of throwing, so reading past the saved data gives false
        // or zero values.
        if (writePos != 0)
        {
            return recordBuffer[--writePos];
        } else
        {
            return 0;
        }
    }
    
    /**
     * Used to force the sign of scrollStep while keeping its size.
     */
    private static int absInt(int value)
    {
        if (value >= 0)
        {
            return value;
        } else
        {
            return -value;
        }
    }
    
    /**
     * Appends at writePos and returns false, changing nothing, when the bytes don't fit; for
     * example, a 10-byte buffer at writePos 8 rejects 3 bytes.
     */
    public static final boolean writeBytes(byte[] data)
    {
        if (recordBuffer.length - writePos < data.length)
        {
            return false;
        } else
        {
            int end;
            int dataIndex;
            
            // end is fixed before the loop because writePos itself is the loop cursor and moves on
            // each byte.
            for (end = writePos + data.length, dataIndex = 0; writePos < end; writePos++)
            {
                recordBuffer[writePos] = data[dataIndex];
                dataIndex++;
            }
            
            return true;
        }
    }

    /**
     * Pops one byte; any nonzero value reads as true, matching booleanToBytes.
     */
    public static final boolean readBoolean()
    {
        if (popByte() == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Each value goes through intToBytes, so the result is twice the array length and keeps only
     * the low 16 bits of each value.
     */
    public static final byte[] intsToBytes(int[] values)
    {
        byte[] result = new byte[values.length * 2];
        int i = 0;
        int j = 0;
        while (i < values.length)
        {
            byte[] pair = intToBytes(values[i]);
            result[j] = pair[0];
            result[j + 1] = pair[1];
            i++;
            j += 2;
        }
        return result;
    }

    public static final byte[] shortsToBytes(short[] values)
    {
        byte[] result = new byte[values.length * 2];
        int i = 0;
        int j = 0;
        while (i < values.length)
        {
            byte[] pair = shortToBytes(values[i]);
            result[j] = pair[0];
            result[j + 1] = pair[1];
            i++;
            j += 2;
        }
        return result;
    }

    // Little-endian, four bytes.
    public static final byte[] longToBytes(long value)
    {
        // Splits the value by powers of 256 from the top down. For example, 66000 gives byte3 0,
        // byte2 1, byte1 1 and a low byte of 208, which is returned as {208, 1, 1, 0}.
        long byte3 = (int)(value / 16777216L);
        long rest3 = value - byte3 * 16777216L;
        long byte2 = (int)(rest3 / 65536L);
        long rest2 = rest3 - byte2 * 65536L;
        long byte1 = (int)(rest2 / 256L);
        return new byte[] { (byte)(rest2 - byte1 * 256L), (byte)byte1, (byte)byte2, (byte)byte3 };
    }

    // Little-endian, two bytes.
    public static final byte[] intToBytes(int value)
    {
        // Negative values are moved into 0..65535 by adding 65536, so -1 becomes 65535 and encodes
        // as {-1, -1}.
        long unsigned = value >= 0 ? value : 65536 + value;
        int high = (int)(unsigned / 256L);
        return new byte[] { (byte)(unsigned - high * 256), (byte)high };
    }

    /**
     * Same encoding as intToBytes, for a short input.
     */
    public static final byte[] shortToBytes(short value)
    {
        long unsigned = value >= 0 ? value : 65536 + value;
        int high = (int)(unsigned / 256L);
        return new byte[] { (byte)(unsigned - high * 256), (byte)high };
    }

    public static final byte[] booleanToBytes(boolean value)
    {
        return new byte[] { value ? (byte)1 : (byte)0 };
    }

    /**
     * Returns null unless 2 × count bytes remain. The array is filled from its last slot backward
     * because the stack gives the last-written value first, which restores the order intsToBytes
     * wrote.
     */
    public static final int[] readInts(int count)
    {
        if (count * 2 > writePos)
        {
            return null;
        }
        int[] values = new int[count];
        for (int i = count - 1; i >= 0; i--)
        {
            values[i] = readInt16();
        }
        return values;
    }

    /**
     * Adds 65536 to negative values while widening to long.
     */
    private static long unsignedLong(int value)
    {
        if (value >= 0)
        {
            return value;
        } else
        {
            return 65536L + value;
        }
    }

    /**
     * Turns a signed byte into 0..255; for example, -1 becomes 255.
     */
    private static int unsignedByte(byte value)
    {
        if (value >= 0)
        {
            return value;
        } else
        {
            return 256 + value;
        }
    }
    
    /**
     * Pops two bytes with the low byte at the lower address. Results above 32767 are folded to
     * negative, so {255, 255} reads as 65535 and then -1.
     */
    public static final int readInt16()
    {
        if (writePos < 2)
        {
            return 0;
        }
        writePos -= 2;
        int byte1 = unsignedByte(recordBuffer[writePos]);
        int byte2 = unsignedByte(recordBuffer[writePos + 1]);
        int result = byte1 + 256 * byte2;
        if (result > 32767)
        {
            result = result - 65536;
        }
        return result;
    }
    
    /**
     * Returns 0 when fewer than four bytes remain; otherwise rebuilds the value written by
     * longToBytes, so {208, 1, 1, 0} yields 66000.
     */
    public static final long readInt32()
    {
        if (writePos < 4)
        {
            return 0L;
        }
        writePos -= 4;
        return unsignedByte(recordBuffer[writePos]) + 
               unsignedLong(256 * unsignedByte(recordBuffer[writePos + 1])) + 
               65536 * unsignedByte(recordBuffer[writePos + 2]) + 
               16777216 * unsignedByte(recordBuffer[writePos + 3]);
    }

    /**
     * Null when too few bytes remain; fills backward for the same reason as readInts.
     */
    public static final short[] readShorts(int count)
    {
        if (count * 2 > writePos)
        {
            return null;
        } else
        {
            short[] shorts = new short[count];
            for (int i = count - 1; i >= 0; i--)
            {
                shorts[i] = readShort();
            }
            return shorts;
        }
    }
    
    /**
     * The cast to short already wraps the two-byte value into the signed range, so 65535 becomes
     * -1.
     */
    public static final short readShort()
    {
        if (writePos < 2)
        {
            return 0;
        }
        writePos -= 2;
        int byte1 = unsignedByte(recordBuffer[writePos]);
        int byte2 = unsignedByte(recordBuffer[writePos + 1]);
        short result = (short)(byte1 + 256 * byte2);
        if (result > 32767)
        {
            result = (short)(result - 65536);
        }   
        return result;
    }

    // Maps a character (Latin or Cyrillic) to its glyph slot in the font sheet.
    static int charToGlyphIndex(int ch)
    {
        // Codes above 848 are shifted down into the 192..255 range that 1-byte text uses.
        // Lower-case Latin and both Cyrillic ranges then fold onto one upper-case block, and 32 is
        // subtracted. For example, 'a' and 'A' both give 33, and '?' gives 31.
        int c = ch;
        if (ch > 848)
        {
            c = ch - 848;
        }

        if ((c >= 97) & (c <= 122))
        {
            c -= 32;
        } else if ((c >= 192) & (c <= 223))
        {
            c -= 96;
        } else if ((c >= 224) & (c <= 255))
        {
            c -= 128;
        }

        c -= 32;

        // Anything outside the 100 glyph slots falls back to slot 0, the slot of the space
        // character.
        if ((c < 0) | (c >= 100))
        {
            c = 0;
        }

        return c;
    }

    /**
     * Sets up the text panel for paintText and run. The lineHeight used here comes from the glyph
     * metrics that start loads. The background image, sprite sheet and sprite table are kept for
     * drawing.
     */
    public static void initText(String resourceName, int maxLen, int x, int y, int width, int height, boolean ignored, boolean hideScrollbar, boolean compactBars, Image background, Image sprites, byte[][] spriteData, int border, int bgColor, int titleColor)
    {
        backgroundImage = background;
        spriteImage = sprites;
        spriteMeta = spriteData;
        panelPadLeft = 10;
        panelPadRight = 10;
        if (compactBars)
        {
            topBarHeight = 10;
            bottomBarHeight = 10;
        } else
        {
            topBarHeight = 19;
            bottomBarHeight = 1;
        }
        // Narrow panels get smaller side padding; for example, width 120 leaves a text width of
        // 120 - 5 - 8 = 107.
        if (width < 127)
        {
            panelPadLeft = 5;
            panelPadRight = 8;
        }
        // On short panels this overrides the compactBars choice: the title bar is one line plus 7
        // px and the bottom bar is 10 px.
        if (height < 127)
        {
            topBarHeight = lineHeight + 7;
            bottomBarHeight = 10;
        }
        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;
        halfPanelWidth = panelWidth >> 1;
        textX = x + panelPadLeft;
        textY = panelY + topBarHeight;
        textWidth = width - panelPadLeft - panelPadRight;
        textViewHeight = height - topBarHeight - bottomBarHeight;
        halfTextWidth = textWidth >> 1;
        borderColor = border;
        backgroundColor = bgColor;
        titleBarColor = titleColor;
        scrollStep = 0;
        scrollOffset = 0;
        // 13 px at each end of the text view are kept for the scrollbar arrows and dots that
        // paintText draws.
        scrollTrackHeight = textViewHeight - 26;
        scrolling = false;
        bottomReached = false;
        noScrollbar = hideScrollbar;
        // Must come after textWidth and scrollTrackHeight are set, because line wrapping and the
        // thumb size read them.
        layoutText(resourceName, maxLen);
        // Each start of a panel clears the three sequence flags.
        creatureFlag = new boolean[] { false, false, false };

        // Center the rows that fit into the text view vertically.
        int rows = textViewHeight / (lineHeight + lineGap);
        // Example: view height 100, lineHeight 10 and lineGap 7 fit 5 rows, so the margin is (100
        // - 50 - 28) / 2 = 11.
        textMarginY = (textViewHeight - rows * lineHeight - (rows - 1) * lineGap) >> 1;

        // A 60 px strip with a gradient 30 px wide at each edge, drawn on every second column and
        // fading from 255 at i = 0 down to 17 at i = 28. paintText clips one 30 px half into each
        // corner of both bars.
        titleBarImage = Image.createImage(60, topBarHeight + bottomBarHeight);
        Graphics g = titleBarImage.getGraphics();
        g.setColor(864768);
        g.fillRect(0, 0, 60, topBarHeight + bottomBarHeight);
        for (int i = 0; i < 30; i += 2)
        {
            int shade = 255 - i * 255 / 30;
            g.setColor(shade, shade, 0);
            g.drawLine(i, 0, i, topBarHeight + bottomBarHeight);
            g.drawLine(59 - i, 0, 59 - i, topBarHeight + bottomBarHeight);
        }
    }
        
    /**
     * The old buffer reference is dropped before the new allocation. A caught exception, such as a
     * negative size, returns false and leaves recordBuffer null.
     */
    public static final boolean allocBuffer(int size)
    {
        try
        {
            recordBuffer = null;
            recordBuffer = new byte[size];
            writePos = 0;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
        
    /**
     * Sets up the menu drawn by paintMenu and driven by runMenu. measureText and loadItemLayout
     * need glyph metrics, so start must have run first.
     */
    public static void initMenu(byte[][] data, String[] labels, int x, int y, int width, int height, int rowHeight, int rowSpacing, int color1, int color2, int color3, Image topImage, Image bottomImage, boolean readOnly)
    {
        menuData = data;
        menuLabels = labels;
        menuTopImage = topImage;
        menuBottomImage = bottomImage;
        menuX = x;
        itemY = y;
        menuY = y;
        menuWidth = width;
        halfMenuWidth = width >> 1;
        menuHeight = height;
        itemHeight = rowHeight;
        itemSpacing = rowSpacing;
        itemWidth = menuWidth - 4;
        textHeight = rowHeight - 4;

        selectedBranch = 0;
        // The menu opens on the item that branch 0 last remembered in its slot [3].
        selectedItem = menuData[selectedBranch][3];

        readOnlyMenu = readOnly;
        
        // Needs menuHeight, itemHeight, itemSpacing and selectedItem, which are all set above.
        loadItemLayout();

        dirty = true;
        needsRedraw = true;
        textColor = color1;
        dimColor = color2;
        highlightColor = color3;
        // The first label is the left soft-key text and the last label the right one; their widths
        // plus 4 px size the boxes in the bottom corners.
        leftLabelWidth = measureText(menuLabels[0]) + 4;
        rightLabelWidth = measureText(menuLabels[menuLabels.length - 1]) + 4;
        previewLeft = null;
        previewRight = null;

        int slotHeight = rowHeight + rowSpacing;
        lineSpeed = 1;
        dialogAnim = 0;
        lineOffset = 0;
        listScrolling = false;
        // With lineSpeed 1 a slide covers a whole slot in one frame. The zero guard keeps
        // lineDelta nonzero when the slot height is 0.
        lineDelta = slotHeight / lineSpeed;

        if (lineDelta == 0)
        {
            lineDelta = 1;
            lineSpeed = slotHeight;
        }

        previewSpeed = 10;
        previewSteps = 0;
        previewOffset = 0;
        // Example: halfMenuWidth 60 and previewSpeed 10 close the 60 px gap between the label
        // halves at 6 px per frame.
        previewDx = halfMenuWidth / previewSpeed;
        // The parity of menuY is kept so drawMenuItem can line up its hatching with the background
        // lines drawn every 2 px.
        hatchOddRows = (menuY & 1) != 0;

        // Editable menus get a prebuilt background with horizontal lines every 2 px. Read-only
        // menus get a flat fill drawn in paintMenu instead.
        if (!readOnlyMenu)
        {
            menuBackground = Image.createImage(menuWidth, menuHeight);
            Graphics g1 = menuBackground.getGraphics();

            g1.setColor(3165703);
            g1.fillRect(0, 0, menuWidth, menuHeight);

            if (menuTopImage != null)
            {
                // The images are drawn at negative menu offsets, so each lands where it would sit
                // if anchored to the screen.
                g1.drawImage(menuTopImage, -menuX, -menuY, Graphics.TOP | Graphics.LEFT);
            }

            if (menuBottomImage != null)
            {
                g1.drawImage(menuBottomImage, screenWidth - menuX, screenHeight - menuY, Graphics.BOTTOM | Graphics.RIGHT);
            }

            g1.setColor(9023374);
            for (int i = 2; i < menuHeight; i += 2)
            {
                g1.drawLine(2, i, menuWidth, i);
            }

            g1.setColor(textColor);
            g1.drawRect(0, 0, menuWidth - 1, menuHeight - 1);
        }
        else
        {
            menuBackground = null;
        }

        // A one-pixel-high strip used by drawWaveLine. Its color runs from startColor at both
        // edges toward endColor in the middle.
        waveImage = Image.createImage(menuWidth, 1);
        waveX = menuWidth;

        Graphics g2 = waveImage.getGraphics();

        int[] startColor = new int[] { 183, 155, 0 };
        int[] endColor = new int[] { 255, 255, 255 };

        // k walks in from the left edge and m mirrors it from the right. Since k stays below
        // halfMenuWidth, the middle never quite reaches white; for example, width 100 at k = 25
        // gives (219, 205, 127).
        for (int k = 0, m = menuWidth - 1; k < halfMenuWidth; k++)
        {
            int[] color = interpolateColor(startColor, endColor, halfMenuWidth, k);
            g2.setColor(color[0], color[1], color[2]);
            g2.drawLine(k, 0, k, 0);
            g2.drawLine(m, 0, m, 0);
            m--;
        }
    }

    /**
     * Linear blend for each channel with integer division. Steps past the total mirror back, so a
     * total of 10 at step 13 acts as step 7. Results are clamped to 0..255.
     */
    private static int[] interpolateColor(int[] fromColor, int[] toColor, int totalSteps, int currentStep)
    {
        if (currentStep > totalSteps)
        {
            currentStep = 2 * totalSteps - currentStep;
        }

        int[] result = new int[3];

        for (int i = 0; i < 3; i++)
        {
            result[i] = fromColor[i] + (toColor[i] - fromColor[i]) * currentStep / totalSteps;
            if (result[i] < 0)
            {
                result[i] = 0;
            }

            if (result[i] > 255)
                result[i] = 255;
        }

        return result;
    }

    private static void loadGlyphMetrics()
    {
        // 600 bytes are 100 glyphs of 6 fields each, stored glyph by glyph and transposed below
        // into [field][glyph].
        byte[] data = readResource("cf", 0, 600);

        glyphMetrics = new byte[6][102];

        int srcIndex = 0;

        for (int i = 0; i < 100; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                glyphMetrics[j][i] = data[srcIndex];
                srcIndex++;
            }
        }

        // The line height is taken from the height of the '?' glyph, and textPadding is half of it
        // for vertical centering.
        lineHeight = glyphMetrics[3][charToGlyphIndex(63)];
        textPadding = lineHeight >> 1;
    }
    
    /**
     * On failure fontImage stays null, so ensureResources tries to load it again on the next
     * start.
     */
    private static void loadFont()
    {
        try
        {
            fontImage = Image.createImage("/fnt.png");
        }
        catch (Exception e)
        {
            return;
        }
    }
 
    /**
     * Drops the text panel data; initText must run again before paintText or run. The font and
     * glyph metrics stay loaded.
     */
    public static void releaseScreen()
    {
        textChars = null;
        lineLayout = null;
        textBlocks = null;
        creatureFlag = null;
        backgroundImage = null;
        titleBarImage = null;
        spriteImage = null;
        spriteMeta = null;
    }
    
    public static final void resetBuffer()
    {
        recordBuffer = null;
        writePos = 0;
    }
    
    /**
     * After this, paintMenu returns at once because menuData is null.
     */
    public static void releaseMenu()
    {
        menuWidth = 0;
        menuHeight = 0;
        menuData = null;
        menuLabels = null;
        menuTopImage = null;
        menuBottomImage = null;
        waveImage = null;
        menuBackground = null;
        previewLeft = null;
        previewRight = null;
    }

    /**
     * Draws one glyph with y as the baseline. The clip is narrowed to the glyph's cell, and the
     * whole font sheet is drawn offset so that the glyph's sheet position falls on the cell. The
     * caller's clip is then restored. Returns the advance: glyph width plus charSpacing, or 0 for
     * CR and LF.
     */
    private static int drawChar(Graphics g, char ch, int x, int y)
    {
        int glyphIndex = charToGlyphIndex(ch);
        byte glyphHeight = glyphMetrics[3][glyphIndex];
        
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
 
        g.clipRect(
            x + glyphMetrics[4][glyphIndex],
            y - glyphMetrics[5][glyphIndex] - glyphHeight,
            glyphMetrics[2][glyphIndex],
            glyphMetrics[3][glyphIndex]);

        g.drawImage(fontImage,
            (x - unsignedByte(glyphMetrics[0][glyphIndex])) + glyphMetrics[4][glyphIndex],
            (y - unsignedByte(glyphMetrics[1][glyphIndex])) - glyphMetrics[5][glyphIndex] - glyphHeight, Graphics.TOP | Graphics.LEFT);
 
        g.setClip(clipX1, clipY1, clipWidth, clipHeight);

        int ret = 0;

        if (ch != '\n' && ch != '\r')
        {
            ret = charSpacing + glyphMetrics[2][charToGlyphIndex(ch)];
        }

        return ret;
    }
    
    /**
     * Draws str[start..end] inclusive. By default y is the top of the line, so the baseline is y +
     * lineHeight; BOTTOM takes y as the baseline and VCENTER adds half a line.
     */
    private static void drawChars(Graphics g, char[] str, int start, int end, int x, int y, int flags)
    {
        int realY = y + lineHeight;
        int realX = x;
 
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            realY = y;
        } 
        else 
        if ((flags & Graphics.VCENTER) == Graphics.VCENTER)
        {
            realY = y + textPadding;
        }
 
        // The centering sum includes one trailing charSpacing, unlike measureText.
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER)
        {
            int sum = 0;
 
            for (int i = start; i <= end; i++)
            {
                sum += charAdvance(str[i]);
            }
 
            realX = x - (sum >> 1);
        }
 
        // Right alignment walks from the last character back to the first. Each glyph is placed by
        // the advance of the character to its left, so the last glyph's advance ends at x.
        if ((flags & Graphics.RIGHT) == Graphics.RIGHT)
        {
            realX = x - charAdvance(str[end]);

            for (int i = end; i > start; i--)
            {
                drawChar(g, str[i], realX, realY);
                realX -= charAdvance(str[i - 1]);
            }
 
            drawChar(g, str[start], realX, realY);
        } 
        else
        {
            for (int i = start; i <= end; i++)
            {
                realX += drawChar(g, str[i], realX, realY);
            }
        }
    }
 
    /**
     * Same anchoring rules as drawChars, applied to a whole String.
     */
    public static void drawString(Graphics g, String str, int x, int y, int flags)
    {
        int strLength = str.length();
        int realY = y + lineHeight;
        int realX = x;
 
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            realY = y;
        } 
        else
        if ((flags & Graphics.VCENTER) == Graphics.VCENTER)
        {
            realY = y + textPadding;
        }
 
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER)
        {
            realX = x - (measureText(str) >> 1);
        }
 
        if ((flags & Graphics.RIGHT) == Graphics.RIGHT)
        {
            // charSpacing is added back so that the last glyph's right edge, without its trailing
            // gap, sits at x.
            realX = x - charAdvance(str.charAt(strLength - 1)) + charSpacing;

            for (int i = strLength - 1; i > 0; i--)
            {
                drawChar(g, str.charAt(i), realX, realY);
                realX -= charAdvance(str.charAt(i - 1));
            }
            drawChar(g, str.charAt(0), realX, realY);
        } 
        else
        {
            for (int i = 0; i < strLength; i++)
            {
                realX += drawChar(g, str.charAt(i), realX, realY);
            }
        }
    }
 
    /**
     * Sum of advances minus one trailing charSpacing; null gives 0 and an empty string gives
     * -charSpacing.
     */
    public static int measureText(String str)
    {
        if (str == null) return 0;

        int textWidth = 0;

        for (int i = 0, len = str.length(); i < len; ++i)
        {
            textWidth += charAdvance(str.charAt(i));
        }

        return textWidth - charSpacing;
    }

    private static int charAdvance(char ch)
    {
        if (ch != '\n' && ch != '\r')
        {
            return charSpacing + glyphMetrics[2][charToGlyphIndex(ch)];
        } else
        {
            return 0;
        }
    }

    /**
     * Metrics and font are loaded once and kept across screens.
     */
    private static void ensureResources()
    {
        if (glyphMetrics == null)
        {
            loadGlyphMetrics();
        }
        
        if (fontImage == null)
        {
            loadFont();
        }
    }
    
    public static int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Must come first: the canvas is what readResource uses to open resources, and the metrics
     * loaded here set lineHeight.
     */
    public static void start(GameCanvas canvas, int width, int height)
    {
        MenuScreen.canvas = canvas;
        screenWidth = width;
        screenHeight = height;
        ensureResources();
    }

    /**
     * Same clip-and-offset method as drawChar, applied to the sprite sheet with spriteMeta.
     */
    private static void drawSprite(Graphics g, int id, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(x, y, spriteMeta[2][id], spriteMeta[3][id]);
        g.drawImage(spriteImage, x - spriteMeta[0][id], y - spriteMeta[1][id], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Stores the pressed key and tracks the cheat sequence '#', a digit, '5'
     * (each key within one second of the previous one).
     * @param key the pressed key
     */
    public static void handleKey(int key)
    {
        // During auto-scroll, keys are ignored completely, including the sequence.
        if (autoScrolling)
        {
            return;
        }
        
        pendingKey = key;
        keyConsumed = false;
        long now = System.currentTimeMillis();
        
        // A pause of more than one second since the last step resets the sequence.
        if (now - keyTime > 1000L)
        {
            keySequence = 0;
        }

        if (keySequence == 0 && key == Canvas.KEY_POUND)
        {
            keyTime = now;
            keySequence = 1;
            // Keys used by the sequence are removed from pendingKey so the text loop doesn't also
            // act on them.
            pendingKey = 0;
        } 
        else if (keySequence == 1)
        {
            keyTime = now;
            if (key == Canvas.KEY_NUM8)
            {
                keySequence = 10;
                pendingKey = 0;
            } 
            else
            if (key == Canvas.KEY_NUM2)
            {
                keySequence = 11;
                pendingKey = 0;
            } 
            else
            if (key == Canvas.KEY_NUM7)
            {
                keySequence = 12;
                pendingKey = 0;
            } 
            else
            {
                // A wrong second key ends the sequence but stays pending for the loop.
                keySequence = 0;
            }
        } 
        else if (keySequence >= 10)
        {
            if (key == Canvas.KEY_NUM5)
            {
                // keyTime is not refreshed at this step, so the '5' must come within a second of
                // the digit.
                creatureFlag[keySequence - 10] = true;
                keySequence = 0;
            }
        }
    }

    /**
     * Clears the pending key if the text loop has already seen it,
     * otherwise marks it to be cleared after the next loop pass.
     */
    public static void onKeyRelease()
    {
        // During auto-scroll, release events are ignored, matching handleKey.
        if (!autoScrolling)
        {
            if (keyConsumed)
            {
                pendingKey = 0;
            }
            else
            {
                pendingRelease = true;
            }
        }
    }

    /**
     * The loop that scrolls the text panel.
     * @param autoScroll true to scroll the text by itself up to the last line
     */
    public static void run(boolean autoScroll)
    {
        // Auto-scroll spreads each line over 3 frames; frameWait is not set back afterward.
        if (autoScroll)
        {
            frameWait = 3;
        }

        boolean running = true;
        autoScrolling = autoScroll;

        targetLine = textBlocks[currentPage][1];
        pendingKey = 0;
        scrollOffset = 0;
        // Pixels moved per frame. For example, lineHeight 10 and lineGap 7 give 17 at frameWait 1
        // and 5 at frameWait 3; the guard keeps the step from being 0.
        scrollStep = (lineHeight + lineGap) / frameWait;

        if (scrollStep == 0)
        {
            scrollStep = 1;
        }

        long sleepMs;

        // Auto-scroll starts with the text pushed down to the bottom of the view. The negative
        // step then moves it up on each paint, with frames of about 500 / frameWait ms.
        if (autoScroll)
        {
            scrolling = true;
            currentLine = firstLine + 1;
            targetLine = textBlocks[currentPage][1];
            scrollStep = -scrollStep;
            scrollOffset = textViewHeight - textMarginY - scrollStep;
            sleepMs = 500 / frameWait;
        }
        else
        {
            sleepMs = 30L;
        }

        // Paints the first frame before any key is handled.
        canvas.redraw();

        while (running)
        {
            markFrameStart();
            
            if (!autoScroll)
            {
                // A scroll key acts only when no slide is running and more than 10 ms have passed
                // since the last idle paint, so each press moves one line.
                boolean canScroll = !scrolling && frameStartAt - lastPaintAt > 10L;
               
                switch (pendingKey)
                {
                    // These codes, together with FIRE and 5, close the panel.
                    case -7:
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                        pendingKey = 0;
                        running = false;
                        break;
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        // The text starts shifted up by the height of the row coming into view
                        // plus the gap. The positive step then slides it down to rest.
                        if ((currentLine > firstLine + 1) && canScroll)
                        {
                            currentLine--;
                            scrolling = true;
                            scrollOffset = -lineLayout[currentLine][0] - lineGap;
                            scrollStep = absInt(scrollStep);
                        }
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        // Scrolling down is allowed while rows remain below and the last paint
                        // didn't draw the final row. The text starts shifted by the height of the
                        // row leaving the view and slides up.
                        if ((currentLine - firstLine < lineCount) && (!bottomReached) && canScroll)
                        {
                            currentLine++;
                            scrolling = true;
                            scrollOffset = lineLayout[(currentLine - 1)][0] + lineGap;
                            scrollStep = -absInt(scrollStep);
                        }
                        break;
                    default:
                        break;
                }
                // Marks the key as seen, so a later release clears it at once; a release that came
                // earlier clears it now.
                keyConsumed = true;
                
                if (pendingRelease)
                {
                    pendingKey = 0;
                    pendingRelease = false;
                }
            }
            
            // Repaints only while a slide is in progress, because paintText is what moves
            // scrollOffset.
            if (scrolling)
            {
                canvas.redraw();
            }
            
            // In auto-scroll, each finished slide starts the next one-line slide. The loop ends
            // once currentLine reaches the last row of the page.
            if (autoScroll && !scrolling)
            {
                currentLine++;
                scrolling = true;
                scrollOffset = lineHeight + lineGap;
                
                if (currentLine == targetLine)
                {
                    running = false;
                }
            }
            
            // Keeps the loop at sleepMs per pass.
            sleepFrame(sleepMs);
        }
    }

    /**
     * Draws the text panel: bars, border, title row, visible rows and scrollbar.
     */
    public static void paintText(Graphics g)
    {
        if (scrollOffset == 0)
        {
            scrolling = false;
        }
        else
        {
            // Steps the offset and snaps it to 0 once it is within one step. For example, 17 with
            // step -5 goes to 12, then 7, then 2, then 0.
            scrollOffset += scrollStep;
            if (absInt(scrollOffset) <= absInt(scrollStep))
            {
                scrollOffset = 0;
                scrolling = false;
            }
        }

        // The background and bars go under the whole panel; the later clip keeps rows inside the
        // text view.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        g.setColor(backgroundColor);
        g.fillRect(panelX, textY, panelWidth, textViewHeight);
        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, panelX + halfPanelWidth, panelY + (panelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        int right = panelX + panelWidth;
        int bottom = panelY + panelHeight;
        int titleBottom = panelY + topBarHeight;
        int bottomBarY = bottom - bottomBarHeight;

        g.setColor(titleBarColor);
        g.fillRect(panelX, panelY, panelWidth, topBarHeight);
        g.fillRect(panelX, bottomBarY, panelWidth, bottomBarHeight);
        g.setClip(panelX, panelY, 30, topBarHeight);
        g.drawImage(titleBarImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 30, panelY, 30, topBarHeight);
        g.drawImage(titleBarImage, right, panelY, Graphics.TOP | Graphics.RIGHT);
        g.setClip(panelX, bottomBarY, 30, bottomBarHeight);
        g.drawImage(titleBarImage, panelX, bottomBarY, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 30, bottomBarY, 30, bottomBarHeight);
        g.drawImage(titleBarImage, right, bottomBarY, Graphics.TOP | Graphics.RIGHT);
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        g.setColor(borderColor);
        g.drawRect(panelX, titleBottom - 1, panelWidth - 1, textViewHeight + 1);

        // Row 0 holds the title.
        drawChars(g, textChars, lineLayout[firstLine][1], lineLayout[firstLine][2], panelX + halfPanelWidth, titleBottom - 5, Graphics.BOTTOM | Graphics.HCENTER);

        // The clip keeps rows that have partly scrolled out from drawing over the bars.
        g.setClip(textX, textY, textWidth, textViewHeight);

        // Rows from currentLine to the page's last row are tried, starting below the top margin
        // and shifted by the slide offset.
        int rowY = textY + scrollOffset + textMarginY;
        int first = currentLine;
        int last = targetLine;
        int limitY = textY + textViewHeight - textMarginY;

        // When the last row is a sprite row, one more row is tried so the text after it can
        // appear.
        if (lineLayout[last][5] >= 0)
        {
            last++;
        }

        // While text slides up, the row above currentLine is still partly visible. The loop starts
        // one row earlier, and the bottom limit is extended by the offset.
        if (scrollOffset > 0)
        {
            first--;
            if (targetLine < textBlocks[currentPage][1])
            {
                last++;
            }
            rowY -= lineLayout[first][0] + lineGap;
            limitY += scrollOffset;
        }
        else if (scrollOffset < 0 && autoScrolling)
        {
            limitY += lineLayout[last][0];
        }

        int row = first;
        // A text row is drawn only if its full height ends by limitY. A sprite row needs only one
        // lineHeight of room. Each step moves down by the row height plus lineGap.
        for (; row <= last && (rowY + lineLayout[row][0] <= limitY || lineLayout[row][5] >= 0 && rowY + lineHeight <= limitY); rowY += lineLayout[row][0] + lineGap, row++)
        {
            int start = lineLayout[row][1];
            int end = lineLayout[row][2];
            int align = lineLayout[row][3];
            int sprite = lineLayout[row][5];
            int x = textX;
            int anchor = Graphics.LEFT;

            // Alignment 0 anchors at the left edge, 1 at the middle and 2 at the right edge of the
            // text area.
            switch (align)
            {
                case 1:
                    x += halfTextWidth;
                    anchor = Graphics.HCENTER;
                    break;
                case 2:
                    x += textWidth - 1;
                    anchor = Graphics.RIGHT;
                    break;
                default:
                    break;
            }

            if (sprite >= 0)
            {
                // A sprite row that also has text: the text starts right after the sprite's
                // trailing "~ab" groups.
                if (start >= 0 && end >= 0)
                {
                    int width = lineLayout[row][4];
                    int spriteWidth = spriteMeta[2][sprite];
                    byte spriteHeight = spriteMeta[3][sprite];
                    int repeat = 0;

                    // Counts the three-character "~ab" groups directly before the text; with
                    // repeats, the tile area becomes that many tile widths wide.
                    for (int m = start - 3; textChars[m] == '~'; m -= 3)
                    {
                        repeat++;
                    }

                    if (repeat > 0)
                    {
                        spriteWidth = repeat * spriteMeta[2][sprite];
                    }

                    // Left-aligned text is pushed past the tiles and centered text by half of
                    // them. The text is then centered on the sprite's middle.
                    if (align == 0)
                    {
                        x += spriteWidth;
                    }
                    else if (align == 1)
                    {
                        x += spriteWidth >> 1;
                    }

                    drawChars(g, textChars, start, end, x + charSpacing, rowY + (spriteMeta[3][sprite] >> 1), Graphics.VCENTER | anchor);

                    switch (align)
                    {
                        case 0:
                            x -= spriteWidth;
                            break;
                        case 1:
                            // Shifts left by half of the row width plus tile width, because +
                            // binds before >>; for example, 40 and 20 move x back by 30.
                            x -= width + spriteWidth >> 1;
                            break;
                        case 2:
                            x -= width;
                            break;
                        default:
                            break;
                    }

                    drawSprite(g, sprite, x, rowY);

                    // Each "~ab" group before the text repeats the tile and decorates its corners.
                    byte tileWidth = spriteMeta[2][sprite];
                    // Walks the groups backward from the text. Each group adds corner decorations:
                    // cornerA goes at the top-left and bottom-right, cornerB at the bottom-left
                    // and top-right, inset 2 to 3 px. The next tile is drawn only if another group
                    // remains.
                    while (textChars[start - 3] == '~')
                    {
                        int cornerA = textChars[start - 2] - 32;
                        int cornerB = textChars[start - 1] - 32;
                        drawSprite(g, cornerA, x + 2, rowY + 2);
                        drawSprite(g, cornerA, x + tileWidth - 3 - spriteMeta[2][cornerA], rowY + spriteHeight - 3 - spriteMeta[3][cornerA]);
                        drawSprite(g, cornerB, x + 2, rowY + spriteHeight - 3 - spriteMeta[3][cornerB]);
                        drawSprite(g, cornerB, x + tileWidth - 3 - spriteMeta[2][cornerB], rowY + 2);
                        start -= 3;
                        x += tileWidth;
                        if (textChars[start - 3] == '~')
                        {
                            drawSprite(g, sprite, x, rowY);
                        }
                    }
                    // Skips the plain sprite drawing below.
                    continue;
                }

                // A lone left-aligned sprite starts at x; a right-aligned one ends at x.
                if ((anchor & Graphics.LEFT) != 0)
                {
                    drawSprite(g, sprite, x, rowY);
                }
                else if ((anchor & Graphics.RIGHT) != 0)
                {
                    drawSprite(g, sprite, x - spriteMeta[2][sprite], rowY);
                }
                else if ((anchor & Graphics.TOP) != 0)
                {
                    drawSprite(g, sprite, x - (spriteMeta[2][sprite] >> 1), rowY);
                }
            }
            else if (start >= 0 && end >= 0)
            {
                // Plain text rows are drawn from their top edge.
                drawChars(g, textChars, start, end, x, rowY, Graphics.TOP | anchor);
            }
        }

        // Once a row past the page's last row is reached, the end of the text has been drawn; run
        // then refuses DOWN.
        if (row > textBlocks[currentPage][1])
        {
            bottomReached = true;
        }
        else
        {
            bottomReached = false;
        }

        // Arrows, dots and thumb are drawn 5 px in from the right edge in the border color.
        if (!noScrollbar)
        {
            int barX = right - 5;
            int barY = textY + 2;

            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(borderColor);

            // Up arrow and dots
            g.drawLine(barX, textY + 2, barX, barY++);
            g.drawLine(barX - 1, barY, barX + 1, barY++);
            g.drawLine(barX - 2, barY, barX + 2, barY);
            barY += 2;
            g.drawLine(barX, barY, barX, barY);
            barY += 2;
            g.drawLine(barX, barY, barX, barY);
            barY += 2;
            g.drawLine(barX, barY, barX, barY);

            // Down arrow and dots
            int arrowY = textY + textViewHeight - 3;
            int arrowY2 = arrowY - 1;
            g.drawLine(barX, arrowY, barX, arrowY);
            int dotY = arrowY2 - 1;
            g.drawLine(barX - 1, arrowY2, barX + 1, arrowY2);
            g.drawLine(barX - 2, dotY, barX + 2, dotY);
            dotY -= 2;
            g.drawLine(barX, dotY, barX, dotY);
            dotY -= 2;
            g.drawLine(barX, dotY, barX, dotY);
            dotY -= 2;
            g.drawLine(barX, dotY, barX, dotY);

            // Thumb
            g.setClip(barX - 2, textY + 13, 5, scrollTrackHeight);
            int thumbOffset = (scrollTrackHeight - thumbSize) * lineLayout[currentLine][6] / (lineLayout[firstLine][0] - textViewHeight + lineHeight);
            if (thumbOffset + thumbSize > scrollTrackHeight)
            {
                thumbOffset = scrollTrackHeight - thumbSize;
            }
            int thumbY = thumbOffset + textY + 13;
            g.drawLine(barX - 1, thumbY, barX + 1, thumbY);
            thumbY += 2;
            // The thumb is drawn as a 3 px cap, full-width lines every 2 px, and another cap.
            int i = 4;
            while (i < thumbSize)
            {
                g.drawLine(barX - 2, thumbY, barX + 2, thumbY);
                i += 2;
                thumbY += 2;
            }
            g.drawLine(barX - 1, thumbY, barX + 1, thumbY);
        }

        // The idle paint time feeds the canScroll delay in run.
        if (!scrolling)
        {
            lastPaintAt = System.currentTimeMillis();
        }
    }

    /**
     * Draws the menu; the backdrop and soft-key boxes are drawn once, and rows only when something
     * changed.
     */
    public static void paintMenu(Graphics g)
    {
        if (menuData == null)
        {
            return;
        }

        int labelBoxHeight = lineHeight + 4;
        int labelBoxY = screenHeight - labelBoxHeight;

        // needsRedraw is set only by initMenu. Read-only menus clear just their own box, while
        // editable ones clear the whole screen.
        if (needsRedraw)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2176771);
            if (readOnlyMenu)
            {
                g.fillRect(menuX, menuY, menuWidth, menuHeight);
            }
            else
            {
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (menuTopImage != null)
            {
                g.drawImage(menuTopImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuBottomImage != null)
            {
                g.drawImage(menuBottomImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.setColor(3165703);
            g.fillRect(0, labelBoxY, leftLabelWidth, labelBoxHeight);
            g.setColor(textColor);
            g.drawRect(0, labelBoxY, leftLabelWidth, lineHeight + 3);
            drawString(g, menuLabels[0], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            if (readOnlyMenu)
            {
                g.setColor(3165703);
                g.fillRect(screenWidth - rightLabelWidth, labelBoxY, rightLabelWidth, labelBoxHeight);
                g.setColor(textColor);
                g.drawRect(screenWidth - rightLabelWidth - 1, labelBoxY, rightLabelWidth, lineHeight + 3);
                int lastLabel = menuLabels.length - 1;
                drawString(g, menuLabels[lastLabel], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            needsRedraw = false;
        }

        // With nothing changed, only the selected row repaints, which keeps its wave line moving
        // once loadPreview has set previewActive.
        if (!dirty)
        {
            if (previewActive)
            {
                drawMenuItem(g, menuX, highlightY, selectedItem, true);
            }
            return;
        }

        // In a submenu the right box shows label 1; at the top of an editable menu it shows the
        // last label. The read-only top-level case was drawn above.
        if (selectedBranch != 0 || !readOnlyMenu)
        {
            g.setColor(3165703);
            g.fillRect(screenWidth - rightLabelWidth, labelBoxY, rightLabelWidth, labelBoxHeight);
            g.setColor(textColor);
            g.drawRect(screenWidth - rightLabelWidth - 1, labelBoxY, rightLabelWidth, lineHeight + 3);
            int labelIndex = selectedBranch == 0 ? menuLabels.length - 1 : 1;
            drawString(g, menuLabels[labelIndex], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (menuBackground != null)
        {
            g.drawImage(menuBackground, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(4150272);
            g.fillRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(textColor);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
        }

        // Advances the slide. With the default lineSpeed 1, a move of one 20 px slot starts at
        // ±20, and the single step of ∓20 brings it to 0 on the same frame.
        if (dialogAnim > 0)
        {
            dialogAnim--;
            lineOffset += lineDelta;
            if (dialogAnim == 0)
            {
                lineOffset = 0;
                dirty = false;
            }
        }

        int slotHeight = itemHeight + itemSpacing;
        int y = itemY + itemSpacing;
        byte count = visibleCount;
        byte index = visibleStart;

        // While the list slides, one extra row is drawn.
        if (dialogAnim != 0 && listScrolling)
        {
            count++;
            y -= lineOffset;
            if (lineDelta > 0)
            {
                index--;
                y -= slotHeight;
            }
        }

        // A nonnegative header index draws a highlighted title band with a line under it at the
        // top of the box.
        if (headerIndex >= 0)
        {
            int headerBottom = menuY + lineHeight + 6;
            g.setClip(menuX, menuY, menuWidth, lineHeight + 7);
            g.setColor(highlightColor);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 2, lineHeight + 6);
            g.setColor(textColor);
            drawString(g, menuLabels[headerIndex], menuX + halfMenuWidth, menuY + 4, Graphics.TOP | Graphics.HCENTER);
            g.drawLine(menuX, headerBottom, menuX + menuWidth, headerBottom);
        }

        // The clip runs from the first item row to the bottom of the box, so the sliding rows
        // don't cover the header.
        g.setClip(menuX, itemY, menuWidth, menuHeight + (menuY - itemY));

        int i = 0;
        while (i < count)
        {
            drawMenuItem(g, menuX, y, index, index == selectedItem);
            i++;
            index++;
            y += slotHeight;
        }
    }

    /**
     * Errors are ignored, so deleting a store that doesn't exist does nothing.
     */
    public static final void deleteStore(String recordStoreName)
    {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch (Exception e)
        {
        }
    }

    private static void markFrameStart()
    {
        frameStartAt = System.currentTimeMillis();
    }

    /**
     * Sleeps only for the rest of the frame budget; for example, a 30 ms budget with 12 ms of work
     * sleeps 18 ms.
     */
    private static void sleepFrame(long durationMs)
    {
        frameEndAt = System.currentTimeMillis();

        if (frameEndAt - frameStartAt < durationMs)
        {
            try
            {
                Thread.sleep(durationMs - frameEndAt + frameStartAt);
            } 
            catch (Exception e)
            {
            }
        }

        frameStartAt = frameEndAt;
    }

    // Splits the selected label in two halves that slide together.
    private static void loadPreview()
    {
        // An item whose target kind is unknown gives -1; the preview fields then keep their old
        // values.
        int previewIndex = getItemTarget(selectedItem);
        if (previewIndex < 0)
            return;

        previewActive = true;
        previewOffset = halfMenuWidth;
        previewSteps = previewSpeed;

        String label = menuLabels[previewIndex];
        // The left half gets one character more than half; a 7-character label splits into 4 and
        // 3.
        int half = label.length() >> 1;
        half++;

        previewLeft = label.substring(0, half);
        previewRight = label.substring(half, label.length());
    }

    /**
     * Computes how many items fit and where the list starts, for the current branch.
     */
    private static void loadItemLayout()
    {
        headerIndex = menuData[selectedBranch][1];
        itemsPerPage = 0;
        visibleStart = 0;
        int currentY = itemSpacing;
        int slotHeight = itemHeight + itemSpacing;
        byte branchSize = menuData[selectedBranch][2];

        int totalHeight;

        if (headerIndex >= 0)
        {
            totalHeight = menuHeight - lineHeight - 6;
        }
        else
        {
            totalHeight = menuHeight;
        }

        // Counts slots after an initial spacing until the box or the item count runs out. For
        // example, height 100, item 16 and spacing 4 fit 4 items, reaching y = 84.
        for (int i = 0; (currentY + slotHeight <= totalHeight) && (i < branchSize); i++)
        {
            currentY += slotHeight;
            itemsPerPage++;
        }

        visibleCount = itemsPerPage;
        totalHeight -= currentY;
        // Half of the space left over centers the list; in that example, 16 px left puts the list
        // 8 px below menuY.
        itemY = menuY + (totalHeight >> 1);

        if (headerIndex >= 0)
        {
            itemY += lineHeight + 6;
        }
        // A remembered item past the first page becomes the last visible row; for example, item 6
        // with 4 visible rows starts at 3.
        if (itemsPerPage <= selectedItem)
        {
            visibleStart = (byte)((selectedItem - visibleCount) + 1);
        }
    }

    /**
     * Dims kind 1 targets whose [2] is 0, and kind 2 or 3 targets whose [3] is 0.
     */
    private static int itemColor(byte slotIndex)
    {
        byte targetBranch = menuData[selectedBranch][slotIndex + 4];
        int color = textColor;

        switch (menuData[targetBranch][0])
        {
        case 1:
            if (menuData[targetBranch][2] == 0)
            {
                color = dimColor;
            }
            break;
        case 2:
        case 3:
            if (menuData[targetBranch][3] == 0)
            {
                color = dimColor;
            }
            break;
        }
        return color;
    }

    /**
     * Returns the label index to show: [1] for kinds 1 and 3. For kind 2 it is the option label at
     * [4 + current choice]; other kinds give -1.
     */
    private static byte getItemTarget(byte slotIndex)
    {
        byte targetBranch = menuData[selectedBranch][slotIndex + 4];
        byte result = -1;

        switch (menuData[targetBranch][0])
        {
        case 1:
            result = menuData[targetBranch][1];
            break;
        case 2:
            result = menuData[targetBranch][menuData[targetBranch][2] + 4];
            break;
        case 3:
            result = menuData[targetBranch][1];
            break;
        }

        return result;
    }

    public static void setKey(int key)
    {
        // Keys are dropped while a slide is running.
        if (dialogAnim != 0)
            return;

        pendingKey = key;
        keyConsumed = false;
    }

    /**
     * Same release rule as onKeyRelease, with no auto-scroll check.
     */
    public static void onMenuKeyRelease()
    {
        if (keyConsumed)
        {
            pendingKey = 0;
            return;
        }
        
        pendingRelease = true;
    }

    public static byte getItemCount(byte branchId)
    {
        return menuData[branchId][2];
    }

    /**
     * Draws the strip twice, one menu width apart, on two rows, so the scroll wraps without a gap.
     * Every call moves it 2 px left, wrapping at 0.
     */
    private static void drawWaveLine(Graphics g, int y)
    {
        g.setClip(menuX + 1, y, menuWidth - 2, 2);
        g.drawImage(waveImage, (menuX + waveX) - menuWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(waveImage, menuX + waveX, y, Graphics.TOP | Graphics.LEFT);

        y++;

        g.drawImage(waveImage, (menuX + waveX) - menuWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(waveImage, menuX + waveX, y, Graphics.TOP | Graphics.LEFT);

        waveX -= 2;
        if (waveX <= 0)
        {
            waveX = menuWidth;
        }
    }

    private static void drawMenuItem(Graphics g, int x, int y, byte slotIndex, boolean selected)
    {
        // Items with an unknown target kind are not drawn at all.
        byte targetBranch = getItemTarget(slotIndex);
        if (targetBranch < 0)
        {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int innerX = x + 2;
        int innerY = y + 2;
        // The center is taken from innerX, 2 px right of the menu's own middle.
        int textCenterX = innerX + halfMenuWidth;

        if (selected)
        {
            // During a slide the highlight bar follows lineOffset, while highlightY keeps the
            // row's resting position for non-dirty repaints.
            int y1 = dialogAnim != 0 ? y + lineOffset : y;

            g.setColor(1385473);
            g.fillRect(menuX + 2, y1, menuWidth - 4 + 1, itemHeight);
            drawWaveLine(g, y1 - 2);
            drawWaveLine(g, y1 + itemHeight);

            highlightY = y;

            // The two halves are drawn spread apart by widening charSpacing and moving them
            // outward by previewOffset. Each frame shrinks the gap by previewDx until previewSteps
            // runs out. The full label is skipped meanwhile.
            if ((previewSteps != 0) && (dialogAnim == 0))
            {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(innerX, innerY, itemWidth, textHeight);

                int origSpacing = charSpacing;
                charSpacing += previewOffset;

                drawString(g, previewLeft, textCenterX - previewOffset, innerY, Graphics.TOP | Graphics.RIGHT);
                drawString(g, previewRight, textCenterX + previewOffset, innerY, Graphics.TOP | Graphics.LEFT);

                // charSpacing is shared by all text drawing and measuring, so it must be restored
                // before returning.
                charSpacing = origSpacing;
                previewOffset -= previewDx;
                previewSteps--;

                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(innerX, innerY, itemWidth, textHeight);

        g.setColor(textColor);

        drawString(g, menuLabels[targetBranch], textCenterX, innerY, Graphics.TOP | Graphics.HCENTER);

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Disabled items are hatched with horizontal lines.
        if (itemColor(slotIndex) == dimColor)
        {
            g.setColor(dimColor);

            int lineEndX = menuX + menuWidth - 2;
            int bottomY = innerY + textHeight + 2;

            // == binds before ^, so innerY moves up one pixel when hatchOddRows differs from
            // innerY being odd. This keeps the hatch lines on the same screen rows in every item.
            if (hatchOddRows ^ (innerY & 1) == 0)
            {
                innerY--;
            }
            for (int k = innerY - 1; k <= bottomY; k += 2)
            {
                g.drawLine(menuX + 1, k, lineEndX, k);
            }
        }
    }

    /**
     * Runs until a kind 1 item is confirmed, returning its branch index, or until back is pressed
     * at the top or in a read-only menu, returning -1.
     */
    public static byte runMenu()
    {
        highlightY = 0;
        dialogAnim = 1;
        dirty = true;
        loadPreview();

        while (true)
        {
            markFrameStart();

            switch (pendingKey)
            {
                case -7:
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0:
                    pendingKey = 0;

                    // In an editable submenu, back saves the position and returns to branch 0 at
                    // the item it remembered.
                    if (!readOnlyMenu && (selectedBranch != 0))
                    {
                        menuData[selectedBranch][3] = selectedItem;
                        selectedBranch = 0;
                        selectedItem = menuData[selectedBranch][3];

                        loadItemLayout();
                        loadPreview();

                        dialogAnim = 1;
                        dirty = true;
                        break;
                    }
                    return -1;
                
                case -6:
                case Canvas.FIRE:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                {
                    pendingKey = 0;
                    
                    // Every confirm saves the selection into the branch, so reopening it restores
                    // the item.
                    menuData[selectedBranch][3] = selectedItem;
                    
                    byte targetBranch = menuData[selectedBranch][selectedItem + 4];
                    switch (menuData[targetBranch][0])
                    {
                        // An enabled kind 1 target ends the menu and returns its branch index.
                        case 1:
                        {
                            if (menuData[targetBranch][2] == 0)
                            {
                                break;
                            }
                            return targetBranch;
                        }
                        
                        case 2:
                        {
                            if (menuData[targetBranch][3] == 0)
                            {
                                break;
                            }
                            // Kind 2 cycles its choice through 0..[1]-1 and wraps; with [1] = 3
                            // the values run 0, 1, 2, 0.
                            if (menuData[targetBranch][2] < menuData[targetBranch][1] - 1)
                            {
                                menuData[targetBranch][2]++;
                                break;
                            }
                            menuData[targetBranch][2] = 0;
                            break;
                        }
                        
                        case 3:
                        {
                            if (menuData[targetBranch][3] == 0)
                            {
                                break;
                            } 
                            else
                            {
                                // Leaving a submenu for another branch resets its memory to 0. The
                                // opened submenu starts at 0 unless it holds a positive remembered
                                // item; branch 0 always restores its memory.
                                if (selectedBranch > 0)
                                {
                                    menuData[selectedBranch][3] = 0;
                                }

                                selectedBranch = menuData[targetBranch][2];
                                if ((selectedBranch != 0) && (menuData[selectedBranch][3] <= 0))
                                {
                                    menuData[selectedBranch][3] = 0;
                                    selectedItem = 0;
                                } 
                                else
                                {
                                    selectedItem = menuData[selectedBranch][3];
                                }
                                loadItemLayout();
                                break;
                            }
                        }

                        default:
                            break;
                    }
                    // Any confirm that doesn't return restarts the label animation and repaints
                    // everything.
                    loadPreview();
                    dialogAnim = 1;
                    dirty = true;
                    break;
                }
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    selectedItem--;
                    if (selectedItem < 0 )
                    {
                        // Moving up from the first item wraps to the last and shows it as the
                        // bottom row; for example, 7 items with 4 visible start at 3.
                        selectedItem = (byte)(menuData[selectedBranch][2] - 1);
                        visibleStart = (byte)((selectedItem - visibleCount) + 1);
                        if (visibleStart < 0)
                        {
                            visibleStart = 0;
                        }
                        dialogAnim = 1;
                    }
                    else
                    {
                        // A normal move starts a slide one slot high. If the selection leaves the
                        // window, the window moves too and listScrolling slides the whole list.
                        dialogAnim = lineSpeed;
                        lineDelta = -Math.abs(lineDelta);
                        lineOffset = itemHeight + itemSpacing;

                        if ((selectedItem < visibleStart))
                        {
                            listScrolling = true;
                            visibleStart--;
                        }
                        else 
                        {
                            listScrolling = false;
                        }
                    }
                    loadPreview();
                    dirty = true;
                    pendingKey = 0;
                    break;
                
                case Canvas.RIGHT:
                case Canvas.DOWN:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    selectedItem++;
                    if (selectedItem >= menuData[selectedBranch][2])
                    {
                        // Moving down from the last item wraps to the first and resets the window.
                        selectedItem = 0;
                        visibleStart = 0;
                        dialogAnim = 1;
                    }
                    else
                    {
                        dialogAnim = lineSpeed;
                        lineDelta = Math.abs(lineDelta);
                        lineOffset = -(itemHeight + itemSpacing);

                        if ((selectedItem - visibleStart >= visibleCount))
                        {
                            listScrolling = true;
                            visibleStart++;
                        }
                        else 
                        {
                            listScrolling = false;
                        }
                    }
                    loadPreview();
                    dirty = true;
                    pendingKey = 0;
                    break;
                default:
                break;
            }

            // serviceRepaints makes paintMenu run before the frame sleep, so each pass shows the
            // state just changed.
            canvas.repaint();
            canvas.serviceRepaints();
            sleepFrame(30L);
        }
    }
    
    // Layout: two length bytes (high first), the XOR seed, then the payload.
    public static final byte[] decodeBytes(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        
        // The length is stored high byte first; for example, leading bytes 1 and 2 give 258. The
        // input must hold at least len + 3 bytes.
        int len = unsignedByte(data[1]) + 256 * unsignedByte(data[0]);
        byte[] decoded = new byte[len];
        
        System.arraycopy(data, 3, decoded, 0, len);
        xorBytes(decoded, data[2]);
        return decoded;
    }

    /**
     * Each byte is XORed with a seed that goes up by one per byte and wraps within the byte range.
     * Running it again with the same seed restores the input.
     */
    private static void xorBytes(byte[] data, byte seed)
    {
        int len = data.length;
        for (int i = 0; i < len; i++)
        {
            data[i] = (byte)(data[i] ^ seed);
            seed = (byte)(seed + 1);
        }
    }
    
    /**
     * Counts bytes by reading them one at a time. length starts at -1 because the final read that
     * returns -1 also increments it, so a 3-byte resource gives 3.
     */
    private static int resourceLength(String name)
    {
        InputStream is = null;
        int length = -1;
        int returnValue = -1;

        try
        {
            int b = 0;
            is = canvas.getClass().getResourceAsStream("/" + name + ".png");

            if (is == null)
            {
                return -1;
            }

            while (b != -1)
            {
                b = is.read();
                length++;
            }

            is.close();
            returnValue = length;
        } 
        catch (Exception e)
        {
            returnValue = -1;
        }

        return returnValue;
    }
    
    /**
     * Opens "/name.png", skips offset bytes, and reads up to len bytes. A short stream leaves the
     * rest zero. Returns null when the resource is missing or has no length.
     */
    public static final byte[] readResource(String resourceName, int offset, int len)
    {
        byte[] data = null;
        
        try 
        {
            InputStream sourceInputStream = canvas.getClass().getResourceAsStream("/" + resourceName + ".png");
            
            if (sourceInputStream == null)
            {
                return null;
            }

            InputStream adaptedInputStream = sourceInputStream;
            
            try
            {
                // When the class named here can be loaded, the stream is wrapped in a
                // DataInputStream; reads go through it the same way.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                adaptedInputStream = new DataInputStream(sourceInputStream);
            }
            catch (Exception e)
            {
            }
            
            if (len <= 0)
            {
                // With no length given, the resource is opened a second time to measure it.
                len = resourceLength(resourceName);
            }
            
            if (len > 0)
            {
                data = new byte[len];
                for (int skipped = 0; skipped < offset; skipped++)
                {
                    adaptedInputStream.read();
                }
                
                for (int read = 0; read < len; read++)
                {
                    int b = adaptedInputStream.read();
                    if (b < 0)
                    {
                        break;
                    }
                    data[read] = (byte) b;
                }
                return data;
            }
            
            return null;
        }
        
        catch (Exception e)
        {
        }
        
        // After an exception, the buffer is returned as far as it was filled, or null if it was
        // never allocated.
        return data;
    }
    
    // Markup: '[' left, '|' center, ']' right alignment, '\r\n' and '{' line break,
    // '}' end of text, '^x' sprite x, each following "~ab" a framed repeat of it.
    private static void layoutText(String resourceName, int maxLen)
    {
        int textAlign = 0;
        int lineStart = -1;
        int lineEnd = -1;
        int spriteIndex = -1;
        int lineWidth = 0;
        int rowHeight = 0;
        int row = 0;
        int rowY = 0;
        int breakWidth = -1;
        // Wraps the text into rows of at most textWidth pixels and records each row in lineLayout.
        byte[] data = readResource(resourceName, 0, maxLen);

        int length;
        // The text ends at the first '}' byte or at the end of the data; the '}' itself is not
        // kept.
        for (length = 0; length < data.length && unsignedByte(data[length]) != '}'; length++)
        {
        }
        
        textChars = new char[length];
        for (int i = 0; i < length; i++)
        {
            int value = unsignedByte(data[i]);
            // Windows-1251 Cyrillic letters move into the Unicode Cyrillic block.
            textChars[i] = (char)(value >= 192 && value <= 255 ? value + 848 : value);
        }

        // The fixed capacity of maxTextLines rows limits how long a text can be.
        lineLayout = new int[maxTextLines][];
        textBlocks = new int[maxPages][];
        textBlocks[0] = new int[2];
        // Row 0 starts empty and collects the title text up to the first line break.
        setLineRow(0, 0, -1, -1, 0, 0, -1, 0);

        int breakPos = 0;
        
        for (int k = 0; k < textChars.length; k++)
        {
            switch (textChars[k])
            {
            // A CR closes the row and skips the LF expected after it. Row 0's height is not added
            // to rowY, so row 1 starts at y 0 below the title bar.
            case '\r':
                setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
                if (row != 0)
                {
                    rowY += rowHeight + lineGap;
                }
                row++;
                rowHeight = lineHeight;
                lineStart = -1;
                lineEnd = -1;
                lineWidth = 0;
                spriteIndex = -1;
                breakPos = -1;
                // The next row is written empty at once, so blank lines still take up a row.
                setLineRow(row, rowHeight, -1, -1, textAlign, 0, -1, rowY);
                k++;
                break;
            // Space, comma and period are break points: the width before them is noted, and they
            // are then measured like any other character.
            case ' ':
            case ',':
            case '.':
                breakPos = k;
                breakWidth = lineWidth;
                // falls through
            default:
                // If the next character overflows and a break point lies after the row start, the
                // row ends at the break point and k restarts after it. Otherwise the row breaks
                // right at k. Either way the new row begins with the character at k.
                if (lineWidth + charAdvance(textChars[k]) > textWidth)
                {
                    if (breakPos > lineStart)
                    {
                        k = breakPos + 1;
                        lineWidth = breakWidth;
                        lineEnd = k - 1;
                    }
                    setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
                    rowY += rowHeight + lineGap;
                    row++;
                    rowHeight = lineHeight;
                    lineStart = k;
                    lineEnd = k;
                    lineWidth = charAdvance(textChars[k]);
                    spriteIndex = -1;
                    setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, -1, rowY);
                }
                else
                {
                    lineWidth += charAdvance(textChars[k]);
                    if (lineStart < 0)
                    {
                        // The first character of a row is also its first break point with width 0;
                        // since breakPos is not past lineStart, a word wider than the line is
                        // broken at a character.
                        lineStart = k;
                        lineEnd = k;
                        breakPos = k;
                        breakWidth = 0;
                    }
                    else
                    {
                        lineEnd++;
                    }
                }
                break;
            // Alignment set by '[', ']' or '|' carries over to every later row until changed.
            case '[':
                textAlign = 0;
                break;
            case ']':
                textAlign = 2;
                break;
            // '^' closes the row and starts a sprite row as high as the sprite. Its width is one
            // tile plus spacing, or the tile width times the number of "~ab" groups. k skips the
            // groups and the sprite character. For example, "^A~bc~de" uses sprite 33 twice and
            // skips 7 characters.
            case '^':
                if (spriteMeta != null)
                {
                    int bitmapIndex = textChars[k + 1] - 32;

                    setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
                    rowY += rowHeight + lineGap;
                    row++;

                    lineWidth = spriteMeta[2][bitmapIndex] + charSpacing;

                    int repeat = 0;
                    for (int l = k + 2; textChars[l] == '~'; l += 3)
                    {
                        repeat++;
                    }
                    if (repeat > 0)
                    {
                        lineWidth = spriteMeta[2][bitmapIndex] * repeat;
                    }
                    
                    k += repeat * 3;
                    rowHeight = spriteMeta[3][bitmapIndex];
                    spriteIndex = bitmapIndex;
                    lineStart = -1;
                    lineEnd = -1;
                    breakPos = -1;
                    setLineRow(row, rowHeight, -1, -1, textAlign, lineWidth, spriteIndex, rowY);
                }
                
                k++;
                break;
            // '{' forces a new empty row; the current row is written only if it has width.
            case '{':
                if (lineWidth > 0)
                {
                    setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
                }
                rowY += rowHeight + lineGap;
                row++;
                rowHeight = lineHeight;
                lineStart = -1;
                lineEnd = -1;
                lineWidth = 0;
                spriteIndex = -1;
                breakPos = -1;
                setLineRow(row, rowHeight, -1, -1, textAlign, 0, -1, rowY);
                break;
            case '|':
                textAlign = 1;
                break;
            case '}':
                if (lineWidth > 0)
                {
                    setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
                }
                k = textChars.length;
                break;
            }
        }

        // The final row is written and page 0 covers rows 0 to row.
        setLineRow(row, rowHeight, lineStart, lineEnd, textAlign, lineWidth, spriteIndex, rowY);
        textBlocks[0][0] = 0;
        textBlocks[0][1] = row;
        // Row 0 keeps the total text height.
        lineLayout[0][0] = rowY;
        currentPage = 0;
        firstLine = 0;
        currentLine = 1;
        // The count excludes the title row.
        lineCount = textBlocks[0][1] - textBlocks[0][0];
        // Example: a track of 74 and total height 300 give a thumb of 74 × 74 / 300 = 18. With no
        // text height, the thumb fills the track.
        thumbSize = lineLayout[firstLine][0] > 0 ? scrollTrackHeight * scrollTrackHeight / lineLayout[firstLine][0] : scrollTrackHeight;
        if (thumbSize < 2)
        {
            thumbSize = 2;
            return;
        }
        if (thumbSize > scrollTrackHeight)
        {
            thumbSize = scrollTrackHeight;
        }
    }
    
    /**
     * Row arrays are created on first use and reused by later layouts.
     */
    private static void setLineRow(int row, int height, int start, int end, int align, int width, int sprite, int y)
    {
        if (lineLayout[row] == null)
        {
            lineLayout[row] = new int[lineFields];
        }
        
        lineLayout[row][0] = height;
        lineLayout[row][1] = start;
        lineLayout[row][2] = end;
        lineLayout[row][3] = align;
        lineLayout[row][4] = width;
        lineLayout[row][5] = sprite;
        lineLayout[row][6] = y;
    }
    
    public static final boolean loadRecord(String recordStoreName, int len)
    {
        boolean success = false;
        recordBuffer = null;
        
        try 
        {
            // Opens the store, creating it if needed.
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

            if (rs.getNumRecords() == 1)
            {
                // The buffer is allocated at len, and writePos is set to its end. Reads pop from
                // the end, so len must match the length of the saved record for values to line up.
                allocBuffer(len);
                rs.getRecord(1, recordBuffer, 0);
                writePos = recordBuffer == null ? 0 : recordBuffer.length;
                success = true;
            }

            rs.closeRecordStore();
        } 
        catch (Exception e)
        {
            // On any error, a zero-filled buffer of len bytes is written to the store and then
            // dropped, and false is returned.
            allocBuffer(len);
            saveStore(recordStoreName);
            resetBuffer();
        }
        
        return success;
    }
    
    // Rows end with "\r\n", columns are separated by '='.
    public static final String[][] parseTable(String resourceName, int len)
    {
        byte[] data = readResource(resourceName, 0, len);
        
        String[][] gameData = null;
        
        if (data != null)
        {
            int size = data.length;
            int rows = 0;
            
            // Rows are counted by CR bytes, so a last line without CR is not parsed.
            for (int i = 0; i < size; i++)
            {
                if (data[i] == 13)
                    rows++;
            }
            
            gameData = new String[rows][];
            
            int dataIndex = 0;
            int i = 0;
            
            while ((dataIndex < size) && (i < rows))
            {
                // One more column than there are '=' signs in the row.
                int columns = 1;
                int scanIndex = dataIndex;
                
                while ((scanIndex < size) && (data[scanIndex] != 13))
                {
                    if (data[scanIndex] == 61)
                        columns++;
                    
                    scanIndex++;
                }
                
                String[] rowData = new String[columns];
                scanIndex = dataIndex;
                int column = 0;
                
                while ((dataIndex < size) && (data[dataIndex] != 13))
                {
                    if (data[dataIndex] == 61)
                    {
                        // Empty fields stay null; for example, "a==b" gives ["a", null, "b"].
                        if (scanIndex != dataIndex)
                            rowData[column] = new String(data, scanIndex, dataIndex - scanIndex);
                        
                        scanIndex = dataIndex + 1;
                        column++;
                    }
                    
                    dataIndex++;
                }
                
                if (scanIndex != dataIndex)
                    rowData[column] = new String(data, scanIndex, dataIndex - scanIndex);
                
                gameData[i] = rowData;
                i++;
                
                // Skips the CR and the LF that is expected after it.
                dataIndex += 2;
            }
        }
        
        return gameData;
    }
    
    public static final boolean storeExists(String recordStoreName)
    {
        boolean exists = false;
        
        try
        {
            // Opening without create throws when the store is missing, which leaves the result
            // false.
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
            
            if (rs != null)
                exists = true;
                
            rs.closeRecordStore();
        }
        
        catch (Exception e)
        {
        }
        
        return exists;
    }
    
    /**
     * Writes the whole buffer as the store's only record, including any bytes past writePos.
     * Returns false without a buffer or on any error.
     */
    public static final boolean saveStore(String recordStoreName)
    {
        if (recordBuffer == null)
        {
            return false;
        }
        
        boolean success = false;
        
        try 
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            
            // The store holds a single record, so an existing one is replaced.
            if (rs.getNumRecords() == 1)
            {
                rs.closeRecordStore();
                if (RecordStore.listRecordStores() != null)
                    RecordStore.deleteRecordStore(recordStoreName);
                rs = RecordStore.openRecordStore(recordStoreName, true);
            }
            rs.addRecord(recordBuffer, 0, recordBuffer.length);
            rs.closeRecordStore();
            success = true;
        }
        
        catch (Exception e)
        {
        }
        
        return success;
    }
}
