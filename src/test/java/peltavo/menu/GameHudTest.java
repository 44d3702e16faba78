/*
 * Tests the level's HUD by rendering frames and checking pixels at fixed spots, once in the wide
 * layout and once in the classic strip. Each test first reaches a new first level through
 * firstLevel. It then changes input bindings, the level's fields or the window, and checks colours
 * through hearts, count or rgb. Level state is read and written only inside onRender. Each window
 * change is undone back to 800x600, which the other samples assume.
 */
package peltavo.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frame;
import static peltavo.TestApp.frames;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.rgb;
import static peltavo.TestApp.until;
import static peltavo.menu.GameInputTest.walk;
import static peltavo.menu.MenuOverlayTest.key;
import static peltavo.menu.MenuOverlayTest.window;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import peltavo.TestApp;

import java.lang.reflect.Field;

/** The level's HUD in the corners (800x600, 1.875 px a unit) and in the classic strip
 *  (480x600, 15 + 1.875 px a unit), popups, and the first level's hint. */
public class GameHudTest {
    /**
     * HEART, DIM_HEART and BAR are also compared exactly through rgb, while HEADING is matched
     * only through count's tolerance.
     */
    private static final int HEART = 0xD02020, DIM_HEART = 0x3A0909, BAR = 0xBEBEBE,
            HEADING = 0x963C3C;

    /** Pixels within 12 of the colour in each channel, from (x0, y0) to (x1, y1). */
    static int count(Pixmap frame, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = rgb(frame, x, y);
                boolean near = true;
                // s takes 0, 8 and 16, which covers blue, green and red, so the top byte never
                // counts; for example 0xC8B4BE is near 0xBEBEBE, off by 10, 10 and 0.
                for (int s = 0; s < 24; s += 8) {
                    // The &= keeps near false once any channel is more than 12 away. The bounds x1
                    // and y1 are exclusive.
                    near &= Math.abs((c >> s & 255) - (colour >> s & 255)) <= 12;
                }
                if (near) n++;
            }
        }
        return n;
    }

    /** The colours at the hearts' middles, wide. */
    private static int[] hearts(Pixmap frame) {
        int[] at = new int[6];
        // The six samples sit at units 19, 30 up to 74 on row 36; the first is at round(1.875 *
        // 19) = 36 px and the last at round(1.875 * 74) = 139 px.
        for (int i = 0; i < 6; i++) at[i] = rgb(frame, Math.round(1.875f * (19 + 11 * i)), 36);
        return at;
    }

    /** A new first level, by the debug jump; its hint comes after 30 frames. */
    private static Object firstLevel() throws Exception {
        TestApp.standIn();
        // The level running before the jump is kept so the wait below needs a new level object,
        // not just any level.
        Object before = onRender(LightBridge::currentLevel);
        onRender(() -> LightBridge.jumpToLevel(0));
        // The null check covers the frames where no level exists yet.
        until(() -> LightBridge.currentLevel() != null && LightBridge.currentLevel() != before);
        return onRender(LightBridge::currentLevel);
    }

    private static String hint() throws Exception {
        until(GameBridge::inPopup);
        // Lines are joined with single spaces; padding inside a line is left for the caller to
        // collapse.
        return String.join(" ", onRender(GameBridge::popupLines));
    }

    @Test
    public void theHudCountsInTheCornersAndTheStripAndTheHintComesOncePerLevel() throws Exception {
        TestApp.standIn();
        // Binding right to L changes the hint's key list to "W A S L", which shows the hint is
        // built from the current bindings.
        onRender(() -> {
            GameInput.capture(GameInput.RIGHT);
            return GameInput.keyDown(Keys.L);
        });
        firstLevel();
        // After 20 frames the hint, which waits 30, must not be up yet.
        frames(20);
        assertFalse(onRender(GameBridge::inPopup));
        assertEquals("Move: W A S L. Interact: E. Pause: Esc. Fire picks up or puts down a "
                + "light, talks, reads and opens.", hint().replaceAll(" +", " "));
        key(Keys.E);
        until(GameBridge::inLevel);
        walk(Keys.S, 4, 3);
        key(Keys.L);
        // Facing right with the rebound L, then E on the lantern; 40 frames later no popup may
        // have opened.
        key(Keys.E);   // the lantern
        frames(40);
        assertFalse(onRender(GameBridge::inPopup));

        Pixmap frame = frame();
        // This is the same HUD value GameInputTest waits on after the lantern is taken.
        assertEquals(12, (int) onRender(() -> LightBridge.hud()[6]));
        assertArrayEquals(new int[] {HEART, HEART, HEART, HEART, HEART, 0}, hearts(frame));
        assertTrue(count(frame, BAR, 550, 28, 718, 46) > 20);   // the keys' and patients' counts
        assertEquals(BAR, rgb(frame, 750, 39));   // the pause button's left bar
        assertEquals(0xAA1E1E, rgb(frame, 43, 539));   // the held item's box, marked
        // A 480x600 window switches to the classic strip, so the hearts and bar move to the bottom
        // rows.
        window(480, 600);
        frame = frame();
        assertEquals(HEART, rgb(frame, 46, 543));
        assertEquals(HEART, rgb(frame, 129, 543));
        assertEquals(BAR, rgb(frame, 423, 590));
        window(800, 600);

        onRender(() -> {
            // Undoing the capture restores D, so the next hint reads "W A S D".
            GameInput.resetKeys();
            return null;
        });
        // A second jump gives a new level object, so its hint shows again even though the first
        // was already shown.
        firstLevel();
        assertTrue(hint().startsWith("Move: W A S D."));   // a new level, a new hint
    }

    @Test
    public void heartsPastHealthAreDimAndPastEightTurnIntoACount() throws Exception {
        Object level = firstLevel();
        Field health = level.getClass().getDeclaredField("A");
        Field max = level.getClass().getDeclaredField("z");
        health.setAccessible(true);
        max.setAccessible(true);
        // Fields A and z are set with setByte inside onRender, so the frame that follows draws the
        // new values.
        onRender(() -> {
            health.setByte(level, (byte) 3);
            return null;
        });
        // With health 3 the first three hearts are full, the next two dim, and the sixth sample
        // stays 0.
        assertArrayEquals(new int[] {HEART, HEART, HEART, DIM_HEART, DIM_HEART, 0},
                hearts(frame()));
        // With the maximum at 10, past eight, the hearts turn into a count. The first sample is
        // still a heart, the second no longer is, and "9/10" shows as bar-coloured pixels.
        onRender(() -> {
            max.setByte(level, (byte) 10);
            health.setByte(level, (byte) 9);
            return null;
        });
        Pixmap frame = frame();
        assertEquals(HEART, hearts(frame)[0]);
        assertNotEquals(HEART, hearts(frame)[1]);
        assertTrue(count(frame, BAR, 40, 28, 140, 46) > 20);   // "9/10"
    }

    @Test
    public void aPopupWithAPortraitHeadsItWithItsSpeaker() throws Exception {
        firstLevel();
        until(GameBridge::inPopup);
        // The hint is measured as a baseline of heading-coloured pixels.
        int none = count(frame(), HEADING, 0, 0, 800, 600);   // the hint has no portrait
        key(Keys.E);
        until(GameBridge::inLevel);
        // The walk from the start reaches the cell above the book; S then faces down onto it.
        walk(Keys.S, 3, 3);
        walk(Keys.D, 3, 10);
        walk(Keys.S, 4, 10);
        key(Keys.S);
        key(Keys.E);   // the book below: "Note:" and its text, with the note's portrait
        until(GameBridge::inPopup);
        assertEquals(97, (int) onRender(GameBridge::popupPortrait));
        int wide = count(frame(), HEADING, 0, 0, 800, 600);
        window(480, 600);
        int classic = count(frame(), HEADING, 0, 0, 800, 600);
        window(800, 600);
        // The heading must appear in both layouts and be nearly absent without a portrait.
        assertTrue(none + " " + wide + " " + classic, none < 5 && wide > 100 && classic > 100);
    }
}
