package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stub: to fulfill javax.microedition.media API.
 */
public interface VolumeControl extends Control {
	int setLevel( int i ); // returns level as set
}
