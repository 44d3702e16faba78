package peltavo;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

import peltavo.menu.GameInput;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Hands the window's keys, taps, drags, wheel and pointer moves to the game. Gestures come first
 * through a GestureDetector; the rest reaches the InputAdapter side. What is not listed here is
 * left unhandled.
 */
class J2meInput extends InputAdapter implements GestureDetector.GestureListener {
	@Override
	public boolean keyDown(int keycode) {
		return GameInput.keyDown(keycode);
	}

	@Override
	public boolean keyUp(int keycode) {
		return GameInput.keyUp(keycode);
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		Canvas.dispatchHover(screenX, screenY);
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		if (amountY == 0) return false;
		Canvas.dispatchScroll(amountY > 0 ? 1 : -1);
		return true;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		return Canvas.dispatchTap((int) x, (int) y);
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		// Screen pixels to the game's virtual pixels.
		return Canvas.dispatchPan(deltaY * Graphics.screenToWorldScaleY());
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1,
			Vector2 pointer2) {
		return false;
	}

	@Override
	public void pinchStop() {
	}
}
