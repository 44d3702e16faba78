/*
 * Wraps a libGDX BitmapFont behind the MIDP Font API. getFont packs face, style and size into one
 * int key and returns the cached Font for that key. On a miss it asks FontRegistry for a
 * BitmapFont and caches the new Font. Width queries measure text with a GlyphLayout and round to
 * whole pixels.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Font {
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;

    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;

    public static final int SIZE_SMALL = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE = 16;

    private final BitmapFont bitmapFont;
    private final int face, style, size;

    /** GlyphLayout is not thread-safe; text measuring is synchronized on this lock. */
    public static final Object TEXT_LOCK = new Object();
    private static final ThreadLocal<GlyphLayout> LAYOUT =
            ThreadLocal.withInitial(GlyphLayout::new);
    /** The game thread and the GL thread both ask for fonts. */
    private static final Map<Integer, Font> CACHE = new ConcurrentHashMap<>();

    private Font(int face, int style, int size, BitmapFont bitmapFont) {
        this.face = face; this.style = style; this.size = size;
        this.bitmapFont = bitmapFont;
    }

    public static Font getFont(int face, int style, int size) {
        // Example: FACE_PROPORTIONAL (64), STYLE_BOLD (1) and SIZE_LARGE (16) give 64<<16 | 1<<8 |
        // 16 = 4194576; style bits fit in 8 bits and sizes below 256, so distinct MIDP
        // combinations get distinct keys.
        int key = (face << 16) | (style << 8) | size;
        Font cached = CACHE.get(key);
        if (cached != null) return cached;
        // On a miss the BitmapFont is built through FontRegistry, which blocks until the GL thread
        // has run the work.
        BitmapFont bf = FontRegistry.resolve(face, style, size);
        Font f = new Font(face, style, size, bf);
        // Two threads may both miss and make the font; both get the one cached first.
        Font raced = CACHE.putIfAbsent(key, f);
        return raced != null ? raced : f;
    }

    /**
     * FontRegistry.disposeAll calls this after disposing the BitmapFonts, so no cached Font keeps
     * a disposed font.
     */
    static void clearCache() { CACHE.clear(); }

    public int getHeight() { return Math.round(bitmapFont.getLineHeight()); }

    public int stringWidth(String str) {
        // Null or empty text has width 0 and never touches the font.
        if (str == null || str.isEmpty()) return 0;
        // Each thread has its own GlyphLayout, yet measuring still runs under the public
        // TEXT_LOCK.
        synchronized (TEXT_LOCK) {
            GlyphLayout layout = LAYOUT.get();
            layout.setText(bitmapFont, str);
            return Math.round(layout.width);
        }
    }

    public int charWidth(char ch) { return stringWidth(String.valueOf(ch)); }

    public int substringWidth(String str, int offset, int len) {
        // Throws when offset or offset+len lies outside str; len 0 measures an empty string and
        // gives 0.
        return stringWidth(str.substring(offset, offset + len));
    }

    public int getFace() { return face; }
    public int getStyle() { return style; }
    public int getSize() { return size; }

    public boolean isBold() { return (style & STYLE_BOLD) != 0; }
    public boolean isItalic() { return (style & STYLE_ITALIC) != 0; }
    public boolean isUnderlined() { return (style & STYLE_UNDERLINED) != 0; }
    /**
     * Only a style of exactly STYLE_PLAIN counts, so an underlined-only style is not plain.
     */
    public boolean isPlain() { return style == STYLE_PLAIN; }

    public BitmapFont getBitmapFont() { return bitmapFont; }
}
