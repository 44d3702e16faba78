/*
 * Writes a stale file at the install path and runs the private static install over it by
 * reflection. It then checks that the copy matches byte for byte, that no ".part" file is left
 * behind, and that the launcher's class loader can load the result.
 */
package peltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import peltavo.lwjgl3.Lwjgl3Launcher;
import peltavo.menu.GameJarTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The install steps behind the check: the copy into the data dir and the loader over it. */
public class InstallTest {
    @Test
    public void copiesOverAnOlderCopyAndLoadsIt() throws Exception {
        File jar = GameJarTest.jar("new.jar", "Any", "1");
        File target = new File(TestApp.temp("data"), PeltaVoGame.JAR);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "older copy".getBytes(StandardCharsets.UTF_8));
        // Passing null as the receiver works only because install is static.
        TestApp.hidden(PeltaVoGame.class, "install", File.class, File.class).invoke(null, jar, target);
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
        ClassLoader loader = new Lwjgl3Launcher().load(target);
        assertNotNull(loader.getResource("RMIDlet.class"));
    }
}
