/*
 * Plays a frame animation made from the atlas sprites named by pack, as an IEffect. Each render
 * adds the frame delta to the elapsed time, advances past every frame whose length has run out,
 * and draws the current frame. Each full pass through the frames uses up one repeat, and the
 * effect is finished once the repeats reach zero. The frame length is either fixed or read per
 * frame from a list.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import java.util.List;

public class ImageSprite implements IEffect {
	private PikachuApp _game;
	private int _x;
	private int _y;
	
	private Array<Sprite> skeleton;
	private float animationElapsed = 0.0f;
	private int currentFrame = 0;
	
	private float _frameLength;
	private List<Float> _lstFrameLength;
	private int nRepeat;
	
	public ImageSprite(PikachuApp game, TextureAtlas atlas, String pack, int x, int y, float frameLength) {
		_game = game;
		_x = x;
		_y = y;
		skeleton = atlas.createSprites(pack);
		//set transform
        for (int i = 0; i < skeleton.size; i++) {
        	skeleton.get(i).setPosition(_x, _y);
        } 		
        
        _frameLength = frameLength;
        // With 999999 passes, the animation in practice keeps looping.
        nRepeat = 999999;
	}
	
	public ImageSprite(PikachuApp game, TextureAtlas atlas, String pack, int x, int y, float frameLength, int repeat) {
		_game = game;
		_x = x;
		_y = y;
		skeleton = atlas.createSprites(pack);
		//set transform
        for (int i = 0; i < skeleton.size; i++) {
        	skeleton.get(i).setPosition(_x, _y);
        } 		
        
        _frameLength = frameLength;
        nRepeat = repeat;
	}
	
	public ImageSprite(PikachuApp game, TextureAtlas atlas, String pack, int x, int y, List<Float> lstFrameLength) {
		_game = game;
		_x = x;
		_y = y;
		skeleton = atlas.createSprites(pack);
		//set transform
        for (int i = 0; i < skeleton.size; i++) {
        	skeleton.get(i).setPosition(_x, _y);
        } 		
        
        _lstFrameLength = lstFrameLength;
        // The list is indexed by frame number, so it needs an entry for each sprite in the pack.
        _frameLength = _lstFrameLength.get(currentFrame);
        nRepeat = 999999;
	}
	
	@Override
	public void render() {
		SpriteBatch batch = _game.getSpriteBatch();
		
		animationElapsed += Gdx.graphics.getDeltaTime();
		// A loop rather than an if, so a long frame can skip several frames: with a frame length
		// of 0.1 and a delta of 0.25, it moves two frames and keeps 0.05.
		while(animationElapsed > _frameLength) {
			animationElapsed -= _frameLength;			
			currentFrame++;
			
			if(currentFrame == skeleton.size) {
				currentFrame = 0;
				nRepeat--;
				// When the last pass ends, the method returns without drawing, and from then on
				// isFinish reports true.
				if(nRepeat == 0) {
					return;
				}
			}
			
			// Loads the length of the frame just entered, so each frame keeps its own duration.
			if(_lstFrameLength != null) 
				_frameLength = _lstFrameLength.get(currentFrame);			
		}
		
		skeleton.get(currentFrame).draw(batch);		
	}
	
	public boolean isFinish() {
		// Using <= also counts a repeat count set to zero or below as finished.
		return nRepeat <= 0;
	}
	
	public void setPosition(int x, int y) {
		_x = x; _y = y;
		for(int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setPosition(_x, _y);
		}
	}
	
	public void setSize(int w, int h) {
		for(int i = 0; i < skeleton.size; i++) {
			skeleton.get(i).setSize(w, h);
		}
	}
	
	/**
	 * Sets how many full passes are left, counting the one in progress.
	 */
	public void setRepeatTime(int repeat) {
		nRepeat = repeat;
	}
}
