/*
 * Models one cell of a jewel grid: its piece kind, an optional gift, ice and cell layers, a block
 * level and monster health, plus screen positions used while it moves. Integer codes from level
 * data become enum values through numToType, numToGift, assignCellType and assignUpperType, while
 * typeToNumber maps back only the six plain jewels and Hole. The constructor and setType apply the
 * same monster and locker rules, folding locker2 into locker with nBlockLevel 2, so getType never
 * returns locker2. The copy constructor keeps the type, vertical positions and layer levels but
 * resets destX and the fill, process and shake flags.
 */
package com.galravo.jewelsquest;

import java.util.Arrays;
import java.util.List;

public class Square {

    public enum Type
    {
        sqEmpty,
        Type1, Type2, Type3, Type4, Type5, Type6,
        Type12, Type22, Type32, Type42, Type52, Type62,
        Type13, Type23, Type33, Type43, Type53, Type63,
        icon_special,
        
        monster4, fall1, fall2, monster1, monster2, monster3, monster5, Hole,
        locker, box2, locker2

    }

    public enum Gift
    {
        None,
        Time,
        ThunderV,
        ThunderH,
        Thunder,
        Explosion,
    }
    
    public enum CellType {
    	None,
    	icon_ice
    }
    
    public int origX;
	public int origY;
	public int destX;
	public int destY;
	
	/**
	 * icon_special counts as normal alongside Type1 to Type6, while the leveled kinds such as
	 * Type12 or Type63 are not in this list, so isNormalCell returns false for them.
	 */
	private static List<Type> _lstNormalType = Arrays.asList(Type.Type1, Type.Type2, Type.Type3, Type.Type4, Type.Type5, Type.Type6, Type.icon_special);
	
	/**
	 * Codes 1 to 18 each map to one kind (note 8 gives fall2 and 9 gives fall1); 16 and any
	 * unlisted number, including 0 or negatives, give sqEmpty.
	 */
	public static Type numToType(int num) {
		
		switch (num) {
		case 1: return Type.Type1;
		case 2: return Type.Type2;
		case 3: return Type.Type3;
		case 4: return Type.Type4;
		case 5: return Type.Type5;
		case 6: return Type.Type6;
		case 7: return Type.monster4;
		case 8: return Type.fall2;
		case 9: return Type.fall1;
		case 10: return Type.monster1;
		case 11: return Type.monster2;
		case 12: return Type.monster3;
		case 13: return Type.Hole;
		case 14: return Type.locker;
		case 15: return Type.box2;
		case 16: return Type.sqEmpty;
		case 17: return Type.locker2;
		case 18: return Type.monster5;
    	}
		
		return Type.sqEmpty;
	}
	
	public Square(Type type)
	{
		_type = type;
		mustFall = false;
		gift = Gift.None;
		nLevel = 1;
		
		cellType = CellType.None;
		cellTypeLevel = 0;
		
		nBlockLevel = 0;
		nIceLevel = 0;
		nCellLevel = 0;
		
		spGift = null;
		spMonster = null;
		nHaveFill = false;
		destX = 0;
		isProccess = false;
		isShake = false;
		animMonster = 0;
		nRepeatTime = 0;
		
		// monster1 and monster3 start with 2 blood, monster4 and monster5 with 3, and all four get
		// block level 1; monster2 gets 2 blood but no block level.
		if (_type == Type.monster1 || _type == Type.monster3 || _type == Type.monster4 || _type == Type.monster5)
		{
			remainBlood = 2;
			nBlockLevel = 1;
			if (_type == Type.monster4 || _type == Type.monster5)
			{
				remainBlood = 3;
			}
		}
		else if (_type == Type.monster2)
		{
			remainBlood = 2;
		}
		if (_type == Type.locker)
		{
			nBlockLevel = 1;
		}
		else if (_type == Type.locker2)
		{
			// locker2 is stored as a locker with a second block level
			_type = Type.locker;
			nBlockLevel = 2;
		}
	}
	
	/**
	 * gift, cellType, cellTypeLevel, remainBlood, origX and the sprites are not copied, so they
	 * keep Java field defaults (null, 0 or false).
	 */
	public Square(Square copy)
	{
		_type = copy._type;
		origY = copy.origY;
		destY = copy.destY;
		mustFall = copy.mustFall;
		nLevel = copy.nLevel;
		nBlockLevel = copy.nBlockLevel;
		
		nCellLevel = copy.nCellLevel;
		nIceLevel = copy.nIceLevel;
		
		nHaveFill = false;
		
		destX = 0;
		isProccess = false;
		isShake = false;
	}
	
	public Type getType()
	{
		return _type;
	}
	
	/**
	 * Unlike the constructor, this also clears the ice and cell levels and the monster animation
	 * time, but leaves gift, cellType and the old remainBlood of non-monster kinds as they were.
	 */
	public void setType(Type type)
	{
		_type = type;
		nBlockLevel = 0;
		
		nCellLevel = 0;
		nIceLevel = 0;
		
		if(_type == Type.monster1 || _type == Type.monster3 || _type == Type.monster4 || _type == Type.monster5)
		{
			remainBlood = 2;
			nBlockLevel = 1;
			if (_type == Type.monster4 || _type == Type.monster5)
			{
				remainBlood = 3;
			}
		}
		else if(_type == Type.monster2)
		{
			remainBlood = 2;
		}
		if (_type == Type.locker)
		{
			nBlockLevel = 1;
		}
		else if (_type == Type.locker2)
		{
			_type = Type.locker;
			nBlockLevel = 2;
		}
		nLevel = 1;
		_animMonsterTime = 0;
	}
	
	public void setGift(Gift g)
	{
		gift = g;
	}
	
	/**
	 * Both overloads compare only the kind, ignoring gift and layers, and neither overrides
	 * Object.equals, so collections do not use them.
	 */
	public boolean equals(Square anotherSquare)
	{
		return (anotherSquare._type == _type);
	}
	
	public boolean equals(Type type)
	{
		return (type == _type);
	}

	
	public static Gift numToGift(int num) {
		switch (num) {
		case 1: return Gift.Time;
		case 2: return Gift.Thunder;
		case 3: return Gift.ThunderH;
		case 4: return Gift.ThunderV;
		case 5: return Gift.Explosion;	
    	}
		
		return Gift.None;
	}
	
	/**
	 * Every kind other than the six plain jewels and Hole, monsters included, returns 0, which
	 * numToType reads back as sqEmpty.
	 */
	public static int typeToNumber(Type type) {
		switch (type) {
		case Type1:
			return 1;
		case Type2:
			return 2;
		case Type3:
			return 3;
		case Type4:
			return 4;
		case Type5:
			return 5;
		case Type6:
			return 6;
		case Hole:
			return 13;
		default:
			return 0;
		}
	}

	public boolean isEmpty() {
		return (_type == Type.sqEmpty);
	}

	public String getStringType() {
		// For example, Type2 with nLevel 3 yields "Type23", and with nLevel 1 yields "Type2".
		return _type.toString() + (nLevel == 1 ? "" : nLevel);
	}
	
	public static boolean isNormalCell(Type type) {
		return _lstNormalType.contains(type);
	}
	
	/**
	 * Codes outside 0 to 2 leave cellType and cellTypeLevel unchanged.
	 */
	public void assignCellType(int cellTypeInput) {
		switch (cellTypeInput) {
		case 0: cellType = CellType.None; cellTypeLevel = 0; break;
		case 1: cellType = CellType.icon_ice; cellTypeLevel = 1; break;
		case 2: cellType = CellType.icon_ice; cellTypeLevel = 2; break;
		}

	}
	
	/**
	 * Each case sets only the levels it names and keeps earlier ones; for example 5 gives block 1,
	 * ice 1, cell 2, and 0 clears only the block level. Unlisted codes change nothing.
	 */
	public void assignUpperType(int upperType) {
		switch (upperType) {
		case 0:
			nBlockLevel = 0;
			break;
		case 1:
			nBlockLevel = 1;
			nCellLevel = 1;
			break;
		case 2:
			nBlockLevel = 1;
			nCellLevel = 2;
			break;
		case 3:
			nBlockLevel = 1;
			nIceLevel = 1;
			break;
		case 4:
			nBlockLevel = 1;
			nIceLevel = 1;
			nCellLevel = 1;
			break;
		case 5:
			nBlockLevel = 1;
			nIceLevel = 1;
			nCellLevel = 2;
			break;
		case 6: 
			nBlockLevel = 1;
			nIceLevel = 2;
			break;
		case 7: 
			nBlockLevel = 1;
			nIceLevel = 2;
			nCellLevel = 1;
			break;
		case 8: 
			nBlockLevel = 1;
			nIceLevel = 2;
			nCellLevel = 2;
			break;
		}
	}
	
	public boolean isDelUpperType;
	public boolean mustFall;
	public boolean nHaveFill;
	public Gift gift;
	public int nLevel;
	public boolean isProccess;
	public boolean isShake;
	public int nRepeatTime;
	public int remainBlood;
	/**
	 * Set to 1 for lockers, four monster kinds and any nonzero upper-layer code, and to 2 for a
	 * folded locker2.
	 */
	public int nBlockLevel;
	public ImageSprite spGift;
	public ImageSprite spMonster;
	public double animMonster = 0.0;
	public int _nMaxPet;
	public double _animMonsterTime;
	public double _animMonsterTotal;
	public int _shakeIndex = 0;
	
	public CellType cellType;
	public int cellTypeLevel;
	public int nIceLevel;
	public int nCellLevel;
	
	public boolean isFallType() {
		return (_type == Type.fall2 || _type == Type.fall1);
	}
	
	private Type _type;
}
