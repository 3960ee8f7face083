/*
 * A labelled IPv4 entry made of four numeric FormattedText fields separated by "." labels, read
 * and written as one dotted string under configId. init builds the fields, wires "." to jump to
 * the next octet and attaches range-checking focus listeners. setValue splits a dotted string into
 * the fields and records it as originalValue, and isChanged compares the rebuilt string with that
 * value. setEnable keeps a set of config ids that have asked for the box to be disabled, so it is
 * only re-enabled when all of them have released it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.listener.TextBoxFocusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledIPAddressBoxWidget implements NameValuePairModel {
	private String configId;
	private String labelText;
	/**
	 * Config ids that currently want this widget disabled; see setEnable.
	 */
	private HashSet<String> disabledConfigIds;
	private Composite parent;
	private Label label;
	private Label[] spacers;
	private FormattedText[] texts;
	private boolean isMask;
	private String originalValue;

	public LabeledIPAddressBoxWidget(String configId, Composite parent,
			String labelText, boolean isMask) {
		super();
		this.configId = configId;
		this.parent = parent;
		disabledConfigIds = new HashSet<String>();
		this.labelText = labelText;
		this.isMask = isMask;
		init();

	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> ret = new HashMap<String, String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			buf.append(texts[i].getControl().getText().trim());
			if (i < 3) {
				buf.append(".");
			}
		}
		ret.put(configId, buf.toString());

		return ret;
	}

	public String getIP() {
		return getValue().get(configId);
	}

	private void init() {
		label = new Label(parent, SWT.NONE);
		label.setText(labelText + ":");

		Composite r = new Composite(parent, SWT.NONE);
		GridLayout rgl = new GridLayout();
		// Seven columns hold the four octet fields and the three dot labels between them.
		rgl.numColumns = 7;
		r.setLayout(rgl);
		r.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		texts = new FormattedText[4];
		spacers = new Label[3];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new FormattedText(r, SWT.SINGLE | SWT.BORDER);
			NumberFormatter formatter = new NumberFormatter("0");
			// Formats the field as a whole number with no fixed length.
			formatter.setFixedLengths(false, true);
			texts[i].setFormatter(formatter);

			texts[i].getControl().setTextLimit(3);
			texts[i].getControl().setLayoutData(new GridData(30, SWT.DEFAULT));

			// add control data
			texts[i].getControl().setData(Integer.valueOf(i));

			// Only the first three fields get a dot label and the jump-on-"." key handler, since
			// the fourth has no next field.
			if (i < texts.length - 1) {
				spacers[i] = new Label(r, SWT.NONE);
				spacers[i].setText(".");

				texts[i].getControl().addKeyListener(new KeyAdapter() {

					public void keyPressed(KeyEvent e) {
						String keypressed = new String(new char[] { e.character });
						Text t = (Text) e.getSource();
						int index = (Integer) t.getData();
						if (keypressed.equals(".") && index < texts.length -1) {

							texts[index + 1].getControl().setFocus();
							texts[index + 1].getControl().selectAll();

						}
					}

				});
			}
		}
		
		// A mask allows 0 to 255 in every octet. An address limits the first octet to 1 to 223 and
		// the last to 1 to 255.
		if (isMask) {
			for(int i=0; i < texts.length; i++) {
				texts[i].getControl().addFocusListener(
						new TextBoxFocusListener(labelText, 0, 255, 0, texts[i].getControl().getText().trim()));
			}
		} else {
			texts[0].getControl().addFocusListener(
					new TextBoxFocusListener(labelText + " first field", 1, 223, 0, texts[0].getControl().getText().trim()));
			texts[1].getControl().addFocusListener(
					new TextBoxFocusListener(labelText + " second field", 0, 255, 0, texts[1].getControl().getText().trim()));
			texts[2].getControl().addFocusListener(
					new TextBoxFocusListener(labelText + " third field", 0, 255, 0, texts[2].getControl().getText().trim()));
			texts[3].getControl().addFocusListener(
					new TextBoxFocusListener(labelText + " fourth field", 1, 255, 0, texts[3].getControl().getText().trim()));
		}
		
		parent.layout();
	}

	@Override
	public void setValue(Map<String, String> dataMap) {
		String value = dataMap.get(configId);
		// The dot is escaped because split takes a regex. originalValue is the raw string, so
		// isChanged only reports no change when the rebuilt string matches it exactly.
		String[] temp = value.split("\\.");
		for (int i = 0; i < temp.length; i++) {
			texts[i].getControl().setText(temp[i]);
		}
		
		originalValue = value;
	}

	public void setEnabled(boolean isEnabled) {
		for (int i = 0; i < spacers.length; i++) {
			spacers[i].setEnabled(isEnabled);
		}

		for (int i = 0; i < texts.length; i++) {
			texts[i].getControl().setEnabled(isEnabled);
		}
	}

	public void clear() {
		//stub
	}
	
	public void addFocusListener(FocusAdapter listener){
		for(int i=0; i < texts.length; i++){
			texts[i].getControl().addFocusListener(listener);
		}
	}

	public boolean isChanged(){
		String current = getIP();
		return !current.equals(originalValue);
	}

	@Override
	public void setEnable(boolean isEnabled, String configId) {
		// Example: A disables (set {A}, widget disabled), B disables (set {A,B}), A enables (set
		// {B}, stays disabled), B enables (set empty, widget enabled).
		if (!isEnabled){
			disabledConfigIds.add(configId);
		} else {
			disabledConfigIds.remove(configId);
		}
		
		// The first dot label's enabled state is used as the widget's current state.
		if (spacers[0].isEnabled()){
			setEnabled(isEnabled); //current need to disable
		} else {
			if (disabledConfigIds.isEmpty()) {
				//set enabled only when there is no more disabledConfigIds
				setEnabled(isEnabled);
			}
		}
	}
	
	public void setFocus() {
		texts[0].getControl().setFocus();
	}
}
