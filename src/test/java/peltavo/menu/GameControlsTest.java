package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.J2meInputTest.tap;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peltavo.TestApp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

/** The touch controls on a phone. For each test the application reports Android and the
 *  window's input reports the touches below (screen pixels), all else forwarded. */
public class GameControlsTest {
    private static final int[][] touches = new int[10][];
    private static Application app;
    private static Lwjgl3Input input;

    private static Object forward(Object to, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(to, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static int[] at(Object[] pointer) {
        int[] t = touches[(Integer) pointer[0]];
        return t == null ? new int[2] : t;
    }

    private static Field windowInput() throws Exception {
        Field f = Lwjgl3Window.class.getDeclaredField("input");
        f.setAccessible(true);
        return f;
    }

    @Before
    public void phone() throws Exception {
        TestApp.standIn();
        onRender(() -> {
            app = Gdx.app;
            input = (Lwjgl3Input) windowInput().get(TestApp.window());
            Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Application.class}, (p, m, a) -> m.getName().equals("getType")
                            ? Application.ApplicationType.Android : forward(app, m, a));
            Gdx.input = (Lwjgl3Input) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Lwjgl3Input.class}, (p, m, a) -> {
                        switch (a != null && a.length == 1 ? m.getName() : "") {
                            case "isTouched": return touches[(Integer) a[0]] != null;
                            case "getX": return at(a)[0];
                            case "getY": return at(a)[1];
                            default: return forward(input, m, a);
                        }
                    });
            windowInput().set(TestApp.window(), Gdx.input);
            return null;
        });
    }

    @After
    public void desktop() throws Exception {
        Arrays.fill(touches, null);
        onRender(() -> {
            windowInput().set(TestApp.window(), input);
            Gdx.input = input;
            Gdx.app = app;
            return null;
        });
    }

    /** Puts finger i down at (x, y), or lifts it with no point, and lets a frame poll it. */
    private static void touch(int i, int... at) throws Exception {
        touches[i] = at.length == 0 ? null : at;
        frames(1);
    }

    /** Drags the stick by (dx, dy) from where the finger goes down, holds it until the player
     *  gets there, lifts it and waits for the player to stand (or the level to end). */
    private static void steer(int dx, int dy, Callable<Boolean> there) throws Exception {
        touch(0, 150, 300);
        touch(0, 150 + dx, 300 + dy);
        until(there);
        touch(0);
        until(() -> {
            int[] player = LightBridge.actor(0);
            return player == null || player[0] % 16 == 0 && player[1] % 16 == 0;
        });
    }

    /** The first level, new, with its hint (as shown to this phone) tapped away. */
    private static String firstLevel() throws Exception {
        onRender(() -> LightBridge.jumpToLevel(0));
        until(GameBridge::inPopup);
        String hint = String.join(" ", onRender(GameBridge::popupLines));
        tap(400, 300);
        until(GameBridge::inLevel);
        return hint;
    }

    @Test
    public void stickWalksAndTheRightHalfPicksUpTheLantern() throws Exception {
        assertTrue(firstLevel().startsWith("Drag on the left to move."));
        steer(0, 40, () -> LightBridge.actor(0)[4] == 4);
        steer(40, 0, () -> LightBridge.actor(0)[2] == 1);   // the lantern is in the way
        touch(1, 600, 300);
        until(() -> LightBridge.hud()[6] == 12);
        touch(1);
    }

    @Test
    public void stickHasADeadZoneWithHysteresisAndKeepsItsAxis() throws Exception {
        firstLevel();
        // The dead zone: 0.035 of the unit, min(width, 420 dp); 60% of it once a key is held.
        float dz = onRender(() -> Math.min(800, 420 * Gdx.graphics.getDensity())) * 0.035f;
        GameInputTest.Sent sent = GameInputTest.Sent.swapIn();
        try {
            touch(0, 100, 300);
            int[][] moves = {{Math.round(dz * .8f), 0}, {Math.round(dz * 1.25f), 0},
                    {Math.round(dz * .7f), 0}, {Math.round(dz * .45f), 0},
                    {13, 0}, {13, 14}, {12, 14}, {14, 13}};   // the held axis counts 1.1 times
            String[] keys = {"", "p22", "", "r22", "p22", "", "r22 p20", ""};
            for (int i = 0; i < moves.length; i++) {
                touch(0, 100 + moves[i][0], 300 + moves[i][1]);
                assertEquals("at " + moves[i][0] + ", " + moves[i][1], keys[i], sent.take());
            }
            touch(0);
            assertEquals("r20", sent.take());
            // The right half interacts while held, but not on the corner pause button.
            touch(1, 600, 300);
            touch(1, 600, 300);
            assertEquals("p-5", sent.take());
            touch(1);
            touch(1, 750, 39);
            touch(1);
            assertEquals("r-5", sent.take());
        } finally {
            sent.restore();
        }
    }

    @Test
    public void tapsConfirmTheDialogAndSkipSkipsTheEndingSwallowingItsTap() throws Exception {
        onRender(() -> {
            Graphics.setLightingEnabled(false);   // a quicker walk
            return LightBridge.jumpToLevel(1);
        });
        until(GameBridge::inLevel);
        steer(40, 0, () -> LightBridge.actor(0)[3] == 6);
        steer(0, 40, () -> LightBridge.actor(0)[4] == 8);
        steer(40, 0, () -> LightBridge.actor(0)[3] == 8);
        steer(0, -40, () -> LightBridge.actor(0)[2] == 4);   // faces the nurse
        touch(1, 600, 300);
        touch(1);
        until(GameBridge::inDialog);
        assertTrue(tap(600, 300));
        assertTrue(onRender(GameBridge::inDialog));   // its second page
        tap(600, 300);
        until(() -> GameBridge.inLevel() && LightBridge.hud()[2] == 1);   // her key
        steer(0, 40, () -> LightBridge.actor(0)[4] == 9);
        steer(40, 0, GameBridge::inCutscene);   // onto the stairs: the ending's two scenes
        assertTrue(onRender(GameBridge::pendingCutscene));

        // The Skip button: 0.32 x 0.16 units around 0.25 units from the right, low on screen.
        int[] skip = onRender(() -> {
            float unit = Math.min(800, 420 * Gdx.graphics.getDensity());
            return new int[] {Math.round(800 - unit / 4),
                    Math.round(Math.max(480, 600 - unit * .45f))};
        });
        touch(2, skip[0], skip[1]);
        assertTrue(tap(skip[0], skip[1]));
        touch(2);
        assertTrue(onRender(() -> GameBridge.inCutscene() && !GameBridge.pendingCutscene()));
        assertNull(onRender(GameBridge::caption));   // the tap under Skip did not confirm
        Thread.sleep(400);
        tap(skip[0], skip[1]);
        assertFalse(onRender(() -> GameBridge.caption() == null));
        tap(skip[0], skip[1]);   // the last scene ends in the main menu
        until(() -> GameBridge.currentMenuId() == 1);
    }
}
