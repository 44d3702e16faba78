package peltavo.menu;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

/** Reflection bridge into the game's level: lighting state, floor flattening and paused-scene repainting. */
public final class LightBridge {

    /** One coherent read of the current level for the overlay. */
    public static final class LightState {
        /**
         * The arrays are the level's own live arrays, not copies, so their contents can change
         * after the read.
         */
        public final byte[][] grid;
        public final int rows, cols;
        public final int camX, camY;   // the level's camera position
        public final int playH;        // usable viewport height in scene pixels
        /** The level's light/object table, one byte[] per attribute. */
        public final byte[][] entities;
        public final int entCount;
        /** Cell the player stands on, or {-1,-1} when no player is readable. */
        public final int playerRow, playerCol;
        /** The level's footprint table; null if not resolved. */
        public final byte[][][] footprints;
        /** The level's interactables table; null if absent. */
        public final byte[][] interactables;

        LightState(byte[][] grid, int rows, int cols, int camX, int camY, int playH,
                   byte[][] entities, int entCount, int playerRow, int playerCol,
                   byte[][][] footprints, byte[][] interactables) {
            this.grid = grid; this.rows = rows; this.cols = cols;
            this.camX = camX; this.camY = camY; this.playH = playH;
            this.entities = entities; this.entCount = entCount;
            this.playerRow = playerRow; this.playerCol = playerCol;
            this.footprints = footprints;
            this.interactables = interactables;
        }
    }

    /** Last grid cell the floor rebake ran for; rebake on change only, never per frame. */
    private static int prevPlayerRow = Integer.MIN_VALUE, prevPlayerCol = Integer.MIN_VALUE;

    /** Sprite id the engine draws for dark tiles. */
    private static final int DARK_TILE_SPRITE = 96;
    /** Fear limits above this mean darkness deals no damage. */
    private static final int NO_DARKNESS_DAMAGE = 60000;

    private LightBridge() { }

    /**
     * Resolved member handles. Every lookup is dynamic so a future obfuscation rename
     * degrades this overlay instead of linking away the game.
     */
    private static boolean ready, failed;

    private static Class<?> levelCls;
    private static Field fPausedScreen;      // static screen field in q : the paused screen
    private static Field fHealth;            // i.A : HUD health
    private static Field fHealthMax;         // i.z : maximum health bar
    private static Field fKeys;              // i.E : key count
    private static Field fSaved, fToSave;    // i.H / i.G : villagers saved / count to save
    private static Field fObjective;         // i.v : required objective sprite (-666 = none)
    private static Field fLampSprites, fMirrorSprites; // i.f / i.b : carried facing -> sprite
    private static Field fGrid;              // i.g : tile grid (rows x cols bytes)
    private static Field fCamera;            // i.g : camera int[2] = {x, y}
    private static Field fEntities;          // i.a : light/object table, one byte[] per field
    private static Field fBright;            // i.a : int[] floor sprite table
    private static Field fTileRenderer;      // static tile renderer of the level (owns the buffer)
    private static Field fTileBuffer;        // static Graphics buffer of the tile renderer
    private static Method mLevelRender;      // i.a(Graphics)       : full level draw
    private static Method mDrawTileLayer;    // c.a(Graphics,x,y,X,Y,boolean): re-stamp the tiles
    private static Method mGetCurrentScreen; // l.a() (static)      : current game screen or null
    private static Field fPlayH, fPlayer, fEnemy, fCharX, fCharY, fCharFacing, fCharCol, fCharRow, fCharH;
    private static Field fCreature, fBoss;
    private static Field fFootprints, fInter;
    private static Field fItems, fPlates, fCarried;
    private static Field fFearTime, fFearLimit;
    private static Field fInterCount;
    private static Method mNpcSpriteId;
    private static Field fLevelIndex, fTriggers;
    private static Method mTileSpriteId;
    private static Field fSpriteAttr, fSpriteImages;
    private static Class<?> resCls;
    private static Field fSpriteTable;
    private static Field fDirty;            // i.g   : rebake pending
    private static Field fBoxTop, fBoxLeft, fBoxBottom, fBoxRight; // i.I..L : rebake dirty box

    private static boolean floorResolved, floorFailed;

    /** Snapshot of the true brightness table and the array it was taken from. */
    private static int[] origBright, flattened;
    /** The dark sprite's original picture (sprite id 96). */
    private static short[] origDark;
    private static boolean floorApplied;

    /** Rebake passes still owed; each call to rebake() runs at most one. */
    private static int rebakesOwed;

    private static boolean resolveFloor() {
        if (floorResolved) return true;
        if (floorFailed || !available() || fBright == null) return false;
        try {
            resCls = Class.forName("b", false, GameJar.loader());
            for (Field f : resCls.getDeclaredFields()) {
                if (f.getType() == short[][].class) { f.setAccessible(true); fSpriteTable = f; break; }
            }
            // Rebake plumbing: the level's i.g rebake flag and its dirty-box bytes. Optional —
            // without them the sprite hide/restore still works, only the forced rebake is skipped.
            try {
                fDirty = field("g", boolean.class);
                fBoxTop = field("I", byte.class);
                fBoxLeft = field("J", byte.class);
                fBoxBottom = field("K", byte.class);
                fBoxRight = field("L", byte.class);
            } catch (Throwable ignored) {
                fDirty = null;
            }
            // Without a short[][] table the floor feature is disabled for good.
            floorResolved = fSpriteTable != null;
            if (!floorResolved) floorFailed = true;
            return floorResolved;
        } catch (Throwable t) {
            floorFailed = true;
            return false;
        }
    }

    /**
     * Flat floor: paints every floor slot with the table's last entry by overwriting the
     * brightness table, and replaces sprite 96 (the dark tile) with that same picture.
     * Idempotent: the true table is snapshotted once per array.
     *
     * @param playerRow the player's current grid row
     * @param playerCol the player's current grid column; a cell change schedules another rebake
     */
    public static void flattenFloor(int playerRow, int playerCol) {
        if (!resolveFloor()) return;
        try {
            int[] br = (int[]) fBright.get(null);
            short[][] sp = (short[][]) fSpriteTable.get(null);
            if (br == null || br.length < 2 || sp == null) return;
            // The snapshot is keyed by array identity. It is cloned before any slot is
            // overwritten, so origBright always holds the true values. If the game installs a new
            // table array, a fresh snapshot is taken from it.
            if (br != flattened) { origBright = br.clone(); flattened = br; }
            int max = origBright.length - 1;
            int floorSprite = origBright[max];
            // Nothing is changed unless the last entry names an existing sprite with a picture in
            // the sprite table.
            if (floorSprite < 0 || floorSprite >= sp.length || sp[floorSprite] == null) return;
            // Slot 0 and the last slot are left as they are; only the slots in between take the
            // last entry. With length 5, slots 1..3 become origBright[4].
            for (int i = 1; i < max; i++) br[i] = floorSprite;
            if (DARK_TILE_SPRITE < sp.length) {
                // The dark picture is captured only once, before the first overwrite. Capturing it
                // later would save the floor picture in its place.
                if (origDark == null) origDark = sp[DARK_TILE_SPRITE];
                sp[DARK_TILE_SPRITE] = sp[floorSprite];
            }
            // The first flattening owes three rebake passes. Later calls add passes only when the
            // player's cell changes.
            if (!floorApplied) rebakesOwed = 3;
            floorApplied = true;
            if (playerRow != prevPlayerRow || playerCol != prevPlayerCol) {
                prevPlayerRow = playerRow; prevPlayerCol = playerCol;
                // This raises the count to 2 but never lowers a larger count still being worked
                // off.
                if (rebakesOwed < 2) rebakesOwed = 2;  // keep draining an in-progress countdown
            }
            // Each call runs at most one pass, so owed passes are spread over successive calls.
            rebake();
        } catch (Throwable t) {
            floorFailed = true;
        }
    }

    /** Restores the true brightness table and the dark sprite's picture. */
    public static void restoreFloor() {
        if (!floorApplied || !floorResolved) return;
        try {
            int[] br = (int[]) fBright.get(null);
            short[][] sp = (short[][]) fSpriteTable.get(null);
            // The snapshot is copied back only into an array of the same length as the one it came
            // from.
            if (br != null && origBright != null && br.length == origBright.length) {
                System.arraycopy(origBright, 0, br, 0, br.length);
            }
            if (sp != null && origDark != null && DARK_TILE_SPRITE < sp.length) {
                sp[DARK_TILE_SPRITE] = origDark;
            }
            floorApplied = false;
            // These passes are worked off by rebakeRestoredFloor, which only runs them while the
            // floor is not flattened.
            rebakesOwed = 3;  // the true floor repaints on the next passes
        } catch (Throwable ignore) { }
    }

    /** Runs the rebake passes still owed after the floor was restored. */
    public static void rebakeRestoredFloor() {
        // While the floor is flattened, flattenFloor drives the passes instead.
        if (floorApplied || !floorResolved) return;
        try {
            rebake();
        } catch (Throwable ignore) { }
    }

    /**
     * Runs one owed rebake pass (see {@code rebakesOwed}): widens the level's dirty box to the
     * whole grid, flags the rebake, and repaints directly when the level is the paused one.
     */
    private static void rebake() throws IllegalAccessException {
        // Without the rebake flag field, nothing is done and the owed count is kept. It is also
        // kept when no level is reachable, so the passes wait for one.
        if (rebakesOwed <= 0 || fDirty == null) return;
        Object level = currentLevel();
        if (level == null) return;

        // All four box fields are needed. 0..127 spans every row and column a byte index can
        // reach, so the whole grid is marked dirty.
        if (fBoxTop != null && fBoxLeft != null && fBoxBottom != null && fBoxRight != null) {
            fBoxTop.setByte(level, (byte) 0);
            fBoxLeft.setByte(level, (byte) 0);
            fBoxBottom.setByte(level, Byte.MAX_VALUE);
            fBoxRight.setByte(level, Byte.MAX_VALUE);
        }
        fDirty.setBoolean(level, true);
        // The counter drops only after a level actually received the flag.
        rebakesOwed--;
        // Only the paused level is repainted here; a running level is left to act on the flag.
        if (level == pausedLevel()) repaintFloor(level);
    }

    private static final int NO_OBJECTIVE = -666;
    private static final int LANTERN_SPRITE = 12;

    /**
     * Resolves and caches the member handles once. Safe to call repeatedly.
     */
    static synchronized void init() {
        // Both flags are sticky. After one failed required lookup, the bridge stays unavailable
        // and init never retries.
        if (ready || failed) return;
        try {
            ClassLoader cl = GameJar.loader();
            Class<?> appCls = Class.forName("l", false, cl);
            Class<?> screenCls = Class.forName("r", false, cl);
            levelCls = Class.forName("i", false, cl);

            mGetCurrentScreen = findGetter(appCls, "a", screenCls);
            mGetCurrentScreen.setAccessible(true);

            // Several level fields share a name and are told apart by type only, such as "g" for
            // the grid and "g" for the camera.
            fGrid = field("g", byte[][].class);
            fCamera = field("g", int[].class);
            fEntities = field("a", byte[][].class);
            fBright = field("a", int[].class);
            fPlayH = field("a", int.class);
            // Required lookups above use field(), which throws, so a miss fails the whole init.
            // Everything from here on is optional and may stay null.
            try { fFootprints = field("a", byte[][][].class); } catch (Throwable ignore) { fFootprints = null; }
            fInter = fieldOrNull("c", byte[][].class);
            fItems = fieldOrNull("e", byte[][].class);
            fPlates = fieldOrNull("b", byte[][].class);
            fTriggers = fieldOrNull("d", byte[][].class);
            fCarried = fieldOrNull("k", byte.class);
            fHealth = fieldOrNull("A", byte.class);
            fHealthMax = fieldOrNull("z", byte.class);
            fKeys = fieldOrNull("E", byte.class);
            fSaved = fieldOrNull("H", byte.class);
            fToSave = fieldOrNull("G", byte.class);
            fObjective = fieldOrNull("v", int.class);
            fLampSprites = fieldOrNull("f", int[].class);
            fMirrorSprites = fieldOrNull("b", int[].class);
            fFearTime = fieldOrNull("e", int.class);
            fFearLimit = fieldOrNull("f", int.class);
            fInterCount = fieldOrNull("h", byte.class);
            try {
                mNpcSpriteId = levelCls.getDeclaredMethod("a", byte.class);
                mNpcSpriteId.setAccessible(true);
            } catch (Throwable ignored) { mNpcSpriteId = null; }
            fLevelIndex = fieldOrNull("D", byte.class);

            // Optional: if a future obfuscation renames these, only the sprite lookups degrade.
            resolveSpriteAttrs(cl);

            resolvePaused(cl, screenCls);
            resolvePlayer();

            // ready is set only after every required handle has resolved.
            ready = true;
        } catch (Throwable t) {
            failed = true;
        }
    }

    static boolean available() {
        init();
        return ready;
    }

    private static Object dialogLevel;   // the last level that was the current screen

    /** The level screen currently running, else the paused or popup level, or null. */
    static Object currentLevel() {
        if (!available()) return null;
        try {
            // Lookup order: the current screen if it is a level, then the paused level while the
            // overlay shows the game, then the level behind a popup.
            Object s = mGetCurrentScreen.invoke(null);
            if (s != null && levelCls.isInstance(s)) return dialogLevel = s;
            // An open overlay dialog is drawn over the level that was current before it.
            if (GameBridge.inDialog()) return dialogLevel;
            // No level screen is current: while the overlay shows the game, serve the paused
            // level; otherwise fall back to the level behind a popup.
            if (MenuOverlay.showsGame()) return pausedLevel();
            return GameBridge.popupLevel();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * HUD numbers {health, healthMax, keys, saved, toSave, objectiveSpriteId, carriedSpriteId}.
     * The objective is -1 when none is set; the carried sprite is -1 when nothing is carried.
     * Null when no reachable level exposes the bars, so the widget hides itself.
     */
    static int[] hud() {
        Object level = currentLevel();
        if (level == null || fHealth == null || fHealthMax == null || fKeys == null
                || fSaved == null || fToSave == null) return null;
        try {
            // A missing objective field is treated like the NO_OBJECTIVE sentinel, and both are
            // reported as -1.
            int objective = fObjective == null ? NO_OBJECTIVE : fObjective.getInt(level);

            // Resolve the carried object's HUD sprite from its type and facing.
            int carried = fCarried == null ? -1 : fCarried.getByte(level);
            int carriedSprite = -1;
            byte[][] ent = (byte[][]) fEntities.get(level);
            // The entity table needs at least six attribute rows: row 5 holds the object type and
            // row 3 its facing. A negative carried index means nothing is carried.
            if (carried >= 0 && ent != null && ent.length >= 6 && carried < ent[5].length) {
                int type = ent[5][carried];
                int face = ent[3][carried];
                int[] tab = type == 1 ? (int[]) fLampSprites.get(null)
                        : type == 2 ? (int[]) fMirrorSprites.get(null) : null;
                // Type 0 always shows the lantern sprite. Types 1 and 2 index the lamp and mirror
                // tables by facing; any other type, or a facing outside the table, gives -1.
                carriedSprite = type == 0 ? LANTERN_SPRITE
                        : (tab == null || face < 0 || face >= tab.length) ? -1 : tab[face];
            }
            return new int[]{
                fHealth.getByte(level), fHealthMax.getByte(level),
                fKeys.getByte(level), fSaved.getByte(level), fToSave.getByte(level),
                objective == NO_OBJECTIVE ? -1 : objective, carriedSprite
            };
        } catch (Throwable t) {
            return null;
        }
    }

    /** The level held by the paused screen, if the game can be continued; else null. */
    static Object pausedLevel() {
        if (!available() || fPausedScreen == null || !GameBridge.canContinue()) return null;
        try {
            Object s = fPausedScreen.get(null);
            return (s != null && levelCls.isInstance(s)) ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void renderPausedLevel(Graphics g) {
        renderLevel(pausedLevel(), g);
    }

    /** Draws {@code level} with its own renderer over the full virtual screen. */
    public static void renderLevel(Object level, Graphics g) {
        if (level == null || mLevelRender == null) return;
        try {
            g.setClip(0, 0, Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
            mLevelRender.invoke(level, g);
        } catch (Throwable ignored) { }
    }

    /** A consistent snapshot of the current level's grid, camera, lights and player cell, or null. */
    public static LightState read() {
        Object level = currentLevel();
        if (level == null) return null;
        try {
            byte[][] grid = (byte[][]) fGrid.get(level);
            int[] cam = (int[]) fCamera.get(level);
            // The usable height is a static field, hence the null receiver.
            int playH = fPlayH.getInt(null);
            byte[][] entities = (byte[][]) fEntities.get(level);
            // An empty grid is rejected before row 0 is used for the column count.
            if (grid == null || grid.length == 0 || cam == null || cam.length < 2) return null;

            int rows = grid.length;
            // The column count comes from row 0 only.
            int cols = grid[0].length;
            // The entity count is the length of attribute row 0, and only when the table has the
            // six rows that hud() also requires.
            int entCount = (entities != null && entities.length >= 6 && entities[0] != null)
                    ? entities[0].length : 0;

            int pr = -1, pc = -1;
            if (fPlayer != null && fCharX != null && fCharY != null) {
                Object p = fPlayer.get(level);
                if (p != null) {
                    int px = fCharX.getInt(p);
                    int py = fCharY.getInt(p);
                    // Cells are 16 pixels: px=40, py=70 gives column 2, row 4. Positions outside
                    // the grid leave the cell at {-1,-1}.
                    int cellCol = px / 16, cellRow = py / 16;
                    if (cellRow >= 0 && cellRow < rows && cellCol >= 0 && cellCol < cols) { pr = cellRow; pc = cellCol; }
                }
            }
            byte[][][] fp = null;
            if (fFootprints != null) { try { fp = (byte[][][]) fFootprints.get(level); } catch (Throwable t) { fp = null; } }
            byte[][] inter = null;
            if (fInter != null) { try { inter = (byte[][]) fInter.get(level); } catch (Throwable t) { inter = null; } }
            return new LightState(grid, rows, cols, cam[0], cam[1],
                    playH > 0 ? playH : Graphics.VIRTUAL_HEIGHT, entities, entCount, pr, pc, fp, inter);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the paused screen handle (a static screen field in q), the level's static tile
     * renderer, that renderer's static Graphics buffer, and the level/tile draw methods.
     * A failure disables only the paused level repaint.
     */
    private static void resolvePaused(ClassLoader cl, Class<?> screenCls) {
        try {
            Class<?> tileCls = Class.forName("c", false, cl);
            Class<?> gfxCls = Graphics.class;
            // No break: when several static fields match, the last one is kept. The same holds for
            // the two loops below.
            for (Field f : Class.forName("q", false, cl).getDeclaredFields()) {
                if (f.getType() == screenCls && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true); fPausedScreen = f;
                }
            }
            for (Field f : levelCls.getDeclaredFields()) {
                if (f.getType() == tileCls && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true); fTileRenderer = f;
                }
            }
            for (Field f : tileCls.getDeclaredFields()) {
                if (f.getType() == gfxCls && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true); fTileBuffer = f;
                }
            }
            mLevelRender = levelCls.getDeclaredMethod("a", gfxCls);
            mLevelRender.setAccessible(true);
            mDrawTileLayer = tileCls.getDeclaredMethod("a", gfxCls, int.class, int.class, int.class, int.class, boolean.class);
            mDrawTileLayer.setAccessible(true);
        } catch (Throwable t) {
            // Only the paused-screen handle is cleared, which makes pausedLevel() return null.
            // Handles set before the failure stay set.
            fPausedScreen = null;
        }
    }

    /**
     * Resolves the tile-code -> sprite mapping (a static int(byte) method in c) and the sprite
     * attribute and image tables (b.a / b.b). Optional.
     */
    private static void resolveSpriteAttrs(ClassLoader cl) {
        try {
            Class<?> tileCls = Class.forName("c", false, cl);
            // The first static int(byte) method found is taken as the tile-to-sprite mapping.
            for (Method m : tileCls.getDeclaredMethods()) {
                Class<?>[] ps = m.getParameterTypes();
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == int.class
                        && ps.length == 1 && ps[0] == byte.class) {
                    m.setAccessible(true); mTileSpriteId = m; break;
                }
            }
            Class<?> resCls = Class.forName("b", false, cl);
            for (Field f : resCls.getDeclaredFields()) {
                if (f.getName().equals("a") && f.getType() == short[][].class) {
                    f.setAccessible(true); fSpriteAttr = f;
                } else if (f.getName().equals("b") && f.getType() == Object[].class) {
                    f.setAccessible(true); fSpriteImages = f;
                }
            }
        } catch (Throwable ignored) { }
    }

    // Wide-room relayout: the renderer's geometry derives from the viewport statics r.b/r.c and
    // the usable height i.a. In the expanded wide view they are resized to fit the current room,
    // and restored to the classic values when no level is shown.

    private static Field fScreenW;        // r.b — viewport width
    private static Field fScreenH;        // r.c — viewport height
    private static Constructor<?> tileRendererCtor; // tile renderer constructor, rebuilt on resize
    private static Method mCamera;        // level's public no-arg boolean method, re-run after a resize
    private static Method mSceneStart;    // p.a(): re-run for an active cutscene after a level exit
    private static int classicW, classicH;

    /**
     * Resizes viewport, usable height and tile renderer to the current room when the expanded
     * wide view is active, restores the classic geometry when no level is shown, and publishes
     * the resulting viewport to Graphics.
     */
    public static void syncView() {
        if (!available() || fPlayH == null || fTileRenderer == null) return;
        try {
            // Handles are resolved lazily, on the first call that finds the viewport statics.
            if (fScreenW == null) {
                Class<?> rCls = Class.forName("r", false, GameJar.loader());
                fScreenW = declaredField(rCls, "b", int.class);
                fScreenH = declaredField(rCls, "c", int.class);
                fScreenW.setAccessible(true); fScreenH.setAccessible(true);
                // The first read is the classic geometry.
                classicW = fScreenW.getInt(null); classicH = fScreenH.getInt(null);
                // Not set yet: retry on the next call.
                if (classicW <= 0 || classicH <= 0) { fScreenW = null; return; }
                Class<?> pCls = Class.forName("p", false, GameJar.loader());
                // Initialize class p on a background thread so its first use does not stall.
                new Thread(() -> {
                    try { Class.forName("p", true, GameJar.loader()); } catch (Throwable ignored) { }
                }).start();
                for (Method m : pCls.getDeclaredMethods()) {
                    if (m.getName().equals("a") && m.getParameterCount() == 0
                            && m.getReturnType() == void.class) { m.setAccessible(true); mSceneStart = m; }
                }
                tileRendererCtor = fTileRenderer.getType().getDeclaredConstructor(int.class, int.class,
                        int.class, int.class, int.class, int.class, int.class, int.class, levelCls);
                tileRendererCtor.setAccessible(true);
                // The last public no-arg boolean method of the level is kept.
                for (Method m : levelCls.getDeclaredMethods()) {
                    if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class
                            && Modifier.isPublic(m.getModifiers())) { mCamera = m; }
                }
            }
            Object level = GameBridge.inDialog() ? null : currentLevel();
            int w = classicW, h = classicH;
            if (level != null) {
                // stripH is how far the classic r.c exceeds i.a; measured once at classic geometry.
                if (stripH < 0 && fScreenH.getInt(null) == classicH) stripH = classicH - fPlayH.getInt(null);
                byte[][] g = (byte[][]) fGrid.get(level);
                if (stripH >= 0 && g != null && Graphics.isExpandedView() && Graphics.wide()) {
                    // Fit the room, keeping both dimensions even.
                    final int fullW = (g[0].length - 1) * 16 + 12;
                    final int fullH = g.length * 16 + 4;
                    w = Math.min(Graphics.sceneRoomWidth(), fullW) & ~1;
                    h = (Math.min(Graphics.sceneRoomHeight(), fullH) & ~1) + stripH;
                }
            }

            // The geometry is written only when the level or the target size changed since the
            // last application.
            if (level != null && stripH >= 0
                    && (level != sizedLevel || w != sizedW || h != sizedH)) {
                // The renderer is rebuilt when the same level changes size, or when the new size
                // is not the classic one. A new level at classic size keeps the renderer as it is.
                final boolean reshape = (sizedLevel == level) || (w != classicW) || (h != classicH);
                sizedLevel = level; sizedW = w; sizedH = h;
                fScreenW.setInt(null, w); fScreenH.setInt(null, h);
                // The usable height always stays stripH below the viewport height.
                fPlayH.setInt(null, h - stripH);
                if (reshape) {
                    final byte[][] g = (byte[][]) fGrid.get(level);
                    // The renderer is rebuilt for the new viewport with 16x16 tiles and the room's
                    // column and row counts.
                    fTileRenderer.set(null, tileRendererCtor.newInstance(w,
                            h - stripH, 16, 16,
                            g[0].length, g.length, 1, 1, level));
                    // The camera is re-run after the rebuild, so the repaint below uses the camera
                    // position that method leaves for the new size.
                    if (mCamera != null) mCamera.invoke(level);
                    repaintFloor(level);
                }
            } else if (level == null && fScreenW.getInt(null) != classicW) {
                // level exit: hand the classic geometry back
                fScreenW.setInt(null, classicW); fScreenH.setInt(null, classicH);
                fPlayH.setInt(null, classicH - stripH);
                sizedLevel = null;
                // An active cutscene is re-laid out for the restored viewport.
                if (GameBridge.inCutscene() && mSceneStart != null) {
                    mSceneStart.invoke(mGetCurrentScreen.invoke(null));
                }
            } else if (level != null && fScreenW.getInt(null) != sizedW) {
                // Something reset the viewport while the same level is shown: reapply the sized geometry.
                fScreenW.setInt(null, sizedW); fScreenH.setInt(null, sizedH);
                fPlayH.setInt(null, sizedH - stripH);
            }

            // Publish the current viewport on every call.
            Graphics.resizeScene(fScreenW.getInt(null), fScreenH.getInt(null));
        } catch (Throwable t) {
            // Failures are logged and do not propagate to the caller.
            Gdx.app.error("LightBridge", "view sync failed", t);
        }
    }

    private static int stripH = -1;      // classic r.c minus i.a
    private static Object sizedLevel;    // level the current viewport shape was applied for
    private static int sizedW, sizedH;

    /** Re-stamps the level's tiles around the camera into the tile renderer's buffer. */
    private static void repaintFloor(Object level) {
        if (fTileRenderer == null || fTileBuffer == null || mDrawTileLayer == null) return;
        try {
            int[] cam = (int[]) fCamera.get(level);
            int sw = fScreenW != null ? fScreenW.getInt(null) : Graphics.VIRTUAL_WIDTH;
            // The margins are half the viewport plus one tile. With sw=320 and usable height 208,
            // marginX=176 and marginY=120; the end coordinates are inclusive, hence the -1.
            int marginX = sw / 2 + 16, marginY = fPlayH.getInt(null) / 2 + 16;
            mDrawTileLayer.invoke(fTileRenderer.get(null), fTileBuffer.get(null),
                    cam[0] - marginX, cam[1] - marginY, cam[0] + marginX - 1, cam[1] + marginY - 1, true);
        } catch (Throwable ignored) { }
    }

    public static byte[][] itemTable() { return objectTable(fItems); }
    public static byte[][] plateTable() { return objectTable(fPlates); }
    public static byte[][] triggerTable() { return objectTable(fTriggers); }
    public static int carriedLight() {
        Object level = fCarried == null ? null : currentLevel();
        // -2 means no level or no carried field.
        if (level == null) return -2;
        try { return fCarried.getByte(level); } catch (Throwable t) { return -2; }
    }

    /** Sets q.b to {@code level} and enqueues game event 17 through l.a(int, Object). */
    public static boolean jumpToLevel(int level) {
        try {
            ClassLoader cl = GameJar.loader();
            Field levelToStart = null;
            // When several fields match, the last match is used.
            for (Field f : Class.forName("q", false, cl).getDeclaredFields()) {
                if (f.getName().equals("b") && f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                    levelToStart = f;
                }
            }
            if (levelToStart == null) return false;
            Method enqueue = Class.forName("l", false, cl).getDeclaredMethod("a", int.class, Object.class);
            levelToStart.setAccessible(true);
            enqueue.setAccessible(true);
            // The target is stored before the event is enqueued, so the event finds it set. The
            // value is not range-checked.
            levelToStart.setInt(null, level);
            enqueue.invoke(null, 17, null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Shows {@code text} through the level's own message method i.b(String, int). */
    static void showMessage(String text) {
        Object level = currentLevel();
        if (level == null) return;
        try {
            // The method is looked up again on every call.
            Method show = levelCls.getDeclaredMethod("b", String.class, int.class);
            show.setAccessible(true);
            show.invoke(level, text, -1);
        } catch (Throwable ignored) { }
    }

    public static int levelIndex() {
        Object level = fLevelIndex == null ? null : currentLevel();
        if (level == null) return -1;
        try { return fLevelIndex.getByte(level); } catch (Throwable t) { return -1; }
    }

    private static void resolvePlayer() {
        try {
            Class<?> actorCls = null;
            for (Field f : levelCls.getDeclaredFields()) {
                Class<?> t = f.getType();
                // The actor class is the first non-array, non-level field type that declares int
                // i, int j and byte g.
                if (!t.isPrimitive() && !t.isArray() && t != levelCls
                        && declaredField(t, "i", int.class) != null
                        && declaredField(t, "j", int.class) != null
                        && declaredField(t, "g", byte.class) != null) { actorCls = t; break; }
            }
            // Without an actor class, every player and actor handle stays null.
            if (actorCls == null) return;
            fCharX = declaredField(actorCls, "i", int.class);
            fCharY = declaredField(actorCls, "j", int.class);
            fCharFacing = declaredField(actorCls, "e", byte.class);
            fCharCol = declaredField(actorCls, "f", byte.class);
            fCharRow = declaredField(actorCls, "g", byte.class);
            fCharH = declaredField(actorCls, "h", byte.class);
            for (Field f : levelCls.getDeclaredFields()) {
                if (f.getType() != actorCls) continue;
                f.setAccessible(true);
                // The role follows the field name; other fields of the actor type are ignored.
                switch (f.getName()) {
                    case "a": fPlayer = f; break;
                    case "b": fEnemy = f; break;
                    case "c": fCreature = f; break;
                    case "d": fBoss = f; break;
                    default: break;
                }
            }
        } catch (Throwable ignored) { }
    }

    private static byte[][] objectTable(Field f) {
        Object level = f == null ? null : currentLevel();
        if (level == null) return null;
        try { return (byte[][]) f.get(level); } catch (Throwable t) { return null; }
    }

    /** The engine's darkness-damage clock as 0..1, or 0. > 0 only while the player stands on a
     *  dark tile (code 0) and the fear time and limit are positive, with the limit at most
     *  {@link #NO_DARKNESS_DAMAGE}. */
    public static float darknessProgress() {
        Object level = currentLevel();
        if (level == null || fFearTime == null || fFearLimit == null || fPlayer == null
                || fCharRow == null || fCharCol == null) return 0f;
        try {
            Object player = fPlayer.get(level);
            byte[][] grid = (byte[][]) fGrid.get(level);
            if (player == null || grid == null) return 0f;
            // The check uses the actor's own row and column fields, not its pixel position.
            int r = fCharRow.getByte(player), c = fCharCol.getByte(player);
            // The row's own length bounds the column.
            if (r < 0 || r >= grid.length || c < 0 || c >= grid[r].length
                    || grid[r][c] != 0) return 0f;
            int time = fFearTime.getInt(level), limit = fFearLimit.getInt(level);
            if (time <= 0 || limit <= 0 || limit > NO_DARKNESS_DAMAGE) return 0f;
            // Example: time 150 with limit 600 gives 0.25. Times past the limit clamp to 1.
            return Math.min(1f, time / (float) limit);
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** The level's interactable count (i.h); 0 when level or field is absent. */
    public static int interactableCount() {
        Object level = currentLevel();
        if (level == null || fInterCount == null) return 0;
        try { return fInterCount.getByte(level); } catch (Throwable t) { return 0; }
    }

    /** The renderer's real usable height (scene px). -1 if unresolved. */
    public static int playHeight() {
        if (!available() || fPlayH == null) return -1;
        try { return fPlayH.getInt(null); } catch (Throwable t) { return -1; }
    }

    public static int spriteCount() {
        if (fSpriteAttr == null) return 0;
        try { short[][] a = (short[][]) fSpriteAttr.get(null); return a == null ? 0 : a.length; }
        catch (Throwable t) { return 0; }
    }

    /** The game's own attribute row {srcX,srcY,w,h,dx,dy,sheetId} for {@code spriteId}, or null. */
    public static short[] spriteAttr(int spriteId) {
        if (fSpriteAttr == null) return null;
        try {
            short[][] a = (short[][]) fSpriteAttr.get(null);
            if (a == null || spriteId < 0 || spriteId >= a.length) return null;
            return a[spriteId];
        } catch (Throwable t) { return null; }
    }

    /** The floor's true sprite table: the pre-flatten snapshot if one was taken, else the live
     *  table. Null if unresolved. */
    public static int[] floorSpriteTable() {
        if (origBright != null) return origBright;
        if (fBright == null) return null;
        try { return (int[]) fBright.get(null); } catch (Throwable t) { return null; }
    }

    /** Every sprite on {@code sheet}, packed as {srcX,srcY,w,h,isTile} quintuples in id order. */
    public static int[] spriteFrames(Object sheet) {
        int n = spriteCount();
        // The buffer is sized for every sprite and trimmed to the matches. Ids are not stored,
        // only their order.
        int[] raw = new int[n * 5];
        int o = 0;
        for (int id = 0; id < n; id++) {
            short[] a = spriteAttr(id);
            boolean isTile = isTileSprite(id);
            if (a != null && spriteImage(id) == sheet) {
                raw[o++] = a[0]; raw[o++] = a[1]; raw[o++] = a[2]; raw[o++] = a[3];
                raw[o++] = isTile ? 1 : 0;
            }
        }
        return Arrays.copyOf(raw, o);
    }

    /** The image backing {@code spriteId}'s sheet, or null if unresolved. */
    public static Object spriteImage(int spriteId) {
        short[] a = spriteAttr(spriteId);
        if (a == null || a.length < 7 || fSpriteImages == null) return null;
        try {
            Object[] img = (Object[]) fSpriteImages.get(null);
            int s = a[6];
            return (img == null || s < 0 || s >= img.length) ? null : img[s];
        } catch (Throwable t) { return null; }
    }

    private static final int[] overhangCache = new int[129];

    /**
     * How many whole tiles above a wall tile its art reaches: the sprite's dy divided by the
     * tile size, clamped to 0..4. 0 for non-wall codes. Cached per code (stored +1).
     */
    public static int tileOverhangCells(int code) {
        // Only negative codes are walls. The slot is -code, so -128 maps to slot 128.
        if (code >= 0) return 0;
        int slot = -code;
        if (slot >= overhangCache.length) return 0;
        int cached = overhangCache[slot];
        // The cache stores cells+1, so 0 means not computed yet. A missing box is not cached and
        // is retried.
        if (cached != 0) return cached - 1;
        final int[] box = tileSpriteBox(code);
        if (box == null) return 0;
        // box[1] is dy: 40 gives 2 cells. Java division truncates, so -20 gives -1, which is
        // clamped to 0.
        int cells = box[1] / 16;
        if (cells < 0) cells = 0;
        else if (cells > 4) cells = 4;
        overhangCache[slot] = cells + 1;
        return cells;
    }

    /**
     * For a level's grid: {@code out[r*cols+c] == true} iff (r,c) is a wall tile or lies within
     * the overhang of a wall tile below it in the same column.
     */
    public static boolean[] computeWallCover(byte[][] grid, int rows, int cols) {
        boolean[] out = new boolean[rows * cols];
        for (int r = 0; r < rows; r++) {
            final byte[] gridRow = grid[r];
            for (int c = 0; c < cols; c++) {
                if (gridRow[c] >= 0) continue; // not a wall
                out[r * cols + c] = true;
                int occ = tileOverhangCells(gridRow[c]);
                for (int k = 1; k <= occ; k++) {
                    int rr = r - k;
                    // Overhang rows above the top of the grid are dropped.
                    if (rr >= 0) out[rr * cols + c] = true;
                }
            }
        }
        return out;
    }

    /** The tile code's sprite id from the renderer's own mapping, or -1. */
    public static int tileSpriteId(int tileCode) {
        if (mTileSpriteId == null) return -1;
        // The code is narrowed to a byte, so values outside -128..127 wrap.
        try { return (Integer) mTileSpriteId.invoke(null, (byte) tileCode); }
        catch (Throwable t) { return -1; }
    }

    private static boolean[] tileSprite;

    /**
     * Whether the renderer uses {@code spriteId} for a tile (any code in -128..-1).
     * The lookup table is built once.
     */
    public static boolean isTileSprite(int spriteId) {
        if (tileSprite == null) {
            final int n = spriteCount();
            // The table is not built, and nothing is cached, while the sprite count or mapping is
            // missing; a later call retries. Once built, its size is fixed.
            if (n <= 0 || mTileSpriteId == null) return false;
            final boolean[] t = new boolean[n];
            for (int c = Byte.MIN_VALUE; c < 0; c++) {
                int s = tileSpriteId(c);
                if (s >= 0 && s < n) t[s] = true;
            }
            tileSprite = t;
        }
        return spriteId >= 0 && spriteId < tileSprite.length && tileSprite[spriteId];
    }

    /** True iff {@code sheet} is the sheet that tile code -1 draws from. */
    public static boolean isTileObjectSheet(Object sheet) {
        // If code -1 has no sprite, spriteImage returns null and a non-null sheet never matches.
        return sheet != null && sheet == spriteImage(tileSpriteId(-1));
    }

    /**
     * The sprite id on {@code sheet} matching the source region, or -1. An exact origin and
     * size match wins; else the first origin match; else the first sprite containing
     * {@code (srcX,srcY)}.
     */
    public static int spriteAt(Object sheet, int srcX, int srcY, int w, int h) {
        if (sheet == null || fSpriteAttr == null || fSpriteImages == null) return -1;
        try {
            short[][] attr = (short[][]) fSpriteAttr.get(null);
            Object[] imgs = (Object[]) fSpriteImages.get(null);
            if (attr == null || imgs == null) return -1;
            int originMatch = -1, containing = -1;
            for (int id = 0; id < attr.length; id++) {
                short[] a = attr[id];
                if (a == null || a.length < 7 || a[6] < 0 || a[6] >= imgs.length
                        || imgs[a[6]] != sheet) continue;
                // An origin match skips the containment test. A match on origin alone is
                // remembered but loses to a later exact origin-and-size match.
                if (srcX == a[0] && srcY == a[1]) {
                    if (w == a[2] && h == a[3]) return id; // pixel-exact identity wins outright
                    if (originMatch < 0) originMatch = id;
                    continue;
                }
                if (containing < 0 && srcX >= a[0] && srcX < a[0] + a[2]
                        && srcY >= a[1] && srcY < a[1] + a[3]) containing = id;
            }
            return originMatch >= 0 ? originMatch : containing;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * When the player stands exactly on his cell (x = col*16, y = row*16), sets his h field
     * to his column if it differs.
     */
    public static void normalizeIdlePlayerColumn() {
        if (!available() || fPlayer == null || fCharX == null || fCharY == null
                || fCharCol == null || fCharRow == null || fCharH == null) return;
        final Object level = currentLevel();
        if (level == null) return;
        try {
            final Object p = fPlayer.get(level);
            if (p == null) return;
            final int x = fCharX.getInt(p), y = fCharY.getInt(p);
            final int col = fCharCol.getByte(p), row = fCharRow.getByte(p);
            // Only an actor resting exactly on its cell is touched; pixel x/y must equal
            // column/row times 16.
            if (x != col * 16 || y != row * 16) return; // in transit: leave it
            if (fCharH.getByte(p) != col) fCharH.setByte(p, (byte) col);
        } catch (Throwable ignored) { }
    }

    /** The tile code's sprite box {dx, dy, w, h} from the sprite attribute table, or null. */
    public static int[] tileSpriteBox(int tileCode) {
        if (mTileSpriteId == null || fSpriteAttr == null) return null;
        try {
            final int id = (Integer) mTileSpriteId.invoke(null, (byte) tileCode);
            final short[][] attr = (short[][]) fSpriteAttr.get(null);
            if (attr == null || id < 0 || id >= attr.length) return null;
            final short[] a = attr[id];
            if (a == null || a.length < 6) return null;
            // Reorders the attribute row {srcX,srcY,w,h,dx,dy,...} into {dx,dy,w,h}.
            return new int[] { a[4], a[5], a[2], a[3] };
        } catch (Throwable t) {
            return null;
        }
    }

    /** The sprite id the level's own i.a(byte) returns for NPC {@code variant}, or -1. */
    public static int npcSpriteId(int variant) {
        Object level = currentLevel();
        if (level == null || mNpcSpriteId == null) return -1;
        try { return (Integer) mNpcSpriteId.invoke(level, (byte) variant); } catch (Throwable t) { return -1; }
    }

    /** Actor snapshot {px, py, facing, charCol, charRow}: 0=player, 1=enemy, 2=creature,
     *  3=boss. Column and row come from the actor's own fields when resolved, else from the
     *  pixel position. Null when the actor or its coordinate fields are absent. Read-only. */
    public static int[] actor(int which) {
        // Any index outside 0..3 gives null.
        Field f = which == 0 ? fPlayer : which == 1 ? fEnemy : which == 2 ? fCreature : which == 3 ? fBoss : null;
        if (f == null || fCharX == null || fCharY == null) return null;
        Object level = currentLevel();
        if (level == null) return null;
        try {
            Object ch = f.get(level);
            if (ch == null) return null;
            int px = fCharX.getInt(ch), py = fCharY.getInt(ch);
            int face = fCharFacing != null ? fCharFacing.getByte(ch) : 0;
            // Without the column or row field, the cell comes from pixels at 16 per cell.
            int col = fCharCol != null ? fCharCol.getByte(ch) : px / 16;
            int row = fCharRow != null ? fCharRow.getByte(ch) : py / 16;
            return new int[]{px, py, face, col, row};
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field declaredField(Class<?> cls, String name, Class<?> type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static Field field(String name, Class<?> type) {
        for (Field f : levelCls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                f.setAccessible(true);
                return f;
            }
        }
        // Required lookups rely on this exception; fieldOrNull turns it into null.
        throw new RuntimeException("field not found: " + name + " " + type);
    }

    private static Field fieldOrNull(String name, Class<?> type) {
        try { return field(name, type); } catch (Throwable t) { return null; }
    }

    private static Method findGetter(Class<?> owner, String name, Class<?> ret) {
        for (Method m : owner.getDeclaredMethods()) {
            // The method is returned without setAccessible; the caller does that.
            if (m.getName().equals(name) && m.getReturnType() == ret && m.getParameterTypes().length == 0) {
                return m;
            }
        }
        throw new RuntimeException("method not found: " + name);
    }
}
