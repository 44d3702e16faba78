package peltavo.lwjgl3.debug;

import static org.junit.Assert.*;
import static peltavo.TestApp.*;

import com.badlogic.gdx.Input.Keys;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.DebugBuffers;
import javax.microedition.lcdui.LightTuning;

import peltavo.debug.Debug;
import peltavo.menu.DebugOverlay;
import peltavo.menu.GameBridge;
import peltavo.menu.GameInput;
import peltavo.menu.LightBridge;

/** The debug UI as -Dpeltavo.debug=true starts it, driven by real pointer and key events. */
public class DebugUiTest {
    private static Robot robot;

    @BeforeClass
    public static void debugOn() throws Exception {
        // On any other platform the whole class is skipped instead of failing.
        Assume.assumeTrue("the ImGui natives (imgui-java-natives-linux 1.88.0) are Linux x86_64 only",
                System.getProperty("os.name").startsWith("Linux")
                        && System.getProperty("os.arch").matches("amd64|x86_64"));
        // Set before standIn(), which starts the program if no earlier test has.
        System.setProperty("peltavo.debug", "true");
        standIn();
        onRender(() -> LightBridge.jumpToLevel(0));
        until(() -> GameBridge.popupLevel() != null);
        onRender(() -> GameInput.keyDown(Keys.E));
        onRender(() -> GameInput.keyUp(Keys.E));
        until(GameBridge::inLevel);
        // Robot sends real desktop input, so click adds the window's screen position to each
        // point.
        robot = new Robot();
    }

    @Test
    public void menuBarPanelsAndF1() throws Exception {
        assertTrue(Debug.ui() instanceof ImGuiDebugUi);
        assertTrue("menu bar", menuBar());

        click(16, 339); // Lighting: the left end of "Actors lit per pixel"
        until(() -> LightTuning.actorPixel < 0.05f);
        click(39, 104); // Status: level 1 on the slider, then Go
        click(325, 104);
        until(() -> GameBridge.inLevel() && LightBridge.levelIndex() == 1);

        click(35, 10); // Windows > Show > All on
        click(30, 50);
        click(435, 62);
        // After All on, every family index below FAMILIES.length must report on.
        for (int i = 0; i < DebugOverlay.FAMILIES.length; i++) assertTrue(DebugOverlay.family(i));

        File dir = new File("debug_captures");
        try {
            click(35, 10); // Windows > Buffers > Export (the Bounce buffer)
            click(30, 84);
            click(688, 341);
            // Exactly one file is expected; the finally below removes every capture so that a
            // later run starts with an empty folder.
            until(() -> dir.list() != null && dir.list().length == 1);
            java.awt.image.BufferedImage png = ImageIO.read(dir.listFiles()[0]);
            assertEquals(DebugBuffers.width(2) + "x" + DebugBuffers.height(2), png.getWidth() + "x" + png.getHeight());
        } finally {
            for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) f.delete();
            dir.delete();
        }

        press(KeyEvent.VK_F1);
        assertFalse("F1 hides", menuBar());
        press(KeyEvent.VK_F1);
        assertTrue("F1 shows", menuBar());
    }

    private static boolean menuBar() throws Exception {
        // The menu bar's colour at (700, 9), counted top-down, tells whether the bar is drawn.
        return rgb(frame(), 700, 9) == 0x242424;
    }

    /** A left click at a point of the window. */
    private static void click(int x, int y) throws Exception {
        robot.mouseMove(onRender(() -> window().getPositionX()) + x, onRender(() -> window().getPositionY()) + y);
        // Waiting two frames after the move, the press and the release lets the UI see each of
        // them in a separate frame.
        frames(2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        frames(2);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        frames(2);
    }

    private static void press(int key) throws Exception {
        robot.keyPress(key);
        frames(2);
        robot.keyRelease(key);
        frames(2);
    }
}
