package javax.microedition.lcdui;

import com.badlogic.gdx.Input.Keys;

import peltavo.menu.DebugOverlay;
import peltavo.menu.GameBridge;
import peltavo.menu.GameControls;
import peltavo.menu.GameHud;
import peltavo.menu.LightBridge;
import peltavo.menu.MenuOverlay;

/**
 * Static entry points for frames and input. paint runs only inside renderFrame, and repaint
 * requests do nothing.
 */
public abstract class Canvas extends Displayable {

    /** MIDP FIRE game action. */
    public static final int FIRE  = 8;
    /** MIDP GAME_A..GAME_D game actions. */
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    /** MIDP direction game actions. */
    public static final int UP    = 1;
    public static final int LEFT  = 2;
    public static final int RIGHT = 5;
    public static final int DOWN  = 6;

    protected Canvas() {}

    /** {@link #paint} is called synchronously from {@link #renderFrame}. */
    protected abstract void paint(Graphics g);

    /** Renders one frame: menu, dialogue box or the current canvas, then overlays and controls. */
    public static void renderFrame(Graphics g) {
        // Pending menu changes are applied first, so every later active() and showsGame() check in
        // this frame sees the same state.
        MenuOverlay.applyPending();
        MenuOverlay.keepSplash();
        GameBridge.keepOverlay();
        Displayable d = Display.current();
        // Under the pause menu the frozen level is shown behind the menu.
        final boolean preview = MenuOverlay.showsGame();
        Object popup = GameBridge.popupLevel();
        // The lightmap is needed only when a level is visible, either behind the pause menu or
        // with no menu, and never during a cutscene.
        final boolean litScene = (preview || !MenuOverlay.active()) && !GameBridge.inCutscene();
        Graphics.fogWanted = popup != null || (!MenuOverlay.active() && GameBridge.inLevel());
        Graphics.levelShown = Graphics.fogWanted || preview;
        // Lightmap first, into its own FBO, outside the game's begin/end.
        if (litScene) Graphics.prepareLightmap();
        // Computed before begin(). A wide menu is skipped in the normal pass and drawn in the wide
        // pass after present().
        final boolean wideMenu = MenuOverlay.active() && Graphics.wide();
        g.begin();
        try {
            if (MenuOverlay.active()) {
                if (preview) LightBridge.renderPausedLevel(g);
                if (!wideMenu) MenuOverlay.render(g);
            } else if (popup != null) {
                // Dialogue box: the lit scene behind the text box.
                LightBridge.renderLevel(popup, g);
                GameHud.renderBox(g);
            } else if (d instanceof Canvas) {
                // Reset in finally, so a paint that throws cannot leave text muted for later
                // frames.
                Graphics.textMuted = GameBridge.inCutscene(); // mute text during cutscenes
                try {
                    ((Canvas) d).paint(g);
                } finally {
                    Graphics.textMuted = false;
                }
                GameHud.renderLevel(g);
            }
        } finally {
            // end() always runs, even if a render step throws, so begin/end stay paired.
            g.end();
        }
        // Debug gizmos, drawn over the lit scene.
        if (DebugOverlay.gizmosActive() && !MenuOverlay.active() && d instanceof Canvas) {
            Graphics.beginOverlay();
            try { DebugOverlay.render(g); } finally { Graphics.endOverlay(); }
        }
        Graphics.present();
        // Wide pass for the menu or HUD, submitted after present().
        final boolean wideHud = !MenuOverlay.active() && Graphics.wide()
                && (popup != null || GameBridge.inLevel());
        if (wideMenu || wideHud) {
            Graphics.beginWide();
            try {
                if (wideMenu) MenuOverlay.renderWide(g);
                else GameHud.renderWide(g, popup != null);
            } finally {
                Graphics.endWide();
            }
        }
        // Touch controls sit atop the frame.
        if (GameControls.active()) {
            GameControls.poll();
            GameControls.renderHud(g);
        } else GameControls.reset();
        LightBridge.syncView();
        // Wake threads blocked in serviceRepaints().
        synchronized (FRAME_LOCK) {
            frameCount++;
            FRAME_LOCK.notifyAll();
        }
    }

    /** Key dispatch: the open overlay gets the key first; unconsumed keys go to the current canvas. */
    public static void dispatchKeyPressed(int code) {
        // A key the menu consumes never reaches the canvas. Unconsumed keys fall through even
        // while the menu is open.
        if (MenuOverlay.active() && MenuOverlay.keyPressed(code)) return;
        Displayable d = Display.current();
        if (d instanceof Canvas) ((Canvas) d).keyPressed(code);
    }

    /** Scroll dispatch to the overlay while it is open. */
    public static void dispatchScroll(int dir) {
        if (MenuOverlay.active()) MenuOverlay.scroll(dir);
    }

    /** Tap dispatch: the open overlay takes every tap, otherwise the HUD. Returns true when consumed. */
    public static boolean dispatchTap(int x, int y) {
        if (MenuOverlay.active()) {
            MenuOverlay.tap(x, y);
            return true;
        }
        return GameHud.tap(x, y);
    }

    /** Pan dispatch to the overlay while it is open. Returns true when consumed. */
    public static boolean dispatchPan(float dy) {
        if (MenuOverlay.active()) {
            MenuOverlay.pan(dy);
            return true;
        }
        return false;
    }

    /** Pointer-move hook for mouse hover. */
    public static void dispatchHover(int x, int y) {
        if (MenuOverlay.active()) MenuOverlay.hover(x, y);
    }

    public static void dispatchKeyReleased(int code) {
        // Releases are blocked whenever the menu consumes input, whether or not the matching press
        // was consumed.
        if (MenuOverlay.active() && MenuOverlay.consumesInput()) return;
        Displayable d = Display.current();
        if (d instanceof Canvas) ((Canvas) d).keyReleased(code);
    }

    protected void keyPressed(int code) {}
    protected void keyReleased(int code) {}
    protected void keyRepeated(int code) {}

    public boolean hasRepeatEvents() { return true; }

    /**
     * Android key codes to MIDP game actions. Centre, Enter and Space all give FIRE; anything else
     * gives 0.
     */
    public int getGameAction(int code) {
        switch (code) {
            case Keys.DPAD_UP:
                return UP;
            case Keys.DPAD_DOWN:
                return DOWN;
            case Keys.DPAD_LEFT:
                return LEFT;
            case Keys.DPAD_RIGHT:
                return RIGHT;
            case Keys.DPAD_CENTER:
            case Keys.ENTER:
            case Keys.SPACE:
                return FIRE;
            default:
                return 0;
        }
    }

    /**
     * Inverse of getGameAction. FIRE maps to Enter (66), so FIRE round-trips. GAME_A..GAME_D and
     * unknown actions give 0.
     */
    public int getKeyCode(int gameAction) {
        switch (gameAction) {
            case UP:    return Keys.DPAD_UP;
            case DOWN:  return Keys.DPAD_DOWN;
            case LEFT:  return Keys.DPAD_LEFT;
            case RIGHT: return Keys.DPAD_RIGHT;
            case FIRE:  return Keys.ENTER;
            default:    return 0;
        }
    }

    public boolean isDoubleBuffered() { return true; }

    protected void pointerPressed(int x, int y) {}
    protected void pointerReleased(int x, int y) {}
    protected void pointerDragged(int x, int y) {}

    protected void showNotify() {}
    protected void hideNotify() {}

    /** Frames completed by {@link #renderFrame}. */
    private static long frameCount;
    private static final Object FRAME_LOCK = new Object();

    /** Blocks until {@link #renderFrame} has completed the next frame. */
    public final void serviceRepaints() {
        // Example: frameCount 5 gives target 6, and the wait ends once a frame raises it to 6. If
        // a frame finishes between the two blocks, the loop exits at once.
        long target;
        synchronized (FRAME_LOCK) { target = frameCount + 1; }
        synchronized (FRAME_LOCK) {
            // The loop rechecks the count, so wakeups that don't reach the target keep waiting.
            while (frameCount < target) {
                try { FRAME_LOCK.wait(); } catch (InterruptedException e) {
                    // An interrupt restores the flag and returns without waiting for the frame.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Repaint requests are ignored; frames are driven by {@link #renderFrame}. */
    public final void repaint() {}
    public final void repaint(int x, int y, int w, int h) {}
}
