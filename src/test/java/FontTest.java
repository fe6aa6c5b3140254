/*
 * Checks text placement and metrics by drawing into a black offscreen image and measuring the box
 * of white pixels. The tests cover MenuScreen's anchors and glyph lookup and the Facade's digit
 * height, line pitch, spacing and width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FontTest
{
    @BeforeClass
    public static void startMidlet()
    {
        Phone.start();
    }

    // left, right, top and bottom of the white pixels drawn by one call
    private static int[] ink(String text, int x, int y, int anchor, boolean facade)
    {
        // The image is cleared to black, so the only white pixels are those the text call drew.
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 40);
        if (facade)
        {
            Facade.drawText(g, text, x, y, anchor);
        }
        else
        {
            MenuScreen.drawString(g, text, x, y, anchor);
        }
        int[] rgb = new int[120 * 40];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
        // The box starts inverted, at left 120 and right -1, so the first white pixel sets it. If
        // nothing is drawn, it stays inverted.
        int[] box = { 120, -1, 40, -1 };
        for (int i = 0; i < rgb.length; i++)
        {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
            {
                // Pixels are stored row by row, so i % 120 is the column and i / 120 is the row.
                box[0] = Math.min(box[0], i % 120);
                box[1] = Math.max(box[1], i % 120);
                box[2] = Math.min(box[2], i / 120);
                box[3] = Math.max(box[3], i / 120);
            }
        }
        return box;
    }

    @Test
    public void anchorsPlaceTextByItsMeasuredWidth()
    {
        int width = MenuScreen.measureText("HELLO");
        int height = MenuScreen.getLineHeight();
        // If the width were 30, LEFT at x = 10 would fill columns 10 to 39 and RIGHT at x = 100
        // would fill 70 to 99. BOTTOM|HCENTER at (60, 20) would fill 45 to 74 on the rows that end
        // at 19.
        assertArrayEquals(new int[] { 10, 10 + width - 1, 5, 5 + height - 1 }, ink("HELLO", 10, 5, Graphics.TOP | Graphics.LEFT, false));
        assertArrayEquals(new int[] { 100 - width, 99, 5, 5 + height - 1 }, ink("HELLO", 100, 5, Graphics.TOP | Graphics.RIGHT, false));
        assertArrayEquals(new int[] { 60 - (width >> 1), 60 - (width >> 1) + width - 1, 20 - height, 19 }, ink("HELLO", 60, 20, Graphics.BOTTOM | Graphics.HCENTER, false));
    }

    @Test
    public void cyrillicLettersAndTheirWindows1251CodesShareAGlyph()
    {
        // Upper and lower case Cyrillic letters and their windows-1251 byte values all map to the
        // same glyph, lower case Latin maps to upper case, and a character with no glyph gets
        // index 0.
        assertEquals(64, MenuScreen.charToGlyphIndex('\u0410'));
        assertEquals(MenuScreen.charToGlyphIndex('\u0414'), MenuScreen.charToGlyphIndex(0xC4));
        assertEquals(MenuScreen.charToGlyphIndex('\u0414'), MenuScreen.charToGlyphIndex('\u0434'));
        assertEquals(MenuScreen.charToGlyphIndex('\u0414'), MenuScreen.charToGlyphIndex(0xE4));
        assertEquals(95, MenuScreen.charToGlyphIndex(0xDF));
        assertEquals(MenuScreen.charToGlyphIndex('Q'), MenuScreen.charToGlyphIndex('q'));
        assertEquals(0, MenuScreen.charToGlyphIndex(0x2603));
    }

    @Test
    public void facadeGivesDigitHeightPitchSpacingAndWidth()
    {
        // The digit height is the ink height of "5", and the pitch is the line height plus
        // lineGap.
        int[] five = ink("5", 10, 5, Graphics.TOP | Graphics.LEFT, true);
        assertEquals(five[3] - five[2] + 1, Facade.getDigitHeight());
        assertEquals(MenuScreen.getLineHeight() + MenuScreen.lineGap, Facade.getLinePitch());

        int narrow = Facade.measureText("360");
        assertEquals(MenuScreen.measureText("360"), narrow);
        // Raising the spacing from 1 to 4 widens each of the two gaps in "360" by 3 px, which
        // makes it 6 px wider. Setting it back to 1 restores the width.
        assertEquals(1, Facade.swapCharSpacing(4));
        assertEquals(narrow + 6, Facade.measureText("360"));
        assertEquals(4, Facade.swapCharSpacing(1));
        assertEquals(narrow, Facade.measureText("360"));
    }
}
