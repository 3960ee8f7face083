// Stand-in for KTable's KTableCellEditorText2 (de.kupzog.ktable.editors, not served by any registry):
// an in-place Text over the cell; Enter or leaving the field stores the text in the model, Escape
// drops it.
package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTableCellEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class KTableCellEditorText2 extends KTableCellEditor {

	private Text text;

	public KTableCellEditorText2() {
	}

	@Override
	protected Control createControl() {
		text = new Text(m_Table, SWT.NONE);
		text.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.doit = false;
				close(true);
			} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				close(false);
			}
		});
		text.addListener(SWT.FocusOut, e -> close(true));
		return text;
	}

	@Override
	public void setContent(Object content) {
		text.setText(content == null ? "" : content.toString());
		text.selectAll();
	}

	@Override
	public void close(boolean save) {
		if (getControl() == null)
			return;
		if (save && !text.isDisposed())
			m_Model.setContentAt(m_Col, m_Row, text.getText());
		super.close(save);
	}
}
