package peltavo.lwjgl3.debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import peltavo.debug.DebugUi;

import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiCond;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;
import imgui.type.ImBoolean;

import java.util.Arrays;
import java.util.List;

/**
 * Draws ImGui debug windows over the libGDX LWJGL3 game window and owns the list of panels shown
 * in its menu bar.
 */
public class ImGuiDebugUi implements DebugUi {
    private ImGuiImplGlfw imGuiGlfw;
    private ImGuiImplGl3 imGuiGl3;
    private InputProcessor suspendedProcessor;

    // sub-panels own their own state; this class only wires them into a menu bar.
    private final List<DebugPanel> panels = Arrays.asList(
            new StatusPanel(),
            new ShowPanel(),
            new LightingPanel(),
            new BuffersPanel()
    );

    // ImGui's built-in standalone windows (metrics / demo).
    private final ImBoolean showMetrics = new ImBoolean(false);
    private final ImBoolean showDemo = new ImBoolean(false);
    private boolean visible = true;

    @Override
    public void init() {
        imGuiGlfw = new ImGuiImplGlfw();
        imGuiGl3 = new ImGuiImplGl3();

        // native GLFW window handle of the game window
        long windowHandle = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();

        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();

        // no ini persistence, so every window opens at its layout default.
        io.setIniFilename(null);

        // Fonts configuration
        io.getFonts().addFontDefault();
        io.getFonts().build();

        // true lets the backend install its own GLFW input callbacks on the game window.
        imGuiGlfw.init(windowHandle, true);
        // The GLSL version must be one the game's GL context supports.
        imGuiGl3.init("#version 150");
    }

    @Override
    public void render() {
        // F1 toggles the debug UI
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1)) {
            visible = !visible;
        }

        // The previous frame captured input, so restore the game's processor
        if (suspendedProcessor != null) {
            Gdx.input.setInputProcessor(suspendedProcessor);
            suspendedProcessor = null;
        }

        // Both backends must start their frame before ImGui.newFrame, and every widget call must
        // come between that and ImGui.render.
        imGuiGl3.newFrame();
        imGuiGlfw.newFrame();
        ImGui.newFrame();

        if (visible) {
            drawMenuBar();
            drawPanels();
            if (showMetrics.get()) ImGui.showMetricsWindow(showMetrics);
            if (showDemo.get()) ImGui.showDemoWindow(showDemo);
        }
        ImGui.render();
        imGuiGl3.renderDrawData(ImGui.getDrawData());

        // hand input to imgui while it wants the keyboard or mouse, so panel clicks and
        // slider drags don't also reach the game. the game processor is restored at the
        // top of the next frame (suspension spans one frame).
        if (ImGui.getIO().getWantCaptureKeyboard() || ImGui.getIO().getWantCaptureMouse()) {
            // The processor was restored above, so this field never holds a stale value and a
            // suspension never nests.
            suspendedProcessor = Gdx.input.getInputProcessor();
            Gdx.input.setInputProcessor(null);
        }
    }

    private void drawMenuBar() {
        // returns false if the bar can't be drawn.
        if (!ImGui.beginMainMenuBar()) {
            return;
        }
        if (ImGui.beginMenu("Windows")) {
            for (DebugPanel panel : panels) {
                ImBoolean open = panel.open();
                // menuItem returns true on a click, and the shown check mark comes from the
                // current flag.
                if (ImGui.menuItem(panel.title(), "", open.get())) {
                    open.set(!open.get());
                }
            }
            ImGui.endMenu();
        }
        if (ImGui.beginMenu("Tools")) {
            if (ImGui.menuItem("ImGui Metrics", "", showMetrics.get())) {
                showMetrics.set(!showMetrics.get());
            }
            if (ImGui.menuItem("ImGui Demo", "", showDemo.get())) {
                showDemo.set(!showDemo.get());
            }
            ImGui.endMenu();
        }
        // always-visible readout after the menus.
        ImGui.text("   " + Gdx.graphics.getFramesPerSecond() + " FPS   (F1 to hide)");
        ImGui.endMainMenuBar();
    }

    private void drawPanels() {
        for (DebugPanel panel : panels) {
            if (!panel.open().get()) {
                continue;
            }
            // First use: two panels a row below the menu bar, each big enough for its widgets.
            int i = panels.indexOf(panel);
            ImGui.setNextWindowPos(6 + 396 * (i % 2), 26 + 256 * (i / 2), ImGuiCond.FirstUseEver);
            ImGui.setNextWindowSize(390, 250, ImGuiCond.FirstUseEver);
            // Passing the flag lets the window's close button clear it. end must be called whether
            // or not begin returned true.
            if (ImGui.begin(panel.title(), panel.open())) {
                panel.draw();
            }
            ImGui.end();
        }
    }

    @Override
    public void dispose() {
        for (DebugPanel panel : panels) {
            panel.dispose();
        }
        try {
            // The backends free their GL objects and hand the game window its own GLFW callbacks
            // back while the context still exists. The GLFW one hands them back first, then may
            // fail on a mouse cursor the desktop could not make; that is ignored as below.
            imGuiGl3.shutdown();
            imGuiGlfw.shutdown();
        } catch (Throwable ignored) {
        }
        imGuiGl3 = null;
        imGuiGlfw = null;
        try {
            // Errors here are ignored so that dispose always finishes.
            ImGui.destroyContext();
        } catch (Throwable ignored) {
        }
    }
}
