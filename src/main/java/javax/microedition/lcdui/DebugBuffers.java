package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/** Debug view of the render buffers; {@link #export} dumps any one of them to a PNG. */
public final class DebugBuffers {
    private DebugBuffers() {}

    /** Index of the lighting classify view, the last entry of the catalog. */
    public static int classifyIndex() { return NAMES.length - 1; }

    /** Buffer names; the index of each is what handle(), width(), height() and export() take. */
    private static final String[] NAMES = {
            "Distance Field", "Light", "Bounce", "Grid", "Scene",
            "Band: Floor",
            "Band: Decal",
            "Band: Objects",
            "Band: Actors",
            "Band: Overhang",
            "Band: FX",
            "Lighting Classify",
    };

    public static String[] names() {
        // A copy, so callers cannot reorder the catalog that indices refer to.
        return NAMES.clone();
    }

    /**
     * Returns 0 when the buffer does not exist yet; width and height below do the same.
     */
    public static int handle(int which) {
        Texture t = texture(which);
        return t != null ? t.getTextureObjectHandle() : 0;
    }

    public static int width(int which) {
        Texture t = texture(which);
        return t != null ? t.getWidth() : 0;
    }

    public static int height(int which) {
        Texture t = texture(which);
        return t != null ? t.getHeight() : 0;
    }

    private static Texture texture(int which) {
        FrameBuffer fb = frameBuffer(which);
        return fb != null ? fb.getColorBufferTexture() : null;
    }

    private static FrameBuffer frameBuffer(int which) {
        // Cases must follow the order of NAMES. Indices 0 to 3 fall through to the light engine.
        switch (which) {
            case 4:  return Graphics.gameFbo;
            case 5:  return SceneCompositor.band(0);
            case 6:  return SceneCompositor.band(1);
            case 7:  return SceneCompositor.band(2);
            case 8:  return SceneCompositor.band(3);
            case 9:  return SceneCompositor.band(4);
            case 10: return SceneCompositor.band(5);
            case 11: return SceneCompositor.classify();
            default: return LightEngine.debugFbo(which); // 0 DistanceField · 1 Light · 2 Bounce · 3 Grid
        }
    }

    /** Dump a buffer to a PNG in dir; returns the path, null on failure. */
    public static String export(int which, String dir) {
        // A missing buffer gives null. An index outside NAMES fails at the name lookup and also
        // ends in null through the catch.
        FrameBuffer fb = frameBuffer(which);
        if (fb == null) return null;
        int w = fb.getWidth(), h = fb.getHeight();
        Pixmap raw = null, flip = null;
        try {
            fb.begin();
            raw = Pixmap.createFromFrameBuffer(0, 0, w, h);
            fb.end();
            // GL reads bottom-up; flip rows so the image sits upright.
            flip = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            // Example with h = 4: GL row 0 is written to row 3, and row 3 to row 0.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    flip.drawPixel(x, h - 1 - y, raw.getPixel(x, y));
            // Example: "Band: Floor" becomes "band_floor_" plus the millisecond timestamp and
            // ".png"; a colon is no file name character on every desktop.
            String name = NAMES[which].toLowerCase().replace(":", "")
                    .replace(' ', '_').replace('-', '_')
                    + "_" + System.currentTimeMillis() + ".png";
            FileHandle out = Gdx.files.absolute(dir).child(name);
            out.parent().mkdirs();
            PixmapIO.writePNG(out, flip);
            return out.path();
        } catch (Throwable t) {
            Gdx.app.log("DEBUGBUFFERS", "export failed: " + t);
            return null;
        } finally {
            if (raw != null) raw.dispose();
            if (flip != null) flip.dispose();
        }
    }
}
