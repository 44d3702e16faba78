/*
 * Checks two parts of the game's lifecycle. Pause and resume, called on the PeltaVoGame from the
 * render thread, must stop and then restart key handling, measured by the main menu's selection
 * after one Down. Closing the window must end the process; this is tried in a child JVM running
 * Child, so that its exit cannot end the test's JVM.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import peltavo.PeltaVoGame;
import peltavo.TestApp;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Pause, resume and close reach the game, and closing ends the process. */
public class LifecycleTest {
    /** Runs the program with the game in a JVM of its own and closes its window in the menu. */
    public static class Child {
        public static void main(String[] args) throws Exception {
            TestApp.standIn();
            TestApp.until(() -> GameBridge.currentMenuId() == 1);
            TestApp.onRender(() -> {
                TestApp.window().closeWindow();
                return null;
            });
            // If the close does not end the process, the sleep runs out and exit code 2 fails the
            // parent's check for 0.
            Thread.sleep(60_000);
            System.exit(2);
        }
    }

    private static int selectedAfterDown() throws Exception {
        return TestApp.onRender(() -> {
            GameInput.keyDown(Keys.DOWN);
            GameInput.keyUp(Keys.DOWN);
            return GameBridge.menuSelected(GameBridge.currentMenu());
        });
    }

    @Test
    public void aPausedGameTakesNoKeysUntilResumed() throws Exception {
        PeltaVoGame game = TestApp.standIn();
        TestApp.until(() -> GameBridge.currentMenuId() == 1);
        // What the backend does when the window is minimised and restored.
        TestApp.onRender(() -> {
            game.pause();
            return null;
        });
        // Down while paused leaves the selection at 0; after resume, the same Down moves it to 2.
        assertEquals(0, selectedAfterDown());
        TestApp.onRender(() -> {
            game.resume();
            return null;
        });
        assertEquals(2, selectedAfterDown());
    }

    @Test
    public void closingTheWindowEndsTheProcess() throws Exception {
        // The child gets its own user.home, so files it writes relative to it, such as libGDX
        // preferences, stay apart from this JVM's.
        File home = new File(System.getProperty("user.home"), "child");
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Child.class.getName())
                .inheritIO().start();
        try {
            // 90 seconds exceeds the child's 60-second sleep, so a child left hanging in its
            // window still ends within the wait, with code 2.
            assertTrue("ended", child.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // Kills the child if it is still running after a timeout or a failed assertion.
            child.destroyForcibly();
        }
    }
}
