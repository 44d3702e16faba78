package peltavo.lwjgl3.debug;

import imgui.type.ImBoolean;

/**
 * One debug window. Register concrete panels in {@link ImGuiDebugUi}; each owns its own state
 * and draws its UI when open.
 */
interface DebugPanel {
    /** Human label shown in the Windows menu. */
    String title();

    /** Open-state flag bound to the menu checkbox. */
    ImBoolean open();

    /** Emit the window body; only called while {@link #open()} is true. */
    void draw();

    /** Release any GL/native resources the panel owns. Default no-op. */
    default void dispose() {}
}
