package peltavo.menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Modular in-world debug gizmos drawn as a 2D overlay over the level view.
 * Each layer ("family") can be toggled on/off independently:
 *
 * <ul>
 *   <li>Grid (tile wireframe + cell codes)</li>
 *   <li>Lights</li>
 *   <li>Decor (blood and corpse items)</li>
 *   <li>NPCs (dialog NPCs, story NPCs, rescuable patients)</li>
 *   <li>Triggers (pressure plates and the doors they drive)</li>
 *   <li>Cutscenes (cutscene trigger cells)</li>
 *   <li>Actors (the player, the monster, the First One, the boss)</li>
 *   <li>World (named feature tiles)</li>
 * </ul>
 *
 * Markers are projected from the camera position reported by
 * {@link LightBridge}, and labels are culled against each other by priority.
 */
public final class DebugOverlay {

    private DebugOverlay() {}

    private static final int TILE = 16;

    private static final int COLOR_WALL = 0x404060;
    private static final int COLOR_OVERHANG = 0x805020;

    // --- Layers ------------------------------------------------------------

    public static final String[] FAMILIES = {
        "Grid", "Lights", "Decor", "NPCs", "Triggers", "Cutscenes", "Actors", "World"
    };
    /**
     * These indexes must follow the order of FAMILIES, not the constant names: ITEMS is the
     * "Decor" toggle, INTER is "NPCs", PLATES is "Triggers" and TRIGGERS is "Cutscenes".
     */
    private static final int GRID = 0, LIGHTS = 1, ITEMS = 2, INTER = 3,
            PLATES = 4, TRIGGERS = 5, ACTORS = 6, WORLD = 7;

    /**
     * All layers start off, so render returns at once until a layer is enabled.
     */
    private static final boolean[] familyOn = new boolean[FAMILIES.length];

    /**
     * Out-of-range indexes read as off rather than throwing.
     */
    public static boolean family(int f) {
        return f >= 0 && f < familyOn.length && familyOn[f];
    }

    /**
     * Out-of-range indexes are ignored.
     */
    public static void setFamily(int f, boolean on) {
        if (f >= 0 && f < familyOn.length) familyOn[f] = on;
    }

    public static void setAllFamilies(boolean on) {
        for (int f = 0; f < familyOn.length; f++) familyOn[f] = on;
    }

    public static boolean gizmosActive() {
        for (boolean on : familyOn) if (on) return true;
        return false;
    }

    // --- Label fonts ---------------------------------------------------------

    private static Font font;

    // --- Per-type names ------------------------------------------------------

    private static final String[] LIGHT_NAMES = {
        "Lantern", "Flashlight", "Mirror", "Ambient Light", "Window", "Fireplace"
    };
    private static final String[] ITEM_NAMES = {
        "Blood Pool", "Blood Streak", "Corpse (bloody)", "Corpse", "Corpses (pile)"
    };
    private static final String[] ACTOR_NAMES = {
        "Player (Thomas)", "Monster", "The First One", "Boss"
    };

    // Dialog NPC names indexed by variant; unused slots are null.
    private static final String[] NPC_NAMES = {
        null, "Patient 6", null, "Patient U7", "Susan's Assistant", null, null,
        "Doctor", "Patient 821", "Doctor", "Nina", "Nina", "Girl",
        "Patient 43", "Patient Z9", "Patient 21", "Patient X2", "Patient 09"
    };
    // Story NPC names indexed by the negated variant; slot 0 is unused.
    private static final String[] STORY_NAMES = {
        null, "Girl", "Nina", "Nina's Sister", "Susan", "Helen", "Patient 52",
        "Nina (lobby watch)", "Janitor", "Janitor's Son"
    };

    private static final int[] ACTOR_COLORS = {0x66FF66, 0xFF3333, 0xCC66FF, 0xFF3333};

    // --- Render ------------------------------------------------------------

    /**
     * Draws every active layer, then the collected labels.
     */
    public static void render(Graphics g) {
        // When no layer is on, the light state isn't even read.
        if (!gizmosActive()) return;

        LightBridge.LightState s = LightBridge.read();
        // Without a grid there's nothing to project against, so the frame draws nothing.
        if (s == null || s.grid == null || s.grid.length == 0) return;

        // A cell's centre lands at col * TILE + ox, which puts the camera at the middle of the
        // view. With camX = 100, column 10 (world x 160) draws 60 px right of the centre.
        int ox = Graphics.VIRTUAL_WIDTH / 2 - s.camX;
        // A positive playH replaces the full virtual height when centring vertically; zero or less
        // falls back to VIRTUAL_HEIGHT.
        int oy = (s.playH > 0 ? s.playH : Graphics.VIRTUAL_HEIGHT) / 2 - s.camY;

        // The font is made once and kept; pushLabel measures with it.
        if (font == null) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Labels gather across every layer during one render, so the count restarts here each
        // frame.
        labelCount = 0;

        // Wall classification is only needed by the grid layer.
        boolean[] wall = familyOn[GRID] ? LightBridge.computeWallCover(s.grid, s.rows, s.cols) : null;

        // The whole-grid wireframe is the Grid layer itself, so it only exists
        // when that layer is on. Everything below is gated by its own layer and
        // is drawn (with its label) independently of any other layer.
        if (familyOn[GRID]) {
            // drawGridShapes and drawGridText index wall unconditionally, so they must only run
            // under the same GRID check that filled it; otherwise wall is null.
            drawGridShapes(g, s.grid, s.rows, s.cols, ox, oy, wall);
        }

        // Order matters: wireframe first, markers over it, cell codes above the markers, and all
        // labels last so no shape covers text.
        drawEntities(g, s, ox, oy);

        // Cell codes over the wireframe, on top of every marker.
        if (familyOn[GRID]) {
            drawGridText(g, s.grid, s.rows, s.cols, ox, oy, wall);
        }

        flushLabels(g);
    }

    /** Draws every entity layer whose toggle is on. */
    private static void drawEntities(Graphics g, LightBridge.LightState s, int ox, int oy) {
        // A negative value means nothing is carried; otherwise it is an index into the light
        // table, shared by the lights and actor layers.
        int carried = LightBridge.carriedLight();
        if (familyOn[LIGHTS])   drawLights(g, s, ox, oy, carried);
        if (familyOn[ITEMS])    drawItems(g, s, ox, oy);
        if (familyOn[INTER])    drawInteractables(g, s, ox, oy);
        if (familyOn[PLATES])   drawPlates(g, s, ox, oy);
        if (familyOn[TRIGGERS]) drawTriggers(g, s, ox, oy);
        if (familyOn[WORLD])    drawWorld(g, s, ox, oy);
        if (familyOn[ACTORS])   drawActors(g, ox, oy, carried);
    }

    /** Wireframe of every on-screen tile; non-blocked cells covered by a wall
     *  get an inset ring. */
    private static void drawGridShapes(Graphics g, byte[][] grid, int rows, int cols,
                                       int ox, int oy, boolean[] wall) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cell centres sit at c * TILE + ox, so the top-left corner is half a tile back.
                int sx = c * TILE + ox - TILE / 2;
                int sy = r * TILE + oy - TILE / 2;
                if (offscreen(sx, sy)) continue;

                g.setColor(0x224422);
                g.drawRect(sx, sy, TILE, TILE);

                // wall is row-major (r * cols + c); the inset ring marks only non-blocked cells.
                if (grid[r][c] >= 0 && wall[r * cols + c]) {
                    g.setColor(COLOR_OVERHANG);
                    g.drawRect(sx + 2, sy + 2, TILE - 4, TILE - 4);
                }
            }
        }
    }

    // --- Grid layer --------------------------------------------------------------

    /** Blocked cells are marked with '#'; positive cells not covered by a wall
     *  show their code in a shade that brightens with the value. */
    private static void drawGridText(Graphics g, byte[][] grid, int rows, int cols,
                                     int ox, int oy, boolean[] wall) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int sx = c * TILE + ox - TILE / 2;
                int sy = r * TILE + oy - TILE / 2;
                if (offscreen(sx, sy)) continue;

                byte v = grid[r][c];
                // Negative codes are blocked cells.
                if (v < 0) {
                    g.setColor(COLOR_WALL);
                    g.drawString("#", sx + 5, sy + 2, Graphics.LEFT | Graphics.TOP);
                } else if (v > 0 && !wall[r * cols + c]) {
                    // v == 0 gets no digit.
                    g.setColor(gridColor(v));
                    g.drawString(Integer.toString(v), sx + 5, sy + 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // --- Lights layer -------------------------------------------------------------

    private static void drawLights(Graphics g, LightBridge.LightState s, int ox, int oy, int carried) {
        byte[][] t = s.entities;
        // Tables are field-major: row k holds one field for every entry, so rows 0..5 (row, col,
        // radius, mode, on, type) must all exist.
        if (t == null || t.length < 6 || t[0] == null) return;

        // Capped by both entCount and the table width, so a stale or short count can't index past
        // the arrays.
        for (int i = 0; i < s.entCount && i < t[0].length; i++) {
            int row = t[0][i], col = t[1][i], radius = t[2][i];
            int mode = t[3][i], on = t[4][i], type = t[5][i];
            if (!inGrid(row, col, s)) continue;

            String base = type >= 0 && type < LIGHT_NAMES.length ? LIGHT_NAMES[type]
                    : "Light " + type;
            String state = on != 0 ? " [ON]" : " [OFF]";
            if      (type == 2) state = on != 0 ? " [REFLECTING]" : " [idle]";
            else if (type == 4) state = on != 0 ? " [OPEN]"       : " [closed]";
            else if (type == 5) { if (mode != 1 && mode != 3) base = base + " ?!"; }

            String label = base + dirGlyph(mode) + state + " r=" + radius;
            // carried is compared with the entry index, not the light type.
            if (i == carried) label += " (carried)";
            // Colour encodes ON/OFF.
            int color = on != 0 ? 0xFFCC33 : 0x7A6020;
            marker(g, col * TILE + ox, row * TILE + oy, color, label, PRIO_LIGHT);
        }
    }

    // --- Items & decor layer ---------------------------------------------------------

    private static void drawItems(Graphics g, LightBridge.LightState s, int ox, int oy) {
        byte[][] t = LightBridge.itemTable();
        if (t == null || t.length < 3 || t[0] == null) return;

        for (int i = 0; i < t[0].length; i++) {
            int row = t[0][i], col = t[1][i], variant = t[2][i];
            if (!inGrid(row, col, s)) continue;

            String base = variant >= 0 && variant < ITEM_NAMES.length ? ITEM_NAMES[variant]
                    : "Decor " + variant;
            // Decor on a cell whose code is zero or negative is labelled hidden.
            String label = s.grid[row][col] > 0 ? base : base + " hidden";
            marker(g, col * TILE + ox, row * TILE + oy, 0x33CCFF, label, PRIO_ITEM);
        }
    }

    // --- Interactables layer ------------------------------------------------------------

    private static void drawInteractables(Graphics g, LightBridge.LightState s, int ox, int oy) {
        byte[][] t = s.interactables;
        if (t == null || t.length < 4 || t[0] == null) return;

        for (int i = 0; i < t[0].length; i++) {
            int row = t[0][i], col = t[1][i], state = t[2][i], variant = t[3][i];
            if (!inGrid(row, col, s)) continue;

            int tile = s.grid[row][col];
            // -19 and -38 are the closet and cage codes that hold a patient or child; see
            // worldLabel.
            boolean lockedIn = tile == -19 || tile == -38;
            int color;
            String base;
            // Variants 0..17 fit NPC_NAMES and negative variants index STORY_NAMES by their
            // magnitude, so only values above 17 count as rescuable; 19 is the child.
            if (variant > 17) {
                // Rescuable patients and children, in green.
                color = 0x44FF66;
                base = tile == -19 ? "Patient (in closet)"
                        : tile == -38 ? "Child (in cage)"
                        : variant == 19 ? "Child" : "Patient";
            } else if (variant < 0) {
                color = 0xFF9933;   // story NPCs
                String n = -variant < STORY_NAMES.length ? STORY_NAMES[-variant] : null;
                base = n != null ? n : "Story NPC #" + (-variant);
            } else {
                color = 0x4499FF;   // dialog NPCs
                String n = variant < NPC_NAMES.length ? NPC_NAMES[variant] : null;
                base = n != null ? n : "NPC (unused " + variant + ")";
            }

            // Any state of 1 or more counts as talked to.
            String label = base + (state >= 1 ? " [talked]" : " [new]");
            if (variant > 17) {
                // Rescuable status depends on the cell code: a locked-in code wins, above 1 reads
                // SAVED, and anything else reads "in dark".
                label += lockedIn ? " locked in"
                        : tile > 1 ? " SAVED" : " in dark";
            }
            marker(g, col * TILE + ox, row * TILE + oy, color, label, PRIO_INTER);
        }
    }

    // --- Trigger plates layer -----------------------------------------------------------

    private static void drawPlates(Graphics g, LightBridge.LightState s, int ox, int oy) {
        byte[][] t = LightBridge.plateTable();
        if (t == null || t.length < 5 || t[0] == null) return;

        for (int i = 0; i < t[0].length; i++) {
            int pr = t[0][i], pc = t[1][i];
            int gr = t[2][i], gc = t[3][i];
            int pressed = t[4][i];
            if (!inGrid(pr, pc, s)) continue;
            int pcx = pc * TILE + ox, pcy = pr * TILE + oy;

            // Line from the plate to the gate cell it drives.
            g.setColor(0xCC66FF);
            // An out-of-grid gate only loses its line, box and label; the plate marker below is
            // still drawn.
            if (inGrid(gr, gc, s)) {
                int gcx = gc * TILE + ox, gcy = gr * TILE + oy;
                g.drawLine(pcx, pcy, gcx, gcy);
                // Gate marker, inset inside its cell.
                g.drawRect(gcx - TILE / 2 + 2, gcy - TILE / 2 + 2, TILE - 5, TILE - 5);

                // Gate label from the door tile's current code.
                int gt = s.grid[gr][gc];
                // Only the two closed door codes are named; any other code at the gate cell reads
                // as open.
                String gateLabel = gt == -16 ? "Trigger Door (front)" :
                            gt == -17 ? "Trigger Door (side)" : "Trigger Door (open)";
                pushLabel(gcx - TILE / 2 + 2, gcy - TILE, 0xCC66FF, gateLabel, PRIO_TRIGGER);
            }
            marker(g, pcx, pcy, 0xCC66FF,
                    pressed != 0 ? "Trigger [pressed]" : "Trigger [idle]", PRIO_TRIGGER);
        }
    }

    // --- Cutscene driver layer ----------------------------------------------------------

    private static void drawTriggers(Graphics g, LightBridge.LightState s, int ox, int oy) {
        byte[][] t = LightBridge.triggerTable();
        if (t == null || t.length < 4 || t[0] == null) return;

        for (int i = 0; i < t[0].length; i++) {
            int row = t[0][i], col = t[1][i], fired = t[2][i], eventId = t[3][i];
            if (!inGrid(row, col, s)) continue;

            String name = eventId == 2 ? "Cutscene: phone call from Helen"
                    : eventId == 3 ? "Cutscene: Thomas is bitten"
                    : eventId == 9 ? "Cutscene: Susan and the needle"
                    : "Cutscene Trigger #" + eventId;
            marker(g, col * TILE + ox, row * TILE + oy, 0xFF5555,
                    name + (fired != 0 ? " [fired]" : " [armed]"), PRIO_TRIGGER);
        }
    }

    // --- World features layer ------------------------------------------------------------

    /** A marker for every on-screen feature tile that {@link #worldLabel} names. */
    private static void drawWorld(Graphics g, LightBridge.LightState s, int ox, int oy) {
        byte[][] grid = s.grid;
        for (int r = 0; r < s.rows; r++) {
            for (int c = 0; c < s.cols; c++) {
                int code = grid[r][c];
                // Only negative (blocked) codes can be named features.
                if (code >= 0) continue;

                String label = worldLabel(code);
                if (label == null) continue;

                int cx = c * TILE + ox, cy = r * TILE + oy;
                if (offscreen(cx, cy)) continue;
                marker(g, cx, cy, 0xDDDDCC, label, PRIO_WORLD);
            }
        }
    }

    /** Name for a feature tile code, or null for plain structure. Books
     *  (-20..-26) carry their dialog id in the code. */
    private static String worldLabel(int code) {
        switch (code) {
            case -106: return "Window (open, side)";
            case -105: return "Window (open, front)";
            case -104: return "Window (closed, side)";
            case -103: return "Window (closed, front)";
            case -102: return "Exit Stairs";
            case -101: return "Exit Door (side)";
            case -100: return "Exit Door (front)";
            case -39: return "IV Stand";
            case -38: return "Cage (child inside)";
            case -37: return "Cage (opened)";
            case -36: return "Cage (empty)";
            case -35: return "Machine";
            case -34:
            case -33: return "Chair";
            case -32: return "Phone";
            case -31: return "Table (lab glassware)";
            case -30: return "Table (papers)";
            case -29: return "Table";
            case -28: return "Bed (foot)";
            case -27: return "Bed (head)";
            case -19: return "Closet (patient inside)";
            case -17: return "Trigger Door (side)";
            case -16: return "Trigger Door (front)";
            case -15: return "Locked Door (side)";
            case -14: return "Locked Door (front)";
            case -13: return "Door (side)";
            case -12: return "Door (front)";
            case -11: return "Closet (opened)";
            case -10: return "Closet (key)";
            case -9:  return "Closet (medikit)";
            case -8:  return "Closet (empty)";
            case -7:  return "Box";
            default:
                // Book codes carry their dialog id: -20 gives dialog 18 and -26 gives dialog 24.
                return code >= -26 && code <= -20
                        ? "Book (dialog " + (-code - 2) + ")" : null;
        }
    }

    // --- Actors layer --------------------------------------------------------------------

    private static void drawActors(Graphics g, int ox, int oy, int carried) {
        for (int which = 0; which < 4; which++) {
            int[] a = LightBridge.actor(which);
            if (a == null) continue;

            // Actor positions are world pixels, not cells, so they are offset directly without
            // multiplying by TILE.
            int cx = a[0] + ox, cy = a[1] + oy;
            if (offscreen(cx, cy)) continue;

            // Hit-frame box in the actor's colour.
            int color = ACTOR_COLORS[which];
            g.setColor(color);
            // The 14x16 box spans cy - 13 to cy + 3, so it sits mostly above the actor's anchor
            // point.
            g.drawRect(cx - 7, cy - 13, 14, 16);
            // Facing spoke in the same colour.
            int facing = a[2], tx = cx, ty = cy;
            // Facing uses the same 1..4 codes as dirGlyph; any other value leaves a zero-length
            // spoke.
            switch (facing) {
                case 1: tx = cx + 8; break;
                case 2: ty = cy + 8; break;
                case 3: tx = cx - 8; break;
                case 4: ty = cy - 8; break;
            }
            g.drawLine(cx, cy, tx, ty);

            // Level-aware name for the boss slot.
            String name = ACTOR_NAMES[which];
            if (which == 3) {
                int lvl = LightBridge.levelIndex();
                // Level indexes 12 and 14 give the boss slot its own name.
                name = lvl == 12 ? "Spine Girl"
                        : lvl == 14 ? "Helen (creature)" : name;
            }
            String label = name + dirGlyph(facing);
            if (which == 0) {
                label += carried >= 0
                        ? " carrying " + carriedName(carried) : " empty";
            }
            // Label above the actor's box.
            pushLabel(cx - 7, cy - 23, color, label, PRIO_ACTOR);
        }
    }

    /** Name of the carried light, read from its row in the light table. */
    private static String carriedName(int entryIndex) {
        LightBridge.LightState s = LightBridge.read();
        byte[][] t = s != null ? s.entities : null;
        // Only the upper bound is checked; the only caller passes a non-negative carried index.
        if (t == null || t.length < 6 || entryIndex >= t[5].length) return "L" + entryIndex;
        int type = t[5][entryIndex];
        return type >= 0 && type < LIGHT_NAMES.length ? LIGHT_NAMES[type] : "L" + entryIndex;
    }

    // --- Shared plumbing -----------------------------------------------------------

    /** Ring around a cell plus a collision-culled text label. */
    private static void marker(Graphics g, int cx, int cy, int color, String label, int prio) {
        g.setColor(color);
        // A width of TILE - 1 keeps the ring inside its own cell so neighbouring rings don't share
        // an edge.
        g.drawRect(cx - TILE / 2, cy - TILE / 2, TILE - 1, TILE - 1);
        pushLabel(cx - TILE / 2, cy - TILE / 2 - 10, color, label, prio);
    }

    /**
     * flushLabels only walks priorities from PRIO_ACTOR down to PRIO_ITEM, so a label pushed with
     * a priority outside 1..5 is never drawn.
     */
    private static final int PRIO_ITEM    = 1;
    private static final int PRIO_WORLD   = 2;
    private static final int PRIO_INTER   = 3;
    /**
     * Shares priority 3 with PRIO_INTER, so NPC, plate and cutscene labels compete by push order,
     * and drawEntities pushes interactables first.
     */
    private static final int PRIO_TRIGGER = 3;   // cutscene drivers + gates
    private static final int PRIO_LIGHT   = 4;
    private static final int PRIO_ACTOR   = 5;   // highest, drawn first

    // --- Collision-culled labels ------------------------------------------------------------
    //
    // Labels are collected during the pass and drawn in priority order,
    // skipping any whose box overlaps an already-accepted label. Ties among
    // equal-priority labels resolve by insertion order.

    private static final int MAX_LABELS = 1024;
    private static final int[] labelX = new int[MAX_LABELS];
    private static final int[] labelY = new int[MAX_LABELS];
    private static final int[] labelW = new int[MAX_LABELS];
    private static final int[] labelColor = new int[MAX_LABELS];
    private static final int[] labelPrio = new int[MAX_LABELS];
    private static final String[] labelText = new String[MAX_LABELS];
    private static int labelCount;

    private static void pushLabel(int x, int y, int color, String text, int prio) {
        // Labels past MAX_LABELS in one frame are dropped silently, as is null text.
        if (text == null || labelCount >= MAX_LABELS) return;
        int w = font != null ? font.stringWidth(text) : text.length() * 4;
        int h = font != null ? font.getHeight() : 8;

        // Keep the box fully on-screen.
        if (x + w > Graphics.VIRTUAL_WIDTH)  x = Graphics.VIRTUAL_WIDTH - w;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (y > Graphics.VIRTUAL_HEIGHT - h) y = Graphics.VIRTUAL_HEIGHT - h;

        labelX[labelCount] = x; labelY[labelCount] = y; labelW[labelCount] = w;
        labelColor[labelCount] = color; labelPrio[labelCount] = prio; labelText[labelCount] = text;
        labelCount++;
    }

    private static void flushLabels(Graphics g) {
        if (labelCount == 0) return;
        // Every label uses the same box height, taken from the shared font.
        int h = font != null ? font.getHeight() : 8;

        // Accepted boxes never outnumber pushed labels, so the MAX_LABELS-sized acc arrays can't
        // overflow.
        accCount = 0;

        // Priority buckets, highest first; accepted labels claim their box.
        for (int prio = PRIO_ACTOR; prio >= PRIO_ITEM; prio--) {
            for (int i = 0; i < labelCount; i++) {
                if (labelPrio[i] != prio) continue;
                // Edges that only touch don't count as overlap, because the test uses strict
                // inequalities.
                if (overlapsAccepted(labelX[i], labelY[i], labelW[i], h)) continue;

                accX[accCount] = labelX[i]; accY[accCount] = labelY[i]; accW[accCount] = labelW[i];
                accCount++;
                // Outline then fill so labels read over bright and dark maps.
                String t = labelText[i];
                int x = labelX[i], y = labelY[i];
                // The four 1 px black offsets make an outline, so each accepted label costs five
                // drawString calls.
                g.setColor(0x000000);
                g.drawString(t, x - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(t, x + 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(t, x, y - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(t, x, y + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(labelColor[i]);
                g.drawString(t, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private static boolean overlapsAccepted(int x, int y, int w, int h) {
        for (int i = 0; i < accCount; i++) {
            if (x < accX[i] + accW[i] && x + w > accX[i]
                && y < accY[i] + h && y + h > accY[i]) return true;
        }
        return false;
    }

    // Boxes of the labels already drawn in the current flush.
    private static final int[] accX = new int[MAX_LABELS], accY = new int[MAX_LABELS], accW = new int[MAX_LABELS];
    private static int accCount;

    private static String dirGlyph(int mode) {
        switch (mode) {
            case 1: return " >";
            case 2: return " v";
            case 3: return " <";
            case 4: return " ^";
            default: return "";
        }
    }

    private static boolean inGrid(int row, int col, LightBridge.LightState s) {
        return row >= 0 && row < s.rows && col >= 0 && col < s.cols;
    }

    private static boolean offscreen(int sx, int sy) {
        // A tile's top-left may be up to one TILE off the left or top edge and still count as
        // visible, since part of it shows.
        return sx < -TILE || sx > Graphics.VIRTUAL_WIDTH || sy < -TILE || sy > Graphics.VIRTUAL_HEIGHT;
    }

    /** Green shade for a cell code, brighter for higher values. */
    private static int gridColor(int v) {
        // Green rises 25 per step and saturates at v = 7 (80 + 175 = 255). For v = 3, green is 155
        // and the result is 0x309B30.
        int g = Math.min(255, 80 + v * 25);
        return 0x300000 | (g << 8) | 0x30;
    }

    /** One-line status for a settings page: active layers, camera, grid size
     *  and per-table entry counts. */
    public static String statusLine() {
        LightBridge.LightState s = LightBridge.read();
        // Returns null rather than a status line when there is no light state.
        if (s == null) return null;

        int interN = count(s.interactables);
        int itemN = count(LightBridge.itemTable());
        int plateN = count(LightBridge.plateTable());
        int trigN = count(LightBridge.triggerTable());
        return modeName() + "  cam " + s.camX + "," + s.camY + "  grid " + s.cols + "x" + s.rows
                + "  L" + s.entCount + " I" + interN + " it" + itemN + " pl" + plateN + " tr" + trigN;
    }

    private static int count(byte[][] table) {
        // Entry counts come from the width of row 0; the light table uses entCount instead.
        return table != null && table.length > 0 && table[0] != null ? table[0].length : 0;
    }

    private static String modeName() {
        StringBuilder sb = new StringBuilder();
        for (int f = 0; f < FAMILIES.length; f++) {
            if (familyOn[f]) sb.append(FAMILIES[f].toLowerCase()).append(' ');
        }
        // "off" stands in for an empty list of layers.
        return sb.length() == 0 ? "off" : sb.toString().trim();
    }
}
