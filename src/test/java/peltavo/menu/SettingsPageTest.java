/*
 * Walks every row of the settings page, opened from main menu item 2, by key or mouse click. After
 * each change it checks the live value through GameBridge or Graphics, and the byte saved to disk,
 * read back with a new Lwjgl3Preferences as a next run would. Manager's player factory is replaced
 * before the game starts, so each Player is wrapped in a proxy that counts start calls and
 * forwards every call to a PlayerCompat.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static peltavo.TestApp.onRender;
import static peltavo.TestApp.until;
import static peltavo.menu.MenuOverlayTest.click;
import static peltavo.menu.MenuOverlayTest.item;
import static peltavo.menu.MenuOverlayTest.key;
import static peltavo.menu.MenuOverlayTest.row;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.utils.Base64Coder;

import org.junit.Test;

import peltavo.TestApp;
import peltavo.lwjgl3.audio.PlayerCompat;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The settings page in place of the game's options menu; each row by key or mouse. */
public class SettingsPageTest {
    /** A flag as written to disk, read back as the next run would. */
    private static int saved(String store) {
        // Each store's record 1 is Base64 text in the RecordStore preferences, and the flag is its
        // first byte.
        return Base64Coder.decode(new Lwjgl3Preferences("RecordStore", ".prefs/")
                .getString(store + ".rec1"))[0];
    }

    @Test
    public void everySettingChangesAtOnceAndIsWrittenToDisk() throws Exception {
        TestApp.game();
        // The program's players, each start counted.
        AtomicInteger starts = new AtomicInteger();
        // Set before standIn so that the players the game creates are counted.
        Manager.setPlayerFactory(stream -> {
            Player player = new PlayerCompat(stream);
            return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (proxy, method, args) -> {
                        if (method.getName().equals("start")) starts.incrementAndGet();
                        return method.invoke(player, args);
                    });
        });
        TestApp.standIn();
        until(() -> GameBridge.currentMenuId() == 1);
        click(item(2));
        until(() -> GameBridge.currentMenuId() == 3 && MenuOverlay.consumesInput());
        assertTrue(MenuOverlayTest.bar(TestApp.frame(), row(0)));

        // E flips the selected row, sound; a second E turns it back on, which must start a player.
        key(Keys.E);
        assertFalse(onRender(GameBridge::soundEnabled));
        assertEquals(0, saved("options"));   // the game's own flag and store
        int before = starts.get();
        key(Keys.E);
        assertTrue(onRender(GameBridge::soundEnabled));
        assertTrue("the menu sound", starts.get() > before);
        // S moves the bar down a row; D, and later A, flip the selected row as E does.
        key(Keys.S);
        key(Keys.D);
        assertFalse(onRender(Graphics::isLightingEnabled));
        key(Keys.S);
        key(Keys.A);
        assertFalse(onRender(Graphics::isCuesEnabled));
        click(row(3));
        assertFalse(onRender(Graphics::isUpscaleEnabled));
        click(row(4));
        assertFalse(onRender(Graphics::isExpandedView));
        // Lighting, cues, upscale and view are each kept in a store of their own, and all are now
        // 0.
        for (String store : new String[] {"df_light", "df_cues", "df_upscale", "df_view"}) {
            assertEquals(store, 0, saved(store));
        }

        // Clicking row 5 sets zoom to 2; Right then takes it to 0 and Left back to 2, with 1 saved
        // under df_zoom_closer.
        click(row(5));
        assertEquals(2, (int) onRender(Graphics::zoom));
        key(Keys.RIGHT);
        assertEquals(0, (int) onRender(Graphics::zoom));
        key(Keys.LEFT);
        assertEquals(2, (int) onRender(Graphics::zoom));
        assertEquals(1, saved("df_zoom_closer"));

        // Fullscreen applies through the window: the first click waits for fullscreen and saves 1,
        // and the second waits for the 800-wide window again and saves 0.
        click(row(6));
        until(() -> Gdx.graphics.isFullscreen());
        assertEquals(1, saved("df_fullscreen"));
        click(row(6));
        until(() -> !Gdx.graphics.isFullscreen() && Gdx.graphics.getWidth() == 800);
        assertEquals(0, saved("df_fullscreen"));

        // Escape returns to the main menu, and the overlay stops taking input.
        key(Keys.ESCAPE);
        until(() -> GameBridge.currentMenuId() == 1 && !MenuOverlay.consumesInput());
    }
}
