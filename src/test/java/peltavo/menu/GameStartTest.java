package peltavo.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import peltavo.PeltaVoGame;
import peltavo.TestApp;
import peltavo.lwjgl3.Lwjgl3Launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Display;

/** The game started behind the check runs from its copy in the data dir, and a copy found
 *  there at launch is opened. */
public class GameStartTest {
    private static final File STAND_IN = new File("target/stand-in/game.jar");

    /** A launch with the stand-in already installed: prints the setup screen's reason. */
    public static class NextLaunch {
        public static void main(String[] args) throws Exception {
            // The copy is placed before Lwjgl3Launcher.main, so it is already installed when the
            // launcher starts.
            File installed = new File(new Lwjgl3Launcher().dir(), PeltaVoGame.JAR);
            installed.getParentFile().mkdirs();
            Files.copy(STAND_IN.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The watcher polls SetupScreen.problem every 50 ms. It prints the reason after a
            // newline and ends the JVM, so the window never has to be closed.
            Thread watch = new Thread(() -> {
                while (SetupScreen.problem == null) LockSupport.parkNanos(50_000_000);
                System.out.print("\n" + SetupScreen.problem);
                System.exit(0);
            });
            // As a daemon it does not keep the JVM alive on its own.
            watch.setDaemon(true);
            watch.start();
            Lwjgl3Launcher.main(args);
        }
    }

    @Test
    public void theInstalledCopyRunsAndShowsTheMainMenu() throws Exception {
        TestApp.standIn();
        File installed = new File(new Lwjgl3Launcher().dir(), PeltaVoGame.JAR);
        assertArrayEquals(Files.readAllBytes(STAND_IN.toPath()), Files.readAllBytes(installed.toPath()));
        TestApp.until(() -> GameBridge.currentMenuId() == 1);
        assertEquals("Main menu", TestApp.onRender(() -> GameBridge.menuTitle(GameBridge.currentMenu())));
        // The code source of the current Displayable's class must be the installed file's URL, not
        // the jar under target.
        assertEquals(installed.toURI().toURL(), Display.getDisplay(null).getCurrent().getClass()
                .getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    public void aCopyInstalledEarlierIsOpenedAtLaunch() throws Exception {
        File home = new File(System.getProperty("user.home"), "next-launch");
        // The child gets its own user.home under next-launch and this JVM's class path, with
        // errors merged into its output.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                NextLaunch.class.getName()).redirectErrorStream(true).start();
        try {
            // The child has 90 seconds to finish.
            assertTrue("ended", child.waitFor(90, TimeUnit.SECONDS));
            String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Only the end of the output is compared, because the launcher may print other lines
            // before the reason.
            assertTrue(out, out.endsWith("\n" + GameJar.problem(STAND_IN)));
        } finally {
            // In finally the child is killed if it is still running.
            child.destroyForcibly();
        }
    }
}
