package com.galravo.jewelsquest;

/**
 * A pair of ints: a board cell (column, row), a pixel position, or a score with its stars.
 */
public class Coord {
	public int x;
	public int y;

	public Coord() {
	}

	public Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Coord(Coord copy) {
		this(copy.x, copy.y);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Coord && ((Coord) o).x == x && ((Coord) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
