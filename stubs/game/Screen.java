// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** Base of every screen. The viewport is static: the host resizes it in its wide view, and every
 *  screen lays itself out from it. */
abstract class Screen {
    static int width = 240, height = 320;

    abstract void paint(Graphics g);

    /** Called when the screen becomes the current one. */
    void shown() {
    }

    /** One step of the game thread. */
    void tick() {
    }

    void keyPressed(int key) {
    }

    void keyReleased(int key) {
    }
}
