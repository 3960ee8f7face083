package com.raldavo.fm.gui.event;

import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;

/**
 * Custom Factor event enables or disables the Custom Factor preference
 * composite depending on the drop down selection
 * 
 */
public class CustomFactorEvent implements EventListener {
	private MCConfigComposite composite;

	/**
	 * Constructor of the class. Accepts parameter of type MCConfigComposite
	 * 
	 * @param composite
	 */
	public CustomFactorEvent(MCConfigComposite composite) {
		this.composite = composite;
	}

	@Override
	public void notify(Object data) {
		// Enabled only while the drop-down selection index is 20. Any other index, including -1
		// for no selection, disables it. data must be an MCLabelledDropDown.
		composite.setEnabled(((MCLabelledDropDown) data).getCombo().getSelectionIndex() == 20);

	}
}
