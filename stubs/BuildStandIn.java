// Builds the stand-in for the game jar, for the host's tests: compiles stubs/game against the
// classpath it runs with, renames it to the game's names (stubs/mapping.txt), draws the
// placeholder sprite sheet, writes the MIDI sounds and packs the jar. The manifest takes the
// game's name and version from peltavo.menu.GameJar, so no file here writes them.
// Run from the project directory: java -cp <classes and dependencies> stubs/BuildStandIn.java <out.jar>
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.tools.ToolProvider;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

public class BuildStandIn {
    /** Colours by sprite id; floors are shaded by light level in colour(). */
    static final String ART = "0 56566A 2 4A4A5E 3 56566A 4 56566A 5 56566A 6 56566A 7 8A6A3A "
            + "8 5A3E28 9 5A3E28 10 5A3E28 11 3A2818 13 6A4A30 12 E8C050 14 B8B8C8 15 B8B8C8 "
            + "16 B8B8C8 23 B8B8C8 24 90D0E0 25 90D0E0 26 90D0E0 27 90D0E0 42 7A5230 43 6A4828 "
            + "44 7A3A30 46 6A3428 47 6A6A30 49 5A5A28 50 3A1A14 51 6A4A2A 52 C8C8D0 53 B0B0B8 "
            + "54 6A4A2A 55 6A4A2A 56 6A4A2A 58 303030 59 5A4030 61 404850 62 505050 63 505050 "
            + "64 505050 65 A0A0A8 66 2A5A2A 67 2A5A2A 68 3A6A3A 69 203050 70 203050 71 6080C0 "
            + "72 6080C0 60 C0D0E0 79 D0D0A0 84 E0E0E0 85 C08080 87 80A0C0 88 A080C0 76 D02020 "
            + "77 E0B030 93 C0D0E0 94 C0D0E0 95 E0C0B0 97 D8D0B8 45 5A0A0A 30 4A0808 82 5A1010 "
            + "83 4A4A40 86 503028 98 707070 100 802020 101 802020 102 802020 103 802020";
    /** Tiles drawn as whole cells; the rest are rounded shapes. */
    static final String SOLID = " 0 2 3 4 5 6 8 9 10 11 13 42 43 44 46 47 49 50 66 67 68 69 70 71 72 ";
    /** Embers and handles where SceneCompositor.CUES puts its cues: id x y w h rgb. */
    static final int[][] MARKS = {{50, 3, 4, 2, 2, 0xFF8020}, {54, 8, 10, 1, 5, 0xFFB040},
            {57, 10, 4, 2, 2, 0xFF8020}, {48, 8, 14, 1, 4, 0xFF8020}, {91, 0, 2, 1, 3, 0xFF8020},
            {92, 3, 6, 2, 2, 0xFF8020}, {42, 9, 12, 1, 2, 0xE0D0A0}, {13, 6, 15, 2, 1, 0xE0D0A0},
            {13, 11, 15, 2, 1, 0xE0D0A0}};
    /** Sounds s<id>.mid: id, instrument, ticks per note, then the notes (0 rests). */
    static final int[][] SOUNDS = {{28, 19, 4, 57, 60, 64, 0, 55, 59, 62, 0, 53, 57, 60, 0, 52, 0},
            {29, 48, 8, 40, 0, 43, 0, 39, 0, 38, 0}, {30, 115, 1, 84}, {31, 117, 2, 36}};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path stubs = Path.of("stubs"), classes = Files.createTempDirectory("stand-in");
        ClassLoader host = BuildStandIn.class.getClassLoader();

        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "--release", "17",
                "-classpath", System.getProperty("java.class.path"), "-encoding", "UTF-8", "-nowarn", "-XDsuppressNotes"));
        for (File f : stubs.resolve("game").toFile().listFiles()) javac.add(f.getPath());
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("stubs/game does not compile");

        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(stubs.resolve("mapping.txt"))) {
            String[] kv = line.trim().split("\\s+");
            if (kv.length == 2 && !kv[0].startsWith("#")) names.put(kv[0], kv[1]);
        }
        Map<String, byte[]> code = new TreeMap<>();
        Map<String, String> supers = new HashMap<>();
        for (File f : classes.toFile().listFiles()) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            ClassReader reader = new ClassReader(bytes);
            code.put(reader.getClassName(), bytes);
            supers.put(reader.getClassName(), reader.getSuperName());
        }
        // javac names a member by the class it is used through; the mapping by the declaring one.
        SimpleRemapper remapper = new SimpleRemapper(names) {
            @Override
            public String mapMethodName(String owner, String name, String descriptor) {
                for (String o = owner; o != null; o = supers.get(o))
                    if (map(o + '.' + name + descriptor) != null) return map(o + '.' + name + descriptor);
                return name;
            }

            @Override
            public String mapFieldName(String owner, String name, String descriptor) {
                for (String o = owner; o != null; o = supers.get(o))
                    if (map(o + '.' + name) != null) return map(o + '.' + name);
                return name;
            }
        };

        Class<?> gameJar = Class.forName("peltavo.menu.GameJar", false, host);
        String name = (String) gameJar.getField("NAME").get(null);
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-Name", name);
        main.putValue("MIDlet-Version", (String) gameJar.getField("VERSION").get(null));
        main.putValue("MIDlet-Vendor", "Stand-in");
        main.putValue("MIDlet-1", name + ",,RMIDlet");
        main.putValue("MicroEdition-Profile", "MIDP-2.0");
        main.putValue("MicroEdition-Configuration", "CLDC-1.1");

        Path out = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(out.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(out), manifest);
             URLClassLoader readable = new URLClassLoader(new URL[] {classes.toUri().toURL()}, host)) {
            for (Map.Entry<String, byte[]> c : code.entrySet()) {
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(c.getValue()).accept(new ClassRemapper(writer, remapper), 0);
                put(jar, remapper.mapType(c.getKey()) + ".class", writer.toByteArray());
            }
            var table = readable.loadClass("Res").getDeclaredField("sprites");
            table.setAccessible(true);
            put(jar, "sheet.png", sheet((short[][]) table.get(null)));
            for (int[] sound : SOUNDS) put(jar, "s" + sound[0] + ".mid", midi(sound));
        }
        try (var walk = Files.walk(classes)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        System.out.println("stand-in written to " + out);
    }

    static void put(JarOutputStream jar, String entry, byte[] data) throws Exception {
        jar.putNextEntry(new JarEntry(entry));
        jar.write(data);
        jar.closeEntry();
    }

    static int colour(int id) {
        boolean wood = id >= 17 && id <= 22 || id == 99, stone = id >= 33 && id <= 39;
        if (wood || stone) {
            int level = id == 99 ? 7 : id - (wood ? 16 : 32), base = wood ? 0x9A6A3C : 0x8A8E96;
            float k = 0.2f + 0.8f * level / 7f;
            return (int) ((base >> 16) * k) << 16 | (int) ((base >> 8 & 255) * k) << 8 | (int) ((base & 255) * k);
        }
        String[] art = ART.split(" ");
        for (int i = 0; i < art.length; i += 2)
            if (Integer.parseInt(art[i]) == id) return Integer.parseInt(art[i + 1], 16);
        return id == 96 ? 0x08080C : 0x808080;
    }

    /** Each sprite's frame from the game's own table, in a plain colour with a darker edge. */
    static byte[] sheet(short[][] sprites) throws Exception {
        int w = 0, h = 0;
        for (short[] a : sprites) {
            w = Math.max(w, a[0] + a[2]);
            h = Math.max(h, a[1] + a[3]);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int id = 0; id < sprites.length; id++) {
            short[] a = sprites[id];
            Color c = new Color(colour(id));
            boolean solid = id == 96 || id == 99 || id >= 17 && id <= 22 || id >= 33 && id <= 39
                    || SOLID.contains(" " + id + " ");
            g.setColor(c);
            if (solid) g.fillRect(a[0], a[1], a[2], a[3]);
            else g.fillRoundRect(a[0] + 1, a[1] + 1, a[2] - 2, a[3] - 2, 6, 6);
            g.setColor(c.darker());
            if (solid) g.drawRect(a[0], a[1], a[2] - 1, a[3] - 1);
            else g.drawRoundRect(a[0] + 1, a[1] + 1, a[2] - 3, a[3] - 3, 6, 6);
            if (id >= 100 && id <= 103 || " 60 79 84 85 87 88 94 95 ".contains(" " + id + " ")) {
                int facing = id >= 100 ? id - 99 : 2;   // eyes toward where it looks
                int ex = a[0] + (facing == 1 ? 10 : facing == 3 ? 3 : 5), ey = a[1] + (facing == 4 ? 3 : 5);
                g.setColor(Color.WHITE);
                g.fillRect(ex, ey, 2, 2);
                if (facing == 2 || facing == 4) g.fillRect(ex + 5, ey, 2, 2);
            }
        }
        for (int[] m : MARKS) {
            g.setColor(new Color(m[5]));
            g.fillRect(sprites[m[0]][0] + m[1], sprites[m[0]][1] + m[2], m[3], m[4]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static byte[] midi(int[] sound) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, sound[1], 0), 0));
        long tick = 0;
        for (int i = 3; i < sound.length; i++, tick += sound[2]) {
            if (sound[i] == 0) continue;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, sound[i], 90), tick));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, sound[i], 0), tick + sound[2]));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }
}
