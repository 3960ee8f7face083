// Stand-in for Nebula FormattedText's formatter interface (org.eclipse.nebula.widgets.formattedtext,
// not served by any registry): decides which input a FormattedText accepts and how values show.
package org.eclipse.nebula.widgets.formattedtext;

public interface ITextFormatter {

	/** The text to show for the edited text, or null when the edit is not allowed. */
	String edit(String text);

	/** The text shown for a value. */
	String getDisplayString(Object value);

	/** The value the shown text stands for (null when it stands for none). */
	Object getValue(String text);
}
