package com.raldavo.fm.gui.xmlconfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * Extends HashMap and keeps track of the names of the controls that have been looked up.
 *
 */
public class ControlHashMap extends HashMap<String, Control> {
	/**
	 * Records every key passed to get(String), whether or not a control was found.
	 */
	private Set<String> usedControlsNames = new HashSet<String>();
	
	private static final long serialVersionUID = 1L;

	/**
	 * Return control matching key, and keep record of keys used
	 */
	public Control get(String key) {
		usedControlsNames.add(key);
		return super.get(key);
	}
	
	@Override
	public Control put(String key, Control control) {
		return super.put(key, control);
	}

	public Set<String> getUsedControls() {
		return usedControlsNames;
	}
	
}
