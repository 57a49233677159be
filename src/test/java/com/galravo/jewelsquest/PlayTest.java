/*
 * Robolectric tests of play on the board, driven by screen taps through GameHost. The play helpers
 * commit CurrentLevel and the level's Active flag to the "Settings" preferences. They then open
 * StateGame, or reset it when the host is already there, close the mission dialog with Play and
 * wait for the Wait phase. find picks levels by loading LevelInfo for each level from 10 to
 * StateLevel.MAX_LEVEL. Tests then set StateGame and LevelInfo fields directly to force a win, a
 * loss or a timeout. They check the phases, scores and saved preferences that follow.
 */
package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/** Level n, started from the menu, its mission dialog closed with Play, waiting for a swap. */
	static GameHost play(int n) {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		return play(host, n);
	}

	static GameHost play(GameHost host, int n) {
		// Setting Active for the level lets it open even when earlier levels were never won;
		// commit runs before the game state reads the level.
		host.activity.getSharedPreferences("Settings", 0).edit().putInt("CurrentLevel", n).putBoolean("Active" + n, true).commit();
		if (host.in("StateGame")) {
			// As Retry and Next do.
			game(host).resetGame();
		} else {
			host.app.changeState("StateGame");
			host.enter("StateGame");
		}
		assertEquals("Mission", host.phase());
		// Twenty frames let the mission dialog finish appearing before Play is tapped.
		host.frames(20);
		host.tapButton(GameHost.field(host.state(), "_missionDlg"), "_btnPlay");
		host.until(() -> host.phase().equals("Wait"), 120);
		return host;
	}

	/** The first level past the tutorials that the condition takes, read as the game reads it. */
	static int find(GameHost host, Predicate<LevelInfo> condition) {
		// Each level is loaded into a new LevelInfo; the AssertionError is reached only when no
		// level from 10 to MAX_LEVEL passes the condition.
		for (int n = 10; n <= StateLevel.MAX_LEVEL; n++) {
			LevelInfo info = new LevelInfo();
			info.Load(host.app, n);
			if (condition.test(info))
				return n;
		}
		throw new AssertionError("no such level");
	}

	static GameHost play(LevelInfo.TargetMode mode) {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		return play(host, mode);
	}

	static GameHost play(GameHost host, LevelInfo.TargetMode mode) {
		return play(host, find(host, info -> info.mode == mode));
	}

	static StateGame game(GameHost host) {
		return (StateGame) host.state();
	}

	static Board board(GameHost host) {
		return GameHost.field(host.state(), "_board");
	}

	static void swap(GameHost host, Coord a, Coord b) {
		// Cells are 78 px square and the board's top-left corner is at (8, 105); adding 39 taps
		// the centre. For example, cell (2, 3) is tapped at (8+156+39, 105+234+39) = (203, 378).
		host.tap(8 + 78 * a.x + 39, 105 + 78 * a.y + 39);
		host.tap(8 + 78 * b.x + 39, 105 + 78 * b.y + 39);
	}

	/** Swaps the first move the board offers and waits until the board settles. */
	static void playMove(GameHost host) {
		// The first entry of fullSolutions is a move the board offers; its first two coordinates
		// are the cells swapped.
		Match move = board(host).fullSolutions().get(0);
		swap(host, move.get(0), move.get(1));
		// First waits up to 5 for the swap to leave Wait and SelectedCell, then up to 600 for the
		// cascade phases to end.
		host.until(() -> !host.phase().equals("Wait") && !host.phase().equals("SelectedCell"), 5);
		host.until(() -> !host.phase().matches("ChangingGems|DisappearingGems|DisappearingEffect|FallingCell|DisappearingFall"), 600);
	}

	@Test
	public void aSwapThatMatchesScoresAndItsScoreRisesAndGoes() {
		GameHost host = play(LevelInfo.TargetMode.Score);
		StateGame game = game(host);
		int moves = game._remainMoves;
		Match move = board(host).fullSolutions().get(0);
		swap(host, move.get(0), move.get(1));
		// The phase is ChangingGems right after the second tap, and the move is charged at once.
		assertEquals("ChangingGems", host.phase());
		assertEquals(moves - 1, game._remainMoves);
		List<FloatingScore> scores = GameHost.field(game, "_floatingScores");
		host.until(() -> !scores.isEmpty(), 30);
		assertTrue((int) GameHost.field(game, "_points") >= 50);
		// The floating score appears within 30 and is gone within 200 more.
		host.until(scores::isEmpty, 200);
	}

	@Test
	public void aSwapWithoutMatchGoesBackAndCostsNoMove() {
		GameHost host = play(LevelInfo.TargetMode.Score);
		Board b = board(host);
		int moves = game(host)._remainMoves;
		// x stops at 6 so that x + 1 stays on the eight-column board.
		for (int x = 0; x < 7; x++)
			for (int y = 0; y < 8; y++) {
				// Each candidate swap is tried on a copy, so the live board b stays untouched;
				// cells that checkAllowSelect refuses are skipped.
				Board trial = new Board(b);
				if (!b.checkAllowSelect(x, y) || !b.checkAllowSelect(x + 1, y))
					continue;
				trial.swap(x, y, x + 1, y);
				if (!trial.check().isEmpty())
					continue;
				Square.Type left = b.getSquare(x, y).getType();
				swap(host, new Coord(x, y), new Coord(x + 1, y));
				// A swap without a match plays ChangingGemsFail1; the gems then return to their
				// cells and the move count is unchanged.
				assertEquals("ChangingGemsFail1", host.phase());
				host.until(() -> host.phase().equals("Wait"), 30);
				assertEquals(left, b.getSquare(x, y).getType());
				assertEquals(moves, game(host)._remainMoves);
				return;
			}
		throw new AssertionError("no swap without a match");
	}

	@Test
	public void tutorialsTakeTheHintedSwapsOnly() {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		// Levels 1 to 6 are tutorials: each hinted swap from lstHelp at nHelpIndex must be taken
		// as ChangingGems until bDisplayHelp goes off.
		for (int level : new int[] { 1, 2, 3, 4, 5, 6 }) {
			play(host, level);
			LevelInfo info = game(host)._levelInfo;
			assertTrue(info.bDisplayHelp);
			while (info.bDisplayHelp) {
				Match step = info.lstHelp.get(info.nHelpIndex);
				swap(host, step.get(0), step.get(1));
				assertEquals("level " + level + " step " + info.nHelpIndex, "ChangingGems", host.phase());
				// The step waits for Wait or for the help to end, then for the cascade to finish,
				// so the next hint is read from a settled board.
				host.until(() -> host.phase().equals("Wait") || !info.bDisplayHelp, 600);
				host.until(() -> !host.phase().matches("ChangingGems|DisappearingGems|DisappearingEffect|FallingCell"), 600);
			}
			assertTrue((int) GameHost.field(game(host), "_points") > 0);
		}
		for (int level : new int[] { 8, 9 }) {
			// Levels 8 and 9 show help that one tap at (320, 480) dismisses.
			play(host, level);
			assertTrue(game(host)._levelInfo.bDisplayHelp);
			host.tap(320, 480);
			assertFalse(game(host)._levelInfo.bDisplayHelp);
		}
	}

	@Test
	public void winningALevelOfEachModeUnlocksTheNextOneThatNextOpens() {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		// All modes run in one host, so after Next the same StateGame and LevelInfo go on to the
		// following level.
		for (LevelInfo.TargetMode mode : LevelInfo.TargetMode.values()) {
			play(host, mode);
			SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
			StateGame game = game(host);
			LevelInfo info = game._levelInfo;
			Board b = board(host);
			int level = info.level;
			// One move from the target: what is left of it goes, and one move remains.
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++) {
					// Clears special cell types, monsters and falling items. A cell with a cell
					// level drops it to 0 and keeps a block level of 1 only where ice remains.
					Square s = b.getSquare(x, y);
					s.cellType = Square.CellType.None;
					if (s.nCellLevel > 0) {
						s.nCellLevel = 0;
						s.nBlockLevel = s.nIceLevel > 0 ? 1 : 0;
					}
					if (b.isMonster(x, y) || s.isFallType())
						b.del(x, y);
				}
			// With no monsters, boats or keys left and the first star at 1 point, any scoring move
			// reaches the target.
			info.nRemainMonster2 = info.nRemainBoat = info.nRemainKey = 0;
			info.nStar1 = 1;
			// A board left with no move is reshuffled and waits again: then one more move.
			for (int tries = 0; tries < 3 && !host.phase().matches("FinishGame|GameOver"); tries++) {
				// Each try sets one move left, so the move ends in a finish or a game over unless
				// the board is reshuffled.
				game._remainMoves = 1;
				playMove(host);
				// The finish turns moves left into specials and sets them off: over 1500 frames at times.
				host.until(() -> host.phase().matches("FinishGame|GameOver|Wait"), 6000);
			}
			// The mode and level go into the message, so a failure names the mode that failed.
			assertEquals(mode + " level " + level, "FinishGame", host.phase());
			// The win unlocks level + 1 through its Active flag and saves a positive score and at
			// least one star.
			assertTrue(mode + " level " + level, settings.getBoolean("Active" + (level + 1), false));
			assertTrue(settings.getInt("Score" + level, 0) > 0);
			assertTrue(settings.getInt("Star" + level, 0) >= 1);

			// Frames let the win dialog appear before Next; Next must reopen the Mission phase
			// with info now on level + 1.
			host.frames(100);
			host.tapButton(GameHost.field(game, "_winGameDlg"), "_btnNext");
			host.until(() -> host.phase().equals("Mission"), 60);
			assertEquals(level + 1, info.level);
		}
	}

	@Test
	public void keysAndBoatsAreCountedEachAsItself() {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		// Needs a Fall level with both key and boat targets.
		play(host, find(host, info -> info.mode == LevelInfo.TargetMode.Fall && info.nTargetKey > 0 && info.nTargetBoat > 0));
		Board b = board(host);
		// Two fall1 items and one fall2 item go on the bottom row; the assertions expect fall1 to
		// count as keys and fall2 as boats.
		b.getSquare(0, 7).setType(Square.Type.fall1);
		b.getSquare(1, 7).setType(Square.Type.fall1);
		b.getSquare(2, 7).setType(Square.Type.fall2);
		LevelInfo info = game(host)._levelInfo;
		playMove(host);
		assertEquals(2, info.nCollectKey);
		assertEquals(1, info.nCollectBoat);
	}

	@Test
	public void pauseDialogContinuesRetriesOrLeaves() {
		GameHost host = play(LevelInfo.TargetMode.Score);
		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		host.tapButton(game(host), "_btnPause");
		assertEquals("PauseGame", host.phase());
		host.frames(20);
		PauseGameDlg pause = GameHost.field(game(host), "_pauseGameDlg");
		host.tapButton(pause, "_btnContinue");
		host.until(() -> host.phase().equals("Wait"), 20);

		// Back pressed again over the pause dialog: Continue still returns to the board.
		host.back();
		// The second back lands on the open pause dialog.
		host.back();
		host.frames(20);
		host.tapButton(pause, "_btnContinue");
		host.until(() -> host.phase().equals("Wait"), 20);

		host.back();
		assertEquals("PauseGame", host.phase());
		host.tapButton(pause, "_btnRetry");
		host.until(() -> host.phase().equals("Mission"), 20);
		// Retry counts as one failure of the level under Fail<level>.
		assertEquals(1, settings.getInt("Fail" + game(host)._levelInfo.level, 0));

		host.frames(20);
		host.tapButton(GameHost.field(game(host), "_missionDlg"), "_btnPlay");
		host.until(() -> host.phase().equals("Wait"), 120);
		host.back();
		host.frames(20);
		host.tapButton(pause, "_btnLevel");
		// Level leaves the game for StateLevel.
		host.enter("StateLevel");

		play(host, LevelInfo.TargetMode.Score);
		host.back();
		host.frames(20);
		// The pause dialog is looked up again, because play reopened StateGame from StateLevel.
		host.tapButton(GameHost.field(game(host), "_pauseGameDlg"), "_btnHome");
		host.enter("StateMenu");
	}

	/** Plays the last move far short of the target and waits for the game-over dialog. */
	static void lose(GameHost host) {
		// A first star at 1000000 points cannot be reached with one move left, so the level is
		// lost.
		game(host)._levelInfo.nStar1 = 1000000;
		game(host)._remainMoves = 1;
		playMove(host);
		// A last try sets off every special left, cascade by cascade: that can take hundreds of frames.
		host.until(() -> host.phase().equals("GameOver"), 3000);
	}

	@Test
	public void runningOutOfMovesEndsInGameOverWithRetryAndHome() {
		GameHost host = play(LevelInfo.TargetMode.Score);
		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		int level = game(host)._levelInfo.level;
		lose(host);
		// The loss is saved as the first failure of the level.
		assertEquals(1, settings.getInt("Fail" + level, 0));
		host.frames(40);
		host.tapButton(GameHost.field(game(host), "_gameOverDlg"), "_retryButton");
		host.until(() -> host.phase().equals("Mission"), 20);
		// Retry restores the level's full nMove.
		assertEquals(game(host)._levelInfo.nMove, game(host)._remainMoves);

		host.frames(20);
		host.tapButton(GameHost.field(game(host), "_missionDlg"), "_btnPlay");
		host.until(() -> host.phase().equals("Wait"), 120);
		lose(host);
		// A second loss raises Fail to 2.
		assertEquals(2, settings.getInt("Fail" + level, 0));
		host.frames(40);
		// _listButton leaves the game for StateMenu.
		host.tapButton(GameHost.field(game(host), "_gameOverDlg"), "_listButton");
		host.enter("StateMenu");
	}

	@Test
	public void runningOutOfTimeEndsTheLevel() {
		GameHost host = new GameHost();
		host.enter("StateMenu");
		play(host, find(host, info -> info.nTime > 0));
		StateGame game = game(host);
		double start = GameHost.field(game, "_remainingTime");
		host.frames(30);
		// Each frame takes 0.033 s off the timer: 30 frames take about 0.99 s, within 0.05 s.
		assertEquals(start - 30 * 0.033, (double) GameHost.field(game, "_remainingTime"), 0.05);
		// The bound is the frames the remaining time needs at 0.033 s each plus 100; for example,
		// 60 s gives 1818 + 100 = 1918.
		host.until(() -> host.phase().equals("GameOver"), (int) (start / 0.033) + 100);
	}
}
