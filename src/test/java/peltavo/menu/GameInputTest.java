package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.key;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import peltavo.TestApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Keys reach the game as its codes; cancel is back, pause or primary by the game's state.
 *  Also the helpers the input tests share. */
public class GameInputTest {
    /** Swapped in as the current Canvas: logs the key codes the game would get ("p-5 r-5"). */
    static final class Sent extends Canvas {
        private final StringBuilder log = new StringBuilder();
        private Displayable game;

        static Sent swapIn() throws Exception {
            Sent sent = new Sent();
            onRender(() -> {
                sent.game = Display.getDisplay(null).getCurrent();
                Display.getDisplay(null).setCurrent(sent);
                return null;
            });
            return sent;
        }

        void restore() throws Exception {
            onRender(() -> {
                Display.getDisplay(null).setCurrent(game);
                return null;
            });
        }

        /** What was sent since the last call. */
        String take() throws Exception {
            return onRender(() -> {
                String s = log.toString().trim();
                log.setLength(0);
                return s;
            });
        }

        protected void paint(Graphics g) {}
        protected void keyPressed(int code) { log.append(" p").append(code); }
        protected void keyReleased(int code) { log.append(" r").append(code); }
    }

    /** Holds the key until the player steps onto the cell, then waits for it to stand there. */
    static void walk(int key, int row, int col) throws Exception {
        onRender(() -> GameInput.keyDown(key));
        until(() -> LightBridge.actor(0)[4] == row && LightBridge.actor(0)[3] == col);
        onRender(() -> GameInput.keyUp(key));
        until(() -> LightBridge.actor(0)[0] == col * 16 && LightBridge.actor(0)[1] == row * 16);
    }

    @Test
    public void keysPlayTheLevelAndCancelConfirmsPausesAndGoesBack() throws Exception {
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        key(Keys.DOWN);   // the game passes over the disabled Continue
        assertEquals(2, (int) onRender(() -> GameBridge.menuSelected(GameBridge.currentMenu())));
        key(Keys.W);
        key(Keys.SPACE);   // New game
        until(GameBridge::inPopup);   // the first level's hint
        key(Keys.Q);   // no menu, level or cutscene: cancel is the primary key
        until(GameBridge::inLevel);
        walk(Keys.S, 4, 3);
        key(Keys.D);   // faces the lantern
        key(Keys.E);
        until(() -> LightBridge.hud()[6] == 12);
        Sent sent = Sent.swapIn();
        try {
            assertTrue(onRender(() -> GameInput.keyDown(Keys.ESCAPE)));
            assertEquals("p-6 r-6", sent.take());   // pause, as a press and a release
            assertTrue(onRender(() -> GameInput.keyUp(Keys.ESCAPE)));
            assertEquals("", sent.take());
            onRender(() -> GameInput.keyDown(Keys.ENTER) && GameInput.keyUp(Keys.LEFT)
                    && GameInput.keyDown(Keys.D));
            assertEquals("p-5 r21 p22", sent.take());
            assertFalse(onRender(() -> GameInput.keyDown(Keys.Z) || GameInput.keyUp(Keys.Z)));
            assertEquals("", sent.take());
        } finally {
            sent.restore();
        }
        key(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == MenuOverlay.PAUSE_MENU);
        key(Keys.ESCAPE);   // back on the pause menu resumes
        until(GameBridge::inLevel);

        onRender(() -> {
            GameInput.capture(GameInput.UP);
            return GameInput.keyDown(Keys.I);
        });
        assertFalse(onRender(() -> GameInput.keyDown(Keys.W)));
        walk(Keys.I, 3, 3);
        onRender(() -> {
            GameInput.resetKeys();
            return null;
        });
    }
}
