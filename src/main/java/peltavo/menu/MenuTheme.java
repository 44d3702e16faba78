package peltavo.menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Colours, layout and drawing helpers for the menus, on a 240×320 canvas. */
final class MenuTheme {
    static final int COLOR_BG = 0x0A0A0A;
    static final int COLOR_PANEL = 0x141414;
    static final int COLOR_TITLE = 0xE0E0E0;
    static final int COLOR_ITEM = 0x9A9A9A;
    static final int COLOR_VALUE = 0xBEBEBE;
    static final int COLOR_SELECTED = 0xFFFFFF;
    static final int COLOR_DISABLED = 0x555555;
    static final int COLOR_BAR = 0x4A0000;         // selection fill and header rule
    static final int COLOR_ACCENT = 0xAA1E1E;      // selection edge and scroll thumb
    static final int COLOR_SECTION = 0x963C3C;
    static final int COLOR_TEXT = 0x8C8C8C;
    static final int COLOR_RULE = 0x282828;        // scroll bar track
    static final int COLOR_BUTTON = 0x222222;
    static final int W = 240;
    static final int H = 320;
    static final int MARGIN = 8;

    private MenuTheme() {
    }

    static Font titleFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    static Font bold() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    static Font plain() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void header(Graphics g, String title, boolean back) {
        header(g, title, back, W);
    }

    static final int TEXT_X = 16;
    static final int TITLE_Y = 12;
    static final int RULE_Y = 38;
    static final int LIST_TOP = 44;
    static final int ROW_H = 24;
    static final int TEXT_DROP = 3;

    static final int BACK_W = 14;

    /** Left-aligned title at the top, a back chevron when asked for, and a rule below. */
    static void header(Graphics g, String title, boolean back, int width) {
        g.setFont(titleFont());
        g.setColor(COLOR_TITLE);
        if (back) {
            // Centres the back mark on the title's line of text.
            backMark(g, TEXT_X, TITLE_Y + titleFont().getHeight() / 2 + 1);
        }
        g.drawString(title, TEXT_X + (back ? BACK_W : 0), TITLE_Y, Graphics.LEFT | Graphics.TOP);
        g.setColor(COLOR_BAR);
        // The rule spans the given width minus a margin on each side. With the default width it is
        // 224 pixels wide.
        g.fillRect(MARGIN, RULE_Y, width - MARGIN * 2, 1);
    }

    /** A section heading with a rule above it and the back mark beside it. */
    static void panelHeader(Graphics g, String title, int top) {
        g.setColor(COLOR_BAR);
        g.fillRect(0, top, W, 1);
        g.setFont(bold());
        g.setColor(COLOR_TITLE);
        // Lines up the middle of the mark with the heading text, which starts at top + 8.
        backMark(g, TEXT_X, top + 5 + TEXT_DROP + bold().getHeight() / 2 - 1);
        g.drawString(title, TEXT_X + BACK_W, top + 5 + TEXT_DROP, Graphics.LEFT | Graphics.TOP);
    }

    /** Whether a point lies in the left half of the header or panel heading between the given rows. */
    static boolean onBack(float vx, float vy, int headerTop, int headerBottom) {
        // headerBottom is exclusive, and only the left 120 pixels count.
        return vy >= headerTop && vy < headerBottom && vx < W / 2;
    }

    /**
     * Draws a left-pointing mark ten rows tall, from cy - 5 to cy + 4. Its tip is at x and it is 6
     * pixels wide, which leaves room inside BACK_W before the title.
     */
    private static void backMark(Graphics g, int x, int cy) {
        for (int i = 0; i < 5; i++) {
            g.fillRect(x + 4 - i, cy - 5 + i, 2, 1);
            g.fillRect(x + 4 - i, cy + 4 - i, 2, 1);
        }
    }

    /** Selection fill with an accent-coloured leading edge. */
    static void selectionBar(Graphics g, int y, int height) {
        g.setColor(COLOR_BAR);
        g.fillRect(MARGIN, y, W - MARGIN * 2, height);
        g.setColor(COLOR_ACCENT);
        g.fillRect(MARGIN, y, 2, height);
    }

    static void scrollBar(Graphics g, int top, int view, int scroll, int total) {
        // Nothing is drawn when the content fits in the view.
        if (total <= view) {
            return;
        }
        // Sits in the right margin, at x = 235.
        int x = W - MARGIN + 3;
        g.setColor(COLOR_RULE);
        g.fillRect(x, top, 2, view);
        g.setColor(COLOR_ACCENT);
        // Thumb size and offset scale by view/total. With view 200, total 400 and scroll 100, the
        // thumb is 100 pixels tall and starts 50 below top.
        g.fillRect(x, top + scroll * view / total, 2, view * view / total);
    }

    /** Four-row chevron pointing left or right. */
    static void chevron(Graphics g, int x, int cy, boolean left) {
        for (int i = 0; i < 4; i++) {
            // Pointing left puts the tip at x on the middle rows; pointing right puts it at x + 3.
            // Rows run from cy - 4 to cy + 3.
            int dx = left ? 3 - i : i;
            g.fillRect(x + dx, cy - 4 + i, 2, 1);
            g.fillRect(x + dx, cy + 3 - i, 2, 1);
        }
    }
}
