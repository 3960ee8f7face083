package com.raldavo.fm.gui.xmlconfig.widgets;

/**
 * One option of a drop-down or radio control built from the XML: the text shown (guiID) and the
 * value written out when it is selected.
 */
public class OptionDescriptor {

	public String guiID;
	public int optionValue;
	/** The width given by the XML option's width attribute (0 when it has none). */
	public int width;

	public OptionDescriptor(String label, int value) {
		this.guiID = label;
		this.optionValue = value;
	}

	public OptionDescriptor(String label, int value, int width) {
		this(label, value);
		this.width = width;
	}
}
