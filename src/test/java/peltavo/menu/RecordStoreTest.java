package peltavo.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.utils.Base64Coder;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import peltavo.TestApp;

/** The game's saved progress, read through RecordStore and written to disk. */
public class RecordStoreTest {
    @Test
    public void continueReadsTheSavedLevelAndEachLevelStartIsWrittenToDisk() throws Exception {
        TestApp.game();
        // Level 1 as an earlier run left it, in the preferences the program loaded; not on disk.
        TestApp.onRender(() -> Gdx.app.getPreferences("RecordStore").putString("progress.rec1",
                new String(Base64Coder.encode(new byte[] {1}))));
        TestApp.standIn();
        TestApp.until(() -> GameBridge.currentMenuId() == 1);
        assertTrue(TestApp.onRender(GameBridge::canContinue));
        TestApp.key(Keys.DOWN);
        TestApp.key(Keys.ENTER);
        TestApp.until(GameBridge::inLevel);
        assertEquals(1, (int) TestApp.onRender(LightBridge::levelIndex));
        assertArrayEquals(new byte[] {1}, saved());
        // A deleted store is empty again: the game's next save creates record 1 with addRecord.
        TestApp.onRender(() -> {
            RecordStore.deleteRecordStore("progress");
            return LightBridge.jumpToLevel(0);
        });
        TestApp.until(() -> LightBridge.levelIndex() == 0);
        assertArrayEquals(new byte[] {0}, saved());
    }

    private static byte[] saved() {
        String saved = new Lwjgl3Preferences("RecordStore", ".prefs/").getString("progress.rec1");
        return Base64Coder.decode(saved);
    }
}
