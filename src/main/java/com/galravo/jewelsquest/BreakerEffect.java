/*
 * Animates a set of atlas pieces flying out sideways from a point and moving vertically along an
 * ease-in-back curve, in one of two modes. In break mode, the first half of the pieces go left and
 * the rest go right; even and odd indices use two fixed spreads and spin up to two full turns. In
 * explode mode, each piece gets a random horizontal and vertical spread at construction, stored in
 * the two lists, and that spread's parity picks its side. render draws only while elapsed time is
 * under 0.9 s, the same point at which isFinish becomes true.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;

public class BreakerEffect implements IEffect {
	private PikachuApp _game;
	private int _x;
	private int _y;
	private boolean _isBreak;
	private Array<Sprite> skeleton;
	private List<Integer> _lstWidth;
	private List<Integer> _lstHeight;
	private double _animTime, _animTotalTime;

	public BreakerEffect(PikachuApp game, TextureAtlas atlas, String pack, int x, int y, boolean isBreak) {

		_game = game;
		_x = x;
		_y = y;
		_isBreak = isBreak;
		skeleton = atlas.createSprites(pack);
		// The spread lists exist only in explode mode; break mode never reads them.
		if (!_isBreak) {// random spread per piece
			_lstWidth = new ArrayList<Integer>(skeleton.size);
			_lstHeight = new ArrayList<Integer>(skeleton.size);
		}

		for (int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setPosition(_x, _y);
			if (!_isBreak) {
				skeleton.get(i).setScale(0.9f);
				_lstWidth.add(MathUtils.random(106, 320));
				_lstHeight.add(MathUtils.random(480, 960));
			}
		}
		_animTime = 0;
		_animTotalTime = 0.9f;

	}

	@Override
	public void render() {
		SpriteBatch batch = _game.getSpriteBatch();
		_animTime += Gdx.graphics.getDeltaTime();
		if (_animTime < _animTotalTime) {
			float dx, dy, dAngle;
			int count = skeleton.size;
			if (_isBreak) {// break
				for (int i = 0; i < count; i++) {
					// The angle grows linearly to 720 degrees, two full turns, by the end.
					dAngle = (float) (_animTime / _animTotalTime * 720);
					float width, height;
					if (i % 2 == 0) {
						width = 150;
						height = 960;
					} else {
						width = 100;
						height = 640;
					}
					dy = Animation.easeInBack(_animTime, _y, height, _animTotalTime);
					// Horizontal travel finishes in the first two thirds (0.6 s) and then holds at
					// full width; for example, at 0.3 s an even piece is 150 × 0.25 = 37.5 px out.
					if (_animTime < _animTotalTime * 2 / 3) {
						dx = Animation.easeInQuad(_animTime, _x, width, _animTotalTime * 2 / 3) - _x;
					} else {
						dx = width;
					}
					// With 5 pieces, count / 2 is 2, so pieces 0 and 1 go left and 2 to 4 go
					// right.
					if (i < count / 2) {
						dx = -dx;
						dAngle = -dAngle;
					}
					skeleton.get(i).setPosition(_x + dx, dy);
					skeleton.get(i).setRotation(dAngle);
					skeleton.get(i).draw(batch);
				}
			} else {
				// explode
				dAngle = (float) (_animTime / _animTotalTime * 180);
				for (int i = 0; i < count; i++) {
					
					// Each piece reads its own random vertical spread, from 480 to 960, drawn in
					// the constructor.
					dy = Animation.easeInBack(_animTime, _y, _lstHeight.get(i), _animTotalTime);
					if (_animTime < _animTotalTime * 2 / 3) {
						dx = Animation.easeInQuad(_animTime, _x, _lstWidth.get(i),
								_animTotalTime * 2 / 3) - _x;
					} else {
						dx = _lstWidth.get(i);
					}
					// The side comes from the piece's random spread (odd goes left), so it is the
					// same on every frame.
					if (_lstWidth.get(i) % 2 == 1) {
						dx = -dx;
						dAngle = -dAngle;
					}
					skeleton.get(i).setPosition(_x + dx, dy);				
					skeleton.get(i).draw(batch);
				}
			}
		}
	}

	@Override
	public boolean isFinish() {

		return _animTime >= _animTotalTime;
	}

	@Override
	public void setPosition(int x, int y) {
		// Moves the origin and puts every piece back on it; later render calls measure from the
		// new point.
		_x = x;
		_y = y;
		for (int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setPosition(_x, _y);
		}

	}
}
