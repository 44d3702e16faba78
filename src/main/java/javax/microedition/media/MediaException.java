package javax.microedition.media;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
public class MediaException extends Exception {
	public MediaException( String message ) {
		super( message );
	}
}
