/*
 * Debug window showing the frame rate, window size and overlay status line, plus a level picker
 * whose Go button asks LightBridge to jump to the chosen level.
 */
package peltavo.lwjgl3.debug;

import com.badlogic.gdx.Gdx;

import peltavo.menu.DebugOverlay;
import peltavo.menu.LightBridge;

import imgui.ImGui;
import imgui.type.ImBoolean;

final class StatusPanel implements DebugPanel {
    /**
     * The slider runs from 0 to LEVELS - 1, so 15 gives indices 0 through 14.
     */
    private static final int LEVELS = 15;

    private final ImBoolean open = new ImBoolean(true);
    /**
     * Holds the slider value between frames, starting at 0.
     */
    private final int[] level = new int[1];

    @Override public String title() { return "Status"; }
    @Override public ImBoolean open() { return open; }

    @Override
    public void draw() {
        ImGui.text(Gdx.graphics.getFramesPerSecond() + " FPS  ("+ Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight() + ")");
        ImGui.separator();

        String status = DebugOverlay.statusLine();
        if (status != null) {
            ImGui.textWrapped(status);
        } else {
            ImGui.textDisabled("no active level");
        }

        ImGui.separator();
        ImGui.sliderInt("Level", level, 0, LEVELS - 1);
        ImGui.sameLine();
        if (ImGui.button("Go")) {
            LightBridge.jumpToLevel(level[0]);
        }
    }
}
