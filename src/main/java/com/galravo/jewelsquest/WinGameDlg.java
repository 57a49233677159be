/*
 * Shows the level-complete dialog. The constructor records the result in Preferences (unlocked
 * next level, best score, stars, reset fail count) and reports it to the game. After that, render
 * drives a state machine: the panel slides in, the score counts up, the stars pop in, a rating
 * prompt may appear, and the panel slides out to the chosen screen. Everything is drawn at offsets
 * from initPos, and updatePosition applies the same offsets to the buttons and stars. When the
 * player is logged in to Facebook, render polls the Preferences flags SubmittingScore and
 * LoadingFriendScore to decide when to request friend scores and when to parse the stored lists
 * into a scrollable friend row. The touch methods pick a button or scroll that row, and a picked
 * button's finished animation starts the Out slide.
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

import java.util.ArrayList;
import java.util.List;

public class WinGameDlg {
	/**
	 * Phases of render in order: In slides the panel in, IncreasePoint counts the score, DrawStar
	 * spawns stars, then Rate (optional prompt) or ShowScores idles until a picked button
	 * finishes, then Out slides away.
	 */
	public enum State {
		In, IncreasePoint, DrawStar, ShowScores, Out,Rate
	}

	private FloatingScore fsScore1;
	private FloatingScore fsScore2;
	private FloatingScore fsScore3;
	private RateDlg rateDlg;

	/**
	 * Resting x of the dialog; the In slide ends here and the Out slide starts from it.
	 */
	private final int CONST_X = 45;

	private Sound _sfVictory;
	private Sound _sfClick;
	private PikachuApp _game;
	private int _points;

	private TextureAtlas _atAll;

	private TextureRegion _blurBackground;
	private TextureRegion _background;

	private int nCenterX = 244; // Center of Win game dialog

	/**
	 * Top-left of the dialog in virtual screen units; every draw call and hit test adds fixed
	 * offsets to it, and only x is animated. It starts at x -640, off the left edge, with y 50 for
	 * the taller Facebook layout or 122 otherwise.
	 */
	private Coord initPos;

	private TextureRegion _iconStar;
	private TextureRegion _iconStarActive;
	private TextureRegion _txFlag;
	private TextureRegion _trDialog1;
	private TextureRegion _trDialog2;
	private TextureRegion _trHighScoreTitle;
	private TextureRegion _trHighScoreBg;

	private TextureRegion _trFacePos1;
	private TextureRegion _trFacePos2;
	private TextureRegion _trFacePos3;
	private TextureRegion _trUserDefault;

	private BitmapFont _fntUserName;
	private BitmapFont _fntUserScore;
	private BitmapFont _fntUserPos;

	private BitmapFont _fntTitle;
	private BitmapFont _fntScore;
	private BitmapFont _fntLevel;

	private List<FloatingScore> _lstFloating;

	private Button _btnRetry;
	private Button _btnList;
	private Button _btnShare;
	private Button _btnNext;

	/**
	 * Button chosen in touchDown; render waits for its animation to end before sliding out, and
	 * the end of Out picks the next screen by comparing against it.
	 */
	private Button _clickButton;

	private Preferences prefs;

	private boolean _isClicking = false;
	/**
	 * Set once the friend lists have been parsed into lstScore, lstTexture and lstFullName, which
	 * lets render draw the friend row.
	 */
	private boolean _isLoadinFinish;
	/**
	 * True once render should make no further friend-score request, either because one was sent or
	 * because the constructor decided none is needed.
	 */
	private boolean _isSubmitting;

	private ArrayList<WebTexture> lstTexture;
	private ArrayList<String> lstFullName;

	private String[] lstScore;
	/**
	 * Horizontal scroll offset of the friend row in pixels, added to each cell's x; touchUp pulls
	 * it back to 0 or below.
	 */
	private int nGapX;
	/**
	 * Touch-down x of a drag; together with nCacheGapX it lets a drag set the offset relative to
	 * where it began instead of adding up per event.
	 */
	private int nDownX;
	/**
	 * Index in the friend row of the logged-in player, highlighted in render; -1 when the player
	 * is not in the list.
	 */
	private int nCurrentUserIndex;

	private int nCacheGapX;

	private boolean _playSoundEffect;

	private int _totalScore; // Score reached in this level.
	private int _highScore; // High score of this level.
	private boolean _isHighScore;
	private int _numberStar;
	/**
	 * Which star DrawStar spawns next, 1 to 3; it becomes 4 after the third, which stops spawning.
	 */
	private int _nDisplayStar = 1;

	private LevelInfo _lvInfo;
	private StateGame _stateGame;

	// Animation.

	private State _state = State.In;

	/**
	 * Seconds elapsed in the current phase, shared by In, IncreasePoint, DrawStar and Out; each
	 * transition resets it to 0 so the next phase starts from its beginning.
	 */
	private double animTime = 0;
	private double animTotalTime = 1f;

	/**
	 * Runs once per win: it persists progress, hides buttons that do not apply, plays the victory
	 * sound and sends the result out, so building a second dialog for the same win repeats these
	 * writes and calls.
	 */
	public WinGameDlg(PikachuApp game, int points, LevelInfo lvInfo,
			StateGame _gameState) {

		_game = game;
		_points = points;
		this._lvInfo = lvInfo;
		this._stateGame = _gameState;

		// Load sprite from atlas.
		AssetManager assetManager = _game.getAssetManager();
		_atAll = assetManager.get("all.pak", TextureAtlas.class);

		_blurBackground = _atAll.findRegion("blur");
		_background = StateGame.loadTexture(assetManager,
				"backgrounds/dialog_bg.png");
		// Crops the dialog texture to its 421x512 area; the Facebook branch then cuts two panels
		// out of it, while the plain branch flips the whole region vertically.
		_background.setRegion(0, 0, 421, 512);
		nCenterX = 244;
		_isLoadinFinish = false;
		_isSubmitting = false;
		if (this._stateGame._isFacebookLogin) {
			lstFullName = new ArrayList<String>();
			lstScore = null;
			lstTexture = new ArrayList<WebTexture>();
			nCurrentUserIndex = -1;
			nGapX = 0;
			nDownX = 0;
			initPos = new Coord(-640, 50);
			// Both panels are flipped vertically like the plain background, and render later
			// stretches them to 549x622 and 549x83 with the high-score strip between them.
			_trDialog1 = new TextureRegion(_background, 0, 0, 384, 435);
			_trDialog1.flip(false, true);
			_trDialog2 = new TextureRegion(_background, 0, 436, 384, 58);
			_trDialog2.flip(false, true);
			_trHighScoreTitle = _atAll.findRegion("face_high_score");
			_trHighScoreBg = _atAll.findRegion("instruction_bg");
			_trFacePos1 = _atAll.findRegion("face_posbg");
			_trFacePos2 = _atAll.findRegion("face_posbg_current");
			_trFacePos3 = _atAll.findRegion("face_pos");
			_trUserDefault = _atAll.findRegion("fb_user");
			_fntUserName = assetManager.get("fonts/face2.fnt",
					BitmapFont.class);
			_fntUserScore = assetManager.get("fonts/face3.fnt",
					BitmapFont.class);
			_fntUserPos = assetManager.get("fonts/face4.fnt", BitmapFont.class);
		} else {
			_background.flip(false, true);
			initPos = new Coord(-640, 122);
		}

		_fntScore = assetManager.get("fonts/score.fnt", BitmapFont.class);
		_fntTitle = assetManager.get("fonts/title.fnt", BitmapFont.class);
		_fntLevel = assetManager.get("fonts/level.fnt", BitmapFont.class);
		_iconStar = _atAll.findRegion("star_grey");
		_iconStarActive = _atAll.findRegion("star_active");
		_txFlag = _atAll.findRegion("flag");

		_lstFloating = new ArrayList<FloatingScore>();

		_sfVictory = assetManager.get("sounds/win.ogg", Sound.class);
		_sfClick = assetManager.get("sounds/select.ogg", Sound.class);

		TextureRegion icTemp = _atAll.findRegion("button-retry");
		// Button offsets here match updatePosition; the buttons start off-screen with initPos and
		// follow it during the slides.
		_btnRetry = new Button(game, initPos.x + 39, initPos.y + 497, 0);
		_btnRetry.setBackground(icTemp);

		icTemp = _atAll.findRegion("button-home");
		_btnList = new Button(game, initPos.x + 164, initPos.y + 497, 0);
		_btnList.setBackground(icTemp);

		icTemp = _atAll.findRegion("fshare");
		_btnShare = new Button(game, initPos.x + 410, initPos.y + 494, 0);
		_btnShare.setBackground(icTemp);

		icTemp = _atAll.findRegion("button-next");
		_btnNext = new Button(game, initPos.x + 289, initPos.y + 497, 0);
		_btnNext.setBackground(icTemp);

		// At the last level Next is parked outside the visible area, and updatePosition leaves it
		// there.
		if (_lvInfo.level == StateLevel.MAX_LEVEL) {
			_btnNext.setPosition(-100, -100);
		}

		_clickButton = null;

		prefs = _gameState.prefs;
		_playSoundEffect = prefs.getBoolean("Effect", true);

		// True only when this win unlocks the next level for the first time; it is passed to
		// submitScore. MAX_LEVEL has no next level to unlock.
		boolean isSubmitLastLevel = false;
		if (lvInfo.level < StateLevel.MAX_LEVEL) {
			if (!prefs.getBoolean("Active" + (lvInfo.level + 1))) {
				isSubmitLastLevel = true;
				prefs.putBoolean("Active" + (lvInfo.level + 1), true);
			}
		}

		_totalScore = points;
		_highScore = prefs.getInteger("Score" + lvInfo.level, 0);

		_isHighScore = false;
		// A tie does not count as a new best. Without a new best, Share is moved far off-screen,
		// and updatePosition never brings it back because it moves Share only when _isHighScore is
		// set.
		if (_totalScore > _highScore) {
			_isHighScore = true;
			_highScore = _totalScore;
			prefs.putInteger("Score" + lvInfo.level, _totalScore);
		} else if (!_isHighScore) {
			_btnShare.setPosition(-960, -960);
		}

		// Calculate number of star
		_numberStar = 1;
		// Every win gets at least one star, and the thresholds are checked from the top; with
		// nStar2 1000 and nStar3 2000, a score of 1500 gives 2 stars.
		if (_totalScore >= lvInfo.nStar3) {
			_numberStar = 3;
		} else if (_totalScore >= lvInfo.nStar2) {
			_numberStar = 2;
		}

		// The victory sound is gated by the Music setting, while the click sound uses the Effect
		// setting read above.
		if (prefs.getBoolean("Music", true)) {
			_sfVictory.play();
		}
		// Save star
		if (prefs.getInteger("Star" + lvInfo.level, 0) < _numberStar) {
			// Stored stars only rise, so replaying a level for fewer stars keeps the earlier
			// count.
			prefs.putInteger("Star" + lvInfo.level, _numberStar);
		}

		// The fail count is read before it is reset to 0 because submitWin reports it.
		int fail = prefs.getInteger("Fail" + lvInfo.level, 0);
		prefs.putInteger("Fail" + lvInfo.level, 0);
		prefs.flush();

		// SubmittingScore is cleared first and set again only when a score is actually submitted;
		// render waits for it to read false before asking for friend scores.
		_isSubmitting = false;
		prefs.putBoolean("SubmittingScore", false);
		prefs.flush();

		// Only a Facebook player with a new best submits. Otherwise _isSubmitting starts true, so
		// render skips getFriendBestScore and, for a Facebook player, parses the already stored
		// lists once LoadingFriendScore reads false.
		if (_isHighScore && this._stateGame._isFacebookLogin) {
			prefs.putBoolean("SubmittingScore", true);
			prefs.flush();
			game.submitScore(_totalScore, lvInfo.level, isSubmitLastLevel,
					_numberStar);
		} else {
			_isSubmitting = true;
		}

		game.submitWin(lvInfo.level, this._lvInfo.remainMove, _highScore, fail);

		_state = State.In;

		game.unlockAchivePlayer(lvInfo.level);
	}

	/**
	 * Called once per frame; it both advances the animation state by the frame's delta time and
	 * draws, so the timing depends on these calls. The panel and text are drawn first, then
	 * buttons and stars, and the rate dialog last.
	 */
	public void render() {
		SpriteBatch batch = _game.getSpriteBatch();

		batch.draw(_blurBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);

		// The easeOutQuad start and change arguments add up to CONST_X, and once the time passes
		// animTotalTime x is set to exactly CONST_X before counting starts.
		if (_state == State.In) {
			animTime += Gdx.graphics.getDeltaTime();
			if (animTime > animTotalTime) {
				initPos.x = CONST_X;
				animTime = 0f;
				_state = State.IncreasePoint;
			} else {
				initPos.x = (int) Animation.easeOutQuad(animTime, -640f, 640f
						+ CONST_X, animTotalTime);
			}

			updatePosition();

		} else if (_state == State.Out) {
			animTime += Gdx.graphics.getDeltaTime();
			if (animTime > animTotalTime) {
				initPos.x = 640;
				// At the last level Next goes to the menu; otherwise the following level is stored
				// as CurrentLevel before resetGame is called. Both paths then call showStartApp.
				if (_clickButton == _btnNext) {
					if (_lvInfo.level == StateLevel.MAX_LEVEL) {
						_game.changeState("StateMenu");
					} else {
						prefs.putInteger("CurrentLevel", _lvInfo.level + 1);
						prefs.flush();
						_stateGame.resetGame();
					}
					_game.showStartApp();
				} else if (_clickButton == _btnRetry) {
					_stateGame.resetGame();
					_game.showStartApp();
				} else if (_clickButton == _btnList) {
					_game.changeState("StateMenu");
				}
				_clickButton = null;
			} else {
				initPos.x = (int) Animation.easeOutQuad(animTime, CONST_X, 640,
						animTotalTime);
			}

			updatePosition();
		}

		// Facebook layout: the tall panel, the high-score strip at y+553 and the small panel at
		// y+782, with the friend row drawn into the strip.
		if (_stateGame._isFacebookLogin) {
			// Draw large dialog.
			batch.draw(_trDialog1, initPos.x, initPos.y, 549, 622);

			// Draw high score bg.
			batch.draw(_trHighScoreBg, initPos.x + 8, initPos.y + 553, 538, 240);

			// Draw small dialog.
			batch.draw(_trDialog2, initPos.x, initPos.y + 209 + 573, 549, 83);

			// Draw high score title.
			batch.draw(_trHighScoreTitle, initPos.x + 4 + 50, initPos.y + 553
					+ 30, 443, 31);

			// Each friend cell is 141 wide with a 9 pixel gap, so cell i starts at initPos.x + 55
			// + 150*i + nGapX; the third cell (i = 2) with no scroll is at x+355. The loop counts
			// lstScore, so lstTexture and lstFullName must hold at least as many entries.
			if (_isLoadinFinish) {
				for (int i = 0; i < lstScore.length; i++) {
					// The player's own cell uses the highlighted background, drawn one pixel
					// higher than the others.
					if (i ==nCurrentUserIndex)
					{
						batch.draw(_trFacePos2, initPos.x + 55 + (i) * 141 + 9 * (i) + nGapX, initPos.y + 573
								+ 46, 141, 146);
					}
					else
					{
						batch.draw(_trFacePos1, initPos.x + 55 + (i) * 141 + 9 * (i) + nGapX, initPos.y + 573
								+ 47, 141, 146);	
					}

					WebTexture webTex = lstTexture.get(i);
					batch.draw(webTex.getTexture(), initPos.x + 55 + (i) * 141 + 9 * (i) + 50
							+ nGapX, initPos.y + 573 + 47 + 7, 40, 40);

					String fullName = lstFullName.get(i);

					// Names of 12 or more characters are cut to their first 10 plus three dots, so
					// a 15 letter name shows 10 letters; an 11 letter name passes unchanged.
					if (fullName.length() >= 12)
						fullName = fullName.substring(0, 10) + "...";

					// Name and score are centred in the 141 wide cell using the width that
					// GlyphLayout measures.
					GlyphLayout bound = new GlyphLayout(_fntUserName, fullName);

					_fntUserName.draw(batch, fullName, initPos.x + 55
							+ (141 - bound.width) / 2 + (i) * 141 + 9 * (i) + nGapX, initPos.y + 573 + 47
							+ 47);

					bound = new GlyphLayout(_fntUserScore, lstScore[i]);
					_fntUserScore.draw(batch, lstScore[i], initPos.x + 55
							+ (141 - bound.width) / 2 + (i) * 141 + 9 * (i) + nGapX, initPos.y + 573 + 47
							+ 69);

					batch.draw(_trFacePos3, initPos.x + 55 + (i) * 141 + 9 * (i) + 47 + nGapX,
							initPos.y + 573 + 47 + 94);

					// The rank badge is 48 wide and sits 47 into the cell, and the 1-based rank
					// number is centred in it.
					bound = new GlyphLayout(_fntUserPos, "" + (i + 1));

					_fntUserPos.draw(batch, "" + (i + 1),
							initPos.x + 55 + (i) * 141 + 9 * (i) + 47
									+ (48 - bound.width) / 2 + nGapX, initPos.y + 573 + 47
									+ 98);
				}
			}
		} else {
			batch.draw(_background, initPos.x, initPos.y, 549, 668);
		}

		// Draw title.
		_fntTitle.draw(batch, "LEVEL CLEAR", initPos.x + 151, initPos.y + 7);

		// Level 0 gets no label. The shared level font is scaled to 0.8 only for this draw and set
		// back to 1.0, so later draws with it are unaffected.
		if (_lvInfo.level > 0) {
			_fntLevel.getData().setScale(0.8f);
			if (this._stateGame._isFacebookLogin)
				_fntLevel.draw(batch, "Level " + _lvInfo.level, initPos.x + 171,
						initPos.y + 581 + 211);
			else
				_fntLevel.draw(batch, "Level " + _lvInfo.level, initPos.x + 171,
						initPos.y + 581);
			_fntLevel.getData().setScale(1.0f);
		}

		batch.draw(_txFlag, initPos.x + 112, initPos.y + 140);
		batch.draw(_txFlag, initPos.x + 112, initPos.y + 320);

		_fntScore.draw(batch, "CURRENT SCORE", initPos.x + 131, initPos.y + 175);
		_fntScore.draw(batch, "HIGH SCORE", initPos.x + 149, initPos.y + 354);

		int point;

		// The displayed score counts up linearly over animTotalTime: 3000 points with 0.25 s
		// elapsed shows round(0.25*3000/1) = 750. It stays 0 during In and shows the full value in
		// every phase after IncreasePoint, including Out.
		if (_state == State.IncreasePoint) {
			animTime += Gdx.graphics.getDeltaTime();
			if (animTime > animTotalTime) {
				point = _points;
				animTime = 0f;
				_state = State.DrawStar;
			} else {
				point = (int) Math.round((animTime * _points / animTotalTime));
			}

		} else if (_state == State.In) {
			point = 0;
		} else {
			point = _points;
		}

		// Both numbers are centred on nCenterX by subtracting half their measured width.
		GlyphLayout bounds3 = new GlyphLayout(_fntScore, "" + point);
		_fntScore.draw(batch, "" + point, initPos.x + nCenterX
				- bounds3.width / 2, initPos.y + 221);

		bounds3 = new GlyphLayout(_fntScore, "" + _highScore);
		_fntScore.draw(batch, "" + _highScore, initPos.x + nCenterX
				- bounds3.width / 2, initPos.y + 400);

		// DrawStar spawns one star each at 0, 0.4 and 0.8 seconds and ends at 1.2 seconds; the
		// stars sit 90 apart at x offsets 160, 250 and 340. A long frame can spawn more than one
		// star in a single call.
		if (_state == State.DrawStar) {
			animTime += Gdx.graphics.getDeltaTime();
			if (animTime >= 1.2f) {
				animTime = 0f;

				// The prompt needs a level above 5, no stored dontshowagain, and two days since
				// date_firstlaunch (2*24*3600*1000 = 172,800,000 ms, which fits in an int); a
				// missing date counts as 0, so the time test passes.
				if (_lvInfo.level > 5
						&& !prefs.getBoolean("dontshowagain")
						&& (System.currentTimeMillis() >= prefs.getLong(
								"date_firstlaunch", 0) + 2 * 24 * 3600 * 1000)) {
					_state = State.Rate;
					// Yes stores dontshowagain so the prompt never returns, then calls gotoApp. No
					// stores the current time, restarting the two-day wait. Both clear rateDlg and
					// move to ShowScores.
					rateDlg = new RateDlg(_game, new IConfirmHandler() {
						@Override
						public void yes() {
							_state = State.ShowScores;
							rateDlg = null;
							prefs.putBoolean("dontshowagain", true);
							prefs.flush();
							_game.gotoApp();
						}

						@Override
						public void no() {
							prefs.putLong("date_firstlaunch",
									System.currentTimeMillis());
							prefs.flush();
							_state = State.ShowScores;
							rateDlg = null;
						}
					});
				} else {
					_state = State.ShowScores;
				}

			} else {
				// The first star always uses the active icon, since every win earns at least one;
				// the second and third are grey unless earned.
				if (_nDisplayStar == 1) {
					if (_numberStar >= 1) {
						fsScore1 = new FloatingScore(_game, _iconStarActive,
								initPos.x + 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					} else {
						fsScore1 = new FloatingScore(_game, _iconStarActive,
								initPos.x + 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					}

					_lstFloating.add(fsScore1);
					_nDisplayStar++;
				}

				if (_nDisplayStar == 2 && animTime >= 0.4f) {
					if (_numberStar >= 2) {
						fsScore2 = new FloatingScore(_game, _iconStarActive,
								initPos.x + 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					} else {
						fsScore2 = new FloatingScore(_game, _iconStar, initPos.x
								+ 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					}

					_lstFloating.add(fsScore2);
					_nDisplayStar++;
				}

				if (_nDisplayStar == 3 && animTime >= 0.8f) {
					if (_numberStar >= 3) {
						fsScore3 = new FloatingScore(_game, _iconStarActive,
								initPos.x + 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					} else {
						fsScore3 = new FloatingScore(_game, _iconStar, initPos.x
								+ 160 + (_nDisplayStar - 1) * 90,
								initPos.y + 100, FloatingScore.AnimType.ZoomStar);
					}

					_lstFloating.add(fsScore3);
					_nDisplayStar++;
				}
			}
		}

		_btnNext.render();
		_btnRetry.render();
		_btnList.render();
		_btnShare.render();

		int numScores = _lstFloating.size(); // records original size of list
		for (int i = 0; i < numScores; i++) // iterates through original records
											// of list
		{
			if (_lstFloating.get(i).isFinished()) // check if display items are
													// finished
			{
				_lstFloating.remove(i); // remove elements
				i--; // subtracts one list index when removing to keep
						// consistent
				numScores--; // subtracts one size when removing to keep
								// consistent
			} else {
				_lstFloating.get(i).draw();
			}
		}

		// A picked button starts the slide-out from any phase once its own animation ends; the
		// state check keeps animTime from being reset again on later frames.
		if (_clickButton != null && _clickButton.isAnimFinish()
				&& _state != State.Out) {
			animTime = 0;
			_state = State.Out;
		}

		// Resets the batch tint to opaque white for whatever draws next.
		batch.setColor(new Color(1f, 1f, 1f, 1f));

		// Friend scores are requested once, after SubmittingScore reads false. LoadingFriendScore
		// is raised before the request, so the parse below waits for it to read false again.
		if (this._stateGame._isFacebookLogin) {
			if (!_isSubmitting && !prefs.getBoolean("SubmittingScore")) {
				_isSubmitting = true;
				prefs.putBoolean("LoadingFriendScore", true);
				prefs.flush();
				_game.getFriendBestScore(_lvInfo.level);
			}

			if (_isSubmitting && !_isLoadinFinish
					&& !prefs.getBoolean("LoadingFriendScore")) {
				// Splitting with limit -1 keeps empty fields. An empty stored string yields one
				// empty field, which is turned into an empty array here and for the name list; so
				// an empty string gives 0 scores while a,b gives 2.
				String[] lstUserId = prefs.getString("ListFriend").split(",", -1);
				String[] tempListFullName = prefs.getString("ListFullName")
						.split("##", -1);
				String userName = prefs.getString("UserName");
				lstScore = prefs.getString("FriendUserScore").split(",", -1);
				
				if(lstScore.length==1 && lstScore[0].equals(""))
				{
					lstScore = new String[0];
				}
				
				String[] tempListFriendUserName = prefs.getString("FriendUserName").split(",", -1);
				
				if(tempListFriendUserName.length==1 && tempListFriendUserName[0].equals(""))
				{
					tempListFriendUserName = new String[0];
				}

				// For each friend id in FriendUserName, a WebTexture with the default picture is
				// added. The full name is found by matching the id in ListFriend and taking the
				// same index of ListFullName, which is split on ##. The player's own id instead
				// takes FullName from Preferences and sets nCurrentUserIndex. This runs once,
				// because _isLoadinFinish is set after it.
				for (int i = 0; i < tempListFriendUserName.length; i++) {
					lstTexture
							.add(new WebTexture(tempListFriendUserName[i],
									_trUserDefault));
					if (!tempListFriendUserName[i].equals(userName)) {
						for (int j = 0; j < lstUserId.length; j++) {
							if (lstUserId[j].equals(tempListFriendUserName[i])) {
								lstFullName.add(tempListFullName[j]);
								break;
							}
						}
					} else {
						nCurrentUserIndex = i;
						lstFullName.add(prefs.getString("FullName"));
					}
				}

				_isLoadinFinish = true;
			}
		}
		
		// The rate dialog is drawn last, over everything else on the result screen.
		if(_state==State.Rate){
			if(rateDlg!=null)
				rateDlg.render();
		}
	}

	// Update all button/score animation.
	private void updatePosition() {
		// Called only during In and Out, so positions stay fixed between the slides; the offsets
		// match those set in the constructor.
		_btnRetry.setPosition(initPos.x + 39, initPos.y + 497);
		_btnList.setPosition(initPos.x + 164, initPos.y + 497);
		// The last level has no next one: its Next button stays where the constructor hid it.
		if (_lvInfo.level != StateLevel.MAX_LEVEL)
			_btnNext.setPosition(initPos.x + 289, initPos.y + 497);

		// Share moves only for a new best; otherwise it stays at -960,-960, where the constructor
		// put it.
		if (_isHighScore) {
			_btnShare.setPosition(initPos.x + 410, initPos.y + 494);

		}

		// Stars already spawned follow the dialog at the same 160 + 90 spacing used when they were
		// created.
		if (fsScore1 != null)
			fsScore1.setPosition(initPos.x + 160 + (0), initPos.y + 100);
		if (fsScore2 != null)
			fsScore2.setPosition(initPos.x + 160 + (90), initPos.y + 100);
		if (fsScore3 != null)
			fsScore3.setPosition(initPos.x + 160 + (180), initPos.y + 100);
	}

	public void touchDown(int x, int y) {
		// While the rate prompt shows, it gets every touch. Otherwise the checks run in the order
		// Next, Retry, Home, Share, then the high-score strip (x+8 to x+546, y+553 to y+793), and
		// only the first hit counts.
		if(_state==State.Rate){
			rateDlg.touchDown(x, y);
		}else{
			// Only a touch that starts on the friend list drags it.
			_isClicking = false;
			if (_btnNext.isClicked(x, y)) {
				_clickButton = _btnNext;
			} else if (_btnRetry.isClicked(x, y)) {
				_clickButton = _btnRetry;
			} else if (_btnList.isClicked(x, y)) {
				_clickButton = _btnList;
			} else if (_btnShare.isClicked(x, y)) {
				// Share acts at once and is not stored in _clickButton, so it never starts the
				// slide-out; it plays the click sound itself.
				_game.postOnFacebook(_totalScore, 1, _lvInfo.level, _numberStar);
				if (_playSoundEffect)
					_sfClick.play();
			} else if (x >= initPos.x + 8
					&& x <= initPos.x + 8 + 538
					&& y >= initPos.y + 553
					&& y <= initPos.y + 553 + 240) {
				// Starts a drag by saving the touch x and the current offset for touchDragged.
				_isClicking = true;
				nDownX = x;
				nCacheGapX = nGapX;
			}
	
			if (_clickButton != null) {
				if (_playSoundEffect) {
					_sfClick.play();
				}
			}	
		}
		
	}

	public void touchDragged(int x, int y) {
		if (_isClicking) {
			// The offset follows the finger from where the drag began: a cached offset of -150 and
			// a down x of 300, dragged to 250, gives -200. No bounds are applied until touchUp.
			nGapX = nCacheGapX + x - nDownX;
		}
	}

	/**
	 * Snap-back after a drag. The offset is never positive, so the first friend cell cannot be
	 * pulled right of its start. 441 is the width of three cells plus two gaps (3*141 + 2*9). If
	 * the content would end left of that, the offset snaps so the last three cells are shown. For
	 * example, 5 friends gives -(2*141 + 2*9) = -300, and fewer than three give 0.
	 */
	public void touchUp(int x, int y) {
		// Friend list only exists when logged in to Facebook.
		if (_isClicking && lstTexture != null) {
			if (nGapX > 0) {
				nGapX = 0;
			} else if (nGapX + lstTexture.size() * 141 + (lstTexture.size() - 1)
					* 9 < 441) {
				nGapX = Math.min(0, -((lstTexture.size() - 3) * 141 + (lstTexture.size() - 3) * 9));
			}
		}
	}
}
