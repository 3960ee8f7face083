package com.raldavo.fm.gui.interfaces;

/**
 * Work that a WaitDialog runs off the UI thread; its result is what the dialog's open() returns.
 */
public interface WaitProcess {
	Object process();
}
