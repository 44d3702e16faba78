// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** A conversation over the level, page by page. While it is open its event is set; the last
 *  page posts the event. It draws only when its redraw flag is set, and clears the flag. */
class Dialog extends Screen {
    int event;
    boolean redraw = true;
    private final Screen under;
    private final int[] pages;
    private final int person;
    private int page;

    Dialog(Screen under, int[] pages, int event, int person) {
        this.under = under;
        this.pages = pages;
        this.event = event;
        this.person = person;
    }

    void keyPressed(int key) {
        if (key != -5 || event == -1) return;
        if (page + 1 < pages.length) {
            page++;
            redraw = true;
            return;
        }
        int done = event;
        event = -1;
        App.show(under);
        App.post(done, Integer.valueOf(person));
    }

    void paint(Graphics g) {
        if (!redraw) return;
        redraw = false;
        under.paint(g);
        TextBlock text = new TextBlock(Res.text(pages[page]), Res.textFont, -1, width - 40);
        int h = text.height + 16, y = Level.playHeight - h - 6;
        g.setClip(0, 0, width, height);
        g.setColor(0x18100C);
        g.fillRect(4, y, width - 8, h);
        g.setColor(0xC08040);
        g.drawRect(4, y, width - 9, h - 1);
        Res.drawIcon(g, Res.PORTRAIT_NURSE, 10, y + 8);
        g.setColor(0xE0D0B0);
        text.draw(g, 32, y + 8, Graphics.TOP | Graphics.LEFT);
    }
}
