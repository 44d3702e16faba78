// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Texts by id, the sprite table over the sheet in the jar, and the fonts. */
class Res {
    static final int HEART = 76, KEY = 77, PATIENT = 93, LANTERN = 12, DARK = 96, PLATE = 98,
            PORTRAIT_PATIENT = 94, PORTRAIT_NURSE = 95, PORTRAIT_NOTE = 97, PLAYER = 100;
    static final int[] DECALS = {45, 30, 82, 83, 86};

    /** One row a sprite: {srcX, srcY, w, h, dx, dy, sheet}; (dx, dy) is the point drawn at the
     *  position (a cell's centre for tiles). Sprite id n sits in cell n of the 16-wide sheet. */
    static final short[][] sprites = new short[104][];
    static Object[] sheets;
    static Font titleFont, itemFont, textFont;

    static {
        for (int id = 0; id < sprites.length; id++) frame(id, 16, 16, 8, 8);
        frame(7, 12, 12, 6, 4);                       // a box, narrower than its cell
        int[] standing = {60, 79, 84, 85, 87, 88, 100, 101, 102, 103};
        for (int i = 0; i < standing.length; i++) frame(standing[i], 16, 16, 8, 12);
        frame(HEART, 10, 9, 0, 0);
        frame(KEY, 12, 8, 0, 0);
        frame(PATIENT, 10, 12, 0, 0);
    }

    private static void frame(int id, int w, int h, int dx, int dy) {
        sprites[id] = new short[] {(short) (id % 16 * 16), (short) (id / 16 * 16), (short) w,
                (short) h, (short) dx, (short) dy, 0};
    }

    private static final String[] TEXTS = new String[60];

    static {
        String[] t = TEXTS;
        t[0] = "Main menu"; t[1] = "New game"; t[2] = "Continue"; t[3] = "Options"; t[4] = "Help";
        t[5] = "Exit"; t[6] = "Paused"; t[7] = "Resume"; t[8] = "Quit to main menu";
        t[9] = "Sound: on"; t[10] = "Sound: off"; t[11] = "Back"; t[12] = "Select";
        t[13] = "Loading"; t[14] = "The door is locked."; t[15] = "You found a key.";
        t[16] = "The closet is empty."; t[17] = "Help";
        t[18] = "Note:\nThe night nurse has the key to the lower ward.";
        t[22] = "Notes:\nThe dark wears you down, so stay in the light.\n"
                + "A lantern goes where you go; a flashlight lights what it faces, and a mirror "
                + "passes its beam on.\nOpen windows and doors to let the light in.\n"
                + "Fire picks up or puts down a light, talks, reads and opens.";
        t[25] = "Patient:\nThank you. I will wait here in the light.";
        t[26] = "Patient:\nIt is too dark. Bring a light closer, please.";
        t[27] = "Patient:\nI am all right now.";
        t[28] = "Nurse:\nYou are up at last. The lights failed an hour ago.";
        t[29] = "Nurse:\nTake this key to the lower ward, and keep a light with you.";
        t[30] = "Nurse:\nThe stairs are past the plate door.";
        t[31] = "Take a light"; t[32] = "Free the patient"; t[33] = "Get the key";
        t[34] = "Find the stairs";
        t[35] = "Moving\nArrows or the stick walk one cell at a time.";
        t[36] = "Light\nEvery floor cell has a light level from 0 to 7.";
        t[37] = "Darkness\nStanding in the dark costs a heart after a while.";
        t[38] = "Lantern\nPick it up with Fire and it lights the cells around you.";
        t[39] = "Flashlight\nIt lights the cells in front of it.";
        t[40] = "Mirrors\nA mirror in a flashlight's beam passes it on.";
        t[41] = "Windows\nOpen a window with Fire to let the moon in.";
        t[42] = "Patients\nOpen their closets and talk to them in the light.";
        t[43] = "Keys\nA locked door takes one key.";
        t[44] = "Plates\nStep on a plate to open its door.";
        t[45] = "Stairs\nThe stairs lead to the next floor.";
        t[46] = "Saving\nEvery floor you reach is saved.";
        t[50] = "A cold draft rises from the stairwell.";
        t[51] = "Nurse:\nWhatever you hear down there, keep your light on.";
        t[52] = "The stairs creak under your feet.";
        t[53] = "Somewhere below, a door slams shut.";
        t[54] = "Morning light reaches the ward windows.";
        t[55] = "Patient:\nIs it over?";
        t[56] = "One by one, the lights come back on.";
    }

    static String text(int id) {
        return id >= 0 && id < TEXTS.length && TEXTS[id] != null ? TEXTS[id] : "";
    }

    static void loadFonts() {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void loadSheet() {
        try {
            sheets = new Object[] {Image.createImage("/sheet.png")};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Draws a sprite with its point at (x, y): the clip is set to the sprite's rectangle (cut
     *  at the bottom of the view) and the whole sheet drawn so the frame falls in it. */
    static void drawSprite(Graphics g, int id, int x, int y, int bottom) {
        short[] a = sprites[id];
        int left = x - a[4], top = y - a[5];
        int x0 = Math.max(0, left), y0 = Math.max(0, top);
        int x1 = Math.min(Screen.width, left + a[2]), y1 = Math.min(bottom, top + a[3]);
        if (x1 <= x0 || y1 <= y0) return;
        g.setClip(x0, y0, x1 - x0, y1 - y0);
        g.drawImage((Image) sheets[a[6]], left - a[0], top - a[1], Graphics.TOP | Graphics.LEFT);
    }

    /** A sprite as a region, for the status strip and boxes. */
    static void drawIcon(Graphics g, int id, int x, int y) {
        short[] a = sprites[id];
        g.drawRegion((Image) sheets[a[6]], a[0], a[1], a[2], a[3], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
