// Stand-in for Nebula's MaskFormatter (org.eclipse.nebula.widgets.formattedtext, not served by any
// registry): input follows a mask where "A" takes a letter or digit, "#" a digit, "U"/"L" a letter
// (made upper/lower case) and "*" any character; every other mask character is a literal that is
// put in by itself while typing. The value is the shown text.
package org.eclipse.nebula.widgets.formattedtext;

public class MaskFormatter implements ITextFormatter {

	private final String mask;

	public MaskFormatter(String editPattern) {
		mask = editPattern;
	}

	private static boolean isSlot(char m) {
		return m == 'A' || m == '#' || m == 'U' || m == 'L' || m == '*';
	}

	public String edit(String text) {
		StringBuilder out = new StringBuilder();
		int m = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// literals before the next slot are put in; a typed literal stands for itself
			boolean literal = false;
			while (m < mask.length() && !isSlot(mask.charAt(m)) && !literal) {
				literal = c == mask.charAt(m);
				out.append(mask.charAt(m++));
			}
			if (literal)
				continue;
			if (m >= mask.length())
				return null;
			char slot = mask.charAt(m);
			if (slot == '#' && !Character.isDigit(c) || slot == 'A' && !Character.isLetterOrDigit(c)
					|| (slot == 'U' || slot == 'L') && !Character.isLetter(c))
				return null;
			out.append(slot == 'U' ? Character.toUpperCase(c) : slot == 'L' ? Character.toLowerCase(c) : c);
			m++;
		}
		return out.toString();
	}

	public String getDisplayString(Object value) {
		if (value == null)
			return "";
		String shown = edit(value.toString());
		return shown != null ? shown : value.toString();
	}

	public Object getValue(String text) {
		return text;
	}
}
