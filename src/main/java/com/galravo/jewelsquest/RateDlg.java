/*
 * Shows a modal rating prompt: a blurred full-screen backdrop, then a panel centred horizontally
 * at y 300 that fades in over one second, with two lines of text and Yes/No buttons. touchDown
 * only records which button was hit, and plays the click sound when the "Effect" setting allows
 * it. render later calls the handler's yes or no once that button's animation has finished, then
 * forgets the choice. The caller must keep calling render for the callback to fire.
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

public class RateDlg {
	
	/**
	 * In while the dialog is fading in; Active once the fade is done.
	 */
	private State _state = State.In;
	IConfirmHandler _handler;
	private double animTime;
	private double animTotalTime;
	private PikachuApp			_game					= null;
	private TextureAtlas		_atAll					= null;
	private TextureRegion		_blurBackground			= null;
	private TextureRegion		_background				= null;
	private int _nDialogWidth;
	private Coord initPos;
	private Sound _sfClick;
	private Button _btnYes,_btnNo,_clickButton;
	private BitmapFont	_fntInstruction;
	private Preferences prefs;
	private boolean _playSoundEffect;	
	
	public RateDlg(PikachuApp game, IConfirmHandler handler)
	{
		_handler = handler;
		animTime = 0;
		animTotalTime = 1;
		_game					= game;		
		AssetManager	assetManager	= _game.getAssetManager();
		_atAll					= assetManager.get("all.pak", TextureAtlas.class);
		_blurBackground			= _atAll.findRegion("blur");
		_background				= _atAll.findRegion("instruction_bg");
		_nDialogWidth = _background.getRegionWidth();		
		// Integer division centres the panel, so a 500-pixel-wide panel would start at x 70. Both
		// buttons are offset from this corner.
		initPos = new Coord((PikachuApp.VIRTUAL_WIDTH-_nDialogWidth)/2, 300);
			
		//.. sound
		_sfClick				= assetManager.get("sounds/select.ogg", Sound.class);
		
		TextureRegion icTemp		= _atAll.findRegion("btn_yes");
		_btnYes = new Button(_game, initPos.x+119, initPos.y+75, 0);
		_btnYes.setBackground(icTemp,80,49);
		
		icTemp		= _atAll.findRegion("btn_no");
		_btnNo = new Button(_game, initPos.x+254, initPos.y+75, 0);
		_btnNo.setBackground(icTemp,80,49);
		
		_clickButton = null;
		_fntInstruction	= assetManager.get("fonts/mission.fnt", BitmapFont.class);
		
		prefs		= Gdx.app.getPreferences("Settings");
		_playSoundEffect		= prefs.getBoolean("Effect",true);
		_state = State.In;
	}
	
	public void render()
	{
		SpriteBatch batch = _game.getSpriteBatch();
		batch.draw(_blurBackground,0,0,PikachuApp.VIRTUAL_WIDTH,PikachuApp.VIRTUAL_HEIGHT);
		if(_state == State.In){
			animTime += Gdx.graphics.getDeltaTime();
			if(animTime > animTotalTime){
				animTime = 0;
				_state = State.Active;
			}else{
				// Alpha grows linearly with time; for example, 0.25 s into the fade gives 0.25. It
				// tints everything drawn with the batch after this point in the frame.
				Color imgColor = new Color(1, 1,1,(float)(animTime/animTotalTime));
				batch.setColor(imgColor);
			}
		}
		batch.draw(_background, initPos.x,initPos.y);
		// The scale is set before measuring so the layout width matches the drawn text. It is
		// reset to 1 afterwards because the font is a shared asset.
		_fntInstruction.getData().setScale(0.9f);
		GlyphLayout bound = new GlyphLayout(_fntInstruction, "Would you like to rate");
		_fntInstruction.draw(batch, "Would you like to rate",initPos.x + (_nDialogWidth - bound.width)/2f, initPos.y+15);
		bound = new GlyphLayout(_fntInstruction, "this game to support us?");
		_fntInstruction.draw(batch, "this game to support us?",initPos.x + (_nDialogWidth - bound.width)/2f, initPos.y+40);
		
		_fntInstruction.getData().setScale(1.0f);
		_btnYes.render();
		_btnNo.render();
		// Waiting for isAnimFinish lets the button's press animation play before the handler acts.
		if(_clickButton!=null&&_clickButton.isAnimFinish()){
			if(_clickButton==_btnYes){
				_handler.yes();
			}else if(_clickButton==_btnNo){
				_handler.no();
			}
			_clickButton=null;
		}
	
		// Restores opaque white so later drawing isn't left tinted by the fade.
		batch.setColor(new Color(1, 1, 1, 1));
	}
	
	public void touchDown(int x,int y){
		// A touch on neither button leaves an earlier pending choice in place.
		if(_btnYes.isClicked(x, y))
			_clickButton = _btnYes;
		else if(_btnNo.isClicked(x, y))
			_clickButton = _btnNo;
		
		if(_clickButton!=null&&_playSoundEffect)
			_sfClick.play();
	}
	
	public static enum State {
		In,
		Active,
	}
}
