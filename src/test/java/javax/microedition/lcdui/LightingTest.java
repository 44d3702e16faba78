/*
 * Drives the running game into its first level with the TestApp walking and waiting helpers, then
 * checks lighting, danger cues, HD sprites and debug buffers by reading pixels back from frame
 * buffers. The frame-buffer readers cellNow, scene and pixel touch GL directly, so the tests reach
 * them through onRender, and cell wraps that call. Scene coordinates become frame-buffer pixels by
 * multiplying by 4 and flipping rows, because GL counts rows from the bottom. Each test that
 * switches a setting off switches it back before it ends.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.*;
import static peltavo.TestApp.*;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Test;


import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;

/** Lighting, HD sprites and the buffers the debug UI shows, in the stand-in's first level. */
public class LightingTest {

    @Test
    public void lightsTheLevelWallsShadeAndOffRestoresTheGamesFloor() throws Exception {
        firstLevel();
        // The lantern is carried to the closed side door at (3,7).
        walkTo(Keys.S, 4, 3);
        step(Keys.D);
        step(Keys.E);
        until(() -> LightBridge.carriedLight() == 0);
        walkTo(Keys.W, 3, 3);
        walkTo(Keys.D, 3, 6);
        frames(2);
        // fogShader is private to Graphics, so field reads it by reflection.
        for (Object shader : new Object[] {Graphics.sceneLightShader, Graphics.objectLightShader,
                LightEngine.lightShader, LightEngine.kawaseDownShader, LightEngine.kawaseUpShader,
                field(Graphics.class, "fogShader")}) assertNotNull("a shader failed", shader);
        int[] floor = LightBridge.floorSpriteTable();
        // assertSame compares array references: with lighting on, floor sprite 7 shares sprite
        // 96's attributes, and turning lighting off must make them differ.
        assertSame("floor flattened", LightBridge.spriteAttr(floor[7]), LightBridge.spriteAttr(96));
        // The lit cell must beat 40 plus four times the shaded cell, so a shaded luma of 10 needs
        // more than 80.
        assertTrue("lantern lights the floor, the door shades it", luma(cell(3, 4)) > 40 + 4 * luma(cell(3, 8)));
        int chair = luma(cell(4, 12));
        Pixmap frame = frame();
        int fog = 0;
        // Forty rows, 100 to 490, at x 30 and 770 give 80 samples, so the sum passing 200 means an
        // average luma above 2.5.
        for (int y = 100; y < 500; y += 10) fog += luma(rgb(frame, 30, y)) + luma(rgb(frame, 770, y));
        assertTrue("fog beside the scene", fog > 200);

        onRender(() -> { Graphics.setLightingEnabled(false); return null; });
        // Unlit, a cell shows its sprite's sheet colour exactly; the grid's entry indexes the
        // floor table, and the shaded cell is expected to hold floor[0].
        until(() -> cellNow(3, 4) == sheet(floor[LightBridge.read().grid[3][4]])
                && cellNow(3, 8) == sheet(floor[0]));
        assertNotSame(LightBridge.spriteAttr(floor[7]), LightBridge.spriteAttr(96));
        assertTrue("a chair in the dark is drawn darker when lit", luma(cell(4, 12)) > 3 * chair);
        onRender(() -> { Graphics.setLightingEnabled(true); return null; });
    }

    @Test
    public void aDarkCellBringsTheVignetteAndThePulse() throws Exception {
        firstLevel();
        walkTo(Keys.D, 2, 6);
        walkTo(Keys.S, 3, 6);
        walkTo(Keys.D, 3, 9);
        until(() -> LightBridge.darknessProgress() > 0);
        int edge = 0, least = 255, most = 0;
        for (int i = 0; i < 8; i++) {
            // Only the last edge sample is kept; it is the right edge, 2 pixels in, at mid play
            // height.
            edge = sum(onRender(() -> scene(Graphics.VIRTUAL_WIDTH - 2, Graphics.playAreaH / 2)));
            // The shift keeps the red channel of the 24-bit RGB.
            int player = cell(3, 9) >> 16;
            least = Math.min(least, player);
            most = Math.max(most, player);
        }
        assertTrue("the player pulses", most > least + 6);
        onRender(() -> { Graphics.setCuesEnabled(false); return null; });
        frames(3);
        // The edge with cues must be under 80% of the edge without, so 200 without needs less than
        // 160 with.
        assertTrue("the vignette darkens the edge", edge * 5 < 4
                * sum(onRender(() -> scene(Graphics.VIRTUAL_WIDTH - 2, Graphics.playAreaH / 2))));
        assertTrue("no danger glow without cues", cell(3, 9) >> 16 < least);
        onRender(() -> { Graphics.setCuesEnabled(true); return null; });
    }

    @Test
    public void behindADialogTheLevelKeepsItsLightAndWalls() throws Exception {
        firstLevel();
        walkTo(Keys.D, 2, 6);
        walkTo(Keys.S, 3, 6);
        walkTo(Keys.D, 3, 14);
        walkTo(Keys.S, 4, 14);
        step(Keys.D);
        step(Keys.E);
        until(GameBridge::inOverlay);
        frames(3);
        assertEquals(240, Graphics.VIRTUAL_WIDTH);
        assertEquals("status strip at the classic play height", 280, LightBridge.playHeight());
        assertNotNull("the level behind the dialog", onRender(LightBridge::read));
        assertTrue("dark floor stays dark", luma(cell(2, 10)) < 20);
        assertTrue("wall drawn", onRender(() -> {
            LightBridge.LightState s = LightBridge.read();
            // Grid cell (7,12) maps to scene x 12*16+120-camX and y 7*16+140-camY, half of 240 and
            // of 280; any alpha in the objects band means a wall was drawn.
            return pixel(SceneCompositor.band(SceneCompositor.OBJECTS), 12 * 16 + 120 - s.camX, 7 * 16 + 140 - s.camY);
        }) >>> 24 > 0);
        step(Keys.E);
        step(Keys.E);
        until(GameBridge::inLevel);
    }

    @Test
    public void hdSpritesComeFromTheUpscaledSheetWhenOn() throws Exception {
        firstLevel();
        onRender(() -> { Graphics.setLightingEnabled(false); return null; });
        frames(3);
        Image sheet = (Image) LightBridge.spriteImage(100);
        // Both the upscaled and the shape textures are four times the sheet's size.
        assertEquals(4 * sheet.getWidth(), onRender(() -> sheet.upscaledTexture().getWidth()).intValue());
        assertEquals(4 * sheet.getHeight(), onRender(() -> sheet.shapeTexture().getHeight()).intValue());
        assertTrue("scale2x detail", onRender(LightingTest::unevenPlayerPixels) > 0);
        onRender(() -> { Graphics.setUpscaleEnabled(false); return null; });
        frames(3);
        // With upscaling off, each 4x4 block repeats one scene pixel, so no pixel differs from its
        // block.
        assertEquals("the original sheet", 0, onRender(LightingTest::unevenPlayerPixels).intValue());
        onRender(() -> { Graphics.setUpscaleEnabled(true); Graphics.setLightingEnabled(true); return null; });
    }

    @Test
    public void everyBufferOfTheBuffersPanelExportsAtItsSize() throws Exception {
        firstLevel();
        onRender(() -> { Graphics.setSceneClassifyDebug(true); return null; });
        frames(2);
        for (int i = 0; i < DebugBuffers.names().length; i++) {
            int b = i;
            String png = onRender(() -> DebugBuffers.export(b, temp("buffers").getPath()));
            Pixmap p = new Pixmap(new com.badlogic.gdx.files.FileHandle(png));
            // Comparing "WxH" strings lets the message name the buffer that failed.
            assertEquals(DebugBuffers.names()[b], DebugBuffers.width(b) + "x" + DebugBuffers.height(b),
                    p.getWidth() + "x" + p.getHeight());
            assertTrue(p.getWidth() > 0 && DebugBuffers.handle(b) != 0);
            p.dispose();
            new java.io.File(png).delete();
        }
        onRender(() -> { Graphics.setSceneClassifyDebug(false); return null; });
    }

    /** Scene pixels of the player's frame whose 4x4 block is not one colour. */
    private static int unevenPlayerPixels() {
        int[] p = LightBridge.actor(0);
        LightBridge.LightState s = LightBridge.read();
        // The frame's left edge is 8 and its top 12 from the actor's point; times 4 gives a 64x64
        // region of 16 scene pixels.
        int x = (p[0] - 8 + Graphics.VIRTUAL_WIDTH / 2 - s.camX) * 4;
        int y = (p[1] - 12 + Graphics.playAreaH / 2 - s.camY) * 4;
        Graphics.gameFbo.begin();
        // FBO_H - y - 64 is the region's bottom row in GL's bottom-up count.
        Pixmap m = Pixmap.createFromFrameBuffer(x, Graphics.FBO_H - y - 64, 64, 64);
        Graphics.gameFbo.end();
        int uneven = 0;
        for (int i = 0; i < 64 * 64; i++) {
            // Masking with ~3 rounds to the block's corner, so pixel (5,6) is compared with (4,4).
            if (m.getPixel(i % 64, i / 64) != m.getPixel(i % 64 & ~3, i / 64 & ~3)) uneven++;
        }
        m.dispose();
        return uneven;
    }

    static int cell(int row, int col) throws Exception {
        return onRender(() -> cellNow(row, col));
    }

    /** The scene's RGB at the centre of a grid cell. */
    static int cellNow(int row, int col) {
        LightBridge.LightState s = LightBridge.read();
        return scene(col * 16 + Graphics.VIRTUAL_WIDTH / 2 - s.camX, row * 16 + Graphics.playAreaH / 2 - s.camY);
    }

    static int scene(int x, int y) {
        // Shifting out the alpha byte leaves RGB.
        return pixel(Graphics.gameFbo, x, y) >>> 8;
    }

    /** RGBA of a scene pixel in a 4x target. */
    static int pixel(com.badlogic.gdx.graphics.glutils.FrameBuffer fb, int x, int y) {
        fb.begin();
        // Scene row y covers GL rows FBO_H-4y-4 to FBO_H-4y-1; this picks an inner pixel of the
        // 4x4 block, away from its edges.
        Pixmap p = Pixmap.createFromFrameBuffer(x * 4 + 2, Graphics.FBO_H - 3 - y * 4, 1, 1);
        fb.end();
        int rgba = p.getPixel(0, 0);
        p.dispose();
        return rgba;
    }

    /** The sheet's RGB at the centre of a sprite. */
    private static int sheet(int sprite) {
        short[] a = LightBridge.spriteAttr(sprite);
        // The pixel 8 in from the sprite's corner in its sheet.
        return ((Image) LightBridge.spriteImage(sprite)).pixmap().getPixel(a[0] + 8, a[1] + 8) >>> 8;
    }

    static int luma(int rgb) {
        // Weights 0.3, 0.6 and 0.1 in integers: (100,50,20) gives (300+300+20)/10 = 62.
        return ((rgb >> 16) * 3 + (rgb >> 8 & 255) * 6 + (rgb & 255)) / 10;
    }

    static int sum(int rgb) {
        return (rgb >> 16) + (rgb >> 8 & 255) + (rgb & 255);
    }

    private static Object field(Class<?> owner, String name) throws Exception {
        // Static field, so get takes null.
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
