package peltavo.menu;

import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frame;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.click;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import peltavo.TestApp;

/** The frozen level, dimmed, behind the pause menu, wide and classic. */
public class PausePreviewTest {
    /** The brightest red below the pause menu's items, where the level lies. */
    private static int brightest(Pixmap frame) {
        int max = 0;
        for (int y = frame.getHeight() * 2 / 5; y < frame.getHeight() * 4 / 5; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                max = Math.max(max, TestApp.rgb(frame, x, y) >> 16);
            }
        }
        return max;
    }

    /** Pauses the level on show and compares the frame before with the one under the menu. */
    private static void pauseShowsTheLevelDimmed() throws Exception {
        frames(5);
        float live = brightest(frame());
        key(Keys.Q);
        until(() -> GameBridge.currentMenuId() == MenuOverlay.PAUSE_MENU);
        float ratio = brightest(frame()) / live;
        assertTrue(ratio + " of the level's brightness", ratio > 0.25f && ratio < 0.6f);
    }

    @Test
    public void thePausedLevelShowsDimmedBehindTheMenu() throws Exception {
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        click(item(0));
        until(GameBridge::inPopup);   // the first level's hint
        key(Keys.Q);
        until(GameBridge::inLevel);
        pauseShowsTheLevelDimmed();

        MenuOverlayTest.window(400, 600);
        click(item(0));   // Resume
        until(GameBridge::inLevel);
        pauseShowsTheLevelDimmed();
    }
}
