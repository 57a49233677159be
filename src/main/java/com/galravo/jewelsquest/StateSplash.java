/*
 * Shows a splash logo with a time-driven loading bar while queueing and streaming in the rest of
 * the game's assets, then switches to the menu. The constructor loads only logo.pak, and it does
 * so synchronously so the splash can draw at once. load() queues every other atlas, sound, music,
 * texture and font. update() then advances the shared AssetManager one step per frame. The splash
 * stays up for at least _animTotalTime seconds and leaves only when loading has finished as well.
 * render() reads the same _state and _animTime that update() changes.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class StateSplash extends com.galravo.jewelsquest.State {
	/**
	 * In Loading, update polls the asset manager every frame. In Active, loading is done and the
	 * state only waits out the rest of the splash time.
	 */
	private enum State {
		Loading, Active
	};

	private State _state;
	private TextureRegion _imgBackground;
	private TextureRegion _loadingBg, _loadingActive;
	private Vector2 _loadingImage;
	/**
	 * Seconds since the splash started. In Loading it is clamped to _animTotalTime, and it sets
	 * both the bar's fill and the minimum time on screen.
	 */
	private double _animTime;
	private double _animTotalTime;

	public StateSplash(PikachuApp mainApp) {
		super(mainApp);

		// Load some textures for splash screen.
		AssetManager assetManager = _parent.getAssetManager();

		// Every atlas and font here is loaded with flip set, so their regions are flipped
		// vertically in the same way as the others in the game.
		TextureAtlasLoader.TextureAtlasParameter atPara = new TextureAtlasLoader.TextureAtlasParameter();
		atPara.flip = true;

		assetManager.load("logo.pak", TextureAtlas.class, atPara);

		// finishLoading blocks until logo.pak is ready, which lets the regions below be fetched
		// right away; the much larger set in load() is only queued.
		assetManager.finishLoading();

		TextureAtlas atLogo = assetManager.get("logo.pak", TextureAtlas.class);
		_imgBackground = atLogo.findRegion("splash");
		_loadingBg = atLogo.findRegion("loading_bg");
		_loadingActive = atLogo.findRegion("loading_fg");

		// Centres the logo horizontally and puts it at y 200. For example, a 400-wide region on a
		// 640-wide virtual screen would start at x 120.
		_loadingImage = new Vector2((PikachuApp.VIRTUAL_WIDTH - _imgBackground.getRegionWidth()) / 2, 200);
		_animTime = 0.0;
		_animTotalTime = 2.0;
		_state = State.Loading;
	}

	@Override
	public void load() {
		// Load everything else.
		AssetManager assetManager = _parent.getAssetManager();

		TextureAtlasLoader.TextureAtlasParameter atPara = new TextureAtlasLoader.TextureAtlasParameter();
		atPara.flip = true;

		// These calls only queue the assets; the loading itself happens a step at a time inside
		// update() through assetManager.update().
		assetManager.load("icon.pak", TextureAtlas.class, atPara);
		assetManager.load("all.pak", TextureAtlas.class, atPara);
		assetManager.load("sprite.pak", TextureAtlas.class, atPara);
		assetManager.load("break.pak", TextureAtlas.class, atPara);

		assetManager.load("sounds/background.ogg", Music.class);
		assetManager.load("sounds/menu_background.ogg", Music.class);
		assetManager.load("sounds/match.ogg", Sound.class);
		assetManager.load("sounds/match_special.ogg", Sound.class);
		assetManager.load("sounds/win.ogg", Sound.class);
		assetManager.load("sounds/game_over.ogg", Sound.class);
		assetManager.load("sounds/select.ogg", Sound.class);
		assetManager.load("sounds/lowerTime.ogg", Sound.class);
		assetManager.load("sounds/click.ogg", Sound.class);
		assetManager.load("sounds/thunder.ogg", Sound.class);
		assetManager.load("sounds/explosion.ogg", Sound.class);
		assetManager.load("sounds/fall.ogg", Sound.class);
		assetManager.load("sounds/complete.ogg", Sound.class);
		assetManager.load("sounds/special.ogg", Sound.class);
		assetManager.load("sounds/coin.ogg", Sound.class);
		assetManager.load("sounds/screaming.ogg", Sound.class);
		assetManager.load("sounds/screaming_die.ogg", Sound.class);
		assetManager.load("sounds/let_go.ogg", Sound.class);
		assetManager.load("sounds/monster_effect.ogg", Sound.class);

		// Backgrounds use linear filtering both ways, so they scale smoothly when drawn at sizes
		// other than their own.
		TextureLoader.TextureParameter ttLoader = new TextureLoader.TextureParameter();
		ttLoader.minFilter = Texture.TextureFilter.Linear;
		ttLoader.magFilter = Texture.TextureFilter.Linear;

		assetManager.load("backgrounds/home_bg.jpg", Texture.class, ttLoader);
		// The number is zero-padded to four digits: i = 7 gives level_bg_0007.jpg, and i = 12
		// gives level_bg_0012.jpg.
		for (int i = 1; i <= 16; i++) {
			if (i < 10)
				assetManager.load("backgrounds/level_bg_000" + i + ".jpg", Texture.class, ttLoader);
			else
				assetManager.load("backgrounds/level_bg_00" + i + ".jpg", Texture.class, ttLoader);
		}
		assetManager.load("backgrounds/dialog_bg.png", Texture.class, ttLoader);
		assetManager.load("backgrounds/play_bg1.jpg", Texture.class, ttLoader);
		assetManager.load("backgrounds/play_bg2.jpg", Texture.class, ttLoader);
		assetManager.load("backgrounds/play_bg3.jpg", Texture.class, ttLoader);
		assetManager.load("backgrounds/play_bg4.jpg", Texture.class, ttLoader);
		assetManager.load("backgrounds/play_bg5.jpg", Texture.class, ttLoader);

		// Fonts are flipped to match the flipped atlases and use the same linear filtering as the
		// backgrounds.
		BitmapFontLoader.BitmapFontParameter fontParameters = new BitmapFontLoader.BitmapFontParameter();
		fontParameters.flip = true;
		fontParameters.minFilter = Texture.TextureFilter.Linear;
		fontParameters.magFilter = Texture.TextureFilter.Linear;

		assetManager.load("fonts/score.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/score1.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/score2.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/score3.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/score4.fnt", BitmapFont.class, fontParameters);

		assetManager.load("fonts/Type.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type1.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type2.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type3.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type4.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type5.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/Type6.fnt", BitmapFont.class, fontParameters);

		assetManager.load("fonts/mission.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/level.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/title.fnt", BitmapFont.class, fontParameters);

		assetManager.load("fonts/face1.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/face2.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/face3.fnt", BitmapFont.class, fontParameters);
		assetManager.load("fonts/face4.fnt", BitmapFont.class, fontParameters);
	}

	@Override
	public void unload() {

		// Dispose the loading assets as we no longer need them.
		_imgBackground = null;
		// The regions point into logo.pak's texture, so the references are cleared before the
		// atlas is unloaded.
		_loadingBg = null;
		_loadingActive = null;

		_parent.getAssetManager().unload("logo.pak");
	}

	@Override
	public void assignResources() {
		// Makes this state the input processor; the touch and key handlers below return false, so
		// no event is consumed.
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void update(double deltaT) {

		if (_state == State.Loading) {

			// Time keeps counting while loading and stops at _animTotalTime, so the bar fills over
			// 2 seconds and then stays full until loading ends.
			_animTime += deltaT;

			if (_animTime >= _animTotalTime) {
				_animTime = _animTotalTime;
			}

			// update() returns true once the queue is empty. Resources are assigned before the
			// switch to Active, so input is routed here as soon as the state changes.
			if (_parent.getAssetManager().update()) {

				// Once the asset manager has finished loading
				// assets set the state to Active
				assignResources();
				_state = State.Active;
			}

		} else {
			if (_state == State.Active) {

				_animTime += deltaT;

				// The splash lasts at least 2 seconds in total. If loading took longer, _animTime
				// is already clamped at 2.0, so the first Active update moves on to the menu.
				if (_animTime >= _animTotalTime) {
					// Once the splash time has elapsed
					// go to the menu
					_parent.changeState("StateMenu");
				}
			}
		}
	}

	@Override
	public void render() {
		final SpriteBatch batch = _parent.getSpriteBatch();

		Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

		if (_state == State.Loading) {
			batch.draw(_imgBackground, _loadingImage.x, _loadingImage.y);

			// The fraction of the splash time elapsed, not of the assets loaded. At 1.0 s of 2.0 s
			// it is 0.5, giving a 195-pixel fill over the 390-pixel track.
			double rate_w = _animTime / _animTotalTime;
			batch.draw(_loadingBg, 125, 600, 390, 26);
			// The foreground's texture span is cut to the filled width so the bar is revealed, not
			// stretched; the region keeps its place in the atlas and its flip.
			batch.draw(_loadingActive.getTexture(), 125, 600, (int) (rate_w * 390), 26, _loadingActive.getU(), _loadingActive.getV(),
					_loadingActive.getU() + (float) rate_w * (_loadingActive.getU2() - _loadingActive.getU()), _loadingActive.getV2());
		} else {
			// Once Active, only the logo is drawn and the loading bar disappears.
			batch.draw(_imgBackground, _loadingImage.x, _loadingImage.y);
		}
	}

	/**
	 * The splash ignores touches and keys; each handler leaves the event unhandled.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public void resume() {
		// Resuming returns to Loading, so the next updates poll the asset manager again before
		// moving on. _animTime keeps its value.
		_state = State.Loading;
	}

}
