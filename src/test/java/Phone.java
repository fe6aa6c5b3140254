import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

// Starts the MIDlet in headless MicroEmulator and presses keys on the game canvas as the device does.
final class Phone
{
    static void start()
    {
        // Every test class starts the MIDlet in this JVM and waits until the menu is showing.
        Headless.main(new String[] { "--usesystemclassloader", "--quiet", "tr" });
        waitFor(() -> tr.game != null && tr.game.screen == GameCanvas.SCREEN_MENU);
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Fails the test after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int code(int gameAction)
    {
        return tr.game.getKeyCode(gameAction);
    }

    static void key(int keyCode)
    {
        // Sent from the test thread straight to the canvas, as a press followed by a release.
        tr.game.keyPressed(keyCode);
        tr.game.keyReleased(keyCode);
    }

    // A menu key, once the menu takes keys again, and until runMenu has read it.
    static void menuKey(int keyCode)
    {
        // Waits until the dialog animation is over, then until runMenu has consumed the key, so
        // the next assertion sees its effect.
        waitFor(() -> MenuScreen.dialogAnim == 0);
        key(keyCode);
        waitFor(() -> MenuScreen.pendingKey == 0);
    }

    // Picks the root menu item at index and selects it.
    static void choose(int item)
    {
        while (MenuScreen.selectedItem != item)
        {
            menuKey(code(Canvas.DOWN));
        }
        menuKey(code(Canvas.FIRE));
    }

    // A text screen key, once the panel has stopped scrolling, and until the text loop has read it.
    static void textKey(int keyCode)
    {
        // Waits for the panel to stop scrolling and for 20 ms without a paint.
        waitFor(() -> !MenuScreen.scrolling && System.currentTimeMillis() - MenuScreen.lastPaintAt > 20);
        key(keyCode);
        waitFor(() -> MenuScreen.pendingKey == 0);
    }

    // The screen as the device shows it.
    static BufferedImage screen() throws Exception
    {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        // Reads the private "context" field of the emulator's display by reflection to reach its
        // image.
        Field field = display.getClass().getDeclaredField("context");
        field.setAccessible(true);
        EmulatorContext context = (EmulatorContext)field.get(display);
        return (BufferedImage)((J2SEMutableImage)context.getDisplayComponent().getDisplayImage()).getImage();
    }
}
