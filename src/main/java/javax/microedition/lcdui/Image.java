/*
 * Holds one Pixmap per image and mirrors it into GL textures on demand. Mutable images start
 * opaque white and can be drawn on through getGraphics. Immutable ones are decoded from a game
 * resource or a byte array. texture() creates the texture on the GL thread on first use and
 * re-uploads the whole pixmap after markDirty. The upscaled and shape companions are built
 * together, once, from the frames LightBridge reports.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import peltavo.menu.GameJar;
import peltavo.menu.LightBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Single Pixmap per instance; the GL texture is created lazily and re-uploaded when marked dirty. */
public class Image {

    private final boolean mutable;
    private final int width, height;
    private final Pixmap pixmap;
    private Texture texture;
    private boolean dirty;
    /** Pixel-art upscale product (see SpriteUpscaler), NEAREST-filtered.
     *  Null ⇒ not eligible. */
    private Texture upscaled;
    /** The shape companion ({@link SpriteUpscaler#shape}) — built in the same
     *  once-only pass as {@link #upscaled}, whose output it depends on. */
    private Texture shape;
    /**
     * Set before any work is done, so an image with no frames or a failed build is never tried
     * again.
     */
    private boolean upscaleTried;

    private Image(boolean mutable, int width, int height, Pixmap pixmap) {
        this.mutable = mutable;
        this.width = width;
        this.height = height;
        this.pixmap = pixmap;
    }

    public static Image createImage(int width, int height) {
        Pixmap pm = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        // Without blending, later draws replace pixels and alpha instead of mixing into the white
        // fill.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(1f, 1f, 1f, 1f);
        pm.fill();
        return new Image(true, width, height, pm);
    }

    /** Image loaded from a game resource via {@link GameJar#loader()}. */
    public static Image createImage(String name) throws IOException {
        // Class-loader resource names have no leading slash: "/img/a.png" becomes "img/a.png".
        String path = name.startsWith("/") ? name.substring(1) : name;
        byte[] data;
        try (InputStream in = GameJar.loader().getResourceAsStream(path)) {
            // A missing resource becomes an IOException instead of a null stream.
            if (in == null) throw new IOException("resource not found: " + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            data = out.toByteArray();
        }
        Pixmap pm = new Pixmap(data, 0, data.length);
        return new Image(false, pm.getWidth(), pm.getHeight(), pm);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        Pixmap pm = new Pixmap(data, offset, length);
        return new Image(false, pm.getWidth(), pm.getHeight(), pm);
    }

    public Graphics getGraphics() {
        // Only images made by createImage(width, height) can be drawn on.
        if (!mutable) throw new IllegalStateException("getGraphics on immutable image");
        return new Graphics(this);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    Pixmap pixmap() { return pixmap; }
    boolean isMutable() { return mutable; }

    /**
     * The next texture() call re-uploads the pixmap.
     */
    void markDirty() { dirty = true; }

    /** The upscale companion (null when not eligible), built once on first request. */
    Texture upscaledTexture() {
        buildSheets();
        return upscaled;
    }

    /** The shape companion; same null semantics as {@link #upscaledTexture}. */
    Texture shapeTexture() {
        buildSheets();
        return shape;
    }

    private void buildSheets() {
        if (upscaleTried) return;
        upscaleTried = true;
        int[] frames = LightBridge.spriteFrames(this);
        // With no frames both companions stay null for good.
        if (frames.length == 0) return;
        // Both textures are made on the GL thread; shape is derived from the upscaled pixmap, so
        // up is disposed only after both uploads.
        GlThread.call(() -> {
            Pixmap up = SpriteUpscaler.upscale(pixmap, frames);
            Pixmap surface = SpriteUpscaler.shape(up, frames);
            upscaled = new Texture(up);
            upscaled.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            shape = new Texture(surface);
            shape.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            up.dispose();
            surface.dispose();
            return null;
        });
    }

    Texture texture() {
        if (texture == null) {
            // The first upload already holds the current pixels, so dirty is cleared afterwards.
            texture = GlThread.call(() -> {
                Texture t = new Texture(pixmap);
                t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                return t;
            });
            dirty = false;
        } else if (dirty) {
            // A dirty image redraws its full pixmap into the existing texture at the origin,
            // without creating a new texture.
            GlThread.call(() -> {
                texture.draw(pixmap, 0, 0);
                return null;
            });
            dirty = false;
        }
        return texture;
    }
}
