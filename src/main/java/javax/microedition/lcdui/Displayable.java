/*
 * Base of screens, reporting a fixed 240 by 320 size unless a subclass overrides it.
 */
package javax.microedition.lcdui;

public abstract class Displayable {
    public int getWidth() { return 240; }
    public int getHeight() { return 320; }
}
