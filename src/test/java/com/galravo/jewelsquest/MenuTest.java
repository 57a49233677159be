/*
 * Robolectric tests of the start menu, each driving a GameHost that enters StateMenu, taps buttons
 * by field name and checks the menu's fields, the "Settings" preferences, dialogs and started
 * activities. Facebook and Play Games sign-in come from the system properties facebook.user,
 * facebook.friends and playgames.player. signOut clears these after every test, so one test's
 * login cannot reach the next.
 */
package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.badlogic.gdx.audio.Music;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@After
	public void signOut() {
		System.clearProperty("facebook.user");
		System.clearProperty("facebook.friends");
		System.clearProperty("playgames.player");
	}

	private GameHost menu() {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		// Waits, bounded by 10, until the phase leaves Loading; callers expect the menu to take
		// taps once this returns.
		host.until(() -> !host.phase().equals("Loading"), 10);
		return host;
	}

	@Test
	public void musicAndEffectTogglesChangeAndAreSaved() {
		GameHost host = menu();
		State menu = host.state();
		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		// GameHost.field takes the field name as a string, so renaming _song or any other named
		// field breaks these tests only at run time.
		Music song = GameHost.field(menu, "_song");
		assertTrue(song.isPlaying());

		host.tapButton(menu, "_btnMusic");
		assertFalse(song.isPlaying());
		// The default is true here, so the assertion proves that false was written rather than
		// left unset.
		assertFalse(settings.getBoolean("Music", true));
		// assertSame checks the button's background is the very icon object the menu holds, not an
		// equal copy.
		assertSame(GameHost.field(menu, "iconMusicMute"), GameHost.field(GameHost.field(menu, "_btnMusic"), "_background"));
		host.tapButton(menu, "_btnMusic");
		assertTrue(song.isPlaying());
		// The default is now false, so passing proves that true was stored again.
		assertTrue(settings.getBoolean("Music", false));

		host.tapButton(menu, "_btnEffect");
		assertFalse(settings.getBoolean("Effect", true));
		assertSame(GameHost.field(menu, "iconSoundMute"), GameHost.field(GameHost.field(menu, "_btnEffect"), "_background"));

		// Both settings hold on the next start.
		GameHost again = menu();
		// A new host reads the saved preferences at start; _playSoundEffect false shows the Effect
		// setting was loaded.
		assertFalse((Boolean) GameHost.field(again.state(), "_playSoundEffect"));
	}

	@Test
	public void playActsOnceItsPressHasShownAndOpensTheMap() {
		GameHost host = menu();
		host.tapButton(host.state(), "_mnCampaign");
		// Straight after the tap the state is still StateMenu, so the press is shown first; enter
		// then requires StateLevel.
		assertTrue(host.in("StateMenu"));
		host.enter("StateLevel");
	}

	@Test
	public void backOnTheMenuShowsTheExitDialog() {
		GameHost host = menu();
		host.back();
		// One frame lets the back press reach the menu before the latest dialog is looked up.
		host.frame();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the click posted before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(host.activity.isFinishing());

		// The same dialog is shown again so its three buttons are tried in turn: negative keeps
		// the activity, neutral opens the store page, positive finishes the activity.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("market://details?id=com.galravo.jewelsquest", store.getDataString());

		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void facebookHintFromLevelFourClosesWithOk() {
		GameHost first = new GameHost();
		// CurrentLevel 4 is committed before the menu is entered, so the menu starts in its Help
		// phase with the hint dialog open.
		first.activity.getSharedPreferences("Settings", 0).edit().putInt("CurrentLevel", 4).commit();
		first.enter("StateMenu");
		assertEquals("Help", first.phase());
		InformationDlg hint = GameHost.field(first.state(), "_infoDlg");
		// Forty frames let the hint finish appearing before its OK button is tapped.
		first.frames(40);
		first.tapButton(hint, "_btnOk");
		first.until(() -> first.phase().equals("Active"), 20);
		assertNull(GameHost.field(first.state(), "_infoDlg"));
		// Shown once only.
		assertEquals("Active", menu().phase());
	}

	@Test
	public void facebookLoginShowsTheNameAndKeepsTheFriends() {
		// The user is given as id:name and the friends as a comma-separated list of id:name pairs.
		System.setProperty("facebook.user", "100:Ann Player");
		System.setProperty("facebook.friends", "200:Bob Friend,300:Cy Friend");
		GameHost host = menu();
		assertFalse(host.app.isFacebookLogin());
		host.tapButton(host.state(), "_btnFacebook");
		host.until(() -> host.app.isFacebookLogin() && "Ann Player".equals(GameHost.field(host.state(), "_fullName")), 100);

		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		// Ids are stored joined with commas and full names joined with ##, both in the order the
		// property lists them.
		assertEquals("100", settings.getString("UserName", ""));
		assertEquals("Ann Player", settings.getString("FullName", ""));
		assertEquals("200,300", settings.getString("ListFriend", ""));
		assertEquals("Bob Friend##Cy Friend", settings.getString("ListFullName", ""));
		// The next start finds the kept session.
		assertTrue(new GameHost().app.isFacebookLogin());
	}

	@Test
	public void facebookLoginFailsWithoutAUser() {
		GameHost host = menu();
		host.tapButton(host.state(), "_btnFacebook");
		host.frames(60);
		assertFalse(host.app.isFacebookLogin());
		// Without facebook.user, login stays off and _fullName stays empty after 60 frames.
		assertEquals("", GameHost.field(host.state(), "_fullName"));
	}

	@Test
	public void achievementsBoardOpensOnlyWhenSignedIn() {
		GameHost signedOut = menu();
		signedOut.tapButton(signedOut.state(), "_mnAchieve");
		signedOut.frames(10);
		// Signed out, the tap starts no activity.
		assertNull(shadowOf(signedOut.activity).getNextStartedActivity());

		// Set before menu() so the new host starts signed in to Play Games.
		System.setProperty("playgames.player", "player1");
		GameHost host = menu();
		host.tapButton(host.state(), "_mnAchieve");
		host.frames(10);
		Intent board = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", board.getAction());
	}
}
