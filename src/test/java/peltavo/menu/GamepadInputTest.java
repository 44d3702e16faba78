/*
 * Drives a proxy Controller into the game in two ways. The first test goes through the libGDX
 * Controllers backend's first listener, which passes events on, for a whole run from the main menu
 * through a level, pause and resume. The second test sends events straight into a new GamepadInput
 * and reads its key presses and releases back as strings from GameInputTest.Sent. Every event is
 * sent with onRender, on the render thread. The static axes array is shared state: stick writes it
 * before each axisMoved, and the proxy's getAxis reads it.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;

import org.junit.Test;

import peltavo.GamepadInput;
import peltavo.TestApp;

import java.lang.reflect.Proxy;

/** A pad's buttons and left stick press and release the game's keys. The pad is a test
 *  double whose mapping numbers the axes 0-3, then the buttons from 10 (A) in the order of
 *  ControllerMapping's constructor. */
public class GamepadInputTest {
    private static final int A = 10, B = 11, X = 12, START = 15, DPAD_UP = 22;
    private static final float[] axes = new float[4];
    private static final ControllerMapping MAPPING = new ControllerMapping(0, 1, 2, 3, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25) {};
    /**
     * The handler answers only getMapping, getAxis (read from axes), equals by identity and
     * hashCode with a constant; every other call gets null.
     */
    private static final Controller PAD = (Controller) Proxy.newProxyInstance(
            GamepadInputTest.class.getClassLoader(), new Class<?>[] {Controller.class},
            (pad, m, a) -> m.getName().equals("getMapping") ? MAPPING
                    : m.getName().equals("getAxis") ? axes[(Integer) a[0]]
                    : m.getName().equals("equals") ? pad == a[0]
                    : m.getName().equals("hashCode") ? 0 : null);

    private static boolean press(ControllerListener to, int button) throws Exception {
        // The non-short-circuit | makes sure buttonUp is always sent, even when buttonDown was
        // taken; the result is true if either call was taken.
        return onRender(() -> to.buttonDown(PAD, button) | to.buttonUp(PAD, button));
    }

    /**
     * axisMoved carries only axis 0 and x, so any y the listener sees has to come through
     * PAD.getAxis; that is why both entries of axes are written first.
     */
    private static boolean stick(ControllerListener to, float x, float y) throws Exception {
        axes[0] = x;
        axes[1] = y;
        return onRender(() -> to.axisMoved(PAD, 0, x));
    }

    @Test
    public void aPadStartsAGameWalksPausesAndResumes() throws Exception {
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        // The backend's listener, which hands on to the program's as it does for a real pad.
        ControllerListener backend = onRender(() -> Controllers.getListeners().first());
        onRender(() -> {
            backend.connected(PAD);
            return null;
        });
        // A on the main menu's first selection starts a game, which opens the level's hint popup
        // before the level itself.
        press(backend, A);
        until(GameBridge::inPopup);
        // The popup's lines are joined with spaces so that the check does not depend on where the
        // text wraps.
        assertTrue(String.join(" ", onRender(GameBridge::popupLines))
                .startsWith("Move: stick or D-pad. Interact: A. Pause: Start."));
        press(backend, A);
        until(GameBridge::inLevel);
        // Holding the stick right and then centring it are checked only through the values that
        // LightBridge.actor(0) reports; each until waits for the walk to reach them.
        stick(backend, 1, 0);
        until(() -> LightBridge.actor(0)[3] == 5);
        stick(backend, 0, 0);
        until(() -> LightBridge.actor(0)[0] == 5 * 16);
        // Start opens the pause menu, and B leaves it for the level.
        press(backend, START);
        until(() -> GameBridge.currentMenuId() == MenuOverlay.PAUSE_MENU);
        press(backend, B);
        until(GameBridge::inLevel);
        onRender(() -> {
            backend.disconnected(PAD);
            return null;
        });
        // Disconnecting through the backend clears GameInput.gamepad.
        assertFalse(GameInput.gamepad);
    }

    @Test
    public void stickStartsAtHalfHoldsToAThirdKeepsItsAxisAndLetsGoOnDisconnect()
            throws Exception {
        TestApp.standIn();
        GamepadInput pad = onRender(GamepadInput::new);
        GameInputTest.Sent sent = GameInputTest.Sent.swapIn();
        try {
            // The moves and keys are paired by index. x 0.45 presses nothing, 0.5 presses 22, 0.4
            // still holds it and 0.3 releases it, so a key starts at half and holds down to a
            // third. -0.6 presses 21. y 0.54 against x -0.5 keeps the horizontal key, and 0.56
            // swaps it for 20. Centring releases 20, and from rest (0.5, 0.54) presses 20.
            float[][] moves = {{0.45f, 0}, {0.5f, 0}, {0.4f, 0}, {0.3f, 0}, {-0.6f, 0},
                    {-0.5f, 0.54f}, {-0.5f, 0.56f}, {0, 0}, {0.5f, 0.54f}};
            String[] keys = {"", "p22", "", "r22", "p21", "", "r21 p20", "r20", "p20"};
            for (int i = 0; i < moves.length; i++) {
                // Every stick move must be reported as taken, whether or not it sends a key.
                assertTrue(stick(pad, moves[i][0], moves[i][1]));
                assertEquals(i + ": " + moves[i][0] + ", " + moves[i][1], keys[i], sent.take());
            }
            onRender(() -> {
                pad.disconnected(PAD);
                return null;
            });
            // The key still held from the last move is released on disconnect.
            assertEquals("r20", sent.take());
            // The right stick and unmapped buttons are left to others.
            assertFalse(onRender(() -> pad.axisMoved(PAD, 2, 1)));
            // X is taken by neither listener; D-pad up gives a press and a release of 19, like the
            // stick's keys.
            assertFalse(press(pad, X));
            assertTrue(press(pad, DPAD_UP));
            assertEquals("p19 r19", sent.take());
        } finally {
            sent.restore();
        }
    }
}
