/*
 * Shows the level-failed dialog. The constructor loads its art, fonts and sounds from the app's
 * asset manager, adds one to a per-level failure count in the game state's preferences, reports
 * the failure and asks the app to show its start screen. render is called every frame: it draws a
 * full-screen blur, fades the dialog in over one second, then optionally plays the lose sound and
 * shows the score. touchDown only records which button was hit; render acts on that choice once
 * the button's animation has finished, either resetting the game or switching to the menu state.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GameOverDlg {
	/**
	 * Selects what render does: Transition fades the dialog in, IncreasePoint counts the shown
	 * score up, and ShowScores shows it fixed.
	 */
	private State _state = State.Transition;	//inState
	/**
	 * Sum of frame deltas within the current animated state, reset to zero whenever that state
	 * ends.
	 */
	private double animTime = 0.0f;
	private double animTotalTime = 1.0f;
	private int _level;
	
	private PikachuApp _game;
	private int _points;
	private StateGame _stateGame;
	
	//assets	
	private TextureAtlas _atAll;
	private TextureRegion _blurBackground;
	private TextureRegion _background;
		
	/**
	 * Top-left corner of the dialog; the title, labels, flag, score and buttons are all placed as
	 * offsets from it.
	 */
	private Coord initPos;
	/**
	 * Offset from initPos.x on which the score number is centered.
	 */
	private int nCenterX;
	
	private BitmapFont _fntScore;
	private BitmapFont _fntTitle;
	private BitmapFont _fntLevel;
	
	private TextureRegion _txFlag;
	
	private Sound _sfLose;
	private Sound _sfClick;
	
	private Button _retryButton, _listButton;
	/**
	 * Button pressed but not yet acted on, or null when no choice is pending.
	 */
	private Button _clickButton;
	private Preferences prefs;
	private boolean _playSoundEffect;
		
	public GameOverDlg(PikachuApp game, int points, LevelInfo lvInfo, StateGame _gameState) {		
		_level = lvInfo.level;
		
		_game = game;
		_points = points;
		_stateGame = _gameState;
		AssetManager assetManager = _game.getAssetManager();
				
		//init resource
		_atAll = assetManager.get("all.pak", TextureAtlas.class);
		_blurBackground = _atAll.findRegion("blur");
		_background = StateGame.loadTexture(assetManager, "backgrounds/dialog_bg.png");
		// Keeps only the 421 by 512 area at the texture's origin and flips it vertically; render
		// stretches it to 549 by 668.
		_background.setRegion(0, 0, 421, 512);
		_background.flip(false, true);
			
		initPos = new Coord(45, 122);
		nCenterX = 244;
				
		_fntScore = assetManager.get("fonts/score.fnt", BitmapFont.class);
		_fntTitle = assetManager.get("fonts/title.fnt", BitmapFont.class);
		_fntLevel = assetManager.get("fonts/level.fnt", BitmapFont.class);
		
		_txFlag = _atAll.findRegion("flag");
		
		_sfLose = assetManager.get("sounds/game_over.ogg", Sound.class);
		_sfClick = assetManager.get("sounds/select.ogg", Sound.class);

		TextureRegion icTemp;
		icTemp = _atAll.findRegion("button-retry");		
		_retryButton = new Button(_game, initPos.x + 120, initPos.y + 427, 0);
		_retryButton.setBackground(icTemp);
		
		icTemp = _atAll.findRegion("button-home");		
		_listButton = new Button(_game, initPos.x + 280, initPos.y + 427, 0);
		_listButton.setBackground(icTemp);

		_clickButton = null;		
		prefs = _gameState.prefs;
		_playSoundEffect = prefs.getBoolean("Effect", true);				
		//count failures per level
		int fail = prefs.getInteger("Fail" + lvInfo.level, 0) + 1;
		prefs.putInteger("Fail" + lvInfo.level, fail); 
		prefs.flush();
		
		//submit
		_game.submitFail(lvInfo.level, lvInfo.remainMove);
		_state = State.Transition;   //show blur/transition		
		_game.showStartApp();
	}
	
	public void render(){
		SpriteBatch batch = _game.getSpriteBatch();
		
		// Drawn before any fade tint is set, so the blur itself is not faded.
		batch.draw(_blurBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
		
		if(_state == State.Transition) { //transition Orig -> Active
			 //progress by time
            animTime += Gdx.graphics.getDeltaTime();
            // The fade alpha is animTime over animTotalTime, so 0.25 s in gives 0.25; past one
            // second it switches to ShowScores.
            if (animTime > animTotalTime) {
           	 animTime = 0f;
           	 _state = State.ShowScores;
           	 
           	 // The lose sound is gated by the "Music" preference, while the click sound uses
           	 // "Effect".
           	 if(prefs.getBoolean("Music", true))
           		 _sfLose.play();
            } else {
           	 Color imgColor = new Color(1, 1, 1, (float)(animTime / animTotalTime));
           	 batch.setColor(imgColor);
            }
		}		
		
		//draw background
		batch.draw(_background, initPos.x, initPos.y, 549, 668);		
		_fntTitle.draw(batch, "LEVEL FAIL", initPos.x + 151, initPos.y + 7);
		// The level font is scaled down only for this label and put back to 1.0, because the font
		// object comes from the shared asset manager.
		_fntLevel.getData().setScale(0.8f);
		_fntLevel.draw(batch, "Level " + _level, initPos.x + 171, initPos.y + 581);
		_fntLevel.getData().setScale(1.0f);
		batch.draw(_txFlag, initPos.x + 112, initPos.y + 200);
		_fntScore.draw(batch, "CURRENT SCORE", initPos.x + 131, initPos.y + 235);
		
		int point;
		if (_state == State.IncreasePoint) {
			//progress by time
            animTime += Gdx.graphics.getDeltaTime();
            if (animTime > animTotalTime) {
           	 	point = _points;
           	 	animTime = 0.0f;
           	 	_state = State.ShowScores;
            } else {
           	 	// Counts up in proportion to elapsed time; with _points 1000, half a second into a
           	 	// one-second count gives 500.
           	 	point = (int)Math.round(animTime * _points / animTotalTime);           	 	
            }
		} else if (_state == State.Transition) {
			point = _points;
		} else {
			point = _points;
		}
		// Measures the number's width so it can be centered on initPos.x + nCenterX; a 60-wide
		// number starts 30 to the left of that point.
		GlyphLayout bounds3 = new GlyphLayout(_fntScore, "" + point); 
		_fntScore.draw(batch, "" + point, initPos.x + nCenterX - bounds3.width/2, initPos.y + 281);		
		
		_retryButton.render();
		_listButton.render();
		
		// The action waits for the button's own animation, and clearing _clickButton afterward
		// makes it run only once.
		if(_clickButton != null && _clickButton.isAnimFinish()) {
			if(_clickButton == _retryButton)				
				_stateGame.resetGame();
			else if (_clickButton == _listButton)
				_game.changeState("StateMenu");
			
			_clickButton = null;
		}
		//reset color
		batch.setColor(new Color(1, 1, 1, 1f));
	}	
	
	/**
	 * Retry is checked first; a touch on neither button leaves any pending choice unchanged.
	 */
	public void touchDown(int x, int y) {
		if(_retryButton.isClicked(x, y)) {
			_clickButton = _retryButton;
		}
		else if (_listButton.isClicked(x, y)) {
			_clickButton = _listButton;
		}
		if(_clickButton != null && _playSoundEffect)
			_sfClick.play();
	}
	
	public enum State {
		Transition,
		IncreasePoint,
		ShowScores,
	}
}
