package peltavo.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menus in the program's style: the game's own menus read through GameBridge, and the
 * program's pages (settings, controls, remove game) that stand in for the game's options menu.
 * Also the splash shown until the game first shows a menu or a level. Pages are 240x320; the
 * wide layout draws them as a column in the middle of the wide surface.
 */
public final class MenuOverlay {
    /** The game's menu ids: the pause menu, and the options menu that the settings page replaces. */
    static final int PAUSE_MENU = 2, OPTIONS_MENU = 3;

    /** The page on show: NONE draws the game's current menu, if any. */
    private static final int NONE = 0, SETTINGS = 1, CONTROLS = 2, REMOVE = 3;
    private static final String[] TITLES = {null, "Settings", "Controls", "Remove game"};
    /** Settings rows by setting; Fullscreen and Controls (6 and 7) are on the desktop only. */
    private static final String[] SETTING_LABELS = {"Sound", "Lighting", "Danger cues",
            "HD sprites", "View", "Zoom", "Fullscreen", "Controls", "Remove game"};
    /** One row per GameInput action, in action order, then the reset row. */
    private static final String[] CONTROL_LABELS = {"Up", "Down", "Left", "Right", "Interact",
            "Cancel", "Reset keys"};
    private static final String[] REMOVE_LABELS = {"Delete and close"};

    // Game key codes, and the back code GameInput sends while the overlay is active
    private static final int KEY_UP = 19, KEY_DOWN = 20, KEY_LEFT = 21, KEY_RIGHT = 22;
    private static final int KEY_PRIMARY = -5, KEY_SOFT_RIGHT = -7, KEY_BACK = 111;

    /** The game menu list's view below the header. */
    private static final int LIST_H = MenuTheme.H - MenuTheme.LIST_TOP - MenuTheme.MARGIN;
    /** Space taken by a chevron and its gap to the text. */
    private static final int CHEVRON_W = 10;
    private static final float DIM = 0.6f;
    private static final int WINDOW_W = 800, WINDOW_H = 600;

    /** Until the game first shows a menu or a level. */
    private static boolean splash = true;
    private static int page = NONE;
    /** The page asked for by input, shown from the next applyPending. */
    private static int pending = NONE;
    /** Selected row of the program's pages. */
    private static int row;
    /** The game's current menu (null when its screen is not a menu) and its id, as of the
     *  last applyPending. */
    private static Object menu;
    private static int menuId = -1;
    /** The last game menu shown other than the options menu: where the settings page returns. */
    private static int from = -1;

    private MenuOverlay() {
    }

    /** Whether the overlay draws this frame and takes the pointer. */
    public static boolean active() {
        return splash || page != NONE || menu != null;
    }

    /** Whether the page belongs to the pause menu, so the paused level shows under it. */
    public static boolean showsGame() {
        return (page != NONE || menu != null) && from == PAUSE_MENU;
    }

    /** Applies the page asked for by input, then follows the game's menu changes: the options
     *  menu opens the settings page. */
    public static void applyPending() {
        if (pending != page) {
            if (pending == NONE) GameBridge.openMenu(from);
            page = pending;
            row = 0;
        }
        final Object current = GameBridge.currentMenu();
        final int id = GameBridge.currentMenuId();
        // Only a change of the game's screen counts, so the options menu left by back does not
        // open the settings page again while the game is still switching away from it.
        if (current == menu && id == menuId) return;
        menu = current;
        menuId = id;
        if (id == OPTIONS_MENU) {
            page = pending = SETTINGS;
            row = 0;
        } else if (current != null) {
            from = id;
        }
    }

    /** Keeps the splash up until the game first shows a menu or a level. */
    public static void keepSplash() {
        if (splash) splash = menu == null && !GameBridge.inLevel();
    }

    /** Draws the page on the classic 240x320 screen. */
    public static void render(Graphics g) {
        g.setClip(0, 0, MenuTheme.W, MenuTheme.H);
        background(g, MenuTheme.W, MenuTheme.H);
        header(g, MenuTheme.W);
        page(g);
    }

    /** Draws the page on the wide surface: the header across it, the rest in a centred column. */
    public static void renderWide(Graphics g) {
        final int width = Graphics.wideWidth();
        background(g, width, Graphics.wideHeight());
        header(g, width);
        Graphics.wideOrigin(left(), 0);
        page(g);
    }

    /** Returns whether the key was consumed. On a game menu only back is; the program's pages
     *  take every key. */
    public static boolean keyPressed(int code) {
        if (code == KEY_BACK) back();
        else if (page == NONE) return false;
        else if (code == KEY_UP || code == KEY_DOWN) move(code == KEY_DOWN ? 1 : -1);
        else if (page == SETTINGS && (code == KEY_LEFT || code == KEY_RIGHT))
            change(setting(row), code == KEY_RIGHT ? 1 : -1);
        else if (code == KEY_PRIMARY) primary();
        return true;
    }

    /** Whether releases are kept from the game: on the program's pages. */
    public static boolean consumesInput() {
        return page != NONE;
    }

    /** Mouse wheel: moves the selection, on a game menu with the game's own keys. */
    public static void scroll(int dir) {
        if (page == NONE) press(dir > 0 ? KEY_DOWN : KEY_UP);
        else move(dir);
    }

    /** A tap in screen pixels: back on the header's left half; on a row, selects it, or presses
     *  it when it was selected already. */
    public static void tap(int x, int y) {
        final Vector2 p = point(x, y);
        if (MenuTheme.onBack(p.x, p.y, 0, MenuTheme.RULE_Y)) {
            back();
            return;
        }
        final int i = rowAt(p);
        if (i < 0) return;
        if (i == selected()) primary();
        else select(i);
    }

    /** The pointer moved, in screen pixels: selects the row under it. */
    public static void hover(int x, int y) {
        final int i = rowAt(point(x, y));
        if (i >= 0 && i != selected()) select(i);
    }

    /** A drag by dy virtual pixels scrolls the game menu's list, kept within the list. */
    public static void pan(float dy) {
        final int max = listHeight(menu) - LIST_H;
        GameBridge.setMenuScroll(menu,
                Math.max(0, Math.min(max, Math.round(GameBridge.menuScroll(menu) - dy))));
    }

    public static boolean isDesktop() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    /** Greedy word wrap to width by the font's string widths. '\n' ends a line, so "\n\n" leaves
     *  an empty line; a word wider than the width stands alone on its line. */
    public static String[] wrapText(Font font, String text, int width) {
        final List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n")) {
            final StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) continue;
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines.toArray(new String[0]);
    }

    // ---- drawing ----

    /** The paused level dimmed under the pause menu's pages, otherwise an opaque fill. */
    private static void background(Graphics g, int width, int height) {
        if (showsGame()) {
            Graphics.dim(0, 0, width, height, DIM);
        } else {
            g.setColor(MenuTheme.COLOR_BG);
            g.fillRect(0, 0, width, height);
        }
    }

    /** The header across width, with the back mark where back does something. */
    private static void header(Graphics g, int width) {
        if (splash) return;
        if (page == NONE) {
            MenuTheme.header(g, GameBridge.menuTitle(menu),
                    GameBridge.menuSoftLabel(menu, 1) != null, width);
        } else {
            MenuTheme.header(g, TITLES[page], true, width);
        }
    }

    /** The splash, the game menu's list or the program page's rows, below the header. */
    private static void page(Graphics g) {
        if (splash) {
            g.setFont(MenuTheme.titleFont());
            g.setColor(MenuTheme.COLOR_TITLE);
            g.drawString(GameJar.NAME, MenuTheme.W / 2, MenuTheme.H / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (page == NONE) {
            menuList(g);
        } else {
            rows(g);
        }
    }

    /** The game menu's items, clipped to the view and scrolled by the game's own offset. */
    private static void menuList(Graphics g) {
        final Object m = menu;
        // The game scrolls its selection into this view.
        GameBridge.setMenuView(m, MenuTheme.LIST_TOP, LIST_H);
        final int selected = GameBridge.menuSelected(m);
        final int scroll = GameBridge.menuScroll(m);
        g.setClip(0, MenuTheme.LIST_TOP, MenuTheme.W, LIST_H);
        int y = MenuTheme.LIST_TOP - scroll;
        for (int i = 0, n = GameBridge.menuItemCount(m); i < n; i++) {
            final int h = GameBridge.menuItemHeight(m, i);
            final String[] lines = GameBridge.menuItemLines(m, i);
            final Font font = GameBridge.menuItemFont(m, i);
            if (i == selected) MenuTheme.selectionBar(g, y, h);
            g.setFont(font);
            g.setColor(!GameBridge.menuItemEnabled(m, i) ? MenuTheme.COLOR_DISABLED
                    : i == selected ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_ITEM);
            // Option items show their value between chevrons.
            final boolean option = GameBridge.menuItemType(m, i) != 1;
            final int x = MenuTheme.TEXT_X + (option ? CHEVRON_W : 0);
            int ty = y + (h - lines.length * font.getHeight()) / 2 + MenuTheme.TEXT_DROP;
            int width = 0;
            for (String line : lines) {
                g.drawString(line, x, ty, Graphics.LEFT | Graphics.TOP);
                width = Math.max(width, font.stringWidth(line));
                ty += font.getHeight();
            }
            if (option) {
                MenuTheme.chevron(g, MenuTheme.TEXT_X, y + h / 2, true);
                MenuTheme.chevron(g, x + width + CHEVRON_W / 2, y + h / 2, false);
            }
            y += h;
        }
        g.setClip(0, 0, MenuTheme.W, MenuTheme.H);
        MenuTheme.scrollBar(g, MenuTheme.LIST_TOP, LIST_H, scroll, y + scroll - MenuTheme.LIST_TOP);
    }

    /** The program page's rows, each label with its value between chevrons at the right. */
    private static void rows(Graphics g) {
        final Font font = MenuTheme.plain();
        g.setFont(font);
        if (page == REMOVE) {
            g.setColor(MenuTheme.COLOR_TEXT);
            int y = MenuTheme.LIST_TOP + MenuTheme.MARGIN;
            for (String line : wrapText(font, "The installed game will be deleted and the"
                    + " program will close.", MenuTheme.W - MenuTheme.TEXT_X * 2)) {
                g.drawString(line, MenuTheme.TEXT_X, y, Graphics.LEFT | Graphics.TOP);
                y += font.getHeight();
            }
        }
        final String[] labels = labels();
        for (int i = 0; i < count(); i++) {
            final int y = top() + i * MenuTheme.ROW_H;
            final int ty = y + (MenuTheme.ROW_H - font.getHeight()) / 2 + MenuTheme.TEXT_DROP;
            final int cy = y + MenuTheme.ROW_H / 2;
            if (i == row) MenuTheme.selectionBar(g, y, MenuTheme.ROW_H);
            g.setColor(i == row ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_ITEM);
            g.drawString(labels[page == SETTINGS ? setting(i) : i], MenuTheme.TEXT_X, ty,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(MenuTheme.COLOR_VALUE);
            if (page == SETTINGS) {
                final String value = value(setting(i));
                if (value == null) continue;
                int x = MenuTheme.W - MenuTheme.TEXT_X - CHEVRON_W / 2;
                MenuTheme.chevron(g, x, cy, false);
                x -= CHEVRON_W / 2;
                g.drawString(value, x, ty, Graphics.RIGHT | Graphics.TOP);
                MenuTheme.chevron(g, x - font.stringWidth(value) - CHEVRON_W, cy, true);
            } else if (page == CONTROLS && i <= GameInput.CANCEL) {
                g.drawString(GameInput.capturing(i) ? "Press a key" : GameInput.keyName(i),
                        MenuTheme.W - MenuTheme.TEXT_X, ty, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    // ---- the program's pages ----

    private static String[] labels() {
        return page == SETTINGS ? SETTING_LABELS : page == CONTROLS ? CONTROL_LABELS : REMOVE_LABELS;
    }

    /** Rows on the page; the settings page leaves out the desktop rows elsewhere. */
    private static int count() {
        if (page == SETTINGS) return isDesktop() ? SETTING_LABELS.length : SETTING_LABELS.length - 2;
        return labels().length;
    }

    /** The settings row's setting: without the desktop rows, Remove game follows Zoom. */
    private static int setting(int i) {
        return isDesktop() || i < 6 ? i : i + 2;
    }

    /** Top of the first row; the remove page's row sits below its message. */
    private static int top() {
        return page == REMOVE ? MenuTheme.LIST_TOP + 3 * MenuTheme.ROW_H : MenuTheme.LIST_TOP;
    }

    private static String value(int setting) {
        switch (setting) {
            case 0: return onOff(GameBridge.soundEnabled());
            case 1: return onOff(Graphics.isLightingEnabled());
            case 2: return onOff(Graphics.isCuesEnabled());
            case 3: return onOff(Graphics.isUpscaleEnabled());
            case 4: return Graphics.isExpandedView() ? "Expanded" : "Classic";
            case 5: return String.valueOf(Graphics.zoom());
            case 6: return onOff(Gdx.graphics.isFullscreen());
            default: return null;
        }
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    /** Steps a setting by dir (left -1; right and primary +1); on Controls and Remove game,
     *  +1 opens their page. Every change takes effect at once and persists. */
    private static void change(int setting, int dir) {
        switch (setting) {
            case 0: GameBridge.setSoundEnabled(!GameBridge.soundEnabled()); break;
            case 1: Graphics.setLightingEnabled(!Graphics.isLightingEnabled()); break;
            case 2: Graphics.setCuesEnabled(!Graphics.isCuesEnabled()); break;
            case 3: Graphics.setUpscaleEnabled(!Graphics.isUpscaleEnabled()); break;
            case 4: Graphics.setExpandedView(!Graphics.isExpandedView()); break;
            case 5: Graphics.setZoom((Graphics.zoom() + dir + 3) % 3); break;
            case 6: {
                final boolean full = !Gdx.graphics.isFullscreen();
                if (full) Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
                else Gdx.graphics.setWindowedMode(WINDOW_W, WINDOW_H);
                Graphics.saveFullscreen(full);
                break;
            }
            case 7: if (dir > 0) pending = CONTROLS; break;
            default: if (dir > 0) pending = REMOVE; break;
        }
    }

    /** The primary key on the selected row. */
    private static void primary() {
        if (page == NONE) press(KEY_PRIMARY);
        else if (page == SETTINGS) change(setting(row), 1);
        else if (page == REMOVE) GameJar.remove();
        else if (row <= GameInput.CANCEL) GameInput.capture(row);
        else GameInput.resetKeys();
    }

    /** Back: a game menu's right soft key, if it has one; from the settings page to the game
     *  menu it came from; from the other pages to settings. */
    private static void back() {
        if (page == NONE) {
            if (GameBridge.menuSoftLabel(menu, 1) != null) press(KEY_SOFT_RIGHT);
        } else if (page == SETTINGS) {
            pending = NONE;
        } else {
            GameInput.stopCapture();
            pending = SETTINGS;
        }
    }

    private static void move(int dir) {
        row = Math.max(0, Math.min(count() - 1, row + dir));
    }

    private static int selected() {
        return page == NONE ? GameBridge.menuSelected(menu) : row;
    }

    private static void select(int i) {
        if (page == NONE) GameBridge.menuSetSelected(menu, i);
        else row = i;
    }

    /** Presses and releases a game key. */
    private static void press(int code) {
        Canvas.dispatchKeyPressed(code);
        Canvas.dispatchKeyReleased(code);
    }

    // ---- pointer ----

    /** Left edge of the wide layout's column, in wide units. */
    private static int left() {
        return (Graphics.wideWidth() - MenuTheme.W) / 2;
    }

    /** Screen pixels to the page's own 240x320 coordinates. */
    private static Vector2 point(int x, int y) {
        if (!Graphics.wide()) return Graphics.toVirtual(x, y);
        final Vector2 p = Graphics.toWide(x, y);
        p.x -= left();
        return p;
    }

    /** The row or game menu item under a point, or -1. */
    private static int rowAt(Vector2 p) {
        if (p.x < 0 || p.x >= MenuTheme.W) return -1;
        if (page != NONE) {
            final int i = (int) Math.floor((p.y - top()) / MenuTheme.ROW_H);
            return i >= 0 && i < count() ? i : -1;
        }
        if (p.y < MenuTheme.LIST_TOP || p.y >= MenuTheme.LIST_TOP + LIST_H) return -1;
        int y = MenuTheme.LIST_TOP - GameBridge.menuScroll(menu);
        for (int i = 0, n = GameBridge.menuItemCount(menu); i < n; i++) {
            y += GameBridge.menuItemHeight(menu, i);
            if (p.y < y) return i;
        }
        return -1;
    }

    /** Height of all the game menu's items. */
    private static int listHeight(Object m) {
        int total = 0;
        for (int i = 0, n = GameBridge.menuItemCount(m); i < n; i++) {
            total += GameBridge.menuItemHeight(m, i);
        }
        return total;
    }
}
