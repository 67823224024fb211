package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The application: one full-screen game canvas that runs its own loop.
 */
public final class QCSMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
