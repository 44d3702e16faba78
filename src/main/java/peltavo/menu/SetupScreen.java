package peltavo.menu;

import com.badlogic.gdx.math.Vector2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Shown until a game runs: which jar to pick, the button that picks it and why the last pick
 *  was refused. Drawn on the wide surface as a 240-unit column in the middle. */
public final class SetupScreen {
    /** Set while a picked jar is checked and installed. */
    public static volatile boolean busy;
    /** Why the last jar was refused, or null. */
    public static volatile String problem;

    private static final int BUTTON_TOP = 120;
    private static final int BUTTON_H = 28;
    /** Left edge of the column in wide units, from the last render, so onButton tests the same
     *  rectangle. */
    private static float left;

    private SetupScreen() {
    }

    public static void render(Graphics g) {
        g.setColor(MenuTheme.COLOR_BG);
        g.fillRect(0, 0, Graphics.wideWidth(), Graphics.wideHeight());
        left = (Graphics.wideWidth() - MenuTheme.W) / 2f;
        Graphics.wideOrigin(left, 0);
        MenuTheme.header(g, GameJar.NAME, false);
        Font plain = MenuTheme.plain();
        int y = MenuTheme.LIST_TOP + 16;
        g.setFont(plain);
        g.setColor(MenuTheme.COLOR_TEXT);
        for (String line : MenuOverlay.wrapText(plain, "Choose the jar of " + GameJar.NAME + " "
                + GameJar.VERSION + ", the 240x320 build.", MenuTheme.W - MenuTheme.TEXT_X * 2)) {
            g.drawString(line, MenuTheme.TEXT_X, y, Graphics.LEFT | Graphics.TOP);
            y += plain.getHeight();
        }
        g.setColor(MenuTheme.COLOR_BUTTON);
        g.fillRect(MenuTheme.MARGIN, BUTTON_TOP, MenuTheme.W - MenuTheme.MARGIN * 2, BUTTON_H);
        g.setColor(MenuTheme.COLOR_ACCENT);
        g.fillRect(MenuTheme.MARGIN, BUTTON_TOP, 2, BUTTON_H);
        g.setFont(MenuTheme.bold());
        g.setColor(busy ? MenuTheme.COLOR_DISABLED : MenuTheme.COLOR_SELECTED);
        g.drawString(busy ? "Checking the jar..." : "Choose jar", MenuTheme.W / 2,
                BUTTON_TOP + (BUTTON_H - MenuTheme.bold().getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
        g.setFont(plain);
        g.setColor(MenuTheme.COLOR_ITEM);
        g.drawString("or drop it on this window.", MenuTheme.W / 2, BUTTON_TOP + BUTTON_H + 8,
                Graphics.HCENTER | Graphics.TOP);
        String why = problem;
        if (why == null) return;
        y = BUTTON_TOP + BUTTON_H + 40;
        g.setColor(MenuTheme.COLOR_SECTION);
        for (String line : MenuOverlay.wrapText(plain, why, MenuTheme.W - MenuTheme.TEXT_X * 2)) {
            g.drawString(line, MenuTheme.TEXT_X, y, Graphics.LEFT | Graphics.TOP);
            y += plain.getHeight();
        }
    }

    /** Whether a point in screen pixels is on the button as last drawn. */
    public static boolean onButton(int x, int y) {
        Vector2 p = Graphics.toWide(x, y);
        float bx = p.x - left;
        return bx >= MenuTheme.MARGIN && bx < MenuTheme.W - MenuTheme.MARGIN
                && p.y >= BUTTON_TOP && p.y < BUTTON_TOP + BUTTON_H;
    }
}
