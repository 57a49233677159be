/*
 * Animates a lightning bolt that grows from a source cell across the board in one of four
 * directions and deletes each cell its tip reaches. The constructor turns the source cell into a
 * pixel anchor and rotates every frame sprite to face the direction. Each render() call moves time
 * forward, picks the frame, works out an eased bolt length, then sizes, positions and draws the
 * current sprite. In the same call it maps the bolt tip back to a board cell and passes any new
 * in-bounds cell to StateGame.deleteOneCell. isFinish() reports completion once the elapsed time
 * passes _animTotalTime.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class ThunderAnim implements IEffect {
	public enum Direction {
		None, Left, Top, Right, Bottom
	}

	private Array<Sprite> skeleton;
	private float animationElapsed = 0;
	private int currentFrame = 0;

	/**
	 * Bolt lifetime in seconds. The float literal is widened into a double.
	 */
	public double _animTotalTime = 0.8f;
	public double _animTime = 0;

	private Coord _cSource;
	private Coord _pos;
	private Direction _dir;
	private int _col;
	private int _row;
	private float _frameLength;
	/**
	 * Subtracted from the bolt length before the tip is converted into a cell index.
	 */
	private final int GAP = 54;
	private int _height = 0;
	private int _width = 0;

	/**
	 * Cells already hit. The source cell is added first, so the bolt never deletes the cell it
	 * starts from.
	 */
	private Match _mResult = new Match();

	private PikachuApp _game;
	private StateGame _state;

	public ThunderAnim(PikachuApp game, StateGame state, TextureAtlas atlas, String pack, Coord source, Direction dir,
			float frameLength, int col, int row) {
		_game = game;
		_state = state;
		_cSource = source;
		_dir = dir;
		_col = col;
		_row = row;
		_frameLength = frameLength;

		_mResult.add(source);

		// Pixel position of the source cell's corner; CELL_W is the step on both axes.
		_pos = new Coord((int) (StateGame.gemsInitial.x + source.x * _state.CELL_W),
				(int) (StateGame.gemsInitial.y + source.y * _state.CELL_W));

		if (_dir == Direction.Left) {
			_pos.x += 39;
			// At the far edge (last column or last row) the anchor moves another 39 pixels. For
			// Right or Bottom from index 0 it moves back 39, cancelling the first shift.
			if (_cSource.x == _col - 1)
				_pos.x += 39;
		} else if (_dir == Direction.Right) {
			_pos.x += 39;
			if (_cSource.x == 0)
				_pos.x -= 39;
		} else if (_dir == Direction.Top) {
			_pos.y += 39;
			if (_cSource.y == _row - 1)
				_pos.y += 39;
		} else if (_dir == Direction.Bottom) {
			_pos.y += 39;
			if (_cSource.y == 0)
				_pos.y -= 39;
		}

		skeleton = atlas.createSprites(pack);
		float x = 0;
		if (skeleton.size > 0) {
			// Half the frame width, truncated to an integer; it is the pivot for the vertical
			// directions.
			x = (int) skeleton.get(0).getWidth() / 2;
			_height = (int) skeleton.get(0).getHeight();
			_width = (int) skeleton.get(0).getWidth();
		}
		for (int i = 0; i < skeleton.size; i++) {
			// Right and Left rotate the frames by -90 and 90 degrees to lie horizontally. Top
			// turns them 180 degrees about the mid-top pivot, and Bottom keeps the frames as
			// drawn.
			if (dir == Direction.Right) {
				skeleton.get(i).setOrigin(0, _width);
				skeleton.get(i).setRotation(-90);
			} else if (dir == Direction.Left) {
				skeleton.get(i).setOrigin(0, 0);
				skeleton.get(i).setRotation(90);
			} else if (dir == Direction.Bottom) {
				skeleton.get(i).setOrigin(x, 0);
			} else if (dir == Direction.Top) {
				skeleton.get(i).setOrigin(x, 0);
				skeleton.get(i).setRotation(180);
			}
		}
	}

	@Override
	public void render() {
		final SpriteBatch batch = _game.getSpriteBatch();
		_animTime += Gdx.graphics.getDeltaTime();

		animationElapsed += Gdx.graphics.getDeltaTime();
		// Moves ahead one frame for each whole frame length elapsed and wraps at the end, so a
		// slow render skips frames instead of slowing the animation.
		while (animationElapsed > _frameLength) {
			animationElapsed -= _frameLength;
			currentFrame++;
			if (currentFrame == skeleton.size)
				currentFrame = 0;

		}
		// The current bolt length in pixels sets the sprite height, capped at the frame
		// height.
		int boltLength = MathUtils.round(Animation.easeOutQuad(_animTime, 39, 640, _animTotalTime));

		if (boltLength <= _height) {
			// Cuts the texture span to the bolt length so the bolt is revealed rather than
			// stretched. V2 moves below V by boltLength over the texture height.
			skeleton.get(currentFrame).setV2(skeleton.get(currentFrame).getV() - boltLength / (float) skeleton.get(currentFrame).getTexture().getHeight());
			skeleton.get(currentFrame).setSize(_width, boltLength);
		} else {
			skeleton.get(currentFrame).setV2(skeleton.get(currentFrame).getV() - _height / (float) skeleton.get(currentFrame).getTexture().getHeight());
			skeleton.get(currentFrame).setSize(_width, _height);
		}
		// Cell currently reached by the tip of the bolt
		int x = _cSource.x;
		int y = _cSource.y;
		if (_dir == Direction.Right) {
			if (boltLength <= _height)
				skeleton.get(currentFrame).setPosition(_pos.x + _width, _pos.y - (_width - _state.CELL_W) / 2);
			else
				skeleton.get(currentFrame).setPosition(_pos.x + _width + (boltLength - _height),
						_pos.y - (_width - _state.CELL_W) / 2);
			// Tip cell, e.g. an offset of 195 from the board and boltLength = 100 gives
			// (195 + 46) / 78 = 3.
			x = (int) (_pos.x + (boltLength - GAP) - StateGame.gemsInitial.x) / _state.CELL_W;
		} else if (_dir == Direction.Left) {
			if (boltLength <= _height)
				skeleton.get(currentFrame).setPosition(_pos.x, _pos.y - (_width - _state.CELL_W) / 2);
			else
				skeleton.get(currentFrame).setPosition(_pos.x - (boltLength - _height),
						_pos.y - (_width - _state.CELL_W) / 2);
			// Tip cell when moving left; with an offset of 195 and boltLength 100 it is (195 - 46)
			// / 78 = 1.
			x = (int) (_pos.x - (boltLength - GAP) - StateGame.gemsInitial.x) / _state.CELL_W;
		} else if (_dir == Direction.Bottom) {
			if (boltLength <= _height)
				skeleton.get(currentFrame).setPosition(_pos.x - (_width - _state.CELL_W) / 2, _pos.y);
			else
				skeleton.get(currentFrame).setPosition(_pos.x - (_width - _state.CELL_W) / 2,
						_pos.y + (boltLength - _height));
			y = (int) (_pos.y + (boltLength - GAP) - StateGame.gemsInitial.y) / _state.CELL_W;
		} else if (_dir == Direction.Top) {
			if (boltLength <= _height)
				skeleton.get(currentFrame).setPosition(_pos.x - (_width - _state.CELL_W) / 2, _pos.y);
			else
				skeleton.get(currentFrame).setPosition(_pos.x - (_width - _state.CELL_W) / 2,
						_pos.y - (boltLength - _height));
			y = (int) (_pos.y - (boltLength - GAP) - StateGame.gemsInitial.y) / _state.CELL_W;
		}

		Coord cCell = new Coord(x, y);
		// Only cells inside the board that the bolt has not yet hit are deleted, so each cell goes
		// at most once however many frames the tip stays in it.
		if (x >= 0 && x < _col && y >= 0 && y < _row && !_mResult.isMatched(cCell)) {
			_mResult.add(cCell);
			_state.deleteOneCell(cCell, true);
		}

		skeleton.get(currentFrame).draw(batch);
	}

	@Override
	public boolean isFinish() {
		// Strictly greater, so the frame that reaches exactly _animTotalTime still renders.
		return _animTime > _animTotalTime;
	}

	@Override
	public void setPosition(int x, int y) {
		// render() sets the current frame's size and position again on every call, so values from
		// this method and setSize last only until the next render.
		for (int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setPosition(x, y);
		}
	}

	public void setSize(int w, int h) {
		for (int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setSize(w, h);
		}
	}
}
