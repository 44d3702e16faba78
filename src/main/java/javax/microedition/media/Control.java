package javax.microedition.media;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
public interface Control {
}
