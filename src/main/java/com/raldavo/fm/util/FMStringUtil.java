/*
 * Removes at most one leading and one trailing double quote, each independently.
 */
package com.raldavo.fm.util;

public class FMStringUtil {
	public static String stripQuotes(String content) {
		String ret = content;
		if (content.startsWith("\""))
			ret = content.substring(1, content.length());
		// Checks the already-trimmed text, so a lone quote character becomes an empty string.
		if (ret.endsWith("\""))
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}
}
