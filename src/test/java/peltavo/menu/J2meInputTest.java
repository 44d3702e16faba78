package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.at;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;
import static peltavo.menu.MenuOverlayTest.window;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;

import org.junit.Test;

import peltavo.TestApp;

/** Mouse and touch through the window's input processor (J2meInput behind a
 *  GestureDetector). Wide is the 800x600 window, 1.875 px a unit; classic is 480x600. */
public class J2meInputTest {
    /** A press and a release at one point; whether the tap was taken. */
    static boolean tap(int x, int y) throws Exception {
        boolean taken = onRender(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown(x, y, 0, 0);
            return input.touchUp(x, y, 0, 0);
        });
        frames(2);
        return taken;
    }

    private static void drag(int x, int fromY, int toY) throws Exception {
        onRender(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown(x, fromY, 0, 0);
            input.touchDragged(x, (fromY + toY) / 2, 0);
            input.touchDragged(x, toY, 0);
            return input.touchUp(x, toY, 0, 0);
        });
        frames(2);
    }

    private static int selected() throws Exception {
        return onRender(() -> GameBridge.menuSelected(GameBridge.currentMenu()));
    }

    private static int scroll() throws Exception {
        return onRender(() -> GameBridge.menuScroll(GameBridge.currentMenu()));
    }

    @Test
    public void pointerPicksScrollsConfirmsAndPausesInBothLayouts() throws Exception {
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        int[] help = at(MenuTheme.W / 2, item(3));
        onRender(() -> Gdx.input.getInputProcessor().mouseMoved(help[0], help[1]));
        assertEquals(3, selected());
        onRender(() -> Gdx.input.getInputProcessor().scrolled(0, 1));
        assertEquals(4, selected());
        onRender(() -> Gdx.input.getInputProcessor().scrolled(0, -1));
        assertEquals(3, selected());
        assertTrue(tap(help[0], help[1]));
        until(() -> GameBridge.currentMenuId() == 4);
        drag(400, 500, 300);
        assertTrue(scroll() > 0);
        drag(400, 300, 550);
        assertEquals(0, scroll());
        key(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == 1);

        int[] newGame = at(MenuTheme.W / 2, item(0));
        tap(newGame[0], newGame[1]);
        until(GameBridge::inPopup);   // the first level's hint
        assertTrue(tap(400, 300));
        until(GameBridge::inLevel);
        assertFalse(tap(400, 300));   // left to others
        // The corner button at 393..411 x 12..30 units takes taps from 383 across, 2 to 40 down.
        int[][] in = {{720, 5}, {799, 75}}, out = {{716, 20}, {750, 2}, {750, 79}};
        for (int[] p : in) assertTrue(onRender(() -> GameHud.onPause(p[0], p[1])));
        for (int[] p : out) assertFalse(onRender(() -> GameHud.onPause(p[0], p[1])));
        assertTrue(tap(750, 39));
        until(() -> GameBridge.currentMenuId() == MenuOverlay.PAUSE_MENU);
        key(Keys.ESCAPE);
        until(GameBridge::inLevel);
        window(480, 600);
        // The strip's button at 211 x 309 of 240x320 (15 + 1.875 px a unit), cut by the screen's
        // bottom, takes taps from 201 across and from 299 down to the bottom.
        assertTrue(onRender(() -> GameHud.onPause(394, 563) && GameHud.onPause(479, 599)));
        assertFalse(onRender(() -> GameHud.onPause(389, 580) || GameHud.onPause(450, 558)));
        assertTrue(tap(427, 585));
        until(() -> GameBridge.currentMenuId() == MenuOverlay.PAUSE_MENU);
        key(Keys.ESCAPE);
        until(GameBridge::inLevel);
        window(800, 600);
    }
}
