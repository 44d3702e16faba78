package peltavo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.graphics.Pixmap;

import peltavo.lwjgl3.Lwjgl3Launcher;
import peltavo.menu.GameBridge;
import peltavo.menu.GameInput;
import peltavo.menu.LightBridge;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The program as its users start it, once a test JVM: {@code Lwjgl3Launcher.main} on a thread of
 * its own, in an Xvfb window, with its data dir and preferences under a fresh home dir.
 */
public final class TestApp {
    private static PeltaVoGame game;
    private static boolean standIn;

    private TestApp() {
    }

    public static synchronized PeltaVoGame game() throws Exception {
        if (game == null) {
            File home = new File(System.getProperty("user.home"));
            if (home.exists()) {
                try (Stream<File> files = Files.walk(home.toPath()).map(p -> p.toFile())) {
                    files.sorted(Comparator.reverseOrder()).forEach(File::delete);
                }
            }
            Thread window = new Thread(() -> Lwjgl3Launcher.main(new String[0]), "window");
            window.setDaemon(true);
            window.start();
            for (int i = 0; i < 600 && Gdx.app == null; i++) Thread.sleep(50);
            game = onRender(() -> (PeltaVoGame) window().getListener());
        }
        return game;
    }

    /**
     * The program with the stand-in game running: installed and started as {@code open} does once
     * the check has passed, since the stand-in never passes it.
     */
    public static synchronized PeltaVoGame standIn() throws Exception {
        PeltaVoGame game = game();
        if (!standIn) {
            Lwjgl3Launcher files = new Lwjgl3Launcher();
            File installed = new File(files.dir(), PeltaVoGame.JAR);
            hidden(PeltaVoGame.class, "install", File.class, File.class)
                    .invoke(null, new File("target/stand-in/game.jar"), installed);
            ClassLoader loader = files.load(installed);
            onRender(() -> hidden(PeltaVoGame.class, "start", ClassLoader.class).invoke(game, loader));
            standIn = true;
        }
        return game;
    }

    public static Lwjgl3Window window() {
        return ((Lwjgl3Graphics) Gdx.graphics).getWindow();
    }

    /** Runs on the render thread, between frames, and waits for the answer. */
    public static <T> T onRender(Callable<T> call) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                answer.complete(call.call());
            } catch (Throwable t) {
                answer.completeExceptionally(t);
            }
        });
        return answer.get(60, TimeUnit.SECONDS);
    }

    /** Presses and releases a key through GameInput, as the keyboard does. */
    public static void key(int key) throws Exception {
        onRender(() -> GameInput.keyDown(key) | GameInput.keyUp(key));
    }

    /** Presses and releases a key, then waits until the player stands still on a cell. */
    public static void step(int key) throws Exception {
        onRender(() -> GameInput.keyDown(key));
        onRender(() -> GameInput.keyUp(key));
        until(() -> {
            int[] a = LightBridge.actor(0);
            return a == null || a[0] == a[3] * 16 && a[1] == a[4] * 16;
        });
    }

    /** Steps with the key until the player stands on the cell. */
    public static void walkTo(int key, int row, int col) throws Exception {
        Callable<Boolean> there = () -> {
            int[] a = LightBridge.actor(0);
            return a[3] == col && a[4] == row;
        };
        for (int i = 0; i < 20 && !onRender(there); i++) step(key);
        if (!onRender(there)) throw new AssertionError("not at " + row + "," + col);
    }

    /** Starts the stand-in's first level afresh and closes its hint. */
    public static void firstLevel() throws Exception {
        standIn();
        onRender(() -> LightBridge.jumpToLevel(0));
        until(() -> GameBridge.popupLevel() != null);
        step(Keys.E);
        until(GameBridge::inLevel);
    }

    /** Waits for the given number of frames. */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) onRender(() -> null);
    }

    /** Draws one frame with the program's own render() and reads it back, bottom row first. */
    public static Pixmap frame() throws Exception {
        return onRender(() -> {
            game.render();
            return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(),
                    Gdx.graphics.getBackBufferHeight());
        });
    }

    /** The RGB at a point in screen pixels, top-down. */
    public static int rgb(Pixmap frame, int x, int y) {
        return frame.getPixel(x, frame.getHeight() - 1 - y) >>> 8;
    }

    /** Waits until the condition holds, checked between frames. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (onRender(condition)) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A private method of the program, by name. */
    public static Method hidden(Class<?> owner, String name, Class<?>... params) throws Exception {
        Method m = owner.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    public static File temp(String name) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "peltavo-test");
        dir.mkdirs();
        return new File(dir, name);
    }
}
