/*
 * Plays through the game canvas. The tests cover creature selection over open creatures, number
 * editing with its limits, saving on FIRE, leaving without saving, clearing with '*', and RESET
 * wiping the record.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
    /**
     * The same values as the MIDP Canvas game actions UP, DOWN and FIRE. press only sends
     * keyPressed, as gameKey needs nothing more.
     */
    static final int UP = 1;
    static final int DOWN = 6;
    static final int FIRE = 8;

    @BeforeClass
    public static void startMidlet()
    {
        Phone.start();
    }

    private static void play()
    {
        Phone.choose(0);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_GAME);
    }

    private static void press(int gameAction)
    {
        tr.game.keyPressed(Phone.code(gameAction));
    }

    private static void back()
    {
        // Key -7 reaches deselect, and from the selection step the test expects it to end play and
        // return to the menu.
        tr.game.keyPressed(-7);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_MENU);
    }

    // the number saved in the record store, as a new start of the game reads it
    private static int savedNumber()
    {
        // A new canvas reads the record store itself, so this checks what was saved and not
        // tr.game's values in memory.
        GameCanvas game = new GameCanvas();
        game.load();
        return game.values[2];
    }

    @Test
    public void selectionSkipsClosedCreaturesAndWraps()
    {
        play();
        assertEquals(0, tr.game.cursor.getValue());
        // Only creature 0 is open at first, so DOWN has nowhere to move.
        press(DOWN);
        assertEquals(0, tr.game.cursor.getValue());
        back();

        Phone.choose(2);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_TEXT);
        // On the help screen, '#' (35) followed by '2' (50) opens creature 2 through a cheat code,
        // and '5' (53) leaves. Selection then cycles 0, 2, 0 and skips the closed rows.
        Phone.textKey(35);
        Phone.textKey(50);
        Phone.textKey(53);
        Phone.waitFor(() -> tr.game.screen == GameCanvas.SCREEN_MENU);

        play();
        press(DOWN);
        assertEquals(2, tr.game.cursor.getValue());
        press(DOWN);
        assertEquals(0, tr.game.cursor.getValue());
        press(UP);
        assertEquals(2, tr.game.cursor.getValue());
        press(UP);
        back();
    }

    @Test
    public void numberStepsFromTheMinimumAndIsSavedOnFire()
    {
        play();
        assertEquals(0, tr.game.cursor.getValue());
        press(FIRE);
        assertTrue(tr.game.cursor instanceof Sweeper);
        // The number starts at FOX's 5 and moves in steps of 5, with -1 as its floor. Eighty steps
        // up from 5 would pass 400, but the value stops at 360.
        assertEquals(5, tr.game.cursor.getValue());
        press(DOWN);
        assertEquals(10, tr.game.cursor.getValue());
        press(UP);
        press(UP);
        assertEquals(-1, tr.game.cursor.getValue());
        press(UP);
        assertEquals(-1, tr.game.cursor.getValue());
        press(DOWN);
        assertEquals(5, tr.game.cursor.getValue());
        for (int i = 0; i < 80; i++)
        {
            press(DOWN);
        }
        assertEquals(360, tr.game.cursor.getValue());
        press(FIRE);
        assertTrue(tr.game.cursor instanceof SelectionCursor);
        assertEquals(360, tr.game.values[2]);
        assertEquals(360, savedNumber());

        // BACK leaves the saved record as it was; '*' clears the frames the number was edited.
        press(FIRE);
        press(DOWN);
        tr.game.keyPressed(-7);
        assertTrue(tr.game.cursor instanceof SelectionCursor);
        assertEquals(360, savedNumber());
        press(FIRE);
        // Waits for the edit-frame counter to pass 2, so that '*' (42) visibly resets it to 0.
        Phone.waitFor(() -> tr.game.values[4] > 2);
        tr.game.keyPressed(42);
        assertEquals(0, tr.game.values[4]);
        assertTrue(tr.game.cursor instanceof SelectionCursor);
        back();
    }

    @Test
    public void resetDeletesTheSavedRecord()
    {
        play();
        // Selecting and then confirming saves the record, which creates the store.
        press(FIRE);
        press(FIRE);
        back();
        assertTrue(MenuScreen.storeExists(GameCanvas.STORE));

        // In OPTIONS, DOWN reaches RESET, which is enabled now that a store exists, and FIRE wipes
        // the store and restores the starting values and open flags.
        Phone.choose(1);
        Phone.menuKey(Phone.code(Canvas.DOWN));
        assertEquals(1, tr.game.menuData[GameCanvas.ITEM_RESET][2]);
        Phone.menuKey(Phone.code(Canvas.FIRE));
        assertFalse(MenuScreen.storeExists(GameCanvas.STORE));
        assertEquals(-1, tr.game.values[2]);
        assertArrayEquals(new boolean[] { true, false, false, false }, tr.game.open);
        Phone.menuKey(-7);
    }
}
