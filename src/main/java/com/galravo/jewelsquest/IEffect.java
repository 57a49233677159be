/*
 * A per-frame visual effect that is rendered until isFinish reports true and is placed with
 * setPosition.
 */
package com.galravo.jewelsquest;

public interface IEffect {
	public void render();
	public boolean isFinish();
	public void setPosition(int x, int y);
}
