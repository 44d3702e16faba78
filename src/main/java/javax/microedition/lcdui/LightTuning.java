package javax.microedition.lcdui;

/** Runtime-tunable lighting parameters. */
public final class LightTuning {
    /**
     * Static holder; the public fields default to 1 and can change at runtime.
     */
    private LightTuning() {}

    /** Actor pixel size used by the lighting. */
    public static float actorPixel = 1f;

    /** Wall-edge softness. */
    public static float wallSoft = 1f;
}
