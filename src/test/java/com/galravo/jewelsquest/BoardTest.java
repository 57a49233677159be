package com.galravo.jewelsquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;

import java.util.Random;

import org.junit.Test;

/** The matching and falling rules that every level rests on. */
public class BoardTest {
	/**
	 * A board from eight rows of eight digits (1-6 jewels, 0 empty, 7 hole), with no level data
	 * beyond a Score mode.
	 */
	private static Board board(String... rows) {
		LevelInfo info = new LevelInfo();
		info.mode = LevelInfo.TargetMode.Score;
		info.nType = 6;
		for (int j = 0; j < 8; j++)
			info.matrix[j] = "0000,0000,0000,0000,0000,0000,0000,0000".split(",");
		Board b = new Board((StateGame) null);
		b.generate(info);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int n = rows[y].charAt(x) - '0';
				b.getSquares()[x][y] = new Square(n == 0 ? Square.Type.sqEmpty : n == 7 ? Square.Type.Hole : Square.numToType(n));
			}
		return b;
	}

	private static final String[] NO_MOVE = { "12341234", "34123412", "12341234", "34123412", "12341234", "34123412",
			"12341234", "34123412" };

	@Test
	public void linesAndShapesAreMatched() {
		String[] rows = NO_MOVE.clone();
		rows[0] = "55541234";
		MultipleMatch line = board(rows).check();
		assertEquals(1, line.size());
		assertTrue(line.get(0).isLine());
		assertTrue(line.get(0).isMatched(new Coord(2, 0)));

		// An L: the run along row 2 takes the column under its first cell.
		rows = NO_MOVE.clone();
		rows[2] = "55541234";
		rows[3] = "54123412";
		rows[4] = "52341234";
		MultipleMatch shape = board(rows).check();
		assertEquals(5, shape.get(0).size());
		assertFalse(shape.get(0).isLine());
		assertTrue(shape.get(0).isMatched(new Coord(0, 4)));

		assertTrue(board(NO_MOVE).check().isEmpty());
	}

	@Test
	public void specialsMatchAsTheSwappedPair() {
		Board b = board(NO_MOVE);
		b.getSquare(0, 0).setType(Square.Type.icon_special);
		MultipleMatch pair = b.check(new Coord(0, 0), new Coord(1, 0));
		assertEquals(1, pair.size());
		assertEquals(2, pair.get(0).size());

		b = board(NO_MOVE);
		b.getSquare(0, 0).nLevel = 2;
		assertTrue(b.check(new Coord(0, 0), new Coord(1, 0)).isEmpty());
		b.getSquare(1, 0).nLevel = 4;
		assertEquals(2, b.check(new Coord(0, 0), new Coord(1, 0)).get(0).size());
	}

	@Test
	public void solutionsPointAtTheCellsOfThisBoard() {
		assertTrue(board(NO_MOVE).solutions().isEmpty());
		assertTrue(board(NO_MOVE).fullSolutions().isEmpty());

		String[] rows = NO_MOVE.clone();
		rows[0] = "55251234";
		Board b = board(rows);
		Match swap = b.fullSolutions().get(0);
		assertEquals(new Coord(3, 0), swap.get(0));
		assertEquals(new Coord(2, 0), swap.get(1));
		// The hint marks where the jewels stand before the swap: the 5 that moves is at (3, 0).
		for (int i = 0; i < 20; i++)
			assertTrue(b.solutions().isMatched(new Coord(3, 0)));
		assertTrue(b.check().isEmpty());

		// A special in the corner moves up or left. When no roll takes the first move found, the
		// hint is the last one: the swap to the left.
		b = board(NO_MOVE);
		b.getSquare(7, 7).setType(Square.Type.icon_special);
		Random random = MathUtils.random;
		MathUtils.random = new RandomXS128() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		try {
			assertTrue(b.solutions().isMatched(new Coord(6, 7)));
		} finally {
			MathUtils.random = random;
		}
	}

	@Test
	public void piecesFallIntoEmptyCellsButNotPastHoles() {
		String[] rows = NO_MOVE.clone();
		rows[6] = "02341234";
		rows[7] = "04123412";
		rows[3] = "32341734";
		rows[4] = "34123002";
		Board b = board(rows);
		Square.Type above = b.getSquare(0, 5).getType();
		assertTrue(b.calcFallMovements());
		b.applyFall();
		assertEquals(above, b.getSquare(0, 7).getType());
		assertTrue(b.getSquare(0, 0).isEmpty());
		assertTrue(b.getSquare(0, 1).isEmpty());
		// Column 5 holds a hole at row 3: the empty cell under it is not filled from above.
		assertTrue(b.getSquare(5, 4).isEmpty());
		assertTrue(b.fillSpaces());
		assertFalse(b.getSquare(0, 0).isEmpty());
		assertTrue(b.getSquare(5, 4).isEmpty() || b.getSquare(5, 4).mustFall);
	}
}
