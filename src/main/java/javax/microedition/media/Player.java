/*
 * Playback lifecycle, looping and state calls of the media API; only preparing, starting and
 * stopping declare MediaException.
 */
package javax.microedition.media;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
public interface Player extends Controllable {
	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	void setLoopCount( int count );

	int getState();
}
