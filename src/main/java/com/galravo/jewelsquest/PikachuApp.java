/*
 * Runs the game as a libGDX application: it keeps a table of named screen states and lets the
 * current one update and draw each frame inside a letterboxed 640×960 virtual screen. It also
 * passes ads, score, dialog, social and achievement requests on to the platform handler given at
 * construction. changeState only records a switch, and render applies it at the end of the frame,
 * after drawing, so a state never changes mid-frame. The replaced state is unloaded at the end of
 * the following frame. render needs the viewport that resize builds, and libGDX calls resize after
 * create.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

public class PikachuApp implements ApplicationListener 
{	
	
	// The resolution that is used for displaying the game background and tile coordinates.
	public final static int VIRTUAL_WIDTH		= 640;
	public final static int VIRTUAL_HEIGHT		= 960;


	
	// The aspect ratio is used in conjunction with the virtual resolution to calculate the viewport
	// that the game should be displayed in.	
	private final static float ASPECT_RATIO		= 0.67f;
	
	public enum Platform
	{
		Desktop,
		Android,
		Web
	}
	/**
	 * Any value other than Android makes create load the hand cursor and render draw it. It is
	 * read in create, so it has to be set before the listener starts.
	 */
	public static Platform	platform			=Platform.Desktop;
	public static String PRE_EMAIL="pikachu_";
	public static int MAX_DAY = 1;
	public static int LAUNCH_COUNT = 3;

	/**
	 * Keyed by the names passed to changeState, and filled once in create.
	 */
	private HashMap<String, State>	_states				= null;
	private State					_currentState		= null;
	/**
	 * Set by changeState and consumed by performPendingStateChange at the end of a frame. An
	 * unknown name sets it to null, which also cancels an earlier pending switch.
	 */
	private State					_nextState			= null;
	/**
	 * The state just left, kept until the frame after the switch so its assets are freed only
	 * after the new state has rendered once.
	 */
	private State					_oldState			= null;
	
	
	private AssetManager			_assetManager		= null;
	private SpriteBatch				_batch				= null;
	private OrthographicCamera		_camera				= null;	
	private Rectangle				_viewport			= null;
	private TextureRegion 			_imgMouse			= null;
	private Vector3					_mousePos			= null;
	/**
	 * Set once in the constructor. Each request method below calls it directly; showAdv and
	 * hideAdv pass true and false to showAds.
	 */
	private IActivityRequestHandler myRequestHandler;
	private Preferences prefs = null;

	
	public PikachuApp(IActivityRequestHandler handler) {
		myRequestHandler = handler;
	}
	
	@Override
	public void create() 
	{
		_mousePos		= new Vector3();
		_assetManager 	= new AssetManager();		
		_states 		= new HashMap<String, State>();		
			
		Animation.init();
		if(platform!=Platform.Android){
			_assetManager.load("handCursor.png", Texture.class);		
			_assetManager.finishLoading();
		
			_imgMouse = new TextureRegion(_assetManager.get("handCursor.png", Texture.class));
			// The camera is y-down, so the cursor texture is flipped to appear upright.
			_imgMouse.flip(false, true);
		}
		_batch			= new SpriteBatch();
		_camera			= new OrthographicCamera(VIRTUAL_WIDTH,VIRTUAL_HEIGHT);
		// Passing true puts the origin at the top-left with y growing downward, which matches
		// window input coordinates.
		_camera.setToOrtho(true, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        // Hides the system pointer so that only the drawn hand cursor shows.
        Gdx.input.setCursorCatched(true);

		_states.put("StateSplash", 		new StateSplash(this));
		_states.put("StateLevel", 		new StateLevel(this));		
		_states.put("StateGame", 		new StateGame(this));
		_states.put("StateMenu", 		new StateMenu(this));		
		changeState("StateSplash");
	}
	
	@Override
	public void dispose() 
	{
		// The current state unloads before the asset manager is disposed, so its assets still
		// exist while it unloads.
		if (_currentState != null)
			_currentState.unload();
		_batch.dispose();
		_assetManager.dispose();
	}
	
	@Override
	public void pause() 
	{

        if (_currentState != null)
        {
            _currentState.pauseEvent();
        }
	}


	@Override
	public void render() 
	{
		_camera.update();
		// Draws only into the letterboxed rectangle from resize; _viewport stays null until resize
		// has run.
		Gdx.gl.glViewport((int)_viewport.x, (int)_viewport.y, (int)_viewport.width, (int)_viewport.height);
		_batch.setProjectionMatrix(_camera.combined);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        _batch.begin();
        
        // The current state is still null until the first pending state change has been applied.
		if (_currentState != null)
		{
			_currentState.update(Gdx.graphics.getDeltaTime());
			_currentState.render();
		}
		if(platform!=Platform.Android){
			// Window coordinates are converted to the virtual screen so the cursor stays on the
			// pointer despite scaling and letterbox offsets.
			_mousePos.x = Gdx.input.getX();
			_mousePos.y = Gdx.input.getY();
			unproject(_mousePos);			
			_batch.draw(_imgMouse, _mousePos.x, _mousePos.y);		
		}
		_batch.end();
        // Unloading runs before the switch. A state replaced in this frame is therefore unloaded
        // at the end of the next one, after the new state's first update and render.
        performPendingAssetsUnloading();
		performPendingStateChange();
	}
	
	@Override
	public void resize(int width, int height) 
	{
		float			aspectRatio = (float)width / (float)height;
		Vector2			crop 		= new Vector2(0f, 0f);
        float           scale;
        float           w;
        float           h;
		
		// For a window wider than the target, the height is fitted and the image centred
		// horizontally. For example, 1920×1080 gives scale 1.125, width 720 and crop.x
		// (1920-720)/2 = 600.
		if(aspectRatio > ASPECT_RATIO)
		{
            scale   = (float)height/(float)VIRTUAL_HEIGHT;
            crop.x  = (width - VIRTUAL_WIDTH*scale)/2f;
		}
		else if(aspectRatio < ASPECT_RATIO)
		{
            // For a window taller than the target, the width is fitted. For example, 1080×1920
            // gives scale 1.6875 and height 1620.
            scale   = (float)width/(float)VIRTUAL_WIDTH;
            // The whole surplus (300 pixels in that example) goes to the y offset rather than
            // being split, so with GL's bottom-left origin the image sits at the top of the
            // window.
            crop.y  = height - (float)VIRTUAL_HEIGHT*scale;
		}
		else
		{
            scale   = (float)width/(float)VIRTUAL_WIDTH;
		}

        w 			= (float)VIRTUAL_WIDTH*scale;
        h 			= (float)VIRTUAL_HEIGHT*scale;		
		_viewport   = new Rectangle(crop.x, crop.y, w, h);	    
	}

	@Override
	public void resume() 
	{	
		if (_currentState != null)
        {
            _currentState.resumeEvent();
        }
	}
	
	
	public boolean changeState( String stateName )
	{
		// Quitting asks the app to exit. "StateQuit" is not in the table, so the call still
		// returns false and clears any pending switch.
		if(stateName.equals("StateQuit"))
		{
			Gdx.app.exit();
		}
		_nextState = _states.get(stateName);
		return _nextState != null;		
	}

    public AssetManager getAssetManager()
	{
		return _assetManager;
	}
	public SpriteBatch getSpriteBatch()
	{
		return _batch;
	}
	public OrthographicCamera getCamera()
	{
		return _camera;
	}
	/**
	 * Maps a window point into the virtual screen, taking the viewport's offset and size into
	 * account.
	 */
	public void unproject(Vector3 mousePos)
	{
		_camera.unproject(mousePos, _viewport.x, _viewport.y, _viewport.width, _viewport.height);
	}
	private void performPendingStateChange()
	{
		if( _nextState != null )
		{
			if (_currentState != null)
            {
                _currentState.pause();
            }

			// Clears input routing so that no events reach the outgoing state during the switch.
			Gdx.input.setInputProcessor(null);
			_oldState		= _currentState;
			_currentState	= _nextState;
			_currentState.load();
			_nextState		= null;			
			_currentState.resume();
			// Keeps the Android back key delivered to the game instead of the system.
			Gdx.input.setCatchBackKey( true );			
		}
	}


	private void performPendingAssetsUnloading()
	{
		// Skips the unload when the switch targeted the state that was already current.
		if( _oldState != null && _oldState != _currentState )
		{
			_oldState.unload();
            _oldState    = null;
		}
	}
	
	/**
	 * Requests forwarded to the platform request handler.
	 */
	
	public void showAdv()
	{
		myRequestHandler.showAds(true);
	}
	
	public void hideAdv(){
		myRequestHandler.showAds(false);
	}
	
	public void gotoApp(){
		myRequestHandler.gotoApp();
	}
	
	public void moreApp(){
		myRequestHandler.moreApp();
	}
	
	public void submitScore(int score,int level,boolean isLastLevel,int star){
		myRequestHandler.submitScore(score,level,isLastLevel,star);
	}

	public void getFriendBestScore(int level) {
		myRequestHandler.getFriendBestScore(level);	
	}
	
	public void getListFriendLastLevel(){
		myRequestHandler.getListFriendLastLevel();
	}
	
	public void showOkDialog(IConfirmHandler handler, int msgid){
		myRequestHandler.showOkDialog(handler, msgid);
	}
	
	public void showRateDialog(){
		myRequestHandler.showRateDialog();
	}
	
	public void showStartApp(){	
		myRequestHandler.showStartApp();
	}
	
	public String readUpdateLevel(int level){
		return myRequestHandler.readUpdateLevel(level);
	}
	
	public void submitWin(int level, int move,int score,int fail){
		myRequestHandler.submitWin(level, move,score,fail);		
	}
	
	public void submitFail(int level, int item){
		myRequestHandler.submitFail(level, item);
	}
	
	public void postOnFacebook(int score, int mode,int level,int star){
		myRequestHandler.postOnFacebook(score, mode,level,star);
	}

	public boolean onFacebookLogin() {
		return myRequestHandler.onFacebookLogin();
	}
	
	public boolean isFacebookLogin(){
		return myRequestHandler.isFacebookLogin();
	}
	
	public void submitAllScore(){
		myRequestHandler.submitAllScore();
	}
	
	public void showAchivementBoard(){
		myRequestHandler.showAchivementBoard();
	}
	
	public void increaseKillMonter(){
		myRequestHandler.increaseKillMonter();
	}
	
	public void increaseCollect(){
		myRequestHandler.increaseCollect();
	}
	
	public void unlockAchiveSwap(int point) {
		myRequestHandler.unlockAchiveSwap(point);
	}

	public void unlockAchivePlayer(int level) {
		myRequestHandler.unlockAchivePlayer(level);
	}

	public void increaseAchiveMagicJewels() {
		myRequestHandler.increaseAchiveMagicJewels();
	}
	
}
