// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Keeps the level's tiles stamped into a mutable image a margin larger than the view. */
class TileRenderer {
    /** Tile codes -1..-39 (by -code) and -100..-106 (by -code - 60) to sprite ids. */
    private static final int[] OBJECT_SPRITES = {-1,
            0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 42, 43, 44, 46, 47, 49, 50, 13,
            51, 51, 51, 51, 51, 51, 51, 52, 53, 54, 55, 56, 58, 59, 59, 61, 62, 63, 64, 65,
            66, 67, 68, 69, 70, 71, 72};

    /** The current renderer's buffer. */
    static Graphics gfx;

    final Image buffer;
    private final Graphics own;
    private final int viewW, viewH, tileW, tileH, cols, rows, bufferW, bufferH;
    private final Level level;
    /** World position of the buffer's top left corner; unset until the first stamp. */
    int originX = Integer.MIN_VALUE, originY;

    TileRenderer(int viewW, int viewH, int tileW, int tileH, int cols, int rows, int marginX,
            int marginY, Level level) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cols = cols;
        this.rows = rows;
        this.level = level;
        bufferW = viewW + 2 * marginX * tileW;
        bufferH = viewH + 2 * marginY * tileH;
        buffer = Image.createImage(bufferW, bufferH);
        own = gfx = buffer.getGraphics();
    }

    static int spriteFor(byte code) {
        if (code >= 0) return Level.floorTable[Math.min(code, 7)];
        int slot = code >= -39 ? -code : code <= -100 && code >= -106 ? -code - 60 : -1;
        return slot < 0 ? -1 : OBJECT_SPRITES[slot];
    }

    /** Moves the buffer, and stamps it whole, when the view around the camera left it. */
    void follow(int[] camera) {
        int x = camera[0] - viewW / 2, y = camera[1] - viewH / 2;
        if (originX != Integer.MIN_VALUE && x >= originX && y >= originY
                && x + viewW <= originX + bufferW && y + viewH <= originY + bufferH) return;
        originX = x - (bufferW - viewW) / 2;
        originY = y - (bufferH - viewH) / 2;
        stamp(own, originX, originY, originX + bufferW - 1, originY + bufferH - 1, true);
    }

    /** Stamps the tiles of a world rectangle (inclusive) into g: the floor by its light level
     *  (under an object, the brightest floor beside it), and with objects also the walls and
     *  objects over it. */
    void stamp(Graphics g, int x0, int y0, int x1, int y1, boolean objects) {
        if (originX == Integer.MIN_VALUE) {
            follow(level.camera);
            return;
        }
        Image sheet = (Image) Res.sheets[0];
        g.setClip(0, 0, bufferW, bufferH);
        int c0 = Math.max(Math.floorDiv(x0 + tileW / 2, tileW), Math.floorDiv(originX + tileW / 2, tileW));
        int c1 = Math.min(Math.floorDiv(x1 + tileW / 2, tileW),
                Math.floorDiv(originX + bufferW - 1 + tileW / 2, tileW));
        int r0 = Math.max(Math.floorDiv(y0 + tileH / 2, tileH), Math.floorDiv(originY + tileH / 2, tileH));
        int r1 = Math.min(Math.floorDiv(y1 + tileH / 2, tileH),
                Math.floorDiv(originY + bufferH - 1 + tileH / 2, tileH));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int x = c * tileW - originX, y = r * tileH - originY;
                if (r < 0 || r >= rows || c < 0 || c >= cols) {
                    g.setColor(0);
                    g.fillRect(x - tileW / 2, y - tileH / 2, tileW, tileH);
                    continue;
                }
                byte code = level.grid[r][c];
                short[] a = Res.sprites[Level.floorTable[code >= 0 ? code : level.lightAround(r, c)]];
                g.drawRegion(sheet, a[0], a[1], a[2], a[3], 0, x - a[4], y - a[5],
                        Graphics.TOP | Graphics.LEFT);
                int id = code < 0 && objects ? spriteFor(code) : -1;
                if (id >= 0) {
                    a = Res.sprites[id];
                    g.setClip(x - a[4], y - a[5], a[2], a[3]);
                    g.drawImage(sheet, x - a[4] - a[0], y - a[5] - a[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, bufferW, bufferH);
                }
            }
        }
    }
}
