package com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors;

/**
 * Converts a value between the form a control shows and the form the device or file holds.
 * Implementations are created by name from the XML, so they need a public no-argument constructor.
 */
public interface IControlValueAdaptor {

	String convertValue(String value);
}
