package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.util.ArrayList;
import java.util.List;

/** Maps MIDP Font.FACE_* and styles to the Roboto / RobotoMono TTFs
 *  (Regular/Bold/Italic/BoldItalic). */
public final class FontRegistry {

    /** Default pixel sizes for SIZE_SMALL / SIZE_MEDIUM / SIZE_LARGE. */
    private static int sizeSmall  = 14;
    private static int sizeMedium = 18;
    private static int sizeLarge  = 22;

    private static final List<BitmapFont> CREATED = new ArrayList<>();

    private FontRegistry() {}

    /** Sets the pixel sizes; they apply to fonts created afterwards
     *  (fonts already created stay in Font's cache). */
    public static void configureSizes(int small, int medium, int large) {
        sizeSmall  = small;
        sizeMedium = medium;
        sizeLarge  = large;
    }

    /** Creates the font synchronously on the GL thread (see {@link GlThread#call}). */
    static BitmapFont resolve(int face, int style, int size) {
        // Generating a font uploads GL textures, so creation always runs on the GL thread and the
        // caller waits for it.
        return GlThread.call(() -> create(face, style, size));
    }

    private static BitmapFont create(int face, int style, int size) {
        boolean mono = face == Font.FACE_MONOSPACE;
        boolean bold = (style & Font.STYLE_BOLD) != 0;
        boolean italic = (style & Font.STYLE_ITALIC) != 0;

        // Proportional covers SYSTEM + PROPORTIONAL — both Roboto.
        String base = mono ? "RobotoMono" : "Roboto";
        // Only the bold and italic bits choose the file; underline is ignored. Example: style 3
        // loads Roboto-BoldItalic.ttf.
        String variant = bold && italic ? "-BoldItalic"
                : bold ? "-Bold"
                : italic ? "-Italic"
                : "-Regular";
        String path = "fonts/" + base + variant + ".ttf";

        FreeTypeFontGenerator gen =
                new FreeTypeFontGenerator(Gdx.files.internal(path));
        try {
            FreeTypeFontGenerator.FreeTypeFontParameter p =
                    new FreeTypeFontGenerator.FreeTypeFontParameter();
            // 4× supersampling (scaled back down by setScale) + flip=true for Y-down coordinates.
            p.size = pixelHeightFor(size) * 4;
            p.flip = true;
            // Linear filtering for downscaling the supersampled glyphs.
            p.minFilter = Texture.TextureFilter.Linear;
            p.magFilter = Texture.TextureFilter.Linear;
            BitmapFont bf = gen.generateFont(p);
            // Must stay the inverse of the ×4 above, or text comes out at the wrong size.
            bf.getData().setScale(1f / 4);
            // Fractional positions keep the downscaled glyphs from snapping to whole pixels.
            bf.setUseIntegerPositions(false);
            // Tracked for disposeAll. The generator is disposed in finally, but the font outlives
            // it.
            CREATED.add(bf);
            return bf;
        } finally {
            gen.dispose();
        }
    }

    /** Maps MIDP Font.SIZE_* to a pixel size. */
    private static int pixelHeightFor(int j2meSize) {
        // Unknown size codes fall back to the medium size.
        switch (j2meSize) {
            case Font.SIZE_SMALL:  return sizeSmall;
            case Font.SIZE_LARGE:  return sizeLarge;
            case Font.SIZE_MEDIUM:
            default:               return sizeMedium;
        }
    }

    public static void disposeAll() {
        for (BitmapFont bf : CREATED) bf.dispose();
        CREATED.clear();
        // The Font cache is cleared as well, so getFont never hands out a disposed font.
        Font.clearCache();
    }
}
