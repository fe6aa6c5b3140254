/*
 * Tests the help and about text screens: line-by-line scrolling and the keys that close them, the
 * layout of sprite and wrapped lines, the scrollbar option, about rolling by itself, the cheat
 * codes that open creatures, and a one-line text.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TextTest
{
    static final int HELP = 2;
    static final int ABOUT = 3;

    @BeforeClass
    public static void startMidlet()
    {
        Phone.start();
    }

    private static void open(int item)
    {
        // The time is taken before choosing, so the wait needs a paint from this opening and not
        // one left from an earlier screen.
        long start = System.currentTimeMillis();
        Phone.choose(item);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_TEXT && MenuScreen.lastPaintAt >= start);
    }

    private static void leave(int keyCode)
    {
        Phone.textKey(keyCode);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_MENU);
    }

    @Test
    public void helpScrollsALineAtATimeAndLeavesForTheMenu()
    {
        open(HELP);
        assertEquals("HELP", new String(MenuScreen.textChars, MenuScreen.lineLayout[0][1], MenuScreen.lineLayout[0][2] - MenuScreen.lineLayout[0][1] + 1));
        assertEquals(1, MenuScreen.currentLine);
        Phone.textKey(Phone.code(Canvas.UP));
        assertEquals(1, MenuScreen.currentLine);
        Phone.textKey(Phone.code(Canvas.DOWN));
        Phone.textKey(56);
        assertEquals(3, MenuScreen.currentLine);
        Phone.textKey(Phone.code(Canvas.UP));
        Phone.textKey(50);
        assertEquals(1, MenuScreen.currentLine);
        leave(53);

        // FIRE, -6 and -7 also close help, as '5' does.
        int[] keys = { Phone.code(Canvas.FIRE), -6, -7 };
        for (int i = 0; i < keys.length; i++)
        {
            open(HELP);
            leave(keys[i]);
        }
    }

    @Test
    public void helpLaysOutSpriteLinesAndWrapsLongLines()
    {
        open(HELP);
        int sprites = 0;
        for (int row = 1; row <= MenuScreen.textBlocks[0][1]; row++)
        {
            // Entry 4 of a row is its width and entry 5 its sprite index, negative for no sprite.
            // A sprite row's entry 0 must equal that sprite's value in SPRITES[3].
            int[] line = MenuScreen.lineLayout[row];
            assertTrue(line[4] <= MenuScreen.textWidth);
            if (line[5] >= 0)
            {
                sprites++;
                assertEquals(GameCanvas.SPRITES[3][line[5]], line[0]);
            }
        }
        assertEquals(4, sprites);
        // The long paragraph's first row breaks after a word, at a space.
        assertEquals(' ', MenuScreen.textChars[MenuScreen.lineLayout[2][2]]);
        assertEquals(MenuScreen.lineLayout[2][2] + 1, MenuScreen.lineLayout[3][1]);
        leave(53);
    }

    @Test
    public void scrollbarOptionOffHidesTheScrollbar() throws Exception
    {
        open(HELP);
        // A pixel inside the scrollbar track has the scrollbar colour while the bar is shown and
        // the panel colour once the option hides it.
        assertEquals(0xB79B00, Phone.screen().getRGB(MenuScreen.panelWidth - 5, MenuScreen.textY + 2) & 0xFFFFFF);
        leave(53);

        Phone.choose(1);
        Phone.menuKey(Phone.code(Canvas.FIRE));
        Phone.menuKey(-7);
        open(HELP);
        assertTrue(MenuScreen.noScrollbar);
        assertEquals(0x213703, Phone.screen().getRGB(MenuScreen.panelWidth - 5, MenuScreen.textY + 2) & 0xFFFFFF);
        leave(53);

        // Toggles the option back, so later tests see the scrollbar again.
        Phone.choose(1);
        Phone.menuKey(Phone.code(Canvas.FIRE));
        Phone.menuKey(-7);
    }

    @Test
    public void aboutRollsToItsLastLineByItselfAndIgnoresKeys()
    {
        open(ABOUT);
        // Keys pressed during the roll do not close about. The screen returns to the menu by
        // itself, once the current line has reached the target line.
        Phone.sleep(300);
        Phone.key(Phone.code(Canvas.FIRE));
        Phone.key(53);
        Phone.sleep(300);
        assertEquals(GameCanvas.SCREEN_TEXT, tr.game.screen);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_MENU);
        assertEquals(MenuScreen.targetLine, MenuScreen.currentLine);
    }

    @Test
    public void cheatCodesOnHelpOpenCreatures()
    {
        // A pause of more than a second, or another digit, opens nothing.
        open(HELP);
        // '#' followed by '8' more than a second later, or '#' followed by '9', opens nothing, and
        // since showText saves only on a new opening, no store appears.
        Phone.textKey(35);
        Phone.sleep(1100);
        Phone.textKey(56);
        leave(53);
        open(HELP);
        Phone.textKey(35);
        Phone.textKey(57);
        leave(53);
        assertFalse(tr.game.open[1] || tr.game.open[2] || tr.game.open[3]);
        assertFalse(MenuScreen.storeExists(GameCanvas.STORE));

        // '#' followed by '8', '2' or '7' opens creatures 1, 2 and 3 in turn, and the first
        // opening creates the store.
        int[] digits = { 56, 50, 55 };
        for (int i = 0; i < digits.length; i++)
        {
            open(HELP);
            Phone.textKey(35);
            Phone.textKey(digits[i]);
            leave(53);
            assertTrue(tr.game.open[i + 1]);
        }
        assertTrue(MenuScreen.storeExists(GameCanvas.STORE));
    }

    @Test
    public void aTitleWithOneLineLaysOutWithAFullThumb()
    {
        // Loads the "line" resource directly, with no sprites. A single line makes the scrollbar
        // thumb fill its whole track.
        MenuScreen.initText("line", 0, 0, 0, tr.game.getWidth(), tr.game.getHeight(), false, false, false, null, null, null, 0xB79B00, 0x213703, 0x0D3C00);
        assertEquals(1, MenuScreen.lineCount);
        assertEquals(MenuScreen.scrollTrackHeight, MenuScreen.thumbSize);
        MenuScreen.releaseScreen();
    }
}
