// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).

/** A menu entry: its options (one text block each, a plain entry has one) and what it does. */
class MenuItem {
    /** A plain entry, or one that steps through its options. */
    static final byte ACTION = 1, CHOICE = 2;

    TextBlock[] options;
    int option;
    boolean enabled = true;
    byte type;
    int action;

    MenuItem(int action, byte type, TextBlock[] options) {
        this.action = action;
        this.type = type;
        this.options = options;
    }

    TextBlock current() {
        return options[option];
    }
}
