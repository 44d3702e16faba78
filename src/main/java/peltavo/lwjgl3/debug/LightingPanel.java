/*
 * Debug window with two sliders, each from 0 to 1, that edit the static brightness settings in
 * LightTuning; a setting is written back only on a frame when its slider changes.
 */
package peltavo.lwjgl3.debug;

import imgui.ImGui;
import imgui.internal.flag.ImGuiSeparatorFlags;
import imgui.internal.flag.ImGuiTextFlags;
import imgui.type.ImBoolean;

import javax.microedition.lcdui.LightTuning;

final class LightingPanel implements DebugPanel {
    /**
     * Starts open, so the panel shows without using the menu.
     */
    private final ImBoolean open = new ImBoolean(true);

    // ImGui needs a mutable float[] to bind a slider to; refreshed from the live tuning each draw.
    private final float[] actor = new float[1];
    private final float[] wall = new float[1];

    @Override public String title() { return "Lighting"; }
    @Override public ImBoolean open() { return open; }

    @Override
    public void draw() {
        // The internal ImGui calls draw a heading with a horizontal rule above the sliders.
        imgui.internal.ImGui.textEx("Brightness", null, ImGuiTextFlags.None);
        imgui.internal.ImGui.separatorEx(ImGuiSeparatorFlags.Horizontal);
        actor[0] = LightTuning.actorPixel;
        // sliderFloat returns true only on a frame where the user moved it, so idle frames leave
        // LightTuning untouched.
        if (ImGui.sliderFloat("Actors lit per pixel", actor, 0f, 1f)) {
            LightTuning.actorPixel = actor[0];
        }
        wall[0] = LightTuning.wallSoft;
        if (ImGui.sliderFloat("Wall light softness", wall, 0f, 1f)) {
            LightTuning.wallSoft = wall[0];
        }
    }
}
