// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** A level: a grid of walls, objects and lit floor, its lights, people and objects. The player
 *  walks it cell by cell; the floor cells hold their light level 0..7, worked out from the
 *  lights that are on. */
public class Level extends Screen {
    static final int COUNT = 2, HUD = 40;
    static final int LANTERN = 0, FLASHLIGHT = 1, MIRROR = 2, AMBIENT = 3, WINDOW = 4;

    private static final String CHARS = "#=BCKDdLTxFrnbethSW";
    private static final byte[] CODES = {-1, -2, -7, -19, -10, -12, -13, -14, -16, -17, -18,
            -20, -24, -27, -28, -29, -33, -102, -103};
    private static final String[][] MAPS = {{
            "############W#######",
            "#......#..n.......C#",
            "F......#...........#",
            "#.b....d...........#",
            "#.e....#....h......#",
            "#......#..r........#",
            "#..B...#...........#",
            "=======#======L=====",
            "#..............#...#",
            "#..............#...#",
            "#..............x..S#",
            "#..............#...#",
            "#..............#...#",
            "####################"}, {
            "#####W##########",
            "#...........C..#",
            "#..t...........#",
            "#......B....b..#",
            "#...........e..#",
            "======D=========",
            "#..............#",
            "#..............#",
            "#.........h....#",
            "#.............S#",
            "#..............#",
            "################"}};
    private static final int[][] FLOORS = {{96, 17, 18, 19, 20, 21, 22, 99},
            {96, 33, 34, 35, 36, 37, 38, 39}};
    /** {row, col, radius, mode, on, type} */
    private static final int[][][] LIGHTS = {
            {{4, 4, 4, 2, 1, LANTERN}, {2, 0, 4, 1, 1, 5}, {0, 12, 5, 2, 0, WINDOW},
                    {5, 16, 3, 0, 1, AMBIENT}, {9, 2, 8, 1, 1, FLASHLIGHT}, {9, 9, 5, 2, 0, MIRROR}},
            {{2, 2, 4, 2, 1, LANTERN}, {0, 5, 5, 2, 0, WINDOW}, {8, 4, 4, 0, 1, AMBIENT},
                    {7, 13, 6, 3, 1, FLASHLIGHT}}};
    /** {row, col, talked, kind}: 18 a patient, 0..17 someone to talk to */
    private static final int[][][] PEOPLE = {{{1, 18, 0, 18}, {4, 15, 0, 7}},
            {{1, 12, 0, 18}, {7, 8, 0, 10}}};
    /** {row, col, variant} */
    private static final int[][][] DECOR = {{{9, 12, 0}, {11, 5, 1}, {12, 2, 3}},
            {{7, 3, 4}, {10, 10, 2}}};
    /** {row, col, gate row, gate col, pressed} */
    private static final int[][][] PLATES = {{{12, 12, 10, 15, 0}}, {}};
    /** {row, col, fired, cutscene chain} */
    private static final int[][][] TRIGGERS = {{{10, 17, 0, 0}}, {}};
    private static final int[][] STARTS = {{2, 3}, {1, 2}};
    private static final int[] NPC_SPRITES = {84, 85, 87, 88};

    static int[] floorTable;
    static int playHeight;
    static int[] lampSprites = {14, 14, 15, 16, 23};
    static int[] mirrorSprites = {24, 24, 25, 26, 27};
    static TileRenderer tiles;

    byte index;
    byte[][] grid;
    int[] camera = new int[2];
    byte[][] lights;
    byte[][][] footprints;
    byte[][] people;
    byte peopleCount;
    byte[][] decor;
    byte[][] plates;
    byte[][] triggers;
    Actor player;
    byte carried = -1;
    byte health, maxHealth = 5, keys, saved, toSave;
    int objective;
    int fearTime, fearLimit = 150;
    boolean rebake;
    byte dirtyTop, dirtyLeft, dirtyBottom, dirtyRight;
    private final int rows, cols;
    private int heldKey;
    private boolean leaving;

    Level(int number) {
        index = (byte) number;
        String[] map = MAPS[number];
        rows = map.length;
        cols = map[0].length();
        grid = new byte[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int k = CHARS.indexOf(map[r].charAt(c));
                grid[r][c] = k < 0 ? 0 : CODES[k];
            }
        }
        floorTable = (int[]) FLOORS[number].clone();
        lights = table(LIGHTS[number], 6);
        footprints = new byte[lights[0].length][][];
        people = table(PEOPLE[number], 4);
        peopleCount = (byte) people[0].length;
        for (int i = 0; i < peopleCount; i++) if (people[3][i] >= 18) toSave++;
        decor = table(DECOR[number], 3);
        plates = table(PLATES[number], 5);
        triggers = table(TRIGGERS[number], 4);
        player = new Actor(STARTS[number][0], STARTS[number][1]);
        health = maxHealth;
        playHeight = height - HUD;
        tiles = new TileRenderer(width, playHeight, 16, 16, cols, rows, 1, 1, this);
        relight();
        updateCamera();
        updateObjective();
    }

    private static byte[][] table(int[][] entries, int fields) {
        byte[][] t = new byte[fields][entries.length];
        for (int i = 0; i < entries.length; i++) {
            for (int f = 0; f < fields; f++) t[f][i] = (byte) entries[i][f];
        }
        return t;
    }

    void shown() {
        Sound.play(Sound.LEVEL, -1);
    }

    void tick() {
        if (player.moving()) {
            player.step();
            if (!player.moving()) arrived();
        } else if (heldKey != 0) {
            walk(heldKey);
        }
        if (grid[player.row][player.col] == 0) {
            if (++fearTime >= fearLimit) {
                fearTime = 0;
                health--;
                Sound.play(Sound.HURT, 1);
                if (health <= 0) App.post(App.GAME_OVER, null);
            }
        } else {
            fearTime = 0;
        }
        updateCamera();
    }

    void keyPressed(int key) {
        if (key >= 19 && key <= 22) {
            heldKey = key;
            if (!player.moving()) walk(key);
        } else if (key == -5) {
            if (!player.moving()) interact();
        } else if (key == -6) {
            heldKey = 0;
            Controller.pause(this);
        }
    }

    void keyReleased(int key) {
        if (key == heldKey) heldKey = 0;
    }

    private void walk(int key) {
        player.facing = (byte) (key == 22 ? 1 : key == 20 ? 2 : key == 21 ? 3 : 4);
        if (carried >= 0 && lights[5][carried] != LANTERN && lights[3][carried] != player.facing) {
            lights[3][carried] = player.facing;
            relight();
        }
        int r = player.row + dRow(), c = player.col + dCol();
        if (free(r, c)) {
            player.moveTo(r, c);
        } else if (inGrid(r, c) && (grid[r][c] == -12 || grid[r][c] == -13)) {
            open(r, c);
        } else if (inGrid(r, c) && grid[r][c] == -102) {
            leave();
        }
    }

    private int dRow() {
        return player.facing == 2 ? 1 : player.facing == 4 ? -1 : 0;
    }

    private int dCol() {
        return player.facing == 1 ? 1 : player.facing == 3 ? -1 : 0;
    }

    private void arrived() {
        int r = player.row, c = player.col;
        if (carried >= 0) {
            lights[0][carried] = (byte) r;
            lights[1][carried] = (byte) c;
            relight();
        }
        for (int i = 0; i < plates[0].length; i++) {
            if (plates[0][i] == r && plates[1][i] == c && plates[4][i] == 0) {
                plates[4][i] = 1;
                open(plates[2][i], plates[3][i]);
            }
        }
        for (int i = 0; i < triggers[0].length; i++) {
            if (triggers[0][i] == r && triggers[1][i] == c && triggers[2][i] == 0) {
                triggers[2][i] = 1;
                App.post(App.CUTSCENE, Integer.valueOf(triggers[3][i]));
            }
        }
    }

    /** Fire: talk to someone, take or put down a light, or use the cell in front. */
    private void interact() {
        int r = player.row + dRow(), c = player.col + dCol();
        int person = personAt(r, c);
        if (person >= 0) {
            talk(person);
            return;
        }
        int light = lightAt(r, c);
        if (carried < 0 && light >= 0) {
            carried = (byte) light;
            lights[0][light] = player.row;
            lights[1][light] = player.col;
            if (lights[5][light] != LANTERN) lights[3][light] = player.facing;
            Sound.play(Sound.CLICK, 1);
            relight();
            updateObjective();
            return;
        }
        if (!inGrid(r, c)) return;
        int code = grid[r][c];
        if (code == -12 || code == -13) {
            open(r, c);
        } else if (code == -14 || code == -15) {
            if (keys > 0) {
                keys--;
                open(r, c);
                updateObjective();
            } else {
                message(Res.text(14), -1);
            }
        } else if (code == -103 || code == -105) {
            grid[r][c] = (byte) (code == -103 ? -105 : -103);
            for (int i = 0; i < lights[0].length; i++) {
                if (lights[5][i] == WINDOW && lights[0][i] == r && lights[1][i] == c)
                    lights[4][i] = (byte) (code == -103 ? 1 : 0);
            }
            Sound.play(Sound.CLICK, 1);
            relight();
        } else if (code == -19) {
            grid[r][c] = -11;
            release(r, c);
        } else if (code >= -10 && code <= -8) {
            grid[r][c] = -11;
            if (code == -10) keys++;
            message(Res.text(code == -10 ? 15 : 16), -1);
            updateObjective();
        } else if (code <= -20 && code >= -26) {
            message(Res.text(-code - 2), Res.PORTRAIT_NOTE);
        } else if (code == -102) {
            leave();
        } else if (carried >= 0 && free(r, c)) {
            lights[0][carried] = (byte) r;
            lights[1][carried] = (byte) c;
            if (lights[5][carried] != LANTERN) lights[3][carried] = player.facing;
            carried = -1;
            Sound.play(Sound.CLICK, 1);
            relight();
            updateObjective();
        }
    }

    private void open(int r, int c) {
        grid[r][c] = 0;
        Sound.play(Sound.CLICK, 1);
        relight();
    }

    private void leave() {
        if (leaving) return;
        leaving = true;
        App.post(App.LEVEL_DONE, Integer.valueOf(index));
    }

    /** The patient locked in a closet steps out beside it. */
    private void release(int r, int c) {
        for (int i = 0; i < peopleCount; i++) {
            if (people[0][i] != r || people[1][i] != c) continue;
            int[] around = {1, 0, 0, -1, 0, 1, -1, 0};
            for (int k = 0; k < around.length; k += 2) {
                int nr = r + around[k], nc = c + around[k + 1];
                if (free(nr, nc) && (nr != player.row || nc != player.col)) {
                    people[0][i] = (byte) nr;
                    people[1][i] = (byte) nc;
                    break;
                }
            }
        }
        Sound.play(Sound.CLICK, 1);
    }

    private void talk(int person) {
        int kind = people[3][person];
        if (kind == 18 || kind == 19) {
            if (people[2][person] != 0) {
                message(Res.text(27), Res.PORTRAIT_PATIENT);
            } else if (grid[people[0][person]][people[1][person]] > 1) {
                people[2][person] = 1;
                saved++;
                message(Res.text(25), Res.PORTRAIT_PATIENT);
                updateObjective();
            } else {
                message(Res.text(26), Res.PORTRAIT_PATIENT);
            }
        } else {
            int[] pages = people[2][person] == 0 ? new int[] {28, 29} : new int[] {30};
            App.show(new Dialog(this, pages, App.DIALOG_DONE, person));
        }
    }

    /** After the first talk, the nurse hands over a key. */
    void talked(int person) {
        if (person < 0 || person >= peopleCount || people[2][person] != 0) return;
        people[2][person] = 1;
        keys++;
        Sound.play(Sound.CLICK, 1);
        updateObjective();
    }

    /** Shows a message over the level. */
    void message(String text, int portrait) {
        App.show(new Popup(this, text, portrait));
    }

    int npcSprite(byte kind) {
        return kind == 18 ? 60 : kind == 19 ? 79 : kind >= 0 ? NPC_SPRITES[kind % 4] : 88;
    }

    private boolean inGrid(int r, int c) {
        return r >= 0 && r < rows && c >= 0 && c < cols;
    }

    private boolean lockedIn(int person) {
        int code = grid[people[0][person]][people[1][person]];
        return code == -19 || code == -38;
    }

    private int personAt(int r, int c) {
        for (int i = 0; i < peopleCount; i++) {
            if (people[0][i] == r && people[1][i] == c && !lockedIn(i)) return i;
        }
        return -1;
    }

    /** A light lying on the floor (lantern, flashlight or mirror) that can be picked up. */
    private int lightAt(int r, int c) {
        for (int i = 0; i < lights[0].length; i++) {
            if (i != carried && lights[5][i] <= MIRROR && lights[0][i] == r && lights[1][i] == c)
                return i;
        }
        return -1;
    }

    private boolean free(int r, int c) {
        return inGrid(r, c) && grid[r][c] >= 0 && personAt(r, c) < 0 && lightAt(r, c) < 0;
    }

    private void updateObjective() {
        boolean locked = false;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) locked |= grid[r][c] == -14 || grid[r][c] == -15;
        }
        objective = carried < 0 && saved == 0 ? 31 : saved < toSave ? 32
                : locked && keys == 0 ? 33 : 34;
    }

    /** Works out every light's footprint and the floor's light levels; changed cells are
     *  marked for the tile renderer. */
    private void relight() {
        int n = lights[0].length;
        for (int i = 0; i < n; i++) {
            if (carried == i) {
                lights[0][i] = player.row;
                lights[1][i] = player.col;
            }
            if (lights[5][i] != MIRROR) footprints[i] = lights[4][i] != 0 ? footprint(i) : null;
        }
        for (int m = 0; m < n; m++) {
            if (lights[5][m] != MIRROR) continue;
            boolean lit = false;
            for (int f = 0; f < n; f++) {
                if (lights[5][f] == FLASHLIGHT && footprints[f] != null) lit |= covers(f, lights[0][m], lights[1][m]) > 0;
            }
            lights[4][m] = (byte) (lit ? 1 : 0);
            footprints[m] = lit ? footprint(m) : null;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (grid[r][c] < 0) continue;
                int level = 0;
                for (int i = 0; i < n; i++) level = Math.max(level, covers(i, r, c));
                if (grid[r][c] != level) {
                    grid[r][c] = (byte) level;
                    dirty(r, c);
                }
            }
        }
    }

    private int covers(int light, int r, int c) {
        byte[][] fp = footprints[light];
        if (fp == null) return 0;
        int fr = r - lights[0][light] + lights[2][light] - 1, fc = c - lights[1][light] + lights[2][light] - 1;
        return fr >= 0 && fr < fp.length && fc >= 0 && fc < fp.length ? fp[fr][fc] : 0;
    }

    private byte[][] footprint(int i) {
        int lr = lights[0][i], lc = lights[1][i], radius = lights[2][i], mode = lights[3][i];
        int type = lights[5][i];
        int dx = mode == 1 ? 1 : mode == 3 ? -1 : 0, dy = mode == 2 ? 1 : mode == 4 ? -1 : 0;
        boolean aimed = type != LANTERN && type != AMBIENT;
        byte[][] fp = new byte[2 * radius - 1][2 * radius - 1];
        for (int dr = 1 - radius; dr < radius; dr++) {
            for (int dc = 1 - radius; dc < radius; dc++) {
                int r = lr + dr, c = lc + dc;
                double d = Math.sqrt(dr * dr + dc * dc);
                if (!inGrid(r, c) || grid[r][c] < 0 || d >= radius) continue;
                int along = dc * dx + dr * dy, across = Math.abs(dc * dy - dr * dx);
                if (aimed && d > 0 && (along <= 0 || across > along)) continue;
                if (!sees(lr, lc, r, c)) continue;
                int level = type == AMBIENT ? 3 : (int) Math.round(8 * (1 - d / radius));
                fp[dr + radius - 1][dc + radius - 1] = (byte) Math.max(1, Math.min(7, level));
            }
        }
        return fp;
    }

    /** Whether no wall (codes -1..-19) stands between two cells. */
    private boolean sees(int r0, int c0, int r1, int c1) {
        int dr = Math.abs(r1 - r0), dc = Math.abs(c1 - c0);
        int sr = r0 < r1 ? 1 : -1, sc = c0 < c1 ? 1 : -1, err = dc - dr;
        int r = r0, c = c0;
        while (true) {
            int e2 = 2 * err;
            if (e2 > -dr) {
                err -= dr;
                c += sc;
            }
            if (e2 < dc) {
                err += dc;
                r += sr;
            }
            if (r == r1 && c == c1) return true;
            if (grid[r][c] <= -1 && grid[r][c] >= -19) return false;
        }
    }

    /** The brightest floor beside a wall or object cell, for the floor under it. */
    int lightAround(int r, int c) {
        int level = 0;
        for (int k = 0; k < 4; k++) {
            int nr = r + (k == 0 ? -1 : k == 1 ? 1 : 0), nc = c + (k == 2 ? -1 : k == 3 ? 1 : 0);
            if (inGrid(nr, nc) && grid[nr][nc] > level) level = grid[nr][nc];
        }
        return level;
    }

    /** Marks a changed cell, and the cells beside it whose floor follows it, for a rebake. */
    private void dirty(int r, int c) {
        int top = Math.max(0, r - 1), left = Math.max(0, c - 1);
        if (!rebake) {
            dirtyTop = (byte) top;
            dirtyLeft = (byte) left;
            dirtyBottom = (byte) (r + 1);
            dirtyRight = (byte) (c + 1);
            rebake = true;
        } else {
            dirtyTop = (byte) Math.min(dirtyTop, top);
            dirtyLeft = (byte) Math.min(dirtyLeft, left);
            dirtyBottom = (byte) Math.max(dirtyBottom, r + 1);
            dirtyRight = (byte) Math.max(dirtyRight, c + 1);
        }
    }

    /** Centres the view (r.b wide, the play height tall) on the player, kept inside the room. */
    public boolean updateCamera() {
        int x = follow(player.x, cols, width), y = follow(player.y, rows, playHeight);
        boolean moved = x != camera[0] || y != camera[1];
        camera[0] = x;
        camera[1] = y;
        return moved;
    }

    private static int follow(int at, int cells, int view) {
        int min = view / 2 - 8, max = cells * 16 - 8 - view / 2;
        return min > max ? cells * 8 - 8 : Math.max(min, Math.min(max, at));
    }

    private int lightSprite(int i) {
        int type = lights[5][i], mode = lights[3][i];
        return type == LANTERN ? Res.LANTERN
                : (type == FLASHLIGHT ? lampSprites : mirrorSprites)[Math.max(0, Math.min(4, mode))];
    }

    void paint(Graphics g) {
        int h = playHeight;
        int ox = width / 2 - camera[0], oy = h / 2 - camera[1];
        TileRenderer t = tiles;
        if (rebake) {
            rebake = false;
            t.stamp(TileRenderer.gfx, dirtyLeft * 16 - 8, dirtyTop * 16 - 8, dirtyRight * 16 + 7,
                    dirtyBottom * 16 + 7, true);
        }
        t.follow(camera);
        g.setClip(0, 0, width, h);
        g.drawImage(t.buffer, t.originX + ox, t.originY + oy, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < decor[0].length; i++) {
            Res.drawSprite(g, Res.DECALS[decor[2][i]], decor[1][i] * 16 + ox, decor[0][i] * 16 + oy, h);
        }
        for (int i = 0; i < plates[0].length; i++) {
            Res.drawSprite(g, Res.PLATE, plates[1][i] * 16 + ox, plates[0][i] * 16 + oy, h);
        }
        for (int i = 0; i < lights[0].length; i++) {
            if (i != carried && lights[5][i] <= MIRROR)
                Res.drawSprite(g, lightSprite(i), lights[1][i] * 16 + ox, lights[0][i] * 16 + oy, h);
        }
        for (int i = 0; i < peopleCount; i++) {
            if (!lockedIn(i))
                Res.drawSprite(g, npcSprite(people[3][i]), people[1][i] * 16 + ox, people[0][i] * 16 + oy, h);
        }
        int px = player.x + ox, py = player.y + oy;
        Res.drawSprite(g, Res.PLAYER + player.facing - 1, px, py, h);
        if (carried >= 0) Res.drawSprite(g, lightSprite(carried), px + 6, py - 2, h);
        g.setClip(0, 0, width, height);
        g.setColor(0x080808);
        g.fillRect(0, h, width, height - h);
        for (int i = 0; i < health; i++) Res.drawIcon(g, Res.HEART, 6 + i * 12, h + 6);
        Res.drawIcon(g, Res.KEY, width - 70, h + 8);
        Res.drawIcon(g, Res.PATIENT, width - 40, h + 6);
        g.setFont(Res.textFont);
        g.setColor(0xC0C0C0);
        g.drawString(String.valueOf(keys), width - 56, h + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(saved + "/" + toSave, width - 28, h + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(Res.text(objective), 6, h + 21, Graphics.TOP | Graphics.LEFT);
    }
}
