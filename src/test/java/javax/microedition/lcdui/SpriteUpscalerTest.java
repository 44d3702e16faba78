/*
 * Cuts a sheet into frames given as groups of five ints, scales each frame 4x on its own, then
 * builds a shape map from the scaled sheet with the same frames. The tests check how scaled sprite
 * and tile pixels are rounded or kept, and what depth, thickness and lean the shape map stores.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 4x Scale2x sheet and its shape map that HD sprites are drawn from. */
public class SpriteUpscalerTest {
    private static final int RED = 0xFF0000FF, BLUE = 0x0000FFFF;

    @BeforeClass
    public static void natives() {
        // Pixmap works through native code, which has to be loaded before the first Pixmap is
        // made.
        GdxNativesLoader.load();
    }

    @Test
    public void framesAreScaledAloneSpritesRoundAndTilesKeepTheirEdges() {
        // A red sprite, with one clear pixel that still has a colour, beside a blue tile.
        Pixmap sheet = new Pixmap(8, 4, Pixmap.Format.RGBA8888);
        // With blending on, drawing the clear pixel would blend over the red and leave it red,
        // instead of writing a clear pixel that keeps its colour bits.
        sheet.setBlending(Pixmap.Blending.None);
        sheet.setColor(RED);
        sheet.fillRectangle(0, 0, 4, 4);
        sheet.drawPixel(3, 3, 0x00FF0000);
        sheet.setColor(BLUE);
        sheet.fillRectangle(4, 0, 4, 4);
        // Two frames of five ints: x, y, width, height and a last value, 0 for the sprite at x 0
        // and 1 for the tile at x 4.
        Pixmap up = SpriteUpscaler.upscale(sheet, new int[] {0, 0, 4, 4, 0, 4, 0, 4, 4, 1});
        assertEquals(32, up.getWidth());
        assertEquals("sprite corner rounded", 0, up.getPixel(0, 0));
        // Source pixel (3,3) covers x and y 12 to 15 after scaling by 4, so (15,15) is its far
        // corner.
        assertEquals("a clear pixel stays clear", 0, up.getPixel(15, 15));
        assertEquals("tile corner kept", BLUE, up.getPixel(16, 0));
        assertEquals("tile edge kept", BLUE, up.getPixel(16, 15));
        // Each half may hold only its own frame's colour or clear, so no colour crosses from one
        // frame into the other.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 32; x++) {
                int p = up.getPixel(x, y);
                assertTrue(x + "," + y, p == 0 || p == (x < 16 ? RED : BLUE));
            }
        }
        sheet.dispose();
        up.dispose();
    }

    @Test
    public void theShapeMapHoldsDepthAndNormalsOfOpaquePixelsOnly() {
        Pixmap sheet = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
        sheet.setColor(RED);
        sheet.fill();
        int[] frame = {0, 0, 8, 8, 0};
        Pixmap up = SpriteUpscaler.upscale(sheet, frame);
        Pixmap shape = SpriteUpscaler.shape(up, frame);
        assertEquals("clear corner: flat, no depth", 0x8080FF00, shape.getPixel(0, 0));
        int middle = shape.getPixel(16, 16), left = shape.getPixel(0, 16), right = shape.getPixel(31, 16);
        assertTrue("deep and thick inside", (middle >> 8 & 255) > 200 && (middle & 255) == 255);
        assertTrue("shallow at the edge", (left >> 8 & 255) < 40);
        assertTrue("edges lean outward", left >>> 24 < 100 && right >>> 24 > 156);
        sheet.dispose();
        up.dispose();
        shape.dispose();
    }
}
