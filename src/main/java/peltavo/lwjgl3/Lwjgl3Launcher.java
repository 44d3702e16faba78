package peltavo.lwjgl3;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;

import peltavo.PeltaVoGame;
import peltavo.GameFiles;
import peltavo.debug.Debug;
import peltavo.lwjgl3.audio.PlayerCompat;
import peltavo.lwjgl3.debug.ImGuiDebugUi;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.media.Manager;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class Lwjgl3Launcher implements GameFiles {
	public static void main(String[] args) {
		// Sound players come from the desktop audio layer.
		Manager.setPlayerFactory(PlayerCompat::new);
		// The debug overlay is opt-in via -Dpeltavo.debug=true.
		if (Boolean.getBoolean("peltavo.debug")) {
			Debug.install(new ImGuiDebugUi());
		}
		PeltaVoGame game = new PeltaVoGame(new Lwjgl3Launcher());
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("PeltaVo");
		config.setWindowedMode(800, 600);
		config.useVsync(true);
		config.setForegroundFPS(60);
		// Dropping a jar on the window opens it, just like picking it
		// with the chooser.
		config.setWindowListener(new Lwjgl3WindowAdapter() {
			@Override
			public void filesDropped(String[] files) {
				// Only the first dropped file is used. open() ignores drops while busy or once a
				// game runs.
				game.open(new File(files[0]));
			}
		});
		new Lwjgl3Application(game, config);
	}

	/** Where game files are kept, following each desktop's convention. */
	@Override
	public File dir() {
		String os = System.getProperty("os.name").toLowerCase();
		String home = System.getProperty("user.home");
		// If APPDATA is unset, the parent is null and the path becomes relative to the working
		// directory.
		if (os.contains("win")) return new File(System.getenv("APPDATA"), "PeltaVo");
		if (os.contains("mac")) return new File(home, "Library/Application Support/PeltaVo");
		String xdg = System.getenv("XDG_DATA_HOME");
		// An unset or empty XDG_DATA_HOME falls back to the home dir's .local/share.
		return new File(xdg == null || xdg.isEmpty() ? home + "/.local/share" : xdg, "PeltaVo");
	}

	/** Drives the native file chooser. */
	@Override
	public void choose(Chosen done) {
		// The dialog blocks until the user answers, so it runs here and the render loop keeps
		// going.
		new Thread(() -> {
			String path;
			// The filter strings live on the LWJGL stack and are freed when the try ends, after
			// the dialog has returned.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				PointerBuffer filter = stack.mallocPointer(1);
				filter.put(stack.UTF8("*.jar")).flip();
				path = TinyFileDialogs.tinyfd_openFileDialog(
					"Choose the Darkest Fear jar", "", filter, "Phone game (*.jar)", false);
			}
			// Cancelling gives null, and then done is never called.
			if (path != null) done.file(new File(path));
		}).start();
	}

	/** Over this jar, parented to the host's classes. */
	@Override
	public ClassLoader load(File jar) throws Exception {
		// Parent-first delegation: classes the host provides resolve to the host's copies even if
		// the jar has its own.
		return new URLClassLoader(new URL[] { jar.toURI().toURL() },
			Lwjgl3Launcher.class.getClassLoader());
	}
}
