package peltavo;

import java.io.File;

/**
 * Platform-specific handling of game files: where they are kept, how the
 * user picks one and how its classes are loaded.
 */
public interface GameFiles {
	/** A file the user picked with the chooser. */
	public interface Chosen {
		/**
		 * May run off the render thread. open() hands its result back with postRunnable.
		 */
		void file(File file);
	}

	/** Directory for the game.jar copies. */
	File dir();

	/** Start the file picker, answer in {@code done} (on any thread). */
	void choose(Chosen done);

	/** A class loader over the jar. */
	ClassLoader load(File jar) throws Exception;
}
