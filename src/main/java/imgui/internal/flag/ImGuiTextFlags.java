package imgui.internal.flag;

/**
 * Bit flags. None (0) sets no behaviour; further flags take the next bits.
 */
public class ImGuiTextFlags {
    public static final int None                       = 0;

    /**
     * Text is clipped, but the layout won't use its full width.
     */
    public static final int NoWidthForLargeClippedText = 1 << 0;
}
