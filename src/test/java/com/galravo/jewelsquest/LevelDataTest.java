/*
 * Loads every campaign level into one running game and checks its data. The list entry and the
 * loaded info must agree on number and mode, map positions must rise and stay within bounds, and
 * star thresholds must increase. Each generated board must start with no match but at least one
 * move, and every block of 36 levels must use every target mode.
 */
package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {
	@Test
	public void everyLevelLoadsAndItsBoardIsMade() {
		GameHost host = PlayTest.play(1);
		StateGame game = PlayTest.game(host);
		SharedPreferences settings = host.activity.getSharedPreferences("Settings", 0);
		List<LevelInfo.LevelItem> list = new LevelInfo().loadListLevel();
		assertEquals(StateLevel.MAX_LEVEL, list.size());
		EnumSet<LevelInfo.TargetMode> band = EnumSet.noneOf(LevelInfo.TargetMode.class);
		for (int n = 1; n <= StateLevel.MAX_LEVEL; n++) {
			// The level is chosen through the CurrentLevel setting, which is written just before
			// resetGame.
			settings.edit().putInt("CurrentLevel", n).commit();
			game.resetGame();
			LevelInfo info = game._levelInfo;
			LevelInfo.LevelItem item = list.get(n - 1);
			assertEquals(n, info.level);
			assertEquals(n, item.level);
			assertEquals("level " + n, item.mode, info.mode);
			assertTrue(item.pos.x >= 0 && item.pos.x <= 540 && item.pos.y > 0 && item.pos.y < 19494 - 110);
			assertTrue(n == 1 || item.pos.y > list.get(n - 2).pos.y);
			assertTrue(info.nStar1 < info.nStar2 && info.nStar2 < info.nStar3);
			Board b = PlayTest.board(host);
			assertTrue(b.check().isEmpty());
			assertFalse(b.solutions().isEmpty());
			band.add(info.mode);
			// Each block of 36 levels (1-36, 37-72, ...) must contain every mode; the set is then
			// cleared for the next block.
			if (n % 36 == 0) {
				assertEquals("levels " + (n - 35) + "-" + n, EnumSet.allOf(LevelInfo.TargetMode.class), band);
				band.clear();
			}
		}
	}
}
