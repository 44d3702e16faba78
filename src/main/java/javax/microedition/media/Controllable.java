package javax.microedition.media;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
public interface Controllable {
	/**
	 * Interface only; what is returned for each t is up to the implementer.
	 */
	Control getControl( String t );
}
