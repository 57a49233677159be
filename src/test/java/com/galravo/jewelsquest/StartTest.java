package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashLoadsEveryAssetAndHandsOverToTheMenu() {
		GameHost host = new GameHost();
		host.until(() -> host.in("StateSplash"), 5);
		// The loading bar's foreground fills without losing its flip.
		host.frame();
		assertEquals("Loading", host.phase());
		assertTrue(((TextureRegion) GameHost.field(host.state(), "_loadingActive")).isFlipY());
		host.enter("StateMenu");
		assertTrue(host.app.getAssetManager().isFinished());
		// logo.pak is unloaded with the splash; the other four atlases stay for every screen.
		assertEquals(4, host.app.getAssetManager().getAll(TextureAtlas.class, new com.badlogic.gdx.utils.Array<TextureAtlas>()).size);
		host.until(() -> host.phase().equals("Active"), 10);

		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		long firstLaunch = settings.getLong("date_firstlaunch", 0);
		assertTrue(firstLaunch > 0);
		assertEquals(1, settings.getInt("launch_count", 0));

		// A second start counts a launch and keeps the first launch date.
		GameHost again = new GameHost();
		assertEquals(2, settings.getInt("launch_count", 0));
		assertEquals(firstLaunch, settings.getLong("date_firstlaunch", 0));
		assertTrue((again.activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
