package imgui.internal.flag;

/**
 * Bit flags, combined with OR. Horizontal and Vertical pick the axis; SpanAllColumns can be added
 * to either.
 */
public class ImGuiSeparatorFlags {
    /**
     * None
     */
    public static final int None = 0;

    /**
     * Axis default to current layout type, so generally Horizontal unless e.g. in a menu bar
     */
    public static final int Horizontal = 1 << 0; // 1

    /**
     * Vertical (cannot be used straight away in menu bars: use BeginMenuBar() -> AddSeparator() instead!)
     */
    public static final int Vertical = 1 << 1; // 2

    /**
     * Make separator cover all columns of a legacy Columns() set.
     */
    public static final int SpanAllColumns = 1 << 2; // 4
}
