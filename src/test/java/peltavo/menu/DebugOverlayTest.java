package peltavo.menu;

import static org.junit.Assert.*;
import static peltavo.TestApp.*;

import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;

import javax.microedition.lcdui.DebugBuffers;
import javax.microedition.lcdui.Graphics;

/** The debug overlay, as the Show panel turns its layers on, over the first level. */
public class DebugOverlayTest {
    /** A colour each layer draws its markers and labels in, by layer. */
    private static final int[] COLOURS = {0x224422, 0xFFCC33, 0x33CCFF, 0x4499FF, 0xCC66FF, 0xFF5555,
            0x66FF66, 0xDDDDCC};

    @Test
    public void eachLayerDrawsItsMarkersOverTheLevel() throws Exception {
        firstLevel();
        for (int layer = 0; layer < COLOURS.length; layer++) {
            int f = layer;
            assertEquals(DebugOverlay.FAMILIES[f] + " off", 0, count(COLOURS[f], 0, 0, 9999, 9999));
            onRender(() -> { DebugOverlay.setFamily(f, true); return null; });
            frames(2);
            assertTrue(DebugOverlay.FAMILIES[f], count(COLOURS[f], 0, 0, 9999, 9999) > 30);
            onRender(() -> { DebugOverlay.setFamily(f, false); return null; });
            frames(2);
        }
    }

    @Test
    public void aLabelUnderAHigherOneIsLeftOut() throws Exception {
        firstLevel();
        // The fireplace's label at (2,0) lies under the label of the player at (2,3).
        LightBridge.LightState s = onRender(LightBridge::read);
        int x = 10 + Graphics.VIRTUAL_WIDTH / 2 - s.camX, y = 32 + s.playH / 2 - s.camY - 18;
        onRender(() -> { DebugOverlay.setFamily(1, true); return null; });
        frames(2);
        assertTrue("alone", count(0xFFCC33, x, y, 50, 9) > 10);
        onRender(() -> { DebugOverlay.setFamily(6, true); return null; });
        frames(2);
        assertEquals("under the player's", 0, count(0xFFCC33, x, y, 50, 9));
        onRender(() -> { DebugOverlay.setAllFamilies(false); return null; });
    }

    /** Scene pixels of exactly this colour in a rectangle of the scene, read from the Scene buffer. */
    private static int count(int rgb, int x0, int y0, int w, int h) throws Exception {
        String png = onRender(() -> DebugBuffers.export(4, temp("overlay").getPath()));
        Pixmap scene = new Pixmap(new com.badlogic.gdx.files.FileHandle(png));
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(y0 + h, scene.getHeight() / 4); y++) {
            for (int x = Math.max(0, x0); x < Math.min(x0 + w, scene.getWidth() / 4); x++) {
                if (scene.getPixel(x * 4 + 2, y * 4 + 2) >>> 8 == rgb) n++;
            }
        }
        scene.dispose();
        new java.io.File(png).delete();
        return n;
    }

}
