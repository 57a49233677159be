/*
 * Draws one short-lived effect centred at (x, y): a text that rises 40 px and fades over 0.8 s, or
 * an image whose scale, alpha and offset follow one of the AnimType curves. Whether a font was
 * given picks the text path or the image path. Each draw() call advances the clock by the frame
 * delta before drawing, so time passes only while the owner keeps drawing, and isFinished() reads
 * that same clock.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * An image or a text centred at a point that animates itself; the owner draws it each frame and
 * drops it once isFinished() is true.
 */
public class FloatingScore {
	public enum AnimType {
		ZoomInOut, ZoomFall, Perfect, ZoomOut, ZoomStar
	}

	private static final double TEXT_TIME = 0.8;
	private static final double ZOOM_TIME = 0.4;
	private static final double PULSE_TIME = 1.2;
	private static final double FADE_TIME = 1.5;

	private PikachuApp _game;
	private TextureRegion _region;
	private BitmapFont _font;
	private String _text;
	private AnimType _type;
	private float _x;
	private float _y;
	/**
	 * Seconds drawn so far; only draw() advances it.
	 */
	private double _animTime = 0;

	public FloatingScore(PikachuApp game, TextureRegion region, float x, float y, AnimType type) {
		_game = game;
		_region = region;
		_x = x;
		_y = y;
		_type = type;
	}

	/**
	 * A score text that rises and fades out.
	 */
	public FloatingScore(PikachuApp game, BitmapFont font, String text, int x, int y) {
		_game = game;
		_font = font;
		_text = text;
		_x = x;
		_y = y;
	}

	public void draw() {
		SpriteBatch batch = _game.getSpriteBatch();
		_animTime += Gdx.graphics.getDeltaTime();
		if (_font != null) {
			// Alpha falls linearly to 0 at 0.8 s, and the clamp keeps it from going negative.
			float alpha = (float) Math.max(0, 1 - _animTime / TEXT_TIME);
			GlyphLayout layout = new GlyphLayout(_font, _text);
			_font.setColor(1, 1, 1, alpha);
			_font.draw(batch, _text, _x - layout.width / 2,
					_y - layout.height / 2 - Animation.easeOutQuad(Math.min(_animTime, TEXT_TIME), 0, 40, TEXT_TIME));
			// The font and batch are shared, so their colour is reset to opaque white after
			// drawing.
			_font.setColor(1, 1, 1, 1);
			return;
		}
		float scale = 1;
		float alpha = 1;
		float dy = 0;
		// Clamped so each one-shot curve holds its end value past 1.5 s.
		double t = Math.min(_animTime, FADE_TIME);
		switch (_type) {
		case ZoomInOut:
			// Pulses 8% larger and back every 1.2 s, endlessly.
			scale = Animation.easeInOutZoom(_animTime % PULSE_TIME, 1, 0.08f, PULSE_TIME);
			break;
		case ZoomFall:
			scale = Animation.easeOutQuad(t, 1, 0.5f, FADE_TIME);
			dy = Animation.easeInQuad(t, 0, 120, FADE_TIME);
			alpha = (float) (1 - t / FADE_TIME);
			break;
		case Perfect:
			scale = Animation.easeOutQuad(Math.min(t, ZOOM_TIME), 0, 1, ZOOM_TIME);
			// Opaque for the first 0.75 s, then it fades. At t = 1.125 alpha is 2 - 1.5 = 0.5.
			alpha = t < FADE_TIME / 2 ? 1 : (float) (2 - 2 * t / FADE_TIME);
			break;
		case ZoomOut:
			scale = Animation.easeOutQuad(t, 1, 0.6f, FADE_TIME);
			alpha = (float) (1 - t / FADE_TIME);
			break;
		case ZoomStar:
			// Shrinks from twice its size to normal size in 0.4 s, then stays there.
			scale = Animation.easeOutQuad(Math.min(_animTime, ZOOM_TIME), 2, -1, ZOOM_TIME);
			break;
		}
		float w = _region.getRegionWidth() * scale;
		float h = Math.abs(_region.getRegionHeight()) * scale;
		batch.setColor(1, 1, 1, alpha);
		batch.draw(_region, _x - w / 2, _y - h / 2 + dy, w, h);
		batch.setColor(1, 1, 1, 1);
	}

	public boolean isFinished() {
		if (_font != null)
			return _animTime >= TEXT_TIME;
		// The looping pulse and the settled star never report finished, so their owner must drop
		// them itself.
		return _type != AnimType.ZoomInOut && _type != AnimType.ZoomStar && _animTime >= FADE_TIME;
	}

	public void setPosition(int x, int y) {
		_x = x;
		_y = y;
	}
}
