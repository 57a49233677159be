/*
 * Keeps the match-three grid as an 8 by 8 Square array indexed [column][row], with row 0 at the
 * top, and applies the game rules to it. generate builds a level from the LevelInfo matrix, and
 * refreshBoard reshuffles the grid; both repeat until check finds no ready match and solutions
 * finds at least one move. The per-square fall fields (mustFall, origX/Y, destX/Y, nHaveFill,
 * isProccess) are set by calcFallMovements and fillSpaces, read by applyFall, and reset by
 * endAnimation. The level mode decides which extra pieces appear: key and boat pieces in Fall
 * mode, monsters in Kill mode. Sprites for these pieces and for gifts are created through the
 * parent StateGame.
 */
package com.galravo.jewelsquest;

import com.galravo.jewelsquest.LevelInfo.TargetMode;
import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Board
{
	/**
	 * Receives the monster and gift sprite calls; copies made by the copy constructor leave it
	 * unset.
	 */
	private StateGame 		_parent;
	public int col = 8;
	public int row = 8;
	public int totalCell;
	private LevelInfo _lvInfo;
	private int 	  _nTotalGift;
	/**
	 * Remaining gift quota per gift kind, indexed 1 to 5 as passed to Square.numToGift; generate
	 * fills it and generateGift draws it down.
	 */
	private int[] 	  _lstGift = new int[7];
	
	/**
	 * Indexed [x][y], so the first index is the column; a square at y + 1 is one row lower.
	 */
	private Square[][] 	 	_squares = new Square[col][row];

	/**
	 * Types that can form runs and be selected; icon_special is included, so three specials in a
	 * line also match.
	 */
	private static List<Square.Type> _lstNormalType = Arrays.asList(Square.Type.Type1, Square.Type.Type2, Square.Type.Type3,
														 			Square.Type.Type4, Square.Type.Type5, Square.Type.Type6, Square.Type.icon_special);

	/**
	 * Copies only the squares, leaving _parent and _lvInfo unset; solutions and fullSolutions use
	 * such a copy only for swap and check trials.
	 */
	public Board(Board b)
	{
		for (int i = 0; i < col; i++)
			for (int j = 0; j < row; j++)
				_squares[i][j] = new Square(b._squares[i][j]);
	}
	
	public Board(StateGame parent)
	{
		_parent = parent;
	}

	/**
	 * Returns null for coordinates outside the grid instead of throwing.
	 */
	public Square getSquare(int x, int y)
	{
		if (x >= 0 && x < col && y >= 0 && y < row)
			return _squares[x][y];

		return null;
	}

	public Square[][] getSquares()
	{
		return _squares;
	}
	
	/**
	 * Exchanges the piece and its attached data (level, gift, sprites, blood, monster timer),
	 * while cell type and block, cell and ice levels stay with the position.
	 */
	public void swap(int x1, int y1, int x2, int y2)
	{
		Square.Type     s1Type = _squares[x1][y1].getType();
		int      	   nLevel1 = _squares[x1][y1].nLevel;
		Square.Gift	     gift1 = _squares[x1][y1].gift;
		ImageSprite    gift_sp = _squares[x1][y1].spGift;
		ImageSprite monster_sp = _squares[x1][y1].spMonster;
		int 		   nBlood1 = _squares[x1][y1].remainBlood;
		double 		  _animTime1 = _squares[x1][y1]._animMonsterTime;

		_squares[x1][y1].setType(_squares[x2][y2].getType());
		_squares[x1][y1].nLevel  = _squares[x2][y2].nLevel;
		_squares[x1][y1].gift = _squares[x2][y2].gift;
		_squares[x1][y1].spGift = _squares[x2][y2].spGift;
		_squares[x1][y1].spMonster = _squares[x2][y2].spMonster;
		_squares[x1][y1].remainBlood = _squares[x2][y2].remainBlood;
		_squares[x1][y1]._animMonsterTime = _squares[x2][y2]._animMonsterTime;

		_squares[x2][y2].setType(s1Type);
		_squares[x2][y2].nLevel  = nLevel1;
		_squares[x2][y2].gift = gift1;
		_squares[x2][y2].spGift = gift_sp;
		_squares[x2][y2].spMonster = monster_sp;
		_squares[x2][y2].remainBlood = nBlood1;
		_squares[x2][y2]._animMonsterTime = _animTime1;
	}

	/**
	 * Clears the piece and its block, cell and ice levels, gift and sprites, and points the fall
	 * origin back at its own position so nothing animates from here.
	 */
	public void del(int x, int y)
	{
		_squares[x][y].setType(Square.Type.sqEmpty);
		_squares[x][y].mustFall = false;
		_squares[x][y].nLevel = 1;
		_squares[x][y].destY = 0;
		_squares[x][y].origY = y;
		_squares[x][y].destX = 0;
		_squares[x][y].origX = x;
		_squares[x][y].nBlockLevel = 0;
		_squares[x][y].nCellLevel = 0;
		_squares[x][y].nIceLevel = 0;
		_squares[x][y].spGift = null;
		_squares[x][y].spMonster = null;
		_squares[x][y].gift = Square.Gift.None;
	}

	/**
	 * Moves the piece at (x1,y1) into (x,y); the source loses its sprites and blood, so only the
	 * target owns them afterwards.
	 */
	public void assignSquare(int x, int y, int x1, int y1)
	{
		_squares[x][y].setType(_squares[x1][y1].getType());
		_squares[x][y].nLevel = _squares[x1][y1].nLevel;
		_squares[x][y].gift = _squares[x1][y1].gift;
		
		_squares[x][y].spGift = _squares[x1][y1].spGift;
		_squares[x1][y1].spGift = null;
		_squares[x][y].spMonster = _squares[x1][y1].spMonster;
		_squares[x1][y1].spMonster = null;
		_squares[x][y]._animMonsterTime = _squares[x1][y1]._animMonsterTime;
		
		_squares[x][y].origY = _squares[x1][y1].origY;
		_squares[x][y].origX = _squares[x1][y1].origX;
		_squares[x][y].destY = _squares[x1][y1].destY;
		_squares[x][y].destX = _squares[x1][y1].destX;
		_squares[x][y].mustFall = _squares[x1][y1].mustFall;
		// Marks the target as already moved so applyFall does not move it again in the same pass,
		// which could happen after a diagonal slide into column x + 1.
		_squares[x][y].isProccess = true;
		_squares[x][y].remainBlood = _squares[x1][y1].remainBlood;
		_squares[x1][y1].remainBlood = 0;
	}

	public void generate(LevelInfo lvInfo)
	{	
		_lvInfo = lvInfo;
		// Kill and Fall levels get 2 gifts each of kinds 3 to 5, which gives 6 in total; other
		// modes get 1 each, which gives 3.
		if (_lvInfo.mode == TargetMode.Kill || _lvInfo.mode == TargetMode.Fall)
		{
			_lstGift[1] = 0;
			_lstGift[2] = 0;
			_lstGift[3] = 2;
			_lstGift[4] = 2;
			_lstGift[5] = 2;
		}
		else
		{
			_lstGift[1] = 0;
			_lstGift[2] = 0;
			_lstGift[3] = 1;
			_lstGift[4] = 1;
			_lstGift[5] = 1;
		}
		
		_nTotalGift = 0;
		for (int i=1;i<=5;i++)
			_nTotalGift += _lstGift[i];
		
		// Rebuilds the whole board until it has no ready match and at least one possible move.
		boolean bWaitLoop;
		do
		{
			bWaitLoop = false;
			lvInfo.nDestroyIce = 0;
			lvInfo.nTotalIce = 0;
			lvInfo.nDestroyChain = 0;
			lvInfo.nTotalChain = 0;
			lvInfo.nDestroyMonster = 0;
			lvInfo.nTotalMonster = 0;
			// The counters are reset on each pass, so a rejected attempt does not leave extra
			// counts in the totals.
			lvInfo.nRemainMonster2 = lvInfo.nTargetMonster2;
			lvInfo.nRemainBoat = lvInfo.nTargetBoat;
			lvInfo.nRemainKey = lvInfo.nTargetKey;
	
			if (lvInfo.level == 8)
				lvInfo.nRemainKey--;
			
			boolean bRandFall = false;
			Coord cFall = null;
			boolean bRandFall_enable = false;
			// && binds tighter than ||, so random pieces are enabled for every Fall level and for
			// Kill levels 37 to 72.
			if (_lvInfo.mode == TargetMode.Fall || _lvInfo.mode == TargetMode.Kill && _lvInfo.level >36 && _lvInfo.level <= 72)
				bRandFall_enable = true;
			
			for (int j = 0; j < row; j++)
			{
				for (int i = 0; i < col; i++)
				{
					// Each matrix entry is row-major [j][i]: its first two characters hold the
					// piece type number, and 0 means a random type from 1 to nType.
					int type = Integer.parseInt(_lvInfo.matrix[j][i].substring(0, 2));
					if (type == 0)
						type = MathUtils.random(1, _lvInfo.nType);
					
					_squares[i][j] = new Square(Square.numToType(type));
					// While no row has been given a special yet, each selectable cell replaces the
					// candidate; MathUtils.random(5) returns 0 to 5, so there is a 1-in-6 chance
					// to stop at the current cell.
					if (bRandFall_enable && !bRandFall)
						if (checkAllowSelect(i, j))
						{
							cFall = new Coord(i,j);
							
							if (MathUtils.random(5) == 2)
								bRandFall = true;
						}
					
					// Gives each square its own monster timer; with nMonsterTime 10 it falls
					// between 9 and 14.
					_squares[i][j]._animMonsterTotal = _lvInfo.nMonsterTime + MathUtils.random(1,6) -2;

					if (_lvInfo.mode == TargetMode.Kill && isMonster(i, j))
					{
						_parent.createMonsterSprite(i, j);
						lvInfo.nTotalMonster++;
					}

					// The third character gives the cell type and the fourth, when it is not '0',
					// gives the upper layer.
					_squares[i][j].assignCellType(Integer.parseInt(String.valueOf(_lvInfo.matrix[j][i].charAt(2))));
					if (_squares[i][j].cellType == Square.CellType.icon_ice)
						lvInfo.nTotalIce++;
					
					if (_lvInfo.matrix[j][i].charAt(3) != '0')
						_squares[i][j].assignUpperType(Integer.parseInt(String.valueOf(_lvInfo.matrix[j][i].charAt(3))));

					// Only Block levels count chains, and only on normal pieces, which is the same
					// condition checkClearBlock uses.
					if (_squares[i][j].nCellLevel > 0)
						if (_lvInfo.mode == TargetMode.Block)
							if (isNormalCell(_squares[i][j].getType()))
								lvInfo.nTotalChain++;
				}
			
				// Setting bRandFall after the first row that has a candidate means each pass
				// places at most one special piece: a boat before a key in Fall mode, otherwise a
				// monster2.
				if (cFall != null)
				{
					bRandFall = true;

					if (_lvInfo.mode == TargetMode.Fall)
					{
						if (_lvInfo.nRemainBoat > 0)
						{
							_lvInfo.nRemainBoat--;
							_squares[cFall.x][cFall.y].setType(Square.Type.fall2);
						}
						else if (_lvInfo.nRemainKey > 0)
						{
							_lvInfo.nRemainKey--;
							_squares[cFall.x][cFall.y].setType(Square.Type.fall1);
						}
					}
					else if (_lvInfo.nRemainMonster2 > 0)
					{
						_lvInfo.nRemainMonster2--;
						_squares[cFall.x][cFall.y].setType(Square.Type.monster2);
						_parent.createMonsterSprite(cFall.x, cFall.y);
					}
					cFall = null;
				}
			}

				// A board with a ready match or no move is rebuilt from the matrix again.
				if (!check().isEmpty())
					bWaitLoop = true;
				else if (solutions().isEmpty())
					bWaitLoop = true;
		} while (bWaitLoop);
		
		// Monster2 pieces can also drop in later through fillSpaces, so they are added to the
		// monster total.
		if (_lvInfo.mode == TargetMode.Kill)
			lvInfo.nTotalMonster += lvInfo.nTargetMonster2;
	}

	private void generateGift(int x, int y)
	{
		Square s = _squares[x][y];
		if (_lvInfo.level > 4)
			if (_nTotalGift > 0)
				if (isNormalCell(s.getType()))
				{
					// The gift chance is 1 in (nMove*6/_nTotalGift + 1); for example nMove 20 with
					// 6 gifts left gives bound 20 and a 1-in-21 chance. If the bound is below 2,
					// no gift is ever placed.
					int r = MathUtils.random(0, _lvInfo.nMove * 6 / _nTotalGift);
					if (r == 2)
					{
						int index = MathUtils.random(1,5);
						// Retries until it draws a kind that still has quota; at least one exists
						// because _nTotalGift is the sum of the quotas and both are decreased
						// together.
						while (_lstGift[index] == 0)
							index = MathUtils.random(1, 5);
						
						_nTotalGift--;
						_lstGift[index]--;
						s.gift = Square.numToGift(index);
						_parent.createSpriteForGif(x, y);
					}
				}
	}
	
	/**
	 * Number of key and boat pieces (Fall mode) or monster2 pieces (Kill mode) found by the last
	 * calcFallMovements; fillSpaces uses it to limit new special pieces.
	 */
	private int nFallType;

	/**
	 * Marks pieces for the next applyFall and returns whether any must move: first straight drops
	 * into empty cells below, then one-cell diagonal slides into gaps that cannot be filled from
	 * above.
	 */
	public boolean calcFallMovements()
	{
		nFallType = 0;
		boolean haveFall = false;
				
		boolean[] resultHaveFall = new boolean[col];
		for (int x = 0; x < col; x++)
		{
			int fallCount = 0;
			for (int y = row - 1; y >= 0; y--)
			{
				// Scanning bottom-up, fallCount is the number of empty cells below the current
				// piece; a block or a hole resets it because pieces cannot pass through them.
				if (_squares[x][y].equals(Square.Type.sqEmpty))
					fallCount++;
				else if (_squares[x][y].nBlockLevel > 0 || _squares[x][y].equals(Square.Type.Hole))
					fallCount = 0;
				else
				{
					if (fallCount > 0)
					{
						_squares[x][y].mustFall = true;
						_squares[x][y].origY = y;
						_squares[x][y].origX = x;
						haveFall = true;
						_squares[x][y].destY = fallCount;
						_squares[x][y].destX = 0;
						// Claims the landing cell so that the diagonal pass does not send a second
						// piece into it.
						_squares[x][y + fallCount].nHaveFill = true;
					}
				}
				if (_lvInfo.mode == TargetMode.Fall)
				{
					if (_squares[x][y].isFallType())
						nFallType++;
				}
				else if (_lvInfo.mode == TargetMode.Kill)
					if (_squares[x][y].equals(Square.Type.monster2))
						nFallType++;
			}
			
			// haveFall is not reset per column, so this records whether any column up to x had a
			// straight drop; the diagonal pass below therefore only runs on columns before the
			// first one with a drop.
			resultHaveFall[x] = haveFall;
		}

		for (int x = 0; x < col; x++)
		{
			if (!resultHaveFall[x])
			{
				boolean bBreak = false;
				// Tries at most one slide per column, from the second-lowest row upward.
				for (int y = row - 2; y >= 0 && !bBreak; y--)
				{
					if (checkAllowSelect(x, y))
					{
						if (x > 0)
							if (_squares[x - 1][y + 1].equals(Square.Type.sqEmpty))
								if (!_squares[x - 1][y + 1].nHaveFill && !checkAllowSelect(x - 1, y) && !checkAboveEmpty(x - 1, y + 1))
								{
									haveFall = true;
									_squares[x][y].mustFall = true;
									_squares[x][y].origX = x;
									_squares[x][y].origY = y;
									_squares[x][y].destY = 1;
									_squares[x][y].destX = -1;
									_squares[x - 1][y + 1].nHaveFill = true;
									bBreak = true;
									// bBreak is already true, so continue ends the loop and skips
									// trying the right-hand side.
									continue;
								}
						
						if (x < col - 1)
							if (_squares[x + 1][y + 1].equals(Square.Type.sqEmpty))
								if (!_squares[x + 1][y + 1].nHaveFill && !checkAllowSelect(x + 1, y) && !checkAboveEmpty(x + 1, y + 1))
								{
									haveFall = true;
									_squares[x][y].mustFall = true;
									_squares[x][y].origX = x;
									_squares[x][y].origY = y;
									_squares[x][y].destY = 1;
									_squares[x][y].destX = 1;
									_squares[x + 1][y + 1].nHaveFill = true;
									bBreak = true;
								}
					}
				}
			}
		}

		return haveFall;
	}
	
	/**
	 * Walks upward from y-1 and returns true only if the top can be reached without a block and
	 * without a hole that has a non-hole cell above it. For example, a normal cell, then a hole,
	 * then a normal cell gives false.
	 */
	private boolean checkAboveEmpty(int x, int y)
	{
		boolean result = false;
		boolean allHole = false;
		for (int i=y-1;i>=0;i--)
		{
			if (_squares[x][i].nBlockLevel > 0)
				return result;
			else if (_squares[x][i].equals(Square.Type.Hole))
			{				
				allHole = true;
				continue;
			}
			else if (allHole)
				return result;
			else
				allHole = false;
		}
		result = true;
		
		return result;
	}

	/**
	 * Cheap yes/no form of calcFallMovements that claims nothing: it returns true for any empty
	 * cell directly under a movable piece, or for any diagonal slide that calcFallMovements'
	 * looser test would allow.
	 */
	public boolean haveFallMovements()
	{
		for (int x = 0; x < col; x++)
		{
			int fallCount = 1;
			boolean	haveCell = false;
			for (int y = 0; y < row; y++)
			{
				if (_squares[x][y].equals(Square.Type.sqEmpty))
					if (haveCell)
					{
						// haveCell true means the cell at y-1 is a piece that is neither blocked
						// nor a hole, so this scan returns on its first step.
						for (int k = y - 1; k >= 0; k--)
						{
							if (_squares[x][k].nBlockLevel > 0 || _squares[x][k].equals(Square.Type.Hole))
								break;
							else
								if (!_squares[x][k].equals(Square.Type.sqEmpty))
									if (fallCount > 0)
										return true;
						}
						
						break;
					}
					else
					{
					}
				else
					if (_squares[x][y].nBlockLevel > 0 || _squares[x][y].equals(Square.Type.Hole))
						haveCell = false;
					else
						haveCell = true;
			}
			
			for (int y = row - 2; y >= 0; y--)
			{
				if (checkAllowSelect(x, y))
				{
					if ((x > 0 && _squares[x - 1][y + 1].equals(Square.Type.sqEmpty) && !checkAllowSelect(x - 1, y)) ||
						(x < col - 1 && _squares[x + 1][y + 1].equals(Square.Type.sqEmpty) && !checkAllowSelect(x + 1, y)))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Carries out marked moves bottom-up so each target is emptied first. For example, with A at
	 * row 4 dropping 1 and B at row 2 dropping 2, A moves to row 5 first, and then B moves into
	 * the freed row 4.
	 */
	public void applyFall()
	{
		for (int x = 0; x < col; x++)
		{
			for (int y = row - 1; y >= 0; y--)
			{
				// Skips pieces that assignSquare has already moved in this pass; endAnimation
				// clears isProccess again.
				if (_squares[x][y].mustFall && _squares[x][y].destY > 0 && _squares[x][y].nBlockLevel == 0 && !_squares[x][y].isProccess)
				{
					int y0 = _squares[x][y].destY;
					int x0 = _squares[x][y].destX;
					
					assignSquare(x + x0, y + y0, x, y);
					del(x, y);
				}
			}
		}
	}

	/**
	 * Fills the empty cells at the top of each column with random pieces, sets them to animate
	 * down from above the board, and may turn one of them into a special piece; returns whether
	 * anything was filled.
	 */
	public boolean fillSpaces()
	{
		boolean result = false;
		// With 20 moves the rate is 40, which gives a 1-in-40 chance of a second special while
		// exactly one is already on the board.
		int rate = Math.round(_lvInfo.nMove * 2);
		
		boolean bRandFall = false;
		boolean bRandFall_enable = false;
		if (_lvInfo.mode == TargetMode.Fall || _lvInfo.mode == TargetMode.Kill && _lvInfo.level >36 && _lvInfo.level <= 72)
			bRandFall_enable = true;
		
		Coord cFall = null;
		for (int x = 0; x < col; x++)
		{
			// jumps is the distance each new piece in this column falls. For example, two empty
			// cells at the top give 2, so the piece at row 0 starts at row -2.
			int jumps = 0;
			boolean isBreak = false;
			for (int y=0;y<row &&!isBreak;y++)
			{
				if (_squares[x][y].equals(Square.Type.sqEmpty))
				{
					jumps++;
					continue;
				}
				else if (_squares[x][y].equals(Square.Type.Hole))
					if (jumps == 0 && y+1 < row)
					{
						y++;
						int k = 1;
						while (y < row)
						{
							if (_squares[x][y].equals(Square.Type.sqEmpty))
							{
								k++;
								jumps +=k;
								break;
							}
							else if (_squares[x][y].equals(Square.Type.Hole))
							{
								if (jumps == 0)
								{
									y++;
									k++;
								}
								else
									break;
							}
							else
								break;
						}
					}
				// Any other non-empty cell ends the measurement.
				break;
			}
			
			// Fills empty cells from the top and stops at the first non-empty cell at or below row
			// jumps, so holes within the top run are skipped rather than ending the fill.
			for (int y = 0; y < row; y++)
				if (_squares[x][y].equals(Square.Type.sqEmpty))
				{
					// New specials appear only when none is on the board, or with a 1-in-rate
					// chance when one is; unlike generate, the candidate can keep moving across
					// columns until the 1-in-6 roll hits.
					if (bRandFall_enable && !bRandFall && (nFallType == 0 || (nFallType == 1 && MathUtils.random(1,rate) == 1)))
					{
						cFall = new Coord(x,y);
						if (MathUtils.random(5) == 2)
							bRandFall = true;
					}

					if (_squares[x][y].equals(Square.Type.sqEmpty))
						_squares[x][y].setType(Square.numToType(MathUtils.random(1, _lvInfo.nType)));
					
					generateGift(x, y);
					
					_squares[x][y].nLevel = 1;
					_squares[x][y].mustFall = true;
					_squares[x][y].origY = y - jumps;
					_squares[x][y].destY = jumps;
					_squares[x][y].origX = x;
					_squares[x][y].destX = 0;
					result = true;
				}
				else
					if (y>=jumps)
						break;
		}
		
		// At most one special is placed per call; it replaces the gift that generateGift may just
		// have put on that cell.
		if (cFall != null)
		{
			// Fall levels place keys before boats here, which is the reverse of the order in
			// generate.
			if (_lvInfo.mode == TargetMode.Fall)
			{
				if (_lvInfo.nRemainKey > 0)
				{
					_lvInfo.nRemainKey--;
					_squares[cFall.x][cFall.y].setType(Square.Type.fall1);
					_squares[cFall.x][cFall.y].gift = Square.Gift.None;
					_squares[cFall.x][cFall.y].spGift = null;
				}
				else if (_lvInfo.nRemainBoat > 0)
				{
					_lvInfo.nRemainBoat--;
					_squares[cFall.x][cFall.y].setType(Square.Type.fall2);
					_squares[cFall.x][cFall.y].gift = Square.Gift.None;
					_squares[cFall.x][cFall.y].spGift = null;
				}
			}
			else if (_lvInfo.nRemainMonster2 > 0)
			{
				_lvInfo.nRemainMonster2--;
				_squares[cFall.x][cFall.y].setType(Square.Type.monster2);
				_parent.createMonsterSprite(cFall.x, cFall.y);
				_squares[cFall.x][cFall.y].gift = Square.Gift.None;
				_squares[cFall.x][cFall.y].spGift = null;
			}
		}

		return result;
	}

	/**
	 * Collects every horizontal and vertical run of three or more equal matchable pieces, each
	 * extended into an L or T shape by findExtraMatch where possible.
	 */
	public MultipleMatch check()
	{
		MultipleMatch _matches = new MultipleMatch();

		// check horizontally

		for (int y = 0; y < row; y++)
		{
			// A run starting in either of the last two columns cannot reach length three, so those
			// columns are not used as start points.
			for (int x = 0; x < col - 2; x++)
			{
				if (_lstNormalType.contains(_squares[x][y].getType()))
				{
					Match currentRow = new Match();
					currentRow.add(new Coord(x, y));
					int k = x + 1;
					
					while (k < col && _squares[x][y].equals(_squares[k][y]))
					{
						currentRow.add(new Coord(k, y));
						k++;
					}
					
					if (currentRow.size() > 2)
					{
						findExtraMatch(currentRow);
						_matches.add(currentRow);
					}
					
					// Moves on to the cell after the run, so one run is not reported again from
					// its later cells.
					x = k - 1;
				}
			}
		}

		// check vertically

		for (int x = 0; x < col; x++)
		{
			for (int y = 0; y < row - 2; y++)
			{
				if (_lstNormalType.contains(_squares[x][y].getType()))
				{
					Match currentColumn = new Match();
					currentColumn.add(new Coord(x, y));
					
					boolean isExist = false;
					int k = y + 1;
					
					while (k < row && _squares[x][y].equals(_squares[x][k]))
					{
						currentColumn.add(new Coord(x, k));
						k++;
					}

					// A vertical run is dropped when its top cell already belongs to a match of
					// five or more, such as a T or L built from a horizontal run, so a crossing is
					// counted once.
					for (Match m : _matches)
						if (m.size() >= 5)
							if (m.isMatched(new Coord(x, y)))
							{
								isExist = true;
								break;
							}

					if (currentColumn.size() > 2 && !isExist)
					{
						findExtraMatch(currentColumn);
						
						_matches.add(currentColumn);
					}
					
					y = k - 1;
				}
			}
		}
		
		return _matches;
	}

	/**
	 * Judges a swap of _first and _second: a special next to a normal piece, or two pieces of
	 * level 2 or above, makes a two-cell match of just the pair; otherwise the whole board is
	 * scanned.
	 */
	public MultipleMatch check(Coord _first, Coord _second)
	{
		MultipleMatch match;
		
		if ((_squares[_first.x][_first.y].equals(Square.Type.icon_special) && _lstNormalType.contains(_squares[_second.x][_second.y].getType()))
			|| (_squares[_second.x][_second.y].equals(Square.Type.icon_special) && _lstNormalType.contains(_squares[_first.x][_first.y].getType()))
			|| (_squares[_first.x][_first.y].nLevel >= 2 && _squares[_second.x][_second.y].nLevel >= 2))
		{
			match = new MultipleMatch();
			Match curMatch = new Match();

			curMatch.add(_first);
			curMatch.add(_second);
			match.add(curMatch);
		}
		else
			match = check();

		return match;
	}

	public static boolean isNormalCell(Square.Type type)
	{
		return _lstNormalType.contains(type);
	}

	/**
	 * Looks along the cross direction at each cell of the run and adds the first perpendicular
	 * line of two or more same-type pieces. For example, a row run (2,4),(3,4),(4,4) with equal
	 * pieces at (3,3) and (3,5) becomes a five-cell T and is marked as not a line.
	 */
	private void findExtraMatch(Match m)
	{
		Match mExtra = new Match();
		
		// Equal x on the first two cells means the run is vertical, so this branch searches
		// sideways.
		if (m.get(0).x == m.get(1).x)
		{
			for (int i=0;i<m.size();i++)
			{
				Coord c = m.get(i);
				int k = c.x-1;
				
				while (k>=0 && _squares[c.x][c.y].equals(_squares[k][c.y].getType()))
				{
					mExtra.add(new Coord(k,c.y));
					k--;
				}

				k = c.x+1;
				while (k<col && _squares[c.x][c.y].equals(_squares[k][c.y].getType()))
				{
					mExtra.add(new Coord(k,c.y));
					k++;
				}
				
				if (mExtra.size()>=2)
					break;
				else
					mExtra.clear();
			}
		}
		else
		{
			for (int i=0;i<m.size();i++)
			{
				Coord c = m.get(i);
				int k = c.y-1;
				
				while (k>=0 && _squares[c.x][c.y].equals(_squares[c.x][k].getType()))
				{
					mExtra.add(new Coord(c.x, k));
					k--;
				}
				
				k = c.y+1;
				while (k<row && _squares[c.x][c.y].equals(_squares[c.x][k].getType()))
				{
					mExtra.add(new Coord(c.x, k));
					k++;
				}
				
				if (mExtra.size()>=2)
					break;
				else
					mExtra.clear();
			}
		}
		
		if (mExtra.size() >= 2)
		{
			m.setLine(false);
			m.addAll(mExtra);
		}
	}

	public boolean checkAllowSelect(int x, int y)
	{
		// Only matchable pieces with no block can be selected or swapped.
		return isNormalCell(_squares[x][y].getType()) && _squares[x][y].nBlockLevel <= 0;
	}
	
	public boolean checkAllowSelect2(int x, int y)
	{
		// && binds tighter than ||, so key and boat pieces count even when blocked.
		return isNormalCell(_squares[x][y].getType()) && _squares[x][y].nBlockLevel == 0 || _squares[x][y].isFallType();
	}

	public boolean isMonster(int x, int y)
	{
		return _squares[x][y].equals(Square.Type.monster1) || _squares[x][y].equals(Square.Type.monster2)
				|| _squares[x][y].equals(Square.Type.monster3) || _squares[x][y].equals(Square.Type.monster4)
				|| _squares[x][y].equals(Square.Type.monster5);
	}

	/**
	 * Takes 10 blood per hit and returns true when it reaches 0 or below. A monster2 then becomes
	 * a monster1 with 10 blood, so it needs one more hit; any other monster leaves an empty cell
	 * with its block cleared.
	 */
	public boolean decreaseBood(int x, int y)
	{
		boolean result = false;

		if (isMonster(x, y))
		{
			_squares[x][y].remainBlood -= 10;
			if (_squares[x][y].remainBlood <= 0)
			{
				result = true;
				if (_squares[x][y].equals(Square.Type.monster2))
				{
					_squares[x][y].setType(Square.Type.monster1);
					_squares[x][y].remainBlood = 10;
				}
				else
				{
					_squares[x][y].setType(Square.Type.sqEmpty);
					_squares[x][y].nBlockLevel = 0;
				}
			}
		}

		return result;
	}

	public boolean refreshBoard()
	{
		// Stores each position as row*x + y; for example (3,5) becomes 29, and 29/8 and 29%8 give
		// it back.
		ArrayList<Integer> list = new ArrayList<Integer>();

		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
				if (isNormalCell(_squares[x][y].getType()) && _squares[x][y].nBlockLevel == 0)
					list.add(row * x + y);

		boolean bWaitLoop;
		int failCount = 0;
		do
		{
			bWaitLoop = false;
			int count = list.size();

			for (int i = 0; i < count; i++)
			{
				// Swaps each listed piece with a random one; swap leaves cell overlays in place,
				// so only pieces move.
				int rand = MathUtils.random(0, count - 1);

				if (i != rand)
				{
					int x1 = list.get(i) / row;
					int y1 = list.get(i) % row;
					int x2 = list.get(rand) / row;
					int y2 = list.get(rand) % row;

					swap(x1, y1, x2, y2);
				}
			}
			
			failCount++;
			// The shuffle is counted before it is checked, so at most 39 shuffles are judged, and
			// false is returned with the 40th shuffle left on the board.
			if (failCount== 40)
				return false;

			if (!check().isEmpty())
				bWaitLoop = true;
			else if (solutions().isEmpty())
				bWaitLoop = true;
		} while (bWaitLoop);

		return true;
	}

	/**
	 * Finds a valid swap by trial on a copy, testing each selectable cell with its upper and left
	 * neighbours so each adjacent pair is tried once. Each hit has a 1-in-4 chance to be returned
	 * at once; otherwise scanning goes on and the last hit found is returned, or an empty result
	 * if there is none.
	 */
	public MultipleMatch solutions()
	{
		Board temp = new Board(this);
		MultipleMatch mm = new MultipleMatch();

		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
			{
				Coord coord1 = new Coord(x, y);
				if (checkAllowSelect(x, y))
				{
					if (y > 0 && checkAllowSelect(x, y - 1))
					{
						temp.swap(x, y, x, y - 1);
						MultipleMatch t_mm = temp.check(coord1, new Coord(x, y - 1));
						if (!t_mm.isEmpty())
						{
							mm = t_mm;
							
							// The match was found after the trial swap, so the two swapped
							// coordinates are exchanged back to refer to where those pieces are
							// now on the real board.
							for (Match m:mm)
								for (Coord c:m)
									if (c.x == x && c.y == y)
										c.y = y-1;
									else if (c.x == x && c.y == y - 1)
										c.y = y;

							// The copy is swapped back only when this does not return, but the
							// copy is discarded on return anyway.
							if (MathUtils.random(1, 4) == 1)
								return mm;
						}

						temp.swap(x, y, x, y - 1);
					}

					if (x > 0 && checkAllowSelect(x - 1, y))
					{
						temp.swap(x, y, x - 1, y);
						MultipleMatch t_mm = temp.check(new Coord(x, y), new Coord(x - 1, y));
						if (!t_mm.isEmpty())
						{
							mm = t_mm;
							
							for (Match m:mm)
								for (Coord c:m)
									if (c.x == x-1 && c.y == y)
										c.x = x;
									else if (c.x == x && c.y == y)
										c.x = x-1;

							if (MathUtils.random(1, 4) == 1)
								return mm;
						}

						temp.swap(x, y, x - 1, y);
					}
				}
			}

		return mm;
	}

	/**
	 * Returns only the swapped pair of the first valid move in scan order, with no randomness, or
	 * an empty result when the board has no move.
	 */
	public MultipleMatch fullSolutions()
	{
		Board temp = new Board(this);
		MultipleMatch mm = new MultipleMatch();
		
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
			{
				Coord coord1 = new Coord(x, y);
				if (checkAllowSelect(x, y))
				{
					if (y > 0 && checkAllowSelect(x, y - 1))
					{
						temp.swap(x, y, x, y - 1);

						MultipleMatch t_mm = temp.check(coord1, new Coord(x, y - 1));
						if (!t_mm.isEmpty())
						{
							Match m = new Match();
							m.add(coord1);
							m.add(new Coord(x, y - 1));
							mm.add(m);
							return mm;
						}

						temp.swap(x, y, x, y - 1);
					}

					if (x > 0 && checkAllowSelect(x - 1, y))
					{
						temp.swap(x, y, x - 1, y);
						MultipleMatch t_mm = temp.check(coord1, new Coord(x - 1, y));
						if (!t_mm.isEmpty())
						{
							Match m = new Match();
							m.add(coord1);
							m.add(new Coord(x - 1, y));
							mm.add(m);
							return mm;
						}

						temp.swap(x, y, x - 1, y);
					}
				}
			}

		return mm;
	}
	
	/**
	 * Resets every square's fall and animation state after a move; endAnimation2 does the same but
	 * keeps mustFall.
	 */
	public void endAnimation()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
			{
				_squares[x][y].mustFall = false;
				_squares[x][y].origY = y;
				_squares[x][y].origX = x;
				_squares[x][y].destY = 0;
				_squares[x][y].destX = 0;
				_squares[x][y].nHaveFill = false;
				_squares[x][y].isProccess = false;
				_squares[x][y].isDelUpperType = false;
			}
	}

	public void endAnimation2()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
			{
				_squares[x][y].origY = y;
				_squares[x][y].origX = x;
				_squares[x][y].destY = 0;
				_squares[x][y].destX = 0;
				_squares[x][y].nHaveFill = false;
				_squares[x][y].isProccess = false;
				_squares[x][y].isDelUpperType = false;
			}
	}

	public boolean checkClearCellType()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
				if (_squares[x][y].cellType != Square.CellType.None)
					return false;
		
		return true;
	}
	
	public boolean checkClearBlood()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
				if (isMonster(x,y))
					return false;

		return true;
	}

	/**
	 * Uses the same condition as the chain count in generate: a normal piece with nCellLevel above
	 * 0.
	 */
	public boolean checkClearBlock()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
				if (isNormalCell(_squares[x][y].getType()))
					if (_squares[x][y].nCellLevel>0)
						return false;

		return true;
	}

	public boolean checkClearFall()
	{
		for (int x = 0; x < col; x++)
			for (int y = 0; y < row; y++)
				if (_squares[x][y].equals(Square.Type.fall1) || _squares[x][y].equals(Square.Type.fall2))
					return false;

		return true;
	}

	public boolean isNeighborType(int x, int y)
	{
		return _squares[x][y].equals(Square.Type.locker) || _squares[x][y].nIceLevel>0;
	}
	
	/**
	 * Picks random cells until one is a normal level-1 piece; the loop has no limit, so the caller
	 * needs at least one such cell on the board.
	 */
	public Coord  randomToSpecialEffect()
	{
		Coord result = new Coord();
		
		do {
			result.x = MathUtils.random(0, col - 1);
			result.y = MathUtils.random(0, row - 1);
		}
		while (!isNormalCell(_squares[result.x][result.y].getType()) || _squares[result.x][result.y].nLevel != 1);
			
		// Draws 1 to 7: 3/7 chance of level 2, 3/7 of level 3 and 1/7 of level 4.
		int rand = MathUtils.random(1, 7);
		if (rand <= 3)
			_squares[result.x][result.y].nLevel = 2;
		else if (rand <= 6)
			_squares[result.x][result.y].nLevel = 3;
		else
			_squares[result.x][result.y].nLevel = 4;
		
		return result;
	}
	
	/**
	 * Gives up after 80 random draws without finding a normal piece and then returns null.
	 */
	public Coord  randomToMonsterEffect()
	{
		Coord result = new Coord();
		int fail = 0;
		do {
			result.x = MathUtils.random(0, col - 1);
			result.y = MathUtils.random(0, row - 1);
			
			if (isNormalCell(_squares[result.x][result.y].getType()))
				break;
			
			fail++;
		} while (fail<80);
			
		if (fail == 80)
			result = null;
		
		return result;
	}
	
	/**
	 * True while any special icon or any piece above level 1 is still on the board.
	 */
	public boolean isRemainEffect()
	{
		for (int x=0;x<col;x++)
			for (int y=0;y<row;y++)
			{
				if (_squares[x][y].equals(Square.Type.icon_special) || _squares[x][y].nLevel>1)
					return true;
			}
		
		return false;
	}
}
