/*
 * Hands out media players through a factory that must be registered with setPlayerFactory before
 * any createPlayer call, otherwise createPlayer throws MediaException.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
@SuppressWarnings( "unused" )
public final class Manager {
	/**
	 * Creates the players returned by {@link Manager#createPlayer}.
	 */
	public interface PlayerFactory {
		Player createPlayer( InputStream stream )
				throws IOException, MediaException;
	}

	private static PlayerFactory factory;

	public static void setPlayerFactory( PlayerFactory f ) {
		factory = f;
	}

	public static Player createPlayer( InputStream stream, String type )
			throws IOException, MediaException {
		if ( factory == null ) {
			throw new MediaException( "no PlayerFactory set" );
		}
		// The type argument is never used; every stream goes to the one registered factory.
		return factory.createPlayer( stream );
	}
}
