package peltavo.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import peltavo.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Each reason GameJar.problem gives for a jar that is not the game's build. */
public class GameJarTest {
    /** A jar with the given MIDlet name and version (null leaves one out; no manifest at all when
     *  both are "-") and one class entry. */
    public static File jar(String file, String name, String version) throws Exception {
        File jar = TestApp.temp(file);
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (name != null) main.putValue("MIDlet-Name", name);
        if (version != null) main.putValue("MIDlet-Version", version);
        // A name of "-" writes the jar with no manifest at all, whatever the version; any other
        // name writes the manifest first.
        try (JarOutputStream out = "-".equals(name) ? new JarOutputStream(new FileOutputStream(jar))
                : new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // The single entry holds the file name's bytes, not a class, so the jar opens as a zip
            // with something in it.
            out.putNextEntry(new JarEntry("RMIDlet.class"));
            out.write(file.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    @Test
    public void namesWhyAJarIsNotTheGame() throws Exception {
        // A text file is not a zip, so opening fails before any manifest is read.
        File text = TestApp.temp("notes.txt");
        Files.write(text.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        assertEquals("This file can't be opened as a jar.", GameJar.problem(text));
        assertEquals("This file is not a phone game.", GameJar.problem(jar("bare.jar", "-", "-")));
        // A manifest without MIDlet-Name counts the same as no manifest.
        assertEquals("This file is not a phone game.",
                GameJar.problem(jar("unnamed.jar", null, GameJar.VERSION)));
        // The message shows the name with its surrounding spaces trimmed.
        assertEquals("This is Other Game, not " + GameJar.NAME + ".",
                GameJar.problem(jar("other.jar", " Other Game ", GameJar.VERSION)));
        assertEquals("This is " + GameJar.NAME + " 1.0. Version " + GameJar.VERSION + " is needed.",
                GameJar.problem(jar("old.jar", GameJar.NAME, "1.0")));
        assertEquals("This is " + GameJar.NAME + " of an unknown version. Version "
                        + GameJar.VERSION + " is needed.",
                GameJar.problem(jar("unversioned.jar", GameJar.NAME, null)));
        // Spaces around the right name and version still match, so the check moves on to the build
        // and fails there.
        assertEquals("This is a different build of " + GameJar.NAME + " " + GameJar.VERSION
                        + ". The 240x320 build is needed.",
                GameJar.problem(jar("build.jar", " " + GameJar.NAME, GameJar.VERSION + " ")));
    }

    @Test
    public void refusesTheStandInAsAnotherBuild() {
        // This jar passes the name and version checks but is still refused as another build.
        File standIn = new File("target/stand-in/game.jar");
        assertEquals("This is a different build of " + GameJar.NAME + " " + GameJar.VERSION
                + ". The 240x320 build is needed.", GameJar.problem(standIn));
    }
}
