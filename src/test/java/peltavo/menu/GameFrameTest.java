package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import peltavo.TestApp;

import javax.microedition.lcdui.Graphics;

/** The game's level drawn into the frame, its thread one tick a frame. */
public class GameFrameTest {
    /** The player's colour in the stand-in's sprite sheet, drawn as is with lighting off. */
    private static final int PLAYER = 0x802020;

    /** Mean x of the player's pixels in a frame. */
    private static int playerX(Pixmap frame) {
        long sum = 0, count = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (TestApp.rgb(frame, x, y) == PLAYER) {
                    sum += x;
                    count++;
                }
            }
        }
        assertTrue("player drawn", count > 100);
        return (int) (sum / count);
    }

    @Test
    public void aStepTakesEightFramesAndShowsInTheFrame() throws Exception {
        TestApp.standIn();
        TestApp.until(() -> GameBridge.currentMenuId() == 1);
        TestApp.key(Keys.ENTER);
        TestApp.until(GameBridge::inPopup);    // the first level's hint, shown once
        TestApp.key(Keys.E);
        TestApp.until(GameBridge::inLevel);
        TestApp.onRender(() -> {
            Graphics.setLightingEnabled(false);
            return null;
        });
        int before = playerX(TestApp.frame());
        // A step is 16 px at 2 px a tick. While no frame is drawn the game thread must wait.
        long[] start = TestApp.onRender(() -> {
            int x = LightBridge.actor(0)[0];
            GameInput.keyDown(Keys.D);
            GameInput.keyUp(Keys.D);
            Thread.sleep(300);
            return new long[] {x, LightBridge.actor(0)[0], Gdx.graphics.getFrameId()};
        });
        assertEquals(start[0], start[1]);
        TestApp.until(() -> LightBridge.actor(0)[0] == start[0] + 16);
        long frames = TestApp.onRender(() -> Gdx.graphics.getFrameId()) - start[2];
        assertTrue(frames + " frames", frames >= 8 && frames <= 11);
        assertTrue(playerX(TestApp.frame()) > before + 8);
    }
}
