/*
 * Robolectric tests of the game's network and platform calls. Before each test, a StandInServer is
 * started on a local port with a temporary folder of level files. The base URLs for the scoreoid,
 * graph and levels paths are put into jewelsquest.* system properties. Helpers build a GameHost
 * with music off, log in from the menu through the facebook.* properties, open a level at its
 * mission dialog, make the first possible swap and win a Score level in one move. Tests compare
 * what the server recorded (scores, fields, stats) and the Play Games achievement steps with the
 * game's preferences and dialog fields. stop clears every property the class sets and stops the
 * server.
 */
package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The game's outside services, reached through the stand-ins: ads, achievements, scores, level updates. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	private File updates;

	@Before
	public void serve() throws IOException {
		// Files written to this folder are what the levels path serves as level updates.
		updates = tmp.newFolder();
		// Port 0 is passed here; the port actually used is read back through server.port() for the
		// base URL.
		server = StandInServer.start(0, updates);
		String base = "http://127.0.0.1:" + server.port() + "/";
		// Each base ends in a slash so request paths are appended directly.
		System.setProperty("jewelsquest.scoreoid", base + "scoreoid/");
		System.setProperty("jewelsquest.graph", base + "graph/");
		System.setProperty("jewelsquest.levels", base + "levels/");
	}

	@After
	public void stop() {
		// Also clears the login properties that login() and some tests set.
		for (String p : new String[] { "jewelsquest.scoreoid", "jewelsquest.graph", "jewelsquest.levels", "facebook.user",
				"facebook.friends", "playgames.player" })
			System.clearProperty(p);
		server.stop();
	}

	private static SharedPreferences prefs(GameHost host) {
		return host.activity.getSharedPreferences("Settings", 0);
	}

	private static File bundled(int level) {
		// The path is relative to the working directory, so these tests read the assets from the
		// module root.
		return new File("src/main/assets/levels/Level" + level + ".xml");
	}

	/** The first bundled level above min of the mode, without a timer (above 9: no tutorial). */
	private static int level(String mode, int min) throws IOException {
		// Scans upward from min + 1 and stops at the first missing file. Matching is textual, on
		// the Mode tag and a Time of 0; (?s) lets .* cross line breaks.
		for (int n = min + 1; bundled(n).exists(); n++) {
			String xml = Files.readString(bundled(n).toPath());
			if (xml.matches("(?s).*<Mode>\\s*" + mode + "\\s*</Mode>.*") && xml.matches("(?s).*<Time>\\s*0\\s*</Time>.*"))
				return n;
		}
		throw new AssertionError("no " + mode + " level");
	}

	/**
	 * A game with music off: a looping song under ShadowMediaPlayer doubles its pending events at
	 * each loop, which slows long runs down until they stall.
	 */
	private static GameHost start() {
		GameHost host = new GameHost();
		// Committed before any state is entered, so the menu starts with music off.
		prefs(host).edit().putBoolean("Music", false).commit();
		return host;
	}

	private static GameHost menu() {
		GameHost host = start();
		host.enter("StateMenu");
		// Unlike MenuTest's menu(), this waits for Active, so any startup hint or loading is over.
		host.until(() -> host.phase().equals("Active"), 20);
		return host;
	}

	/** Logs in from the menu as Ann (100) with friends Bob (200) and Cy (300). */
	private static GameHost login() {
		System.setProperty("facebook.user", "100:Ann Player");
		System.setProperty("facebook.friends", "200:Bob Friend,300:Cy Friend");
		GameHost host = menu();
		host.tapButton(host.state(), "_btnFacebook");
		// Login is done once the menu shows the full name from facebook.user.
		host.until(() -> "Ann Player".equals(GameHost.field(host.state(), "_fullName")), 100);
		return host;
	}

	/** Opens the level at its mission dialog. */
	private static StateGame mission(GameHost host, int level) {
		// CurrentLevel decides which level StateGame opens.
		prefs(host).edit().putInt("CurrentLevel", level).commit();
		host.app.changeState("StateGame");
		host.enter("StateGame");
		host.until(() -> host.phase().equals("Mission"), 20);
		return (StateGame) host.state();
	}

	/** Closes the mission dialog with Play and waits for the board. */
	private static void play(GameHost host, StateGame game) {
		Object dlg = GameHost.field(game, "_missionDlg");
		// Play is tapped only once the dialog's own _state reads Active; String.valueOf turns the
		// enum, or null, into text.
		host.until(() -> String.valueOf((Object) GameHost.field(dlg, "_state")).equals("Active"), 60);
		host.tapButton(dlg, "_btnPlay");
		host.until(() -> host.phase().equals("Wait"), 200);
	}

	private static StateGame play(GameHost host, int level) {
		StateGame game = mission(host, level);
		play(host, game);
		return game;
	}

	/**
	 * Makes the first possible swap by tapping both cells, then waits for the phase (a finish or a
	 * last try that sets off specials can take hundreds of frames).
	 */
	private static void swap(GameHost host, StateGame game, String phase) {
		// Taps every coordinate of the first offered solution in order, on the same 78 px grid at
		// (8, 105) as the board.
		for (Coord c : ((Board) GameHost.field(game, "_board")).fullSolutions().get(0))
			host.tap(8 + 78 * c.x + 39, 105 + 78 * c.y + 39);
		host.until(() -> host.phase().equals(phase), 3000);
	}

	/** Wins a Score level with its last move: one point is enough for one star, two stars here. */
	private static WinGameDlg win(GameHost host, StateGame game) {
		// With both star thresholds at 1, any scoring move earns two stars, and one move left ends
		// the level on this swap.
		game._levelInfo.nStar1 = game._levelInfo.nStar2 = 1;
		game._remainMoves = 1;
		swap(host, game, "FinishGame");
		return GameHost.field(game, "_winGameDlg");
	}

	/** Scores the stand-in holds for the user, as "level:score:stars". */
	private List<String> scores(String user) {
		List<String> list = new ArrayList<String>();
		// Reads under the server's lock; a user with no scores gives an empty list, and each
		// stored array is joined with colons.
		synchronized (server) {
			for (String[] s : server.scores.getOrDefault(user, new ArrayList<String[]>()))
				list.add(String.join(":", s));
		}
		return list;
	}

	private void awaitStat(GameHost host, String start) {
		// Polls, bounded by 300, for a recorded stat line that begins with start, reading the list
		// under its own lock.
		host.until(() -> {
			synchronized (server.stats) {
				return server.stats.stream().anyMatch(s -> s.startsWith(start));
			}
		}, 300);
	}

	/** Drags a dialog's strip of friends 100 px to the left: with fewer than three, it snaps back to 0. */
	private static void dragFriends(GameHost host, Object dlg) {
		// The drag starts 300 px right and 650 px below initPos and moves 100 px left along the
		// same row.
		Coord at = GameHost.field(dlg, "initPos");
		host.drag(at.x + 300, at.y + 650, at.x + 200, at.y + 650);
		assertEquals(0, (int) GameHost.field(dlg, "nGapX"));
	}

	@Test
	public void bannerHidesAndShowsAndTheInterstitialShowsAboutOneTimeInFour() {
		GameHost host = menu();
		View banner = GameHost.field(host.activity, "adView");
		host.app.hideAdv();
		// One frame lets the hide request reach the banner view.
		host.frame();
		assertEquals(View.GONE, banner.getVisibility());
		host.app.showAdv();
		host.frame();
		assertEquals(View.VISIBLE, banner.getVisibility());

		InterstitialAd ad = GameHost.field(host.activity, "interstitial");
		// The main looper is idled after each of the 200 calls. The ad stays loaded throughout,
		// and the show count must land between 20 and 90, a wide band around the 50 that one in
		// four gives.
		for (int i = 0; i < 200; i++) {
			host.app.showStartApp();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ad.isLoaded());
		}
		assertTrue("shown " + ad.getShowCount(), ad.getShowCount() >= 20 && ad.getShowCount() <= 90);
	}

	@Test
	public void achievementsWaitWhileSignedOutAndReachPlayGamesUnderTheirIds() throws IOException {
		GameHost out = menu();
		// Signed out, these calls reach no achievement; the counts are kept in preferences
		// instead.
		out.app.increaseKillMonter();
		out.app.increaseKillMonter();
		out.app.increaseCollect();
		out.app.increaseAchiveMagicJewels();
		out.app.unlockAchiveSwap(2600);
		out.frame();
		assertTrue(Games.Achievements.getSteps().isEmpty());
		assertTrue(Games.Achievements.getUnlocked().isEmpty());
		SharedPreferences settings = prefs(out);
		assertEquals(2, settings.getInt("KillMonster", 0));
		assertEquals(1, settings.getInt("CollectItem", 0));
		assertEquals(1, settings.getInt("MagicJewels", 0));

		// Signed in, a monster killed in a Kill level sends the two pending kills with its own.
		System.setProperty("playgames.player", "player1");
		GameHost host = menu();
		StateGame game = play(host, level("Kill", 9));
		Board board = GameHost.field(game, "_board");
		Coord monster = null;
		// Keeps the last monster found in the scan by x, then y; a Kill level is expected to have
		// at least one.
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				if (board.isMonster(x, y))
					monster = new Coord(x, y);
		// Deletes the cell up to 100 times, until it is no longer a monster, to cover monsters
		// that take several hits.
		for (int hit = 0; hit < 100 && board.isMonster(monster.x, monster.y); hit++)
			game.deleteOneCell(monster, true);
		// It bursts into pieces, each keeping to its side of the cell from frame to frame.
		BreakerEffect burst = null;
		// The burst is the last BreakerEffect in the list whose _isBreak is false.
		for (Object effect : (List<?>) GameHost.field(game, "_lstEffects"))
			if (effect instanceof BreakerEffect && !(Boolean) GameHost.field(effect, "_isBreak"))
				burst = (BreakerEffect) effect;
		Array<Sprite> pieces = GameHost.field(burst, "skeleton");
		int x = GameHost.field(burst, "_x");
		assertTrue(pieces.size > 1);
		List<Float> sides = null;
		// Over five frames, the sign of each piece's offset from _x (−1, 0 or 1) must match the
		// previous frame's, so no piece crosses the cell's x.
		for (int f = 0; f < 5; f++) {
			host.frame();
			List<Float> now = new ArrayList<Float>();
			for (Sprite piece : pieces)
				now.add(Math.signum(piece.getX() - x));
			if (sides != null)
				assertEquals(sides, now);
			sides = now;
		}
		assertEquals(1, game._levelInfo.nDestroyMonster);
		Map<String, Integer> steps = Games.Achievements.getSteps();
		// Each of the four kill achievements gets 3 steps: the 2 kept while signed out plus this
		// kill.
		for (int id : new int[] { R.string.achievement_beginner_killer, R.string.achievement_professional_killer,
				R.string.achievement_expert_killer, R.string.achievement_master_killer })
			assertEquals(Integer.valueOf(3), steps.get(host.activity.getString(id)));
		// Once sent, the kept count goes back to 0.
		assertEquals(0, settings.getInt("KillMonster", -1));

		// Two calls before the UI thread runs: the pending item and both new ones are sent once.
		host.app.increaseCollect();
		host.app.increaseCollect();
		host.app.increaseAchiveMagicJewels();
		host.app.unlockAchiveSwap(2600);
		host.app.unlockAchivePlayer(40);
		host.frame();
		// The collector achievements reach 3 (one kept plus two new), and magic jewels reaches 2
		// (one kept plus one new).
		for (int id : new int[] { R.string.achievement_beginner_collector, R.string.achievement_proffessional_collector,
				R.string.achievement_expert_collector, R.string.achievement_master_collector })
			assertEquals(Integer.valueOf(3), steps.get(host.activity.getString(id)));
		assertEquals(Integer.valueOf(2), steps.get(host.activity.getString(R.string.achievement_magic_jewels_creator)));
		assertEquals(0, settings.getInt("CollectItem", -1));
		assertEquals(0, settings.getInt("MagicJewels", -1));
		// The unlocked set must hold exactly these two: perfect swap from unlockAchiveSwap(2600)
		// and beginner player from unlockAchivePlayer(40).
		assertEquals(new HashSet<String>(Arrays.asList(host.activity.getString(R.string.achievement_perfect_swap),
				host.activity.getString(R.string.achievement_beginner_player))), Games.Achievements.getUnlocked());
	}

	@Test
	public void loginSendsTheLocalScoresTakesHigherOnesAndLoadsThePicture() {
		GameHost host = start();
		SharedPreferences.Editor editor = prefs(host).edit();
		// Locally, levels 1 to 3 score 100, 200 and 300 with one star each.
		for (int i = 1; i <= 3; i++)
			editor.putBoolean("Active" + i, true).putInt("Score" + i, 100 * i).putInt("Star" + i, 1);
		editor.commit();
		// The server already holds level 2 at 900 with 3 stars for user 100.
		server.scores.put("100", new ArrayList<String[]>(Arrays.asList(new String[][] { { "2", "900", "3" } })));

		System.setProperty("facebook.user", "100:Ann Player");
		System.setProperty("facebook.friends", "200:Bob Friend,300:Cy Friend");
		host.enter("StateMenu");
		host.until(() -> host.phase().equals("Active"), 20);
		host.tapButton(host.state(), "_btnFacebook");
		host.until(() -> scores("100").size() == 3, 300);
		// The server keeps its own entry first and gains levels 1 and 3. Level 2 is not sent,
		// since the server's 900 beats the local 200, and the local copy takes 900 and 3 stars.
		assertEquals(Arrays.asList("2:900:3", "1:100:1", "3:300:1"), scores("100"));
		assertEquals(900, prefs(host).getInt("Score2", 0));
		assertEquals(3, prefs(host).getInt("Star2", 0));
		assertEquals("100", prefs(host).getString("UserName", ""));

		// The player's picture comes from /graph/100/picture in place of the placeholder.
		WebTexture face = GameHost.field(host.state(), "_wrFace");
		TextureRegion placeholder = GameHost.field(host.state(), "_trFBUser");
		// Waits until the face texture is no longer the _trFBUser region; the loaded picture's
		// region is 60 px wide.
		host.until(() -> face.getTexture() != placeholder, 100);
		assertEquals(60, face.getTexture().getRegionWidth());
	}

	@Test
	public void friendsStandAtTheirLastLevelsAndTheirScoresShowInTheMission() throws IOException {
		int level = level("Score", 9);
		// Friends 200 and 300 last reached levels 3 and 7, and each holds a score on the chosen
		// level.
		server.fields.put("200/last_level", "3");
		server.fields.put("300/last_level", "7");
		server.scores.put("200", new ArrayList<String[]>(Arrays.asList(new String[][] { { "" + level, "500", "1" } })));
		server.scores.put("300", new ArrayList<String[]>(Arrays.asList(new String[][] { { "" + level, "700", "2" } })));
		GameHost host = login();

		host.app.changeState("StateLevel");
		host.enter("StateLevel");
		host.until(() -> (Boolean) GameHost.field(host.state(), "_isLoadinFinish"), 100);
		// MapLevel lists the friends' last levels in friend order.
		assertEquals("3,7", prefs(host).getString("MapLevel", ""));
		// _lstLevelCount groups friend textures by level: two keys, 3 and 7, each holding the
		// matching entry of _lstTexture.
		Hashtable<Integer, List<WebTexture>> atLevel = GameHost.field(host.state(), "_lstLevelCount");
		List<WebTexture> friends = GameHost.field(host.state(), "_lstTexture");
		assertEquals(2, atLevel.size());
		assertSame(friends.get(0), atLevel.get(3).get(0));
		assertSame(friends.get(1), atLevel.get(7).get(0));

		Object dlg = GameHost.field(mission(host, level), "_missionDlg");
		host.until(() -> (Boolean) GameHost.field(dlg, "_isLoadinFinish"), 100);
		// Mission scores are sorted high to low, 700 before 500, with the names in the same order.
		assertEquals(Arrays.asList("700", "500"), Arrays.asList((String[]) GameHost.field(dlg, "lstScore")));
		assertEquals(Arrays.asList("Cy Friend", "Bob Friend"), GameHost.field(dlg, "lstFullName"));
		// Two friends fill less than the strip's view: dragged left, the strip snaps back.
		host.until(() -> String.valueOf((Object) GameHost.field(dlg, "_state")).equals("Active"), 60);
		dragFriends(host, dlg);

		// A last level that is not a number counts as none, and scores the server never sends
		// leave the mission with no friends' scores.
		server.fields.put("300/last_level", "");
		host.app.changeState("StateLevel");
		host.enter("StateLevel");
		host.until(() -> (Boolean) GameHost.field(host.state(), "_isLoadinFinish"), 100);
		// The empty last level is stored as 0.
		assertEquals("3,0", prefs(host).getString("MapLevel", ""));
		// With the server stopped, the mission's score request fails.
		server.stop();
		Object failed = GameHost.field(mission(host, level), "_missionDlg");
		host.until(() -> (Boolean) GameHost.field(failed, "_isLoadinFinish"), 100);
		// The dialog still finishes loading, with an empty score array.
		assertEquals(0, ((String[]) GameHost.field(failed, "lstScore")).length);
	}

	@Test
	public void aWinWhileLoggedInStoresScoreStarsAndTheNewLastLevel() throws IOException {
		int level = level("Score", 9);
		// Friend 200 holds a score of 1 on this level, so the win dialog has a friend to rank
		// against.
		server.scores.put("200", new ArrayList<String[]>(Arrays.asList(new String[][] { { "" + level, "1", "1" } })));
		GameHost host = login();
		WinGameDlg dlg = win(host, play(host, level));
		// Waits for last_level to be written for user 100, then checks it equals the level just
		// won.
		host.until(() -> server.fields.containsKey("100/last_level"), 300);
		assertEquals("" + level, server.fields.get("100/last_level"));
		// The server holds one row for user 100: the level, the score saved locally and 2 stars.
		assertEquals(Arrays.asList(level + ":" + prefs(host).getInt("Score" + level, 0) + ":2"), scores("100"));
		assertEquals(2, prefs(host).getInt("Star" + level, 0));
		// The dialog then ranks the player's new score with the friends'.
		host.until(() -> (Boolean) GameHost.field(dlg, "_isLoadinFinish"), 100);
		assertEquals(Arrays.asList("Ann Player", "Bob Friend"), GameHost.field(dlg, "lstFullName"));
		// Index 0: the player's new score ranks above Bob's 1.
		assertEquals(0, (int) GameHost.field(dlg, "nCurrentUserIndex"));
		host.until(() -> String.valueOf((Object) GameHost.field(dlg, "_state")).equals("ShowScores"), 150);
		dragFriends(host, dlg);
	}

	@Test
	public void levelUpdatesReplaceBundledLevelsAndResultsAreReported() throws IOException {
		// broken is the next Score level without a timer after level.
		int level = level("Score", 9), broken = level("Score", level);
		String xml = Files.readString(bundled(level).toPath());
		// The update changes Move to 7 and the first Type to 4; the other file gets text that is
		// not a level.
		Files.writeString(new File(updates, "Level" + level + ".xml").toPath(),
				xml.replaceFirst("<Move>\\s*\\d+\\s*</Move>", "<Move>7</Move>").replaceFirst("<Type>\\s*\\d+\\s*</Type>", "<Type>4</Type>"));
		Files.writeString(new File(updates, "Level" + broken + ".xml").toPath(), "not a level");
		GameHost host = menu();
		// Updates are kept as text under UpdateLevel<n>, even when the text is not a level.
		host.until(() -> !prefs(host).getString("UpdateLevel" + level, "").isEmpty(), 300);
		assertEquals("not a level", prefs(host).getString("UpdateLevel" + broken, ""));

		StateGame game = play(host, level);
		assertEquals(7, game._levelInfo.nMove);
		assertEquals(4, game._levelInfo.nType);
		// A lost try, then Retry and a win, which reports the failure before it.
		game._levelInfo.nStar1 = 1000000;
		game._remainMoves = 1;
		swap(host, game, "GameOver");
		// The fail stat's item is (1000000 − points) / 10 in integer division; for example, 340
		// points give 99966.
		awaitStat(host, "submitFail level=" + level + " item=" + (1000000 - (int) GameHost.field(game, "_points")) / 10);
		host.tapButton(GameHost.field(game, "_gameOverDlg"), "_retryButton");
		host.until(() -> host.phase().equals("Mission"), 60);
		play(host, game);
		win(host, game);
		awaitStat(host, "submitWin level=" + level + " ");
		// The win's stat line must end with fail=1, the loss before Retry.
		assertTrue(server.stats.toString(), server.stats.stream().anyMatch(s -> s.startsWith("submitWin level=" + level + " ") && s.endsWith(" fail=1")));

		// The broken update falls back to the bundled level.
		prefs(host).edit().putInt("CurrentLevel", broken).commit();
		// resetGame reloads from CurrentLevel, and the Move of the bundled file must match nMove.
		game.resetGame();
		assertEquals(broken, game._levelInfo.level);
		assertTrue(Files.readString(bundled(broken).toPath()).matches("(?s).*<Move>\\s*" + game._levelInfo.nMove + "\\s*</Move>.*"));
	}

	@Test
	public void aWinAfterTwoDaysAsksForARatingAndYesOpensTheStorePage() throws IOException {
		GameHost host = menu();
		// The first launch is set three days back: 3 * 24 * 3600 * 1000 = 259200000 ms.
		prefs(host).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
		WinGameDlg dlg = win(host, play(host, level("Score", 9)));
		host.until(() -> String.valueOf((Object) GameHost.field(dlg, "_state")).equals("Rate"), 150);
		host.tapButton(GameHost.field(dlg, "rateDlg"), "_btnYes");
		// Yes stores dontshowagain and opens the store page.
		host.until(() -> prefs(host).getBoolean("dontshowagain", false), 60);
		assertEquals("market://details?id=com.galravo.jewelsquest",
				shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNewHighScoreWhileLoggedInCanBeShared() throws IOException {
		int level = level("Score", 9);
		GameHost host = login();
		WinGameDlg dlg = win(host, play(host, level));
		host.until(() -> String.valueOf((Object) GameHost.field(dlg, "_state")).equals("ShowScores"), 150);
		host.tapButton(dlg, "_btnShare");
		host.frame();
		// FacebookDialog.lastShared holds the last shared dialog; its name carries the level just
		// won.
		assertEquals("Awesome! I have passed level " + level, FacebookDialog.lastShared.getName());
	}
}
