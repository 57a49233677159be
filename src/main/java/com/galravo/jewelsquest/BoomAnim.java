/*
 * Plays a frame-by-frame explosion sprite centred on a source cell and, while it plays, clears
 * board cells on a growing square ring around that cell. The constructor sizes and places every
 * atlas frame at the same spot. Each render call advances time, draws the current frame, eases the
 * ring radius upward, and asks the game state to delete each in-bounds cell on that ring. Cells
 * already deleted are kept in _mResult so no cell is deleted twice. isFinish turns true once
 * elapsed time passes the total duration.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class BoomAnim implements IEffect {
	public double _animTime;
	private float animationElapsed = 0;
	private int currentFrame=0;
	public double _animTotalTime =  0.8f;
	private PikachuApp _game;
	private StateGame _state;
	public Coord _cSource;
	private int _col;
	private int _row;
	private boolean _isBigBoom;
	public Match _mResult;
	private Array<Sprite> skeleton;
	private float _frameLength;
	
	public BoomAnim(PikachuApp game,StateGame state,TextureAtlas atlas,String pack,Coord source,int col,int row,boolean isBigBoom) {
		_game= game;
		_state=state;
		_cSource=source;
		_col=col;
		_row=row;
		_isBigBoom=isBigBoom;
		_mResult = new Match();
		// Half the sprite's side in pixels: 195 normally, 312 for a big boom.
		int width= 390/2;
		if(_isBigBoom){
			width=624/2;
		}
		// Subtracting the half-width from the cell centre (origin plus (index + 0.5) cells)
		// centres the sprite on the source cell; CELL_W is used on both axes.
		int x = (int)(StateGame.gemsInitial.x+(source.x +0.5f) * _state.CELL_W - width);
		int y = (int)(StateGame.gemsInitial.y+(source.y +0.5f) * _state.CELL_W - width);
		skeleton = atlas.createSprites(pack);
		
		for(int i=0;i< skeleton.size;i++){
			skeleton.get(i).setPosition(x, y);			
			skeleton.get(i).setSize(2*width, 2*width);
		}
		
		// The duration is split evenly over the frames; for example, 0.8 s over 16 frames gives
		// 0.05 s per frame.
		_frameLength = (float) (_animTotalTime / skeleton.size);
		

	}

	@Override
	public void render() {
		SpriteBatch batch = _game.getSpriteBatch();
		
		_animTime +=  Gdx.graphics.getDeltaTime();
		animationElapsed +=	Gdx.graphics.getDeltaTime();
		
		// A long frame delta can skip several frames at once; the remainder carries over to the
		// next call.
		while (this.animationElapsed > _frameLength) {
			this.animationElapsed -= _frameLength;
			this.currentFrame++;
		}

		// Past the last frame nothing is drawn, but ring deletion keeps running until isFinish.
		if (this.currentFrame < skeleton.size) {
			skeleton.get(currentFrame).draw(batch);
		}
		int loc=1;
		if(_isBigBoom){
			loc=2;
		}
		// The radius eases from 0.5 to 1, or to 2 for a big boom, then rounds; a big boom clears
		// ring 1 (8 cells), then ring 2 (16 cells).
		int dx = Math.round(Animation.easeOutQuad(_animTime, 0.5f, (loc-0.5f),_animTotalTime));
		if(dx == 0)return ;
		// delete the cells on the expanding ring around the source
		for (int x = _cSource.x - dx; x <= _cSource.x + dx ; x++){
			for (int y = _cSource.y - dx; y <= _cSource.y + dx ; y++){
				Coord target = new Coord(x, y); 
				if(x==_cSource.x && y==_cSource.y) continue;
				if(x>=0 && x<_col && y>=0 && y<_row){
					// Only cells whose larger axis distance equals dx lie on the ring's border.
					if( Math.abs(_cSource.x-x) == dx || Math.abs(_cSource.y-y) == dx ){
						// While dx stays the same, the same ring is scanned every frame, so this
						// check keeps each cell's deletion to one.
						if(!_mResult.isMatched(target)){
							_mResult.add(target);
							
							_state.deleteOneCell(target, true);
							
						}
					}
				}
			}
		}

	}


	@Override
	public boolean isFinish() {
		
		return _animTime  > _animTotalTime ;
	}

	@Override
	public void setPosition(int x, int y) {
		
	}

}
