/*
 * Extracts a bit field from a byte array read as an unsigned big-endian number and turns it into
 * text. It returns a mapped label from values if there is one; otherwise "standfor=" followed by a
 * display-unit name or the plain number; otherwise null.
 */
package com.raldavo.parser;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/** Utility Class for parsing bits to Enumerated Values.
 * 
 */
public class BitValuesFromBytes {
	/**
	 * Both bounds are inclusive bit positions, counted from the least significant bit.
	 */
	public int bitStart;
	public int bitEnd;
	public Map<Integer, String> values = new HashMap<Integer, String>();
	/**
	 * Filled only by the standfor constructor, mapping codes 0 to 4 to unit names.
	 */
	public Map<Integer, String> displayUnitValues = new HashMap<Integer, String>();
	public String standfor = null;
	
	public BitValuesFromBytes(int start,int end,Map<Integer, String> values) {
		this.bitStart = start;
		this.bitEnd = end;
		// The caller's map is kept as is, so later changes to it show up in lookups.
		this.values = values;
	}
	
	public BitValuesFromBytes(int start,int end,int key,String val) {
		this.bitStart = start;
		this.bitEnd = end;
		this.values.put(key, val);
	}
	
	public BitValuesFromBytes(int start,int end,int key,String val,int key1,String val1) {
		this.bitStart = start;
		this.bitEnd = end;
		this.values.put(key, val);
		this.values.put(key1, val1);
	}
	
	public BitValuesFromBytes(int start,int end,String standfor) {
		this.bitStart = start;
		this.bitEnd = end;
		this.standfor = standfor;
		displayUnitValues.put( 0, "PPM");
		displayUnitValues.put( 1, "%VOL");
		displayUnitValues.put( 2, "%LEL");
		displayUnitValues.put( 3, "MGM3");
		displayUnitValues.put( 4, "UMPM");
	}
	
	private int getIntValue(byte[] b)  {
		// Signum 1 reads the bytes as unsigned big-endian, and intValue keeps only the low 32
		// bits. Example: {0x00,0xB4} is 180 (10110100); with bitStart 2 and bitEnd 4 the length is
		// 3, 180>>2 is 45, and 45&7 gives 5.
		BigInteger big=new BigInteger(1,b);
		
		int intValue = big.intValue();
		int lenth = bitEnd-bitStart + 1;
		intValue = intValue >> bitStart;
		intValue = intValue & getMask(lenth);
		
		return intValue;
	}
	
	/**
	 * Fields wider than 8 bits, or with bitEnd below bitStart, get mask 0, so their value is
	 * always 0.
	 */
	private int getMask(int lenth) {
		switch(lenth) {
			case 1:
				return 1;
			case 2:
				return 3;
			case 3:
				return 7;
			case 4:
				return 15;
			case 5:
				return 31;
			case 6:
				return 63;
			case 7:
				return 127;
			case 8:
				return 255;
			default:
				return 0;
		}
	}
	
	public String getStringValue(byte[] b) {
		int ret = getIntValue(b);
		if(values.containsKey(ret)) {
			return values.get(ret);
		}
		else if(standfor!=null && standfor.equalsIgnoreCase("DisplayUnit")) 
		return standfor+"="+displayUnitValues.get(ret);	
		
		else if(standfor!=null)
			return standfor+"="+Integer.toString(ret);
		else
			return null;
	}
}
