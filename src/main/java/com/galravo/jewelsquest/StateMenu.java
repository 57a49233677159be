/*
 * Main menu screen of the game. load() takes the background and the three atlases. update() then
 * polls the asset manager while in Loading and, once it is ready, calls assignResources(), which
 * fetches sounds, regions, sprites and particle effects and registers this object for input. From
 * then on, update() advances the particle animations and polls for a finished Facebook login, and
 * render() draws the scene. touchDown() either toggles the music and effect settings stored in the
 * "Settings" preferences or records a pressed button in _clickButton. render() carries out that
 * button's action only after its click animation ends.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The superclass is named in full because, inside this class, the simple name State refers to the
 * nested enum declared below.
 */
public class StateMenu extends com.galravo.jewelsquest.State {
	private TextureRegion _imgBackground;
	private Music _song;
	private Sound _selectSFX;
	private Preferences prefs;

	private TextureAtlas _atlasIcon, _atlasHome, _atlasSprite;
	
	private ImageSprite _isMonster1, _isMonster2, _isPirate;
	private ParticleEffect _efStar, _efStar2, _efTitleStar, _efTitleStar2;

	private WebTexture _wrFace;
	private BitmapFont _fntFace;
	
	private InformationDlg _infoDlg;
	// UI attribute
	private State _state = State.Loading; 
	/**
	 * _clickButton holds the pressed menu button until render() sees its animation finish, runs
	 * its action and clears it; while it is non-null, touchDown ignores every touch.
	 */
	private Button _mnCampaign, _mnAchieve, _mnMore, _clickButton,
				_btnMusic, _btnEffect, _btnFacebook;
	private TextureRegion  _trConnect, _trF, _trFBbg1, _trFBbg;
	private TextureRegion iconMusic, iconMusicMute, iconSound, iconSoundMute, _trHead, _trFBUser;
	private FloatingScore _fsTitle;
	
	// Animation attribute
	private int _idxStar;
	
	/**
	 * _animFadeTime is advanced in render(), not update(). It drives the footer fade-in and, once
	 * past _animTotalFadeTime, triggers creation of the star effects in update().
	 */
	private double _animFadeTime, _animTotalFadeTime;
	private double _animTitleTime, _animTotalTimeTitle;
	/**
	 * Polling interval for the Facebook login check: update() looks at the login state once every
	 * _animWaitLoginTotalTime seconds.
	 */
	private double _animWaitLoginTime, _animWaitLoginTotalTime;
	
	private boolean _playSoundEffect;
	/**
	 * _isInit becomes true once the delayed star effects exist; the update() and render() branches
	 * that touch _efStar, _efStar2 and _efTitleStar2 check it first.
	 */
	private boolean _isInit;
	/**
	 * isProcessLogin is set when the Facebook button's action runs and stays true until a
	 * non-empty user name is found in the preferences.
	 */
	private boolean isProcessLogin = false;
	private boolean isFacebookLogin;
	private String _fullName, _userName;
	
	public enum State {Loading, TransitionIn, Active, RateGame, Help};	
	private Vector3 _mousePos;
	
	//explosion animation
	private List<ParticleEffect> _lstEfExplosion;
	private List<Integer> _lstPosX; 
	private List<TextureRegion> _lstIcon;
	
	/*--------------------------------------PUBLIC METHOD--------------------------------------*/
	
	public StateMenu(PikachuApp pikaApp) {
		// Buttons get fixed positions here but no images; their backgrounds are set in
		// assignResources() and cleared again in unload().
		super(pikaApp);
		
		_animTitleTime = 0;
		_animTotalTimeTitle = 1.2f;
		_isInit = false;
				
		_animTotalFadeTime = 1.5f;
		_animWaitLoginTotalTime = 1.f;
		_animWaitLoginTime = 1;
		
		_mnCampaign = new Button(_parent, 206, 307, 0);
		_mnCampaign.autoZoom();
		
		_mnAchieve = new Button(_parent, 515, 8, 0);
		_mnMore = new Button(_parent, 576, 8, 0);
		_clickButton = null;
		_btnMusic = new Button(_parent, 65, 10, 0);
		_btnEffect = new Button(_parent, 4, 10, 0);
		_btnFacebook = new Button(_parent, 267, 181, 0);
		_mousePos = new Vector3();	
		_lstIcon  = new ArrayList<TextureRegion>();
		// These four x positions match the footer icons drawn at x 2, 87, 318 and 396 in render(),
		// so the star effects sparkle over those icons.
		Integer[] arrPosX = new Integer[] {2, 87, 318, 396};
		_lstPosX = new ArrayList<Integer>(Arrays.asList(arrPosX));
	}
	
	@Override
	public void load() {
		// AssetManager.get throws if an asset is not loaded yet, so the background and the three
		// atlases must already be in the manager when load() runs.
		AssetManager assetMgr = _parent.getAssetManager();
		
		// background
		_imgBackground = loadTexture(assetMgr, "backgrounds/home_bg.jpg");
		// The region is cut to 512 by 768 and flipped vertically to fit the y-down layout used
		// throughout, where the header sits at y 0 and the footer at y 755.
		_imgBackground.setRegion(0, 0, 512, 768);
		_imgBackground.flip(false,  true);


		_atlasIcon = assetMgr.get("icon.pak", TextureAtlas.class);
		_atlasHome = assetMgr.get("all.pak", TextureAtlas.class);
		_atlasSprite = assetMgr.get("sprite.pak", TextureAtlas.class);
	}
	
	@Override
	public void unload() {
		// Should release play game resource
		_selectSFX = null;
		_song = null;
		iconMusic = null;
		iconMusicMute = null;
		iconSound = null;
		iconSoundMute = null;
		prefs = null;
		
		_btnEffect.setBackground(null);
		_btnMusic.setBackground(null);
		_mnCampaign.setBackground(null);
		_mnMore.setBackground(null);
		_mnAchieve.setBackground(null);
	}
	
	@Override
	public void assignResources() {
		// Resetting the timers, the star index and the pending click makes each entry to the menu
		// replay the fade-in and recreate the star effects.
		_animTitleTime = 0;
		_idxStar = 0;
		
		_animFadeTime = 0;
		_isInit = false;
		_clickButton = null;
		isProcessLogin = false;

		
		AssetManager assetMgr = _parent.getAssetManager();
		
		// Load sound effect resource
		_selectSFX = assetMgr.get("sounds/click.ogg", Sound.class);
		_song = assetMgr.get("sounds/menu_background.ogg", Music.class);
		prefs = Gdx.app.getPreferences("Settings");
		_trFBUser = _atlasHome.findRegion("fb_user");
		// When logged in, the avatar texture is built from the saved user name and uses the
		// fb_user region as its placeholder.
		isFacebookLogin = _parent.isFacebookLogin();
		_fullName = "";
		_userName = "";
		if (isFacebookLogin) {
			_userName = prefs.getString("UserName");
			_fullName = prefs.getString("FullName");
			_wrFace = new WebTexture(_userName, _trFBUser);
		}
		
		_trFBbg = _atlasHome.findRegion("fb_bg");
		_btnFacebook.setBackground(_trFBbg);
		
		_trFBbg1 = _atlasHome.findRegion("fb_bg1");
		_trConnect = _atlasHome.findRegion("connect");
		_trF = _atlasHome.findRegion("fb_f");
		
		_fntFace = assetMgr.get("fonts/face1.fnt", BitmapFont.class);
		// Load sprite for animation
		_isPirate = new ImageSprite(_parent, _atlasSprite, "pirate", 373, 429, new ArrayList<Float>(Arrays.asList(0.5f,  0.15f, 0.15f, 0.15f)));
		_isMonster1 = new ImageSprite(_parent, _atlasIcon, "monster2", 166, 755, 0.2f);
		_isMonster1.setSize(86, 86);
		
		_isMonster2 = new ImageSprite(_parent, _atlasIcon, "monster4", 247, 755, 0.15f);	
		_isMonster2.setSize(86, 86);
		
		iconMusic = _atlasHome.findRegion("home-music");
		iconSound = _atlasHome.findRegion("home-sound");
		iconMusicMute = _atlasHome.findRegion("home-music-mute");
		iconSoundMute = _atlasHome.findRegion("home-sound-mute");

		_mnCampaign.setBackground(_atlasHome.findRegion("btn_play2"));
		_trHead = _atlasHome.findRegion("header");
		
		TextureRegion tempRegion = _atlasIcon.findRegion("Type1");
		_lstIcon.add(tempRegion);
		tempRegion = _atlasIcon.findRegion("Type5");
		_lstIcon.add(tempRegion);
		tempRegion = _atlasIcon.findRegion("Type6");
		_lstIcon.add(tempRegion);
		
		tempRegion = _atlasHome.findRegion("btn_more");
		_mnMore.setBackground(tempRegion);
		
		tempRegion = _atlasHome.findRegion("btn_achieve");
		_mnAchieve.setBackground(tempRegion);
		
		// Music defaults to on. play() is called only when the song is not already playing, so
		// re-entering the menu does not restart the track.
		if (prefs.getBoolean("Music", true)) {
			_btnMusic.setBackground(iconMusic);
			if (!_song.isPlaying()) {
				_song.setLooping(true);
				_song.play();
			}
		}
		else {
			_btnMusic.setBackground(iconMusicMute);
			if (_song.isPlaying()) {
				_song.stop();
			}
		}
		
		_playSoundEffect = prefs.getBoolean("Effect", true);
		if (_playSoundEffect) {
			_btnEffect.setBackground(iconSound);
		}
		else {
			_btnEffect.setBackground(iconSoundMute);
		}

		_lstEfExplosion = new ArrayList<ParticleEffect>();
		//Init explosion effect
		ParticleEffect efExplosion = new ParticleEffect();
		// The second and third explosions are copies built with the ParticleEffect copy
		// constructor and moved to x 260 and 380 on the same row, y 602.
		efExplosion.load(Gdx.files.internal("effects/explosion-effect2"), _atlasHome);
		efExplosion.setPosition(325, 602);
		_lstEfExplosion.add(efExplosion);
		
		ParticleEffect	efExplosion1 = new ParticleEffect(efExplosion);
		efExplosion1.setPosition(260, 602);
		_lstEfExplosion.add(efExplosion1);
		
		ParticleEffect efExplosion2 = new ParticleEffect(efExplosion1);
		efExplosion2.setPosition(380, 602);
		_lstEfExplosion.add(efExplosion2);
		_efTitleStar = new ParticleEffect();
		_efTitleStar.load(Gdx.files.internal("effects/star-effect2.p"), _atlasHome);
	
		// The first title star starts at a random point with x from 192 to 352 and y from 35 to
		// 61.
		_efTitleStar.setPosition((MathUtils.random(0, 160) + 192), MathUtils.random(0, 26) + 35);
		
		_fsTitle = new FloatingScore(_parent, _atlasHome.findRegion("game-title"), 320, 46, FloatingScore.AnimType.ZoomInOut);
		// Listen for input
		Gdx.input.setInputProcessor(this);
		_parent.showAdv();
	}
	
	@Override
	public void update(double deltaT) {
		if (_state == State.Loading) {
			// AssetManager.update() returns true once every queued asset is loaded; until then the
			// screen stays in Loading and shows only the background.
			if (_parent.getAssetManager().update()) {
				// Resource is ready
				assignResources();
				// The Facebook hint shows only when the player is not logged in, has not seen it
				// before and is on level 4 or later (for example, CurrentLevel 5 qualifies). The
				// flag is saved before the hint appears, so it is shown at most once.
				if (!isFacebookLogin && !prefs.getBoolean("ShowHelpFacebok", false)
						&& prefs.getInteger("CurrentLevel", 1) >= 4) {
					prefs.putBoolean("ShowHelpFacebok", true);
					prefs.flush();
					_state = State.Help;
					// yes() dismisses the dialog and returns to Active; no() leaves the dialog
					// open.
					_infoDlg = new InformationDlg(_parent, "Connect Facebook to play with friends", new IConfirmHandler() {
						
						@Override
						public void yes() {
							_state = State.Active;
							_infoDlg = null;
						}
						
						@Override
						public void no() {
						}
					});
				}
				else{					
					_state = State.Active;
				}
			}
		}
		else {
			// Update explosion effect
			for(ParticleEffect ef : _lstEfExplosion) {
				// Particle effects run in every state except Loading, including Help, so the menu
				// keeps animating behind the dialog.
				ef.update((float)deltaT);
			}

			_efTitleStar.update((float)deltaT);
			
			_animTitleTime += deltaT;
			// The title timer wraps rather than resets: with a total of 1.2 s, a value of 1.25
			// becomes 0.05.
			if (_animTitleTime >= _animTotalTimeTitle) {
				_animTitleTime -= _animTotalTimeTitle;
				
			}

			// The star effects are created once, after the footer fade passes 1.5 s. Because
			// _animFadeTime only grows in render(), this step depends on frames being drawn.
			if (_animFadeTime > _animTotalFadeTime && !_isInit) {
				_efStar = new ParticleEffect();
				_efStar.load(Gdx.files.internal("effects/star-effect2.p"), _atlasHome);
				_efStar.setPosition(_lstPosX.get(0), 755);
				_efStar.start();
				
				_efStar2 = new ParticleEffect(_efStar);
				_efStar2.setDuration(1000);
				// _efStar2 lands over a random footer icon, 10 to 30 px to its right, with y from
				// 765 to 805.
				_efStar2.setPosition(_lstPosX.get(MathUtils.random(0, _lstPosX.size() - 1)) + MathUtils.random(10, 30), MathUtils.random(10, 50) + 755);
				_efStar2.start();
				
				_efTitleStar2 = new ParticleEffect();
				_efTitleStar2.load(Gdx.files.internal("effects/star-effect2.p"), _atlasHome);
				// The second title star appears with x from 327 to 409 and y from 31 to 57.
				_efTitleStar2.setPosition((MathUtils.random(135,  217) + 192), MathUtils.random(0, 26) + 31);
				_isInit = true;
			}
			if (_isInit) {
				_efStar.update((float)deltaT);
				_efStar2.update((float)deltaT);		
				_efTitleStar2.update((float)deltaT);	
				// Each time _efStar finishes, it moves to the next footer icon in the cycle 0, 1,
				// 2, 3, 0 and restarts with a random offset.
				if (_efStar.isComplete()) {
					// Update position for Star
					_idxStar++;
					if ( _idxStar >= 4) {						
						_idxStar = 0;					
					}
					_efStar.setPosition(_lstPosX.get(_idxStar) + MathUtils.random(10, 30), MathUtils.random(10, 50) + 755);
					_efStar.start();
				}
				if (_efStar2.isComplete()) {
					_efStar2.setPosition(_lstPosX.get(MathUtils.random(0, _lstPosX.size() - 1)) + MathUtils.random(10, 30), MathUtils.random(10, 50) + 755);
					_efStar2.start();
				}	
				
				if (_efTitleStar2.isComplete()) {
					_efTitleStar2.setPosition((MathUtils.random(135,  217) + 192), MathUtils.random(0, 26) + 31);
					_efTitleStar2.start();
				}		
			}
			
			if (_efTitleStar.isComplete()) {
					// On restart, the first title star uses a narrower x range (192 to 310) and a
					// y range (31 to 57) that differ from its starting spot.
					_efTitleStar.setPosition((MathUtils.random(0, 118) + 192), MathUtils.random(0, 26) + 31);
					_efTitleStar.start();
					
			}
			
			// update waiting loading profile
			if (isProcessLogin) {
				_animWaitLoginTime += deltaT;
				if (_animWaitLoginTime >= _animWaitLoginTotalTime) {
					isFacebookLogin = _parent.isFacebookLogin();
					if (isFacebookLogin) {
						_userName = prefs.getString("UserName");
						if (!_userName.equals("")) {
							_fullName = prefs.getString("FullName");
							_wrFace = new WebTexture(_userName, _trFBUser);
							
							isProcessLogin = false;
							
							// Submit all pending score
							_parent.submitAllScore();
						}
					}
					
					_animWaitLoginTime = 0;
				}
			}
		}
	}
	
	/**
	 * The return value is always false, and keyDown() ignores it.
	 */
	private boolean showRateDialog() {
		_parent.showRateDialog();
		return false;
	}
	
	@Override
	public void render() {
		SpriteBatch batch = _parent.getSpriteBatch();
		// Clear screen
		Gdx.gl.glClearColor(0, 0, 0, 1);

		// Batch will be rendered with no blending
		batch.disableBlending();
		
		// While in Loading, only the background is drawn, since the other regions are not assigned
		// until assignResources() runs.
		if (_state != State.Loading) {
			// Draw the background
			batch.draw(_imgBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
			
			// Enable blending for transparency
			batch.enableBlending();
			
			// Render top bar
			batch.draw(_trHead, 0, 0);
			_fsTitle.draw();
			
			// render facebook
			_btnFacebook.render();
			// The avatar replaces the "f" icon only when the player is logged in and a WebTexture
			// exists; either way, the frame fb_bg1 is drawn on top.
			if (isFacebookLogin && _wrFace != null) {
				batch.draw(_wrFace.getTexture(), 208, 178, 62, 62);
			}
			else {
				batch.draw(_trF, 207, 181);
			}
			batch.draw(_trFBbg1, 200, 176);
			if (isFacebookLogin) {
				_fntFace.draw(batch, _fullName, 281, 199);
			}
			else {
				batch.draw(_trConnect, 291, 199);
			}
			
			//Draw the buttons and setting button
			_mnCampaign.render();
			_mnMore.render();	
			_mnAchieve.render();
			_btnEffect.render();
			_btnMusic.render();
			
			// Calculate alpha value
			if (_animFadeTime < _animTotalFadeTime) {
				_animFadeTime += Gdx.graphics.getDeltaTime();
				float alpha = (float)(_animFadeTime / _animTotalFadeTime);
				batch.setColor(1.f, 1.f, 1.f, alpha);
			}
			// Render footer
			
			batch.draw(_atlasIcon.findRegion("Type1"), 2, 755, 86, 86);
			batch.draw(_atlasIcon.findRegion("Type2"), 87, 755, 86, 86);
			batch.draw(_atlasIcon.findRegion("Type5"), 318, 755, 86, 86);
			batch.draw(_atlasIcon.findRegion("Type6"), 396, 755, 86, 86);

			_isMonster1.render();
			_isMonster2.render();
			batch.setColor(1.f, 1.f, 1.f, 1.f);
			_isPirate.render();
			
			// process after click button
			if (_clickButton != null && _clickButton.isAnimFinish()) {
				if (_clickButton == _mnCampaign) {
					_parent.changeState("StateLevel");
				}
				else if (_clickButton == _mnMore) {
					_parent.moreApp();
				}	
				else if (_clickButton == _mnAchieve) {
					_parent.showAchivementBoard();
				}	
				else if (_clickButton == _btnFacebook) {
					// Starting the login also starts the once-a-second polling in update() from
					// zero.
					_parent.onFacebookLogin();
					isProcessLogin = true;
					_animWaitLoginTime = 0;
				}	
				
				// Reset variables
				_clickButton = null;
			}
			
			
			// Render explosion
			for(ParticleEffect ef : _lstEfExplosion) {
				ef.draw(batch);
			}
			
			_efTitleStar.draw(batch);
			
			if (_isInit) {
				_efStar.draw(batch);
				_efStar2.draw(batch);
				_efTitleStar2.draw(batch);
			}
			// In Help, the dialog is drawn over the menu, then the Facebook button and its parts
			// are drawn again over the dialog. This keeps them visible, matching touchDown(),
			// which lets that button be pressed during Help.
			if (_state == State.Help && _infoDlg != null) {
				_infoDlg.render();
				_btnFacebook.render();
				batch.draw(_trF, 207, 181);
				batch.draw(_trFBbg1, 200, 176);
				batch.draw(_trConnect, 291, 199);
			}
		}
		else {
			// draw the loading screen
			batch.draw(_imgBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
		}
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Only left-button touches count. The screen point is converted to world coordinates
		// before any hit test.
		if (button == Input.Buttons.LEFT) { // touch button				
			_mousePos.x = screenX;
			_mousePos.y = screenY;
			
			// Get position of input in world coordinates
			_parent.unproject(_mousePos);
			if (_clickButton == null) {
				// During Help, a touch on the Facebook button (when not logged in) closes the
				// dialog and queues the login; any other touch is passed to the dialog.
				if (_state == State.Help) {
					if (_btnFacebook.isClicked((int)_mousePos.x, (int)_mousePos.y) && !isFacebookLogin) {
						_clickButton = _btnFacebook;
						
						// disable dialog
						_state = State.Active;
						_infoDlg = null;
					}
					else {
						_infoDlg.touchDown((int)_mousePos.x, (int)_mousePos.y);
					}
				}
				else if (_btnMusic.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					// The music toggle follows whether the song is actually playing rather than
					// the stored preference, then saves the new setting.
					if (_song.isPlaying()) {
						prefs.putBoolean("Music", false);
						prefs.flush();
						_btnMusic.setBackground(iconMusicMute);
						_song.stop();
						// disable music
					}
					else {
						prefs.putBoolean("Music", true);
						prefs.flush();
						_btnMusic.setBackground(iconMusic);
						_song.setLooping(true);
						_song.play();
						// enable music
					}
				}
				else if (_btnEffect.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					
					_playSoundEffect = !_playSoundEffect;
					prefs.putBoolean("Effect", _playSoundEffect);
					prefs.flush();
					if (_playSoundEffect) {
						_btnEffect.setBackground(iconSound);
					}
					else {
						_btnEffect.setBackground(iconSoundMute);
					}
				}
				else if (_mnCampaign.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					_clickButton = _mnCampaign;
				}
				else if (_mnMore.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					_clickButton = _mnMore;
				}
				else if (_mnAchieve.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					_clickButton = _mnAchieve;
				}	
				else if (_btnFacebook.isClicked((int)_mousePos.x, (int)_mousePos.y) && !isFacebookLogin) {
					_clickButton = _btnFacebook;
				}	
				
				// The click sound plays only for buttons that set _clickButton (campaign, more,
				// achievements, Facebook), not for the music or effect toggles.
				if (_clickButton != null) {
					if (_playSoundEffect) {
						_selectSFX.play();
					}
				}
			}
		}		
		// Returning false leaves the event unmarked as handled.
		return false;
	}
	
	@Override
	public boolean keyDown(int keycode) {
		// Back shows the rate dialog, except during Help, where it closes the hint instead.
		if (keycode == Input.Keys.BACK) {
			if (_state != State.Help) {
				showRateDialog();
			}
			else{
				closeHelp();
			}
		}
		return false;
	}
	
	@Override
	public void resume() {
		// Resuming goes back to Loading, so update() waits on the asset manager again and then
		// reruns assignResources(). prefs is still null before the first assignment, hence the
		// check.
		_state = State.Loading;
		if (prefs != null) {
			if (prefs.getBoolean("Music", true) && !_song.isPlaying()) {
				_song.setLooping(true);
				_song.play();
			}			
		}
	}
	
	@Override
	public void pause() {
		if (_song.isPlaying()) {
			_song.stop();
		}
	}
	public void closeHelp() {
		// closeHelp() leaves _infoDlg set, but render() draws the dialog only in Help, so
		// switching to Active hides it.
		_state = State.Active;
		_parent.showAdv();
	}
	
}
