/*
 * A list of board cells forming one match, with a line flag that defaults to true and a public
 * animation time. Membership tests use Coord.equals.
 */
package com.galravo.jewelsquest;

import java.util.ArrayList;

public class Match extends ArrayList<Coord> {

	private static final long serialVersionUID = 1L;

	private boolean _isLine = true;
	public double _animTime = 0;
	
	public boolean isMatched(Coord c) {
		
		for (Coord e : this) {
			if (e.equals(c)) return true;
		}
			
		return false;		
	}
	
	public Coord getMidSquare() {		
		// Index size()/2, for example 2 for both 5 and 4 cells; null if empty.
		return size() > 0 ? get(size()/2) : null;
	}

	public void setLine(boolean result) {
		_isLine = result;
	}
	
	public boolean isLine() {		return _isLine;	}

	public String toString() {
		String string = "Matches: ";
		
		for (int i = 0; i < size(); i++) {
			string += "(" + get(i).x + ", " + get(i).y + ")"; 
						
		}	
		
		return string;
	}

}
