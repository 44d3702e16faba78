// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.rms.RecordStore;

/** The game flow: new game, continue, pause, and the saved progress. */
class Controller {
    /** A paused level or a saved game can be continued. */
    static boolean canContinue;
    static int levelToStart;
    /** The level behind the pause menu. */
    static Screen paused;
    static int savedLevel = -1;

    static void loadSaved() {
        byte[] progress = read("progress");
        savedLevel = progress != null && progress.length > 0 ? progress[0] : -1;
        byte[] options = read("options");
        Sound.on = options == null || options.length == 0 || options[0] != 0;
        update();
    }

    static void update() {
        canContinue = paused != null || savedLevel >= 0;
    }

    static void newGame() {
        paused = null;
        levelToStart = 0;
        App.post(App.START_LEVEL, null);
    }

    static void continueGame() {
        if (paused != null) {
            App.show(paused);
        } else if (savedLevel >= 0) {
            levelToStart = savedLevel;
            App.post(App.START_LEVEL, null);
        }
    }

    static void pause(Level level) {
        paused = level;
        update();
        App.show(Menu.load(Menu.PAUSE));
    }

    static void save(int level) {
        savedLevel = level;
        write("progress", new byte[] {(byte) level});
        update();
    }

    static void finished() {
        paused = null;
        savedLevel = -1;
        try {
            RecordStore.deleteRecordStore("progress");
        } catch (Exception e) {
        }
        update();
    }

    /** Closes the players, and loads the music again while the sound is on. */
    void reloadSounds() {
        Sound.closeAll();
        if (Sound.on) Sound.prefetch();
    }

    static byte[] read(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void write(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
