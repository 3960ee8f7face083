/*
 * Holds the row limit as a mutable static; init resets it to FMConstants.MaxNumberOfRows.
 */
package com.raldavo.fm.util;

public class FMGlobals {

	public static int MaxNumberOfRows = FMConstants.MaxNumberOfRows;

	public static void init() {
		MaxNumberOfRows = FMConstants.MaxNumberOfRows;
	}

	
}
