/*
 * Runs against the one program TestApp starts for the JVM, so each test first clears the setup
 * screen's reason. A check runs with SetupScreen.busy set and leaves its reason in
 * SetupScreen.problem, which problemOnceChecked waits for. Input reaches the program through the
 * window's own input processor and listener, on the render thread.
 */
package peltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.rgb;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;

import org.junit.Before;
import org.junit.Test;

import peltavo.menu.GameJar;
import peltavo.menu.GameJarTest;
import peltavo.menu.SetupScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Start, picking, dropping and checking a jar on the setup screen of a program with no game
 *  installed. */
public class StartSetupTest {
    /** A point on the setup button in the 800x600 window, and one above it. */
    private static final int BUTTON_X = 300, BUTTON_Y = 235, ABOVE_Y = 150;

    @Before
    public void clear() throws Exception {
        TestApp.game();
        // Without this, a reason left by an earlier test would be read as this test's result.
        SetupScreen.problem = null;
    }

    private static String problemOnceChecked() throws Exception {
        // Reading problem before busy drops would return it before the check has set it.
        TestApp.until(() -> !SetupScreen.busy);
        return SetupScreen.problem;
    }

    @Test
    public void firstFrameDrawsTheSetupScreen() throws Exception {
        Pixmap frame = TestApp.frame();
        assertEquals(0x222222, rgb(frame, BUTTON_X, BUTTON_Y));
        // Thirty pixels above ABOVE_Y, still off the button, the frame shows the plain background.
        assertEquals(0x0A0A0A, rgb(frame, BUTTON_X, ABOVE_Y + 30));
        assertTrue(onRender(() -> SetupScreen.onButton(BUTTON_X, BUTTON_Y)));
        assertFalse(onRender(() -> SetupScreen.onButton(BUTTON_X, ABOVE_Y)));
    }

    @Test
    public void buttonAndEnterPickAJarForOpen() throws Exception {
        PeltaVoGame game = TestApp.game();
        Field field = PeltaVoGame.class.getDeclaredField("files");
        field.setAccessible(true);
        GameFiles files = (GameFiles) field.get(game);
        // Held in an array so the chooser below hands back whichever jar the test puts here later.
        File[] picked = {GameJarTest.jar("picked.jar", GameJar.NAME, "1.0")};
        // The replacement chooser answers at once with picked[0] and passes dir and load through
        // to the real files, so no dialog opens.
        field.set(game, new GameFiles() {
            public File dir() { return files.dir(); }
            public void choose(Chosen done) { done.file(picked[0]); }
            public ClassLoader load(File jar) throws Exception { return files.load(jar); }
        });
        try {
            onRender(() -> Gdx.input.getInputProcessor().touchUp(BUTTON_X, BUTTON_Y, 0, 0));
            assertEquals(GameJar.problem(picked[0]), problemOnceChecked());
            picked[0] = GameJarTest.jar("other.jar", "Other", "1");
            onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.ENTER));
            assertEquals("This is Other, not " + GameJar.NAME + ".", problemOnceChecked());
            // A loaded jar without its entry class leaves the setup screen, with the reason.
            onRender(() -> TestApp.hidden(PeltaVoGame.class, "start", ClassLoader.class)
                    .invoke(game, new URLClassLoader(new URL[0], null)));
            // An empty loader with no parent finds no class, so the start fails and its failure
            // becomes the reason.
            assertTrue(SetupScreen.problem.startsWith("The game couldn't be started: "));
            onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.ENTER));
            assertEquals("This is Other, not " + GameJar.NAME + ".", problemOnceChecked());
        } finally {
            // Puts the real files back so later tests open jars with the real chooser.
            field.set(game, files);
        }
    }

    @Test
    public void firstDroppedFileGoesToOpen() throws Exception {
        File text = TestApp.temp("dropped.txt");
        Files.write(text.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        File other = GameJarTest.jar("second.jar", "Other", "1");
        onRender(() -> {
            TestApp.window().getWindowListener().filesDropped(
                    new String[] {text.getPath(), other.getPath()});
            return null;
        });
        // Only the first dropped path is opened, so the reason is the text file's and not the
        // second jar's.
        assertEquals("This file can't be opened as a jar.", problemOnceChecked());
    }

    @Test
    public void openIsBusyWhileCheckingThenShowsTheReason() throws Exception {
        File bare = GameJarTest.jar("shown.jar", "-", "-");
        // Before the check, nothing but background is drawn where the reason goes.
        assertEquals(0, inked(TestApp.frame()));
        assertTrue(onRender(() -> {
            TestApp.game().open(bare);
            // Read in the same render-thread call as open, so it shows what open itself leaves
            // set.
            return SetupScreen.busy;
        }));
        assertEquals("This file is not a phone game.", problemOnceChecked());
        assertTrue(inked(TestApp.frame()) > 0);
    }

    /** Pixels off the background where the reason is written, below the button. */
    private static int inked(Pixmap frame) {
        int count = 0;
        // rgb flips y, so these rows count from the top of the 800x600 window.
        for (int y = 350; y < 390; y++)
            for (int x = 200; x < 600; x++) if (rgb(frame, x, y) != 0x0A0A0A) count++;
        return count;
    }
}
