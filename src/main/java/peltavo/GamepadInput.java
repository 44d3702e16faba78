package peltavo;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;

import peltavo.menu.GameInput;

/**
 * Controller buttons and the stick activate the GameInput keys directly, so
 * they work in the menus too.
 */
public class GamepadInput extends ControllerAdapter {
	// How far the axis has to move to start steering, and where the old key has
	// to be let go again. The gap keeps it from chattering on a shaky stick.
	private static final float STICK_ON = 0.5f;
	/**
	 * Between the two, a held direction stays and a centred stick stays centred. For example, 0.4
	 * keeps left held but cannot start it.
	 */
	private static final float STICK_OFF = 0.35f;

	// A 45° stick could read as either axis, so give the one you are already
	// on a little extra, or the decision flickers from frame to frame.
	private static final float STICKY = 1.1f;

	// The direction the stick is holding, or -1 when it is centred. Exactly one
	// direction is on at a time, like the d-pad.
	private int stick = -1;

	public GamepadInput() {
		// Covers pads already plugged in when this listener is created.
		GameInput.gamepad = Controllers.getControllers().size > 0;
	}

	@Override
	public void connected(Controller controller) {
		GameInput.gamepad = true;
	}

	@Override
	public boolean buttonDown(Controller controller, int buttonCode) {
		// Unmapped buttons give -1 and return false, leaving them to other listeners.
		int key = action(controller.getMapping(), buttonCode);
		if (key >= 0) GameInput.press(key);
		return key >= 0;
	}

	@Override
	public boolean buttonUp(Controller controller, int buttonCode) {
		int key = action(controller.getMapping(), buttonCode);
		if (key >= 0) GameInput.release(key);
		return key >= 0;
	}

	@Override
	public boolean axisMoved(Controller controller, int axisCode, float value) {
		ControllerMapping m = controller.getMapping();
		// Only the left stick steers. Other axes stay unhandled.
		if (axisCode != m.axisLeftX && axisCode != m.axisLeftY) return false;

		// Read both axes every time. A diagonal arrives as two moves, and we
		// have to decide once, which needs the other axis too.
		float x = controller.getAxis(m.axisLeftX);
		float y = controller.getAxis(m.axisLeftY);
		int direction = -1;
		// Measured on the larger axis. A diagonal at 0.4/0.4 counts as 0.4, not its length.
		if (Math.max(Math.abs(x), Math.abs(y)) >= (stick >= 0 ? STICK_OFF : STICK_ON)) {
			boolean horizontal;
			if (stick < 0) {
				// From the centre, the bigger of the two decides.
				horizontal = Math.abs(x) > Math.abs(y);
			} else {
				// Moving, keep the direction you are on. One axis has to
				// win clearly before the stick changes its mind.
				boolean on = stick == GameInput.LEFT || stick == GameInput.RIGHT;
				// Example while holding left with x=0.5, y=0.54: 0.55 > 0.54 keeps left. From the
				// centre the same reading picks down.
				horizontal = on
					? Math.abs(x) * STICKY > Math.abs(y)
					: Math.abs(x) > Math.abs(y) * STICKY;
			}
			direction = horizontal
				? (x < 0 ? GameInput.LEFT : GameInput.RIGHT)
				: (y < 0 ? GameInput.UP : GameInput.DOWN);
		}

		// An unchanged direction sends no key events, so jitter never re-presses a held key.
		if (direction == stick) return true;
		// Release before press, so two directions are never held at once.
		if (stick >= 0) GameInput.release(stick);
		if (direction >= 0) GameInput.press(direction);
		stick = direction;
		return true;
	}

	@Override
	public void disconnected(Controller controller) {
		// Recounted rather than cleared, since another pad may still be connected.
		GameInput.gamepad = Controllers.getControllers().size > 0;
		// The stick leaves with its pad, or the direction stays held forever.
		if (stick >= 0) {
			GameInput.release(stick);
			stick = -1;
		}
	}

	/**
	 * Actions match the stick's: the d-pad's directions, PRIMARY from A, CANCEL from B or Start, -1
	 * unmapped.
	 */
	private static int action(ControllerMapping m, int button) {
		if (button == m.buttonA) return GameInput.PRIMARY;
		if (button == m.buttonB || button == m.buttonStart) return GameInput.CANCEL;
		if (button == m.buttonDpadUp) return GameInput.UP;
		if (button == m.buttonDpadDown) return GameInput.DOWN;
		if (button == m.buttonDpadLeft) return GameInput.LEFT;
		if (button == m.buttonDpadRight) return GameInput.RIGHT;
		return -1;
	}
}
