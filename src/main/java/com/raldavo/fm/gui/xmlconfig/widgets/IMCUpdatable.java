package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;

/**
 * A configuration control with an extra check box that marks its value as updatable.
 */
public interface IMCUpdatable {

	boolean getControlUpdatable();

	void setControlUpdatable(boolean value);

	void addCheckBoxChangeListener(CheckBoxSelectionChangeListener listener);
}
