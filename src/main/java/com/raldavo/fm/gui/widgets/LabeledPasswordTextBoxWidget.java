/*
 * Password variant of the labelled string text box: it overrides init to build a masked
 * single-line Text with an optional "Label:" prefix, an optional character limit and grid sizing.
 * getValue returns the entry only for editable fields. setValue loads the text and records
 * originalValue only for US-ASCII encoding.
 */
package com.raldavo.fm.gui.widgets;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledPasswordTextBoxWidget extends LabeledStringTextBoxWidget {
	Logger log = Logger.getLogger("LabeledPasswordTextBoxWidget");
	
	public LabeledPasswordTextBoxWidget(String configId, Composite parent,
			String labelText, boolean editable, int width, int height,
			int textLimit, String encoding) {
		super(configId, parent, labelText, editable, width, height, textLimit, encoding);
	}
	
	@Override
	protected void init() {
		if ((this.labelText != null) && !this.labelText.isEmpty()) {
			Label label = new Label(this.parent, SWT.NONE);
			label.setText(this.labelText + ":");
		}

		this.text = new Text(this.parent, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		// The limit applies only to editable fields with a positive limit; read-only fields are
		// not capped.
		if (this.textLimit > 0 && this.editable) {
			this.text.setTextLimit(this.textLimit);
		}
		this.text.setEditable(this.editable);

		// Defaults are END alignment and a width hint of 180; the height hint is set only when
		// height is positive.
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace = true;
		gdata.horizontalAlignment = GridData.END;
		if (this.width > 0) {
			gdata.widthHint = this.width;
		} else {
			gdata.widthHint = 180;
		}

		if (this.height > 0) {
			gdata.heightHint = this.height;
		}

		text.setLayoutData(gdata);
		this.parent.layout();
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> value = new HashMap<String, String>();
		// A read-only field returns an empty map, so no entry for it is written back.
		if (this.editable)
			value.put(this.configId, this.text.getText());
		return value;
	}

	@Override
	public void setValue(Map<String, String> value) throws Exception {
		String temp = value.get(this.configId);
		// A missing value or any other encoding leaves both the field and originalValue unchanged.
		if ((temp != null) && (this.encoding.equals("US-ASCII"))) {
			this.text.setText(temp);
			this.originalValue = temp;
		}
	}

}
