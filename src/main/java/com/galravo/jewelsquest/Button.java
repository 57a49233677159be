package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Image button at (x, y) in the 640x960 y-down world. A click starts a short press animation;
 * callers act once isAnimFinish() reports it has run.
 */
public class Button {
	private static final double PRESS_TIME = 0.2;
	private static final double ZOOM_TIME = 1.2;

	private PikachuApp _game;
	private int _x;
	private int _y;
	private int _width;
	private int _height;
	private TextureRegion _background;

	private boolean _isPressed = false;
	private double _pressTime;
	private boolean _isAutoZoom = false;
	private double _zoomTime = 0;

	/**
	 * The last argument is the button type; every button of the game is of type 0.
	 */
	public Button(PikachuApp game, int x, int y, int type) {
		_game = game;
		_x = x;
		_y = y;
	}

	/**
	 * Makes the button pulse while it waits for a click.
	 */
	public void autoZoom() {
		_isAutoZoom = true;
	}

	public void setBackground(TextureRegion background) {
		if (background == null)
			setBackground(null, 0, 0);
		else
			setBackground(background, background.getRegionWidth(), Math.abs(background.getRegionHeight()));
	}

	public void setBackground(TextureRegion background, int width, int height) {
		_background = background;
		_width = width;
		_height = height;
	}

	public void render() {
		double deltaT = Gdx.graphics.getDeltaTime();
		float dw = 0;
		if (_isPressed && _pressTime < PRESS_TIME) {
			_pressTime += deltaT;
			// Shrinks by up to 10% and comes back over the press time.
			dw = -Animation.easeInOutZoom(_pressTime, 0, 0.1f, PRESS_TIME);
		} else if (_isAutoZoom) {
			_zoomTime = (_zoomTime + deltaT) % ZOOM_TIME;
			dw = Animation.easeInOutZoom(_zoomTime, 0, 0.08f, ZOOM_TIME);
		}
		if (_background != null) {
			float w = _width * (1 + dw);
			float h = _height * (1 + dw);
			_game.getSpriteBatch().draw(_background, _x + (_width - w) / 2, _y + (_height - h) / 2, w, h);
		}
	}

	/**
	 * Whether (x, y) lies on the button; when it does, the press animation starts.
	 */
	public boolean isClicked(int x, int y) {
		if (x >= _x && x <= _x + _width && y >= _y && y <= _y + _height) {
			_isPressed = true;
			_pressTime = 0;
			return true;
		}
		return false;
	}

	public boolean isAnimFinish() {
		return _isPressed && _pressTime >= PRESS_TIME;
	}

	public void setPosition(int x, int y) {
		_x = x;
		_y = y;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	public int getHeight() {
		return _height;
	}
}
