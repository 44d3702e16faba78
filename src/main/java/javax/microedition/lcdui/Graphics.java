package javax.microedition.lcdui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;

import javax.microedition.rms.RecordStore;

/**
 * An lcdui-compatible drawing surface backed by libGDX. Draws either into an
 * Image's Pixmap or, for the screen, into an offscreen scene target that
 * {@link #present()} puts on screen.
 */
public class Graphics {

    public static final int CLASSIC_WIDTH = 240, CLASSIC_HEIGHT = 320;
    /**
     * Changed by resizeScene. CLASSIC_WIDTH and CLASSIC_HEIGHT stay fixed for the classic
     * viewport.
     */
    public static int VIRTUAL_WIDTH = CLASSIC_WIDTH;
    public static int VIRTUAL_HEIGHT = CLASSIC_HEIGHT;

    /** Supersample factor of the scene target. */
    public static final int RENDER_SCALE = 4;

    /**
     * Scene target size in target pixels, for example 240 * 4 = 960 by 1280. resizeScene
     * recomputes it.
     */
    public static int FBO_W = VIRTUAL_WIDTH * RENDER_SCALE;
    public static int FBO_H = VIRTUAL_HEIGHT * RENDER_SCALE;

    static SpriteBatch batch;
    static Texture white;           // 1x1 white, tinted for solid fill/lines
    private static Viewport viewport;

    // Offscreen scene target + compositor state (screen graphics only).
    static FrameBuffer gameFbo;
    static OrthographicCamera gameCam;
    private static boolean gameTargetActive;
    static int playAreaH = VIRTUAL_HEIGHT;
    private static boolean flatFrame;
    // When set, drawString draws nothing.
    static boolean textMuted;

    static ShaderProgram sceneLightShader;
    static ShaderProgram objectLightShader;

    static final int TILE = 16;

    private static final String LIGHT_STORE = "df_light";
    private static final String CUES_STORE = "df_cues";
    private static final String UPSCALE_STORE = "df_upscale";
    private static final String FULLSCREEN_STORE = "df_fullscreen";

    static boolean lightingEnabled = true;
    static boolean cuesEnabled = true;
    static boolean upscaleEnabled = true;
    static boolean sceneClassifyDebug;

    public static final int DIMMED = 256;

    // Anchor flags (MIDP values).
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final Image target;        // non-null only for Image graphics
    private final Pixmap pixmap;
    private final int w;
    private final int h;

    public static void setSceneClassifyDebug(boolean on) {
        sceneClassifyDebug = on;
    }

    private final Color color = new Color(0, 0, 0, 1);      // GPU color for fills
    /**
     * For example, setColor(0x336699) gives 0x336699FF.
     */
    private int colorRGBA = 0xFF;                            //  ...and the same, RGBA8888, for Pixmap ops
    private final GlyphLayout layout =
            new GlyphLayout();
    private BitmapFont font;

    private int clipX, clipY, clipW, clipH; // current clip, virtual pixels

    private static final String VIEW_STORE = "df_view";

    /** Screen graphics: draws through the shared batch. */
    public Graphics(int width, int height) {
        target = null;
        pixmap = null;
        w = width;
        h = height;
        setClip(0, 0, width, height);
    }

    /** Image-target constructor: draws into the image's Pixmap. */
    Graphics(Image img) {
        target = img;
        pixmap = img.pixmap();
        w = img.getWidth();
        h = img.getHeight();
        setClip(0, 0, w, h);
    }

    // ---- engine side ----

    public static void init() {
        GlThread.init();
        batch = new SpriteBatch();
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        white = new Texture(pm);
        pm.dispose();
        OrthographicCamera cam = new OrthographicCamera();
        viewport = new FitViewport(CLASSIC_WIDTH, CLASSIC_HEIGHT, cam);
        cam.setToOrtho(true, CLASSIC_WIDTH, CLASSIC_HEIGHT);
        // Must run after the viewport exists, or resized returns without doing anything.
        resized(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        gameCam = new OrthographicCamera();
        createGameTarget();
        // Set before the shaders load, so setting a uniform that a shader does not declare is
        // ignored instead of throwing.
        ShaderProgram.pedantic = false;

        LightEngine.lightShader = loadShader("post", "light");
        LightEngine.kawaseDownShader = loadShader("post", "kawase_down");
        LightEngine.kawaseUpShader = loadShader("post", "kawase_up");
        sceneLightShader = loadShader("scenelight", "scenelight");
        objectLightShader = loadShader("objectlight", "objectlight");
        fogShader = loadShader("post", "fog");
        lightingEnabled = loadFlag(LIGHT_STORE, true);
        cuesEnabled = loadFlag(CUES_STORE, true);
        upscaleEnabled = loadFlag(UPSCALE_STORE, true);
        expandedView = loadFlag(VIEW_STORE, true);
        // Default zoom: two steps on phones, one elsewhere.
        boolean phone = Gdx.app.getType() == Application.ApplicationType.Android;
        // A closer flag of true means 2, otherwise a zoom flag of true means 1, otherwise 0. When
        // neither store exists, Android gets 2 and other platforms get 1.
        zoom = loadFlag(ZOOM_CLOSER_STORE, phone) ? 2
                : loadFlag(ZOOM_STORE, true) ? 1 : 0;
    }

    private static void createGameTarget() {
        gameFbo = new FrameBuffer(Pixmap.Format.RGBA8888, FBO_W, FBO_H, false);
        gameFbo.getColorBufferTexture().setFilter(
                Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The y-down camera maps virtual pixels onto the full target, so each virtual pixel covers
        // RENDER_SCALE target pixels.
        gameCam.setToOrtho(true, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        // Cleared to opaque black so a new target never shows uninitialized content.
        gameFbo.begin();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        gameFbo.end();
    }

    /** Resizes the scene target and the compositor and light layers to a
     *  new scene size. No-op when the size did not change. */
    public static void resizeScene(int width, int height) {
        // Requires init to have created the scene target.
        if (width == VIRTUAL_WIDTH && height == VIRTUAL_HEIGHT) return;
        VIRTUAL_WIDTH = width;
        VIRTUAL_HEIGHT = height;
        FBO_W = width * RENDER_SCALE;
        FBO_H = height * RENDER_SCALE;
        gameFbo.dispose();
        createGameTarget();
        SceneCompositor.dispose();
        // Runs after the new sizes are stored, so the light layers are sized from them.
        LightEngine.resize();
    }

    /** "Expanded view": the scene unit snaps to whole back-buffer pixels
     *  plus the zoom steps. Off, the scene uses the classic fit scale. */
    private static boolean expandedView = true;
    private static final String ZOOM_STORE = "df_zoom";
    private static final String ZOOM_CLOSER_STORE = "df_zoom_closer";
    /** Zoom steps added to the whole-pixel scene unit (0..2). */
    private static int zoom = 1;

    /** Set while the level scene is up; present() then centers the scene
     *  on the wide surface. The scene rectangle is in wide-surface units. */
    static boolean levelShown;
    private static float sceneX, sceneY, sceneW, sceneH;
    private static OrthographicCamera hudCam;
    private static final int WIDE_MIN = 400;

    public static int zoom() { return zoom; }

    public static void setZoom(int steps) {
        zoom = steps;
        // Steps are kept as two flags. Any value of 2 or more is stored the same way and loads
        // back as 2.
        saveFlag(ZOOM_STORE, steps >= 1);
        saveFlag(ZOOM_CLOSER_STORE, steps >= 2);
    }

    /** Screen pixels per scene pixel: the whole-pixel floor plus zoom. */
    private static float sceneUnit() {
        float unit = wideUnit();
        if (!expandedView) return unit;
        float density = (float) Gdx.graphics.getBackBufferWidth()
                / Gdx.graphics.getWidth();
        // The unit is floored in back-buffer pixels so each scene pixel covers whole device
        // pixels, kept at least 1, then the zoom steps are added. For example, wideUnit 2.5 at
        // density 2 gives floor(5) = 5, plus zoom 1 is 6, divided by 2 is 3 screen pixels per
        // scene pixel.
        return (Math.max(1, (float) Math.floor(unit * density)) + zoom) / density;
    }

    /** Scene pixels visible across the screen width. */
    public static int sceneRoomWidth() {
        // For example, a 1000-pixel-wide screen at unit 3 holds 333 scene pixels.
        return (int) (Gdx.graphics.getWidth() / sceneUnit());
    }

    /** Scene pixels visible across the screen height. */
    public static int sceneRoomHeight() {
        return (int) (Gdx.graphics.getHeight() / sceneUnit());
    }

    /** On-screen scene width/height in wide-surface units, as last presented. */
    public static int sceneWidth()  { return Math.round(sceneW); }
    public static int sceneHeight() { return Math.round(sceneH); }

    public static boolean isExpandedView() { return expandedView; }

    public static void setExpandedView(boolean enabled) {
        expandedView = enabled;
        saveFlag(VIEW_STORE, enabled);
    }

    /** Scene rectangle origin in wide-surface units. */
    public static int sceneX() { return Math.round(sceneX); }
    public static int sceneY() { return Math.round(sceneY); }

    /** Loads a shader pair from shaders/; null if it fails to compile. */
    static ShaderProgram loadShader(String vert, String frag) {
        ShaderProgram shader = new ShaderProgram(
                Gdx.files.internal("shaders/" + vert + ".vert"),
                Gdx.files.internal("shaders/" + frag + ".frag"));
        if (!shader.isCompiled()) {
            Gdx.app.error("Graphics", "shader " + frag + " failed: " + shader.getLog());
            shader.dispose();
            return null;
        }
        return shader;
    }

    public static void resized(int width, int height) {
        if (viewport == null) return;
        viewport.update(width, height, false);
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // Align the game to the top of the screen, below the safe inset.
            viewport.setScreenY(Math.max(0, height - viewport.getScreenHeight()
                    - Gdx.graphics.getSafeInsetTop()));
        }
    }

    /** Screen row (top-down) of the game viewport's bottom edge. */
    public static int gameBottom() {
        return Gdx.graphics.getHeight() - viewport.getScreenY();
    }

    // ---- full-surface HUD camera ----
    //
    // Draws in screen pixels regardless of scene zoom, anchored to the
    // surface top-left, y down.

    public static void beginHud() {
        if (hudCam == null) hudCam = new OrthographicCamera();
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // An earlier setClip may have left scissoring on.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        hudCam.setToOrtho(true, w, h);
        HdpiUtils.glViewport(0, 0, w, h);
        batch.setProjectionMatrix(hudCam.combined);
        batch.begin();
    }

    public static void endHud() {
        batch.end();
    }

    /** Left inset width in wide-surface units. */
    public static int wideInsetLeft() {
        // Rounded up so the margin always covers the whole inset.
        return (int) Math.ceil(Gdx.graphics.getSafeInsetLeft() / wideUnit());
    }

    /** Right inset width in wide-surface units (for right-aligned text). */
    public static int wideInsetRight() {
        return (int) Math.ceil(Gdx.graphics.getSafeInsetRight() / wideUnit());
    }

    // ---- wide surface ----
    //
    // The whole screen at the classic viewport's scale (viewport height
    // over 320 screen pixels per unit), origin top-left, y down.

    private static final Matrix4 wideProjection = new Matrix4();
    private static final Matrix4 wideTransform = new Matrix4();
    private static boolean wideActive;
    private static float wideX, wideY;

    /** Screen pixels per wide-surface unit. */
    private static float wideUnit() {
        // Requires init. For example, a 960-pixel-tall viewport gives 3.
        return viewport.getScreenHeight() / (float) CLASSIC_HEIGHT;
    }

    /** Width of the wide surface in units. */
    public static int wideWidth() {
        // For example, 1920 / 3 = 640 units, which counts as wide against WIDE_MIN 400.
        return (int) (Gdx.graphics.getWidth() / wideUnit());
    }

    /** Height of the wide surface in units. */
    public static int wideHeight() {
        return (int) (Gdx.graphics.getHeight() / wideUnit());
    }

    /** True when the wide surface is at least WIDE_MIN units wide. */
    public static boolean wide() {
        return wideWidth() >= WIDE_MIN;
    }

    /** Opens the batch on the wide surface with the default shader, origin
     *  at the surface top-left, y down. */
    public static void beginWide() {
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        float unit = wideUnit();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glViewport(0, 0, w, h);
        batch.setProjectionMatrix(
                wideProjection.setToOrtho(0, w / unit, h / unit, 0, 0, 1));
        batch.setShader(null);
        // Set before setClip can be called, so clips take the wide path.
        wideActive = true;
        batch.begin();
        wideOrigin(0, 0);
    }

    /** Moves the drawing origin; setClip takes it into account. */
    public static void wideOrigin(float x, float y) {
        wideX = x;
        wideY = y;
        batch.setTransformMatrix(wideTransform.setToTranslation(x, y, 0));
    }

    /** Closes the wide batch: restores the transform and drops the clip. */
    public static void endWide() {
        batch.end();
        // Reset so later batches are not translated by the last origin.
        batch.setTransformMatrix(wideTransform.idt());
        wideActive = false;
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /** Screen pixels to wide-surface units. */
    public static Vector2 toWide(int screenX, int screenY) {
        float unit = wideUnit();
        // The current wide origin is not subtracted.
        return new Vector2(screenX / unit, screenY / unit);
    }

    /** Darkens the rect with black at the given alpha. */
    public static void dim(int x, int y, int width, int height, float amount) {
        batch.setColor(0f, 0f, 0f, amount);
        batch.draw(white, x, y, width, height);
        // The tint is reset to white, not to any earlier color.
        batch.setColor(Color.WHITE);
    }

    /** Current light-engine scroll, rounded. */
    public static int sceneScrollX() {
        return Math.round(LightEngine.scrollX());
    }

    public static int sceneScrollY() {
        return Math.round(LightEngine.scrollY());
    }

    /** Draws a region of the scene target, given in scene pixels, at x,y. */
    public static void drawGame(int srcX, int srcY, int width, int height, int x, int y) {
        Texture tex = gameFbo.getColorBufferTexture();
        int s = RENDER_SCALE;
            batch.setColor(Color.WHITE);
            // The scene target's texture rows run bottom-up, so the source y is flipped and scaled
            // by RENDER_SCALE. For example, srcY 0 and height 10 on a 1280-row target start at row
            // 1280 - 40 = 1240.
            batch.draw(tex, x, y, width, height, srcX * s, tex.getHeight() - (srcY + height) * s,
                    width * s, height * s, false, false);
    }

    /** Draws a source region stretched to w x h, flipped like drawRegion. */
    public void drawRegionScaled(Image src, int xSrc, int ySrc, int width, int height,
                                 int x, int y, int w, int h) {
        batch.setColor(Color.WHITE);
            batch.draw(src.texture(), x, y, w, h, xSrc, ySrc, width, height, false, true);
        batch.setColor(this.color);
    }

    /** Draws a texture centered on (centerX, centerY), tinted by rgb. */
    public static void drawHud(Texture texture, float centerX, float centerY,
            float width, float height, int rgb) {
        drawHud(texture, centerX, centerY, width, height, rgb, 1f);
    }

    public static void drawHud(Texture texture, float centerX, float centerY,
            float width, float height, int rgb, float alpha) {
        // rgb is 0xRRGGBB; alpha comes in separately.
        batch.setColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f,
                (rgb & 255) / 255f, alpha);
        batch.draw(texture, centerX - width / 2f, centerY - height / 2f, width, height,
                0, 0, texture.getWidth(), texture.getHeight(), false, true);
    }

    public static void dispose() {
        if (batch != null) batch.dispose();
        if (white != null) white.dispose();
        if (gameFbo != null) gameFbo.dispose();
        if (sceneLightShader != null) sceneLightShader.dispose();
        if (fogShader != null) fogShader.dispose();
        if (objectLightShader != null) objectLightShader.dispose();
        SceneCompositor.dispose();
        LightEngine.dispose();
    }

    /** Screen graphics: start rendering the frame into the compositor. */
    void begin() {
        if (target != null) return;
        int ph = LightBridge.playHeight();
        // A non-positive play height keeps the previous value.
        if (ph > 0) playAreaH = ph;
        LightBridge.normalizeIdlePlayerColumn();
        // Sampled once per frame; while true, every sprite goes to band 5.
        flatFrame = GameBridge.inCutscene() || GameBridge.inOverlay();
        // Set before drawing starts, so setClip uses target-pixel scissor math.
        gameTargetActive = true;
        SceneCompositor.begin();
    }

    /** Screen graphics: composite the frame into the scene target. */
    void end() {
        if (target != null) return;
        // Cleared before compositing, so later clips use screen math again.
        gameTargetActive = false;
        SceneCompositor.end();
        SceneCompositor.composite(gameFbo);
    }

    /** Begin drawing onto the scene target over its CURRENT content
     *  (no clear, no compositor). */
    public static void beginOverlay() {
        if (gameFbo == null) return;
        gameFbo.begin();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        gameTargetActive = true;
        batch.setProjectionMatrix(gameCam.combined);
        batch.begin();
    }

    public static void endOverlay() {
        if (gameFbo == null) return;
        batch.end();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        gameTargetActive = false;
        gameFbo.end();
    }

    /** Turning lighting off restores the original floor. */
    public static boolean isLightingEnabled() { return lightingEnabled; }

    public static void setLightingEnabled(boolean enabled) {
        lightingEnabled = enabled;
        saveFlag(LIGHT_STORE, enabled);
        if (!enabled) LightBridge.restoreFloor();
    }

    public static boolean isCuesEnabled() { return cuesEnabled; }

    public static void setCuesEnabled(boolean enabled) {
        cuesEnabled = enabled;
        saveFlag(CUES_STORE, enabled);
    }

    // ---- HD sprite upscaling ----

    public static boolean isUpscaleEnabled() { return upscaleEnabled; }

    public static void setUpscaleEnabled(boolean enabled) {
        upscaleEnabled = enabled;
        saveFlag(UPSCALE_STORE, enabled);
    }

    // ---- fullscreen preference ----

    public static boolean isFullscreenSaved() { return loadFlag(FULLSCREEN_STORE, false); }

    public static void saveFullscreen(boolean fullscreen) {
        saveFlag(FULLSCREEN_STORE, fullscreen);
    }

    private static boolean loadFlag(String store, boolean def) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] rec = rs.getRecord(1);
            rs.closeRecordStore();
            // Byte 0 of record 1 holds the flag. A missing store, missing record, empty record or
            // any exception gives def.
            return rec != null && rec.length > 0 ? rec[0] != 0 : def;
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Failures are dropped, and the previous value stays in effect on the next load.
     */
    private static void saveFlag(String store, boolean value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.setRecord(1, new byte[]{(byte) (value ? 1 : 0)}, 0, 1);
            rs.closeRecordStore();
        } catch (Throwable ignored) {
        }
    }

    // Per-frame lighting: flattens the floor around the player and renders
    // the lightmap; with lighting off, re-bakes the restored floor instead.
    public static void prepareLightmap() {
        if (!lightingEnabled) {
            // Runs even before the scene target exists.
            LightBridge.rebakeRestoredFloor();
            return;
        }
        if (gameFbo == null) return;
        LightBridge.LightState s = LightBridge.read();
        // With no light state the frame gets no lightmap.
        if (s == null) return;
        // The floor is flattened before the lightmap renders from it.
        LightBridge.flattenFloor(s.playerRow, s.playerCol);
        LightEngine.render(s);
    }

    /** Upscaled texture for a sprite sheet, or null to draw the original. */
    static Texture upscaledSheet(Image img) {
        return upscaleEnabled ? img.upscaledTexture() : null;
    }

    /** Puts the scene target on screen, aspect preserved, then the fog. */
    public static void present() {
        if (gameFbo == null) return;
        Texture tex = gameFbo.getColorBufferTexture();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);  // the blit must not inherit a scene clip
        // The 4x target is scaled down here, so it is switched to Linear. It stays Linear after
        // the first present, which also affects drawGame.
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        boolean cropped = levelShown && wide();
        batch.setShader(null);
        if (cropped) {
            // Play area centered on the wide surface, scaled by the scene unit.
            int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
            float unit = wideUnit(), sceneScale = sceneUnit();
            // Clamped so a play height larger than the scene never reads outside the target.
            int play = Math.min(playAreaH, VIRTUAL_HEIGHT);
            // Scene size in wide-surface units. For example, width 240, scene unit 3 and wide unit
            // 2.5 give 288 units.
            sceneW = VIRTUAL_WIDTH * sceneScale / unit;
            sceneH = play * sceneScale / unit;
            sceneX = (w / unit - sceneW) / 2f;
            sceneY = (h / unit - sceneH) / 2f;
            HdpiUtils.glViewport(0, 0, w, h);
            batch.setProjectionMatrix(
                    wideProjection.setToOrtho(0, w / unit, h / unit, 0, 0, 1));
            batch.begin();
            batch.setColor(Color.WHITE);
            // Takes the bottom play * RENDER_SCALE texture rows, which are the top play rows of
            // the scene. For example, with play 280 the source starts at 1280 - 1120 = 160 and is
            // 1120 rows tall.
            batch.draw(tex, sceneX, sceneY, sceneW, sceneH,
                    0, tex.getHeight() - play * RENDER_SCALE,
                    tex.getWidth(), play * RENDER_SCALE, false, false);
            batch.end();
            // drawFog works in screen pixels, so the rectangle is scaled back up by the wide unit.
            drawFog(tex, sceneX * unit, sceneY * unit, sceneW * unit, sceneH * unit,
                    sceneScale, true);
        } else {
            viewport.apply();
            batch.setProjectionMatrix(viewport.getCamera().combined);
            batch.begin();
            batch.setColor(Color.WHITE);
            // The whole target is drawn into the fixed 240x320 classic frame, so a resized scene
            // is stretched to fit it.
            batch.draw(tex, 0, 0, CLASSIC_WIDTH, CLASSIC_HEIGHT,
                    0, 0, tex.getWidth(), tex.getHeight(), false, false);
            batch.end();
            float unit = viewport.getScreenWidth() / (float) CLASSIC_WIDTH;
            // Rows below the play area are left out of the fog rectangle. For example, playAreaH
            // 280 at unit 3 removes 40 * 3 = 120 pixels.
            float strip = (CLASSIC_HEIGHT - Math.min(playAreaH, CLASSIC_HEIGHT)) * unit;
            // Top edge in top-down screen rows, because viewport screen Y is bottom-up.
            drawFog(tex, viewport.getScreenX(),
                    Gdx.graphics.getHeight() - viewport.getScreenY() - viewport.getScreenHeight(),
                    viewport.getScreenWidth(), viewport.getScreenHeight() - strip, unit, false);
        }
    }

    // Seconds for the fog to fade fully in or out.
    private static final float FOG_FADE_SECONDS = 0.6f;
    private static final float FOG_SIDE_MIN = 40f;   // free margin, in scene pixels, required for fog on a side
    // Reach passed to the shaders with the edge uniforms.
    private static final float EDGE_LIGHT_REACH = 30f;
    private static final float[] edgeSides = new float[4];

    static void setEdgeUniforms(ShaderProgram shader) {
        shader.setUniformf("u_edge", edgeSides[0], edgeSides[1], edgeSides[2], edgeSides[3]);
        shader.setUniformf("u_edgeArea", VIRTUAL_WIDTH,
                Math.min(playAreaH, VIRTUAL_HEIGHT),
                EDGE_LIGHT_REACH);
    }
    private static ShaderProgram fogShader;
    private static float fogTime, fogAmount;
    static boolean fogWanted;
    private static final Matrix4 fogProjection = new Matrix4();

    private static void drawFog(Texture tex, float x, float top, float width, float height,
                                float unit, boolean bottom) {
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        float dt = Gdx.graphics.getDeltaTime();
        float room = FOG_SIDE_MIN * unit;
        // A side gets fog when the free margin beyond the scene is wide enough.
        edgeSides[0] = x >= room ? 1 : 0;
        edgeSides[1] = (w - x - width) >= room ? 1 : 0;
        edgeSides[2] = top >= room ? 1 : 0;
        edgeSides[3] = bottom && (h - top - height) >= room ? 1 : 0;
        // Fades at 1 / FOG_FADE_SECONDS per second, clamped to 0..1. At 60 fps, a full fade takes
        // about 36 frames. This runs even when nothing is drawn, so the fade keeps advancing.
        fogAmount = Math.max(0, Math.min(1, fogAmount + (fogWanted ? dt : -dt) / FOG_FADE_SECONDS));
        // Nothing is drawn when the fog shader failed to load, the fog has faded out, or the scene
        // covers the whole screen.
        if (fogShader == null || fogAmount <= 0
                || (width >= w && height >= h)) return;
        fogTime += dt;
        float scale = (float) Gdx.graphics.getBackBufferWidth() / w;
        HdpiUtils.glViewport(0, 0, w, h);
        // The fog pass uses a y-up projection in logical pixels.
        batch.setProjectionMatrix(fogProjection.setToOrtho2D(0, 0, w, h));
        batch.setShader(fogShader);
        batch.begin();
        batch.setColor(Color.WHITE);
        // u_scene is given in back-buffer pixels with y measured bottom-up, the same as
        // gl_FragCoord.
        fogShader.setUniformf("u_scene", x * scale, (h - top - height) * scale,
                width * scale, height * scale);
        fogShader.setUniformf("u_sides", edgeSides[0], edgeSides[1],
                edgeSides[2], edgeSides[3]);
        fogShader.setUniformf("u_unit", unit * scale);
        fogShader.setUniformf("u_time", fogTime);
        fogShader.setUniformf("u_amount", fogAmount);
        batch.draw(tex, 0, 0, w, h);
        batch.end();
        batch.setShader(null);
    }

    // ---- drawing ----

    /** rgb is 0xRRGGBB (MIDP convention). */
    public void setColor(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        color.set(r / 255f, g / 255f, b / 255f, 1f);
        colorRGBA = (r << 24) | (g << 16) | (b << 8) | 0xFF;
        // Image graphics use colorRGBA instead, so the shared batch tint is left alone for them.
        if (target == null) batch.setColor(color);
    }

    public void setFont(Font f) {
        font = f.getBitmapFont();
    }

    public void fillRect(int x, int y, int width, int height) {
        if (target != null) {
            if (!clipTo(x, y, width, height)) return;
            // Without blending, the fill replaces pixels, alpha included, instead of mixing with
            // them.
            pixmap.setBlending(Pixmap.Blending.None);
            pixmap.setColor(colorRGBA);
            pixmap.fillRectangle(cx, cy, cw, ch);
            target.markDirty();
        } else {
            SceneCompositor.setBand(SceneCompositor.FX);
            batch.draw(white, x, y, width, height);
        }
    }

    public void drawRect(int x, int y, int width, int height) {
        // Together these outline a (width + 1) x (height + 1) box. The extra row on the right
        // column covers the bottom-right corner.
        fillRect(x, y, width, 1);
        fillRect(x, y + height, width, 1);
        fillRect(x, y, 1, height);
        fillRect(x + width, y, 1, height + 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (target != null) {
            pixmap.setBlending(Pixmap.Blending.None);
            pixmap.setColor(colorRGBA);
            // Pixmap lines are not limited by the clip rect.
            pixmap.drawLine(x1, y1, x2, y2);
            target.markDirty();
        } else {
            SceneCompositor.setBand(SceneCompositor.FX);
            float dx = x2 - x1, dy = y2 - y1;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
            // A 1-pixel-tall quad of the line's length, rotated about its start point. Equal
            // endpoints give length 0 and draw nothing.
            batch.draw(white, x1, y1, 0f, 0f, len, 1f, 1f, 1f, ang, 0, 0, 1, 1, false, false);
        }
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        int iw = img.getWidth(), ih = img.getHeight();
        x = anchorX(x, iw, anchor);
        y = anchorY(y, ih, anchor);
        if (target != null) {
            // Tile object sheets are never copied into images.
            if (LightBridge.isTileObjectSheet(img)) return;
            if (!clipTo(x, y, iw, ih)) return;
            pixmap.setBlending(Pixmap.Blending.SourceOver);
            // Source offset equals how much the clip cut off. For example, x = -5 with the clip at
            // 0 draws from source column 5 at destination column 0.
            pixmap.drawPixmap(img.pixmap(), cx, cy, cx - x, cy - y, cw, ch);
            target.markDirty();
        } else if (img.isMutable()) {
            // Mutable images draw on band 0; once the level has been
            // painted the current clip is applied again first.
            if (SceneCompositor.levelPainted()) setClip(clipX, clipY, clipW, clipH);
            SceneCompositor.setBand(SceneCompositor.FLOOR);
            batch.setColor(Color.WHITE);
            batch.draw(img.texture(), x, y, iw, ih,
                    0, 0, iw, ih, false, true);
            batch.setColor(color);
        } else {
            // Sprites in the play area go through the compositor's
            // routing; flat frames and anything below it draw on band 5.
            batch.setColor(Color.WHITE);
            if (flatFrame || clipY >= playAreaH) {
                SceneCompositor.setBand(SceneCompositor.FX);
            } else {
                // The clip is passed relative to the sprite's own origin.
                SceneCompositor.routeSprite(img, x, y, clipX - x, clipY - y, clipW, clipH);
            }
            SceneCompositor.useShape(img);
            // Prefer the upscaled sheet when there is one.
            Texture upscaled = upscaledSheet(img);
            if (upscaled != null) {
                // The whole upscaled sheet is squeezed into the original iw x ih.
                batch.draw(upscaled, x, y, iw, ih,
                        0, 0, upscaled.getWidth(), upscaled.getHeight(), false, true);
            } else {
                batch.draw(img.texture(), x, y, iw, ih, 0, 0, iw, ih, false, true);
            }
            SceneCompositor.flushCues();
            batch.setColor(color);
        }
    }

    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height,
                           int transform, int xDest, int yDest, int anchor) {
        int x = anchorX(xDest, width, anchor);
        int y = anchorY(yDest, height, anchor);
        if (target != null) {
            pixmap.setBlending(Pixmap.Blending.SourceOver);
            // On image targets, drawRegion ignores transform, anchor clipping and the clip rect.
            pixmap.drawPixmap(src.pixmap(), x, y, xSrc, ySrc, width, height);
            target.markDirty();
        } else {
            // DIMMED draws the region darkened.
            SceneCompositor.setBand(SceneCompositor.FX);
            // DIMMED is not a real transform value; it only darkens the region to 28%.
            float v = transform == DIMMED ? 0.28f : 1f;
            batch.setColor(v, v, v, 1f);
            if (wideActive) {
                // Wide surface only: a small inset on the source rect keeps
                // filtering from bleeding in neighboring pixels.
                Texture tex = src.texture();
                float iw = 1f / tex.getWidth(), ih = 1f / tex.getHeight();
                // The 0.02-texel inset keeps filtering off neighboring pixels. For example, xSrc
                // 16 and width 16 on a 256-wide texture give u from 16.02/256 to 31.98/256.
                batch.draw(tex, x, y, width, height,
                        (xSrc + 0.02f) * iw, (ySrc + 0.02f) * ih,
                        (xSrc + width - 0.02f) * iw, (ySrc + height - 0.02f) * ih);
            } else {
                batch.draw(src.texture(), x, y, width, height, xSrc, ySrc,
                           width, height, false, true);
            }
            batch.setColor(color);
        }
    }

    public void drawString(String str, int x, int y, int anchor) {
        // Text is drawn only on screen graphics, with a font set and a non-empty string.
        if (textMuted || target != null || font == null || str == null || str.isEmpty()) return;
        // Layout and draw happen together under Font.TEXT_LOCK.
        synchronized (Font.TEXT_LOCK) {
            layout.setText(font, str);
            x = anchorX(x, (int) layout.width, anchor);
            // Only BOTTOM and VCENTER move y. TOP and BASELINE pass y through unchanged.
            if ((anchor & BOTTOM) != 0) y -= (int) layout.height;
            else if ((anchor & VCENTER) != 0) y -= (int) layout.height / 2;
            font.setColor(color);
            SceneCompositor.setBand(SceneCompositor.FX);
            font.draw(batch, str, x, y);
        }
    }

    // ---- Clipping ----

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        // On image targets clipTo reads these stored values.
        if (target != null) return;
        // Outside an open batch the rectangle is only stored. It takes effect on the next setClip
        // made while drawing.
        if (batch == null || !batch.isDrawing()) return;
        batch.flush();             // apply buffered sprites under the old rect
        if (gameTargetActive) {
            // Scene target at full resolution: plain scissor rect.
            int s = RENDER_SCALE;
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            // GL scissor is bottom-up and sized in target pixels. For example, clip (10, 20, 100,
            // 50) on a 1280-row target gives glScissor(40, 1280 - 280 = 1000, 400, 200).
            Gdx.gl.glScissor(x * s, FBO_H - (y + height) * s, width * s, height * s);
            return;
        }
        if (wideActive) {
            // Wide surface: scale by the wide unit, offset by the origin.
            float unit = wideUnit();
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            HdpiUtils.glScissor(
                    Math.round((x + wideX) * unit),
                    Gdx.graphics.getHeight()
                            - Math.round((y + wideY + height) * unit),
                    Math.round(width * unit), Math.round(height * unit));
            return;
        }
        float worldW = viewport.getWorldWidth(), worldH = viewport.getWorldHeight();
        float sx = viewport.getScreenWidth() / worldW;
        float sy = viewport.getScreenHeight() / worldH;
        int gx = viewport.getScreenX() + Math.round(x * sx);
        // viewport Y is bottom-up; Graphics Y is top-down
        int gy = viewport.getScreenY() + Math.round((worldH - (y + height)) * sy);
        int gw = Math.round(width * sx), gh = Math.round(height * sy);
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glScissor(gx, gy, gw, gh);
    }

    /** Screen pixels to virtual pixels. */
    public static Vector2 toVirtual(int screenX, int screenY) {
        Vector2 v = new Vector2(screenX, screenY);
        // Before init the input is returned unchanged.
        if (viewport != null) viewport.unproject(v);
        return v;
    }

    /** Virtual pixels per screen pixel, vertically. */
    public static float screenToWorldScaleY() {
        // Returns 1 before init or while the viewport has zero height.
        if (viewport == null || viewport.getScreenHeight() == 0) return 1f;
        return viewport.getWorldHeight() / viewport.getScreenHeight();
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    // ---- internals ----

    private int cx, cy, cw, ch;     // last intersected clip rect (Image target)

    /** Intersects the rect with the clip; returns false if fully clipped. */
    private boolean clipTo(int x, int y, int width, int height) {
        int x0 = Math.max(x, clipX), y0 = Math.max(y, clipY);
        // For example, rect (-5, 0, 20, 10) with clip (0, 0, 240, 320) gives cx 0 and cw 15. Zero
        // or negative sizes return false.
        int x1 = Math.min(x + width, clipX + clipW);
        int y1 = Math.min(y + height, clipY + clipH);
        cx = x0;
        cy = y0;
        cw = x1 - x0;
        ch = y1 - y0;
        return cw > 0 && ch > 0;
    }

    private static int anchorX(int x, int w, int a) {
        // RIGHT wins over HCENTER. Odd widths round toward the anchor, so width 15 centered at x
        // gives x - 7.
        if ((a & RIGHT) != 0) return x - w;
        if ((a & HCENTER) != 0) return x - w / 2;
        return x;
    }

    private static int anchorY(int y, int h, int a) {
        // BOTTOM wins over VCENTER.
        if ((a & BOTTOM) != 0) return y - h;
        if ((a & VCENTER) != 0) return y - h / 2;
        return y;
    }
}
