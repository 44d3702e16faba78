package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import peltavo.menu.LightBridge;

import java.util.Arrays;

/**
 * Lighting pipeline: a per-light pass over a distance field into an offscreen
 * FBO, then a Kawase blur chain producing the lightmap and a bounce-light
 * texture.
 */
final class LightEngine {

    private LightEngine() { }

    // Pipeline resolutions follow the current virtual size; resize() drops
    // the FBOs so the next rendered frame rebuilds them at the new size.
    private static int W = Graphics.VIRTUAL_WIDTH;
    private static int H = Graphics.VIRTUAL_HEIGHT;
    private static int LW = W;
    private static int LH = H;

    private static final int TILE = 16;
    private static final int SDF_CELL = 16;                             // distance-field texels per tile
    private static final float SDF_RANGE = 32.0f;                       // hard-field encoding range, px
    private static final float SOFT_RANGE = 8.0f;                       // soft-field encoding range, px
    private static final float HARDNESS = 8.0f;
    private static final int FURN_CELL = 4;                             // furniture texels per tile
    private static final float SLOPE_NARROW = 3.0f;
    private static final float SLOPE_WIDE = 2.0f;

    // light source types (entity row 5)
    private static final int LANTERN = 0;
    private static final int FLASHLIGHT = 1;
    private static final int MIRROR = 2;
    private static final int AMBIENT = 3;
    private static final int WINDOW = 4;
    private static final int FIREPLACE = 5;

    /** Drop the pipeline FBOs after a virtual-resolution change; render()
     *  rebuilds them (and the re-derived W/H) on the next drawn frame. */
    static void resize() {
        FrameBuffer[] fbs = new FrameBuffer[] { rawFbo, lightFbo, bounceFbo,
                mid, half, quarter, halfUp };
        for (FrameBuffer fb : fbs) if (fb != null) fb.dispose();
        rawFbo = lightFbo = bounceFbo = mid = half = quarter = halfUp = null;
        // The lightmap resolution stays equal to the virtual size.
        W = LW = Graphics.VIRTUAL_WIDTH;
        H = LH = Graphics.VIRTUAL_HEIGHT;
    }

    /* Emitter colours used when the floor ramp is the wood one. */
    private static final float[][] AUTHORED = {
            { 1.00f, 0.89f, 0.77f },                        /* lantern    */
            { 1.00f, 0.93f, 0.81f },                        /* flashlight */
            null,                                           /* mirror: takes its parent's light */
            { 1.00f, 1.00f, 1.00f },                        /* ambient    */
            { 0.94f, 0.96f, 1.00f },                        /* window     */
            { 1.00f, 0.86f, 0.69f },                        /* fireplace  */
    };
    /** Emitter colours on other floor ramps; the window always uses this
     *  table. */
    private static final float[][] PUSHED = {
            { 1.00f, 0.74f, 0.42f },
            { 1.00f, 0.82f, 0.52f },
            null,
            { 1.00f, 0.96f, 0.90f },
            { 0.62f, 0.76f, 1.00f },                        /* window */
            { 1.00f, 0.64f, 0.32f },
    };
    /** Top sprite of the wood floor ramp. */
    private static final int WOOD_RAMP_TOP = 99;

    /** Light and Kawase blur shaders. */
    static ShaderProgram lightShader, kawaseDownShader, kawaseUpShader;
    /**
     * Scratch projection shared by every pass; each pass sets it before drawing.
     */
    private static final Matrix4 proj = new Matrix4();

    private static FrameBuffer rawFbo, lightFbo, bounceFbo;
    private static FrameBuffer mid, half, quarter, halfUp;              // kawase chain FBOs
    private static FrameBuffer sdfView, gridView;                       // debug views
    private static Texture sdfTex, furnTex;                             // per-map data (GPU side)
    private static Pixmap sdfPix, furnPix;
    private static int mapCols, mapRows;
    private static long occluderHash;
    /**
     * Both shifts lie in [0, lightmap texel).
     */
    private static float scrollX, scrollY, shiftX, shiftY;              // camera origin and its sub-texel remainder
    /* Bounce-light tint gain, scaled from the floor ramp's top colour. */
    private static final float[] bounceGain = { 0.20f, 0.20f, 0.20f };
    /** Top sprite of the floor ramp last graded; -1 until the ramp is read. */
    private static int tintRampTop = -1;
    /** Brightness per darkness level (index = level 0..7), re-graded from the
       floor sprite ramp by readFloorRamp. */
    private static final float[] levelCurve = { 0f, 0.14285715f, 0.2857143f, 0.42857143f, 0.5714286f,
            0.71428573f, 0.85714287f, 1f };
    /** Pipeline time for the flicker noise. */
    private static float time;
    /** Per-entity light fade level 0..1 following the on flag: mirrors and
       windows ease in/out, other lights switch at once. */
    private static float[] fade;
    private static byte[][] fadeTable;                                  // identity of the entity array fade[] tracks
    // Carried-light direction trailing: the carried light's direction eases
    // toward the aimed direction instead of jumping.
    private static int carried = -1;                                    // slot whose dir is trailing, -1 = none
    private static float aimX, aimY;                                    // eased aim direction
    /** Colour of the light being drawn (scratch). */
    private static final float[] tmpColor = new float[3];

    /** Release every GL resource. */
    static void dispose() {
        FrameBuffer[] fbs = { rawFbo, lightFbo, bounceFbo, mid, half, quarter,
                halfUp, sdfView, gridView };
        for (FrameBuffer fb : fbs) if (fb != null) fb.dispose();
        if (sdfTex != null) sdfTex.dispose();
        if (furnTex != null) furnTex.dispose();
        if (sdfPix != null) sdfPix.dispose();
        if (furnPix != null) furnPix.dispose();
        if (lightShader != null) lightShader.dispose();
        if (kawaseDownShader != null) kawaseDownShader.dispose();
        if (kawaseUpShader != null) kawaseUpShader.dispose();
    }

    /** Debug view FBO (null = none). */
    static FrameBuffer debugFbo(int which) {
        switch (which) {
            case 0: return sdfView;
            case 1: return lightFbo;
            case 2: return bounceFbo;
            case 3: return gridView;
            default: return null;
        }
    }

    /** Final lightmap (null until the pipeline and map data exist). */
    static Texture lightmap() {
        // Null until both the FBOs and the map textures exist.
        return lightFbo == null || sdfTex == null ? null
                : lightFbo.getColorBufferTexture();
    }

    /**
     * Valid only after render has built the FBOs.
     */
    static Texture bounce() { return bounceFbo.getColorBufferTexture(); }
    static Texture furniture() { return furnTex; }
    /** Camera origin and sub-texel shift, px. */
    static float scrollX() { return scrollX; }
    static float scrollY() { return scrollY; }
    static float shiftX() { return shiftX; }
    static float shiftY() { return shiftY; }
    static int mapCols() { return mapCols; }
    static int mapRows() { return mapRows; }
    static float[] bounceGain() { return bounceGain; }
    /** Level curve (index = level 0..7). */
    static float[] levelCurve() { return levelCurve; }

    private static FrameBuffer make(int w, int h, Texture.TextureFilter f) {
        FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
        fb.getColorBufferTexture().setFilter(f, f);
        return fb;
    }

    /** One light frame: distance field update, light pass, Kawase chain and
       debug views. */
    static void render(LightBridge.LightState s) {
        if (s == null || s.grid == null || lightShader == null
                || kawaseDownShader == null || kawaseUpShader == null) return;
        // resize() and this block create and drop all seven FBOs together, so lightFbo stands for
        // the set.
        if (lightFbo == null) {
            rawFbo = make(LW, LH, Texture.TextureFilter.Linear);
            lightFbo = make(LW, LH, Texture.TextureFilter.Linear);
            // The blur chain halves down to W/8 and climbs back to W/4; the bounce light ends at
            // W/2. Sizes use integer division.
            bounceFbo = make(W / 2, H / 2, Texture.TextureFilter.Linear);
            mid = make(W / 2, H / 2, Texture.TextureFilter.Linear);
            half = make(W / 4, H / 4, Texture.TextureFilter.Linear);
            quarter = make(W / 8, H / 8, Texture.TextureFilter.Linear);
            halfUp = make(W / 4, H / 4, Texture.TextureFilter.Linear);
        }
        if (s.playH > 0) Graphics.playAreaH = s.playH;
        // Clamp so a long stall does not jump the flicker forward.
        time += Math.min(0.05f, Gdx.graphics.getDeltaTime());
        // Camera scroll in logical pixels; the shift is the remainder below
        // one lightmap texel, so the light pass stays texel-aligned.
        scrollX = 8 - (W / 2f - s.camX);
        scrollY = 8 - (s.playH / 2f - s.camY);
        float texel = (float) W / LW;
        shiftX = scrollX - (float) Math.floor(scrollX / texel) * texel;
        shiftY = scrollY - (float) Math.floor(scrollY / texel) * texel;
        ensureMap(s);
        updateDistanceField(s);
        readFloorRamp();
        drawLights(s);
        // The first pass fills lightFbo from the raw accumulation. lightFbo is then the source of
        // the downsample chain.
        blur(rawFbo, lightFbo, kawaseUpShader);
        blur(lightFbo, mid, kawaseDownShader);
        blur(mid, half, kawaseDownShader);
        blur(half, quarter, kawaseDownShader);
        blur(quarter, halfUp, kawaseUpShader);
        blur(halfUp, bounceFbo, kawaseUpShader);
        blit(sdfTex, sdfView);                                          // debug views only
        blit(furnTex, gridView);
    }

    // ---- distance field over the opaque set -------------------------------

    private static void ensureMap(LightBridge.LightState s) {
        // Textures are rebuilt only when the map size changes. Occluder changes redraw in place.
        if (sdfTex != null && mapCols == s.cols && mapRows == s.rows) return;
        mapCols = s.cols;
        mapRows = s.rows;
        occluderHash = 0;
        // All six are created together, so a non-null sdfTex implies the rest exist.
        if (sdfTex != null) {
            sdfTex.dispose();
            furnTex.dispose();
            sdfPix.dispose();
            furnPix.dispose();
            sdfView.dispose();
            gridView.dispose();
        }
        sdfPix = new Pixmap(mapCols * SDF_CELL,
                mapRows * SDF_CELL, Pixmap.Format.RGBA8888);
        furnPix = new Pixmap(mapCols * FURN_CELL,
                mapRows * FURN_CELL, Pixmap.Format.RGBA8888);
        sdfPix.setBlending(Pixmap.Blending.None);
        furnPix.setBlending(Pixmap.Blending.None);
        sdfTex = new Texture(sdfPix);
        furnTex = new Texture(furnPix);
        sdfTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        furnTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        sdfView = make(sdfPix.getWidth(), sdfPix.getHeight(), Texture.TextureFilter.Nearest);
        gridView = make(mapCols * FURN_CELL, mapRows * FURN_CELL, Texture.TextureFilter.Nearest);
    }

    /** Recompute sdfTex/furnTex when the occluder set changed. Wall codes
       -1..-19 seed the hard field, codes -20..-38 seed the soft field. */
    private static void updateDistanceField(LightBridge.LightState s) {
        long h = 1;
        for (int r = 0; r < mapRows; r++) for (int c = 0; c < mapCols; c++) {
            // only the negative codes feed the hash
            h = h * 31 + Math.min(0, s.grid[r][c]);
        }
        // ensureMap zeroes occluderHash when the map size changes, to invalidate the cached field.
        if (h == occluderHash) return;
        occluderHash = h;
        int w = mapCols * SDF_CELL, ht = mapRows * SDF_CELL;
        float[] d = new float[w * ht];
        float[] softDist = new float[w * ht];
        // Large finite seeds stand for "no occluder". An unseeded field stays near 1e9, whose root
        // is far beyond both ranges, so it encodes as fully saturated.
        Arrays.fill(d, 1e9f);
        Arrays.fill(softDist, 1e9f);
        for (int r = 0; r < mapRows; r++) for (int c = 0; c < mapCols; c++) {
            int code = s.grid[r][c];
            if (code <= -20 && code >= -38) {
                // Soft-field tiles seed their whole cell with no trimming.
                for (int j = 0; j < SDF_CELL; j++) for (int i = 0; i < SDF_CELL; i++) {
                    softDist[(r * SDF_CELL + j) * w + c * SDF_CELL + i] = 0;
                }
            }
            if (code <= -1 && code >= -19) {
                float x0 = 0, x1 = SDF_CELL, y1 = SDF_CELL;
                // Only codes <= -7 have a tile sprite to trim against. Codes -1..-6 stay a full
                // opaque tile.
                short[] a = code <= -7 ? LightBridge.spriteAttr(LightBridge.tileSpriteId(code)) : null;
                if (a != null) {
                    // trim the opaque rect to the tile sprite's image on the
                    // sides that open onto floor
                    if (c > 0 && s.grid[r][c - 1] >= 0)
                        x0 = Math.max(x0, TILE / 2f - a[4]);
                    if (c + 1 < mapCols && s.grid[r][c + 1] >= 0)
                        x1 = Math.min(x1, TILE / 2f + a[2] - a[4]);
                    if (r + 1 < mapRows && s.grid[r + 1][c] >= 0)
                        y1 = Math.min(y1, TILE / 2f + a[3] - a[5]);
                }
                float px = TILE / (float) SDF_CELL;                      // tile px per field texel
                for (int j = 0; j < SDF_CELL; j++) for (int i = 0; i < SDF_CELL; i++) {
                    float cx = (i + 0.5f) * px, cy = (j + 0.5f) * px;
                    // A texel is opaque when its centre lies inside the trimmed rect.
                    if (cx >= x0 && cx < x1 && cy < y1)
                        d[(r * SDF_CELL + j) * w + c * SDF_CELL + i] = 0;
                }
            }
        }
        distanceTransform(d, w, ht);
        distanceTransform(softDist, w, ht);
        // R/G: hard distance as 16-bit fixed point over SDF_RANGE,
        // B: soft distance over SOFT_RANGE
        for (int y = 0; y < ht; y++) for (int x = 0; x < w; x++) {
            // Squared distance in field texels; one texel is one tile px because SDF_CELL equals
            // TILE. hi holds the whole part of the 0..255 value and lo its fraction scaled to
            // 0..255. Distance 16 px gives v = 127.5, so hi = 127 and lo = 127. Distances of
            // SDF_RANGE or more saturate to 255/0.
            float v = Math.min(1, (float) Math.sqrt(d[y * w + x]) / SDF_RANGE) * 255f;
            int hi = (int) v;
            int lo = (int) ((v - hi) * 255f);
            int sf = Math.round(Math.min(1, (float) Math.sqrt(softDist[y * w + x]) / SOFT_RANGE) * 255f);
            // Packed as RGBA8888: R = hi, G = lo, B = soft distance, A opaque.
            sdfPix.drawPixel(x, y, hi << 24 | lo << 16 | sf << 8 | 0xff);
        }
        sdfTex.draw(sdfPix, 0, 0);
        for (int y = 0; y < mapRows * FURN_CELL; y++) {
            for (int x = 0; x < mapCols * FURN_CELL; x++) {
                // Four texels per tile; each texel takes its tile's code.
                int code = s.grid[y / FURN_CELL][x / FURN_CELL];
                // codes -20..-38 are marked red, everything else black
                boolean lowFurniture = code <= -20 && code >= -38;
                furnPix.drawPixel(x, y, lowFurniture ? 0xff0000ff : 0x000000ff);
            }
        }
        furnTex.draw(furnPix, 0, 0);
    }

    /** Felzenszwalb two-pass EDT on a squared-distance field. */
    private static void distanceTransform(float[] d, int w, int h) {
        // Scratch arrays are sized for the longer side so the row pass and the column pass can
        // share them.
        int n = Math.max(w, h);
        float[] f = new float[n], out = new float[n];
        float[] z = new float[n + 1];
        int[] v = new int[n];
        // Rows then columns: the second 1-D pass over the row results yields exact squared
        // Euclidean distance in 2-D.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) f[x] = d[y * w + x];
            transform1d(f, out, v, z, w);
            for (int x = 0; x < w; x++) d[y * w + x] = out[x];
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) f[y] = d[y * w + x];
            transform1d(f, out, v, z, h);
            for (int y = 0; y < h; y++) d[y * w + x] = out[y];
        }
    }

    /**
     * Lower envelope of parabolas rooted at f. v holds the apex positions and z the boundaries
     * between them, so z needs n + 1 entries. Requires n >= 1.
     */
    private static void transform1d(float[] f, float[] out, int[] v, float[] z, int n) {
        int k = 0;
        v[0] = 0;
        z[0] = Float.NEGATIVE_INFINITY;
        z[1] = Float.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            float cross;
            for (;;) {
                int p = v[k];
                // Abscissa where the parabola from q crosses the one from p. Apexes it fully hides
                // are popped off the envelope.
                cross = ((f[q] + q * q) - (f[p] + p * p)) / (2 * (q - p));
                if (cross > z[k]) break;
                k--;
            }
            k++;
            v[k] = q;
            z[k] = cross;
            z[k + 1] = Float.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            int p = v[k];
            out[q] = (q - p) * (q - p) + f[p];
        }
    }

    // ---- level curve (floor sprite stripe) --------------------------------

    /** Grade the floor sprite ramp from LightBridge.floorSpriteTable():
       levelCurve[lv] = luma(mean colour of sprite lv) / luma(top sprite), and
       bounceGain follows the top sprite's colour. Re-read only when the
       ramp's top sprite changes. */
    private static void readFloorRamp() {
        int[] ramp = LightBridge.floorSpriteTable();
        // Needs exactly one sprite per level (8). Level 0 is never graded and stays 0.
        if (ramp == null || ramp.length != levelCurve.length
                || ramp[ramp.length - 1] == tintRampTop) return;
        float[][] mean = new float[ramp.length][3];
        for (int lv = 1; lv < ramp.length; lv++) {
            short[] a = LightBridge.spriteAttr(ramp[lv]);
            Object img = LightBridge.spriteImage(ramp[lv]);
            // Returning before tintRampTop is set means the ramp is retried on the next frame.
            if (a == null || !(img instanceof Image)) return;   // not loaded yet
            Pixmap pm = ((Image) img).pixmap();
            // Channel sums over the sprite rect, not divided by pixel count. Sprites of equal size
            // give the same ratios as their means. Pixel bytes are R, G, B, A from high to low.
            for (int y = a[1]; y < a[1] + a[3]; y++) for (int x = a[0]; x < a[0] + a[2]; x++) {
                int p = pm.getPixel(x, y);
                mean[lv][0] += (p >>> 24) & 0xff;
                mean[lv][1] += (p >>> 16) & 0xff;
                mean[lv][2] += (p >>> 8) & 0xff;
            }
        }
        tintRampTop = ramp[ramp.length - 1];
        float[] top = mean[ramp.length - 1];
        // The max(1, ...) keeps an all-black top sprite from dividing by zero.
        float topLuma = Math.max(1f, luma(top));
        for (int lv = 1; lv < ramp.length; lv++) levelCurve[lv] = luma(mean[lv]) / topLuma;
        // The brightest top channel maps to 0.20 and the others scale with it. Top sums
        // proportional to (200, 150, 100) give gains (0.20, 0.15, 0.10).
        float max = Math.max(1f, Math.max(top[0], Math.max(top[1], top[2])));
        bounceGain[0] = 0.20f * top[0] / max;
        bounceGain[1] = 0.20f * top[1] / max;
        bounceGain[2] = 0.20f * top[2] / max;
        Gdx.app.log("LightEngine", "level curve " + Arrays.toString(levelCurve));
    }
    private static float luma(float[] c) { return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]; }

    // ---- light pass --------------------------------------------------------

    /** Value noise in [0,1], smoothstep-interpolated between hashed integer
       points. */
    private static float noise(float x) {
        int i = (int) Math.floor(x);
        float f = x - i;
        // Smoothstep of the fraction, so the value and its slope are continuous at integer points.
        f = f * f * (3 - 2 * f);
        return hash(i) * (1 - f) + hash(i + 1) * f;
    }
    private static float hash(int i) {
        // int overflow wraps here. The mask keeps 0..2^31-1, so dividing by 0x7fffffff lands in
        // [0,1].
        i = (i << 13) ^ i;
        return ((i * (i * i * 15731 + 789221) + 1376312589) & 0x7fffffff) / (float) 0x7fffffff;
    }

    /** Flicker factor for a light: lantern mild, window slow drift,
       fireplace strong, others steady; per-light phase. */
    private static float flicker(int type, int i) {
        // Per-light phase offset, so lights of one type do not flicker in step.
        float phase = i * 17.31f;
        switch (type) {
            // Ranges: lantern 0.93..1.07, window 0.95..1.05, fireplace 0.60..1.00.
            case LANTERN:
                return 0.93f + 0.14f * noise(time * 3f + phase);
            case WINDOW:
                return 0.95f + 0.10f * noise(time / 15f + phase);
            case FIREPLACE:
                return 0.60f + 0.40f * (0.65f * noise(time * 10f + phase)
                                        + 0.35f * noise(time * 1.5f + phase));
            default:
                return 1f;
        }
    }

    /** First active entity, in array order, whose footprint covers mirror
       m's cell, or -1. */
    private static int mirrorParent(LightBridge.LightState s, int m) {
        byte[][] e = s.entities;
        if (s.footprints == null) return -1;
        for (int i = 0; i < s.entCount && i < s.footprints.length; i++) {
            if (i == m || e[4][i] == 0 || s.footprints[i] == null) continue;
            // Entity rows: 0 = tile row, 1 = tile column, 2 = radius in tiles, 3 = mode, 4 = on
            // flag, 5 = type. Footprint index e[2] - 1 is the entity's own cell; radius 3 puts
            // mirror m at offset +1 on index 3.
            int lr = e[0][m] - e[0][i] + e[2][i] - 1;
            int lc = e[1][m] - e[1][i] + e[2][i] - 1;
            byte[][] fp = s.footprints[i];
            if (lr < 0 || lr >= fp.length || lc < 0 || lc >= fp[lr].length) continue;
            if (fp[lr][lc] > 0) return i;
        }
        return -1;
    }

    /** Writes entity i's colour into tmpColor and returns its flicker. A
       mirror returns half of its parent's deviation from 1, or behaves as an
       ambient light when it has no parent. */
    private static float emission(LightBridge.LightState s, int i, boolean wood, int depth) {
        int type = s.entities[5][i];                                 // row 5 carries the source type
        if (type == MIRROR) {
            // The depth cap stops mirrors that cover each other from recursing forever. The
            // recursive call leaves the parent's colour in tmpColor.
            int parent = depth < 4 ? mirrorParent(s, i) : -1;
            if (parent < 0) type = AMBIENT;
            else return 1 + (emission(s, parent, wood, depth + 1) - 1) * 0.5f;
        }
        // An unknown type falls back to the ambient AUTHORED colour, and flicker returns 1 for it.
        float[] c = type >= 0 && type < AUTHORED.length
                ? (wood && type != WINDOW ? AUTHORED : PUSHED)[type] : AUTHORED[AMBIENT];
        System.arraycopy(c, 0, tmpColor, 0, 3);
        return flicker(type, i);
    }

    /** Draw every active light into rawFbo with additive blending, one quad
       per light, skipping lights whose bounds miss the screen. */
    private static void drawLights(LightBridge.LightState s) {
        byte[][] e = s.entities;
        rawFbo.begin();
        Gdx.gl.glViewport(0, 0, LW, LH);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);                         // scissor state must not clip FBO passes
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (e == null || e.length < 6 || e[0] == null) {
            rawFbo.end();
            return;
        }
        // Compared by reference: a new entity array, or a changed count, restarts fading. Lights
        // already on are not faded in.
        if (fadeTable != e || fade == null || fade.length != s.entCount) {
            fadeTable = e;
            fade = new float[s.entCount];
            for (int i = 0; i < s.entCount; i++) fade[i] = e[4][i] != 0 ? 1f : 0f;   // new table: no fade-in
            carried = -1;
        }
        float dt = Math.min(0.05f, Gdx.graphics.getDeltaTime());
        // A floor ramp topped by the wood sprite selects the AUTHORED colours.
        int[] ramp = LightBridge.floorSpriteTable();
        boolean wood = ramp != null && ramp.length > 0 && ramp[ramp.length - 1] == WOOD_RAMP_TOP;
        int held = LightBridge.carriedLight();
        int[] player = LightBridge.actor(0);
        float ox = W / 2f - s.camX + shiftX;                            // world-to-screen offset
        float oy = s.playH / 2f - s.camY + shiftY;
        proj.setToOrtho2D(0, 0, W, H);
        Graphics.batch.setProjectionMatrix(proj);
        Graphics.batch.setShader(lightShader);
        Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE);      // pure accumulation
        Graphics.batch.setColor(Color.WHITE);
        Graphics.batch.begin();
        lightShader.setUniformf("u_scroll", scrollX - shiftX, scrollY - shiftY);
        lightShader.setUniformf("u_k", HARDNESS);
        lightShader.setUniformf("u_sdfSize", mapCols * SDF_CELL, mapRows * SDF_CELL);
        for (int i = 0; i < s.entCount; i++) {
            int type = e[5][i];
            int mode = e[3][i];
            // fade toward the on flag: exponential for mirrors and windows,
            // immediate for the rest
            float target = e[4][i] != 0 ? 1f : 0f;
            float tau = type == MIRROR ? 0.1f : type == WINDOW ? 0.2f : 0f;
            // Frame-rate independent easing. dt = 0.05 with tau 0.1 closes about 39% of the gap
            // this frame.
            fade[i] = tau > 0f ? fade[i] + (target - fade[i]) * (1f - (float) Math.exp(-dt / tau)) : target;
            if (fade[i] < 0.01f) continue;                           // faded out: contributes nothing
            // Mode 1 = +x, 2 = +y, 3 = -x, 4 = -y; any other mode gives no direction.
            float dx = mode == 1 ? 1f : mode == 3 ? -1f : 0f;
            float dy = mode == 2 ? 1f : mode == 4 ? -1f : 0f;
            if (type == LANTERN || type == AMBIENT) { dx = 0f; dy = 0f; } // omnidirectional
            float lx = e[1][i] * TILE + ox, ly = e[0][i] * TILE + oy;
            if (i == held && player != null) {
                // carried: the light sits at the player, offset by a grip
                // per facing, and its direction trails the aim
                int facing = player[2];
                lx = player[0] + ox;
                ly = player[1] + oy;
                if (type == LANTERN) {                               // lantern grip
                    lx += facing == 1 ? 2.5f : facing == 2 ? -0.5f : facing == 3 ? -4.5f : 0f;
                    ly += facing == 1 || facing == 3 ? -1.9f : facing == 2 ? -2.9f : 0f;
                } else if (type == FLASHLIGHT) {                     // flashlight grip
                    lx += facing == 1 ? 6.7f : facing == 2 ? -1.5f : facing == 3 ? -8.7f : 0f;
                    ly += facing == 1 || facing == 3 ? -3.5f : facing == 2 ? 0.1f : 0f;
                }
                // The first carried frame snaps, so the trail does not sweep from a stale aim.
                if (carried != i) {                            // new carry: snap to target
                    carried = i;
                    aimX = dx;
                    aimY = dy;
                }
                float k = 1f - (float) Math.exp(-dt / 0.08f);
                aimX += (dx - aimX) * k;
                aimY += (dy - aimY) * k;
                float len = (float) Math.sqrt(aimX * aimX + aimY * aimY);
                // A near-zero eased aim leaves the raw direction in place, e.g. for a lantern,
                // whose target is (0,0).
                if (len > 0.05f) { dx = aimX / len; dy = aimY / len; }
            } else if (type == LANTERN) {
                lx += 0.5f;
                ly -= 0.9f;
            } else if (type == FLASHLIGHT) {
                lx += mode == 1 ? 6.7f : mode == 3 ? -2.7f : 0.5f;
                ly += mode == 2 ?  2.1f : mode == 4 ? -4.2f : 0.5f;
            } else if (type == FIREPLACE) {
                lx += mode == 1 ? -2.0f : mode == 3 ? 2.0f : 0f;
                ly -= 4f;
            }
            // A radius below 1 still lights one tile; radius 3 gives 48 px.
            float rad = Math.max(1, e[2][i]) * TILE;
            // The cull keeps lights whose quad can still reach the screen.
            if (lx < -rad || lx > W + rad || ly < -rad || ly > H + rad) continue;
            float flick = emission(s, i, wood, 0);
            lightShader.setUniformf("u_lightPx", lx, ly);
            lightShader.setUniformf("u_radiusPx", rad);
            lightShader.setUniformf("u_tile", TILE);
            lightShader.setUniformf("u_color", tmpColor[0], tmpColor[1], tmpColor[2]);
            lightShader.setUniformf("u_dir", dx, dy);
            float cone = type == MIRROR ? SLOPE_NARROW : SLOPE_WIDE;
            lightShader.setUniformf("u_cone", cone);
            lightShader.setUniformf("u_intensity", 0.5f * flick * fade[i]);
            Graphics.batch.draw(sdfTex, lx - rad, ly - rad, rad * 2, rad * 2);
            // Uniforms apply when the batch flushes, so each quad must be flushed before the next
            // light overwrites them.
            Graphics.batch.flush();                                      // next light re-sets the uniforms
        }
        // Nothing is carried this frame, so the next carry starts with a snap.
        if (held < 0) carried = -1;                                      // carry ended: reset the trail
        Graphics.batch.end();
        Graphics.batch.setShader(null);
        // Restore the batch's default blend for later drawing.
        Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        rawFbo.end();
    }

    // ---- kawase blur + nearest blit ----------------------------------------

    private static void blur(FrameBuffer src, FrameBuffer dst, ShaderProgram sh) {
        dst.begin();
        Gdx.gl.glViewport(0, 0, dst.getWidth(), dst.getHeight());
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);                          // scissor state must not clip FBO passes
        // Ortho over 0..1, so one unit quad covers the whole target.
        proj.setToOrtho2D(0, 0, 1, 1);                                   // UV space
        Graphics.batch.setProjectionMatrix(proj);
        Graphics.batch.setShader(sh);
        // Overwrite the target rather than add to it.
        Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ZERO);     // pass-through blend (no accumulation)
        Graphics.batch.begin();
        // Half a source texel, for the shader's diagonal taps.
        sh.setUniformf("u_half", 0.5f / src.getWidth(), 0.5f / src.getHeight());
        Graphics.batch.draw(src.getColorBufferTexture(), 0, 0, 1, 1, 0, 0, 1, 1);
        Graphics.batch.end();
        Graphics.batch.setShader(null);
        Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        dst.end();
    }

    private static void blit(Texture src, FrameBuffer dst) {
        dst.begin();
        Gdx.gl.glViewport(0, 0, dst.getWidth(), dst.getHeight());
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);                          // scissor state must not clip FBO passes
        proj.setToOrtho2D(0, 0, 1, 1);
        Graphics.batch.setProjectionMatrix(proj);
        Graphics.batch.setShader(null);
        Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ZERO);
        Graphics.batch.begin();
        // v runs 1 to 0, flipping the image vertically.
        Graphics.batch.draw(src, 0, 0, 1, 1, 0, 1, 1, 0);
        Graphics.batch.end();
        Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        dst.end();
    }
}
