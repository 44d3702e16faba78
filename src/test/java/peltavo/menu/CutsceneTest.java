package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.frame;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.GameHudTest.count;
import static peltavo.menu.GameInputTest.walk;
import static peltavo.menu.MenuOverlayTest.key;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import peltavo.TestApp;

import javax.microedition.lcdui.Graphics;

/** The ending's two cutscenes: a caption's speaker as its heading, cancel skipping to the
 *  chain's last scene, taps confirming. */
public class CutsceneTest {
    @Test
    public void captionsNameTheirSpeakerAndCancelSkipsTheChain() throws Exception {
        TestApp.standIn();
        onRender(() -> {
            Graphics.setLightingEnabled(false);   // a quicker walk
            return LightBridge.jumpToLevel(1);
        });
        until(GameBridge::inLevel);
        walk(Keys.D, 1, 6);
        walk(Keys.S, 9, 6);   // through the door
        walk(Keys.D, 9, 13);
        onRender(() -> GameInput.keyDown(Keys.D));   // onto the stairs
        until(GameBridge::inCutscene);
        onRender(() -> GameInput.keyUp(Keys.D));

        key(Keys.E);
        assertEquals("Morning light reaches the ward windows.", onRender(GameBridge::caption));
        // The caption strip is the lowest 84 of 320, the screen's rows from 442.
        assertTrue(count(frame(), 0x963C3C, 0, 442, 800, 600) < 5);
        key(Keys.E);
        assertEquals("Patient:\nIs it over?", onRender(GameBridge::caption));
        assertTrue(count(frame(), 0x963C3C, 0, 442, 800, 600) > 100);   // "PATIENT"
        TestApp.frames(40);   // the player walks in, drawn right after setColor(0x404040)
        assertTrue(count(frame(), 0x802020, 0, 0, 800, 442) > 100);   // in its own colours
        key(Keys.ESCAPE);
        assertTrue(onRender(() -> GameBridge.inCutscene() && !GameBridge.pendingCutscene()));
        assertEquals(null, onRender(GameBridge::caption));   // the last scene, from its start
        key(Keys.ESCAPE);   // nothing is queued: it stays
        assertFalse(onRender(() -> GameBridge.caption() != null || !GameBridge.inCutscene()));
        J2meInputTest.tap(400, 300);
        assertEquals("One by one, the lights come back on.", onRender(GameBridge::caption));
        J2meInputTest.tap(400, 300);
        until(() -> GameBridge.currentMenuId() == 1);
    }
}
