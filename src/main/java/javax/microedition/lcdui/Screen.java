package javax.microedition.lcdui;

/**
 * Stub: to fulfill javax.microedition.lcdui API.
 */
public abstract class Screen extends Displayable {
}
