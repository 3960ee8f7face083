package com.raldavo.fm.gui;

import java.text.ParseException;
import java.util.Map;

/**
 * A configuration widget that reads and writes its settings as name/value pairs.
 */
public interface NameValuePairModel {

	Map<String, String> getValue() throws ParseException;

	void setValue(Map<String, String> values) throws Exception;

	void setEnable(boolean enable, String name);
}
