/*
 * Shows a level's mission dialog over a blurred screen. It slides in from the left, shows the
 * level number, the stars earned (read from preferences), a character chosen by level range and a
 * goal text for the level's target mode. It slides out to the right once the Play button's press
 * animation has finished. When _stateGame._isFacebookLogin is set, the constructor raises the
 * LoadingFriendScore preference and requests friends' best scores. Render then waits until that
 * flag reads false, copies the friend lists out of preferences once, and draws a ranked strip of
 * friend tiles that the touch methods let the player drag sideways through the shared offset
 * nGapX.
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

public class MissionDlg {
    /**
     * In slides the dialog in, Active holds it at CONST_X, and Out slides it off to the right; no
     * code here moves the state from Out back to In or Active.
     */
    public enum State{In,Out,Active}
    /**
     * Strip offset captured at touch-down; touchDragged adds the pointer's horizontal travel to
     * it, so dragging continues from where the last drag ended.
     */
    private int nCacheGapX;
    /**
     * Resting x of the dialog's left edge while Active, and the end point of the slide-in
     * animation.
     */
    private final int CONST_X = 45;
    private ImageSprite _sprite = null;
    private boolean _isClicking = false;
    /**
     * Seconds elapsed in the current slide, accumulated from frame deltas; each slide lasts
     * animTotalTime, 0.5 s.
     */
    private double animTime = 0;
    private double animTotalTime = 0.5;
    private LevelInfo _lvInfo;
    private PikachuApp _game;
    private StateGame _stateGame;
    private Preferences prefs;
    private boolean _playSoundEffect;
    private int _nStar;
    /**
     * Becomes true once render has copied the friend data out of preferences; until then the
     * friend tiles are not drawn.
     */
    private boolean _isLoadinFinish;
    private ArrayList<String> lstFullName;
    /**
     * lstScore, lstFullName and lstTexture are read with the same index i in render, so entry i of
     * each belongs to the same ranked friend.
     */
    private String []lstScore;
    private ArrayList<WebTexture> lstTexture;
    /**
     * Stays -1 unless the player's own user name appears in the friend score list; that tile gets
     * the highlighted background.
     */
    private int nCurrentUserIndex;
    private int nDownX;
    /**
     * Horizontal scroll offset of the friend strip in pixels; touchUp clamps it so it never ends
     * above 0.
     */
    private int nGapX;
    
    //Texture Atlas
    private TextureAtlas _atAll;
    private TextureAtlas _atIcon;
    private TextureAtlas _atSprite;
    
    //Dialog image
    private TextureRegion _trDialog;
    private Coord initPos;
    private TextureRegion _trDialog1;
    private TextureRegion _trDialog2;
    private TextureRegion _trHighScoreTitle;
    private TextureRegion _trHighScoreBg;
    
    private TextureRegion _trFacePos1;
    private TextureRegion _trFacePos2;
    private TextureRegion _trFacePos3;
    private TextureRegion _trUserDefault;
    //Fonts
    private BitmapFont _fntUserName;
    private BitmapFont _fntUserScore;
    private BitmapFont _fntUserPos;
    //Sound
    private Sound _sfClick;
    
    private TextureRegion _trBlur;
    
    //Mission Bg
    private TextureRegion _trMissionBg;
    private Button _btnPlay;
    private TextureRegion _trStar1;
    private TextureRegion _trStar1Active;
    private Button _clickButton;
    private BitmapFont _fntLevel;
    private BitmapFont _fntMission;
    private BitmapFont _fntTitle;
    private TextureRegion _trCharacter;
    
    private Coord _cCharacterPos;
    private State _state;
    public MissionDlg(PikachuApp game,StateGame _gameState,LevelInfo _level)
    {
        _lvInfo = _level;
        _game = game;
        _stateGame = _gameState;
        prefs = _gameState.prefs;
       _playSoundEffect = prefs.getBoolean("Effect", true);
       // Stars are stored per level under "Star" plus the level number; a level never cleared
       // reads 0, so all three stars draw grey.
       _nStar = prefs.getInteger("Star"+_lvInfo.level,0);
       _isLoadinFinish = false;
       if(_stateGame._isFacebookLogin)
       {
           // The flag is set and flushed before the request, and render polls it each frame,
           // loading the friend lists only after it reads false.
           prefs.putBoolean("LoadingFriendScore", true);
           prefs.flush();
           lstFullName = new ArrayList<String>();
           lstScore = null;
           lstTexture = new ArrayList<WebTexture>();
           nCurrentUserIndex = -1;
           game.getFriendBestScore(_level.level);
           nDownX = 0;
           nGapX = 0;
       }
       
       //get Texture Atlas
       AssetManager assetManager = _game.getAssetManager();
       _atAll = assetManager.get("all.pak", TextureAtlas.class);
       _atIcon = assetManager.get("icon.pak", TextureAtlas.class);
       _atSprite = assetManager.get("sprite.pak", TextureAtlas.class);
       
       _trDialog = StateGame.loadTexture(assetManager, "backgrounds/dialog_bg.png");
       // Only the 421x512 top-left area of the texture is used; render stretches it to 549x668,
       // about 1.3 times in each direction.
       _trDialog.setRegion(0, 0, 421, 512);
       
       
       if(_gameState._isFacebookLogin)
       {
           // The layout with the friend strip is taller, so the dialog starts at y 50 instead of
           // 122.
           initPos = new Coord(-640,50);
          // The dialog image is cut into a 435-row top piece and a 58-row bottom piece starting at
          // row 436, so the high-score panel can be drawn between them.
          _trDialog1 = new TextureRegion(_trDialog,0,0,384,435);
          _trDialog1.flip(false, true);
          _trDialog2 = new TextureRegion(_trDialog,0,436,384,58);
          _trDialog2.flip(false, true);
          _trHighScoreTitle = _atAll.findRegion("face_high_score");
          _trHighScoreBg = _atAll.findRegion("instruction_bg");
          _trFacePos1 = _atAll.findRegion("face_posbg");
          _trFacePos2 = _atAll.findRegion("face_posbg_current");
          _trFacePos3 = _atAll.findRegion("face_pos");
          _trUserDefault = _atAll.findRegion("fb_user");
          _fntUserName = assetManager.get("fonts/face2.fnt", BitmapFont.class);
          _fntUserScore = assetManager.get("fonts/face3.fnt", BitmapFont.class);
          _fntUserPos = assetManager.get("fonts/face4.fnt", BitmapFont.class);
       }
       else
       {
           _trDialog.flip(false, true);
           initPos = new Coord(-640,122);
       }
       
       
       _sfClick = assetManager.get("sounds/select.ogg",Sound.class);
       
       //Blur
      _trBlur = _atAll.findRegion("blur");
      
       _trMissionBg = _atAll.findRegion("mission_bg");
       TextureRegion icTemp = _atAll.findRegion("btn_play");
       // These coordinates last only until the first render frame, because updatePosition in the
       // In state moves the button to initPos plus (165, 477).
       _btnPlay = new Button(_game, initPos.x + 78,  initPos.y + 487,0);
       _btnPlay.setBackground(icTemp);
       
       _trStar1 = _atAll.findRegion("star_grey");
       _trStar1Active = _atAll.findRegion("star_active");
       _clickButton = null;
       _fntLevel = assetManager.get("fonts/level.fnt",BitmapFont.class);
       _fntMission = assetManager.get("fonts/mission.fnt", BitmapFont.class);
       _fntTitle = assetManager.get("fonts/title.fnt",BitmapFont.class);
       // The character follows the level band: 1–36, 37–72, 73–108, then everything above. Each
       // character has its own offset inside the dialog.
       if(_lvInfo.level<=36)
       {
           _trCharacter = _atSprite.findRegion("character1");
           _cCharacterPos = new Coord(25,88);
       }
       else if(_lvInfo.level<=72)
       {
           _trCharacter = _atSprite.findRegion("character2");
           _cCharacterPos = new Coord(83,88);
       }
       else if(_lvInfo.level<=108)
       {
           _trCharacter = _atSprite.findRegion("character3");
           _cCharacterPos = new Coord(65,88);
       }
       else
       {
           _trCharacter = _atSprite.findRegion("character4");
           _cCharacterPos = new Coord(75,78);
       }
       
       if(_level.mode==LevelInfo.TargetMode.Kill)
       {
            // Each band of 36 levels gets the next monster image. For example, level 36 gives
            // (35/36)+1 = "monster1", level 37 gives "monster2" and level 109 gives (108/36)+1 =
            // "monster4".
            String monsterName = "monster" + ((_lvInfo.level - 1) / 36 + 1);
            _sprite = new ImageSprite(game, _atIcon, monsterName, initPos.x+300, initPos.y+220, 0.2f);
       }
       animTime = 0;
       _state = State.In;
    }
    /**
     * Only the button and the monster sprite keep their own positions; everything else is drawn
     * relative to initPos each frame, so these two must be moved again whenever initPos.x changes.
     */
    private void updatePosition()
    {
        _btnPlay.setPosition(initPos.x + 165,initPos.y+477);
        if(_sprite!=null)
            _sprite.setPosition(initPos.x + 320, initPos.y + 220);
    }
    public void render (SpriteBatch batch)
    {
        // The blur covers the whole virtual screen before the dialog is drawn, dimming the game
        // behind it.
        batch.draw(_trBlur,0, 0, PikachuApp.VIRTUAL_WIDTH, PikachuApp.VIRTUAL_HEIGHT);
        if(_state == State.In)
        {
            animTime+=Gdx.graphics.getDeltaTime();
            if(animTime>animTotalTime)
            {
                initPos.x = CONST_X;
                animTime = 0;
                this._state = State.Active;
            }
            else
            {
                // The start of -640 plus the change of 640 + CONST_X ends at CONST_X (45), the
                // same value snapped to when the slide finishes, so the last frame does not jump.
                initPos.x = (int)Animation.easeOutQuad(animTime, -640, 640 + CONST_X ,animTotalTime);
                
            }
            updatePosition();
        }
        else if(_state == State.Out)
        {
            animTime+=Gdx.graphics.getDeltaTime();
            if(animTime>animTotalTime)
            {
                // Clearing _clickButton afterwards means closeMissionDlg runs once, even though
                // later frames keep taking this branch while the state stays Out.
                initPos.x = 640;
                if(_clickButton==_btnPlay)
                    _stateGame.closeMissionDlg();
                    
                _clickButton = null;
                
            }else
            {
                // The slide out starts at CONST_X and eases rightward by 640 pixels over
                // animTotalTime.
                initPos.x = (int)Animation.easeOutQuad(animTime, CONST_X, 640 ,animTotalTime);
            }
            updatePosition();
        }
        if(_stateGame._isFacebookLogin)
        {
            // The pieces are stacked as follows: top piece 622 high, the high-score panel at
            // y+553, the bottom piece at y+782 (209+573), then the panel title.
            batch.draw(_trDialog1,initPos.x, initPos.y, 549, 622);
            batch.draw(_trHighScoreBg,initPos.x+8, initPos.y+553, 538, 240);
            batch.draw(_trDialog2,initPos.x, initPos.y+209+573, 549, 83);
            batch.draw(_trHighScoreTitle,initPos.x+4+50, initPos.y+553+30, 443, 31);
            
            if(_isLoadinFinish)
            {
                // Tiles are 141 wide with a 150 pitch, leaving a 9 px gap, all shifted by nGapX.
                // The current user's tile uses the alternate background drawn 1 px higher.
                for(int i=0;i<lstScore.length;i++)
                {
                    if(i==nCurrentUserIndex)
                        batch.draw(_trFacePos2,initPos.x+55+i*150+nGapX,initPos.y+573+46,141,146);
                    else
                        batch.draw(_trFacePos1,initPos.x+55+i*150+nGapX,initPos.y+573+47,141,146);
                    // Each avatar is drawn 40x40, inset 50 px from its tile's left edge.
                    batch.draw(lstTexture.get(i).getTexture(),initPos.x+55+i*150+50+nGapX,initPos.y+573+47+7,40,40);
                    String fullName = lstFullName.get(i);
                    // Names of 12 or more characters are cut to their first 10 plus "...". For
                    // example, a 13-character name shows 10 characters and an ellipsis, while an
                    // 11-character name shows in full.
                    if(fullName.length()>=12) fullName = fullName.substring(0,10)+ "...";
                    GlyphLayout bound = new GlyphLayout(_fntUserName, fullName);
                    // The name is centred in the 141-wide tile: x = tile left + (141 − text width)
                    // / 2.
                    _fntUserName.draw(batch, fullName, initPos.x+55+(141-bound.width)/2.0f +i*150+nGapX,initPos.y+573+47+47);
                    bound = new GlyphLayout(_fntUserScore, lstScore[i]);
                    _fntUserScore.draw(batch, lstScore[i],initPos.x+55+(141-bound.width)/2.0f +i*150+nGapX,initPos.y+573+47+69);
                    batch.draw(_trFacePos3,initPos.x+55+i*150+47+nGapX,initPos.y+573+47+94);
                    bound = new GlyphLayout(_fntUserPos, ""+(i+1));
                    // The rank shown is i+1, centred in a 48-wide badge that starts 47 px into the
                    // tile.
                    _fntUserPos.draw(batch, ""+(i+1),initPos.x+55+i*150+47+(48-bound.width)/2.0f+nGapX,initPos.y+573+47+98);
                }
            }
        }
        else
        {
            batch.draw(_trDialog,initPos.x, initPos.y, 549, 668);
        }
        
       
        _fntTitle.draw(batch, "MISSION INFO", initPos.x +151, initPos.y+7);
        batch.draw(_trMissionBg, initPos.x+42, initPos.y+122+198);
        GlyphLayout bound = new GlyphLayout(_fntLevel, "Level " + _lvInfo.level);
        // The level label is centred in a 180-wide box starting 270 px into the dialog.
        _fntLevel.draw(batch, "Level " + _lvInfo.level, initPos.x + 75 + 195 + (180 - bound.width)/2.0f, initPos.y + 96);
        
        // Each star position lights once _nStar passes its index. With _nStar = 2, the first two
        // stars are active and the third is grey.
        if(_nStar>0)
        {
            batch.draw(_trStar1Active, initPos.x + 285, initPos.y + 165);
        }
        else
            batch.draw(_trStar1, initPos.x + 285, initPos.y + 165);
        
        if(_nStar>1)
        {
            batch.draw(_trStar1Active, initPos.x + 335, initPos.y + 165);
        }
        else
            batch.draw(_trStar1, initPos.x + 335, initPos.y + 165);
        
        if(_nStar>2)
        {
            batch.draw(_trStar1Active, initPos.x + 385, initPos.y + 165);
        }
            else
            batch.draw(_trStar1, initPos.x + 385, initPos.y + 165);
        batch.draw(_trCharacter, initPos.x + _cCharacterPos.x, initPos.y + _cCharacterPos.y);
        // In Score mode a positive nTime shows a time limit; otherwise the move limit is shown.
        if(_lvInfo.mode==LevelInfo.TargetMode.Score)
        {
            String msgInfo = "Get "+_lvInfo.nStar1+" Points";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
            if(_lvInfo.nTime>0)
                msgInfo = "You have "+_lvInfo.nTime+" seconds";
            else msgInfo = "You have "+_lvInfo.nMove+" moves";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
        }
        else if(_lvInfo.mode==LevelInfo.TargetMode.Block)
        {
            String msgInfo = "Release "+_lvInfo.nTotalChain+" jewels from chains";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
            msgInfo = "You have "+_lvInfo.nMove+" moves";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
            // The chain icon is drawn over a plain jewel at the same spot, so it appears as a
            // chained jewel.
            batch.draw(_atIcon.findRegion("Type1"),initPos.x+310,initPos.y+220);
            batch.draw(_atIcon.findRegion("chain1"),initPos.x+310,initPos.y+220);
        }
        else if(_lvInfo.mode==LevelInfo.TargetMode.CellType)
        {
            String msgInfo = "Clear "+_lvInfo.nTotalIce+" Ice Cells";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
            msgInfo = "You have "+_lvInfo.nMove+" moves";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
            batch.draw(_atIcon.findRegion("icon_ice1"),initPos.x+320,initPos.y+220);
        }
        else if(_lvInfo.mode==LevelInfo.TargetMode.Fall)
        {
            // When both targets are positive the text spans three lines and both icons are shown.
            // The final else also runs when neither target is positive.
            if(_lvInfo.nTargetBoat>0 && _lvInfo.nTargetKey>0)
            {
                
                String msgInfo = "Bring down "+_lvInfo.nTargetKey+" Keys";
                _fntMission.draw(batch, msgInfo, initPos.x + 52, initPos.y +330);
                msgInfo = "& "+_lvInfo.nTargetBoat+" Boats to the bottom";
                _fntMission.draw(batch, msgInfo, initPos.x + 165, initPos.y +360);
                msgInfo = "You have "+_lvInfo.nMove+" moves";
                _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +390);
                batch.draw(_atIcon.findRegion("fall1"),initPos.x+265,initPos.y+220);
                batch.draw(_atIcon.findRegion("fall2"),initPos.x+371,initPos.y+220);
            }
            else if(_lvInfo.nTargetBoat>0)
            {
                String msgInfo = "Bring down "+_lvInfo.nTargetBoat+" Boats to the bottom";
                _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
                msgInfo = "You have "+_lvInfo.nMove+" moves";
                _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
                batch.draw(_atIcon.findRegion("fall2"),initPos.x+320,initPos.y+220);
            }
            else
            {
                String msgInfo = "Bring down "+_lvInfo.nTargetKey+" Keys to the bottom";
                _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
                msgInfo = "You have "+_lvInfo.nMove+" moves";
                _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
                batch.draw(_atIcon.findRegion("fall1"),initPos.x+320,initPos.y+220);
            }
        }
        else if(_lvInfo.mode==LevelInfo.TargetMode.Kill)
        {
            // _sprite is created in the constructor only for Kill mode, which is the only branch
            // that renders it.
            _sprite.render();
            String msgInfo = "Kill "+_lvInfo.nTotalMonster+" Monsters.";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +340);
            msgInfo = "You have "+_lvInfo.nMove+" moves";
            _fntMission.draw(batch, msgInfo, initPos.x + 60, initPos.y +380);
        }
       
       _btnPlay.render();
       // The dialog leaves only after the button's press animation finishes. The Out check stops
       // animTime from being reset to 0 on every frame of the slide out.
       if(_clickButton!=null && _clickButton.isAnimFinish() && _state != State.Out )
       {
           if(_clickButton==_btnPlay)
           {
               animTime = 0;
               _state = State.Out;
           }
           
       }
       // Resets the batch tint to opaque white for whatever is drawn after this dialog.
       batch.setColor(new Color(1,1,1,1f));
       // Runs once, on the first frame after the loading flag has been cleared, and copies the
       // friend data out of preferences into the three parallel lists.
       if(_stateGame._isFacebookLogin && _isLoadinFinish == false && prefs.getBoolean("LoadingFriendScore")==false)
       {
           String userName = prefs.getString("UserName");
           // split with limit -1 keeps trailing empty fields, so ListFriend ids and ListFullName
           // names stay aligned by index j.
           String []lstUserId = prefs.getString("ListFriend").split(",",-1);
           String []tempListFullName = prefs.getString("ListFullName").split("##",-1);
           lstScore = prefs.getString("FriendUserScore").split(",",-1);
           // Splitting an empty string yields one empty element, so that case is turned into an
           // empty list.
           if(lstScore.length==1 && lstScore[0].equals(""))
                   lstScore = new String[0];
           String []tempListFriendUserName = prefs.getString("FriendUserName").split(",",-1);
           if(tempListFriendUserName.length==1 && tempListFriendUserName[0].equals("") == true)
               tempListFriendUserName = new String[0];
           // Each friend entry adds exactly one texture and one name, keeping lstTexture and
           // lstFullName in step with the score order.
           for(int i=0;i<tempListFriendUserName.length;i++)
           {
               lstTexture.add(new WebTexture(tempListFriendUserName[i], _trUserDefault));
               if(!tempListFriendUserName[i].equals(userName) )
               {
                   boolean added = false;
                   for(int j=0;j<lstUserId.length;j++)
                   {
                       if(lstUserId[j].equals(tempListFriendUserName[i]))
                       {
                           lstFullName.add(tempListFullName[j]);
                           added = true;
                           break;
                       }
                   }
                   // An id missing from ListFriend still gets a blank name, so later entries keep
                   // their indices.
                   if(!added) lstFullName.add(" ");
               }
               else
               {
                    // The entry matching the player's own UserName takes the player's FullName and
                    // becomes the highlighted tile.
                    nCurrentUserIndex = i;
                    lstFullName.add(prefs.getString("FullName"));
               }
           }
           _isLoadinFinish = true;
       }
    }
    public void touchDown(int x,int y)
    {
        // The Play button takes priority. A drag starts only inside the 538x240 high-score panel
        // drawn at initPos plus (8, 553).
        _isClicking = false;
        if(_btnPlay.isClicked(x, y))
        {
            _clickButton = _btnPlay;
        }
        else if (_stateGame._isFacebookLogin && x >= initPos.x + 8 && x <= initPos.x + 8 + 538 && y >= initPos.y + 553 && y <= initPos.y + 553 + 240)
        {
            _isClicking = true;
            nDownX = x;
            // The drag is tracked relative to its start point. For example, with a cached offset
            // of -150, a touch at x 300 dragged to x 250 gives nGapX = -150 + 250 − 300 = -200.
            nCacheGapX = nGapX;
        }
        if(_clickButton!=null && _playSoundEffect) _sfClick.play();
    }
    public void touchDragged(int x,int y)
    {
        if(_isClicking)
        {
            nGapX = nCacheGapX+x-nDownX;
        }
    }
    public void touchUp(int x,int y)
    {
        if(_isClicking)
        {
            // On release the offset is clamped: no gap on the left, and the strip's right end may
            // not pass the 441 px view, which is three tiles (3*141 + 2*9). With 5 entries the
            // strip is 741 px wide, so offsets below -300 snap to -(2*150) = -300; a strip of
            // fewer than three tiles snaps back to 0.
            if(nGapX>0)
                nGapX = 0;
            else if(nGapX + (lstTexture.size()*141 + (lstTexture.size()-1)*9)  <441)
                    nGapX = Math.min(0, -((lstTexture.size()-3)*141+ (lstTexture.size()-3)*9));
        }
    }
}
