package com.raldavo.fm.gui.sidebar.dialogs;

/**
 * Set by the IX text-box widgets while their entry is out of range; the tab folders read it to
 * keep the user on the tab holding the bad value, and clear it once they have.
 */
public class IXUIFlag {
	public static boolean hasError = false;
}
