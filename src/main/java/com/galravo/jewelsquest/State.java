package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Base of every screen that PikachuApp switches: load and resume on entering, pause on leaving,
 * unload one frame later, update and render each frame. Input methods a screen doesn't override
 * answer false.
 */
public abstract class State implements InputProcessor {
	protected PikachuApp _parent;

	public State(PikachuApp parent) {
		_parent = parent;
	}

	public abstract void load();

	public abstract void unload();

	public abstract void update(double deltaT);

	public abstract void render();

	public abstract void resume();

	/**
	 * Called once the queued assets are loaded; the screen starts taking input.
	 */
	public void assignResources() {
		Gdx.input.setInputProcessor(this);
	}

	public void pause() {
	}

	public void pauseEvent() {
	}

	public void resumeEvent() {
	}

	/**
	 * The whole of an already loaded texture as a new region, flipped for the y-down camera.
	 */
	public static TextureRegion loadTexture(AssetManager assetManager, String path) {
		TextureRegion region = new TextureRegion(assetManager.get(path, Texture.class));
		region.flip(false, true);
		return region;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
}
