/*
 * Holds one puzzle level's settings and per-play counters, filled from XML. Load picks the level
 * text supplied by the app, or the bundled levels/Level<n>.xml if that text is empty or fails to
 * parse. It then reads the numeric settings and the 8 board rows into matrix and zeroes the
 * progress counters. For tutorial levels 1–6, 8 and 9 it also builds the help data: lstHelp
 * highlight matches, lstInstruction captions and lstPos positions. loadListLevel separately reads
 * levels/ListLevel.xml into LevelItem entries for the level-select view.
 */
package com.galravo.jewelsquest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.List;

public class LevelInfo {
	
	public int level;
	public TargetMode mode;
	public int nTime;
	public int nMove;
	public int nType;	
	public int nStar1;
	public int nStar2;
	public int nStar3;
	public int bTime;
	public int bBoom;
	public int bThunder;
	public int bThunderV;
	public int bThunderH;
	public ArrayList<ArrayList<String>> lstInstruction;	
	public float fFontRatio;
	
	/**
	 * Load sets target and remaining to the same XML value and zeroes the collected count; play
	 * code changes them afterwards.
	 */
	public int nTargetBoat;	
	public int nRemainBoat;
	public int nCollectBoat;
	
	public int nTargetKey;	
	public int nRemainKey;
	public int nCollectKey;	
	/**
	 * Load resets these ice, chain and monster counts to zero; it never reads them from XML.
	 */
	public int nTotalIce;
	public int nDestroyIce;
	public int nTotalChain;
	public int nDestroyChain;

	public int nTotalMonster;
	public int nDestroyMonster;
	
	/**
	 * Eight rows of cell codes. Each row's length is set by how many commas its XML text holds,
	 * not fixed at 8.
	 */
	public String[][] matrix;	
	public List<Integer> lstTarget;
	
	public List<Integer> lstCollectTarget;

	/**
	 * Only the tutorial branches in Load assign the help lists. Other levels leave lstHelp,
	 * lstInstruction and lstPos with whatever value they already had, which is null on a new
	 * object.
	 */
	public MultipleMatch lstHelp;
	public ArrayList<Coord> lstPos;	
	
	public int nHelpIndex;
	public boolean bDisplayHelp;
	
	public int remainMove = 0;
	
	public int nTargetMonster2;	
	public int nRemainMonster2;
	public int nMonsterTime;
	
	public int nMaxMonsterItem = 0;
	
	/**
	 * Load only ever sets this to true, for levels 8 and 9.
	 */
	public boolean bDirection;

	/**
	 * Names are matched by valueOf against the Mode element and the Type attribute, so XML text
	 * must equal a constant exactly, case included.
	 */
	public enum TargetMode
	{
		Score,
		CellType,
		Fall,
		Kill,
		Block
		
	}
		
	/**
	 * Load replaces each of the 8 row arrays but relies on this outer array already existing, so
	 * Load needs this constructor to have run.
	 */
	public LevelInfo() {
	     matrix = new String[8][8];		 	     
	}
	/**
	 * Every element read below must exist and hold text in the expected form. Only SerializationException is
	 * caught, so a missing element, a non-numeric value or an unknown Mode name escapes to the
	 * caller.
	 */
	public void Load(PikachuApp app, int _level) {
		try {
			XmlReader xml = new XmlReader();
			// An empty result means no update is available for this level, and the bundled asset
			// is used.
			String content = app.readUpdateLevel(_level);
			XmlReader.Element xml_element = null;

			// Use the updated level data if present, otherwise fall back to the bundled file
			if(content.equals(""))
			{				
				FileHandle stream = Gdx.files.internal("levels/Level"+_level+".xml");
				xml_element = xml.parse(stream);
			}
			else{
				// Any exception from parsing the update text falls back to the bundled file. Only
				// a failure on the bundled file reaches the outer catch.
				try {
					xml_element = xml.parse(content);
				} catch (Exception e) {
					FileHandle stream = Gdx.files.internal("levels/Level"+_level+".xml");
					xml_element = xml.parse(stream);
				}
			}
			
			XmlReader.Element ele = xml_element.getChildByName("Level");
			level = Integer.parseInt(ele.getText());					
			
			mode = TargetMode.valueOf(xml_element.getChildByName("Mode").getText());			
			nTime = Integer.parseInt(xml_element.getChildByName("Time").getText());
			nMove = Integer.parseInt(xml_element.getChildByName("Move").getText());
			nType = Integer.parseInt(xml_element.getChildByName("Type").getText());
			nTime = Integer.parseInt(xml_element.getChildByName("Time").getText());
			nStar1 = Integer.parseInt(xml_element.getChildByName("Star1").getText());
			nStar2 = Integer.parseInt(xml_element.getChildByName("Star2").getText());
			nStar3 = Integer.parseInt(xml_element.getChildByName("Star3").getText());
			
			bTime = Integer.parseInt(xml_element.getChildByName("BTime").getText());
			bBoom = Integer.parseInt(xml_element.getChildByName("BBoom").getText());
			bThunderV = Integer.parseInt(xml_element.getChildByName("BThunderV").getText());
			bThunderH = Integer.parseInt(xml_element.getChildByName("BThunderH").getText());
			
			// The chained assignment makes target and remaining start equal.
			nTargetBoat = nRemainBoat = Integer.parseInt(xml_element.getChildByName("Boat").getText());
			
			nTargetKey = nRemainKey = Integer.parseInt(xml_element.getChildByName("Key").getText());
			
			// For example, a Fall level 8 with Key=2 ends with nTargetKey=3 and nRemainKey=2.
			if(mode == TargetMode.Fall && level == 8)
			{
				nTargetKey++;
			}
			
			nTargetMonster2 = nRemainMonster2 = Integer.parseInt(xml_element.getChildByName("Monster2").getText());
			nMonsterTime = Integer.parseInt(xml_element.getChildByName("MonsterTime").getText());
			nMaxMonsterItem = Integer.parseInt(xml_element.getChildByName("MaxItem").getText());
			
			for(int i=0; i < 8; i++) {
				// Elements Row0 to Row7 must all be present. Row text "1,2," becomes three cells,
				// the last an empty string.
				XmlReader.Element r_ele = xml_element.getChildByName("Row"+i);
				String s = r_ele.getText();
				// Limit -1 keeps trailing empty cells
				matrix[i] = s.split(",", -1 );					
			}
				
			// Counters are reset on every Load, so a reused LevelInfo starts each play from zero.
			nCollectKey = 0;
			nCollectBoat = 0;
			nDestroyIce = 0;
			nTotalIce = 0;
			nDestroyChain = 0;
			nTotalChain = 0;
			nDestroyMonster = 0;
			nTotalMonster = 0;
			
			// Help is off by default; only the level branches below turn it on.
			nHelpIndex = 0;
			bDisplayHelp = false;						
			if(level == 1)
			{
				bDisplayHelp = true;								
				// In every branch, lstHelp, lstInstruction and lstPos get the same number of
				// entries, so index i in each describes one help step. Here that is two steps.
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (2,2));
				m1.add(new Coord (3,2));
				m1.add(new Coord (2,3));				
				m1.add(new Coord (2,4));
				lstHelp.add(m1);
				
				Match m2 = new Match();
				m2.add(new Coord (4,5));
				m2.add(new Coord (4,6));
				m2.add(new Coord (5,6));				
				m2.add(new Coord (6,6));
				lstHelp.add(m2);
				
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Swap the jewels to match 3 in a LINE");
				st.add("to destroy them");
				lstInstruction.add(st);
				ArrayList<String> st2 = new ArrayList<String>();
				st2.add("Swap the jewels to match 3 in a LINE");
				st2.add("to destroy them");
				lstInstruction.add(st2);
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,110));
				lstPos.add(new Coord(120,330));							
			}
			else if(level == 2)
			{
				bDisplayHelp = true;								
				// Three steps: an L/T match, a four-in-line match, then a two-cell swap at
				// (3,4)-(4,4).
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (3,1));
				m1.add(new Coord (3,2));
				m1.add(new Coord (1,2));				
				m1.add(new Coord (2,2));
				m1.add(new Coord (3,3));				
				m1.add(new Coord (3,4));				
				lstHelp.add(m1);
				
				Match m2 = new Match();
				m2.add(new Coord (4,3));
				m2.add(new Coord (5,3));
				m2.add(new Coord (4,1));				
				m2.add(new Coord (4,2));
				m2.add(new Coord (4,4));				
				lstHelp.add(m2);
				
				Match m3 = new Match();
				m3.add(new Coord (3,4));
				m3.add(new Coord (4,4));				
				lstHelp.add(m3);
				
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Swap to make an L or T shaped match");
				st.add("to create a Boom Jewel");
				lstInstruction.add(st);
				ArrayList<String> st2 = new ArrayList<String>();
				st2.add("Swap to make a match 4 in a LINE");
				st2.add("to create a Thunder Jewel");
				lstInstruction.add(st2);
				ArrayList<String> st3 = new ArrayList<String>();
				st3.add("Swap the Thunder with Boom Jewel");
				st3.add("to make Powerful Blast");
				lstInstruction.add(st3);
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,50));
				lstPos.add(new Coord(150,50));
				lstPos.add(new Coord(110,270));							
			}
			else if(level == 3)
			{
				bDisplayHelp = true;												
				// Two steps: a five-cell line match, then the swap between (2,5) and (3,5).
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (1,3));
				m1.add(new Coord (2,3));
				m1.add(new Coord (2,1));				
				m1.add(new Coord (2,2));
				m1.add(new Coord (2,4));				
				m1.add(new Coord (2,5));				
				lstHelp.add(m1);
								
				Match m2 = new Match();
				m2.add(new Coord (2,5));
				m2.add(new Coord (3,5));
				lstHelp.add(m2);
				
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Swap to make a match 5 in a LINE ");
				st.add("to create a Super Jewel");
				lstInstruction.add(st);
				ArrayList<String> st2 = new ArrayList<String>();
				st2.add("Swap the Super Jewel with Any Jewel ");
				st2.add("to destroy All Jewels of that COLOR");				
				lstInstruction.add(st2);
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,50));
				lstPos.add(new Coord(120,330));				
			}
			else if(level == 4)
			{
				bDisplayHelp = true;												
				// Three steps: a five-in-line, a four-in-line, then the two-cell swap at
				// (2,5)-(3,5).
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (1,3));
				m1.add(new Coord (2,3));
				m1.add(new Coord (2,1));				
				m1.add(new Coord (2,2));
				m1.add(new Coord (2,4));				
				m1.add(new Coord (2,5));
				lstHelp.add(m1);
				
				Match m2 = new Match();
				m2.add(new Coord (3,4));
				m2.add(new Coord (4,4));
				m2.add(new Coord (3,2));				
				m2.add(new Coord (3,3));
				m2.add(new Coord (3,5));				
				lstHelp.add(m2);
				
				Match m3 = new Match();
				m3.add(new Coord (2,5));
				m3.add(new Coord (3,5));
				lstHelp.add(m3);
								
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Swap to make a match 5 in a LINE ");
				st.add("to create a Super Jewel");
				lstInstruction.add(st);
				
				ArrayList<String> st2 = new ArrayList<String>();
				st2.add("Swap to make a match 4 in a LINE");
				st2.add("to create a Thunder Jewel");				
				lstInstruction.add(st2);
				
				ArrayList<String> st3 = new ArrayList<String>();
				st3.add("Swap the Super with Thunder Jewel");
				st3.add("to make a SURPRISE blast");
				lstInstruction.add(st3);
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,50));
				lstPos.add(new Coord(110,70));
				lstPos.add(new Coord(120,330));				
			}
			else if(level == 5)
			{
				bDisplayHelp = true;								
				// A single four-cell help step paired with one caption and one position.
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (1,2));
				m1.add(new Coord (1,3));
				m1.add(new Coord (2,3));				
				m1.add(new Coord (3,3));
				lstHelp.add(m1);
				
				
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Match the jewels to destroy the chain.");
				lstInstruction.add(st);				
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,50));				
			}else if(level == 6)
			{
				bDisplayHelp = true;								
				// One step whose cells sit in columns 5–6 near the top rows, with its caption
				// placed lower than the other levels' captions.
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (5,0));
				m1.add(new Coord (6,0));
				m1.add(new Coord (5,1));				
				m1.add(new Coord (5,2));
				lstHelp.add(m1);			
					
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Match the jewels");
				st.add("to clear ice background.");
				lstInstruction.add(st);				
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,400));							
			}
			else if(level == 8)
			{
				bDisplayHelp = true;
				bDirection = true;
				// A single-cell match with one caption and one position makes one help step.
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord(2, 0));
				lstHelp.add(m1);

				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Bring down the key to bottom");
				st.add("to collec it.");
				lstInstruction.add(st);

				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,250));
			}
			else if(level == 9)
			{
				bDisplayHelp = true;								
				bDirection = true;
				// Like level 8: one single-cell highlight, with bDirection also set.
				lstHelp = new MultipleMatch();
				Match m1 = new Match();
				m1.add(new Coord (3,3));
				lstHelp.add(m1);
				
				lstInstruction = new ArrayList<ArrayList<String>>();
				ArrayList<String> st = new ArrayList<String>();
				st.add("Create Thunder Jewels or Boom Jewels");
				st.add("and user it's power to kill monster.");
				lstInstruction.add(st);				
				
				lstPos = new ArrayList<Coord>();
				lstPos.add(new Coord(100,50));				
			}
			
						
		} catch (SerializationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An inner non-static class, so every LevelItem is bound to an enclosing LevelInfo.
	 * loadListLevel creates them through its own instance.
	 */
	public class LevelItem
	{				
		public LevelItem() {		
			super();			
		}
		public LevelItem(int _level,Coord _pos, TargetMode _mode) {
			super();
			this.level = _level;
			this.pos = _pos;
			this.mode = _mode;
		}
		public int level;
		public Coord pos;
		public TargetMode mode;		
	}
	
	/**
	 * Builds the level-select list from levels/ListLevel.xml. On SerializationException it returns the items
	 * read so far, which may be an empty list.
	 */
	public List<LevelItem> loadListLevel() {		
		
		// Created before the try, so the final return can hand back whatever was collected before
		// a parse failure.
		List<LevelItem> listItem = new ArrayList<LevelItem>();
		try {
			XmlReader xml = new XmlReader();
				
			FileHandle stream = Gdx.files.internal("levels/ListLevel.xml");
									
			XmlReader.Element xml_element = xml.parse(stream);
			// Each Level child becomes one item, in document order.
			Array<XmlReader.Element> lstEle = xml_element.getChildrenByName("Level");						
			for (XmlReader.Element ele : lstEle) {
				 LevelItem item = new LevelItem();
				 item.level = Integer.parseInt(ele.getAttribute("Value"));
				 item.mode = TargetMode.valueOf(ele.getAttribute("Type"));
				 // X is only read when Y is non-empty. Otherwise the item's position defaults to
				 // (0,0).
				 if(!ele.getAttribute("Y").equals(""))
				 {
					 int x = Integer.parseInt(ele.getAttribute("X"));
					 int y = Integer.parseInt(ele.getAttribute("Y"));
					 item.pos = new Coord(x,y);
				 }	
				 else
				 {
					 item.pos = new Coord(0,0);
				 }
				 listItem.add(item);
			}
			
			return listItem;
			
		} catch (SerializationException e) {
			e.printStackTrace();
		}
		// Reached only after a SerializationException is caught.
		return listItem;
	}
	
}
