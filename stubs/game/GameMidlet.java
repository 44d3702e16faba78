// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The entry point: the first start builds the canvas and its thread, later starts resume. */
public class GameMidlet extends MIDlet {
    private App app;

    public GameMidlet() {
    }

    public void startApp() {
        if (app == null) {
            app = new App(this);
            Display.getDisplay(this).setCurrent(app);
            new Thread(app, "game").start();
        } else {
            app.resumeGame();
        }
    }

    public void pauseApp() {
        if (app != null) app.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (app != null) app.stopGame();
    }
}
