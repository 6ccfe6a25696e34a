/*
 * Runs the MIDlet lifecycle around one shared GameCanvas. The first startApp creates the canvas,
 * makes it current and starts a thread that runs it. Later startApp calls reuse it and call
 * showNotify again. pauseApp forwards hideNotify, and destroyApp frees the canvas before notifying
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN2 extends MIDlet {

    public static GameCanvas gameCanvas = null;
    private static Display display = null;
    public static GloftMMN2 instance;

    public GloftMMN2() {
        System.gc();
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null) {
            // The canvas is created once; the null check means a resume after pauseApp takes the
            // else branch and keeps the running thread and its state.
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            // Set current again, the host would send the canvas a late hideNotify.
            if (display.getCurrent() != gameCanvas) {
                display.setCurrent(gameCanvas);
            }
            // Called directly, so resume work in the canvas runs even when setCurrent was skipped
            // above.
            gameCanvas.showNotify();
        }
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            GameCanvas.collectGarbage();
            // The display is detached only after collectGarbage; gameCanvas is nulled afterwards,
            // so a later startApp would build a fresh canvas.
            display.setCurrent(null);
            gameCanvas = null;
        }
        notifyDestroyed();
    }
}
