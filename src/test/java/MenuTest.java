/*
 * Drives the root menu and the options branch with Phone key presses. The tests check that the
 * selection wraps, that the scrollbar option toggles, that RESET is drawn hatched and ignored
 * while no store exists, and that BACK returns to the root item.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
    @BeforeClass
    public static void startMidlet()
    {
        Phone.start();
    }

    @Test
    public void itemsWrapBothWays()
    {
        // There are five root items, so UP from item 0 wraps to item 4.
        assertEquals(0, MenuScreen.selectedItem);
        Phone.menuKey(Phone.code(Canvas.UP));
        assertEquals(4, MenuScreen.selectedItem);
        Phone.menuKey(Phone.code(Canvas.DOWN));
        assertEquals(0, MenuScreen.selectedItem);
    }

    @Test
    public void optionsOpenCycleAndGoBackToTheItemLeft() throws Exception
    {
        Phone.choose(1);
        assertEquals(6, MenuScreen.selectedBranch);
        assertEquals(3, MenuScreen.headerIndex);

        // FIRE and KEY_NUM5 (53) each toggle the scrollbar option's byte.
        Phone.menuKey(Phone.code(Canvas.FIRE));
        assertEquals(1, tr.game.menuData[GameCanvas.ITEM_SCROLLBAR][2]);
        Phone.menuKey(53);
        assertEquals(0, tr.game.menuData[GameCanvas.ITEM_SCROLLBAR][2]);

        // RESET is hatched while there is no store, and choosing it does nothing.
        assertFalse(MenuScreen.storeExists(GameCanvas.STORE));
        Phone.menuKey(Phone.code(Canvas.DOWN));
        // The test waits for the dialog and preview animations to end and then pauses a little
        // longer, so the screen has settled before its pixels are read.
        Phone.waitFor(() -> MenuScreen.dialogAnim == 0 && MenuScreen.previewSteps == 0);
        Phone.sleep(100);
        // A hatched label has white on at most about half of its rows, while the normal label of
        // item 0 has white on every row.
        assertTrue(inkRows(1) <= MenuScreen.lineHeight / 2 + 1);
        assertEquals(MenuScreen.lineHeight, inkRows(0));
        Phone.menuKey(Phone.code(Canvas.FIRE));
        Phone.sleep(100);
        assertEquals(GameCanvas.SCREEN_MENU, tr.game.screen);
        assertEquals(6, MenuScreen.selectedBranch);

        // Key -7 returns to the root with OPTIONS, item 1, still selected, and the final UP leaves
        // the selection on item 0.
        Phone.menuKey(-7);
        assertEquals(0, MenuScreen.selectedBranch);
        assertEquals(1, MenuScreen.selectedItem);
        Phone.menuKey(Phone.code(Canvas.UP));
    }

    // The rows of a menu item's label that hold any white pixel.
    private static int inkRows(int item) throws Exception
    {
        BufferedImage screen = Phone.screen();
        // The label's top comes two pixels into the item's box. With itemY 8, spacing 4 and item
        // height 16, item 1's label starts at 8 + 4 + 20 + 2 = 34.
        int top = MenuScreen.itemY + MenuScreen.itemSpacing + item * (MenuScreen.itemHeight + MenuScreen.itemSpacing) + 2;
        int rows = 0;
        for (int y = top; y < top + MenuScreen.lineHeight; y++)
        {
            // The scan stays 2 px inside the menu box, and one white pixel is enough to count a
            // row.
            for (int x = MenuScreen.menuX + 2; x < MenuScreen.menuX + MenuScreen.menuWidth - 2; x++)
            {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
                {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }
}
