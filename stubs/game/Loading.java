// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** Shown while the game thread loads fonts, the sprite sheet, the saved game and the sounds. */
class Loading extends Screen {
    static final int STEPS = 4;
    volatile int done;

    void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int w = width - 80, y = height / 2;
        g.setColor(0x602020);
        g.drawRect(40, y, w, 8);
        g.setColor(0xB03030);
        g.fillRect(42, y + 2, (w - 3) * done / STEPS, 5);
        if (Res.textFont != null) {
            g.setFont(Res.textFont);
            g.drawString(Res.text(13), width / 2, y - 8, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
