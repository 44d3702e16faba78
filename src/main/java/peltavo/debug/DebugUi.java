package peltavo.debug;

/** The debug overlay drawn over the game. */
public interface DebugUi {
	/** Starts the panel. Runs on libGDX's render thread. */
	void init();

	/** One frame. */
	void render();

	void dispose();

	/**
	 * The default until Debug.install. Every call does nothing.
	 */
	DebugUi NOOP = new DebugUi() {
		public void init() {
		}
		public void render() {
		}
		public void dispose() {
		}
	};
}
