/*
 * Tests the game's menus as the overlay draws them, first in the wide layout and then in the
 * classic one. Selection and menu ids come from GameBridge inside onRender. The bar helper reads
 * the selection highlight from frames, and input events are dispatched as hover, scroll, tap,
 * click and keys.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frame;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.at;
import static peltavo.menu.MenuOverlayTest.bar;
import static peltavo.menu.MenuOverlayTest.click;
import static peltavo.menu.MenuOverlayTest.input;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import peltavo.TestApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's menus in the program's style, wide and classic, driven by keys and mouse. */
public class GameMenuTest {
    /**
     * The index is read on the render thread, so it matches the menu just drawn.
     */
    private static int selected() throws Exception {
        return onRender(() -> GameBridge.menuSelected(GameBridge.currentMenu()));
    }

    @Test
    public void menusSelectScrollAndGoBackInBothLayouts() throws Exception {
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        assertTrue(onRender(Graphics::wide));
        // Hovering the first item selects it, so the key that follows starts from index 0.
        int[] first = at(MenuTheme.W / 2, item(0));
        input(() -> Canvas.dispatchHover(first[0], first[1]));
        // Down is the game's: it passes over the disabled Continue.
        key(Keys.S);
        assertEquals(2, selected());
        Pixmap frame = frame();
        assertTrue(bar(frame, item(2)));
        assertFalse(bar(frame, item(0)));
        // One scroll step moves the selection down one item, from 2 to 3.
        input(() -> Canvas.dispatchScroll(1));
        assertEquals(3, selected());
        int[] help = at(MenuTheme.W / 2, item(3));
        input(() -> Canvas.dispatchTap(help[0], help[1]));
        until(() -> GameBridge.currentMenuId() == 4);

        // Help is longer than its view: the game scrolls its selection into the overlay's view.
        for (int i = 0; i < 11; i++) key(Keys.DOWN);
        assertEquals(11, selected());
        // After 11 downs the last row's centre plus half its height must equal H - MARGIN, so the
        // overlay scrolled it to the bottom edge.
        float last = item(11);
        int height = onRender(() -> GameBridge.menuItemHeight(GameBridge.currentMenu(), 11));
        assertEquals(MenuTheme.H - MenuTheme.MARGIN, last + height / 2f, 0);
        assertTrue(bar(frame(), last));
        int[] header = at(MenuTheme.TEXT_X, MenuTheme.TITLE_Y);
        // A tap on the title area goes back to the main menu.
        input(() -> Canvas.dispatchTap(header[0], header[1]));
        until(() -> GameBridge.currentMenuId() == 1);

        // At 400x600 the layout is classic, and item positions come from that layout.
        MenuOverlayTest.window(400, 600);
        assertFalse(onRender(Graphics::wide));
        click(item(3));
        until(() -> GameBridge.currentMenuId() == 4);
        // Two frames pass so the captured frame shows Help rather than the menu before it.
        frames(2);
        assertTrue(bar(frame(), item(0)));
        key(Keys.Q);
        until(() -> GameBridge.currentMenuId() == 1);
    }
}
