/*
 * Draws the game scene into six offscreen framebuffers ("bands") and then blends them, in index
 * order, into one target framebuffer, with lighting shaders applied per band. A frame runs begin,
 * then any number of setBand, routeSprite and levelPainted calls while the shared SpriteBatch
 * draws, then end, then composite. levelPainted reads the light state once per frame, draws every
 * structure cell of the grid into the OBJECTS band and draws people into ACTORS. Each lit sprite's
 * vertex colour carries a packed light-sample position, class and orientation instead of a tint.
 * All state is static and shared: the bound band, the active flag, the frame's light state,
 * scratch cell coordinates, a small queue of cue marks and the danger timers.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import peltavo.menu.LightBridge;

/**
 * Never instantiated; every member is static, and its methods issue GL calls, so they must run
 * where the libGDX GL context is current.
 */
final class SceneCompositor {
    /**
     * Band indices into bands, FLOOR_LIT and PER_SPRITE; composite draws lower indices first, so
     * later bands cover earlier ones.
     */
    static final int FLOOR = 0;
    static final int DECAL = 1;
    static final int OBJECTS = 2;
    static final int ACTORS = 3;
    static final int OVERHANG = 4;
    static final int FX = 5;
    private static final int BAND_COUNT = 6;

    private SceneCompositor() {}

    /**
     * At composite time, bands marked true (FLOOR and DECAL) go through the scene light shader
     * when lighting is on; the rest are copied plainly.
     */
    private static final boolean[] FLOOR_LIT =
            {true, true, false, false, false, false};
    /**
     * While drawing into bands marked true (OBJECTS, ACTORS, OVERHANG), the batch uses the object
     * light shader, so vertex colours are read as packed light data (see pack), not as tints.
     */
    private static final boolean[] PER_SPRITE =
            {false, false, true, true, true, false};

    /**
     * Packed opaque white, used to reset the batch colour after packed light colours so later
     * sprites are not misread.
     */
    private static final float WHITE = Color.WHITE.toFloatBits();
    /**
     * These go to the shaders as u_structFloor and u_ambient; how they are applied is up to the
     * shader.
     */
    private static final float STRUCT_FLOOR = 0.07f;
    private static final float AMB_R = 0.04f;
    private static final float AMB_G = 0.035f;
    private static final float AMB_B = 0.065f;

    /**
     * Created together by ensure and freed by dispose, so a null FLOOR entry means none exist.
     */
    private static final FrameBuffer[] bands = new FrameBuffer[BAND_COUNT];
    /**
     * Band whose framebuffer is bound while active is true.
     */
    private static int current = FLOOR;
    /**
     * True only between begin and end; setBand, useShape and levelPainted do nothing outside that
     * window.
     */
    private static boolean active;
    /**
     * Light state taken by levelPainted and cleared by begin; non-null means the grid was already
     * drawn this frame, and routeSprite needs it to map sprites to cells.
     */
    private static LightBridge.LightState frame;

    /**
     * Returns null for an index outside 0..5 and before the first begin has allocated the bands.
     */
    static FrameBuffer band(int index) {
        return index < 0 || index >= BAND_COUNT ? null : bands[index];
    }

    /**
     * Samples the tile sprite for code -40 at its source origin (a[0], a[1]) and turns the
     * RGBA8888 pixel into 0..1 red, green, blue; for example 0xFF8040FF gives 1.0, 0.502, 0.251.
     * Only a found colour is cached; when the sprite or its image is missing it returns a fresh
     * {-1, -1, -1} and tries again on the next call.
     */
    private static float[] capColor() {
        if (capColor != null) return capColor;
        int sid = LightBridge.tileSpriteId(-40);
        short[] a = LightBridge.spriteAttr(sid);
        Object img = LightBridge.spriteImage(sid);
        if (a == null || !(img instanceof Image)) {
            return new float[]{-1f, -1f, -1f};
        }
        int px = ((Image) img).pixmap().getPixel(a[0], a[1]);
        capColor = new float[]{
                ((px >>> 24) & 0xFF) / 255f,
                ((px >>> 16) & 0xFF) / 255f,
                ((px >>> 8) & 0xFF) / 255f
        };
        return capColor;
    }

    /**
     * Checks only FLOOR because the loop fills all six slots at once. Nearest filtering keeps
     * pixels sharp when a band is scaled in composite, and each buffer starts cleared to
     * transparent.
     */
    private static void ensure() {
        if (bands[FLOOR] != null) return;
        for (int b = 0; b < BAND_COUNT; b++) {
            FrameBuffer fb = new FrameBuffer(
                    Pixmap.Format.RGBA8888, Graphics.FBO_W, Graphics.FBO_H,
                    false);
            fb.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest,
                    Texture.TextureFilter.Nearest);
            fb.begin();
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            fb.end();
            bands[b] = fb;
        }
    }

    /**
     * Clears all bands to transparent every frame because composite blends all six; the scissor
     * test is turned off first since glClear honours it. Resetting frame lets levelPainted run
     * once this frame. Leaves FLOOR bound and the batch drawing with the default shader.
     */
    static void begin() {
        ensure();
        for (int b = 0; b < BAND_COUNT; b++) {
            bands[b].begin();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            bands[b].end();
        }
        frame = null;
        current = FLOOR;

        active = true;
        bands[FLOOR].begin();
        Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
        Graphics.batch.setShader(null);
        Graphics.batch.begin();
    }

    /**
     * Ending the batch before unbinding the old framebuffer flushes queued sprites into the band
     * they were meant for; swapping that order would send them to the new band. Does nothing
     * unless the batch is already drawing.
     */
    static void setBand(int b) {
        if (!active || b == current) return;
        if (Graphics.batch == null || !Graphics.batch.isDrawing()) return;
        Graphics.batch.end();
        bands[current].end();

        current = b;
        bands[b].begin();
        Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
        Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
        // Queued cue marks belong to the band being left, so they are dropped rather than drawn
        // into the new one.
        cuesPending = 0;
        Graphics.batch.setShader(PER_SPRITE[b]
                ? Graphics.objectLightShader : null);
        Graphics.batch.begin();
        // Uniforms are set after batch.begin because begin binds the shader program and uniforms
        // go to the bound program.
        if (PER_SPRITE[b] && Graphics.objectLightShader != null) {
            configureObjectShader(false);
        }
    }

    /**
     * Safe to call twice: the second call returns at once. Resetting the shader leaves the batch
     * plain for other users.
     */
    static void end() {
        if (!active) return;
        Graphics.batch.end();
        Graphics.batch.setShader(null);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        bands[current].end();
        active = false;
    }

    /**
     * Lighting is used only when switched on and a lightmap exists, which also keeps the lightmap
     * and bounce binds below from running without a lightmap.
     */
    private static boolean lit() {
        return Graphics.lightingEnabled && LightEngine.lightmap() != null;
    }

    /**
     * Texture units: 0 holds the sprite, 1 the lightmap, 2 the bounce map, 3 the sprite's shape
     * texture; the active unit is set back to 0 after binding so the batch keeps drawing from unit
     * 0. The light textures are bound only when lit.
     */
    private static void configureObjectShader(boolean debug) {
        ShaderProgram s = Graphics.objectLightShader;
        boolean lit = lit();
        float[] cap = capColor();
        float[] bounce = LightEngine.bounceGain();
        s.setUniformi("u_light", 1);
        s.setUniformi("u_bounce", 2);
        s.setUniformf("u_lightShift", LightEngine.shiftX(),
                LightEngine.shiftY());
        s.setUniformf("u_screen", Graphics.VIRTUAL_WIDTH,
                Graphics.VIRTUAL_HEIGHT);
        s.setUniformf("u_lit", lit ? 1f : 0f);
        s.setUniformf("u_ambient", AMB_R, AMB_G, AMB_B);
        s.setUniformf("u_bounceGain", bounce[0], bounce[1], bounce[2]);
        s.setUniformf("u_capColor", cap[0], cap[1], cap[2]);
        s.setUniformf("u_structFloor", STRUCT_FLOOR);
        s.setUniform1fv("u_curveF", LightEngine.levelCurve(), 0, 8);
        s.setUniformf("u_actorPixel", LightTuning.actorPixel);
        s.setUniformf("u_wallSoft", LightTuning.wallSoft);
        s.setUniformf("u_debug", debug ? 1f : 0f);

        s.setUniformf("u_cueColor", CUE_R, CUE_G, CUE_B);
        s.setUniformi("u_shape", 3);
        s.setUniformf("u_shapeLight", SHAPE_LIFT, SHAPE_EDGE, 1f / 8f);
        // Forgets the cached unit-3 texture so the next useShape call binds one again for this
        // program.
        boundShape = null;
        Graphics.setEdgeUniforms(s);

        // Sets the baseline body value and records it in sentBody so routeSprite flushes only when
        // a sprite needs a different value.
        sentBody = Graphics.cuesEnabled ? PERSON_BODY : 0f;
        s.setUniformf("u_dangerBody", sentBody);
        if (lit) {
            LightEngine.lightmap().bind(1);
            LightEngine.bounce().bind(2);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
    }

    /**
     * Returns true only on the first call per frame that finds a light state with a grid while
     * active; later calls in the frame return false because frame is set. Danger timers therefore
     * advance once per frame. The scissor box keeps the top playAreaH virtual rows; GL counts y
     * from the bottom, so with FBO_H 960, playAreaH 200 and scale 4 the box runs from y 160 with
     * height 800.
     */
    static boolean levelPainted() {
        if (frame != null || !active) return false;
        LightBridge.LightState s = LightBridge.read();
        if (s == null || s.grid == null) return false;
        frame = s;
        updateDanger(s);
        setBand(OBJECTS);
        // Flushes before enabling the scissor so sprites already queued are not clipped to the
        // play area.
        Graphics.batch.flush();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        int sc = Graphics.RENDER_SCALE;
        Gdx.gl.glScissor(0, Graphics.FBO_H - Graphics.playAreaH * sc,
                Graphics.FBO_W, Graphics.playAreaH * sc);
        drawObjects(s);
        Graphics.batch.flush();
        drawUnlitPeople(s);
        return true;
    }

    /**
     * Draws people from the interactables table (row 0 rows, row 1 columns, row 3 kinds) into
     * ACTORS with a packed player-class colour, only when cues and lighting are both on. Each
     * person gets its own scissor so a wall in the row below hides their lower part.
     */
    private static void drawUnlitPeople(LightBridge.LightState s) {
        byte[][] it = s.interactables;
        if (!Graphics.cuesEnabled || !lit()
                || Graphics.objectLightShader == null
                || it == null || it.length < 4 || it[0] == null) return;
        // Bounded by both the reported count and the array length, so a stale count cannot index
        // past the arrays.
        int n = Math.min(LightBridge.interactableCount(), it[0].length);
        // Screen offset that puts the camera position at the centre of the play area; cell (r, c)
        // starts at (c*TILE + ox, r*TILE + oy).
        int ox = Graphics.VIRTUAL_WIDTH / 2 - s.camX;
        int oy = Graphics.playAreaH / 2 - s.camY;
        int sc = 4;
        boolean bound = false;
        for (int i = 0; i < n; i++) {
            int r = it[0][i];
            int c = it[1][i];
            int kind = it[3][i];
            // Skips people outside the grid and those on cells whose value is not exactly 0.
            if (r < 0 || r >= s.rows || c < 0 || c >= s.cols) continue;
            if (s.grid[r][c] != 0) continue;
            int sid;
            if (kind == 18) {
                sid = PATIENT_UNSAVED;
            } else if (kind == 19) {
                sid = CHILD_UNSAVED;
            } else {
                sid = LightBridge.npcSpriteId(kind);
            }
            short[] a = LightBridge.spriteAttr(sid);
            Object img = LightBridge.spriteImage(sid);
            if (a == null || !(img instanceof Image)) continue;
            int cellX = c * Graphics.TILE + ox, cellY = r * Graphics.TILE + oy;
            // a[4] and a[5] are the sprite's anchor, a[2] and a[3] its size and a[0], a[1] its
            // source origin; sprites entirely outside the play area are culled.
            int dx = cellX - a[4], dy = cellY - a[5];
            if (dx + a[2] <= 0 || dx >= Graphics.VIRTUAL_WIDTH
                    || dy + a[3] <= 0 || dy >= Graphics.playAreaH) continue;
            // Clip the person at the top edge of a wall standing in the row below.
            int bot = Graphics.playAreaH;
            // Clip line is the top of the wall sprite below: (r+1)*TILE + oy - anchor. With a
            // 16-pixel tile, r 2, oy 0 and anchor 20, bot is 28.
            if (r + 1 < s.rows && s.grid[r + 1][c] < 0) {
                short[] wa = LightBridge.spriteAttr(tileSid[-s.grid[r + 1][c]]);
                if (wa != null) bot = Math.min(bot, (r + 1) * Graphics.TILE + oy - wa[5]);
            }
            // A clip line at or above the top means nothing of the person shows.
            if (bot <= 0) continue;
            // Switches band lazily, so a frame with nobody to draw stays on OBJECTS.
            if (!bound) {
                setBand(ACTORS);
                bound = true;
            }
            // The scissor applies when queued sprites are drawn, so the previous person is flushed
            // before the box changes; bot is in virtual pixels and scaled by sc.
            Graphics.batch.flush();
            Gdx.gl.glScissor(0, Graphics.FBO_H - bot * sc,
                    Graphics.FBO_W, bot * sc);
            // Samples light at the person's cell origin, using the player class and flat
            // orientation.
            Graphics.batch.setPackedColor(pack(cellX, cellY,
                    CLS_PLAYER, FLAT));
            useShape((Image) img);
            Texture up = Graphics.upscaledSheet((Image) img);
            if (up != null) {
                Graphics.batch.draw(up, dx, dy, a[2], a[3],
                        a[0] * sc, a[1] * sc, a[2] * sc, a[3] * sc,
                        false, true);
            } else {
                Graphics.batch.draw(((Image) img).texture(), dx, dy,
                        a[2], a[3], a[0], a[1], a[2], a[3], false, true);
            }
        }
        // Flushes the last person under its own box, then resets the colour and restores the full
        // play-area scissor so later sprites are not clipped to that person.
        if (bound) {
            Graphics.batch.flush();
            Graphics.batch.setPackedColor(WHITE);
            Gdx.gl.glScissor(0, Graphics.FBO_H - Graphics.playAreaH * sc,
                    Graphics.FBO_W, Graphics.playAreaH * sc);
        }
    }

    /**
     * Sprite id per structure code, indexed by -code for codes -1..-128; slot 0 is unused.
     */
    private static int tileSid[];

    /**
     * Walks the grid row by row from the top, so structures in lower rows overlap those above.
     * Non-negative cells are open and skipped; negative codes are structures. Side doors, walls
     * above side doors and walls left of front doors are split so each part samples light from the
     * proper side; every other structure is drawn whole. Without the object shader no split
     * happens and colours are WHITE. Also used by the debug composite pass.
     */
    private static void drawObjects(LightBridge.LightState s) {
        if (tileSid == null) {
            tileSid = new int[129];
            // Fills every code from -128 to -1 once, on first use.
            for (int code = -128; code < 0; code++) {
                tileSid[-code] = LightBridge.tileSpriteId(code);
            }
        }
        final boolean hasShader = Graphics.objectLightShader != null;
        int ox = Graphics.VIRTUAL_WIDTH / 2 - s.camX;
        int oy = Graphics.playAreaH / 2 - s.camY;
        for (int r = 0; r < s.rows; r++) {
            for (int c = 0; c < s.cols; c++) {
                int code = s.grid[r][c];
                if (code >= 0) {
                    continue;
                }
                int sid = tileSid[-code];
                short[] a = LightBridge.spriteAttr(sid);
                Object img = LightBridge.spriteImage(sid);
                if (a == null || !(img instanceof Image)) continue;
                // Screen position of the sprite's top-left: cell origin minus the anchor.
                int dx = c * Graphics.TILE + ox - a[4], dy = r * Graphics.TILE + oy - a[5];
                if (dx + a[2] <= 0 || dx >= Graphics.VIRTUAL_WIDTH
                        || dy + a[3] <= 0 || dy >= Graphics.playAreaH) {
                    continue;
                }
                // Side doors: each half is lit from the cell on its own side.
                if (hasShader && isSideDoor(code)) {
                    // The sprite splits at its anchor x: the left part samples the cell to the
                    // west, the right part the cell to the east, both marked ALONG_Y.
                    int py = r * Graphics.TILE + oy;
                    int hw = a[4];
                    Graphics.batch.setPackedColor(pack((c - 1) * Graphics.TILE + ox, py,
                            CLS_PROP, ALONG_Y));
                    drawTile((Image) img, dx, dy, hw, a[3],
                            a[0], a[1], hw, a[3]);
                    Graphics.batch.setPackedColor(pack((c + 1) * Graphics.TILE + ox, py,
                            CLS_PROP, ALONG_Y));
                    drawTile((Image) img, dx + hw, dy, a[2] - hw, a[3],
                            a[0] + hw, a[1], a[2] - hw, a[3]);
                    // Cues are drawn right after their tile so the marks sit over this door and
                    // under tiles drawn later.
                    cue(s, sid, dx, dy, r, c);
                    flushCues();
                    continue;
                }
                // A wall above a side door: its left part up to the anchor samples the cell west
                // of the door; the rest uses the wall's own sample. This branch queues no cues.
                if (hasShader && isWallPiece(code) && r + 1 < s.rows
                        && isSideDoor(s.grid[r + 1][c])) {
                    int hw = a[4];
                    Graphics.batch.setPackedColor(pack((c - 1) * Graphics.TILE + ox,
                            (r + 1) * Graphics.TILE + oy, CLS_WALL, FLAT));
                    drawTile((Image) img, dx, dy, hw, a[3],
                            a[0], a[1], hw, a[3]);
                    Graphics.batch.setPackedColor(tileBits(s, r, c));
                    drawTile((Image) img, dx + hw, dy, a[2] - hw, a[3],
                            a[0] + hw, a[1], a[2] - hw, a[3]);
                    continue;
                }
                // A wall left of a front door: the part overlapping the door top
                // is lit from the cell above the door.
                short[] fa = hasShader && isWallPiece(code) && c + 1 < s.cols
                        && isFrontDoor(s.grid[r][c + 1])
                        ? LightBridge.spriteAttr(tileSid[-s.grid[r][c + 1]])
                        : null;
                // fx is the x inside the wall sprite where the door sprite begins (the next cell's
                // origin, a[4] + TILE, minus the door's anchor); fh is how far the wall reaches
                // above the door top. With a[4] 0, TILE 16 and fa[4] 4, fx is 12; with a[5] 24 and
                // fa[5] 16, fh is 8.
                int fx = fa == null ? 0 : a[4] + Graphics.TILE - fa[4];
                int fh = fa == null ? 0 : a[5] - fa[5];
                // Splits only when both cuts fall strictly inside the sprite; otherwise the wall
                // is drawn whole below. Three pieces: the top-right block from the cell above the
                // door, then the left strip and the bottom-right block from the wall's own sample.
                if (fa != null && fx > 0 && fx < a[2]
                        && fh > 0 && fh < a[3]) {
                    Graphics.batch.setPackedColor(pack((c + 1) * Graphics.TILE + ox,
                            (r - 1) * Graphics.TILE + oy, CLS_WALL, FLAT));
                    drawTile((Image) img, dx + fx, dy, a[2] - fx, fh,
                            a[0] + fx, a[1], a[2] - fx, fh);
                    Graphics.batch.setPackedColor(tileBits(s, r, c));
                    drawTile((Image) img, dx, dy, fx, a[3],
                            a[0], a[1], fx, a[3]);
                    drawTile((Image) img, dx + fx, dy + fh, a[2] - fx, a[3] - fh,
                            a[0] + fx, a[1] + fh, a[2] - fx, a[3] - fh);
                    continue;
                }
                // Plain case: one draw, and cues only under the object shader because their alpha
                // needs lighting.
                Graphics.batch.setPackedColor(hasShader ? tileBits(s, r, c) : WHITE);
                drawTile((Image) img, dx, dy, a[2], a[3], a[0], a[1],
                        a[2], a[3]);
                if (hasShader) {
                    cue(s, sid, dx, dy, r, c);
                    flushCues();
                }
            }
        }
        // Leaves the batch on white so the sprites drawn next are not read as packed light data.
        Graphics.batch.setPackedColor(WHITE);
    }

    /**
     * Binds the image's shape texture first, since useShape may flush. The upscaled sheet is
     * addressed in scaled pixels, so the source rectangle is multiplied by SCALE; the destination
     * size stays the same on both paths.
     */
    private static void drawTile(Image img, int dx, int dy, int w, int h,
                                 int sx, int sy, int sw, int sh) {
        useShape(img);
        Texture up = Graphics.upscaledSheet(img);
        if (up != null) {
            int sc = SpriteUpscaler.SCALE;
            Graphics.batch.draw(up, dx, dy, w, h,
                    sx * sc, sy * sc, sw * sc, sh * sc, false, true);
        } else {
            Graphics.batch.draw(img.texture(), dx, dy, w, h,
                    sx, sy, sw, sh, false, true);
        }
    }

    /**
     * Called before a sprite is drawn to choose its band and, under the object shader, its packed
     * colour. With no frame or an unknown sprite it goes to ACTORS; decal ids go to DECAL. The
     * anchor point (px, py) is mapped to a grid cell after an 8-pixel shift; floorDiv, unlike
     * division, gives negative indices left of or above the grid, so those stay outside it.
     */
    static void routeSprite(Image img, int drawX, int drawY,
                            int srcX, int srcY, int w, int h) {
        LightBridge.LightState s = frame;
        int id = s == null ? -1 : LightBridge.spriteAt(img, srcX, srcY, w, h);
        short[] a = id < 0 ? null : LightBridge.spriteAttr(id);
        if (a == null) {
            setBand(ACTORS);
            return;
        }
        if (isDecal(id)) {
            setBand(DECAL);
            return;
        }
        boolean hasShader = Graphics.objectLightShader != null;
        int px = drawX + a[0] + a[4];
        int py = drawY + a[1] + a[5];
        int ox = Graphics.VIRTUAL_WIDTH / 2 - s.camX;
        int oy = Graphics.playAreaH / 2 - s.camY;
        int col = Math.floorDiv(px - ox + 8, Graphics.TILE);
        int row = Math.floorDiv(py - oy + 8, Graphics.TILE);
        boolean inGrid = row >= 0 && row < s.rows
                && col >= 0 && col < s.cols;
        // Tile sprites drawn by the game go to OVERHANG. Side doors get an all-zero colour, since
        // drawObjects already drew them lit half by half; other structure cells get their usual
        // sample and cues. Open or off-grid cells keep the current colour.
        if (LightBridge.isTileSprite(id)) {
            setBand(OVERHANG);
            if (hasShader && inGrid && isSideDoor(s.grid[row][col])) {
                Graphics.batch.setColor(0f, 0f, 0f, 0f);
            } else if (hasShader && inGrid && s.grid[row][col] < 0) {
                Graphics.batch.setPackedColor(tileBits(s, row, col));
                cue(s, id, drawX + a[0], drawY + a[1], row, col);
            }
            return;
        }
        setBand(ACTORS);
        if (hasShader && inGrid) {
            cue(s, id, drawX + a[0], drawY + a[1], row, col);
        }
        // Actors get CLS_ACTOR unless they are the player or stand on an interactable's cell. The
        // player test takes the sprite centre within 8 pixels of playerX and from 18 above to 6
        // below playerY; the long cast stops cx - playerX from overflowing when playerX is
        // Integer.MIN_VALUE.
        if (hasShader) {
            int cls = CLS_ACTOR;
            int cx = drawX + srcX + w / 2;
            int cy = drawY + srcY + h / 2;
            boolean player = Math.abs((long) cx - playerX) <= 8
                    && cy >= playerY - 18 && cy <= playerY + 6;
            if (player || (inGrid && personAt(s, row, col))) {
                cls = CLS_PLAYER;
                // With progress 0.5 and pulse 0, warn is 0.5 × 0.55 = 0.275, so at full
                // dangerAmount the player's body is 0.35 × 0.275 ≈ 0.096; at dangerAmount 0 it
                // stays 0.35. Other people use PERSON_BODY.
                float warn = (1f - dangerProgress) * (1f - DANGER_PULSE * (1f - dangerPulse));
                float body = !Graphics.cuesEnabled ? 0f
                        : player ? DANGER_BODY * (1f + dangerAmount
                        * (warn - 1f)) : PERSON_BODY;
                // The uniform applies to everything still queued, so the batch is flushed first.
                // sentBody caches the last value sent to avoid needless flushes.
                if (body != sentBody) {
                    Graphics.batch.flush();
                    Graphics.objectLightShader.setUniformf("u_dangerBody",
                            body);
                    sentBody = body;
                }
            }
            // Light is sampled at the sprite's anchor point.
            Graphics.batch.setPackedColor(pack(px, py, cls, FLAT));
        }
    }

    /**
     * Up to MAX_PENDING queued cue rectangles, four ints each (x, y, width, height) in cueRect.
     * All share the single colour in cueBits.
     */
    private static int cuesPending;

    private static float cueBits;

    private static final int[] cueRect = new int[16];

    /**
     * Scans CUES for entries matching the sprite; alpha is worked out once, from the first match's
     * kind, and a zero result drops every mark for this sprite. Each match queues its rectangle
     * offset from the draw position, until the queue is full. Needs a known player row.
     */
    private static void cue(LightBridge.LightState s,
                            int sid, int dx, int dy, int row, int col) {
        if (!Graphics.cuesEnabled || !lit()) return;
        if (s.playerRow < 0) return;
        float alpha = -1f;
        for (int i = 0; i < CUES.length && cuesPending < MAX_PENDING; i += 6) {
            if (CUES[i] != sid) continue;
            if (alpha < 0f) {
                alpha = cueAlpha(s, row, col, CUES[i + 5]);
                if (alpha <= 0f) return;
                // Colour is fixed; the alpha byte is alpha scaled by 254.
                cueBits = Color.toFloatBits(0, 0, 192,
                        (int) (alpha * 254f));
            }
            int k = cuesPending++ * 4;
            cueRect[k] = dx + CUES[i + 1];
            cueRect[k + 1] = dy + CUES[i + 2];
            cueRect[k + 2] = CUES[i + 3];
            cueRect[k + 3] = CUES[i + 4];
        }
    }

    /**
     * Returns 0 outside a circular range in cells or without line of sight; for embers, dr 5 and
     * dc 5 give 50 > 49, so 0. Otherwise the amount fades as the cell gets brighter: a handle at
     * level 0 gives 0.6, at level 7 gives 0.6 × 0.25 = 0.15.
     */
    private static float cueAlpha(LightBridge.LightState s,
                                  int row, int col, int kind) {
        int code = s.grid[row][col];
        float range = kind == EMBER ? EMBER_RANGE : HANDLE_RANGE;
        int dr = row - s.playerRow, dc = col - s.playerCol;
        if (dr * dr + dc * dc > range * range) return 0f;
        if (!sees(s, row, col)) return 0f;
        // Blocked cells take the brightest light level of their open neighbours.
        int level = code;
        if (level < 0) {
            level = 0;
            // k takes 0, 2, 4 for east, west and north from the table, then 6 for south.
            for (int k = 0; k < EAST_WEST_NORTH.length + 2; k += 2) {
                int nr = row + (k < 6 ? EAST_WEST_NORTH[k] : 1);
                int nc = col + (k < 6 ? EAST_WEST_NORTH[k + 1] : 0);
                if (open(s, nr, nc)) level = Math.max(level, s.grid[nr][nc]);
            }
        }
        float amt = HANDLE_LEVEL;
        // Each cell gets a phase offset of ((row*31 + col*17) & 15)/16, so neighbours flicker out
        // of step: cell (1,1) gets 0 and cell (0,1) gets 1/16. The amount swings between EMBER_MIN
        // and 1 once per EMBER_PERIOD.
        if (kind == EMBER) {
            float phase = cueTime / EMBER_PERIOD
                    + ((row * 31 + col * 17) & 15) / 16f;
            amt = EMBER_MIN + (1f - EMBER_MIN)
                    * (0.5f + 0.5f * (float) Math.sin(
                    phase * 2.0 * Math.PI));
        }
        return amt * (1f - (1f - CUE_LIT) * Math.min(level, 7) / 7f);
    }

    /**
     * Draws the queued rectangles with the white texture in cueBits and empties the queue; callers
     * draw it right after the tile that queued the marks.
     */
    static void flushCues() {
        if (cuesPending == 0) return;
        Graphics.batch.setPackedColor(cueBits);
        for (int k = 0; k < cuesPending * 4; k += 4) {
            Graphics.batch.draw(Graphics.white, cueRect[k], cueRect[k + 1],
                    cueRect[k + 2], cueRect[k + 3]);
        }
        cuesPending = 0;
    }

    // Bresenham line from the player to the cell; blocked by codes -1..-19.
    private static boolean sees(LightBridge.LightState s, int row, int col) {
        // Each step moves the column, the row or both, keeping err in balance so the path follows
        // the straight line. The start cell is never tested, and the target returns true before
        // its own code is checked; every cell between them lies within the rectangle spanned by
        // the two.
        int r = s.playerRow, c = s.playerCol;
        int dr = Math.abs(row - r), dc = Math.abs(col - c);
        int sr = r < row ? 1 : -1, sc = c < col ? 1 : -1;
        int err = dc - dr;
        while (true) {
            if (r == row && c == col) return true;
            int e2 = 2 * err;
            if (e2 > -dr) {
                err -= dr;
                c += sc;
            }
            if (e2 < dc) {
                err += dc;
                r += sr;
            }
            if (r == row && c == col) return true;
            // Blocks on any intermediate cell with a code from -19 to -1.
            if (!(s.grid[r][c] > -1 || s.grid[r][c] < -19)) return false;
        }
    }

    private static boolean isDecal(int id) {
        return id == 45 || id == 30 || id == 82 || id == 83
                || id == 86 || id == 98;
    }

    private static boolean isFrontDoor(int code) {
        return code == -12 || code == -14 || code == -16 || code == -100;
    }

    private static boolean isSideDoor(int code) {
        return code == -13 || code == -15 || code == -17 || code == -101;
    }

    private static boolean isWallPiece(int code) {
        return (code <= -1 && code >= -6) || code == -40;
    }

    /**
     * True for an in-grid cell with a non-negative value.
     */
    private static boolean open(LightBridge.LightState s, int r, int c) {
        return r >= 0 && r < s.rows && c >= 0 && c < s.cols
                && s.grid[r][c] >= 0;
    }

    /**
     * Out-parameters written by firstOpen, brightestOpen and pick; valid only when those return
     * true, and tileBits reads them immediately after.
     */
    private static int selR, selC;

    /**
     * dirs holds (row, col) offset pairs in priority order; the first open one wins.
     */
    private static boolean firstOpen(LightBridge.LightState s, int r, int c,
                                     int[] dirs) {
        for (int i = 0; i < dirs.length; i += 2) {
            if (open(s, r + dirs[i], c + dirs[i + 1])) {
                selR = r + dirs[i];
                selC = c + dirs[i + 1];
                return true;
            }
        }
        return false;
    }

    /**
     * Highest value wins; on a tie the earlier direction stays because the test is strict. With
     * EAST_WEST, east 3 and west 5, west is chosen.
     */
    private static boolean brightestOpen(LightBridge.LightState s, int r, int c,
                                         int[] dirs) {
        int best = -1;
        for (int i = 0; i < dirs.length; i += 2) {
            int nr = r + dirs[i], nc = c + dirs[i + 1];
            if (open(s, nr, nc) && s.grid[nr][nc] > best) {
                best = s.grid[nr][nc];
                selR = nr;
                selC = nc;
            }
        }
        return best >= 0;
    }

    /**
     * Chooses which cell a structure samples light from, plus its class and orientation. Walls -2,
     * -3 and -5 sample the cell below when it holds a code under -19 other than -40, without
     * checking whether it is open; otherwise they try south (open, or codes -7..-11 and -19), then
     * east. Wall -40 samples itself. Other wall pieces try east, south, then south-east. Codes
     * under -19 not matched above sample themselves as CLS_LOW.
     */
    private static float tileBits(LightBridge.LightState s, int r, int c) {
        int code = s.grid[r][c];
        int cls;
        boolean found;
        if (isWallPiece(code)) {
            cls = CLS_WALL;
            if (code == -2 || code == -3 || code == -5) {
                if (r + 1 < s.rows && s.grid[r + 1][c] < -19
                        && s.grid[r + 1][c] != -40) {
                    return pack(c * Graphics.TILE + Graphics.VIRTUAL_WIDTH / 2 - s.camX,
                            (r + 1) * Graphics.TILE + Graphics.playAreaH / 2 - s.camY,
                            cls, ALONG_X);
                }
                int south = r + 1 < s.rows ? s.grid[r + 1][c] : 0;
                found = (open(s, r + 1, c) && pick(r + 1, c))
                        || ((south <= -7 && south >= -11) || south == -19)
                        && pick(r + 1, c)
                        || (open(s, r, c + 1) && pick(r, c + 1));
            } else if (code == -40) {
                found = false;
            } else {
                found = firstOpen(s, r, c, EAST_THEN_SOUTH)
                        || (open(s, r + 1, c + 1) && pick(r + 1, c + 1));
            }
        } else if (code == -103 || code == -105) {
            cls = CLS_WALL;
            found = firstOpen(s, r, c, SOUTH_THEN_NORTH);
        } else if (code == -104 || code == -106) {
            cls = CLS_WALL;
            found = brightestOpen(s, r, c, EAST_WEST);
        } else if (code == -12 || code == -14 || code == -16 || code == -100) {
            cls = CLS_PROP;
            found = firstOpen(s, r, c, SOUTH_THEN_NORTH);
        } else if (code == -13 || code == -15 || code == -17 || code == -101) {
            cls = CLS_PROP;
            found = brightestOpen(s, r, c, EAST_WEST);
        } else if (code < -19) {
            cls = CLS_LOW;
            return pack(c * Graphics.TILE + Graphics.VIRTUAL_WIDTH / 2 - s.camX,
                    r * Graphics.TILE + Graphics.playAreaH / 2 - s.camY,
                    cls, ALONG_BOTH);
        } else {
            cls = CLS_PROP;
            found = open(s, r + 1, c) ? pick(r + 1, c)
                    : brightestOpen(s, r, c, EAST_WEST_NORTH);
        }
        // Falls back to the cell itself. A vertical neighbour gives ALONG_X and a horizontal one
        // ALONG_Y; a diagonal or the cell itself gives FLAT. East (r, c+1) gives ALONG_Y.
        int tr = found ? selR : r;
        int tc = found ? selC : c;
        int along = tr != r && tc == c ? ALONG_X
                : tc != c && tr == r ? ALONG_Y : FLAT;
        return pack(tc * Graphics.TILE + Graphics.VIRTUAL_WIDTH / 2 - s.camX,
                tr * Graphics.TILE + Graphics.playAreaH / 2 - s.camY, cls, along);
    }

    /**
     * Always returns true, so it can record a cell inside a condition chain.
     */
    private static boolean pick(int r, int c) {
        selR = r;
        selC = c;
        return true;
    }

    // Packs the light sample position, class and orientation into the vertex colour:
    // R/G hold the low bytes of x/y, B holds class, the high bits of x/y and "along".
    private static float pack(int sx, int sy, int cls, int along) {
        // Clamps to the virtual screen so the sample stays on screen. For class 5, x 300, y 20 and
        // FLAT: red 44, green 20, blue (40 + 2 + 0) × 4 + 2 = 170.
        int qx = Math.max(0, Math.min(Graphics.VIRTUAL_WIDTH - 1, sx));
        int qy = Math.max(0, Math.min(Graphics.VIRTUAL_HEIGHT - 1, sy));
        return Color.toFloatBits(qx & 0xFF, qy & 0xFF,
                (cls * 8 + ((qx >> 8) * 2 + (qy >> 8))) * 4 + along, 255);
    }

    /**
     * (row, col) offset pairs, read two at a time in priority order.
     */
    private static final int[] EAST_THEN_SOUTH =
            {0, 1, 1, 0};
    private static final int[] SOUTH_THEN_NORTH =
            {1, 0, -1, 0};
    private static final int[] EAST_WEST = {0, 1, 0, -1};
    private static final int[] EAST_WEST_NORTH =
            {0, 1, 0, -1, -1, 0};

    /**
     * Class ids stored in the packed blue byte; pack keeps that byte within 255 only for classes
     * up to 7.
     */
    private static final int CLS_WALL = 1;
    private static final int CLS_PROP = 2;
    private static final int CLS_ACTOR = 3;
    private static final int CLS_LOW = 4;
    private static final int CLS_PLAYER = 5;

    /**
     * DANGER_FADE is how much dangerAmount changes per second, so a full ramp takes a sixth of a
     * second. The BPM pair sets the pulse rate across danger progress.
     */
    private static final float DANGER_FADE = 6f;
    private static final float DANGER_BPM_MIN = 70f;
    private static final float DANGER_BPM_MAX = 130f;
    private static final float DANGER_BODY = 0.35f;
    private static final float DANGER_PULSE = 0.45f;
    private static final float PERSON_BODY = 0.10f;

    /**
     * Vignette peak alpha, from no progress to full progress.
     */
    private static final float DANGER_VIGNETTE_MIN = 0.30f;
    private static final float DANGER_VIGNETTE_MAX = 0.65f;
    private static final int VIGNETTE_SIZE = 64;

    /**
     * Sent together as u_shapeLight, with 1/8 as the third value.
     */
    private static final float SHAPE_LIFT = 0.60f;
    private static final float SHAPE_EDGE = 0.50f;
    private static final float SHAPE_EDGE_WIDTH = 2f;

    /**
     * Fixed sprite ids used in drawUnlitPeople for kinds 18 and 19.
     */
    private static final int PATIENT_UNSAVED = 60;
    private static final int CHILD_UNSAVED = 79;

    private static final float CUE_R = 0.46f;
    private static final float CUE_G = 0.39f;
    private static final float CUE_B = 0.7f;

    private static final int EMBER = 0;
    private static final int HANDLE = 1;

    // Per entry: sprite id, x offset, y offset, width, height, kind.
    private static final int[] CUES = {
            92, 3, 6, 2, 2, EMBER,
            91, 0, 2, 1, 3, EMBER,
            50, 3, 4, 2, 2, EMBER,
            57, 10, 4, 2, 2, EMBER,
            48, 8, 14, 1, 4, EMBER,
            54, 8, 10, 1, 5, EMBER,
            1, 16, 13, 3, 1, HANDLE,
            42, 9, 12, 1, 2, HANDLE,
            13, 6, 15, 2, 1, HANDLE,
            13, 11, 15, 2, 1, HANDLE,
    };
    /**
     * Times are in seconds because cueTime advances by frame delta; ranges are in grid cells.
     */
    private static final float EMBER_PERIOD = 2.4f;
    private static final float EMBER_MIN = 0.25f;
    private static final float CUE_LIT = 0.25f;
    private static final float HANDLE_LEVEL = 0.6f;
    private static final float EMBER_RANGE = 7f;
    private static final float HANDLE_RANGE = 2.5f;
    private static final int MAX_PENDING = 4;

    /**
     * Integer.MIN_VALUE means there is no player position this frame.
     */
    private static int playerX = Integer.MIN_VALUE;
    private static int playerY;
    private static Texture vignette;
    private static float dangerAmount;
    private static float dangerProgress;
    private static float dangerPhase;
    private static float dangerPulse;
    private static float cueTime;
    private static float sentBody;
    /**
     * boundShape is the texture last bound to unit 3; flatShape is the 1-pixel fallback.
     */
    private static Texture boundShape, flatShape;

    /**
     * Only matters in a per-sprite band with the object shader. Unlit drawing, or an image with no
     * shape texture, uses the 1×1 flatShape. Binds only on change, flushing first so sprites
     * already queued keep the texture they were drawn with.
     */
    static void useShape(Image img) {
        if (!active || !PER_SPRITE[current]
                || Graphics.objectLightShader == null) return;
        Texture t = lit() ? img.shapeTexture() : null;
        if (t == null) {
            if (flatShape == null) {
                Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pm.setBlending(Pixmap.Blending.None);
                pm.drawPixel(0, 0, 0x8080FF00);
                flatShape = new Texture(pm);
                pm.dispose();
            }
            t = flatShape;
        }
        if (t == boundShape) return;
        Graphics.batch.flush();
        t.bind(3);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        boundShape = t;
    }

    /**
     * True if any of the first n interactables stands on the cell.
     */
    private static boolean personAt(LightBridge.LightState s, int row, int col) {
        byte[][] it = s.interactables;
        if (it == null || it.length < 4 || it[0] == null) return false;
        int n = Math.min(LightBridge.interactableCount(), it[0].length);
        for (int i = n - 1; i >= 0; i--) {
            if (it[0][i] == row && it[1][i] == col) return true;
        }
        return false;
    }

    /**
     * cueTime wraps at 16 periods, a whole number of flicker cycles, so the ember sine and the
     * sixteenth offsets stay continuous. dangerProgress keeps the last positive target, so the
     * effect fades out at its last strength. At progress 0.5 the pulse runs at 100 beats per
     * minute, advancing the phase by dt × 100/60.
     */
    private static void updateDanger(LightBridge.LightState s) {
        float dt = Gdx.graphics.getDeltaTime();
        cueTime = (cueTime + dt) % (EMBER_PERIOD * 16);
        boolean on = Graphics.cuesEnabled && lit();
        float target = on ? LightBridge.darknessProgress() : 0f;
        if (target > 0f) dangerProgress = target;
        float fade = DANGER_FADE * dt;
        dangerAmount = target > 0f
                ? Math.min(1f, dangerAmount + fade)
                : Math.max(0f, dangerAmount - fade);
        float bpm = DANGER_BPM_MIN
                + (DANGER_BPM_MAX - DANGER_BPM_MIN) * dangerProgress;
        dangerPhase = (dangerPhase + dt * bpm / 60f) % 1f;
        dangerPulse = 0.5f
                + 0.5f * (float) Math.sin(dangerPhase * 2.0 * Math.PI);
        // Player position in screen space, for routeSprite's player test.
        int[] p = on ? LightBridge.actor(0) : null;
        if (p == null) {
            playerX = Integer.MIN_VALUE;
        } else {
            playerX = p[0] + Graphics.VIRTUAL_WIDTH / 2 - s.camX;
            playerY = p[1] + Graphics.playAreaH / 2 - s.camY;
        }
    }

    /**
     * Builds a 64×64 mask once: d is the cube-norm distance from the centre, 0 there and 1 at edge
     * midpoints, eased from 0.45 to 1. The pixel value goes into the lowest byte of an RGBA8888
     * pixel, which is alpha, so the mask is black with alpha rising toward the corners. It begins
     * and ends the batch itself, so it must run while the batch is not drawing.
     */
    private static void drawVignette() {
        if (vignette == null) {
            final int SIZE = VIGNETTE_SIZE;
            Pixmap pm = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
            pm.setBlending(Pixmap.Blending.None);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    double dx = Math.abs((x + 0.5) / SIZE * 2.0 - 1.0);
                    double dy = Math.abs((y + 0.5) / SIZE * 2.0 - 1.0);
                    double d = Math.cbrt(dx * dx * dx + dy * dy * dy);
                    double t = Math.max(0.0,
                            Math.min(1.0, (d - 0.45) / 0.55));
                    double f = t * t * (3.0 - 2.0 * t);
                    pm.drawPixel(x, y, (int) Math.round(f * 255.0));
                }
            }
            vignette = new Texture(pm);
            vignette.setFilter(Texture.TextureFilter.Linear,
                    Texture.TextureFilter.Linear);
            pm.dispose();
        }
        // Final alpha is dangerAmount × peak × 0.8..1.0, with the peak between 0.30 and 0.65 as
        // progress rises.
        float max = DANGER_VIGNETTE_MIN
                + (DANGER_VIGNETTE_MAX - DANGER_VIGNETTE_MIN)
                * dangerProgress;
        Graphics.batch.setShader(null);
        Graphics.batch.begin();
        Graphics.batch.setColor(1f, 1f, 1f,
                dangerAmount * max * (0.8f + 0.2f * dangerPulse));
        Graphics.batch.draw(vignette, 0, 0,
                Graphics.VIRTUAL_WIDTH, Graphics.playAreaH);
        Graphics.batch.setColor(Color.WHITE);
        Graphics.batch.end();
    }

    /**
     * Orientation codes held in the two low bits of the packed blue byte.
     */
    private static final int ALONG_BOTH = 0;
    private static final int ALONG_X = 1;
    private static final int FLAT = 2;
    private static final int ALONG_Y = 3;

    /**
     * Needs the bands to exist and a target. The debug pass also renders a second copy into
     * classifyFbo, created on first use.
     */
    static void composite(FrameBuffer target) {
        if (bands[FLOOR] == null || target == null) return;
        compositeInto(target, false);
        if (Graphics.sceneClassifyDebug) {
            if (classifyFbo == null) {
                classifyFbo = new FrameBuffer(
                        Pixmap.Format.RGBA8888, Graphics.FBO_W,
                        Graphics.FBO_H, false);
                classifyFbo.getColorBufferTexture().setFilter(
                        Texture.TextureFilter.Nearest,
                        Texture.TextureFilter.Nearest);
            }
            compositeInto(classifyFbo, true);
        }
    }

    private static FrameBuffer classifyFbo;

    /**
     * Null until a debug composite has run.
     */
    static FrameBuffer classify() {
        return classifyFbo;
    }

    /**
     * Clears the target to opaque black and draws each band over it full-screen with alpha
     * blending, in index order. Lit FLOOR and DECAL bands use the scene shader with light, bounce
     * and furniture on units 1 to 3. The vignette is drawn just before FX so effects sit on top.
     * In debug mode the OBJECTS band is replaced by a fresh drawObjects pass with the object
     * shader's debug flag set.
     */
    private static void compositeInto(FrameBuffer target, boolean debug) {
        ShaderProgram s = Graphics.sceneLightShader;
        boolean litBands = lit() && s != null;
        target.begin();
        Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
        Graphics.batch.setColor(Color.WHITE);
        Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA,
                GL20.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < BAND_COUNT; i++) {
            if (i == FX && !debug && dangerAmount > 0 && frame != null) {
                drawVignette();
            }
            if (debug && i == OBJECTS && frame != null
                    && Graphics.objectLightShader != null) {
                Graphics.batch.setShader(Graphics.objectLightShader);
                Graphics.batch.begin();
                configureObjectShader(true);
                drawObjects(frame);
                Graphics.batch.end();
                continue;
            }
            boolean lit = litBands && FLOOR_LIT[i];
            Graphics.batch.setShader(lit ? s : null);
            Graphics.batch.begin();
            if (lit) {
                float[] bounce = LightEngine.bounceGain();
                s.setUniformi("u_light", 1);
                s.setUniformi("u_bounce", 2);
                s.setUniformi("u_furniture", 3);
                s.setUniformf("u_view", Graphics.FBO_H, Graphics.RENDER_SCALE);
                s.setUniformf("u_screen", Graphics.VIRTUAL_WIDTH,
                        Graphics.VIRTUAL_HEIGHT);
                s.setUniformf("u_scroll", LightEngine.scrollX(),
                        LightEngine.scrollY());
                s.setUniformf("u_lightShift", LightEngine.shiftX(),
                        LightEngine.shiftY());
                s.setUniformf("u_mapTiles", LightEngine.mapCols(),
                        LightEngine.mapRows());
                s.setUniformf("u_ambient", AMB_R, AMB_G, AMB_B);
                Graphics.setEdgeUniforms(s);
                s.setUniformf("u_bounceGain", bounce[0], bounce[1], bounce[2]);
                s.setUniform1fv("u_curveF", LightEngine.levelCurve(), 0, 8);
                s.setUniformf("u_debug", debug ? 1f : 0f);
                LightEngine.lightmap().bind(1);
                LightEngine.bounce().bind(2);
                LightEngine.furniture().bind(3);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            }
            Texture t = bands[i].getColorBufferTexture();
            // Scales the whole band texture onto the virtual screen.
            Graphics.batch.draw(t, 0, 0,
                    Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT,
                    0, 0, t.getWidth(), t.getHeight(), false, false);
            Graphics.batch.end();
        }
        Graphics.batch.setShader(null);
        target.end();
    }

    /**
     * Frees the GPU objects and nulls the fields, so ensure and the lazy builders create them
     * again on next use.
     */
    static void dispose() {
        for (int b = 0; b < BAND_COUNT; b++) {
            if (bands[b] != null) {
                bands[b].dispose();
                bands[b] = null;
            }
        }
        if (vignette != null) {
            vignette.dispose();
            vignette = null;
        }
        if (flatShape != null) {
            flatShape.dispose();
            flatShape = null;
        }
        if (classifyFbo != null) {
            classifyFbo.dispose();
            classifyFbo = null;
        }
    }

    /**
     * Cache for capColor; stays null until a sample succeeds.
     */
    private static float[] capColor;
}
