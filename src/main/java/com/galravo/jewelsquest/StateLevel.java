/*
 * Runs the level-select map: a tall background that scrolls vertically, with one button per level
 * and the player's stars on each. load reads assets and preferences and builds the buttons; update
 * waits for the asset manager, calls assignResources, then eases the scroll to the last unlocked
 * level. Touch handlers scroll by dragging and pick a level by tapping, and update acts on the
 * pick once the button animation ends. When _isFacebookLogin is set, avatars of the user and of
 * friends are drawn beside levels, with friend data read from the "ListFriend" and "MapLevel"
 * preferences.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class StateLevel extends com.galravo.jewelsquest.State {
    public static final int MAX_LEVEL = 180;
    /**
     * Upper bound for _pageY in both dragging and the opening transition; the lower bound is -320.
     */
    private int MAX_Y = 18214;

    /**
     * update and the touch handlers only ever set or test Loading, TransitionLevel and Wait.
     */
    public enum State {
        Loading, Wait, Fall, StarFade, Map, TransitionLevel
    }

    private double _animTime;
    private TextureAtlas _atlasHome;
    private Button _btnClicked;
    private float _downY;
    private int _gapY;
    private TextureRegion _iconStar;
    private TextureRegion _iconStarActive;
    private boolean _isClicked;
    private boolean _isFacebookLogin;
    private boolean _isLoadinFinish;
    /**
     * Maps a 1-based level number to the friend textures placed at that level; filled once in
     * update.
     */
    private Hashtable<Integer, ArrayList<WebTexture>> _lstLevelCount;
    /**
     * One texture per id in "ListFriend", in the same order, so index i pairs with the i-th
     * "MapLevel" entry.
     */
    private List<WebTexture> _lstTexture;
    /**
     * Current scroll offset; _pageYCache holds the baseline used by a drag and the start point of
     * the transition.
     */
    private int _pageY;
    private int _pageYCache;
    private boolean _playSoundEffect;
    private Sound _selectSFX;
    private Music _song;
    private TextureRegion _trFBUser;
    private TextureRegion _trFrameFriend;
    private TextureRegion _trFrameUser;
    private TextureRegion _trLevelBg;
    private WebTexture _wrUser;
    /**
     * 0-based index into lstItem of the highest active level, set by initLevel.
     */
    private int lastLevel;
    private List<LevelInfo.LevelItem> lstItem;
    private Preferences prefs;

    private State _state = State.Loading;
    private TextureRegion _imgBackground = null;
    private BitmapFont _fontLevel = null;
    private Button _btnHome = new Button(_parent, 12, 3, 0);
    private Vector3 _mousePos = new Vector3();
    /**
     * Length of the scroll transition, in the same units as the deltaT passed to update.
     */
    private double _animTotalTime = 0.6f;
    private ArrayList<TextureRegion> lstBackground = new ArrayList<TextureRegion>();
    private List<Button> _lstButton = new ArrayList<Button>();
    /**
     * Parallel to _lstButton: the saved star count for an active level, or -1 for a locked one.
     */
    private List<Integer> lstStar = new ArrayList<Integer>(12);

    public StateLevel(PikachuApp pikaApp) {
        super(pikaApp);
    }

    @Override
    public void load() {
        AssetManager assetManager = _parent.getAssetManager();
        _atlasHome = assetManager.get("all.pak", TextureAtlas.class);
        _imgBackground = loadTexture(assetManager, "backgrounds/level_bg_0001.jpg");
        lstBackground.add(_imgBackground);
        // Both offsets start at -320, the lowest scroll position.
        _pageY = -320;
        _pageYCache = -320;
        _downY = 0;

        _fontLevel = assetManager.get("fonts/score4.fnt", BitmapFont.class);
        _selectSFX = assetManager.get("sounds/click.ogg", Sound.class);
        _song = assetManager.get("sounds/menu_background.ogg", Music.class);
        prefs = Gdx.app.getPreferences("Settings");

        // The first level is always unlocked
        prefs.putBoolean("Active" + 1, true);
        prefs.flush();

        _btnClicked = null;

        // Music follows the "Music" preference, on by default; the song is only started if it
        // isn't already playing.
        if (prefs.getBoolean("Music", true)) {
            if (!_song.isPlaying()) {
                _song.setLooping(true);
                _song.play();
            }
        } else {
            if (_song.isPlaying()) {
                _song.stop();
            }
        }

        _playSoundEffect = prefs.getBoolean("Effect", true);
        _trLevelBg = _atlasHome.findRegion("level_cell");
        _iconStarActive = _atlasHome.findRegion("star_active");
        _iconStar = _atlasHome.findRegion("star_grey");
        _trFBUser = _atlasHome.findRegion("fb_user");
        _trFrameUser = _atlasHome.findRegion("frame");
        _trFrameFriend = _atlasHome.findRegion("frame_friend");

        _btnHome.setBackground(_atlasHome.findRegion("button-home"));
        // lstItem must be filled before initLevel; item k describes level k+1.
        lstItem = new LevelInfo().loadListLevel();
        initLevel();

        _isFacebookLogin = _parent.isFacebookLogin();
        _isLoadinFinish = false;
        // Sets "LoadingMapLevel" before the friend request; update polls that flag and reads
        // "MapLevel" only once it reads false.
        if (_isFacebookLogin) {
            prefs.putBoolean("LoadingMapLevel", true);
            prefs.flush();
            _parent.getListFriendLastLevel();
            String strListFriends = prefs.getString("ListFriend");

            _lstLevelCount = new Hashtable<Integer, ArrayList<WebTexture>>();
            // "ListFriend" is a comma-separated id list; each id gets one WebTexture built with
            // _trFBUser.
            String[] lstUserId = strListFriends.split(",");
            _lstTexture = new ArrayList<WebTexture>();
            for (String uid : lstUserId) {
                _lstTexture.add(new WebTexture(uid, _trFBUser));
            }

            String userName = prefs.getString("UserName");
            _wrUser = new WebTexture(userName, _trFBUser);
        }

    }

    @Override
    public void unload() {
        _fontLevel = null;
        _selectSFX = null;
        _song = null;
        prefs = null;
        _btnHome.setBackground(null);
        _iconStarActive = null;
        _lstButton.clear();
        lstStar.clear();
        lstItem.clear();
        lstBackground.clear();
    }

    @Override
    public void assignResources() {
        AssetManager assetManager = _parent.getAssetManager();
        String tmpStr;
        TextureRegion tmpRegion;
        for (int i = 2; i <= 15; i++) {
            if (i < 10) {
                tmpStr = "backgrounds/level_bg_000" + i + ".jpg";
                tmpRegion = loadTexture(assetManager, tmpStr);
            } else {
                tmpStr = "backgrounds/level_bg_00" + i + ".jpg";
                tmpRegion = loadTexture(assetManager, tmpStr);
            }
            lstBackground.add(tmpRegion);
        }
        // The 16th tile is cut to 512x235 and flipped vertically; adding it makes the list size
        // 16, which render checks before drawing it.
        tmpStr = "backgrounds/level_bg_0016.jpg";
        tmpRegion = loadTexture(assetManager, tmpStr);
        tmpRegion.setRegion(0, 0, 512, 235);
        tmpRegion.flip(false, true);
        lstBackground.add(tmpRegion);
        // Input is routed here only after loading, and touchDown also ignores presses while in
        // Loading.
        Gdx.input.setInputProcessor(this);

        // :Show Advertisement
        _parent.showAdv();
    }

    @Override
    public void update(double deltaT) {
        if (_state == State.Loading) {
            if (_parent.getAssetManager().update()) {
                assignResources();
                // Scroll distance that brings the last unlocked level into view, 480 short of its
                // offset from level 1. It is clamped so the end position stays in [-320, MAX_Y],
                // the same range as a drag. An offset of 3000 from a _pageYCache of -320 gives
                // _gapY 2520 and a target of 2200.
                _gapY = lstItem.get(lastLevel).pos.y - lstItem.get(0).pos.y - 480;
                if (_pageYCache + _gapY < -320) {
                    _gapY = -320 - _pageYCache;
                } else if (_pageYCache + _gapY > MAX_Y) {
                    _gapY = MAX_Y - _pageYCache;
                }
                _animTime = 0;
                _state = State.TransitionLevel;
            }
        } else {
            // Eases _pageY from _pageYCache by _gapY over _animTotalTime, then snaps to the exact
            // end and enters Wait so touches are accepted.
            if (_state == State.TransitionLevel) {
                _animTime += deltaT;
                if (_animTime >= _animTotalTime) {
                    _state = State.Wait;
                    _animTime = 0;
                    // The snap removes any leftover from the int cast of the eased value.
                    _pageY = _pageYCache + _gapY;
                } else {
                    _pageY = (int) Animation.easeInOutQuad(_animTime, _pageYCache, _gapY, _animTotalTime);
                }
            }

            // Runs once, after LoadingMapLevel reads false. MapLevel holds one int per friend id
            // (a single 0 when nothing was fetched). Levels of 0 or below are skipped; friends on
            // the same level share one list.
            if (_isFacebookLogin && !_isLoadinFinish && !prefs.getBoolean("LoadingMapLevel")) {
                String[] levels = prefs.getString("MapLevel").split(",");
                for (int i = 0; i < levels.length; i++) {
                    int level = Integer.parseInt(levels[i]);
                    if (level > 0) {
                        ArrayList<WebTexture> lstTexture;
                        if (_lstLevelCount.containsKey(level)) {
                            lstTexture = _lstLevelCount.get(level);
                        } else {
                            lstTexture = new ArrayList<WebTexture>();
                            _lstLevelCount.put(level, lstTexture);
                        }
                        // Index i is shared with _lstTexture, so "MapLevel" must list levels in
                        // "ListFriend" order.
                        lstTexture.add(_lstTexture.get(i));
                    }
                }
                _isLoadinFinish = true;
            }

            // Acting only after the button's animation finishes lets the press animation play out
            // before the state changes.
            if (_btnClicked != null && _btnClicked.isAnimFinish()) {
                if (_btnClicked == _btnHome) {
                    if (_song.isPlaying()) {
                        _song.stop();
                    }
                    _parent.changeState("StateMenu");
                } else {
                    // A button's index plus one is its level number, e.g. the third button gives
                    // level 3; a locked level does nothing, but the click is still cleared.
                    int selectedLevel = _lstButton.indexOf(_btnClicked) + 1;
                    if (prefs.getBoolean("Active" + selectedLevel, false)) {
                        prefs.putInteger("CurrentLevel", selectedLevel);
                        prefs.flush();
                        if (_song.isPlaying()) {
                            _song.stop();
                        }
                        _parent.changeState("StateGame");
                    }
                }
                _btnClicked = null;
            }
        }
    }

    @Override
    public void render() {
        // Draws the background tiles, the level buttons with stars and numbers, the home button,
        // then the avatars.
        SpriteBatch batch = _parent.getSpriteBatch();

        int size = lstBackground.size();
        // Tiles are 1280 high at steps of 1280 from _pageY; the 16th is drawn only once
        // assignResources has added it.
        for (int i = 0; i < size && i < 15; i++) {
            // For example, tile index 2 is drawn with its y at _pageY - 2560.
            batch.draw(lstBackground.get(i), 0, _pageY - i * 640 * 2,
                    PikachuApp.VIRTUAL_WIDTH, 1280);
        }
        if (size == 16) {
            // Drawn 294 high with its top at _pageY - 17920, which is 14 × 1280, where tile index
            // 14 is drawn.
            batch.draw(lstBackground.get(15), 0, _pageY - 17920 - 294,
                    PikachuApp.VIRTUAL_WIDTH, 294);
        }

        size = _lstButton.size();
        Coord pos;
        for (int i = 0; i < size; i++) {
            pos = lstItem.get(i).pos;
            Button btnTemp = _lstButton.get(i);
            // A button's screen y follows the scroll: _pageY + 1280 - pos.y.
            btnTemp.setPosition(pos.x, _pageY + 1280 - pos.y);

            btnTemp.render();
            // Stars sit just above the button, three 30-wide icons 35 apart; nStar 2 draws two
            // active and one grey, and -1 draws none.
            int dx = btnTemp.getX() - 5;
            int dy = btnTemp.getY() + btnTemp.getHeight() + 2;
            int nStar = lstStar.get(i);
            if (nStar >= 0) {
                for (int l = 1; l <= 3; l++) {
                    if (nStar >= l) {
                        batch.draw(_iconStarActive, dx + (l - 1) * 35, dy, 30, 30);
                    } else {
                        batch.draw(_iconStar, dx + (l - 1) * 35, dy, 30, 30);
                    }
                }
            }
            // Draw level
            batch.draw(_trLevelBg, dx - 20, dy - 52, 50, 50);
            // The level number is centred in the 50-wide cell by offsetting it (50 - width) / 2.
            GlyphLayout bound = new GlyphLayout(_fontLevel, (i + 1) + "");
            _fontLevel.draw(batch, (i + 1) + "", dx - 20 + (50 - bound.width) / 2, dy - 52 + 5);
        }
        _btnHome.render();

        // Draw Facebook User Level
        if (_isFacebookLogin) {
            // The user's avatar goes to the left of the last unlocked level when pos.x leaves more
            // than 75 of room, otherwise below it with the frame turned 90 degrees.
            pos = lstItem.get(lastLevel).pos;
            boolean bUserLeft = false;
            if (pos.x - 75 > 0) {
                bUserLeft = true;
                batch.draw(_wrUser.getTexture(), pos.x - 73, _pageY + 1280 - pos.y + 11,
                        54, 52);
                batch.draw(_trFrameUser, pos.x - 73 - 6, _pageY + 1280 - pos.y + 11 - 3,
                        77, 60);
            } else {
                batch.draw(_wrUser.getTexture(), pos.x + 30, _pageY + 1280 - pos.y - 66,
                        54, 54);
                batch.draw(_trFrameUser, pos.x + 15 + 1, _pageY + 1280 - pos.y - 66 + 2,
                        38, 30, 77, 60, 1, 1, 90);
            }

            int rotate = 0;
            int disX = 0, disY = 0;
            int x, y;

            // Friends on one level fill slots two at a time: first to the right, then bottom, then
            // top, so at most six are drawn; once every slot is used, x stays -1 and the rest are
            // skipped.
            for (Map.Entry<Integer, ArrayList<WebTexture>> entry : _lstLevelCount.entrySet()) {
                int level = entry.getKey();
                ArrayList<WebTexture> lstTexture = entry.getValue();

                pos = lstItem.get(level - 1).pos;

                boolean bFriendRight = true, bFriendTop = true, bFriendBottom = true;

                // On the user's own level, the top slot, at the -66 offset, is used only when the
                // user's avatar went to the left, since otherwise that spot holds the user.
                if (lastLevel == level - 1) {
                    bFriendTop = bUserLeft;
                }
                int count = lstTexture.size();

                for (int i = 0; i < count; i++) {
                    x = -1;
                    y = -1;
                    if (bFriendRight) {
                        rotate = 0;
                        x = pos.x + 110;
                        disX = -20;
                        disY = -3;
                        // The last friend of an odd count is centred alone in its slot; with 3
                        // friends, i=0 and 1 go right at offsets -10 and +52, and i=2 goes to the
                        // bottom at pos.x + 20.
                        if (count - i < 2 && count % 2 != 0) {
                            y = _pageY + 1280 - pos.y + 15;
                        } else {
                            y = _pageY + 1280 - pos.y - 10 + (i % 2) * 62;
                        }
                        if (i % 2 == 1) {
                            bFriendRight = false;
                        }
                    } else if (bFriendBottom) {
                        rotate = 90;
                        y = _pageY + 1280 - pos.y + 110;
                        disX = -9;
                        disY = -13;
                        if (count - i < 2 && count % 2 != 0) {
                            x = pos.x + 20;
                        } else {
                            x = pos.x - 10 + (i % 2) * 62;
                        }
                        if (i % 2 == 1) {
                            bFriendBottom = false;
                        }
                    } else if (bFriendTop) {
                        rotate = -90;
                        disX = -9;
                        disY = 4;
                        y = _pageY + 1280 - pos.y - 66;
                        if (count - i < 2 && count % 2 != 0) {
                            x = pos.x + 20;
                        } else {
                            x = pos.x - 10 + (i % 2) * 62;
                        }
                        if (i % 2 == 1) {
                            bFriendTop = false;
                        }
                    }

                    // An x of -1 marks a friend that got no slot.
                    if (x != -1) {
                        batch.draw(lstTexture.get(i).getTexture(), x, y, 55, 55);
                        batch.draw(_trFrameFriend, x + disX, y + disY, 38, 30, 77, 60, 1, 1, rotate);
                    }
                }
            }
        }

    }

    /**
     * Builds one button per lstItem entry. The icon depends on the index in bands of 36 (k 0–35,
     * 36–71, 72–107, then the rest), using the active variant and the saved "Star" count, default
     * 0, when "Active" is set. lastLevel ends as the highest active k, e.g. 4 when levels 1 to 5
     * are active.
     */
    private void initLevel() {

        int count = lstItem.size();
        lastLevel = 1;
        for (int k = 0; k < count; k++) {
            Coord pos = lstItem.get(k).pos;
            // This position is provisional; render sets every button's position each frame from
            // _pageY.
            Button btnTemp = new Button(_parent, pos.x, _pageY - pos.y, 0);
            _lstButton.add(btnTemp);
            boolean isLevelActive = prefs.getBoolean("Active" + (k + 1), false);
            if (isLevelActive) {
                lastLevel = k;
                if (k < 36) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon2_active"), 100,
                            98);
                } else if (k < 72) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon3_active"), 85, 91);
                } else if (k < 108) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon4_active"), 85, 86);
                } else {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon1_active"), 100,
                            110);
                }
                lstStar.add(Integer.valueOf(prefs.getInteger("Star" + (k + 1), 0)));
            } else {
                if (k < 36) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon2"), 100, 98);
                } else if (k < 72) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon3"), 85, 91);
                } else if (k < 108) {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon4"), 85, 86);
                } else {
                    btnTemp.setBackground(_atlasHome.findRegion("level_icon1"), 100, 110);
                }
                lstStar.add(-1);
            }
        }
    }

    private void playSoundSelected() {
        if (_playSoundEffect) {
            _selectSFX.play();
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (button == Buttons.LEFT && _btnClicked == null && _state != State.Loading) {
            // check click button here
            _mousePos.x = screenX;
            _mousePos.y = screenY;
            _parent.unproject(_mousePos);

            if (_state == State.Wait || _state == State.Loading) {
                _isClicked = false;
                if (_btnHome.isClicked((int) _mousePos.x, (int) _mousePos.y)) {
                    playSoundSelected();
                    _btnClicked = _btnHome;
                } else {
                    // Drag baseline: the scroll offset and the pointer y at the press.
                    _pageYCache = _pageY;
                    _isClicked = true;
                    _downY = _mousePos.y;
                }
            }
        }

        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (button == Buttons.LEFT && _isClicked) {
            _mousePos.x = screenX;
            _mousePos.y = screenY;
            _parent.unproject(_mousePos);
            // A release within 20 units of the press position counts as a tap, e.g. a 15-unit drag
            // still selects; the first button hit is stored and update acts on it.
            if (Math.abs(_pageY - _pageYCache) < 20) {
                for (int i = 0; i < _lstButton.size(); i++) {
                    if (_lstButton.get(i).isClicked((int) _mousePos.x, (int) _mousePos.y)) {
                        _btnClicked = _lstButton.get(i);
                        return false;
                    }
                }
            }

        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        _mousePos.x = screenX;
        _mousePos.y = screenY;
        _parent.unproject(_mousePos);
        if (_isClicked) {
            // The offset follows the pointer's movement since the press: cache 100, down at 400,
            // now at 450 gives 150, then it is clamped to [-320, MAX_Y].
            _pageY = (int) (_pageYCache + (_mousePos.y - _downY));
            if (_pageY < -320) {
                _pageY = -320;
            } else if (_pageY > MAX_Y) {
                _pageY = MAX_Y;
            }
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back goes straight to the menu without waiting for a button animation.
        if (keycode == Keys.BACK) {
            _state = State.Wait;
            _parent.changeState("StateMenu");
        }
        return false;
    }

    @Override
    public void resume() {
        // Returning to Loading makes update poll the asset manager again and rerun assignResources
        // and the transition. The null check covers a resume after unload has cleared prefs.
        _state = State.Loading;
        if (prefs != null && prefs.getBoolean("Music", true)) {
            if (!_song.isPlaying()) {
                _song.setLooping(true);
                _song.play();
            }
        }
    }

    @Override
    public void pause() {
        // Music is stopped on pause; resume restarts it if the "Music" preference allows.
        if (_song.isPlaying()) {
            _song.stop();
        }
    }
}
