package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * GameHost sets a server default only when the property is null, so a port left here would
	 * point the next test at a stopped server. Leftover user properties would also start later
	 * tests logged in.
	 */
	@After
	public void signOut() {
		System.clearProperty("facebook.user");
		System.clearProperty("facebook.friends");
		System.clearProperty("jewelsquest.scoreoid");
	}

	/** The map with levels 1..unlocked active and stars on the first three. */
	private GameHost map(int unlocked) {
		GameHost host = new GameHost();
		SharedPreferences.Editor editor = host.activity.getSharedPreferences("Settings", 0).edit();
		for (int i = 1; i <= unlocked; i++)
			editor.putBoolean("Active" + i, true);
		// Star counts are kept per level under Star1, Star2, and so on.
		editor.putInt("Star1", 3).putInt("Star2", 1).putInt("Star3", 2).commit();
		host.enter("StateMenu");
		host.app.changeState("StateLevel");
		host.enter("StateLevel");
		host.until(() -> host.phase().equals("Wait"), 60);
		return host;
	}

	@Test
	public void showsEveryLevelLockedPastTheLastUnlockedWithItsStars() {
		GameHost host = map(5);
		List<Button> buttons = GameHost.field(host.state(), "_lstButton");
		List<Integer> stars = GameHost.field(host.state(), "lstStar");
		assertEquals(StateLevel.MAX_LEVEL, buttons.size());
		assertEquals(Integer.valueOf(3), stars.get(0));
		assertEquals(Integer.valueOf(1), stars.get(1));
		assertEquals(Integer.valueOf(2), stars.get(2));
		// Level 5 is unlocked but unplayed, so it reads 0 stars; level 6 and every level after it
		// are locked and read -1.
		assertEquals(Integer.valueOf(0), stars.get(4));
		assertEquals(Integer.valueOf(-1), stars.get(5));
		assertEquals(Integer.valueOf(-1), stars.get(179));
		// lastLevel is zero-based, so index 4 is level 5, the last one unlocked.
		assertEquals(4, (int) GameHost.field(host.state(), "lastLevel"));
	}

	@Test
	public void pickingALockedLevelDoesNothingAndAnUnlockedOneStartsIt() {
		GameHost host = map(2);
		List<Button> buttons = GameHost.field(host.state(), "_lstButton");
		Button locked = buttons.get(2);
		host.tap(locked.getX() + 10, locked.getY() + 10);
		// Fifteen 33 ms frames are longer than the 0.2 s press animation, so a working button
		// would have acted by now.
		host.frames(15);
		assertTrue(host.in("StateLevel"));

		Button second = buttons.get(1);
		host.tap(second.getX() + 10, second.getY() + 10);
		host.enter("StateGame");
		assertEquals(2, host.activity.getSharedPreferences("Settings", 0).getInt("CurrentLevel", 0));
		assertEquals(2, ((StateGame) host.state())._levelInfo.level);
	}

	@Test
	public void scrollsWithinTheMapAndGoesHome() {
		GameHost host = map(1);
		int top = GameHost.field(host.state(), "_pageY");
		host.drag(300, 300, 300, 700);
		int moved = GameHost.field(host.state(), "_pageY");
		// A 400 px downward drag moves the page by 400, within a tolerance of 1.
		assertEquals(top + 400, moved, 1);
		host.drag(300, 700, 300, 100);
		assertEquals(-320, (int) GameHost.field(host.state(), "_pageY"));

		host.tapButton(host.state(), "_btnHome");
		host.enter("StateMenu");
		host.app.changeState("StateLevel");
		host.enter("StateLevel");
		// The back key leaves the map for the menu, as the home button does.
		host.back();
		host.enter("StateMenu");
	}

	@Test
	public void theLoggedInPlayerStandsAtTheLastUnlockedLevel() throws Exception {
		StandInServer server = StandInServer.start(0, null);
		// The server's actual port is read back and placed in the scoreoid address.
		System.setProperty("jewelsquest.scoreoid", "http://127.0.0.1:" + server.port() + "/scoreoid/");
		System.setProperty("facebook.user", "100:Ann Player");
		System.setProperty("facebook.friends", "200:Bob Friend");
		GameHost login = new GameHost();
		login.enter("StateMenu");
		login.app.onFacebookLogin();
		login.frames(5);
		GameHost host = map(8);
		assertTrue(host.app.isFacebookLogin());
		host.frames(3);
		// With 8 levels unlocked and the player logged in, the marker stands at index 7, which is
		// level 8.
		assertEquals(7, (int) GameHost.field(host.state(), "lastLevel"));
		server.stop();
	}

	@Test
	public void aLoggedInPlayerWithNoFriendsOpensTheMapFromPlay() {
		System.setProperty("facebook.user", "731:Mira Quell");
		GameHost host = new GameHost();
		host.enter("StateMenu");
		host.tapButton(host.state(), "_btnFacebook");
		host.until(() -> host.app.isFacebookLogin(), 100);
		host.tapButton(host.state(), "_mnCampaign");
		host.enter("StateLevel");
		// Waits until the map reports its loading finished, so the friend data has had a chance to
		// arrive.
		host.until(() -> GameHost.<Boolean>field(host.state(), "_isLoadinFinish"), 100);
		host.frames(10);
		assertTrue(host.in("StateLevel"));
		// With no friends, no level holds a friend count.
		assertTrue(GameHost.<java.util.Map<?, ?>>field(host.state(), "_lstLevelCount").isEmpty());
	}
}
