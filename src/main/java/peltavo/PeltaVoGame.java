package peltavo;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.utils.ScreenUtils;

import peltavo.debug.Debug;
import peltavo.menu.GameJar;
import peltavo.menu.SetupScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The desktop host: keeps the emulated phone running inside a window. */
public class PeltaVoGame extends ApplicationAdapter {
	/** Every copy of the game is kept under this name in the data dir. */
	public static final String JAR = "game.jar";

	private final GameFiles files;
	/**
	 * Null until a game's RMIDlet is built. It stays null if building fails. Render, pause, resume
	 * and dispose test it to tell the setup screen from a running game.
	 */
	private Object midlet;
	private Graphics screen;
	/**
	 * Set only after pauseApp succeeds, so resume restarts only a game that really paused.
	 */
	private boolean paused;
	/** The setup screen's input, given back when no game could be built. */
	private InputProcessor setupInput;

	public PeltaVoGame(GameFiles files) {
		this.files = files;
	}

	@Override
	public void create() {
		Graphics.init();
		// A full screen chosen on the settings page comes back at the next start.
		if (Graphics.isFullscreenSaved()) Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
		screen = new Graphics(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Until a game runs, a tap on the setup button or Enter/Space
		// picks a jar to install.
		Gdx.input.setInputProcessor(setupInput = new InputAdapter() {
			@Override
			public boolean touchUp(int x, int y, int pointer, int button) {
				if (SetupScreen.onButton(x, y)) choose();
				return true;
			}

			@Override
			public boolean keyDown(int keycode) {
				if (keycode == Keys.ENTER || keycode == Keys.SPACE) choose();
				return true;
			}
		});
		Debug.ui().init();

		// A game installed earlier starts right away.
		File installed = new File(files.dir(), JAR);
		if (installed.exists()) open(installed);
	}

	private void choose() {
		if (SetupScreen.busy) return;
		files.choose(this::open);
	}

	/**
	 * Checks, installs and starts a game. A file other than the installed
	 * copy is copied over it. The checks and the disk work run on their own
	 * thread so the window never freezes.
	 */
	public void open(File jar) {
		// One install at a time. busy is cleared only by the posted result below or by start().
		if (midlet != null || SetupScreen.busy) return;
		SetupScreen.busy = true;
		new Thread(() -> {
			String problem = GameJar.problem(jar);
			ClassLoader loader = null;
			if (problem == null) {
				try {
					File target = new File(files.dir(), JAR);
					// The installed copy is loaded where it is. File.equals compares paths, so a
					// different path to the same file is still copied.
					if (!jar.equals(target)) install(jar, target);
					loader = files.load(target);
				} catch (Exception e) {
					Gdx.app.error("PeltaVo", "preparing the game failed", e);
					problem = "The game couldn't be prepared: " + e.getMessage();
				}
			}
			// Effectively final copies that the lambda below can capture.
			ClassLoader loaded = loader;
			String failure = problem;
			// UI state changes and game start run on the render thread, not this worker.
			Gdx.app.postRunnable(() -> {
				if (loaded == null) {
					SetupScreen.problem = failure;
					SetupScreen.busy = false;
				} else {
					start(loaded);
				}
			});
		}).start();
	}

	private static void install(File jar, File target) throws IOException {
		target.getParentFile().mkdirs();
		// The copy goes to a side file first, so the old game.jar is removed only once the new one
		// is fully written.
		File part = new File(target.getPath() + ".part");
		try (InputStream in = new FileInputStream(jar);
		     OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
		}
		// renameTo may refuse to replace an existing file on some platforms, so the old copy goes
		// first.
		target.delete();
		if (!part.renameTo(target)) throw new IOException("can't write " + target);
	}

	private void start(ClassLoader loader) {
		GameJar.use(loader, new File(files.dir(), JAR));
		// Game input takes over from the setup screen.
		J2meInput input = new J2meInput();
		// On Android the back key goes to the game instead of closing the app.
		Gdx.input.setCatchKey(Keys.BACK, true);
		// The GestureDetector sees each event first. J2meInput gets whatever it does not consume.
		Gdx.input.setInputProcessor(new InputMultiplexer(
			new GestureDetector(input), input));
		GamepadInput gamepad = new GamepadInput();
		Controllers.addListener(gamepad);
		try {
			// The entry class is looked up by name in the jar's loader and initialised before
			// construction.
			midlet = Class.forName("RMIDlet", true, loader)
				.getDeclaredConstructor().newInstance();
			midlet.getClass().getMethod("startApp").invoke(midlet);
		} catch (Throwable t) {
			Gdx.app.error("PeltaVo", "RMIDlet.startApp() failed", t);
			// Without a game the setup screen stays: it takes input again and says why.
			if (midlet == null) {
				SetupScreen.problem = "The game couldn't be started: " + t;
				Gdx.input.setInputProcessor(setupInput);
				Controllers.removeListener(gamepad);
			}
		}
		// Cleared whether or not startup succeeded.
		SetupScreen.busy = false;
	}

	@Override
	public void render() {
		// A scissor left on from the last frame would also clip the clear.
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		ScreenUtils.clear(0, 0, 0, 1);
		if (midlet == null) {
			Graphics.beginWide();
			// finally keeps beginWide and endWide paired if the setup screen throws.
			try {
				SetupScreen.render(screen);
			} finally {
				Graphics.endWide();
			}
			return;
		}
		Canvas.renderFrame(screen);
		Debug.ui().render();
	}

	@Override
	public void pause() {
		if (midlet == null) return;
		try {
			midlet.getClass().getMethod("pauseApp").invoke(midlet);
			paused = true;
		} catch (Throwable t) {
			Gdx.app.error("PeltaVo", "RMIDlet.pauseApp() failed", t);
		}
	}

	@Override
	public void resume() {
		if (midlet == null || !paused) return;
		try {
			midlet.getClass().getMethod("startApp").invoke(midlet);
			paused = false;
		} catch (Throwable t) {
			Gdx.app.error("PeltaVo", "RMIDlet.startApp() failed", t);
		}
	}

	@Override
	public void dispose() {
		Debug.ui().dispose();
		if (midlet == null) return;
		try {
			midlet.getClass().getMethod("destroyApp", boolean.class)
				.invoke(midlet, true);
		} catch (Throwable t) {
			Gdx.app.error("PeltaVo", "RMIDlet.destroyApp() failed", t);
		}
		Gdx.app.exit();
		// System.exit also ends any non-daemon threads the game started, which would keep the
		// process alive.
		System.exit(0);
	}

	@Override
	public void resize(int width, int height) {
		Graphics.resized(width, height);
	}
}
