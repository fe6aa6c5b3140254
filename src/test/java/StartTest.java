/*
 * Starts the MIDlet, checks that the game canvas is current and that the menu has been painted,
 * then chooses EXIT and checks that the MIDlet has ended and the worker loop has stopped.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class StartTest
{
    @Test
    public void startShowsThePaintedMenuAndExitEndsTheMidlet() throws Exception
    {
        Phone.start();
        tr midlet = tr.instance;
        assertSame(tr.game, Display.getDisplay(midlet).getCurrent());

        Phone.waitFor(() -> MenuScreen.dialogAnim == 0);
        BufferedImage screen = Phone.screen();
        // The menu's frame and the SELECT label's box are drawn in the text colour.
        assertEquals(0xFFFFFF, screen.getRGB(8, 8) & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen.getRGB(0, 219) & 0xFFFFFF);

        // Item 4 is EXIT, which goes to the shutdown branch of run.
        Phone.choose(4);
        Phone.waitFor(() -> tr.instance == null);
        assertFalse(tr.game.running);
        assertEquals(GameCanvas.SCREEN_NONE, tr.game.screen);
    }
}
