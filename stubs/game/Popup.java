// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** A message box over the screen under it; Fire closes it. */
class Popup extends Screen {
    Screen under;
    TextBlock[] blocks;

    Popup(Screen under, String text, int portrait) {
        this.under = under;
        blocks = new TextBlock[] {new TextBlock(text, Res.textFont, portrait, width - 64)};
    }

    void keyPressed(int key) {
        if (key == -5) App.show(under);
    }

    void paint(Graphics g) {
        under.paint(g);
        TextBlock text = blocks[0];
        int portrait = text.icons[0];
        int h = Math.max(text.height, portrait >= 0 ? Res.sprites[portrait][3] : 0) + 12;
        int y = Level.playHeight - h - 6;
        g.setClip(0, 0, width, height);
        g.setColor(0x101010);
        g.fillRect(6, y, width - 12, h);
        g.setColor(0xA02020);
        g.drawRect(6, y, width - 13, h - 1);
        if (portrait >= 0) Res.drawIcon(g, portrait, 12, y + 6);
        g.setColor(0xD0D0D0);
        text.draw(g, 34, y + 6, Graphics.TOP | Graphics.LEFT);
    }
}
