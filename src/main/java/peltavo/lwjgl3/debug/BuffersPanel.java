package peltavo.lwjgl3.debug;

import imgui.ImGui;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import javax.microedition.lcdui.DebugBuffers;
import javax.microedition.lcdui.Graphics;

/** Picks a debug buffer to inspect, shows it on screen, and optionally exports it. */
final class BuffersPanel implements DebugPanel {
    private final ImBoolean open = new ImBoolean(false);
    /**
     * Starts flipped because GL render targets store the bottom row first.
     */
    private final ImBoolean flipV = new ImBoolean(true);
    /**
     * The default index 2 is reset to 0 in draw when fewer buffers exist.
     */
    private final ImInt selected = new ImInt(2);
    private final ImString exportDir = new ImString("debug_captures", 512);
    private String lastExport = "";

    @Override public String title() { return "Buffers"; }
    @Override public ImBoolean open() { return open; }

    @Override
    public void draw() {
        String[] names = DebugBuffers.names();
        // fall back to the first buffer if the selection is out of range.
        if (selected.get() >= names.length) selected.set(0);
        ImGui.combo("Buffer", selected, names);
        ImGui.sameLine();
        ImGui.checkbox("Flip V", flipV);

        ImGui.setNextItemWidth(220f);
        ImGui.inputText("Dir", exportDir);
        ImGui.sameLine();
        if (ImGui.button("Export")) {
            String path = DebugBuffers.export(selected.get(), exportDir.get());
            // A null path means the export failed. The message stays on screen until the next
            // export.
            lastExport = path != null ? "Saved: " + path : "Export failed";
        }
        if (!lastExport.isEmpty()) ImGui.textDisabled(lastExport);

        int which = selected.get();
        // scene classification debug is only active while its buffer is the one selected.
        Graphics.setSceneClassifyDebug(which == DebugBuffers.classifyIndex());
        int handle = DebugBuffers.handle(which);
        int w = DebugBuffers.width(which);
        int h = DebugBuffers.height(which);
        ImGui.separator();
        // A zero handle or size means the buffer doesn't exist yet. Returning here also keeps the
        // scale below from dividing by zero.
        if (handle == 0 || w == 0 || h == 0) {
            ImGui.textDisabled("(" + names[which] + " not available yet)");
            return;
        }
        ImGui.text(names[which] + "  " + w + "x" + h);

        // fit the image to the remaining panel space, preserving aspect ratio.
        float availW = ImGui.getContentRegionAvailX();
        float availH = ImGui.getContentRegionAvailY();
        // Keep at least 16 pixels each way so a squeezed panel still shows something.
        if (availW < 16) availW = 16;
        if (availH < 16) availH = 16;
        // The smaller ratio fits both sides. For example, a 640x360 buffer in 800x300 space gets
        // scale min(1.25, 0.833) = 0.833 and draws at 533x300.
        float scale = Math.min(availW / w, availH / h);
        float drawW = w * scale;
        float drawH = h * scale;

        if (flipV.get()) {
            // flip vertically by swapping the v texture coordinates
            ImGui.image(handle, drawW, drawH, 0f, 1f, 1f, 0f);
        } else {
            ImGui.image(handle, drawW, drawH, 0f, 0f, 1f, 1f);
        }
    }
}
