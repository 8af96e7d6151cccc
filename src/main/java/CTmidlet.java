import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameScreen runs the whole game on its own thread and calls exitGame when its loop
 * ends.
 */
public class CTmidlet extends MIDlet {
    GameScreen gameScreen;

    /** startApp comes again after a pause, so the one GameScreen is made only once. */
    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
