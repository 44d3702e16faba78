package javax.microedition.midlet;

import com.badlogic.gdx.Gdx;

/**
 * Stub: to fulfill javax.microedition.midlet API. The host calls the lifecycle methods by name,
 * so they stay public.
 */
public abstract class MIDlet {
	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp( boolean unconditional );

	/**
	 * The game's own exit ends the application.
	 */
	public final void notifyDestroyed() {
		Gdx.app.exit();
	}
}
