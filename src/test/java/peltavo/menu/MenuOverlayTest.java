package peltavo.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;

import org.junit.Test;

import peltavo.TestApp;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** MenuOverlay's branches: back with and without the menu's soft key, and wrapText. Also the
 *  helpers the menu job tests share, in the pages' own 240x320 coordinates. */
public class MenuOverlayTest {
    /** Input on the render thread, then a frame for the overlay to follow it. */
    static void input(Runnable input) throws Exception {
        onRender(() -> {
            input.run();
            return null;
        });
        frames(2);
    }

    static void key(int key) throws Exception {
        input(() -> {
            GameInput.keyDown(key);
            GameInput.keyUp(key);
        });
    }

    /** The screen pixel of a page point, by inverting the overlay's own screen-to-page mapping. */
    static int[] at(float x, float y) throws Exception {
        return onRender(() -> {
            Method point = TestApp.hidden(MenuOverlay.class, "point", int.class, int.class);
            Vector2 a = (Vector2) point.invoke(null, 0, 0), b = (Vector2) point.invoke(null, 800, 600);
            return new int[] {Math.round((x - a.x) * 800 / (b.x - a.x)),
                    Math.round((y - a.y) * 600 / (b.y - a.y))};
        });
    }

    /** Middle of the game menu's item i as drawn, scroll included. */
    static float item(int i) throws Exception {
        return onRender(() -> {
            Object menu = GameBridge.currentMenu();
            float y = MenuTheme.LIST_TOP - GameBridge.menuScroll(menu);
            for (int j = 0; j < i; j++) y += GameBridge.menuItemHeight(menu, j);
            return y + GameBridge.menuItemHeight(menu, i) / 2f;
        });
    }

    /** Middle of a program page's row i (the remove page's row is row 3). */
    static float row(int i) {
        return MenuTheme.LIST_TOP + i * MenuTheme.ROW_H + MenuTheme.ROW_H / 2f;
    }

    /** The mouse on the row at y, then a click: hover selects, the click presses. */
    static void click(float y) throws Exception {
        int[] p = at(MenuTheme.W / 2, y);
        input(() -> {
            Canvas.dispatchHover(p[0], p[1]);
            Canvas.dispatchTap(p[0], p[1]);
        });
    }

    /** Whether the selection bar is drawn on the row at y. */
    static boolean bar(Pixmap frame, float y) throws Exception {
        int[] p = at(MenuTheme.MARGIN + 4, y);
        int rgb = TestApp.rgb(frame, p[0], p[1]);
        return Math.abs((rgb >> 16) - 0x4A) < 8 && (rgb & 0xF8F8) == 0;
    }

    static void window(int width, int height) throws Exception {
        onRender(() -> Gdx.graphics.setWindowedMode(width, height));
        until(() -> Gdx.graphics.getWidth() == width);
        frames(3);
    }

    /** Whether title pixels lie between the back mark's place and a title drawn after it. */
    private static boolean titleAtTheMark() throws Exception {
        Pixmap frame = TestApp.frame();
        int[] a = at(MenuTheme.TEXT_X + 7, MenuTheme.TITLE_Y + 3);
        int[] b = at(MenuTheme.TEXT_X + MenuTheme.BACK_W, MenuTheme.RULE_Y - 12);
        for (int x = a[0]; x < b[0]; x++) {
            for (int y = a[1]; y < b[1]; y++) {
                if ((TestApp.rgb(frame, x, y) >> 16) > 0x80) return true;
            }
        }
        return false;
    }

    @Test
    public void backIsTheMenusRightSoftKeyAndMarkedOnlyWhereItHasOne() throws Exception {
        TestApp.standIn();
        window(400, 600);
        until(() -> GameBridge.currentMenuId() == 1);
        assertFalse(onRender(Graphics::wide));
        // The main menu has no right soft key: no mark, and back leaves it be.
        assertTrue(titleAtTheMark());
        key(Keys.ESCAPE);
        assertEquals(1, (int) onRender(GameBridge::currentMenuId));
        click(item(3));
        until(() -> GameBridge.currentMenuId() == 4);
        assertFalse(titleAtTheMark());
        key(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == 1);
    }

    @Test
    public void wrapTextKeepsEmptyParagraphsAndLongWordsAlone() throws Exception {
        TestApp.game();
        String[] lines = onRender(() -> {
            Font font = MenuTheme.plain();
            return MenuOverlay.wrapText(font, "aaa  bbb ccc\n\nwwwwwwwwwwww d",
                    font.stringWidth("aaa bbb"));
        });
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "", "wwwwwwwwwwww", "d"}, lines);
    }
}
