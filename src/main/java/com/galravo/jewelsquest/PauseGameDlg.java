/*
 * Shows the pause dialog over a blurred screen with Retry, Level, Home and Continue buttons at a
 * fixed position. For the first second, render raises the batch tint's alpha from 0 to 1, then
 * switches to ShowScores. touchDown only records which button was hit, and render carries out that
 * button's action once its press animation has finished. A Retry press also increments a per-level
 * fail counter in preferences at the moment of the press.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class PauseGameDlg {
    /**
     * Transition fades the dialog in over animTotalTime; ShowScores draws it at full opacity, and
     * nothing here changes the state back.
     */
    public enum State{Transition,ShowScores}
    private State _state = State.Transition;
    private double animTime = 0;
    private double animTotalTime = 1.0;
    private int _level;
    private PikachuApp _game;
    private StateGame _stateGame;
    
    //Texture Atlas
    private TextureAtlas _atAll;
    
    //Dialog image
    private TextureRegion _blurBackground;
    private TextureRegion _background;
    private Coord initPos;
    
    //Sound
    private Sound _sfClick;
    
    //Button
    private Button _btnRetry;
    
    private Button _btnLevel;
    private Button _btnHome;
    private Button _btnContinue;
    private Button _clickButton;
    private BitmapFont _fntTitle;
    private BitmapFont _fntLevel;
    
    private Preferences prefs;
    private boolean _playSoundEffect;
    
    
    public PauseGameDlg (PikachuApp game,StateGame _gameState,int level)
    {
        _level = level;
        _game = game;
        _stateGame = _gameState;
        AssetManager assetManager = _game.getAssetManager();
        _atAll = assetManager.get("all.pak", TextureAtlas.class);
        _blurBackground = _atAll.findRegion("blur");
        
        _background = StateGame.loadTexture(assetManager, "backgrounds/dialog_bg.png");
        _background.setRegion(0, 0, 421, 512);
        // Like the mission dialog, only the 421x512 top-left area is used, flipped vertically and
        // drawn stretched to 549x668.
        _background.flip(false, true);
        // The pause dialog does not slide, so the buttons are placed once relative to this fixed
        // origin.
        initPos = new Coord(45,122);
        
        _sfClick = assetManager.get("sounds/select.ogg",Sound.class);
        
        TextureRegion icTemp = _atAll.findRegion("btn_retry");
        // All four buttons share x = initPos.x + 151 and differ only in y: Continue at 127, Retry
        // at 237, Level at 340 and Home at 448.
        _btnRetry = new Button(_game, initPos.x + 151,  initPos.y + 237,0);
        _btnRetry.setBackground(icTemp);
        
        icTemp = _atAll.findRegion("btn_level");
        _btnLevel = new Button(_game, initPos.x + 151,  initPos.y + 340,0);
        _btnLevel.setBackground(icTemp);
        
        icTemp = _atAll.findRegion("btnHome");
        _btnHome = new Button(_game, initPos.x + 151,  initPos.y + 448,0);
        _btnHome.setBackground(icTemp);
        
        icTemp = _atAll.findRegion("btn_continue");
        _btnContinue = new Button(_game, initPos.x + 151,  initPos.y + 127,0);
        _btnContinue.setBackground(icTemp);
        _clickButton = null;
        
        _fntTitle = assetManager.get("fonts/title.fnt",BitmapFont.class);
        _fntLevel = assetManager.get("fonts/level.fnt",BitmapFont.class);
        
        prefs = _gameState.prefs;
        _playSoundEffect = prefs.getBoolean("Effect", true);
        
        _state = State.Transition;
    }
    public void render()
    {
        SpriteBatch batch = _game.getSpriteBatch();
        batch.draw(_blurBackground,0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
        if(_state == State.Transition)
       {
           animTime+=Gdx.graphics.getDeltaTime();
           if(animTime>animTotalTime)
           {
               animTime = 0;
               this._state = State.ShowScores;
           }
           else
           {
               // The alpha is the elapsed fraction of the fade. At 0.25 s of the 1.0 s total, the
               // tint alpha is 0.25 for the draws that follow in this frame.
               Color imgColor = new Color(1,1,1,(float)( animTime/animTotalTime));
               batch.setColor(imgColor);
               
           }
       }
        batch.draw(_background,initPos.x , initPos.y, 549, 668);
        _fntTitle.draw(batch, "JEWELS SAGA", initPos.x +151, initPos.y+7);
        if(_level > 0)
        {
            // The level font is fetched from the shared AssetManager, so its scale is restored to
            // 1 right after drawing to keep other users of the font at normal size.
            _fntLevel.getData().setScale(0.8f);
            _fntLevel.draw(batch, "Level "+_level,initPos.x +171, initPos.y+581);
            _fntLevel.getData().setScale(1);
        }
        _btnRetry.render();
        _btnLevel.render();
        _btnHome.render();
        _btnContinue.render();
        // Acting only after the press animation lets it play out first. Clearing _clickButton
        // afterwards makes each press trigger its action once.
        if(_clickButton!=null && _clickButton.isAnimFinish() )
        {
            if(_clickButton==_btnRetry)
            {
                // For Retry, showStartApp is called first, then the game is reset through
                // StateGame.
                _game.showStartApp();
                _stateGame.resetGame();
            }
            else if(_clickButton==_btnLevel)
            {
                _game.changeState("StateLevel");
            }
            else if(_clickButton==_btnHome)
            {
                _game.changeState("StateMenu");
            }
            else if(_clickButton==_btnContinue)
            {
                _stateGame.resumeGame();
            }
            _clickButton = null;
        }
        // Restores an opaque white tint so the fade's partial alpha does not carry into later
        // draws.
        batch.setColor(new Color(1,1,1,1f));
    }
    public void touchDown(int x,int y)
    {
        if(_btnRetry.isClicked(x, y))
        {
            _clickButton = _btnRetry;
            // Fails are counted per level under "Fail" plus the level number, starting from 0, and
            // flushed at the press, before the retry action runs in render.
            int fail = prefs.getInteger("Fail" + _level, 0);
            fail++;
            prefs.putInteger("Fail" + _level, fail);
            prefs.flush();
        }
        else if(_btnLevel.isClicked(x, y))
        {
            _clickButton = _btnLevel;
        }
        else if(_btnHome.isClicked(x, y))
        {
            _clickButton = _btnHome;
        }
        else if(_btnContinue.isClicked(x, y))
        {
            _clickButton = _btnContinue;
        }
        // The click sound plays only when the Effect preference, read once in the constructor, is
        // true.
        if(_clickButton!=null && _playSoundEffect) _sfClick.play();
    }
}
