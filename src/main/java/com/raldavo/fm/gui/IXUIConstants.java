package com.raldavo.fm.gui;

/**
 * Layout values shared by the IX and ConneX1 configuration tabs.
 */
public class IXUIConstants {
	/** Horizontal spacing of the tab grids, the value the other configuration grids use. */
	public static int spacing = 10;
}
