package peltavo.debug;

/**
 * Holds the debug UI. Until one is {@link #install(DebugUi) installed} it is
 * a no-op and {@link #enabled()} stays false.
 */
public final class Debug {
	private static boolean enabled;
	private static DebugUi ui = DebugUi.NOOP;

	private Debug() {
	}

	/** Installed by the launcher when {@code -Dpeltavo.debug=true} is set; null restores the no-op. */
	public static void install(DebugUi impl) {
		// ui is never null, so callers use ui() without a check.
		ui = impl != null ? impl : DebugUi.NOOP;
		// True for any non-null impl, even NOOP passed in explicitly.
		enabled = impl != null;
	}

	public static boolean enabled() {
		return enabled;
	}

	public static DebugUi ui() {
		return ui;
	}
}
