package peltavo.menu;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** The imported game jar and the class loader it was loaded with. */
public final class GameJar {
    public static final String NAME = "Darkest Fear";
    public static final String VERSION = "1.55";
    /** SHA-256 over the jar's class entries of the 240x320 build. */
    private static final String CODE =
            "4b0cfcbf501bd0df9f10fd0c8eb95076060334d889a084fe90ac03c1356837e6";

    private static ClassLoader loader;
    private static File file;

    private GameJar() {
    }

    public static ClassLoader loader() {
        return loader;
    }

    /**
     * Must be called before remove(), which deletes this file.
     */
    public static void use(ClassLoader gameLoader, File installed) {
        loader = gameLoader;
        file = installed;
    }

    /** Deletes the imported jar and quits. */
    static void remove() {
        file.delete();
        Gdx.app.exit();
    }

    /** Checks the jar's manifest name and version, then hashes its class entries to confirm the
     *  build. Returns a message describing why the file is unusable, or null if it is the right game. */
    public static String problem(File file) {
        // The cheap manifest checks come first. The hash over all classes runs only once the name
        // and version match.
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) return "This file is not a phone game.";
            Attributes main = manifest.getMainAttributes();
            String name = main.getValue("MIDlet-Name");
            String version = main.getValue("MIDlet-Version");
            if (name == null) return "This file is not a phone game.";
            // Name and version are compared after trimming surrounding whitespace.
            if (!NAME.equals(name.trim())) return "This is " + name.trim() + ", not " + NAME + ".";
            if (version == null || !VERSION.equals(version.trim()))
                return "This is "
                        + (version == null ? "" + NAME + " of an unknown version" : NAME + " " + version.trim())
                        + ". Version " + VERSION + " is needed.";
            // The hash is the last check, so only this exact build passes.
            return CODE.equals(code(jar)) ? null // null = recognised, proceed
                    : "This is a different build of " + NAME + " " + VERSION
                    + ". The 240x320 build is needed.";
        } catch (IOException e) {
            return "This file can't be opened as a jar.";
        }
    }

    /** Hashes the jar's .class entries (name then bytes, sorted) — the game's code, independent of
     *  how the container is compressed. */
    private static String code(JarFile jar) throws IOException {
        // Sorted by name so the hash does not depend on the container's entry order.
        TreeSet<String> names = new TreeSet<String>();
        for (JarEntry e : Collections.list(jar.entries()))
            if (e.getName().endsWith(".class")) names.add(e.getName());
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so that problem() reports it as a jar that can't be opened.
            throw new IOException(e);
        }
        byte[] buf = new byte[8192];
        for (String name : names) {
            // Each entry's name goes into the digest before its bytes, so moving code between
            // entries changes the hash.
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
                int n;
                while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters, the form CODE is stored in.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
