/*
 * Runs the MIDlet on one worker thread: start() launches run(), which repeatedly shows the
 * MenuScreen menu and then plays, shows the help or about text, or shuts down, until stop() clears
 * running. The volatile screen field tells paint and keyPressed, which run on the event thread,
 * where to delegate, so each phase sets it before handing control over and sets it back to
 * SCREEN_NONE after. Progress is kept in open and values. Both are written to and read from the
 * STORE record through MenuScreen's byte buffer. While playing, gameKey turns keys into calls on
 * the cursor field, which is swapped between a SelectionCursor and a Sweeper.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * paint and keyPressed switch on these values, and SCREEN_NONE makes both do nothing while one
     * phase hands over to the next.
     */
    static final int SCREEN_NONE = 0;
    static final int SCREEN_MENU = 1;
    static final int SCREEN_TEXT = 2;
    static final int SCREEN_GAME = 3;
    static final String STORE = "tr";
    /**
     * save allocates and load reads exactly this many bytes, so anything that save writes has to
     * fit within it.
     */
    static final int RECORD_SIZE = 14;

    // Menu branches that runMenu returns.
    static final byte ITEM_PLAY = 1;
    static final byte ITEM_HELP = 3;
    static final byte ITEM_ABOUT = 4;
    static final byte ITEM_SCROLLBAR = 7;
    static final byte ITEM_RESET = 8;

    static final String[] MENU_LABELS = { "SELECT", "BACK", "PLAY", "OPTIONS", "HELP", "ABOUT", "SCROLLBAR ON", "SCROLLBAR OFF", "RESET", "EXIT" };

    // Rows x, y, width, height of the sprites in spr.png: 0 unused, 1-4 the creatures, 5 and 6 the frame corners.
    static final byte[][] SPRITES =
    {
        { 0, 0, 14, 30, 48, 68, 72 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 0, 14, 16, 18, 20, 4, 4 },
        { 0, 14, 16, 18, 20, 4, 4 }
    };

    /**
     * Menu tree passed to MenuScreen.initMenu. This class only reads and writes the third byte of
     * two rows: the ITEM_SCROLLBAR row (1 hides the text scrollbar) and the ITEM_RESET row (1
     * while a saved record exists).
     */
    byte[][] menuData =
    {
        { 0, -1, 5, 0, 1, 2, 3, 4, 5 },
        { 1, 2, 1 },
        { 3, 3, 6, 1 },
        { 1, 4, 1 },
        { 1, 5, 1 },
        { 1, 9, 1 },
        { 0, 3, 2, 0, 7, 8 },
        { 2, 2, 0, 1, 6, 7 },
        { 1, 8, 0 }
    };

    /**
     * These fields are written by the worker thread and read by the event thread in paint and key
     * handling, which is why they are volatile.
     */
    volatile int screen = SCREEN_NONE;
    volatile boolean running;
    volatile boolean playing;
    volatile Cursor cursor;
    Image sprites;
    String[][] creatures;
    /**
     * One flag per creature row, telling whether it is open. Only creature 0 is open at first, and
     * showText and load are the only places that open others.
     */
    boolean[] open = { true, false, false, false };
    // The record: slot 0 the chosen creature, 2 its number (-1 none), 4 the frames it has been edited.
    int[] values = { 0, 0, -1, 0, 0 };

    public GameCanvas()
    {
        // Full screen mode gives getWidth and getHeight the whole display, and every layout below
        // uses those sizes.
        setFullScreenMode(true);
    }

    public void start()
    {
        // running is set before the thread starts, so the loop in run does not see false and end
        // at once.
        running = true;
        Display.getDisplay(tr.instance).setCurrent(this);
        new Thread(this).start();
    }

    public void stop()
    {
        // Clearing playing ends the play loop after its current tick, and clearing running keeps
        // run from showing the menu again.
        running = false;
        playing = false;
    }

    public void redraw()
    {
        // serviceRepaints blocks until paint has finished, so each tick of the play loop draws
        // exactly one finished frame.
        repaint();
        serviceRepaints();
    }

    public void run()
    {
        // MenuScreen gets the canvas and its size first. In the creatures table, column 0 is the
        // name drawn by paintGame and column 1 is the number parsed by confirmSelection.
        MenuScreen.start(this, getWidth(), getHeight());
        creatures = MenuScreen.parseTable("creatures", 0);
        // If spr.png cannot be loaded, sprites stays null and is passed to initText as it is.
        try
        {
            sprites = Image.createImage("/spr.png");
        }
        catch (Exception e)
        {
        }
        load();

        while (running)
        {
            // This is refreshed on every pass because play or a cheat code on the help screen may
            // have created the store since the last time the menu was shown.
            menuData[ITEM_RESET][2] = (byte)(MenuScreen.storeExists(STORE) ? 1 : 0);
            // The menu leaves room below it for the label box. On a 240 by 320 screen with a line
            // height of 10, the label box is 14 high and the menu box is 224 by 290 at (8, 8).
            int labelBoxHeight = MenuScreen.getLineHeight() + 4;
            MenuScreen.initMenu(menuData, MENU_LABELS, 8, 8, getWidth() - 16, getHeight() - labelBoxHeight - 16,
                    MenuScreen.getLineHeight() + 6, 4, 0xFFFFFF, 0x304E07, 0x0D3C00, null, null, false);
            screen = SCREEN_MENU;
            byte choice = MenuScreen.runMenu();
            // RESET is handled without leaving the menu: the store is wiped and runMenu is entered
            // again on the same menu, which now shows RESET with its byte at 0.
            while (choice == ITEM_RESET)
            {
                reset();
                choice = MenuScreen.runMenu();
            }
            // screen is cleared before releaseMenu, so paint on the event thread never draws a
            // menu that has been released.
            screen = SCREEN_NONE;
            MenuScreen.releaseMenu();

            // Only play, help and about are handled; any other choice that runMenu returns shuts
            // the MIDlet down.
            if (choice == ITEM_PLAY)
            {
                play();
            }
            else if (choice == ITEM_HELP)
            {
                showText("help", false);
            }
            else if (choice == ITEM_ABOUT)
            {
                showText("about", true);
            }
            else
            {
                tr.shutdown();
            }
        }
    }

    private void showText(String name, boolean roll)
    {
        // The menu's scrollbar byte is 1 when the option has been toggled off, and that hides the
        // scrollbar on the text screen.
        boolean hideScrollbar = menuData[ITEM_SCROLLBAR][2] == 1;
        MenuScreen.initText(name, 0, 0, 0, getWidth(), getHeight(), false, hideScrollbar, false, null, sprites, SPRITES, 0xB79B00, 0x213703, 0x0D3C00);
        screen = SCREEN_TEXT;
        // This blocks until the text screen closes. With roll set, as for about, the text scrolls
        // by itself.
        MenuScreen.run(roll);
        screen = SCREEN_NONE;

        boolean opened = false;
        // Flag i opens creature i + 1, so creature 0 never changes here. Saving happens only when
        // a creature is newly opened, so just reading help creates no store.
        for (int i = 0; i < MenuScreen.creatureFlag.length; i++)
        {
            if (MenuScreen.creatureFlag[i] && !open[i + 1])
            {
                open[i + 1] = true;
                opened = true;
            }
        }
        if (opened)
        {
            save();
        }
        // Released only after creatureFlag has been read, so the flags are still those of this
        // visit.
        MenuScreen.releaseScreen();
    }

    private void play()
    {
        // The cursor is set before screen becomes SCREEN_GAME and cleared only after screen has
        // left it. Key handling therefore always finds a cursor during SCREEN_GAME.
        cursor = new SelectionCursor(this, open, 0);
        playing = true;
        screen = SCREEN_GAME;
        while (playing)
        {
            cursor.update();
            redraw();
            try
            {
                // Each tick waits 50 ms, so the cursor is updated and the screen redrawn about 20
                // times a second until cancel clears playing.
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        screen = SCREEN_NONE;
        cursor = null;
    }

    void load()
    {
        // The buffer reads back as a stack, so the booleans that save wrote last come back first,
        // in reverse index order, and then the five ints. If the store is missing or unreadable,
        // the defaults are kept.
        if (MenuScreen.storeExists(STORE) && MenuScreen.loadRecord(STORE, RECORD_SIZE))
        {
            for (int i = open.length - 1; i >= 0; i--)
            {
                open[i] = MenuScreen.readBoolean();
            }
            values = MenuScreen.readInts(values.length);
        }
        MenuScreen.resetBuffer();
    }

    private void save()
    {
        // Writes values and then open, the mirror image of the order in which load reads them
        // back.
        MenuScreen.allocBuffer(RECORD_SIZE);
        MenuScreen.writeBytes(MenuScreen.intsToBytes(values));
        for (int i = 0; i < open.length; i++)
        {
            MenuScreen.writeBytes(MenuScreen.booleanToBytes(open[i]));
        }
        MenuScreen.saveStore(STORE);
        MenuScreen.resetBuffer();
    }

    private void reset()
    {
        // Fresh arrays restore the starting state, and clearing the menu byte greys out RESET
        // until the next save.
        MenuScreen.deleteStore(STORE);
        values = new int[] { 0, 0, -1, 0, 0 };
        open = new boolean[] { true, false, false, false };
        menuData[ITEM_RESET][2] = 0;
    }

    // Callbacks of SelectionCursor (step 1: the creature) and Sweeper (step 2: its number).

    int getSelection(int slot)
    {
        return values[slot];
    }

    void setSelection(int index)
    {
        values[0] = index;
    }

    void confirmSelection()
    {
        // Moves to step 2. The Sweeper starts from the number in column 1 of the chosen creature's
        // row, and trim drops surrounding whitespace so parseInt accepts it.
        cursor = new Sweeper(this, Integer.parseInt(creatures[cursor.getValue()][1].trim()));
    }

    void cancel()
    {
        playing = false;
    }

    void confirmValue()
    {
        // The chosen number is kept and saved. A new SelectionCursor then starts again at row 0.
        values[2] = cursor.getValue();
        save();
        restore();
    }

    void restore()
    {
        cursor = new SelectionCursor(this, open, 0);
    }

    void setValue(int slot, int value, boolean save)
    {
        values[slot] = value;
        if (save)
        {
            // Only callers that pass true write the record store; otherwise the change stays in
            // memory until the next save.
            save();
        }
    }

    void resetValue(int slot)
    {
        values[slot] = 0;
    }

    void countFrame(int slot)
    {
        // This counter drives the blinking in paintGame, and resetValue sets it back to 0.
        values[slot]++;
    }

    protected void paint(Graphics g)
    {
        switch (screen)
        {
            case SCREEN_MENU:
                MenuScreen.paintMenu(g);
                break;
            case SCREEN_TEXT:
                MenuScreen.paintText(g);
                break;
            case SCREEN_GAME:
                paintGame(g);
                break;
            default:
                break;
        }
    }

    private void paintGame(Graphics g)
    {
        // A local copy, because the worker thread may replace or clear the cursor while this paint
        // is running.
        Cursor c = cursor;
        if (c == null)
        {
            return;
        }
        int width = getWidth();
        int lineHeight = MenuScreen.getLineHeight();
        int pitch = Facade.getLinePitch();
        boolean editing = c instanceof Sweeper;
        // While a number is being edited, the cursor's value is that number, so the highlighted
        // row comes from values[0] instead.
        int marked = editing ? values[0] : c.getValue();

        g.setClip(0, 0, width, getHeight());
        g.setColor(0x213703);
        g.fillRect(0, 0, width, getHeight());

        // Rows start one pitch below the top and follow one pitch apart: with a pitch of 14, row i
        // has its top at 14 * (i + 1).
        int y = pitch;
        for (int i = 0; i < creatures.length; i++)
        {
            if (i == marked)
            {
                g.setColor(0x152401);
                // The highlight reaches 3 px above and below the text. drawRect covers width + 1
                // by height + 1, so the frame is given one pixel less each way to land on the
                // filled box.
                g.fillRect(8, y - 3, width - 16, lineHeight + 6);
                g.setColor(0xB79B00);
                g.drawRect(8, y - 3, width - 17, lineHeight + 5);
            }
            Facade.drawText(g, creatures[i][0], width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            if (!open[i])
            {
                // Closed creatures are dimmed by hatching them.
                g.setColor(i == marked ? 0x152401 : 0x213703);
                // Every second pixel row of a closed creature's line is overdrawn in its
                // background colour.
                for (int k = y; k <= y + lineHeight; k += 2)
                {
                    g.drawLine(8, k, width - 9, k);
                }
            }
            y += pitch;
        }

        // While editing, the Sweeper's value is shown; otherwise the saved number is shown, with
        // -1 shown as "-".
        int number = editing ? c.getValue() : values[2];
        String text = number < 0 ? "-" : String.valueOf(number);
        // swapCharSpacing returns the spacing it replaces, and that value is put back at the end
        // so other text keeps its own spacing.
        int spacing = Facade.swapCharSpacing(3);
        int boxWidth = Facade.measureText(text);
        int boxHeight = Facade.getDigitHeight();
        // Leaves one empty row below the last creature.
        y += pitch;
        g.setColor(0xFFFFFF);
        // Subtraction binds tighter than the shift, so the box is centred on (width - boxWidth) /
        // 2 with a 4 px margin. For example, width 240 and boxWidth 20 put it at x = 106 with a
        // width of 27.
        g.drawRect((width - boxWidth >> 1) - 4, y - 4, boxWidth + 7, boxHeight + 7);
        // While editing, the digits are hidden whenever bit 3 of the frame counter is set. Counts
        // 8 to 15 hide them and 16 to 23 show them, so the number blinks every 8 frames.
        if (!editing || (values[4] & 8) == 0)
        {
            Facade.drawText(g, text, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        Facade.swapCharSpacing(spacing);
    }

    // Arrow and select keys become their game action, every other key stays its code.
    private int keyOf(int keyCode)
    {
        // Only negative codes are translated. Digit keys keep their own codes, so gameKey and
        // MenuScreen can tell KEY_NUM5 from FIRE even where both map to the same game action.
        if (keyCode < 0)
        {
            int action = getGameAction(keyCode);
            if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE)
            {
                return action;
            }
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode)
    {
        int key = keyOf(keyCode);
        switch (screen)
        {
            case SCREEN_MENU:
                MenuScreen.setKey(key);
                break;
            case SCREEN_TEXT:
                MenuScreen.handleKey(key);
                break;
            case SCREEN_GAME:
                gameKey(key);
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Only the menu and the text screen track key releases; the game reacts to presses alone.
        if (screen == SCREEN_MENU)
        {
            MenuScreen.onMenuKeyRelease();
        }
        else if (screen == SCREEN_TEXT)
        {
            MenuScreen.onKeyRelease();
        }
    }

    private void gameKey(int key)
    {
        // A local copy, so a cursor swapped by activate or clear cannot change which object the
        // rest of this switch uses.
        Cursor c = cursor;
        switch (key)
        {
            case UP:
            case LEFT:
            case KEY_NUM2:
            case KEY_NUM4:
                c.previous();
                break;
            case DOWN:
            case RIGHT:
            case KEY_NUM6:
            case KEY_NUM8:
                c.next();
                break;
            case FIRE:
            case KEY_NUM5:
            case -6:
                c.activate();
                break;
            case -7:
            case KEY_POUND:
            case KEY_NUM0:
                c.deselect();
                break;
            case -8:
            case KEY_STAR:
                c.clear();
                break;
            default:
                // Unmapped keys return without a redraw.
                return;
        }
        redraw();
    }
}
