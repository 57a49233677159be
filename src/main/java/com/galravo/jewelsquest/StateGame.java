/*
 * Runs one level of a match-three board game on libGDX. It first loads fonts, atlases and sounds
 * from the parent's asset manager, then drives every frame through a state machine held in _state.
 * update() advances timers and moves play between phases: mission dialog, intro slide, waiting for
 * input, swapping, scoring and deleting matches, falling and refilling, refreshing a stuck board,
 * monster casts, and the end-of-level bonus and dialogs. render() draws the board, HUD and dialogs
 * from the same state and timers. Touch handlers pick a cell and its neighbour by tap or swipe,
 * checkClickedSquare tests the swap on a copy of the board, createFloatingScores and deleteOneCell
 * apply points, specials and obstacle damage, and proccessIsFinish decides after a settled move
 * whether the level is won, lost or needs a last run of remaining specials.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Also acts as the libGDX input processor, registered in assignResources, and is passed to its
 * dialogs and effect animations as their owner.
 */
public class StateGame extends com.galravo.jewelsquest.State {

	/**
	 * Side of one board cell in virtual pixels; cell (i, j) is drawn with its top-left at
	 * gemsInitial + (i * 78, j * 78), so with the board origin at (8, 105) cell (2, 3) sits at
	 * (164, 339).
	 */
	public final int CELL_W = 78;

	/**
	 * Offset handed to the intro easing together with the start 640; when the InitialGame time
	 * runs out update() stops easing and sets the origin x to exactly 8.
	 */
	private static final int gemsInitialToX = -633;

	/**
	 * Pixel position of board cell (0, 0). It is static and mutable: update() rewrites x during
	 * the intro slide, and every drawing, hit test and effect position in this class is computed
	 * from its current value.
	 */
	public static final Vector2 gemsInitial = new Vector2(640, 105);

	/**
	 * Offsets of 0, 2, 0 and -2 pixels subtracted from an idle monster's y; update() steps to the
	 * next entry every 0.3 s, so one full cycle takes 1.2 s.
	 */
	private final static int[] arShake = { 0, 2, 0, -2 };

	/**
	 * Phases of the state machine; update() checks _state each frame and moves on once that
	 * phase's timer or condition is met, while render() and the touch handlers read it to decide
	 * what to draw and which input counts.
	 */
	public enum State {
		Loading, InitialGame, Wait, SelectedCell, ChangingGems, ChangingGemsFail1, ChangingGemsFail2, DisappearingGems, DisappearingEffect, SpecialEffect, FallingCell, TimeFinished, FinishGame, PauseGame, RefreshBoard, RefreshBoardOut, GameOver, DisappearingFall, AutoEffect, AutoEffect1, SplashTime, AutoMove, AutoMove1, AutoMove2, Mission;
	}

	/**
	 * Keys for playEffectSound, which maps each to one loaded Sound; LowerTime is the only one
	 * that loops.
	 */
	public enum SoundType {
		None, Select, Fall, Match, MatchSpecial, Explostion, Thunder, LowerTime, Special, Complete, Break, Coin, Screaming, LetGo, Die, MonsterEffect;
	}

	// Property
	private double _animTargetTime = 999;
	private boolean _isClicking;
	/**
	 * Set by proccessIsFinish once the target is met with no special effects left; it turns the
	 * target counter green, sends SplashTime to the move bonus instead of auto effects, and stops
	 * monster casts.
	 */
	private boolean _isFinish;
	/**
	 * Cascade counter for the current move: reset to 0 before a swap and raised by
	 * createFloatingScores on each resolution, and every award is scaled by it; a three-match
	 * worth 50 earns 50 in the first resolution and 100 in the cascade after it.
	 */
	private int _multiplier = 0;
	/**
	 * Music preference from the Settings preferences; playBackgroundSoud only starts a song when
	 * it is true.
	 */
	private boolean _isPlaySong;

	
	// Resources
	private TextureRegion _imgSelector;
	
	/**
	 * Icon regions keyed by the names listed in assignResources; render builds keys from square
	 * data, so a key that was never put returns null.
	 */
	Hashtable<String, TextureRegion> _imgHash = new Hashtable<String, TextureRegion>();
	Hashtable<String, ParticleEffect> _htEffect = new Hashtable<String, ParticleEffect>();
	/**
	 * Fonts for floating scores keyed Type1 to Type6 plus a fallback keyed Type, filled in
	 * assignResources and read through getTypeFont.
	 */
	Hashtable<String, BitmapFont> _htFont = new Hashtable<String, BitmapFont>();

	private TextureAtlas _atIcon;
	private TextureAtlas _atAll;
	private TextureAtlas _atSprite;
	private TextureAtlas _atBreak;

	private BitmapFont _fontScore;
	private BitmapFont _fontScore2;
	private BitmapFont _fontScore3;
	private BitmapFont _fntMission;
	
	/**
	 * Sprite drawn only while _bWitchPoint is true; update() moves it from the casting monster's
	 * cell to the target cell.
	 */
	private ImageSprite _isWitchPoint;
	private TextureRegion _trHelpBg;
	private TextureRegion _trSeperate;
	private TextureRegion _trTapContinue;

	/**
	 * True while a monster's cast is in flight; only one cast can fly at a time, because starting
	 * one needs this to be false.
	 */
	private boolean _bWitchPoint;
	private double _animWitchPoint;
	/**
	 * Target cell of the cast in flight, taken from the board's randomToMonsterEffect; it receives
	 * the obstacle when the flight ends, and _cWitchPointSource holds the monster's cell.
	 */
	private Coord _cWitchPoint;
	private Coord _cWitchPointSource;
	/**
	 * Remaining time as minutes and two-digit seconds, rebuilt by decreaseTime each frame in timed
	 * levels.
	 */
	private String _txtTimes = "";

	// Sound
	private Sound _sfMonsterEffect;
	private Sound _sfExplosion;
	private Sound _sfThunder;
	private Sound _sfMatch1;
	private Sound _sfMatch2;
	private Sound _sfSpecial;
	private Sound _sfLowerTime;
	private Sound _sfScreaming;
	private Sound _sfFall;
	private Sound _sfLetGo;
	
	private Sound _sfDie;
	
	private Sound _sfComplete;
	private Sound _sfCoin;
	private Sound _sfSelect;

	// use only a sound effect use for loop playing
	private boolean _isPlayLowerTime;

	/**
	 * Seconds below which the looping warning sound plays in timed levels.
	 */
	private final int LOWER_TIME = 10;

	/**
	 * Looping song for every mode except Kill.
	 */
	private Music _song;
	/**
	 * Looping song used instead of _song when the level mode is Kill.
	 */
	private Music _song1;
	
	// Global infomation
	private double _animTime;
	/**
	 * Duration in seconds of one swap, disappear, fall or auto-effect step; initGame sets it to
	 * 0.2.
	 */
	private double _animTotalTime;
	/**
	 * Idle time since the last board tap; the hint appears once it reaches _animHintTotalTime.
	 */
	private double _animHintTime;
	private double _animHintTotalTime;
	private double _animTotalInitTime;
	private double _animTotalRefreshTime;
	/**
	 * Interval in seconds between two move-to-bonus conversions in AutoMove2.
	 */
	private double _animAutoMove;

	/**
	 * Reused for every pointer position; after unproject it holds virtual-screen coordinates used
	 * by all hit tests.
	 */
	private Vector3 _mousePos = null;
	/**
	 * Unprojected press position recorded when the first cell is selected; touchUp measures the
	 * swipe from it.
	 */
	private Coord _preMouse = new Coord();
	
	
	/**
	 * Points earned by the current move, cascades included; FallingCell shows praise at 1500, 2000
	 * and 2500, and the value goes to unlockAchiveSwap when play returns to Wait.
	 */
	private int nScoreInOne = 0;
	public boolean _isFacebookLogin;
	/**
	 * True while remaining special gems are set off one by one in the AutoEffect phase; it also
	 * stops monster casts.
	 */
	private boolean _isAutoEffect = false;
	
	// Local information
	private State _state = State.Loading;

	/**
	 * Anchor for the play button, which is placed at (45 + 154, 122 + 479), that is (199, 601).
	 */
	private Coord _initIntroPos = new Coord(45, 122);

	/**
	 * Real score, added to directly by each scoring path.
	 */
	private int _points;
	/**
	 * Score as shown in the header and progress bar; update() closes the gap to _points by a tenth
	 * each frame, at least 5.
	 */
	private int _drawPoint;
	public int _remainMoves;
	/**
	 * Number of monster casts made in this level, compared against the level's nMaxMonsterItem
	 * limit.
	 */
	private int _nMaxMonsterItem;
	/**
	 * Set once the completion splash has been shown, so SplashTime shows it only once and
	 * proccessIsFinish goes straight to AutoMove later.
	 */
	private boolean bDisplayFinish;
	
	// Effect
	private List<IEffect> _lstEffects = new ArrayList<IEffect>();
	/**
	 * Template particle effect; each use builds a new ParticleEffect from it, so several fades can
	 * run at once.
	 */
	private ParticleEffect _efFade;
	
	// Animation
	private double _animTitleTime;
	/**
	 * Period of the title timer, which wraps instead of stopping.
	 */
	private double _animTotalTimeTitle = 1.2f;

	private double _animZoomHintTime;
	private double _animTotalZoomHintTime = 1f;

	private double _animHeart;
	
	private double _animArrowTime;

	private double _animStar1;
	private double _animStar2;
	private double _animStar3;
	private double _animStarTotal = 1.0f;

	/**
	 * Length of one shake period of a hit monster; update() counts periods and stops the shake
	 * once the cell's repeat count passes 4.
	 */
	private double _animMonsterTotalTime = 0.3f;
	
	
	/**
	 * Shake timer and index into arShake; the timer also drives the pulsing alpha of the moves
	 * counter at five moves or fewer.
	 */
	private double _animShakeTime;
	private int _animShakeIndex;
	private double _animShakeTimeTotalTime = 0.3f;

	// use for effect 
	private double _animSpecialEffectTime;
	/**
	 * _animSpecialEffectTime (0.8 s) is how long a pending special match waits before its cells
	 * are deleted; this 0.3 s is the length given to each lightning bolt's easing.
	 */
	private double _animSpecialDurationTime;
	/**
	 * Pending special-gem matches; element 0 of each is the source cell and the rest are its
	 * targets. update() deletes them after the wait, render() draws their bolts until then, and
	 * DisappearingEffect does not let the board fall while any remain.
	 */
	private MultipleMatch _mmSpecial = new MultipleMatch();
	
	// Display
	public LevelInfo _levelInfo = new LevelInfo();
	
	/**
	 * Pause button in the header at (527, 3); it gets its image in assignResources.
	 */
	private Button _btnPause = new Button(_parent, 527, 3,
			0);
	private Button _btnPlay = new Button(_parent, _initIntroPos.x + 154,
			_initIntroPos.y + 479, 0);
	
	// Background
	private Board _board = new Board(this);
	
	private TextureRegion _imgBackground;
	
	private TextureRegion _trHeader;
	private TextureRegion _trFooter;
	private TextureRegion _trLevelBg;
	private TextureRegion _trLevel;
	private TextureRegion _trLine;
	private TextureRegion _trLevelCompletd;
	private TextureRegion _trDown;
	private TextureRegion _trBlood;
	private TextureRegion _trBlood1;
	private TextureRegion _trElectric;

	// Onmouse Event
	private Coord _selectedSquareFirst = new Coord(-1, -1);
	/**
	 * Cells of the current swap, with -1 in both coordinates meaning no cell. They stay set
	 * through scoring because createFloatingScores reads them, and are cleared when
	 * DisappearingGems ends.
	 */
	private Coord _selectedSquareSecond = new Coord(-1, -1);

	/**
	 * Floating texts and icons drawn over the board and dropped once finished.
	 */
	private ArrayList<FloatingScore> _floatingScores = new ArrayList<FloatingScore>();
	private ArrayList<ParticleEffect> _effects = new ArrayList<ParticleEffect>();

	/**
	 * Matches to score next: set by checkClickedSquare from a test swap or by FallingCell from the
	 * settled board, then read by createFloatingScores and deleteUpperType.
	 */
	private MultipleMatch _groupedSquares;

	// hint
	private Match _mHint;

	private TextureRegion _blurBg;

	// Dialog wingame,gameover,...
	private WinGameDlg _winGameDlg;
	private GameOverDlg _gameOverDlg;
	private PauseGameDlg _pauseGameDlg;
	private MissionDlg _missionDlg;

	private boolean _playSoundEffect = true;
	public Preferences prefs;

	/**
	 * State that resumeGame restores after the pause dialog.
	 */
	private State _oldState;
	private TextureRegion _trTwoStarGrey;
	private TextureRegion _trTwoStar;
	private TextureRegion _trThreeStar;
	private TextureRegion _trThreeStarGrey;
	private TextureRegion _trOneStar;
	private TextureRegion _trOneStarGrey;
	private TextureRegion _loadingActive;
	private TextureRegion _trScore;
	private TextureRegion _trMoves;
	
	/**
	 * True when the level has a time limit (nTime above 0); it switches the HUD from moves to a
	 * clock and the end check from moves to time.
	 */
	private boolean _useTime;
	/**
	 * Seconds left in a timed level; it only runs down in Wait and SelectedCell.
	 */
	private double _remainingTime;
	private TextureRegion _trClock;
	
	/**
	 * Sets only timing defaults; assets and level data come later, when update() in the Loading
	 * state finds the asset manager done and calls assignResources.
	 */
	public StateGame(PikachuApp mainApp) {
		super(mainApp);
		_mousePos = new Vector3();
		initGame();
	}

	/**
	 * Sets the play_bg1 background, cropped to 512 x 768 and flipped vertically, and looks up the
	 * four atlases, which AssetManager.get needs already loaded. The three tables are emptied so
	 * assignResources can fill them again.
	 */
	@Override
	public void load() {
		AssetManager assetManager = _parent.getAssetManager();
		_imgBackground = loadTexture(assetManager,
				"backgrounds/play_bg1.jpg");
		_imgBackground.setRegion(0, 0, 512, 768);
		_imgBackground.flip(false, true);
		
		_atIcon = assetManager.get("icon.pak", TextureAtlas.class);
		_atAll = assetManager.get("all.pak", TextureAtlas.class);
		_atBreak = assetManager.get("break.pak", TextureAtlas.class);
		_atSprite = assetManager.get("sprite.pak", TextureAtlas.class);

		_imgHash.clear();
		_htEffect.clear();
		_htFont.clear();
	}

	/**
	 * Only fields are set to null here; nothing is disposed or unloaded from the asset manager.
	 * The pause button's image is cleared with them and set again by assignResources.
	 */
	@Override
	public void unload() {
		
		prefs = null;
		_fontScore = null;

		_imgSelector = null;
		
		_winGameDlg = null;
		_gameOverDlg = null;
		_pauseGameDlg = null;
		
		_sfMatch1 = null;
		_sfMatch2 = null;
		_sfSelect = null;
		_sfLowerTime = null;

		_song = null;

		_blurBg = null;
		
		_btnPause.setBackground(null);
		
	}

	/**
	 * Runs once the asset manager finishes loading: fetches fonts, regions and sounds, then calls
	 * resetGame, which plays and stops sounds and songs, so every sound lookup must come before
	 * it.
	 */
	@Override
	public void assignResources() {
		super.assignResources();

		
		_animTitleTime = 0;
		_animZoomHintTime = 0;

		_isFacebookLogin = _parent.isFacebookLogin();
		
		AssetManager assetManager = _parent.getAssetManager();
		_fontScore = assetManager
				.get("fonts/score1.fnt", BitmapFont.class);
		_fontScore2 = assetManager
				.get("fonts/score2.fnt", BitmapFont.class);
		_fontScore3 = assetManager
				.get("fonts/score3.fnt", BitmapFont.class);
		_fntMission = assetManager
				.get("fonts/mission.fnt", BitmapFont.class);
		_imgSelector = _atIcon.findRegion("select");
		

		// Region names fetched from the icon atlas into _imgHash; other code builds keys such as
		// "ice" + nIceLevel, "chain" + nCellLevel or "locker" + nBlockLevel, which must match
		// names here.
		String[] lstType = { "Type1", "Type2", "Type3", "Type4", "Type5",
				"Type6", 

				"Type12",
				"Type22",
				"Type32",
				"Type42",
				"Type52",
				"Type62" , 
				
				"Type13",
				"Type23",
				"Type33",
				"Type43",
				"Type53",
				"Type63" , 
				
				"Type14",
				"Type24",
				"Type34",
				"Type44",
				"Type54",
				"Type64" , 
				

				"icon_special", "fall1", "fall2", "icon_ice1",
				"icon_ice2",
				"ice1",
				"ice2" , 				
				"locker1",
				"locker2" ,
				"chain1",
				"chain2",
				"blank",
				
				            "line_hor",
							"line_ver",
							"border_corner3",
							"border_corner2",
							"border_corner1",
							"border_corner4",
							"border_left2",
							"border_bottom2",
							"border_right2",
							"border_top2",
							
							"corner1",
							"corner2",
							"corner3",
							"corner4",
				
				};
		for (String strType : lstType) {
			_imgHash.put(strType, _atIcon.findRegion(strType));
		}

		// Score fonts Type1 to Type6, one per normal gem type; any other type falls back to the
		// plain Type font below.
		for (int i = 1; i <= 6; i++) {
			BitmapFont tmpFont = assetManager.get("fonts/Type" + i
					+ ".fnt", BitmapFont.class);
			_htFont.put("Type" + i, tmpFont);
		}

		BitmapFont tmpFont = assetManager.get("fonts/Type.fnt",
				BitmapFont.class);
		_htFont.put("Type", tmpFont);

		// Starts off-screen at (-200, -200) until a cast sets its position.
		_isWitchPoint = new ImageSprite(_parent, _atAll, "point2", -200, -200, 0.3f);


		// Loaded once here; other code copies it instead of starting this instance.
		_efFade = new ParticleEffect();
		_efFade.load(Gdx.files.internal("effects/fade.p"), _atAll);
		
		_loadingActive = _atAll.findRegion("yellow-bar");
		_trHelpBg = _atAll.findRegion("instruction_bg");
		_trDown = _atAll.findRegion("arrow_down");
		_trSeperate = _atAll.findRegion("seperate");

		_trLevel = _atAll.findRegion("level_text");
		_trLine = _atAll.findRegion("line");
		_trScore = _atAll.findRegion("text-score");
		_trMoves = _atAll.findRegion("text-move");
		_trOneStar = _atAll.findRegion("one_star");
		_trOneStarGrey = _atAll.findRegion("one_star_grey");
		_trTwoStar = _atAll.findRegion("two_star");
		_trTwoStarGrey = _atAll.findRegion("two_star_grey");
		_trThreeStar = _atAll.findRegion("three_star");
		_trThreeStarGrey = _atAll.findRegion("three_star_grey");
		_trBlood = _atAll.findRegion("blood");
		_trBlood1 = _atAll.findRegion("blood1");
		_trElectric = _atAll.findRegion("thunder");
		_trClock = _atAll.findRegion("clock");
		
		_trLevelCompletd = _atAll.findRegion("target_achived");
		_trLevelBg = _atAll.findRegion("levelbg");
		_trTapContinue = _atAll.findRegion("tap_to_continue");
		
		_trHeader = _atAll.findRegion("header");
		_trFooter = _atAll.findRegion("footer");
		
		TextureRegion trTemp;
		
		trTemp = _atAll.findRegion("pause");
		_btnPause.setBackground(trTemp);

    	trTemp = _atAll.findRegion("btn_play");
		_btnPlay.setBackground(trTemp);
		
		_blurBg = _atAll.findRegion("blur");
		
		// Sound
		_song = assetManager.get("sounds/background.ogg",
				Music.class);
		_song1 = assetManager.get("sounds/menu_background.ogg",
				Music.class);
		_sfMatch1 = assetManager.get("sounds/match.ogg",
				Sound.class);
		_sfMatch2 = assetManager.get(
				"sounds/match_special.ogg", Sound.class);
		_sfSelect = assetManager.get("sounds/select.ogg",
				Sound.class);
		_sfLowerTime = assetManager.get(
				"sounds/lowerTime.ogg", Sound.class);
		_sfFall = assetManager
				.get("sounds/fall.ogg", Sound.class);
		_sfExplosion = assetManager.get(
				"sounds/explosion.ogg", Sound.class);
		_sfThunder = assetManager.get(
				"sounds/thunder.ogg", Sound.class);
		_sfSpecial = assetManager.get(
				"sounds/special.ogg", Sound.class);
		_sfComplete = assetManager.get(
				"sounds/complete.ogg", Sound.class);
		_sfCoin = assetManager.get(
				"sounds/coin.ogg", Sound.class);
		_sfScreaming = assetManager.get(
				"sounds/screaming.ogg", Sound.class);
		_sfDie = assetManager.get(
				"sounds/screaming_die.ogg", Sound.class);
		
		_sfLetGo = assetManager.get(
				"sounds/let_go.ogg", Sound.class);

		_sfMonsterEffect = assetManager.get(
				"sounds/monster_effect.ogg", Sound.class);
		

		// Loads the saved level and builds the board now that every asset it draws or plays is
		// assigned.
		resetGame();

		// Routes keyboard and touch events to this object's keyDown, touchDown, touchDragged and
		// touchUp.
		Gdx.input.setInputProcessor(this);
	}

	/**
	 * Advances the game by deltaT seconds. While Loading it only polls the asset manager;
	 * otherwise it steps effects and timers, then runs the block for the current state. The phase
	 * blocks are checked in order, so a state set by an earlier block can start counting later in
	 * the same frame.
	 */
	@Override
	public void update(double deltaT) {
		// The pointer position is refreshed every frame, touch or not.
		_mousePos.x = Gdx.input.getX();
		_mousePos.y = Gdx.input.getY();
		_parent.unproject(_mousePos);

		// Until loading finishes nothing else runs; the frame that finishes it assigns resources,
		// opens the mission dialog and skips the rest of the update.
		if (_state == State.Loading) {
			if (_parent.getAssetManager().update()) {
				assignResources();
				
				displayMissionDlg();
				
			} else {
				return;
			}
		} else {
			// Particles advance by the graphics frame time rather than by deltaT.
			int numParticles = _effects.size();
			for (int i = 0; i < numParticles; i++) {
				_effects.get(i).update(Gdx.graphics.getDeltaTime());
			}

			// Runs before the phase blocks, so a timeout set here reaches the TimeFinished branch
			// in this same frame.
			decreaseTime(deltaT);
			removeEndedFloatingScores();
			removeEndedParticles();

			if (_state == State.InitialGame) {
				_animTime += deltaT;
				// Intro slide: the board eases in from x 640 over _animTotalInitTime (1 s).
				if (_animTime >= _animTotalInitTime) {

					gemsInitial.x = 8;
					_state = State.Wait;
					_animTime = 0;
					_animHintTime = 0;

				} else {
					gemsInitial.x = Animation.easeOutCubic(
							_animTime, 640, gemsInitialToX,
							_animTotalInitTime);

				}
			}
			
			// Hint timing stands still while the help overlay is shown.
			if (!_levelInfo.bDisplayHelp){
				// WAIT ...............
				if (_state == State.Wait ) {
					// Waiting for input means the last move is over, so its multiplier and move
					// score are cleared.
					_multiplier = 0;
					nScoreInOne = 0;

					// Hint cycle: after 5 s without a board tap showHint picks a solution, it
					// stays zoomed until 5 + 3.6 = 8.6 s, then the timer restarts; every tap over
					// the board sets it back to 0.
					if (_animHintTime < _animHintTotalTime) {
						_animHintTime = _animHintTime + deltaT;
						if (_animHintTime >= _animHintTotalTime) {
							showHint();
						}
					} else {
						_animHintTime = _animHintTime + deltaT;
						if (_animHintTime >= _animHintTotalTime + 3.6) {
							_animHintTime = 0;
						}
					}
				} else if (_state == State.SelectedCell  ) {
					// Same hint cycle while a cell is selected.
					if (_animHintTime < _animHintTotalTime) {
						_animHintTime = _animHintTime + deltaT;
						if (_animHintTime >= _animHintTotalTime) {
							showHint();
						}
					} else {
						_animHintTime = _animHintTime + deltaT;
						if (_animHintTime >= _animHintTotalTime + 3.6) {
							_animHintTime = 0;
						}
					}
				}
			}
			// CHANGING GEMS
			if (_state == State.ChangingGems) {
				// Swap animation done: the swap is now applied to the real board, which until here
				// still held the old layout.
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalTime) {
					_board.swap(_selectedSquareFirst.x,
							_selectedSquareFirst.y, _selectedSquareSecond.x,
							_selectedSquareSecond.y);
					// In help mode a successful swap moves to the next help step; past the last
					// step the overlay turns off, otherwise the hint becomes the first two cells
					// of the next step's match.
					if (_levelInfo.bDisplayHelp){
						_levelInfo.nHelpIndex++;
						if (_levelInfo.nHelpIndex >= _levelInfo.lstHelp.size()) {
							_levelInfo.bDisplayHelp = false;
						}
						else {
							_mHint.clear();
							Match mIcon = _levelInfo.lstHelp.get(_levelInfo.nHelpIndex);
							_mHint.add(mIcon.get(0));
							_mHint.add(mIcon.get(1));
						}
					}
					_animTime = 0;
					_state = State.DisappearingGems;
				}
			} else if (_state == State.ChangingGemsFail1) {
				// Failed swap, first half: after the forward slide the cells are really swapped so
				// the second half can slide them back.
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalTime) {
					_state = State.ChangingGemsFail2;
					_board.swap(_selectedSquareFirst.x,
							_selectedSquareFirst.y, _selectedSquareSecond.x,
							_selectedSquareSecond.y);
					_animTime = 0;
				}
			} else if (_state == State.ChangingGemsFail2) {
				// The second swap reverses the first, leaving the board as it was; no move is
				// spent on a failed swap.
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalTime) {
					_board.swap(_selectedSquareSecond.x,
							_selectedSquareSecond.y, _selectedSquareFirst.x,
							_selectedSquareFirst.y);
					_state = State.Wait;
					_animTime = 0;
				}
			}

			// --- Disappearing icons
			if (_state == State.DisappearingGems) {
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalTime) {

					// Must run before the selection is cleared below, since it reads both swapped
					// cells to decide special combos and which cell becomes a new special.
					createFloatingScores();

					_selectedSquareFirst.y = _selectedSquareFirst.x = -1;
					_selectedSquareSecond.y = _selectedSquareSecond.x = -1;

					_animTime = 0;
					_state = State.DisappearingEffect;
				}

			}
			
			// Each pending special match keeps its own timer; once it reaches 0.8 s the source
			// cell is deleted as a match cell and every target as hit by an effect, which can set
			// off further specials.
			if (_mmSpecial.size() > 0){
				// Runs backward because matches are removed by index; matches added during the
				// loop by chained specials go to the end and are handled on a later frame.
				for (int i = _mmSpecial.size()-1 ; i >= 0 ; i--){
					Match m = _mmSpecial.get(i);
					if (m._animTime  < _animSpecialEffectTime){
						m._animTime += deltaT;
					}
					else {
						deleteOneCell(m.get(0),false);
						for (int j = 1 ; j< m.size();j ++){
							deleteOneCell(m.get(j),true);
							
						}
						_mmSpecial.remove(i);
					}
					
				}
			
			}
			
			// Items in the bottom row are collected: fall1 counts as a key and fall2 as a boat.
			// The state then returns to DisappearingEffect so the column refills.
			if (_state == State.DisappearingFall) {
				_animTime = _animTime + deltaT;
				
				
				if (_animTime >= _animTotalTime  ) {
					// Each bottom-row cell holding a fall item is counted toward its target, shown
					// as a zoom icon at the cell centre and removed from the board.
					for (int i = 0; i < _board.col;i++){
						if (_board.getSquare(i, _board.row-1).isFallType()){
							if (_board.getSquare(i, _board.row-1).equals(Square.Type.fall1)){
								_levelInfo.nCollectKey++;
								
								_parent.increaseCollect();
							}
							else if (_board.getSquare(i, _board.row-1).equals(Square.Type.fall2)){
								_levelInfo.nCollectBoat++;
								
								_parent.increaseCollect();

							}
							// The icon is fetched while the cell still holds the item, before it
							// is deleted below.
							_floatingScores.add(new FloatingScore(_parent, _imgHash.get(_board.getSquare(i, _board.row-1).getStringType()), gemsInitial.x
									+ i * CELL_W + CELL_W / 2, gemsInitial.y
									+ (_board.row-1) * CELL_W + CELL_W / 2, FloatingScore.AnimType.ZoomFall));
							
							
							_board.del(i, _board.row-1);
						}
					}
					// The coin sound plays once per collection pass, however many items were
					// taken.
					playEffectSound(SoundType.Coin);
					_animTime = 0;
					_state = State.DisappearingEffect;
				}

			}
			
			if (_state == State.DisappearingEffect ) {
				_animTime = _animTime + deltaT;
				// The board falls only after the step time and once no special match or sprite
				// effect is pending, so chained effects finish on the board before cells move.
				if (_animTime >= _animTotalTime && _mmSpecial.size() == 0 && _lstEffects.size() == 0) {
					// Fall movements are computed first, then applied, then the gaps are filled;
					// each round is animated for 0.2 s in FallingCell.
					_board.calcFallMovements();
					_state = State.FallingCell;
					_board.applyFall();
					_board.fillSpaces();
					playEffectSound(SoundType.Fall);
					_animTime = 0;
				}

			}

			if (_state == State.FallingCell) {
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalTime) {
					// Falls run in rounds: while the board still reports fall movements another
					// round is computed, applied, filled and animated.
					if (_board.haveFallMovements()) {
						_board.endAnimation();
						_board.calcFallMovements();
						_board.applyFall();

						_board.fillSpaces();
						playEffectSound(SoundType.Fall);

						_animTime = 0;
					} else {
						boolean haveFall = false;
						
						// In Fall mode an item resting on the bottom row is collected before any
						// match check.
						if (_levelInfo.mode == LevelInfo.TargetMode.Fall)
						{
							for (int i = 0; i < _board.col;i++){
								if (_board.getSquare(i, _board.row-1).isFallType()){
									haveFall = true;
								}
							}
						}
						_animTime = 0;
						if (haveFall){
							_board.endAnimation2();
							_state = State.DisappearingFall;
						}
						else {
							// New matches formed by the fall start another scoring round, which
							// createFloatingScores pays with a higher multiplier.
							_groupedSquares = _board.check();
							
							if (!_groupedSquares.isEmpty()) {
								_board.endAnimation();
								_state = State.DisappearingGems;
							} else {
													
								// check solution match
								MultipleMatch mm = _board.solutions();
								
								// A board with no possible move is refreshed: a refresh banner is
								// shown and the move score is dropped without praise.
								if (mm.isEmpty()) { // No more matches found.
									_board.endAnimation();
									
									nScoreInOne = 0;
									
									_state = State.RefreshBoard;
									_floatingScores
											.add(new FloatingScore(
													_parent,
													_atAll.findRegion("txt_refresh"),
													320f,
													480f, FloatingScore.AnimType.Perfect));
									
								} else { // No matches were done.
									_board.endAnimation();
									
									// Praise for the whole move: a move score of 2100 passes the
									// 2000 check but not 2500, so "fantastic" is shown.
									if (nScoreInOne >= 2500)
									{
										_floatingScores.add(new FloatingScore(
												_parent,
												_atAll.findRegion("txt_perfect"),
												320f,
												480f, FloatingScore.AnimType.Perfect));
									}
									else if (nScoreInOne >= 2000){
									
										_floatingScores.add(new FloatingScore(
												_parent,
												_atAll.findRegion("txt_fantastic"),
												320f,
												480f, FloatingScore.AnimType.Perfect));
									}
									else if (nScoreInOne >= 1500){
									
										_floatingScores.add(new FloatingScore(
												_parent,
												_atAll.findRegion("txt_good"),
												320f,
												480f, FloatingScore.AnimType.Perfect));
									}
									
									
									_multiplier = 0;
									
									
									// With auto effects on, remaining specials fire next;
									// otherwise the end check runs and play returns to Wait only
									// when it changed nothing.
									if (_isAutoEffect)
									{
										_animTime = 0;
										_state = State.AutoEffect;
									}
									else if (!proccessIsFinish()){
											
										_state = State.Wait;
										// unlockAchiveSwap receives the move's score before it is
										// cleared below.
										_parent.unlockAchiveSwap(nScoreInOne);
									}
									
									nScoreInOne = 0;
									

								}
							}
						}
					}
				}
			} else if (_state == State.TimeFinished) {
				// Time ran out during Wait or SelectedCell; the level ends at once without a
				// finish check.
				gameOver();
			} 
			else if (_state == State.AutoEffect) {
				// Auto effects: every 0.2 s a column-by-column scan finds the first icon_special
				// or upgraded gem (nLevel above 1) and sets it off, then DisappearingGems lets it
				// resolve and fall before the next one.
				_animTime += deltaT;
				if (_animTime >=  _animTotalTime)
				{
					// The multiplier is forced to 1 so cells destroyed here never score with a
					// multiplier of 0.
					_multiplier = 1;
					nScoreInOne = 0;
					boolean bHaveEffect = false;
					// The loop conditions stop both loops as soon as one effect has fired, so at
					// most one fires per step.
					for (int x = 0 ; x < _board.col && !bHaveEffect;x++)
						for (int y = 0; y < _board.row && !bHaveEffect;y++){
							int nLevel = _board.getSquare(x, y).nLevel;
							if (_board.getSquare(x, y).equals(Square.Type.icon_special))
							{
								deleteSpecialCell(new Coord(x,y), new Coord(-1,-1));
								bHaveEffect = true;
							}
							else if (nLevel > 1){
								deleteOneCell(new Coord(x, y), true);
								bHaveEffect = true;
							}
							
							if (bHaveEffect)
							{
								_animTime = 0;
								_state = State.DisappearingGems;	
							}
						}
					
					// No specials left: a finished level opens the win dialog, otherwise
					// proccessIsFinish is run again.
					if (!bHaveEffect)
					{
						_isAutoEffect = false;
						
						if(_isFinish) {
							
							finishGame();
						}
						else
						{
							proccessIsFinish();
						}
					}
				}
			}
			else if (_state == State.AutoEffect1) {
				// After a 1 s pause the last-try banner appears and the remaining specials start
				// firing.
				_animTime += deltaT;
				if (_animTime >=  1)
				{
					_floatingScores
							.add(new FloatingScore(
									_parent,
									_atAll.findRegion("last_try"),
									320f,
									320f, FloatingScore.AnimType.ZoomOut));
					_isAutoEffect = true;
					_animTime = 0;
					_state = State.AutoEffect;
				}
			}
			else if (_state == State.SplashTime) {
				// After 1 s the completion splash is shown once: target_achived when the level is
				// finished with no moves left, splash_time otherwise.
				_animTime += deltaT;
				if (_animTime >=  1)
				{
					if (!bDisplayFinish)
					{
						

						playEffectSound(SoundType.Complete);

						if (_isFinish && _remainMoves == 0 )
						{

							_floatingScores
									.add(new FloatingScore(
											_parent,
											_trLevelCompletd,
											320f,
											320f, FloatingScore.AnimType.ZoomOut));
						}
						else
						{

							_floatingScores
									.add(new FloatingScore(
											_parent,
											_atAll.findRegion("splash_time"),
											320f,
											320f, FloatingScore.AnimType.ZoomOut));
						}
							
						bDisplayFinish = true;
					}
					
					// A finished level turns leftover moves into bonus specials; otherwise
					// remaining specials fire, with _animTime at -1 so the first one waits 1.2 s
					// to reach 0.2.
					if (_isFinish) {
						_animTime = 0;
						_state = State.AutoMove;
					}
					else {
						_animTime =-1;
						_state = State.AutoEffect;
					}


				}
			}
			// -- RefreshBoard
			else if (_state == State.RefreshBoard) {
				// Gems gather toward the centre for 0.7 s; if refreshBoard then reports failure
				// the level ends in game over.
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalRefreshTime) {
					if (_board.refreshBoard()) {
						_animTime = 0;
						_state = State.RefreshBoardOut;
					} else {
						gameOver();
					}

				}
			} else if (_state == State.RefreshBoardOut) {
				// Gems spread back out for 0.7 s, then play resumes with a fresh multiplier and
				// move score.
				_animTime = _animTime + deltaT;
				if (_animTime >= _animTotalRefreshTime) {
					_animTime = 0;
					_multiplier = 0;
					nScoreInOne = 0;
					_state = State.Wait;
				}
			}
			else if (_state == State.AutoMove) {
				// A 1 s pause before the move bonus starts.
				_animTime += deltaT;
				if (_animTime >= 1){
					_animTime = 0;
					_state = State.AutoMove2;
				}
			}
			
			else if (_state == State.AutoMove1) {
				_animTime += deltaT;
				if (_animTime >= 1){
					_animTime = 0;
					_state = State.AutoMove2;
				}
			}
			else if (_state == State.AutoMove2) {
				// Move bonus: every 0.2 s one leftover move becomes a special at the cell returned
				// by randomToSpecialEffect, for a flat 200 points; 5 moves left give 5 conversions
				// over 1 s and 1000 points. With no moves left the new specials are set off by
				// AutoEffect.
				_animTime += deltaT;
				if (_animTime >= _animAutoMove){
					if (_remainMoves > 0) {
					
						Coord result = _board.randomToSpecialEffect();
						
						ParticleEffect effect = new ParticleEffect(_efFade);
						effect.setPosition((int)(gemsInitial.x + result.x*CELL_W + CELL_W/2), (int)(gemsInitial.y + result.y*CELL_W + CELL_W/2));
						effect.start();
						_effects.add(effect);
						
											
						
						_floatingScores.add(new FloatingScore(_parent,
								getTypeFont(result), "200", (int) gemsInitial.x
										+ result.x * CELL_W + CELL_W / 2,
								(int) gemsInitial.y + result.y * CELL_W + CELL_W
										/ 2));

						_points += 200;
						nScoreInOne += _multiplier * 200;
						_animHeart = 0;

						_remainMoves--;
						playEffectSound(SoundType.Special);
						_animTime = 0;
					}
					else {
						_isAutoEffect = true;
						_animTime = 0;
						_state = State.AutoEffect;
					}
				}
			}
			// Wrapping timers keep the remainder: 1.25 s against the 1.2 s period becomes 0.05 s.
			if (( _animTitleTime += deltaT) >= _animTotalTimeTitle){
				_animTitleTime -= _animTotalTimeTitle;
			}
			
			if (( _animZoomHintTime += deltaT) >= _animTotalZoomHintTime){
				_animZoomHintTime -= _animTotalZoomHintTime;
			}
			
			// _animHeart is reset to 0 by match scoring and by the move bonus, making the progress
			// bar pulse for _animTotalTime.
			if (_animHeart < _animTotalTime) _animHeart += deltaT;
			 
			// The shown score catches up by a tenth of the gap, at least 5: a gap of 1000 adds
			// 100, a gap of 30 adds 5, and a gap of 3 snaps straight to _points.
			if (_drawPoint < _points){
				int increase = (int)((_points - _drawPoint) * 0.1);
				if (increase < 5) increase = 5; 
				if (_drawPoint + increase <= _points)
					_drawPoint += increase;
				else
					_drawPoint = _points;
			}
			 
			// Star timers sit at -1 until drawProgressbar sees the star reached and sets 0; they
			// then run up to 1.0 for the pop animation and stop.
			if(_animStar1 >= 0 && _animStar1 < _animStarTotal) {
				_animStar1 += deltaT;
			}
			 
				 
			if(_animStar2 >= 0 && _animStar2 < _animStarTotal) {
				_animStar2 += deltaT;
			}
			 
				 
			if(_animStar3 >= 0 && _animStar3 < _animStarTotal) {
				_animStar3 += deltaT;
			}

			// _animTargetTime starts at 999, so the target-counter bounce is idle; goal progress
			// sets it to 0 and it then runs up to 1.0.
			if ((_animTargetTime < _animStarTotal))
				_animTargetTime += deltaT;
			

			// Arrow bob timer cycles through one second, restarting at deltaT rather than 0.
			if ((_animArrowTime < 1)){
				_animArrowTime += deltaT;
			}
			else
			{
				_animArrowTime = deltaT;
			}
			
			// Every 0.3 s the monster bob moves to the next arShake entry, wrapping after the
			// fourth.
			if ((_animShakeTime < _animShakeTimeTotalTime)){
				_animShakeTime += deltaT;
			}
			else
			{
				_animShakeTime = 0;
				
				_animShakeIndex++;
				if (_animShakeIndex >= arShake.length)
					_animShakeIndex = 0;
				
			}
			
			
			// A hit monster shakes in 0.3 s periods, counting each one, and stops once its repeat
			// count passes 4.
			for (int x = 0; x < _board.col; x++)
				for (int y = 0; y < _board.row; y++){
					if (_board.getSquare(x, y).isShake){
						_board.getSquare(x, y).animMonster += deltaT;
						
						if (_board.getSquare(x, y).animMonster > _animMonsterTotalTime)
						{
							_board.getSquare(x, y).nRepeatTime++;
							if (_board.getSquare(x, y).nRepeatTime > 4)
								_board.getSquare(x, y).isShake = false;
							
							_board.getSquare(x, y).animMonster = 0;
							

						}
					}
					
				}
			
			// Finished effects are removed in place; the index and count step back so the element
			// moved into slot i is not skipped.
			int numSprites = _lstEffects.size();
			for (int i = 0; i < numSprites; i++) {
				if (_lstEffects.get(i).isFinish()) {
					_lstEffects.remove(i);
					i--;
					numSprites--;
				}
			}
			
		
			
			// Monsters cast only when the level allows monster items, the cast count
			// _nMaxMonsterItem is below nMaxMonsterItem, and no dialog, help, finish or auto
			// effect is running.
			if (_levelInfo.nMaxMonsterItem > 0 && _nMaxMonsterItem < _levelInfo.nMaxMonsterItem && _state != State.Mission 
					&& _state != State.PauseGame && _state != State.GameOver 
					&& !_isFinish && !_isAutoEffect && !_levelInfo.bDisplayHelp)
			{
			
				// Each monster cell has its own cast timer. When it is full, the state is Wait and
				// no cast is in flight, a coin flip decides whether to ask the board for a target;
				// the timer restarts either way, but stays full while the state is not Wait.
				for (int x = 0; x < _board.col; x++) {
							for (int y = 0; y < _board.row; y++){
								if (_board.isMonster(x, y)) {
	
									if (_board.getSquare(x, y)._animMonsterTime  < _board.getSquare(x, y)._animMonsterTotal){
										_board.getSquare(x, y)._animMonsterTime += deltaT;
									}else if (_state == State.Wait && !_bWitchPoint){
										if (MathUtils.randomBoolean()){
											_cWitchPoint = _board.randomToMonsterEffect();
											
											// A null target means no cast; otherwise the sprite
											// starts on the monster's cell and the cast counts
											// toward the level limit.
											if (_cWitchPoint != null){
												_isWitchPoint.setPosition((int)(gemsInitial.x + x * CELL_W), (int)(gemsInitial.y + y * CELL_W));
												
												_cWitchPointSource = new Coord(x,y);
												
												
												_bWitchPoint = true;
												_animWitchPoint = 0;
												_nMaxMonsterItem++;
											}
										}
										_board.getSquare(x, y)._animMonsterTime = 0;
										
									}
												
								}
							}
				}
			
			}
				
			// A cast flight lasts 0.8 s: the sprite rests on the source for 0.2 s, then eases over
			// 0.6 s to the target; from (1, 1) to (4, 1) it covers 3 * 78 = 234 pixels in x.
			if (_bWitchPoint){
				if (_animWitchPoint < 0.8f){
					_animWitchPoint += deltaT;
					
					if (_animWitchPoint > 0.2f){
						double dx = (double)Animation.easeOutQuad(_animWitchPoint - 0.2f, 0, (_cWitchPoint.x - _cWitchPointSource.x)*CELL_W , 0.6f) + gemsInitial.x + _cWitchPointSource.x * CELL_W ;
						double dy = (double)Animation.easeOutQuad(_animWitchPoint - 0.2f, 0, (_cWitchPoint.y - _cWitchPointSource.y)*CELL_W , 0.6f) + gemsInitial.y + _cWitchPointSource.y * CELL_W ;
												
						_isWitchPoint.setPosition((int)(dx), (int)(dy));
					}
				}
				else{
					// On landing a random obstacle is put on the target cell, with more kinds open
					// at higher levels.
					_bWitchPoint = false;
					
					playEffectSound(SoundType.MonsterEffect);
					int min = 1;
					int max = 2;
					
					// Upper bound of the roll by level: up to 20 only 1 and 2 (ice), up to 36 adds
					// lockers, up to 72 chains, up to 88 thicker ice, up to 108 stronger lockers,
					// above that stronger chains. At level 30 the bound is 4, so the roll is 1 to
					// 4.
					if (_levelInfo.level<= 20)
						max = 2;
					else if (_levelInfo.level<= 36)
						max = 4;
					else if (_levelInfo.level<= 72)
						max = 5;
					else if (_levelInfo.level<= 88)
						max = 7;
					else if (_levelInfo.level<= 108)
						max = 9;
					else if (_levelInfo.level<= 126)
						max = 10;
					else 
						max = 10;
					
					// MathUtils.random(int, int) includes both ends.
					int type = MathUtils.random(min, max);
					
					switch (type){
					case 1:
					case 2:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nBlockLevel = 1;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nIceLevel = 1;
						break;
					case 3:
					case 4:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).setType(Square.Type.locker);
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).spGift = null;
						break;
					case 5:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nBlockLevel = 1;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nCellLevel = 1;
						break;
					case 6:
					case 7:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nBlockLevel = 1;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nIceLevel = 2;
						break;
					case 8:
					case 9:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).setType(Square.Type.locker2);
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).spGift = null;
						break;
					case 10:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nBlockLevel = 1;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).nCellLevel = 2;
						break; 	
					case 11:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).setType(Square.Type.monster1);
						_levelInfo.nTotalMonster++;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).spGift = null;
						break; 	
					case 12:
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).setType(Square.Type.monster2);
						_levelInfo.nTotalMonster++;
						_board.getSquare(_cWitchPoint.x, _cWitchPoint.y).spGift = null;
						break;
					}
					
					// A fade plays on the target cell's centre to show the change.
					ParticleEffect effect = new ParticleEffect(_efFade);
					effect.setPosition((int)(gemsInitial.x +  _cWitchPoint.x*CELL_W + CELL_W/2), (int)(gemsInitial.y + _cWitchPoint.y*CELL_W + CELL_W/2));
					effect.start();
					_effects.add(effect);
				}
			}
			
			
		}

	}

	/**
	 * Drops completed particle effects in place, stepping back after each removal so none is
	 * skipped.
	 */
	private void removeEndedParticles() {
		int numParticles = _effects.size();
		for (int i = 0; i < numParticles; i++) {
			if (_effects.get(i).isComplete()) {
				_effects.remove(i);
				i--;
				numParticles--;
			}
		}
	}

	/**
	 * Same in-place removal for finished floating scores.
	 */
	private void removeEndedFloatingScores() {
		int numScores = _floatingScores.size();
		for (int i = 0; i < numScores; i++) {
			if (_floatingScores.get(i).isFinished()) {
				_floatingScores.remove(i);
				i--;
				numScores--;
			}
		}
	}
	
	/**
	 * True for a playable cell of the fixed 8 x 8 grid; coordinates outside 0 to 7 return false
	 * before the board is read, so render can probe the ring of cells around the board.
	 */
	private boolean checkHaveIcon(int x,int y){
		return ( x >= 0 && x <= 7 && y >= 0 && y <= 7 && !_board.getSquare(x, y).equals(Square.Type.Hole));
	} 
	/**
	 * Draws, in order: background and header, progress bar and HUD, then unless in GameOver the
	 * board frame, selector, gems with their layers and the lightning of pending specials; then
	 * the help overlay, particles, floating scores, sprite effects, the dialog for the state and
	 * the cast sprite. While Loading only the background is drawn.
	 */
	@Override
	public void render() {
		
		
		
		SpriteBatch batch = _parent.getSpriteBatch();
		
		// The full-screen background is drawn with blending off; blending is turned on before
		// everything else.
		batch.disableBlending();
		  
		if (_state != State.Loading) {
			batch.draw(_imgBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
			batch.enableBlending();
			batch.draw(_trHeader, 0, 0);
			
			batch.draw(_trLine,315, 20);
			
			batch.draw(_trFooter, 0, 743);
			_btnPause.render();
			
			
			drawProgressbar(batch);
			

			// Board frame: cells -1 to 8 in each direction are visited so the ring around the grid
			// can carry border pieces.
			if (_state != State.GameOver) {
				for (int i = -1; i <= 8; i++)
					for (int j = -1; j <= 8; j++) {
						float imgX = gemsInitial.x + i * (CELL_W);
						float imgY = gemsInitial.y + j * (CELL_W);
						// A playable cell gets its tile, a grid line toward its left and upper
						// playable neighbours, and any cell-type layer looked up from cellType
						// plus its level.
						if (checkHaveIcon(i, j)){
							int bgX = (int)imgX;
							int bgY = (int)imgY;
							TextureRegion cellTexture = _imgHash.get("blank");
							batch.draw(cellTexture, bgX, bgY);
							
							if (checkHaveIcon(i-1, j)){
								TextureRegion lineTexture = _imgHash.get("line_hor");
								batch.draw(lineTexture, bgX - 1, bgY);								
							}
							
							if (checkHaveIcon(i,j-1)){
								TextureRegion lineTexture = _imgHash.get("line_ver");
								batch.draw(lineTexture, bgX, bgY -1);								
							}
							
							if (_board.getSquare(i, j).cellType != Square.CellType.None){
								TextureRegion cellTypeTexture = _imgHash.get(_board.getSquare(i, j).cellType.toString() + _board.getSquare(i, j).cellTypeLevel ) ;
								batch.draw(cellTypeTexture,imgX, imgY);
							}
							
							
						}
						else	
						{
							// A non-playable cell picks border pieces from which of its eight
							// neighbours are playable; with its left and bottom neighbours
							// playable it draws corner3 at its own origin.
							boolean bottomLeft = checkHaveIcon(i - 1, j - 1);
							boolean bottom = checkHaveIcon(i ,j - 1);
							boolean bottomRight = checkHaveIcon(i + 1, j - 1);
							boolean right = checkHaveIcon(i + 1, j);
							boolean topRight =  checkHaveIcon(i + 1, j + 1);
							boolean top = checkHaveIcon(i, j + 1);
							boolean topLeft = checkHaveIcon(i - 1, j + 1);
							boolean left = checkHaveIcon(i - 1, j);
							
							
							if (!left && bottomLeft && !bottom) {
								TextureRegion cellTexture = _imgHash.get("border_corner3");
								batch.draw(cellTexture, imgX - CELL_W/2, imgY);

								TextureRegion borderTexture = _imgHash.get("border_right2");
								batch.draw(borderTexture, imgX, imgY - CELL_W/2);
							}

							if (!bottom && bottomRight && !right) {
								TextureRegion cellTexture = _imgHash.get("border_corner4");
								batch.draw(cellTexture, imgX - 6 + CELL_W, imgY);

								TextureRegion borderTexture = _imgHash.get("border_left2");
								batch.draw(borderTexture, imgX - 6 + CELL_W, imgY - 39);
																
							}

							if (!right && topRight && !top) {
								TextureRegion cellTexture = _imgHash.get("border_corner1");
								batch.draw(cellTexture, imgX - 6 + CELL_W, imgY - 6 + CELL_W);

								TextureRegion borderTexture = _imgHash.get("border_left2");
								batch.draw(borderTexture, imgX - 6 + CELL_W, CELL_W + imgY);
							}

							if (!top && topLeft && !left) {
								TextureRegion cellTexture = _imgHash.get("border_corner2");
								batch.draw(cellTexture, imgX - CELL_W/2, imgY - 6 + CELL_W);

								TextureRegion borderTexture = _imgHash.get("border_right2");
								batch.draw(borderTexture, imgX, CELL_W + imgY);
								
							}
							
							if (left && bottom){
								TextureRegion cellTexture = _imgHash.get("corner3");
								batch.draw(cellTexture, imgX, imgY);		
							}
							else{
								if (bottomLeft && bottom){
									TextureRegion cellTexture = _imgHash.get("border_bottom2");
									batch.draw(cellTexture, imgX, imgY);
								}
								
								if (left && bottomLeft){
									TextureRegion cellTexture = _imgHash.get("border_right2");
									batch.draw(cellTexture, imgX, imgY);
								}
							}
							
							
							if (bottom && right){
								TextureRegion cellTexture = _imgHash.get("corner4");
								batch.draw(cellTexture, CELL_W/2 + imgX, imgY);		
							}
							else {
								if (bottom && bottomRight){
									TextureRegion cellTexture = _imgHash.get("border_bottom2");
									batch.draw(cellTexture, CELL_W/2 + imgX, imgY);
								}
								
								if (bottomRight && right){
									TextureRegion cellTexture = _imgHash.get("border_left2");
									batch.draw(cellTexture, CELL_W + imgX - 6, imgY);
								}
							}
							
							if (right && top){
								TextureRegion cellTexture = _imgHash.get("corner1");
								batch.draw(cellTexture, CELL_W/2 + imgX, CELL_W/2 + imgY);		
							}
							else {
								if (right && topRight){
									TextureRegion cellTexture = _imgHash.get("border_left2");
									batch.draw(cellTexture, CELL_W + imgX - 6, CELL_W/2 + imgY);
								}
								
								if (topRight && top){
									TextureRegion cellTexture = _imgHash.get("border_top2");
									batch.draw(cellTexture, CELL_W/2+ imgX, CELL_W + imgY - 6);
								}
							}
							
							if (top && left){
								TextureRegion cellTexture = _imgHash.get("corner2");
								batch.draw(cellTexture, imgX, CELL_W/2 + imgY);		
							}
							else {
								if (top && topLeft){
									TextureRegion cellTexture = _imgHash.get("border_top2");
									batch.draw(cellTexture, imgX, CELL_W + imgY - 6);
								}
								
								if (topLeft && left){
									TextureRegion cellTexture = _imgHash.get("border_right2");
									batch.draw(cellTexture, imgX, CELL_W/2 + imgY);
								}
							}
							
						}
					
					}
				
				// The selector is drawn before the gems, so the selected gem is drawn over it.
				if (_state == State.SelectedCell) {
					batch.draw(_imgSelector, (int)gemsInitial.x
							+ _selectedSquareFirst.x * (CELL_W), (int)gemsInitial.y
							+ _selectedSquareFirst.y * (CELL_W));
				}
				
				int dw;
				// Each non-hole cell's drawn position depends on the state: eased fall, swap
				// slide, hint zoom, or the gather and spread of a refresh; dw enlarges the drawn
				// image by that many pixels.
				for (int i = 0; i < _board.col; i++)
					for (int j = 0; j < _board.row; j++) {
						Square sq = _board.getSquare(i, j);
						TextureRegion img = _imgHash.get(sq.getStringType());
						
						// Lockers use a level-specific image: nBlockLevel 2 looks up "locker2".
						if (sq.equals(Square.Type.locker))
						{
							img = _imgHash.get(sq.getStringType() + sq.nBlockLevel);
						}
						
						float imgX = gemsInitial.x + i * (CELL_W);
						float imgY = gemsInitial.y + j * (CELL_W);

						if (!sq.equals(Square.Type.Hole)) {
							dw = 0;
							Color imgColor = new Color(1, 1, 1, 1);
							if (_state == State.FinishGame) {
								imgY = Animation.easeInQuad(_animTime,
										gemsInitial.y + sq.origY
												* (CELL_W), sq.destY
												* (CELL_W), _animTotalInitTime);

							} else if (_state == State.FallingCell && sq.mustFall) {
								// Falling cells ease from their original column and row by destX
								// and destY cells over 0.2 s.
								imgY = Animation.easeOutQuad(_animTime,
										gemsInitial.y + sq.origY
												* (CELL_W), sq.destY
												* (CELL_W), _animTotalTime);

								imgX = Animation.easeOutQuad(_animTime,
										gemsInitial.x + sq.origX
												* (CELL_W), sq.destX
												* (CELL_W), _animTotalTime);
							} else if (_state == State.ChangingGems
									|| _state == State.ChangingGemsFail1
									|| _state == State.ChangingGemsFail2) {
								// The two swapped cells slide toward each other's places; a failed
								// swap uses the same slide in both halves.
								if (i == _selectedSquareFirst.x
										&& j == _selectedSquareFirst.y) {
									imgX = Animation.easeOutQuad(
											_animTime,
											gemsInitial.x + i
													* (CELL_W),
											(_selectedSquareSecond.x - _selectedSquareFirst.x)
													* (CELL_W),
											_animTotalTime);
									imgY = Animation.easeOutQuad(
											_animTime,
											gemsInitial.y + j
													* (CELL_W),
											(_selectedSquareSecond.y - _selectedSquareFirst.y)
													* (CELL_W),
											_animTotalTime);
								} else if (i == _selectedSquareSecond.x
										&& j == _selectedSquareSecond.y) {
									imgX = Animation.easeOutQuad(
											_animTime,
											gemsInitial.x + i
													* (CELL_W),
											(_selectedSquareFirst.x - _selectedSquareSecond.x)
													* (CELL_W),
											_animTotalTime);
									imgY = Animation.easeOutQuad(
											_animTime,
											gemsInitial.y + j
													* (CELL_W),
											(_selectedSquareFirst.y - _selectedSquareSecond.y)
													* (CELL_W),
											_animTotalTime);
								}
								
								
							} else if (_state == State.Wait
									|| _state == State.SelectedCell) {
								// Hint zoom: the image is moved back by dw on both axes and grown
								// by 2 * dw so it stays centred; a dw of 3 draws it 84 pixels wide
								// starting 3 pixels earlier.
								if (_animHintTime >= _animHintTotalTime) {
									if (_mHint != null
											&& _mHint.isMatched(new Coord(i, j))) {
										double dx = Math.round(Animation.easeInOutZoom(_animZoomHintTime, imgX, 6, _animTotalZoomHintTime));
										dw = (int)(dx - imgX);
										imgX = imgX - dw;
										imgY = imgY - dw;
										dw = dw * 2;
									}
								}

							}  
							else if (_state == State.RefreshBoard
									&& sq.nBlockLevel == 0) {
								// A refresh gathers every unblocked gem toward the grid centre,
								// 3.5 cells from the origin; RefreshBoardOut starts them there,
								// 3.5 * 78 = 273 pixels in, and spreads them back out.
								imgX = Animation.easeOutQuad(_animTime,
										gemsInitial.x + i
												* (CELL_W), (float)((3.5 - i)
												* (CELL_W)), _animTotalRefreshTime);
								imgY = Animation.easeOutQuad(_animTime,
										gemsInitial.y + j
												* (CELL_W), (3.5f - j)
												* (CELL_W), _animTotalRefreshTime);
							} else if (_state == State.RefreshBoardOut
									&& sq.nBlockLevel == 0) {
								imgX = Animation.easeOutQuad(_animTime,
										gemsInitial.x  + 273 , (float)((i - 3.5) * (CELL_W)),
										_animTotalRefreshTime);
								imgY = Animation.easeOutQuad(_animTime,
										gemsInitial.y  + 273, (j - 3.5f)
												* (CELL_W),
										_animTotalRefreshTime);
								
							}

							// A hit monster's drawn size changes by twice the shake curve; an idle
							// monster instead bobs by the current arShake entry without changing
							// size.
							if (_board.getSquare(i, j).isShake){
								
								double dx = Math.round(Animation.easeInOutZoom(sq.animMonster, 0, -4, _animMonsterTotalTime));
								
								imgX = imgX - dw;
								imgY = imgY - dw;
								
								dw = (int)dx * 2;

								
							}
							else 
								if (_board.isMonster(i,j)){
								dw = arShake[_animShakeIndex];
								imgY = imgY - dw;
								dw = 0;
							}
							

							batch.setColor(imgColor);
							
							if (img != null)
								batch.draw(img, imgX, imgY, CELL_W + dw,
									CELL_W + dw);
							// Tint goes back to white after each gem so later draws are not
							// tinted.
							batch.setColor(new Color(1, 1, 1, 1));
							
							if (sq.spMonster != null){
								sq.spMonster.setPosition((int)imgX, (int)imgY);
								
								sq.spMonster.render();
							}
							
							
							// The gift sprite is placed at the gem's drawn position and rendered
							// over it.
							if (sq.gift != Square.Gift.None) {
								sq.spGift.setPosition((int)imgX, (int)imgY);
								sq.spGift.render();
							}
							
							
							// Chain and ice layers are drawn over the gem and grow with it when
							// zoomed.
							if (sq.nCellLevel > 0){
								TextureRegion chainTexture  = _imgHash.get("chain" + sq.nCellLevel);
								batch.draw(chainTexture, imgX, imgY, CELL_W + dw,
										CELL_W + dw);
							}
							
							
							if (_board.isMonster(i, j))
							{
								batch.draw(_trBlood, imgX, imgY);
								// Health bar size from remaining blood in integer math: 3 gives
								// 59, 2 gives 39, 1 gives 19; the region's v2 and the bar's y
								// offset are both derived from this value.
								int bloodRate = _board.getSquare(i, j).remainBlood *  59/3;
								
								if(_board.getSquare(i, j).equals(Square.Type.monster4))
									bloodRate = _board.getSquare(i, j).remainBlood *  59/3;
								
								
								_trBlood1.setV2(_trBlood1.getV() - bloodRate / (float) _trBlood1.getTexture().getHeight());
								batch.draw(_trBlood1, imgX, imgY + 8 + 59 - bloodRate);
							}
							
							if (sq.nIceLevel > 0){
								TextureRegion iceTexture = _imgHash.get("ice" + sq.nIceLevel);
								batch.draw(iceTexture, imgX, imgY, CELL_W + dw,
										CELL_W + dw);
							}
							
						}

					}
				
				
				// Lightning for each pending special match: bolts run from the source centre to
				// each target, their starts spread over 0.8 - 0.3 = 0.5 s; with 11 cells each of
				// the 10 bolts starts 0.05 s after the previous one.
				if (_mmSpecial.size() > 0){
					for(Match m : _mmSpecial){
						int sizeMatch = m.size();
						
						double tUnit = (_animSpecialEffectTime - _animSpecialDurationTime) /(sizeMatch -1); 
						for (int i = 1 ; i < sizeMatch; i++){
							
							
							// Bolt angle from the cell offset, picked by quadrant; a target at +3
							// in x and +4 in y gives z = 5 and asin(4 / 5), about 53 degrees.
							double x = Math.abs(m.get(0).x - m.get(i).x);
							double y = Math.abs(m.get(0).y - m.get(i).y);
							
							
							double z = Math.sqrt(x*x + y*y);
							
							
							
							double angel = 0;
							
							if (m.get(i).x > m.get(0).x){
								if (m.get(i).y > m.get(0).y){
									angel = Math.toDegrees(Math.asin(y /z));
								}
								else {
									angel = 270 + Math.toDegrees(Math.asin(x /z));
								}
							}
							else	if (m.get(i).y > m.get(0).y){
									angel = 90 + Math.toDegrees(Math.asin(x /z));
								}
								else {
									angel = 180 + Math.toDegrees(Math.asin(y /z));
								}
										
							
							// A bolt appears once its start time is reached, is eased during its
							// first 0.1 s and is then drawn at full length z * 78.
							if (m._animTime >= (i -1) *tUnit ){
								double distance;
								if (m._animTime < (i -1) *tUnit + 0.1)
									distance = Animation.easeOutQuad(m._animTime - (i -1) *tUnit , 0, (float)(CELL_W * z), _animSpecialDurationTime);
								else 
									distance = z * CELL_W;
								
								// Origin (0, 0) makes the rotation pivot at the bolt's start; its
								// height is fixed at 28 pixels.
								batch.draw(_trElectric, gemsInitial.x + m.get(0).x*CELL_W+CELL_W/2, gemsInitial.y + m.get(0).y*CELL_W+CELL_W/2, 0,0, (float)distance, 28, 1, 1, (float)angel);
							}
							
						}
						
					}
				}
				
			}
			// Help overlay: the screen is blurred, then only the cells of the current help step
			// are drawn again on top, with their gems, the selector, the instruction box and, when
			// bDirection is set, the tap-to-continue prompt.
			if (_levelInfo.bDisplayHelp && 
					(_state == State.Wait || _state == State.SelectedCell  || _state == State.ChangingGems ) )
			{
				batch.draw(_blurBg, 0, 0,PikachuApp.VIRTUAL_WIDTH,PikachuApp.VIRTUAL_HEIGHT);
				
				Match mIcon = _levelInfo.lstHelp.get(_levelInfo.nHelpIndex);
				
				
				
				for (int i = 0; i < _board.col; i++)
					for (int j = 0; j < _board.row; j++) {
						if (mIcon.isMatched(new Coord(i, j)))
						{
							float imgX = gemsInitial.x + i * (CELL_W);
							float imgY = gemsInitial.y + j * (CELL_W);
							
							TextureRegion cellTexture = _imgHash.get("blank");
							batch.draw(cellTexture, imgX, imgY);
							
							if (checkHaveIcon(i - 1, j)){
								TextureRegion lineTexture = _imgHash.get("line_hor");
								batch.draw(lineTexture, imgX - 1, imgY);
								
							}
							
							if (checkHaveIcon(i, j - 1)){
								TextureRegion lineTexture = _imgHash.get("line_ver");
								batch.draw(lineTexture, imgX, imgY - 1);
							}
							
							
						}
						
					
					}
				
				if (_state == State.SelectedCell) {
					batch.draw(_imgSelector, (int)gemsInitial.x
							+ _selectedSquareFirst.x * (CELL_W), (int)gemsInitial.y
							+ _selectedSquareFirst.y * (CELL_W));
				}
				
				for (int i = 0; i < _board.col; i++)
					for (int j = 0; j < _board.row; j++) {
						if (mIcon.isMatched(new Coord(i, j))){
							Square sq = _board.getSquare(i, j);
							TextureRegion img = _imgHash.get(_board.getSquare(i, j).getStringType());
							float imgX = gemsInitial.x + i * (CELL_W);
							float imgY = gemsInitial.y + j * (CELL_W);
		
							if (!sq.equals(Square.Type.Hole)) {
								int dw = 0;
								Color imgColor = new Color(1, 1, 1, 1);
								
								
	
								if (_state == State.ChangingGems) {
									if (i == _selectedSquareFirst.x
											&& j == _selectedSquareFirst.y) {
										imgX = Animation.easeOutQuad(
												_animTime,
												gemsInitial.x + i
														* (CELL_W),
												(_selectedSquareSecond.x - _selectedSquareFirst.x)
														* (CELL_W),
												_animTotalTime);
										imgY = Animation.easeOutQuad(
												_animTime,
												gemsInitial.y + j
														* (CELL_W),
												(_selectedSquareSecond.y - _selectedSquareFirst.y)
														* (CELL_W),
												_animTotalTime);
									} else if (i == _selectedSquareSecond.x
											&& j == _selectedSquareSecond.y) {
										imgX = Animation.easeOutQuad(
												_animTime,
												gemsInitial.x + i
														* (CELL_W),
												(_selectedSquareFirst.x - _selectedSquareSecond.x)
														* (CELL_W),
												_animTotalTime);
										imgY = Animation.easeOutQuad(
												_animTime,
												gemsInitial.y + j
														* (CELL_W),
												(_selectedSquareFirst.y - _selectedSquareSecond.y)
														* (CELL_W),
												_animTotalTime);
									}
								}  
								else if ( _mHint != null
											&& _mHint.isMatched(new Coord(i, j))) {
										double dx = Math.round(Animation.easeInOutZoom(_animZoomHintTime, imgX, 6, _animTotalZoomHintTime));
										dw = (int)(dx - imgX);
										imgX = imgX - dw;
										imgY = imgY - dw;
										dw = dw * 2;
								}
								
								batch.setColor(imgColor);
								
								if (img != null)
									batch.draw(img, imgX, imgY, CELL_W + dw,
										CELL_W + dw);
								
								batch.setColor(new Color(1, 1, 1, 1));
								
								if (sq.spMonster != null){
									sq.spMonster.setPosition((int)imgX, (int)imgY);
									
									sq.spMonster.render();
								}
								
								
								if (sq.gift != Square.Gift.None) {
									sq.spGift.setPosition((int)imgX, (int)imgY);
								}
								
								
								if (sq.nCellLevel > 0){
									TextureRegion chainTexture  = _imgHash.get("chain" + sq.nCellLevel);
									batch.draw(chainTexture, imgX, imgY, CELL_W + dw,
											CELL_W + dw);
								}
								
								
								if (_board.isMonster(i, j))
								{
									batch.draw(_trBlood, imgX, imgY);
									int bloodRate = sq.remainBlood *  51/3;
									
									if(_board.getSquare(i, j).equals(Square.Type.monster4))
										bloodRate = sq.remainBlood *  51/3;
									
									_trBlood1.setV2(_trBlood1.getV() - bloodRate / (float) _trBlood1.getTexture().getHeight());
									batch.draw(_trBlood1, imgX + 1 , imgY + 8 + 51+ 1 - bloodRate);
								}
								
							}
						}
						
					}
	
				
				// Box position and instruction text come from the level's help lists at the same
				// nHelpIndex as the help match.
				Coord helpPos = _levelInfo.lstPos.get(_levelInfo.nHelpIndex);
				batch.draw(_trHelpBg, helpPos.x, helpPos.y);
				
				// The font's scale is set for the box and put back to 1 below so other text drawn
				// with it is unaffected.
				_fntMission.getData().setScale(0.9f);
				
				
				ArrayList<String> lstInstruction = _levelInfo.lstInstruction.get(_levelInfo.nHelpIndex);
				 
				// The box shows one or two lines; entries past the second are not drawn.
				if (lstInstruction.size() == 1)
					_fntMission.draw(batch, lstInstruction.get(0) ,helpPos.x +23, helpPos.y +50);
				else 
				{
					_fntMission.draw(batch, lstInstruction.get(0) ,helpPos.x +23, helpPos.y +34  );
					_fntMission.draw(batch, lstInstruction.get(1), helpPos.x +23 , helpPos.y +69);

				}
					
				
				_fntMission.getData().setScale(1);
				
				
				
				if (_levelInfo.bDirection)
					batch.draw(_trTapContinue, 203, 710);
				
			}
			int numParticles = _effects.size();
			
			batch.setColor(new Color(1, 1, 1, 1));
			for (int i = 0; i < numParticles; i++) {
				_effects.get(i).draw(batch);
			}
			int numScores = _floatingScores.size();
			for (int i = 0; i < numScores; i++) {
				_floatingScores.get(i).draw();
			}

				
			
			int numSprites = _lstEffects.size();
			for (int i = 0; i < numSprites; i++) {
				_lstEffects.get(i).render();
			}
			
			
			

			// Only the dialog matching the state is drawn; a null dialog draws nothing.
			if (_state == State.FinishGame && _winGameDlg != null) {
				_winGameDlg.render();
			} else if (_state == State.GameOver && _gameOverDlg != null) {
				_gameOverDlg.render();
			}
			else if (_state == State.PauseGame && _pauseGameDlg != null){
				_pauseGameDlg.render();
			}
			else if (_state == State.Mission && _missionDlg != null){
				_missionDlg.render(batch);
			}
			
			// The cast sprite is drawn last, over dialogs and effects.
			if (_bWitchPoint)
				_isWitchPoint.render();
		} 
		else
			batch.draw(_imgBackground, 0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);

	}

	/**
	 * The back key opens the pause dialog unless the mission dialog is up; returning false leaves
	 * the event unconsumed.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK) {
			if (_state != State.Mission)
				pauseGame();
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	/**
	 * Handles only the primary button. A touch goes to the first match in this order: the dialog
	 * of the current state, the help overlay's tap-to-continue, the pause button, then the board.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {

		if (button == 0) {
			_mousePos.x = screenX;
			_mousePos.y = screenY;
			_parent.unproject(_mousePos);
			_isClicking = true;			
			
			
			if (_state == State.FinishGame && _winGameDlg != null) {
				_winGameDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
			} else if (_state == State.GameOver && _gameOverDlg != null) {
				_gameOverDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
			}
			else if (_state == State.PauseGame && _pauseGameDlg != null){
				_pauseGameDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
			} 
			else if (_state == State.Mission ){
				_missionDlg.touchDown((int)_mousePos.x, (int)_mousePos.y);
			}
			else if (_levelInfo.bDisplayHelp && _levelInfo.bDirection) {
				// Tap-to-continue moves to the next help step; past the last one the overlay
				// closes, otherwise every cell of the new step becomes allowed.
				_levelInfo.nHelpIndex++;
				if (_levelInfo.nHelpIndex >= _levelInfo.lstHelp.size()) {
					_levelInfo.bDisplayHelp = false;
				}
				else {
					_mHint.clear();
					Match mIcon = _levelInfo.lstHelp.get(_levelInfo.nHelpIndex);
					_mHint = new Match();
					if (mIcon.size() > 0)
						_mHint.addAll(mIcon.subList(0, mIcon.size()));
				}
			} 
			else if (_btnPause.isClicked((int) _mousePos.x, (int) _mousePos.y)  && !_levelInfo.bDisplayHelp) {
				pauseGame();
				
				playEffectSound(SoundType.Select);

			} else {
				// Board taps: in Wait a selectable cell becomes the first selection and the press
				// point is kept for swipe detection; in SelectedCell a second tap tries the swap.
				if (overGem((int) _mousePos.x, (int) _mousePos.y)) {

					if (_state == State.Wait) {
										

						Coord coord = getCoord((int) _mousePos.x,
								(int) _mousePos.y);
						if ( coord.x >= 0 && coord.x < _board.col && coord.y >= 0 && coord.y < _board.row) {

							// During help only cells of the current hint can be picked; the select
							// sound plays for any such tap even when the cell cannot be selected.
							if (!_levelInfo.bDisplayHelp || _mHint.isMatched(coord)) {
								if (_board.checkAllowSelect2(coord.x, coord.y)) {
																	
									_state = State.SelectedCell;
									_selectedSquareFirst.x = coord.x;
									_selectedSquareFirst.y = coord.y;
									
									_preMouse.x = (int)_mousePos.x;
									_preMouse.y = (int)_mousePos.y;
									
									
								}
								
								playEffectSound(SoundType.Select);
							}
						}
					} else if (_state == State.SelectedCell) {
						
						// A second tap that does not start a swap cancels the selection.
						if (!checkClickedSquare((int) _mousePos.x,
								(int) _mousePos.y)) {
							_selectedSquareFirst.x = _selectedSquareFirst.y = -1;
							_state = State.Wait;
						}

					}
					
					// Any tap over the board restarts the idle hint timer.
					_animHintTime = 0;
				}
			}
		}
		return false;
	}

	/**
	 * Drags only reach the mission and win dialogs.
	 */
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		_mousePos.x = screenX;
		_mousePos.y = screenY;
		_parent.unproject(_mousePos);
		
		if (_state == State.Mission){
			_missionDlg.touchDragged((int)_mousePos.x, (int)_mousePos.y);
		}
		else if (_state == State.FinishGame){
			_winGameDlg.touchDragged((int)_mousePos.x, (int)_mousePos.y);
		}
		
		return false;
	}


	/**
	 * A release after a selection is read as a swipe: a move of 50 or more units in x or y picks
	 * the neighbour in that direction and tries the swap. Mission and win dialogs get the release
	 * otherwise.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (button == 0) {
			_isClicking = false;
			_mousePos.x = screenX;
			_mousePos.y = screenY;
			_parent.unproject(_mousePos);
			
			if (_state == State.SelectedCell)
			{
				
				double diffx = (_mousePos.x - _preMouse.x);
				double diffy = (_mousePos.y - _preMouse.y);
				
				// swipe of at least 50 units selects the neighbour in the swipe direction
				if ( Math.abs(diffx) >=  50 || Math.abs(diffy) >= 50 ){
					// Angle in degrees brought into 0 to 360: (60, 0) gives 360 and picks x + 1,
					// (0, 60) gives 90 and picks y + 1, (-60, 0) gives 180 and picks x - 1, and
					// (0, -60) gives -90, then 270, and picks y - 1.
					double rad = Math.atan2(diffy , diffx);
					
					int angle =  (int) ((180 * rad ) / Math.PI);
					if (angle < 360) angle = 360 +angle;
					if (angle > 360) angle = angle - 360;
					if (!(angle > 315 || angle < 45)) {
					
						if (angle >= 45 && angle <= 135)
						{
							_selectedSquareSecond.x = _selectedSquareFirst.x;
							_selectedSquareSecond.y = _selectedSquareFirst.y + 1;
						}
						else if (angle > 135 && angle < 225){
							_selectedSquareSecond.x = _selectedSquareFirst.x - 1;
							_selectedSquareSecond.y = _selectedSquareFirst.y;
						}
						else
						{
							_selectedSquareSecond.x = _selectedSquareFirst.x;
							_selectedSquareSecond.y = _selectedSquareFirst.y - 1;
						}
					}
					else {
						_selectedSquareSecond.x = _selectedSquareFirst.x+ 1;
						_selectedSquareSecond.y = _selectedSquareFirst.y;
					}
						
					// The neighbour is passed as its cell's top-left pixel, which getCoord maps
					// back to the same cell; a neighbour off the board, such as x = -1, is
					// rejected there and the selection stays.
					checkClickedSquare((int)gemsInitial.x + _selectedSquareSecond.x * CELL_W, (int)gemsInitial.y + _selectedSquareSecond.y * CELL_W);

					
				}

			}
			
			
			else if (_state == State.Mission){
				_missionDlg.touchUp((int)_mousePos.x, (int)_mousePos.y);
			}
			else if (_state == State.FinishGame){
				_winGameDlg.touchUp((int)_mousePos.x, (int)_mousePos.y);
			}
			
		}
		return false;
	}

	// ////////////////////////////
	// Methods
	// ////////////////////////////

	public void initGame() {
		// Timing defaults in seconds: 0.2 per step, 0.8 before a special's targets go, 0.3 per
		// bolt, 0.7 per refresh half, 1 for the intro and 5 of idle before a hint.
		_animTime = 0;
		_animTotalTime = 0.2;
		
		_animSpecialEffectTime = 0.8f;
		_animSpecialDurationTime = 0.3f;
		
		_animTotalRefreshTime = 0.7f;
		_animHintTime = 0;
		_animTotalInitTime = 1f;
		_animHintTotalTime = 5;

		_multiplier = 0;

		
	}

	/**
	 * Strict bounds: a point exactly on the board's left or top edge is not over a gem. touchDown
	 * checks this before getCoord, whose integer division would round points just left of or above
	 * the board to column or row 0.
	 */
	private boolean overGem(int mX, int mY) {
		return mX > gemsInitial.x && mX < gemsInitial.x + _board.col * (CELL_W)
				&& mY > gemsInitial.y && mY < gemsInitial.y +(CELL_W) * _board.row;
	}

	/**
	 * Cell under a point by integer division: with the origin at (8, 105), the point (250, 300)
	 * gives (242 / 78, 195 / 78) = (3, 2).
	 */
	private Coord getCoord(int mX, int mY) {
									
		return new Coord( ((mX - (int)gemsInitial.x) / (CELL_W)),
				((mY - (int)gemsInitial.y) / (CELL_W)));
	}

	/**
	 * Queues a special gem's strike: the source is element 0 of a new match in _mmSpecial, its
	 * targets are added here, and update() deletes them after the wait. coord is the swapped
	 * partner, or (-1, -1) when the special is set off by an effect or the auto run.
	 */
	private int deleteSpecialCell(Coord cSpecial, Coord coord) {
		int extraPoint = 0;
		Match m = new Match();
		m.add(cSpecial);
		_mmSpecial.add(m);
		
		
		Square.Type selectedType = Square.Type.sqEmpty;
		// Without a partner the most common normal type is targeted; ties go to the lowest index,
		// so counts of 5, 9, 9 for the first three types pick index 1, passed as 2 to numToType.
		// With no normal gem, selectedType stays sqEmpty.
		if (coord.x == -1) {

			int[] statisticCell = new int[6];
			for (int x = 0; x < _board.col; x++)
				for (int y = 0; y < _board.row; y++) {
					switch (_board.getSquare(x, y).getType()) {
					case Type1:
						statisticCell[0]++;
						break;
					case Type2:
						statisticCell[1]++;
						break;
					case Type3:
						statisticCell[2]++;
						break;
					case Type4:
						statisticCell[3]++;
						break;
					case Type5:
						statisticCell[4]++;
						break;
					case Type6:
						statisticCell[5]++;
						break;
					}
				}

			int maxIndex = 0;
			for (int i = 1; i < 6; i++) {
				if (statisticCell[i] > statisticCell[maxIndex]) {
					maxIndex = i;
				}
			}

			if (statisticCell[maxIndex] > 0)
				selectedType = Square.numToType(maxIndex + 1);

		} else {
			selectedType = _board.getSquare(coord.x, coord.y).getType();
			
			// Two specials swapped together: one match from each special to every normal cell
			// other than the two, and the method returns without adding type targets.
			if (selectedType == Square.Type.icon_special) {				
				
				Match m1 = new Match();
				Match m2 = new Match();
				_mmSpecial.add(m1);
				_mmSpecial.add(m2);
				
				m1.add(cSpecial);
				m2.add(new Coord(coord));
				
				for (int x = 0; x < _board.col; x++)
					for (int y = 0; y < _board.row; y++) {
						if (Board.isNormalCell(_board.getSquare(x, y).getType())
								&& !(x == cSpecial.x && y == cSpecial.y)
								&& !(x == coord.x && y == coord.y) ){
							Coord c = new Coord(x, y);
							m1.add(c);
							
							m2.add(c);
						}
					}
				

				return extraPoint;
			}
			else
			if (_board.getSquare(coord.x, coord.y).nLevel >= 2) {
				// Special swapped with an upgraded gem: every plain gem of the partner's type is
				// upgraded first, to level 4 if the partner is level 4, else to 2 or 3 at random,
				// so deleting them later fires their effects.
				for (int x = 0; x < _board.col; x++)
					for (int y = 0; y < _board.row; y++) {
						if (_board.getSquare(x, y).equals(selectedType)
								&& _board.getSquare(x, y).nLevel == 1) {
							if (_board.getSquare(coord.x, coord.y).nLevel == 4){
								_board.getSquare(x, y).nLevel = 4;
							}
							else
								_board.getSquare(x, y).nLevel = MathUtils
									.random(2, 3);
							
							_parent.increaseAchiveMagicJewels();

							ParticleEffect effect = new ParticleEffect(_efFade);
							effect.setPosition((int)(gemsInitial.x + x*CELL_W + CELL_W/2), (int)(gemsInitial.y + y*CELL_W + CELL_W/2));
							effect.start();
							_effects.add(effect);
							
						}
					}
			}
		}

		// Every cell of the chosen type becomes a target, the partner included when there is one.
		for (int x = 0; x < _board.col; x++)
			for (int y = 0; y < _board.row; y++) {
				if (_board.getSquare(x, y).equals(selectedType)) {
					m.add(new Coord(x, y));
				}
			}
		
		
		 	
		return extraPoint;
	}

	/**
	 * Starts horizontal lightning from the target, toward higher columns unless it is in the last
	 * column and toward lower ones unless in the first; the sound plays in every case.
	 */
	private void createThunderH(Coord _target) {
		Coord target = new Coord(_target);
		
		if (target.x < _board.col - 1) {
			ThunderAnim thunder = new ThunderAnim(_parent, this, _atBreak,
					"new_thunder", target, ThunderAnim.Direction.Right, 0.1f,_board.col, _board.row);
			_lstEffects.add(thunder);
			
		}
		
		if (target.x > 0) {
			ThunderAnim thunder = new ThunderAnim(_parent, this, _atBreak,
					"new_thunder", target, ThunderAnim.Direction.Left, 0.1f, _board.col, _board.row);
			_lstEffects.add(thunder);

		}
		playEffectSound(SoundType.Thunder);
	}

	/**
	 * Vertical version: toward higher rows unless the target is in the last row, toward lower rows
	 * unless in row 0.
	 */
	private void createThunderV(Coord _target) {
		Coord target = new Coord(_target);
		
		if (target.y < _board.row - 1) {
			ThunderAnim thunder = new ThunderAnim(_parent, this, _atBreak,
					"new_thunder", target, ThunderAnim.Direction.Bottom, 0.1f, _board.col, _board.row);
			_lstEffects.add(thunder);

		}
		
		if (target.y > 0) {
			ThunderAnim thunder = new ThunderAnim(_parent, this, _atBreak,
					"new_thunder", target, ThunderAnim.Direction.Top, 0.1f, _board.col, _board.row);
			_lstEffects.add(thunder);

		}
		
		playEffectSound(SoundType.Thunder);
	}

	/**
	 * Queues a normal explosion animation on a copy of the target.
	 */
	private void createBoom(Coord _target) {
		Coord target = new Coord(_target);
		
		BoomAnim boom = new BoomAnim(_parent, this, _atSprite, "boom", target, _board.col, _board.row, false);
		_lstEffects.add(boom);
		
		
		playEffectSound(SoundType.Explostion);

	}
	
	
	/**
	 * Same with the big-explosion flag set; the explosion sound is played twice.
	 */
	private void createBigBoom(Coord _target) {
		Coord target = new Coord(_target);
		
		BoomAnim boom = new BoomAnim(_parent, this, _atSprite, "boom", target, _board.col, _board.row, true);
		_lstEffects.add(boom);
		
		
		playEffectSound(SoundType.Explostion);
		playEffectSound(SoundType.Explostion);

	}

	/**
	 * Scores every match in _groupedSquares and deletes their cells. A two-cell match is a swap of
	 * two specials; longer matches may turn one cell into a new special. Needs _groupedSquares set
	 * and the swapped cells still selected.
	 */
	private void createFloatingScores() {
		int numMatches = _groupedSquares.size();
		
		
		// Raised once per resolution, before any award: the first resolution of a move pays x1, a
		// cascade x2, and so on.
		_multiplier++;
		
		for (int i = 0; i < numMatches; i++) {
			Match match = _groupedSquares.get(i);

			
			int matchSize = match.size();
			
			int point = 50;
			
			// A two-cell match is the swapped pair itself, so the combo depends on what the two
			// swapped cells are.
			if (matchSize == 2){
				Square.Type tFirst = _board.getSquare(_selectedSquareFirst.x, _selectedSquareFirst.y).getType();
				
				Square.Type tSecond = _board.getSquare(_selectedSquareSecond.x, _selectedSquareSecond.y).getType();
				
				
				// An icon_special in the pair strikes with the other cell as its partner.
				if (tFirst == Square.Type.icon_special || tSecond == Square.Type.icon_special){
					
					if (tFirst == Square.Type.icon_special)
						deleteSpecialCell(new Coord(_selectedSquareFirst),_selectedSquareSecond);
					else 
						deleteSpecialCell(new Coord(_selectedSquareSecond),_selectedSquareFirst);
					
					
				}
				else {

					
					int nLevel1  = _board.getSquare(_selectedSquareFirst.x,_selectedSquareFirst.y).nLevel;
					
					int nLevel2  = _board.getSquare(_selectedSquareSecond.x,_selectedSquareSecond.y).nLevel;
					
					
					// Two level-4 gems make a big explosion; one level-4 gem adds both lightning
					// lines to a normal explosion; otherwise both lines fire. Each combo pays 400
					// times the multiplier.
					if (nLevel1 == 4 || nLevel2 == 4){
						if (nLevel1  == 4 && nLevel2 == 4){
							// The font is read while the cell still has its type, before it is
							// deleted.
							BitmapFont tmpFont = getTypeFont(_selectedSquareSecond);
							deleteOneCell(_selectedSquareSecond,false);
							deleteOneCell(_selectedSquareFirst,false);
							
							createBigBoom(_selectedSquareSecond);
							
							_floatingScores.add(new FloatingScore(_parent,
									tmpFont, (_multiplier * 400) + "",
									(int) gemsInitial.x + _selectedSquareSecond.x
											* (CELL_W) + (CELL_W) / 2,
									(int) gemsInitial.y + _selectedSquareSecond.y
											* (CELL_W) + (CELL_W) / 2));
							
							_points += _multiplier * 400;
							

							nScoreInOne += _multiplier * 400;
						}
						else
						{
							BitmapFont tmpFont = getTypeFont(_selectedSquareSecond);
							
							createBoom(_selectedSquareSecond);
							createThunderH(_selectedSquareSecond);
							createThunderV(_selectedSquareSecond);
							
							deleteOneCell(_selectedSquareFirst,false);
							deleteOneCell(_selectedSquareSecond,false);

							
							_floatingScores.add(new FloatingScore(_parent,
									tmpFont, (_multiplier * 400) + "",
									(int) gemsInitial.x + _selectedSquareSecond.x
											* (CELL_W) + (CELL_W) / 2,
									(int) gemsInitial.y + _selectedSquareSecond.y
											* (CELL_W) + (CELL_W) / 2));
							
							_points += _multiplier * 400;
							

							nScoreInOne += _multiplier * 400;
						}
					}
					else
					{
						BitmapFont tmpFont = getTypeFont(_selectedSquareSecond);
					
						
						createThunderH(_selectedSquareSecond);
						createThunderV(_selectedSquareSecond);

						deleteOneCell(_selectedSquareSecond,false);
						deleteOneCell(_selectedSquareFirst,false);
						
						_floatingScores.add(new FloatingScore(_parent,
								tmpFont, (_multiplier * 400) + "",
								(int) gemsInitial.x + _selectedSquareSecond.x
										* (CELL_W) + (CELL_W) / 2,
								(int) gemsInitial.y + _selectedSquareSecond.y
										* (CELL_W) + (CELL_W) / 2));
						
						_points += _multiplier * 400;
						

						nScoreInOne += _multiplier * 400;
					}
					
					
				}
				
			}
			
			else {
				
				// Longer match: in a match of 4 or more, the first cell that is one of the swapped
				// cells, has just fallen, or belongs to a move with no selection becomes the new
				// special.
				boolean isApply = true;
				int specialIndex = -1;

				BitmapFont tmpFont = getTypeFont(match.get(0));
				for (int j = 0; j < matchSize; j++) {

					if (matchSize >= 4
							&& isApply
							&& (match.get(j).equals(_selectedSquareFirst)
									|| match.get(j).equals(
											_selectedSquareSecond)
									|| _board.getSquare(match.get(j).x,
											match.get(j).y).mustFall || _selectedSquareFirst.x ==  -1)) {
				
						// The cell's old level is kept so an effect it already carried still fires
						// below.
						int curLevel = _board.getSquare(match.get(j).x,
								match.get(j).y).nLevel;
						
						
						// 5 or more in a line makes an icon_special worth 200; 5 or more in
						// another shape makes level 4 worth 150 + 50 per cell over 4, so 6 cells
						// give 250; 4 cells make level 2 after a swap along a row and level 3
						// otherwise, cascades included, worth 100.
						if (matchSize >= 5) {
							if (match.isLine()) {
								_board.getSquare(match.get(j).x,
										match.get(j).y).setType(Square.Type.icon_special);										
								point = 200;								
							} else {
								_board.getSquare(match.get(j).x,
										match.get(j).y).nLevel = 4;
								point = 150 + (matchSize - 4) * 50;
								_parent.increaseAchiveMagicJewels();
							}
						} else {
							if (_selectedSquareFirst.y == _selectedSquareSecond.y && _selectedSquareFirst.y != -1)
								_board.getSquare(match.get(j).x, match.get(j).y).nLevel = 2;
							else 
								_board.getSquare(match.get(j).x, match.get(j).y).nLevel = 3;
							
							point = 100;
							_parent.increaseAchiveMagicJewels();
						}
						
						specialIndex = j;
						
						// If the chosen cell already was special its effect fires and it is
						// deleted; otherwise it stays as the new special and only its layers and
						// neighbours are hit.
						if (curLevel > 1) {
							if (curLevel == 2) {
								createThunderH(match.get(j));						
							} else if (curLevel == 3) {
								createThunderV(match.get(j));
							} else if (curLevel == 4) {
								createBoom(match.get(j));
							}	
							deleteOneCell(match.get(j),false);
							
						} else {
							deleteCellType(match.get(j).x, match.get(j).y);
							deleteUpperType(match.get(j).x, match.get(j).y);
							
							decreaseIce(match.get(j));
						}
						
						
						
						isApply = false;
					} else {

						// Other cells: an upgraded gem fires its effect and pays 200 times the
						// multiplier before it is deleted.
						if (_board.getSquare(match.get(j).x, match.get(j).y).nLevel > 1) {
							if (_board.getSquare(match.get(j).x, match.get(j).y).nLevel == 2) {
								createThunderH(match.get(j));
							} else if (_board.getSquare(match.get(j).x, match.get(j).y).nLevel == 3) {
								createThunderV(match.get(j));
							} else if (_board.getSquare(match.get(j).x, match.get(j).y).nLevel == 4) {
								createBoom(match.get(j));
							}
																		
							_floatingScores.add(new FloatingScore(_parent,
									tmpFont, (_multiplier * 200) + "",
									(int) gemsInitial.x + match.get(j).x
											* (CELL_W) + (CELL_W) / 2,
									(int) gemsInitial.y + match.get(j).y
											* (CELL_W) + (CELL_W) / 2));
							
							_points += _multiplier * 200;
							

							nScoreInOne += _multiplier * 200;
						}
						
						deleteOneCell(match.get(j),false);
						
												
					}

				}

				// The match total is shown on the new special, or on the middle cell: index 1 of a
				// three-match.
				if (specialIndex == -1)
					specialIndex = match.size() / 2;
				
				
				// A three-match pays 50 times the multiplier here, on top of any per-cell awards
				// above.
				_floatingScores.add(new FloatingScore(_parent, tmpFont, (_multiplier * point)
						+ "", (int) gemsInitial.x + match.get(specialIndex).x
						* (CELL_W) + (CELL_W) / 2, (int) gemsInitial.y
						+ match.get(specialIndex).y * (CELL_W) + (CELL_W) / 2));

				_points += _multiplier * point;
				

				nScoreInOne += _multiplier * point;
				
				
			}
			
			_animHeart = 0;

			
		}
	}


	/**
	 * Tries to swap the selected cell with the cell under (mX, mY). It needs a selectable
	 * neighbour at distance 1 and, during help, a hint cell. A swap that makes a match starts
	 * ChangingGems and spends a move; one that does not starts ChangingGemsFail1 without spending
	 * one. Returns true when either animation starts.
	 */
	private boolean checkClickedSquare(int mX, int mY) {
		// _selectedSquareSecond is replaced with a new Coord here, not updated in place.
		_selectedSquareSecond = getCoord(mX, mY);

		boolean result = false;


		if (_selectedSquareSecond.x >= 0 && _selectedSquareSecond.x < _board.col
				&& _selectedSquareSecond.y >= 0
				&& _selectedSquareSecond.y < _board.row ) {
			
			if (_board.checkAllowSelect2(_selectedSquareSecond.x,
					_selectedSquareSecond.y)) {
			
				// Manhattan distance: (3, 2) to (3, 3) is 1 and accepted; (3, 2) to (4, 3) is 2
				// and rejected.
				int distance = Math.abs(_selectedSquareFirst.x
						- _selectedSquareSecond.x)
						+ Math.abs(_selectedSquareFirst.y
								- _selectedSquareSecond.y);

				if (distance == 1) {
					if (!_levelInfo.bDisplayHelp || _mHint.isMatched(_selectedSquareSecond)) {
						
						
						// The test runs on a copy so the real board keeps its layout during the
						// slide; update() applies the swap once it ends.
						Board temporal = new Board(_board);
						temporal.swap(_selectedSquareFirst.x,
								_selectedSquareFirst.y, _selectedSquareSecond.x,
								_selectedSquareSecond.y);
						_groupedSquares = temporal.check(_selectedSquareFirst,
								_selectedSquareSecond);
						if (!_groupedSquares.isEmpty()) {
							_multiplier = 0;
							nScoreInOne = 0;
							_state = State.ChangingGems;							

							_remainMoves--;

							result = true;
						} else {
							_state = State.ChangingGemsFail1;
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Picks the first available solution as the hint, or null when there is none; render checks
	 * for null.
	 */
	private void showHint() {
		
		MultipleMatch mm = _board.solutions();
		
		if (!mm.isEmpty())
			_mHint = mm.get(0);
		else
			_mHint = null;
		
	}

	

	/**
	 * Plays the sound for type unless effects are switched off in the preferences.
	 */
	private void playEffectSound(SoundType type) {
		
		if (!_playSoundEffect)
			return;
		
		switch (type) {
		case Select:
			_sfSelect.play();
			break;
		case Fall:
			_sfFall.play();
			break;
		case Match:
			_sfMatch1.play();
			break;
		case MatchSpecial:
			_sfMatch2.play();
			break;
			case Explostion:
				_sfExplosion.play();
				break;
			case Thunder:
				_sfThunder.play();
				break;
			case LowerTime:
				// LowerTime loops until stopped, so the flag records that it is running and
				// checkNeedToPlayLowerTime does not start it again.
				_sfLowerTime.loop();
				_isPlayLowerTime = true;
				break;
			case Special:
				_sfSpecial.play();
				break;
			case Complete:
				_sfComplete.play();
				break;
			case Coin:
				_sfCoin.play();
				break;
			case Screaming:
				_sfScreaming.play();
				break;
			case LetGo:
				_sfLetGo.play();
				break;
			case Die:
				_sfDie.play();
				break;
			case MonsterEffect:
				_sfMonsterEffect.play();
				break;
		}
	}

	/**
	 * Starts or stops the mode's song: Kill levels use _song1, others _song. Starting needs the
	 * music preference and skips a song already playing; stopping ignores the preference.
	 */
	private void playBackgroundSoud(boolean isPlay)
	{
		if (_isPlaySong  && isPlay)
		{
			if (_levelInfo.mode == LevelInfo.TargetMode.Kill)
			{

			
				if (!_song1.isPlaying()) {
					_song1.setLooping(true);
					_song1.play();
				}
			}
			else
			{
	
				if (!_song.isPlaying()) {
					_song.setLooping(true);
					_song.play();
				}
			}
			
			
		}
		else if(!isPlay)
		{
			if (_levelInfo.mode == LevelInfo.TargetMode.Kill)
			{
		
				if (_song1.isPlaying()) {
					_song1.stop();
				}
			}
			else
			{

				if (_song.isPlaying()) {
					_song.stop();
				}
			}
			
			
		}
	}
	 
	/**
	 * Leaves the pause: preferences are read again, music and the warning loop restart as needed,
	 * and the state saved by pauseGame comes back.
	 */
	public void resumeGame() {
		_isPlaySong = prefs.getBoolean("Music", true);
		_playSoundEffect = prefs.getBoolean("Effect", true);
		
		playBackgroundSoud(true);
		
		// The warning loop restarts only while time is above 0 and under 10 s.
		if (_useTime && _remainingTime > 0 && _remainingTime < LOWER_TIME)
			playEffectSound(SoundType.LowerTime);

		_state = _oldState;
	}
	
	
	/**
	 * Opens the pause: the dialog is built once and reused, music and the warning loop stop, and
	 * the current state is saved for resumeGame.
	 */
	private void pauseGame(){
		if (_pauseGameDlg == null){
			_pauseGameDlg = new PauseGameDlg(_parent,this,_levelInfo.level);
		}
		
		playBackgroundSoud(false);
		_sfLowerTime.stop();
		
		// A second pause while paused keeps the state that resume returns to.
		if (_state != State.PauseGame)
			_oldState = _state;
		_state = State.PauseGame;
		
		_parent.showAdv();
	}
	

	
	/**
	 * Starts the level saved as CurrentLevel, default 1: clears per-level counters and sprite
	 * effects, picks the background by target mode, generates the board, sets the clock or move
	 * limit and restarts music. It plays and stops sounds, so they must already be assigned.
	 */
	public void resetGame() {
		
		_isAutoEffect = false;
		
		_multiplier = 0;
	    nScoreInOne = 0;
		_lstEffects.clear();
		_nMaxMonsterItem = 0;
		_bWitchPoint = false;

		bDisplayFinish = false;
		
		// Preferences
		prefs = Gdx.app.getPreferences("Settings");

		int level = prefs.getInteger("CurrentLevel", 1);
		
		_animAutoMove = 0.2f;

		_useTime = false;
		
		_levelInfo.Load(_parent, level);

		// Background by target mode; Kill and any other mode use play_bg5.
		String strBackground;
		if (_levelInfo.mode == LevelInfo.TargetMode.Score)
			strBackground = "backgrounds/play_bg1.jpg";
		else if (_levelInfo.mode == LevelInfo.TargetMode.Block)
			strBackground = "backgrounds/play_bg3.jpg";
		else if (_levelInfo.mode == LevelInfo.TargetMode.CellType)
			strBackground = "backgrounds/play_bg4.jpg";
		else if (_levelInfo.mode == LevelInfo.TargetMode.Fall)
			strBackground = "backgrounds/play_bg2.jpg";
		else strBackground = "backgrounds/play_bg5.jpg";
		
		_imgBackground = loadTexture(_parent.getAssetManager(),
				strBackground);
		_imgBackground.setRegion(0, 0, 512, 768);
		_imgBackground.flip(false, true);

		// -1 marks each star as not yet earned.
		_animStar3 = -1;
		_animStar2 = -1;
		_animStar1 = -1;
		
		_animArrowTime = 0;

		_points = 0;
		_drawPoint = 0;
		_animTime = 0;
		
		_animShakeTime = 0;

		_board.generate(_levelInfo);

		_parent.hideAdv();
		// A level with nTime above 0 is timed, and its clock starts at nTime seconds.
		if (_levelInfo.nTime > 0)
			_useTime = true;
		
		_remainingTime = _levelInfo.nTime;
		
		_remainMoves = _levelInfo.nMove;

		
		// While Loading, update() opens the mission dialog after assignResources, so it is opened
		// here only on a restart.
		if (_state != State.Loading)
			displayMissionDlg();
		
		_isPlaySong = prefs.getBoolean("Music", true);
		
		playBackgroundSoud(true);

		_isPlayLowerTime = false;
		_sfLowerTime.stop();

		_playSoundEffect = prefs.getBoolean("Effect", true);

		_isFinish = false;

		// Help levels start with every cell of the first help step allowed, copied into a new
		// hint.
		if (_levelInfo.bDisplayHelp)
		{
			Match mHelp = _levelInfo.lstHelp.get(_levelInfo.nHelpIndex); 
			_mHint = new Match();
			if (mHelp.size() > 0)
				_mHint.addAll(mHelp.subList(0, mHelp.size()));
		}
		
		
	}

	/**
	 * Starts the warning loop once time drops below 10 s and stops it if time is 10 or more again;
	 * nothing changes once time is up.
	 */
	private void checkNeedToPlayLowerTime() {
		if (_useTime && _remainingTime > 0) {
			if (_remainingTime < LOWER_TIME) {
				if (!_isPlayLowerTime)
					playEffectSound(SoundType.LowerTime);
			} else if (_isPlayLowerTime) {
				_isPlayLowerTime = false;
				_sfLowerTime.stop();

			}
		}
	}

	/**
	 * Time runs only in Wait and SelectedCell, so animations do not use it; at 0 or less the state
	 * becomes TimeFinished.
	 */
	private void decreaseTime(double deltaT) {
		if (_useTime) {
			if (_state == State.Wait || _state == State.SelectedCell) {
				_remainingTime -= deltaT;
				checkNeedToPlayLowerTime();
			
				if (_remainingTime <= 0) {
					if (_state != State.TimeFinished) {
						_state = State.TimeFinished;
					}
				}

			}
			// Clock text: 75.4 s gives 1 minute and 15 seconds, shown as 1:15; 65 s gives 1:05.
			int minutes = (int) (_remainingTime / 60);
			int seconds = (int) (_remainingTime - minutes * 60);
			_txtTimes = minutes + "";

			if (seconds < 10) {
				_txtTimes = _txtTimes
						+ ":0" + seconds;
			} else {
				_txtTimes = _txtTimes
						+ ":" + seconds;
			}

		}
	}


	/**
	 * Draws the HUD: score bar with three star marks, moves or clock, score, level number, the
	 * target counter for the mode, and in Fall mode the arrows under the bottom row.
	 */
	private void drawProgressbar(SpriteBatch batch) {
		int activeX = 122, activeY= 778;
		
		double _activeW = 315;
		
		
		// Bar width scales the shown score so nStar3 fills 315 pixels: with nStar3 at 3000, 1500
		// points give 157. It may run past the last star, up to 395.
		int rate_w = (int) (_drawPoint /  ((double)_levelInfo.nStar3/_activeW));
		
		if (rate_w > 395) rate_w = 395;
		
		_loadingActive.setRegionWidth(rate_w);
		// While _animHeart runs after a score the bar is drawn a few pixels larger on each side.
		if (_animHeart < _animTotalTime) {
			float dx = Math.round(Animation.easeInOutZoom(_animHeart, 0, 4, _animTotalTime));
			float dy = Math.round(Animation.easeInOutZoom(_animHeart, 0, 4, _animTotalTime));
			
			batch.draw(_loadingActive, activeX - dx, 789 - dy, (int)(rate_w + dx * 2), dy * 2 + 10);
			
		}
		else			
			batch.draw(_loadingActive , activeX ,789);
		
		
		//----------------------- Stars -------------------------------------
				int locX = (int) (_levelInfo.nStar1 * _activeW/ _levelInfo.nStar3) + activeX - 5;
				
				
				// Star marks sit at their threshold along the bar: nStar1 1000 of nStar3 3000
				// gives 1000 * 315 / 3000 + 122 - 5 = 222. A reached star pops while its timer
				// runs from 0 to 1, its height scaled by h * dx / w to keep its shape; an
				// unreached one is grey.
				if (_drawPoint >= _levelInfo.nStar1) {
					// The first frame the star is reached starts its pop timer.
					if(_animStar1 < 0) {
						_animStar1 = 0;
					}
					 
					if(_animStar1 >= 0 && _animStar1 < 1) {
						float dx = Math.round(Animation.easeInOutZoom(_animStar1, 0, 10f, _animStarTotal));
						
						int w  = _trOneStar.getRegionWidth();
						int h = Math.abs( _trOneStar.getRegionHeight());
						float dy = h * dx / w;
						
						batch.draw(_trOneStar, locX - dx, activeY - dy, w + dx *2, dy*2 + h);
					}
					else {
						batch.draw(_trOneStar, locX, activeY);

					}
				
				}
				else 
				{
					batch.draw(_trOneStarGrey, locX, activeY);
				}

				
				
				locX = (int) (_levelInfo.nStar2 * _activeW/ _levelInfo.nStar3) + activeX - 5;
				 
				if (_drawPoint >= _levelInfo.nStar2) {
					if(_animStar2 < 0) {
						_animStar2 = 0f;
					}
					 
					if(_animStar2 >= 0 && _animStar2 < 1) {
						float dx = Math.round(Animation.easeInOutZoom(_animStar2, 0, 10f, _animStarTotal));
						
						int w  = _trTwoStar.getRegionWidth();
						int h = Math.abs( _trTwoStar.getRegionHeight());
						float dy = h * dx / w;
						
						batch.draw(_trTwoStar, locX - dx, activeY - dy, w + dx *2, dy*2 + h);
					}
					else {
						batch.draw(_trTwoStar, locX, activeY);

					}
				}
				else 
				{
					batch.draw(_trTwoStarGrey, locX, activeY);
				}
				 
				// The third star always sits at the bar's end, 315 + 122 - 5 = 432.
				locX =  (int) _activeW + activeX - 5;
				if (_drawPoint >= _levelInfo.nStar3) {
					if(_animStar3 < 0) {
						_animStar3 = 0f;
					}
					
					if(_animStar3 >= 0 && _animStar3 < 1) {
						float dx = Math.round(Animation.easeInOutZoom(_animStar3, 0, 10f, _animStarTotal));
						
						int w  = _trThreeStar.getRegionWidth();
						int h = Math.abs( _trThreeStar.getRegionHeight());
						float dy = h * dx / w;
						
						batch.draw(_trThreeStar, locX - dx, activeY - dy, w + dx *2, dy*2 + h);
					}
					else {
						batch.draw(_trThreeStar, locX, activeY);

					}

				}
				else 
				{
					batch.draw(_trThreeStarGrey, locX, activeY);
				}
		
		
		// Untimed levels show moves left; at 5 or fewer the count turns red and its alpha pulses
		// with the shake timer.
		if (!_useTime){
			batch.draw(_trMoves, 174, 36);
			locX = 29;
			
			if (_remainMoves <= 5)
			{
				float dx = Animation.easeInOutZoom(_animShakeTime, 0.5f, 0.5f, _animShakeTimeTotalTime);
				_fontScore.setColor(1, 0,0,dx);
			}
			
			_fontScore.draw(batch , _remainMoves +"", 256, locX);
			_fontScore.setColor(1, 1,1,1);
		}
				
				

		batch.draw(_trScore, 344, 36);

		_fontScore.draw(batch , _drawPoint+ "" , 413, 29);
		
		
		
		//Draw left information
		GlyphLayout bounds2;
		if (_useTime){
			
		
			 // The clock text is right-aligned so it ends at x 290.
			 bounds2 = new GlyphLayout(_fontScore, _txtTimes);
			
			batch.draw(_trClock, 195, 27,24,40);
			_fontScore.draw(batch ,  _txtTimes, 290-bounds2.width, 29);
		}
		
		
		
		batch.draw(_trLevelBg, 12, 2);
		
		batch.draw(_trLevel, 39, 14);
		
	    // The level number is centred on x 66.
	    bounds2 = new GlyphLayout(_fontScore2, _levelInfo.level+ "");
		_fontScore2.draw(batch ,  _levelInfo.level + "", 12 + 54- bounds2.width/2, 30);


		
		// The target counter turns green once the level is finished; colour and scale are reset
		// after it.
		if (_isFinish) _fontScore3.setColor(new Color(0,1,0,1));
		
		
		 activeX = 823; 
		
		// While the counter bounce runs the font is scaled and its y shifted by half of how much
		// "9/9" grows past 28 pixels.
		if (_animTargetTime < _animStarTotal)
		{
			float dx = Animation.easeInBounce(_animTargetTime, 1f,0.3f, _animStarTotal);
					
			_fontScore3.getData().setScale(dx);

			GlyphLayout bound = new GlyphLayout(_fontScore3, "9/9");
			
			activeX = (int) (activeX - (bound.height - 28)/2);
			
		}
		
		String msgInfo;
		
		if (_levelInfo.mode == LevelInfo.TargetMode.Score){
			msgInfo = "Target: " + _levelInfo.nStar1 + " Points";
			
			bounds2 = new GlyphLayout(_fontScore3, msgInfo);
			
			_fontScore3.draw(batch ,  msgInfo, PikachuApp.VIRTUAL_WIDTH/2 - bounds2.width/2, activeX);
		}
		else if (_levelInfo.mode == LevelInfo.TargetMode.Block){
			msgInfo = _levelInfo.nDestroyChain + "/"+_levelInfo.nTotalChain;
			

			_fontScore3.draw(batch ,  msgInfo, 277 + 52, activeX);
			
			batch.draw(_imgHash.get("Type1"), 277,819, 45,45);	
			batch.draw(_imgHash.get("chain1"), 277,819, 45,45);	
		}
		else if (_levelInfo.mode == LevelInfo.TargetMode.CellType){
			msgInfo = _levelInfo.nDestroyIce + "/"+ _levelInfo.nTotalIce;
			
			_fontScore3.draw(batch ,  msgInfo, 277 + 52, activeX);

			batch.draw(_imgHash.get("icon_ice1"), 277,821, 40,40);	
		}
		else if (_levelInfo.mode == LevelInfo.TargetMode.Fall){
			
			
			// Fall levels show key and boat progress side by side when both are targets, otherwise
			// only the one that has a target.
			if ( _levelInfo.nTargetBoat > 0 && _levelInfo.nTargetKey > 0){
				msgInfo =  _levelInfo.nCollectKey + "/"+ _levelInfo.nTargetKey;
				_fontScore3.draw(batch ,  msgInfo, 245, activeX);
				
				batch.draw(_imgHash.get("fall1"), 200,821, 40,40);	
				
				msgInfo =  _levelInfo.nCollectBoat + "/"+ _levelInfo.nTargetBoat;
				_fontScore3.draw(batch ,  msgInfo, 354 + 45, activeX);
				
				batch.draw(_imgHash.get("fall2"), 354,821, 40,40);	

				batch.draw(_trSeperate, 318,825);	
			}
			else 
				if (_levelInfo.nTargetBoat > 0)
				{
					
					msgInfo =  _levelInfo.nCollectBoat + "/"+ _levelInfo.nTargetBoat;
					_fontScore3.draw(batch ,  msgInfo, 277 + 52, activeX);
					batch.draw(_imgHash.get("fall2"), 277,821, 40,40);	
				}
			else 
				{
					msgInfo =  _levelInfo.nCollectKey + "/"+ _levelInfo.nTargetKey;
					_fontScore3.draw(batch ,  msgInfo, 277 + 52, activeX);
					batch.draw(_imgHash.get("fall1"), 277,821, 40,40);	
				}
			
			
		}
		else if (_levelInfo.mode == LevelInfo.TargetMode.Kill){
			
			msgInfo = "Monsters: "+_levelInfo.nDestroyMonster + "/"+ _levelInfo.nTotalMonster;
			GlyphLayout bounds1 = new GlyphLayout(_fontScore3, msgInfo);
			
			_fontScore3.draw(batch ,  msgInfo, PikachuApp.VIRTUAL_WIDTH/2 - bounds1.width/2, activeX);
		}
		
		
		_fontScore3.getData().setScale(1);
		_fontScore3.setColor(new Color(1,1,1,1));
		
		if (_levelInfo.mode == LevelInfo.TargetMode.Fall){
		
			// Down arrows bob with the one-second arrow timer under every bottom-row column that
			// is not a hole.
			locX = Math.round(Animation.easeInOutZoom(_animArrowTime, 0, 4, 1)) - 6;
			 
			for (int i = 0; i < _board.col;i++)
			{
				if (!_board.getSquare(i, _board.row-1).equals(Square.Type.Hole))
				{
					batch.draw(_trDown, gemsInitial.x + i * CELL_W + 22,gemsInitial.y + _board.row * CELL_W + locX);
				}
				
				
			}
		
		
		}
						
		
	}

	

	
	/**
	 * Fires the effect of a gift on the target cell: horizontal or vertical lightning, or an
	 * explosion; other gifts do nothing here.
	 */
	private void deleteGift(Coord target){
		Square.Gift g = _board.getSquare(target.x, target.y).gift;
		if (g == Square.Gift.ThunderH)
			createThunderH(target);
		else if (g == Square.Gift.ThunderV)
			createThunderV(target);
		else if (g == Square.Gift.Explosion) {
			createBoom(target);
		}
		
	}
	
	
	/**
	 * Removes one ice layer from the cell, at most once while isDelUpperType is set; with ice and
	 * chain both gone the cell is no longer blocked.
	 */
	private void decreaseIce(Coord target){
		if (!_board.getSquare(target.x, target.y).isDelUpperType){
		
			BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
					"ice" + _board.getSquare(target.x, target.y).nIceLevel, (int)(gemsInitial.x + target.x*CELL_W),(int) (gemsInitial.y + target.y*CELL_W), true);
			_lstEffects.add(breaker);
			
			_board.getSquare(target.x, target.y).isDelUpperType = true;
			_board.getSquare(target.x, target.y).nIceLevel--;
			
			
			
			playEffectSound(SoundType.Break);

			if (_board.getSquare(target.x, target.y).nIceLevel == 0  && _board.getSquare(target.x, target.y).nCellLevel == 0)			
				_board.getSquare(target.x, target.y).nBlockLevel = 0;
		}
	}

	
	
	/**
	 * Destroys or damages one cell. delSpecial is true when the cell is hit by an effect and false
	 * when it is part of a match. Blocked cells lose a layer of ice or chain and keep their gem;
	 * an effect hit on a monster costs it blood and on a locker a level; otherwise the gem is
	 * removed, with points for effect hits.
	 */
	public void deleteOneCell(Coord target, boolean delSpecial){
		
		// An empty cell can only lose a cell-type layer, and only to an effect.
		if (_board.getSquare(target.x,target.y).isEmpty()){
			if (delSpecial)
				deleteCellType(target.x, target.y);
		}
		else{
			
			// An unblocked upgraded gem hit by an effect fires its own effect too; an icon_special
			// hit this way strikes the most common type and stays until that strike resolves.
			if (delSpecial && _board.getSquare(target.x, target.y).nBlockLevel == 0) {
				
				int nLevel = _board.getSquare(target.x,target.y).nLevel;
				if (nLevel > 1) {
					if (nLevel == 2) 
						createThunderH(target);
					else
						if (nLevel == 3) 
							createThunderV(target);
						else
							if (nLevel == 4)
								createBoom(target);
				}
				else
					if (_board.getSquare(target.x, target.y).equals(Square.Type.icon_special))
					{
						deleteSpecialCell(target,new Coord(-1,-1));
						return;
					}
				
			}
			
			
			// Cell-type layers under an unblocked cell take one hit.
			if (_board.getSquare(target.x, target.y).nBlockLevel == 0){
				deleteCellType(target.x, target.y);
			}
			
			// A matched cell also damages its four neighbours.
			if (!delSpecial){
				deleteUpperType(target.x, target.y);
			}
			
			
			// A blocked cell with ice loses one ice layer; otherwise one with a chain loses one
			// chain layer. Either way the method returns and the gem stays; breaking the last
			// chain unblocks the cell and counts toward a Block target.
			if (_board.getSquare(target.x, target.y).nBlockLevel > 0){
				
				if (_board.getSquare(target.x, target.y).nIceLevel > 0) {
					decreaseIce(target);
					return;
				}
				
				if (_board.getSquare(target.x, target.y).nCellLevel > 0){
				
					BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
							"chain" + _board.getSquare(target.x, target.y).nCellLevel, (int)(gemsInitial.x + target.x*CELL_W),(int) (gemsInitial.y + target.y*CELL_W), true);
					_lstEffects.add(breaker);
					
					_board.getSquare(target.x, target.y).nCellLevel--;
					if (_board.getSquare(target.x, target.y).nCellLevel == 0) 
					{
						_board.getSquare(target.x, target.y).nBlockLevel = 0;
						
						if (_levelInfo.mode == LevelInfo.TargetMode.Block)
						{
							_levelInfo.nDestroyChain++;
						}
						
						// The counter bounce restarts only when it is not already running.
						if (_animTargetTime > _animStarTotal)
							_animTargetTime = 0;
						
						return;
					}
					
					playEffectSound(SoundType.Break);
					return;
				}
			}
					
			// Effect hits: a monster loses one blood; a blocked cell of neighbour type loses a
			// level, pays 50 times the multiplier and goes at 0; an upgraded gem pays 200 and a
			// plain gem 50 times the multiplier before removal, each firing its gift.
			if (delSpecial) {
				if (_board.isMonster(target.x, target.y)) {
					decreaseBood(target.x, target.y);				
			
				} 
				else
				if (_board.getSquare(target.x, target.y).nBlockLevel > 0){					
					
					if (_board.isNeighborType(target.x, target.y)) {
						
						BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
								"locker" + _board.getSquare(target.x, target.y).nBlockLevel, (int)(gemsInitial.x + target.x*CELL_W),(int) (gemsInitial.y + target.y*CELL_W), true);
						_lstEffects.add(breaker);
							
						if (_board.getSquare(target.x, target.y).nBlockLevel > 0){
							_board.getSquare(target.x, target.y).nBlockLevel--;
						}
						
						if (_board.getSquare(target.x, target.y).nBlockLevel <= 0){
							deleteGift(target);
							
							_board.del(target.x, target.y);
						}
						
						_floatingScores.add(new FloatingScore(_parent,
								getTypeFont(target), (_multiplier * 50) + "",
								(int) gemsInitial.x + target.x
										* (CELL_W) + (CELL_W) / 2,
								(int) gemsInitial.y + target.y
										* (CELL_W) + (CELL_W) / 2));
						
						_points += _multiplier * 50;
						

						nScoreInOne += _multiplier * 50;
						
					}
									
				}
				else 
				if (_board.getSquare(target.x, target.y).nLevel > 1 ){
					ImageSprite dis = new ImageSprite(_parent, _atAll, "dis", (int)(gemsInitial.x + target.x*(CELL_W) - 16),(int)(gemsInitial.y + target.y*(CELL_W) - 16), 0.1f, 1);
					dis.setSize(110, 110);
					_lstEffects.add(dis);
					

					_floatingScores.add(new FloatingScore(_parent,
							getTypeFont(target), (_multiplier * 200) + "",
							(int) gemsInitial.x + target.x
									* (CELL_W) + (CELL_W) / 2,
							(int) gemsInitial.y + target.y
									* (CELL_W) + (CELL_W) / 2));
					
					_points += _multiplier * 200;
					

					nScoreInOne += _multiplier * 200;
					
					deleteGift(target);
					
					_board.del(target.x, target.y);
				}
				else if (Board.isNormalCell(_board.getSquare(target.x, target.y).getType())){
					ImageSprite dis = new ImageSprite(_parent, _atAll, "dis", (int)(gemsInitial.x + target.x*(CELL_W) - 16),(int)(gemsInitial.y + target.y*(CELL_W) - 16), 0.1f, 1);
					dis.setSize(110, 110);
					_lstEffects.add(dis);
					

					_floatingScores.add(new FloatingScore(_parent,
							getTypeFont(target), (_multiplier * 50) + "",
							(int) gemsInitial.x + target.x
									* (CELL_W) + (CELL_W) / 2,
							(int) gemsInitial.y + target.y
									* (CELL_W) + (CELL_W) / 2));
					
					_points += _multiplier * 50;
					

					nScoreInOne += _multiplier * 50;
					
					deleteGift(target);
					
					_board.del(target.x, target.y);
					
				}
			}
			else {
				
				// Match hits remove any non-hole cell with a vanish sprite; only an icon_special
				// pays here, 200 times the multiplier, since createFloatingScores pays for the
				// match.
				if (!_board.getSquare(target.x,target.y).equals(Square.Type.Hole)){
					ImageSprite dis = new ImageSprite(_parent, _atAll, "dis", (int)(gemsInitial.x + target.x*(CELL_W) - 16),(int)(gemsInitial.y + target.y*(CELL_W) - 16), 0.1f, 1);
					dis.setSize(110, 110);
					_lstEffects.add(dis);
					
					if (_board.getSquare(target.x, target.y).equals(Square.Type.icon_special)){
						_floatingScores.add(new FloatingScore(_parent,
								getTypeFont(target), (_multiplier * 200) + "",
								(int) gemsInitial.x + target.x
										* (CELL_W) + (CELL_W) / 2,
								(int) gemsInitial.y + target.y
										* (CELL_W) + (CELL_W) / 2));
						
						_points += _multiplier * 200;
						
	
						nScoreInOne += _multiplier * 200;
					}
					
					deleteGift(target);
					
					_board.del(target.x, target.y);
				}				
			}
				
		}
		
	}

	/**
	 * Damages the four orthogonal neighbours of (x, y) that are of neighbour type and not yet hit
	 * this pass; for (3, 3) these are (2, 3), (4, 3), (3, 2) and (3, 4). An iced neighbour loses
	 * one ice layer unless it is in the current match; any other loses a block level and is
	 * deleted at 0. It reads _groupedSquares, so that must be set.
	 */
	private void deleteUpperType(int x, int y){
		for (int i = x - 1; i <= x + 1; i++)
			for (int j = y - 1; j <= y + 1; j++) {
				if (i >= 0 
						&& i < _board.col 
						&& j >= 0 
						&& j < _board.row 
						&& Math.abs(i - x) + Math.abs(j - y) == 1
						&& _board.isNeighborType(i, j)
						&& ! _board.getSquare(i, j).isDelUpperType)
					{
						
									if (_board.getSquare(i, j).nIceLevel > 0) {
										
										if (!_groupedSquares.isMatched(new Coord(i, j))) {
										_board.getSquare(i, j).isDelUpperType = true;
										
										BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
												"ice" + _board.getSquare(i, j).nIceLevel, (int)(gemsInitial.x + i*CELL_W),(int) (gemsInitial.y + j*CELL_W), true);
										_lstEffects.add(breaker);
										
										_board.getSquare(i, j).nIceLevel--;
																				
										
										playEffectSound(SoundType.Break);

										if (_board.getSquare(i, j).nIceLevel == 0 && _board.getSquare(i, j).nCellLevel == 0)			
											_board.getSquare(i, j).nBlockLevel = 0;
										}
										
									} else
									{	 
											_board.getSquare(i, j).isDelUpperType = true;
									
											BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
													"locker" + _board.getSquare(i, j).nBlockLevel, (int)(gemsInitial.x + i*CELL_W),(int) (gemsInitial.y + j*CELL_W), true);
											_lstEffects.add(breaker);
										
										if (_board.getSquare(i, j).nBlockLevel > 0) 
											_board.getSquare(i, j).nBlockLevel--;
										
										if (_board.getSquare(i, j).nBlockLevel <= 0) {											
											_board.del(i, j);
										}
									}					
						
					}
				}
	}
	
	

		
		
		/**
		 * Removes one cell-type layer; the last one clears the type and counts toward the CellType
		 * target.
		 */
		private boolean deleteCellType(int x, int y){
			
			Square s = _board.getSquare(x, y);
			
			if (s.cellType != Square.CellType.None) {
				
				
				BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
						"icon_ice" + s.cellTypeLevel, (int)(gemsInitial.x + x*CELL_W),(int) (gemsInitial.y + y*CELL_W), true);
				_lstEffects.add(breaker);
				
				s.cellTypeLevel--;
				
				if (s.cellTypeLevel == 0) 
				{
					s.cellType = Square.CellType.None;
					
					_levelInfo.nDestroyIce++;
					
					if (_animTargetTime > _animStarTotal)
						_animTargetTime = 0;
				}
				
			}
			
			
			
			return false;
		}
		
		
		/**
		 * One hit costs a monster one blood: at 0 it is removed with a break effect and counts as
		 * a kill, otherwise it shakes and screams. A monster with 3 blood dies on the third hit.
		 */
		private void decreaseBood(int x, int y){

		
		Square s = _board.getSquare(x, y);
		s.remainBlood--;
		
		if (s.remainBlood <= 0) 			
		{
			playEffectSound(SoundType.Die);
				
		
			BreakerEffect breaker = new BreakerEffect(_parent, _atBreak,
					s.getStringType(), (int)(gemsInitial.x + x*CELL_W + CELL_W/2),(int) (gemsInitial.y + y*CELL_W + CELL_W/2), false);				
			_lstEffects.add(breaker);
			

			_board.del(x, y);
			if (_levelInfo.mode == LevelInfo.TargetMode.Kill){	
				_levelInfo.nDestroyMonster++;
				
				if (_animTargetTime > _animStarTotal)
					_animTargetTime = 0;
			}
			
			_parent.increaseKillMonter();
		}
		else
		{
			s.isShake = true;
			playEffectSound(SoundType.Screaming);

		}
			
			
	}
		
		/**
		 * Whether the level's target is met for its mode. Score mode needs nStar1 points and, up
		 * to level 4, every move used: level 3 with 1200 of 1000 points and 2 moves left is not
		 * yet done.
		 */
		private boolean isFinishTarget(){
			boolean result = false;

			if (_levelInfo.mode == LevelInfo.TargetMode.CellType)
				result =  _board.checkClearCellType();
			else if (_levelInfo.mode == LevelInfo.TargetMode.Kill)
				result =  _board.checkClearBlood() && _levelInfo.nRemainMonster2 == 0;
			else if (_levelInfo.mode == LevelInfo.TargetMode.Fall){
				result = _board.checkClearFall() && _levelInfo.nRemainBoat == 0 &&  _levelInfo.nRemainKey == 0;
			}
			else if (_levelInfo.mode == LevelInfo.TargetMode.Score)
			{
				if ( _points >= _levelInfo.nStar1 && ( _remainMoves == 0 || _levelInfo.level > 4))
					result = true;
			}
			else if (_levelInfo.mode == LevelInfo.TargetMode.Block){
				result = _board.checkClearBlock();
			}
			
			
			return result;
		}
	
		
		/**
		 * End check after a move: returns true when it moved the state toward a win, a last-try
		 * run or game over, and false when play can go on.
		 */
		private boolean proccessIsFinish(){
			boolean result = false;
			
			if ( isFinishTarget()) {
				
				
				// Specials left on the board are fired before the finish counts; once they are
				// done the AutoEffect phase calls this again.
				if (_board.isRemainEffect())
					_isAutoEffect = true;
				else 
				{
					_isFinish = true;	
					// In timed levels each 3 seconds left count as a move for the bonus: 31 s give
					// round(10.33) = 10.
					if (_useTime)					
						_remainMoves = (int)Math.round(_remainingTime / 3);
					
					_levelInfo.remainMove =  _remainMoves;
				}
				
				
				// The splash shows once; later finishes go straight to the move bonus.
				if (bDisplayFinish)
				{
					_animTime = 0;
					_state = State.AutoMove;
				}
				else
				{
					_animTime = 0;
					_state = State.SplashTime;
				}
				
				result = true;
			}
			else
				if (!_useTime && _remainMoves <= 0 || (_useTime && _remainingTime <= 0))  {
					
					// Out of moves or time: remaining specials get a last try first.
					if (_board.isRemainEffect()){
						
						_isAutoEffect = true;
						_animTime = 0;
						_state = State.AutoEffect1;
					}
					else {
						// Score mode stores a tenth of the missing points, e.g. (1000 - 640) / 10
						// = 36; other modes store how many chains, ice, items or monsters remain.
						if (_levelInfo.mode == LevelInfo.TargetMode.Score)
						{
							_levelInfo.remainMove = (_levelInfo.nStar1 - _points) / 10;
						}
						else 
							if (_levelInfo.mode == LevelInfo.TargetMode.Block)
								_levelInfo.remainMove = _levelInfo.nTotalChain - _levelInfo.nDestroyChain;
							else 
								if (_levelInfo.mode == LevelInfo.TargetMode.CellType)
									_levelInfo.remainMove = _levelInfo.nTotalIce - _levelInfo.nDestroyIce;
								else 
									if (_levelInfo.mode == LevelInfo.TargetMode.Fall){
										_levelInfo.remainMove = (_levelInfo.nTargetKey - _levelInfo.nCollectKey) + (_levelInfo.nTargetBoat - _levelInfo.nCollectBoat); 
										
									}
									else 
										if (_levelInfo.mode == LevelInfo.TargetMode.Kill)
										{
											_levelInfo.remainMove = _levelInfo.nTotalMonster - _levelInfo.nDestroyMonster;
										}
						// After the shortfall is known: the game-over dialog reports it at once.
						gameOver();
					}
					
					result = true;
				}
			return result;
		}
	
	/**
	 * Builds the animated sprite for a cell's gift from the break atlas; a Time gift gets no
	 * sprite name, so spGift is left as it was.
	 */
	public void createSpriteForGif(int x, int y) {
		
		Square s = _board.getSquare(x, y);
		String spriteName = "";
		switch (s.gift) {
		case Time:
			
			spriteName = "";
			break;
		case ThunderV:
			spriteName = "SThunderV";
			break;
		case ThunderH:
			spriteName = "SThunderH";
			break;
		case Thunder:
			spriteName = "SThunder";
			break;
		case Explosion:
			spriteName = "SBoom";
			break;
		}
		if (spriteName != "") {
			s.spGift = new ImageSprite(_parent, _atBreak, spriteName, 0, 0, 0.2f);
		}
	}
	
	


		/**
		 * Gives a monster cell its animated sprite from the icon atlas, named after its type;
		 * other cells are left alone.
		 */
		public void createMonsterSprite(int x, int y) {
		
			Square s = _board.getSquare(x, y);
			if (_board.isMonster(x, y)){			
				s.spMonster = new ImageSprite(_parent, _atIcon, s.getStringType(), 0, 0, 0.2f);
			}
	}
	
	/**
	 * Clears a gift and its sprite together.
	 */
	public void deleteSpriteGift(int x,int y){
		Square s = _board.getSquare(x, y);
		if ( s.gift != Square.Gift.None){
			s.spGift = null;
			s.gift = Square.Gift.None;
		}
	}
	
	/**
	 * Font for a floating score from the cell's type name, falling back to the Type font; callers
	 * read it before deleting the cell.
	 */
	private BitmapFont getTypeFont(Coord c) {
		String type = _board.getSquare(c.x, c.y).getType().toString();
		return _htFont.containsKey(type) ? _htFont.get(type) : _htFont.get("Type");
	}
	
	
	/**
	 * Closing the mission dialog starts the intro slide; gemsInitial.x is recomputed from 640 on
	 * every InitialGame frame, so its old value does not matter.
	 */
	public void closeMissionDlg(){
		_animTime= 0;
		_state  = State.InitialGame;
		_missionDlg =null;
		
		
	}
	
	/**
	 * A new dialog for the current level each time; in Mission state board taps, the back key and
	 * monster casts are ignored.
	 */
	private void displayMissionDlg(){
		_missionDlg = new MissionDlg(_parent,this, _levelInfo );
		_state = State.Mission;
	}
	
	
	
	/**
	 * Stops the warning loop and music, then shows the win dialog with the final score.
	 */
	private void finishGame(){
		_sfLowerTime.stop();
		playBackgroundSoud(false);
		_winGameDlg = new WinGameDlg(_parent, _points, _levelInfo, this);

		_state = State.FinishGame;
	}
	
	/**
	 * Same for the game-over dialog.
	 */
	private void gameOver(){		
		_sfLowerTime.stop();
		playBackgroundSoud(false);
		_gameOverDlg = new GameOverDlg(_parent, _points, _levelInfo, this);

		_state = State.GameOver;
	}



	/**
	 * Back to Loading: update() runs assignResources again once assets are ready, which restarts
	 * the saved level through resetGame and then opens the mission dialog.
	 */
	@Override
	public void resume() {
		
		_state = State.Loading;
	}



	/**
	 * Pausing the application opens the in-game pause.
	 */
	@Override
	public void pause() {
		pauseGame();
	}


	/**
	 * Restarts the warning loop after an interruption when a timed level has under 10 s left.
	 */
	@Override
	public void resumeEvent() {
		if (_useTime && _remainingTime > 0 && _remainingTime < LOWER_TIME)
			playEffectSound(SoundType.LowerTime);
	}

	/**
	 * Only the warning loop is stopped; the null check covers a call before sounds are assigned.
	 */
	@Override
	public void pauseEvent() {
		if (_sfLowerTime != null)
			_sfLowerTime.stop();
		
	}

	
}
