// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** MIDI players for the sounds in the jar (s<id>.mid): a looping music track at a time, and
 *  one-shot effects. */
class Sound {
    static final int MENU = 28, LEVEL = 29, CLICK = 30, HURT = 31;
    static boolean on = true;
    private static final Player[] players = new Player[32];
    private static int music = -1;

    static void set(boolean enabled) {
        on = enabled;
        Controller.write("options", new byte[] {(byte) (on ? 1 : 0)});
        if (!on) closeAll();
    }

    /** loop -1 plays music until another track starts; a positive loop plays an effect. */
    static void play(int id, int loop) {
        if (!on || id < 0 || id >= players.length) return;
        try {
            if (loop < 0) {
                if (music == id) return;
                if (music >= 0 && players[music] != null) players[music].stop();
                music = id;
            } else {
                close(id);
            }
            if (players[id] == null) players[id] = create(id);
            Player player = players[id];
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) volume.setLevel(loop < 0 ? 60 : 90);
            player.setLoopCount(loop);
            player.start();
        } catch (Exception e) {
        }
    }

    private static Player create(int id) throws Exception {
        InputStream in = Sound.class.getResourceAsStream("/s" + id + ".mid");
        Player player = Manager.createPlayer(in, "audio/midi");
        player.prefetch();
        return player;
    }

    static void prefetch() {
        try {
            if (players[MENU] == null) players[MENU] = create(MENU);
            if (players[LEVEL] == null) players[LEVEL] = create(LEVEL);
        } catch (Exception e) {
        }
    }

    private static void close(int id) {
        if (players[id] != null) players[id].close();
        players[id] = null;
    }

    static void closeAll() {
        for (int id = 0; id < players.length; id++) close(id);
        music = -1;
    }

    static void pauseMusic() {
        try {
            if (music >= 0 && players[music] != null) players[music].stop();
        } catch (Exception e) {
        }
    }

    static void resumeMusic() {
        try {
            if (on && music >= 0 && players[music] != null) players[music].start();
        } catch (Exception e) {
        }
    }
}
