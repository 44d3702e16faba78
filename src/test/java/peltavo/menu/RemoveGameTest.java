/*
 * Opens the settings page from the main menu, enters row 8's remove page, and backs out once with
 * the jar untouched. It then enters again and confirms with Enter. For that step Gdx.app is
 * swapped for a proxy that records exit and forwards every other call to the real app. The test
 * expects the jar in the launcher's directory to be gone and exit to have been called.
 */
package peltavo.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.bar;
import static peltavo.menu.MenuOverlayTest.click;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;
import static peltavo.menu.MenuOverlayTest.row;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

import peltavo.PeltaVoGame;
import peltavo.TestApp;
import peltavo.lwjgl3.Lwjgl3Launcher;

import java.io.File;
import java.lang.reflect.Proxy;

/** Removing the game from the settings page. */
public class RemoveGameTest {
    @Test
    public void removeDeletesTheInstalledJarAndQuits() throws Exception {
        TestApp.standIn();
        File installed = new File(new Lwjgl3Launcher().dir(), PeltaVoGame.JAR);
        assertTrue(installed.exists());
        until(() -> GameBridge.currentMenuId() == 1);
        click(item(2));
        until(MenuOverlay::consumesInput);
        click(row(8));
        // On entry only row 3 carries the selection bar, so Enter alone later confirms the
        // removal.
        assertTrue(bar(TestApp.frame(), row(3)));   // the page's one row, below its message
        // Back returns to the settings page.
        key(Keys.ESCAPE);
        // Escape puts the bar back on row 0 of the settings page.
        assertTrue(bar(TestApp.frame(), row(0)));
        assertTrue(installed.exists());

        click(row(8));
        // Quitting would end the test's JVM: the exit is only recorded.
        boolean[] exit = {false};
        onRender(() -> {
            Application app = Gdx.app;
            // The real app is put back in finally, even if the key handler throws, so no later
            // code keeps the proxy.
            Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                    new Class<?>[] {Application.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("exit")) return method.invoke(app, args);
                        exit[0] = true;
                        return null;
                    });
            try {
                GameInput.keyDown(Keys.ENTER);
            } finally {
                Gdx.app = app;
            }
            return null;
        });
        assertFalse(installed.exists());
        assertTrue(exit[0]);
    }
}
