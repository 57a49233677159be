/*
 * Shows a modal message box with one OK button. The constructor loads the blur, background,
 * button, font and click sound, centers the dialog horizontally at a fixed height, and reads the
 * "Effect" setting. render draws the blur every frame, fades the dialog in over one second, draws
 * the message centered and renders the button. touchDown records an OK press, and render calls the
 * handler's yes once that button's animation has finished.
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

public class InformationDlg {
	/**
	 * In fades the dialog in; Active draws it fully opaque.
	 */
	private State _state = State.In;	//inState
	private IConfirmHandler _handler;
	private double animTime;
	private double animTotalTime;
	
	private PikachuApp _game;
	private String _strContent;
	
	//assets
	private TextureAtlas _atAll;
	private TextureRegion _blurBackground;
	private TextureRegion _background;
	private int _nDialogWidth;
	private Coord initPos;
	
	private Sound _sfClick;
	
	private Button _btnOk;
	private Button _clickButton;
	
	private BitmapFont _fntInstruction;
	private Preferences prefs;
	private boolean _playSoundEffect;
		
	public InformationDlg(PikachuApp game, String content, IConfirmHandler handler) {		
		_handler = handler;
		animTime = 0.0;
		animTotalTime = 1.0;
		
		_game = game;
		_strContent = content;
		
		AssetManager assetManager = _game.getAssetManager();
				
		//init resource
		_atAll = assetManager.get("all.pak", TextureAtlas.class);
		_blurBackground = _atAll.findRegion("blur");
		_background = _atAll.findRegion("instruction_bg");		
		_nDialogWidth = _background.getRegionWidth();		
		// The dialog width comes from the background region, so the x offset is half of what the
		// virtual width leaves over; integer division drops an odd pixel.
		initPos = new Coord((PikachuApp.VIRTUAL_WIDTH - _nDialogWidth)/2, 300); 
		
		_sfClick = assetManager.get("sounds/select.ogg", Sound.class);

		TextureRegion icTemp = _atAll.findRegion("btn_ok");
		// Centers the 80-wide OK button; a 400-wide dialog puts it 160 in from the left edge.
		_btnOk = new Button(_game, initPos.x + (_nDialogWidth - 80)/2, initPos.y + 70, 0);
		_btnOk.setBackground(icTemp, 80, 49);		

		_clickButton = null;
		
		_fntInstruction = assetManager.get("fonts/mission.fnt", BitmapFont.class);
		
		// Reads its own "Settings" preferences, whereas GameOverDlg reuses the game state's
		// preferences object.
		prefs = Gdx.app.getPreferences("Settings");
		_playSoundEffect = prefs.getBoolean("Effect", true);		
		
		_state = State.In;   //show blur/transition
	}
	
	public void render(){
		SpriteBatch batch = _game.getSpriteBatch();

		batch.draw(_blurBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
		
		if(_state == State.In) { //transition Orig -> Active
			 //progress by time
            animTime += Gdx.graphics.getDeltaTime();
            if (animTime > animTotalTime) {
           	 animTime = 0.0;
           	 _state = State.Active;
            } else {
           	 // Alpha grows with elapsed time, so 0.5 s into the one-second fade draws at half
           	 // opacity.
           	 Color imgColor = new Color(1, 1, 1, (float)(animTime / animTotalTime));
           	 batch.setColor(imgColor);
            }
		}		
		
		//draw background
		batch.draw(_background, initPos.x, initPos.y);		
		
		// The scale is set before measuring so the measured width matches the drawn text, and it
		// is restored afterward because the font is shared.
		_fntInstruction.getData().setScale(0.9f);
		GlyphLayout bound = new GlyphLayout(_fntInstruction, _strContent);
		// Centers the message: it starts at half of the dialog width minus the text width.
		_fntInstruction.draw(batch, _strContent, initPos.x + (_nDialogWidth - bound.width)/2, initPos.y + 31);
		_fntInstruction.getData().setScale(1.0f);
		
		_btnOk.render();		
		
		// The handler runs only after the button's animation, and clearing _clickButton keeps it
		// from being called again.
		if(_clickButton != null && _clickButton.isAnimFinish()) {			
			if (_clickButton == _btnOk) {
				_handler.yes();
			}			
			
			_clickButton = null;
		} 
		//reset color
		batch.setColor(new Color(1, 1, 1, 1f));
	}	
	
	/**
	 * A touch outside OK leaves any pending press as it was; the click sound plays only when a
	 * press is pending and effects are on.
	 */
	public void touchDown(int x, int y) {
		if(_btnOk.isClicked(x, y)) {
			_clickButton = _btnOk;
		}
		
		if(_clickButton != null && _playSoundEffect)
			_sfClick.play();
	}
	
	public enum State {
		In,
		Active,
	}
}
