// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).

/** Someone who walks the grid cell by cell; x, y is the pixel centre of the cell it is on. */
class Actor {
    static final int SPEED = 2;

    int x, y;
    /** 1 right, 2 down, 3 left, 4 up. */
    byte facing = 2;
    /** The cell it stands on, or walks to. */
    byte col, row;
    /** The column it walks from; its own column while it stands. */
    byte fromCol;

    Actor(int row, int col) {
        this.row = (byte) row;
        this.col = this.fromCol = (byte) col;
        x = col * 16;
        y = row * 16;
    }

    boolean moving() {
        return x != col * 16 || y != row * 16;
    }

    void moveTo(int toRow, int toCol) {
        fromCol = col;
        row = (byte) toRow;
        col = (byte) toCol;
    }

    void step() {
        x += Integer.signum(col * 16 - x) * SPEED;
        y += Integer.signum(row * 16 - y) * SPEED;
        if (!moving()) fromCol = col;
    }
}
