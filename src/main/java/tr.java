/*
 * MIDlet entry point that keeps a static reference to itself and builds the GameCanvas when it is
 * constructed.
 */
import javax.microedition.midlet.MIDlet;

public final class tr extends MIDlet {

    static tr instance;
    static GameCanvas game;
    boolean first = true;

    public final void destroyApp(boolean unconditional) {
        game.stop();
        notifyDestroyed();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public tr() {
        tr.instance = this;

        game = new GameCanvas();
    }

    public final void startApp() {
        // startApp runs again after each resume, so the flag starts the canvas only once.
        if (first) {
            game.start();
            first = false;
        }
    }

    public static void shutdown() {
        tr.instance.destroyApp(true);
        tr.instance.notifyDestroyed();
        tr.instance = null;
    }
}
