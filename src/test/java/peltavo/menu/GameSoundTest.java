package peltavo.menu;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import peltavo.TestApp;
import peltavo.lwjgl3.audio.PlayerCompat;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The game's MIDI through Manager and PlayerCompat. Java's software synthesizer needs an
 * audio line, and a test machine under Xvfb has no sound card: {@link Device} stands in for one.
 */
public class GameSoundTest {
    private static final List<Player> players = new CopyOnWriteArrayList<>();

    /** A sound card that takes the samples in real time and keeps the loudest. Listed in
     *  META-INF/services; it shows itself only in this test's JVM. */
    public static class Device extends MixerProvider {
        static volatile boolean on;
        static volatile int loudest;
        private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") { };

        @Override
        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class<?>[] {Mixer.class, SourceDataLine.class}, (self, m, a) -> {
                switch (m.getName()) {
                    case "getLine": return getMixer(info);
                    case "getMaxLines": return -1;
                    case "getBufferSize": return 17640;
                    case "getFormat": return new AudioFormat(44100, 16, 2, true, false);
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == a[0];
                    case "write":
                        byte[] b = (byte[]) a[0];
                        for (int i = (int) a[1]; i + 1 < (int) a[1] + (int) a[2]; i += 2)
                            loudest = Math.max(loudest, Math.abs((short) (b[i] & 255 | b[i + 1] << 8)));
                        Thread.sleep((int) a[2] / 176);    // 44.1 kHz stereo 16 bit: 176 B a ms
                        return a[2];
                }
                Class<?> r = m.getReturnType();
                return r == boolean.class ? true : r == int.class ? 0 : r == long.class ? 0L
                        : r == float.class ? 0f : r.isArray() ? Array.newInstance(r.getComponentType(), 0)
                        : r == String.class ? "test" : null;
            });
        }
    }

    private static Object field(int player, String name) throws Exception {
        Field f = PlayerCompat.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(players.get(player));
    }

    private static Sequencer sequencer(int player) throws Exception {
        return (Sequencer) field(player, "_Sequencer");
    }

    /** MIDI channel volume (controller 7) on the player's synthesizer. */
    private static int volume(int player) throws Exception {
        return ((Synthesizer) field(player, "_Synthesizer")).getChannels()[0].getController(7);
    }

    @Test
    public void menuMusicLoopsAndStopsForTheLevelsAndAnEffectPlaysOnceAtItsVolume() throws Exception {
        Device.on = true;
        TestApp.game();
        Field factory = Manager.class.getDeclaredField("factory");
        factory.setAccessible(true);
        Manager.PlayerFactory program = (Manager.PlayerFactory) factory.get(null);
        Manager.setPlayerFactory(stream -> {
            Player player = program.createPlayer(stream);
            players.add(player);
            return player;
        });
        TestApp.standIn();
        // The game loads its menu (0) and level (1) music, and plays the menu music in the menu.
        TestApp.until(() -> GameBridge.currentMenuId() == 1 && players.size() == 2
                && sequencer(0) != null && sequencer(0).isRunning());
        assertEquals(Sequencer.LOOP_CONTINUOUSLY, sequencer(0).getLoopCount());
        assertEquals(60, volume(0));
        assertEquals(400, players.get(0).getState());   // MIDP's STARTED
        TestApp.until(() -> Device.loudest > 100);
        // Help, then its first row: a click (2), once, at the game's effect volume.
        TestApp.key(Keys.DOWN);
        TestApp.key(Keys.DOWN);
        TestApp.key(Keys.ENTER);
        TestApp.until(() -> GameBridge.currentMenuId() == 4);
        TestApp.key(Keys.ENTER);
        TestApp.until(() -> players.size() == 3 && sequencer(2) != null
                && sequencer(2).getTickPosition() > 0);    // started, so the loop count is set
        assertEquals(0, sequencer(2).getLoopCount());
        assertEquals(90, volume(2));
        // Back, and a new game: the menu music stops and the level's plays.
        TestApp.key(Keys.ESCAPE);
        TestApp.until(() -> GameBridge.currentMenuId() == 1);
        TestApp.key(Keys.ENTER);
        TestApp.until(() -> !sequencer(0).isRunning() && sequencer(1).isRunning());
        assertEquals(300, players.get(0).getState());   // stopped: MIDP's PREFETCHED
    }
}
