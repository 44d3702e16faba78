package peltavo.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import javax.microedition.lcdui.Canvas;

/** Maps keys to actions and sends them to the game as its own key codes. */
public final class GameInput {
    public static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, PRIMARY = 4, CANCEL = 5;
    /**
     * Indexed by action. There is no entry for CANCEL, so CODES[CANCEL] would throw; every path
     * sends CANCEL through cancel() instead.
     */
    private static final int[] CODES = {Input.Keys.DPAD_UP, Input.Keys.DPAD_DOWN,
            Input.Keys.DPAD_LEFT, Input.Keys.DPAD_RIGHT, -5};
    /** Game key code that pauses a level. */
    private static final int PAUSE_CODE = -6;
    /**
     * Bounds the skip loop if pendingCutscene() never turns false.
     */
    private static final int SKIP_LIMIT = 64;
    /** Default bindings, in action order. */
    private static final int[] DEFAULT_KEYS =
            {Input.Keys.W, Input.Keys.S, Input.Keys.A, Input.Keys.D, Input.Keys.E, Input.Keys.Q};
    private static final String PREFS = "Controls";
    public static boolean gamepad;
    private static int[] keys;
    /** Action being rebound, -1 when not. */
    private static int capturing = -1;

    private GameInput() {
    }

    /**
     * Loads the bindings on first use. Action i reads preference "key" + i and keeps its default
     * when that preference is unset.
     */
    private static int[] keys() {
        if (keys == null) {
            keys = DEFAULT_KEYS.clone();
            Preferences p = Gdx.app.getPreferences(PREFS);
            for (int i = 0; i < keys.length; i++) keys[i] = p.getInteger("key" + i, keys[i]);
        }
        return keys;
    }

    /**
     * Needs keys already loaded. It writes every binding, not just the one that changed.
     */
    private static void save() {
        Preferences p = Gdx.app.getPreferences(PREFS);
        for (int i = 0; i < keys.length; i++) p.putInteger("key" + i, keys[i]);
        p.flush();
    }

    /** Keys that trigger their action regardless of the bindings — back/escape, the arrows,
     *  enter and space cannot be rebound. */
    private static int fixedAction(int key) {
        switch (key) {
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
                return CANCEL;
            case Input.Keys.UP: return UP;
            case Input.Keys.DOWN: return DOWN;
            case Input.Keys.LEFT: return LEFT;
            case Input.Keys.RIGHT: return RIGHT;
            case Input.Keys.SPACE:
            case Input.Keys.ENTER:
                return PRIMARY;
            default: return -1;
        }
    }

    private static int action(int key) {
        int fixed = fixedAction(key);
        // Fixed keys are checked first, so a binding can never take them over.
        if (fixed >= 0) return fixed;
        int[] bound = keys();
        for (int i = 0; i < bound.length; i++) if (bound[i] == key) return i;
        return -1;
    }

    static void capture(int action) { capturing = action; }
    static void stopCapture() { capturing = -1; }
    static boolean capturing(int action) { return capturing == action; }
    static String keyName(int action) { return Input.Keys.toString(keys()[action]); }
    static void resetKeys() { keys = DEFAULT_KEYS.clone(); save(); }

    public static boolean keyDown(int key) {
        // While rebinding, every key is swallowed and reported as handled.
        if (capturing >= 0) {
            if (key != Input.Keys.ESCAPE && key != Input.Keys.BACK) {
                // A fixed key is ignored, and capture stays open for another key.
                if (fixedAction(key) < 0) {
                    bind(capturing, key);
                    capturing = -1;
                }
            } else {
                // Escape or back abandons the rebind.
                capturing = -1;
            }
            return true;
        }
        int a = action(key);
        if (a >= 0) press(a);
        return a >= 0;
    }

    public static boolean keyUp(int key) {
        int a = action(key);
        if (a >= 0) release(a);
        return a >= 0;
    }

    private static void bind(int action, int key) {
        int[] bound = keys();
        // A key does one thing; an action that already had it takes this action's old key instead.
        for (int i = 0; i < bound.length; i++) if (bound[i] == key) bound[i] = bound[action];
        bound[action] = key;
        save();
    }

    public static void press(int action) {
        if (action == CANCEL) cancel();
        else Canvas.dispatchKeyPressed(CODES[action]);
    }

    public static void release(int action) {
        // CANCEL has no release; cancel() sends its own press and release.
        if (action != CANCEL) Canvas.dispatchKeyReleased(CODES[action]);
    }

    /**
     * The cancel action depends on the state: back in the overlay menus, pause in a level,
     * skip in a cutscene, and the primary key everywhere else.
     */
    private static void cancel() {
        // The overlay is checked first, so it wins even over a running level.
        if (MenuOverlay.active()) {
            Canvas.dispatchKeyPressed(111);
        } else if (GameBridge.inLevel()) {
            // Pause is sent as a full press and release.
            Canvas.dispatchKeyPressed(PAUSE_CODE);
            Canvas.dispatchKeyReleased(PAUSE_CODE);
        } else if (GameBridge.inCutscene()) {
            skipCutscene();
        } else {
            Canvas.dispatchKeyPressed(CODES[PRIMARY]);
            Canvas.dispatchKeyReleased(CODES[PRIMARY]);
        }
    }

    /** Presses the primary key until no cutscene is pending, at most SKIP_LIMIT times. */
    static void skipCutscene() {
        for (int i = 0; i < SKIP_LIMIT && GameBridge.pendingCutscene(); i++) {
            Canvas.dispatchKeyPressed(CODES[PRIMARY]);
            Canvas.dispatchKeyReleased(CODES[PRIMARY]);
        }
    }
}
