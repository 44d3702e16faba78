package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.bar;
import static peltavo.menu.MenuOverlayTest.click;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;
import static peltavo.menu.MenuOverlayTest.row;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import peltavo.TestApp;

/** Rebinding keys on the Controls page, in the classic layout. */
public class ControlsPageTest {
    private static String name(int action) throws Exception {
        return onRender(() -> GameInput.keyName(action));
    }

    /** The binding as written to disk, read back as the next run would. */
    private static int saved(int action) {
        // A fresh Preferences object loads the file in .prefs/ again, so a value seen here was
        // written to disk and not just held in memory.
        return new Lwjgl3Preferences("Controls", ".prefs/").getInteger("key" + action);
    }

    @Test
    public void keysAreCapturedSwappedAbandonedResetAndWritten() throws Exception {
        TestApp.standIn();
        MenuOverlayTest.window(400, 600);
        until(() -> GameBridge.currentMenuId() == 1);
        click(item(2));
        until(MenuOverlay::consumesInput);
        click(row(7));

        key(Keys.E);
        assertTrue(onRender(() -> GameInput.capturing(GameInput.UP)));
        // Fixed keys are refused and the capture stays open.
        for (int fixed : new int[] {Keys.UP, Keys.DOWN, Keys.LEFT, Keys.RIGHT, Keys.ENTER,
                Keys.SPACE}) {
            key(fixed);
            assertTrue(onRender(() -> GameInput.capturing(GameInput.UP)));
        }
        // S was Down's: Down takes Up's old W.
        key(Keys.S);
        assertFalse(onRender(() -> GameInput.capturing(GameInput.UP)));
        assertEquals("S", name(GameInput.UP));
        assertEquals("W", name(GameInput.DOWN));
        assertEquals(Keys.S, saved(GameInput.UP));
        assertEquals(Keys.W, saved(GameInput.DOWN));

        click(row(GameInput.LEFT));
        assertTrue(onRender(() -> GameInput.capturing(GameInput.LEFT)));
        key(Keys.ESCAPE);
        assertFalse(onRender(() -> GameInput.capturing(GameInput.LEFT)));
        assertEquals("A", name(GameInput.LEFT));
        // Esc only ended the capture; S now moves up the page.
        key(Keys.S);
        Pixmap frame = TestApp.frame();
        assertTrue(bar(frame, row(1)));
        assertFalse(bar(frame, row(2)));

        // The reset row: Up and Down go back to W and S, and the saved file follows.
        click(row(6));
        assertEquals("W", name(GameInput.UP));
        assertEquals("S", name(GameInput.DOWN));
        assertEquals(Keys.W, saved(GameInput.UP));
        key(Keys.ESCAPE);
        // Two presses are needed before the overlay stops taking input and the main menu is back.
        key(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == 1 && !MenuOverlay.consumesInput());
    }
}
