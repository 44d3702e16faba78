/*
 * Reads the game's viewport size, by reflection, from static fields in the loaded jar, and
 * compares it and the play height to the virtual screen size. The tests step through zoom, a menu,
 * a classic-view level, a narrow window and a cutscene after the last level, waiting each time for
 * the expected layout.
 */
package peltavo.menu;

import static org.junit.Assert.*;
import static peltavo.TestApp.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

/** Expanded view and zoom in the 800x600 window: the stand-in's first room is 316x228. */
public class ExpandedViewTest {

    @Test
    public void aLevelFillsTheWideWindowZoomStepsAndClassicComesBack() throws Exception {
        firstLevel();
        assertView(316, 268, 228);
        float unit = Graphics.sceneWidth() / (float) Graphics.VIRTUAL_WIDTH;
        // Kept to check that changing the zoom puts a new object in this field.
        Object renderer = staticOf("i", "c");

        onRender(() -> { Graphics.setZoom(2); return null; });
        assertView(266, 240, 200);
        assertNotSame("renderer rebuilt", renderer, staticOf("i", "c"));
        // At zoom 2, each virtual pixel spans more than 1.4 times as many scene pixels as before.
        assertTrue("closer", Graphics.sceneWidth() / (float) Graphics.VIRTUAL_WIDTH > unit * 1.4f);
        onRender(() -> { Graphics.setZoom(1); return null; });
        assertView(316, 268, 228);

        step(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == 2);
        assertView(316, 268, 228);
        step(Keys.DOWN);
        step(Keys.DOWN);
        step(Keys.ENTER);
        until(() -> GameBridge.currentMenuId() == 1);
        assertView(240, 320, 280);

        onRender(() -> { Graphics.setExpandedView(false); return LightBridge.jumpToLevel(0); });
        until(GameBridge::inLevel);
        assertView(240, 320, 280);
        // With expanded view on again, a 400-wide window still gets the classic size; only going
        // back to 800 wide brings back 316x268.
        onRender(() -> { Graphics.setExpandedView(true); Gdx.graphics.setWindowedMode(400, 600); return null; });
        assertView(240, 320, 280);
        onRender(() -> Gdx.graphics.setWindowedMode(800, 600));
        assertView(316, 268, 228);
    }

    @Test
    public void aCutsceneAfterTheLastLevelIsLaidOutForTheClassicView() throws Exception {
        standIn();
        onRender(() -> LightBridge.jumpToLevel(1));
        until(() -> GameBridge.inLevel() && LightBridge.levelIndex() == 1);
        assertView(252, 236, 196);
        walkTo(Keys.D, 1, 4);
        walkTo(Keys.S, 4, 4);
        walkTo(Keys.D, 4, 6);
        walkTo(Keys.S, 9, 6);
        walkTo(Keys.D, 9, 13);
        step(Keys.D);
        until(GameBridge::inCutscene);
        assertView(240, 320, 280);
        // The caption strip is the bottom 84 rows of the 320-row view.
        assertEquals(320 - 84, GameBridge.captionTop());
        // Confirms up to nine times so that the run ends in the main menu.
        for (int i = 0; i < 9 && onRender(GameBridge::currentMenuId) != 1; i++) step(Keys.E);
    }

    /** Waits for the viewport r.b x r.c with the play height, as the scene is drawn. */
    private static void assertView(int width, int height, int play) throws Exception {
        Callable<String> view = () -> staticOf("r", "b") + "x" + staticOf("r", "c") + " " + LightBridge.playHeight()
                + " " + Graphics.VIRTUAL_WIDTH + "x" + Graphics.VIRTUAL_HEIGHT;
        String want = width + "x" + height + " " + play + " " + width + "x" + height;
        try {
            until(() -> view.call().equals(want));
        } catch (AssertionError timedOut) {
            assertEquals(want, onRender(view));
        }
        // One more frame, so the scene is drawn at this size before the caller goes on.
        frames(1);
    }

    private static Object staticOf(String owner, String typeOrName) throws Exception {
        // Looks the class up in the game jar's loader without initializing it. A field matches if
        // it is an int named typeOrName, or if its type's class name is typeOrName whatever its
        // own name, since && binds before ||. Null comes back when nothing matches.
        for (Field f : Class.forName(owner, false, GameJar.loader()).getDeclaredFields()) {
            if (f.getName().equals(typeOrName) && f.getType() == int.class
                    || f.getType().getName().equals(typeOrName)) {
                f.setAccessible(true);
                return f.get(null);
            }
        }
        return null;
    }

}
