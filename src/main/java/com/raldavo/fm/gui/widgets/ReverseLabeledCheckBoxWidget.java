/*
 * Wraps an SWT checkbox as a NameValuePairModel entry whose stored value is the inverse of what is
 * shown: a checked box reads as "0" and an unchecked one as "1". The
 * CheckBoxSelectionChangeListener attached in init holds the original value, which setValue resets
 * and isChanged compares against. Several enablers, each named by a config id, can disable the
 * box, and it only re-enables once none of them still disables it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * This class has a checkbox representation but values used are opposite of actual values.
 *
 */
public class ReverseLabeledCheckBoxWidget implements NameValuePairModel {
	
	private String configId;
	protected String labelText;
	protected Composite parent;
	/**
	 * Enablers that currently disable the box; see setEnable(boolean, String).
	 */
	private HashSet<String> disabledConfigIds;
	protected int horizontalAlignment;
	protected int horizontalIndent;
	protected int width;
	protected Button checkBox;
	protected CheckBoxSelectionChangeListener listner;

	public ReverseLabeledCheckBoxWidget(String configId, Composite parent, String labelText) {
		this(configId, parent, labelText, 0, 0, 0);
	}
	
	public ReverseLabeledCheckBoxWidget(String configId, Composite parent, String labelText, int horizontalAlignment,
			int horizontalIndent) {
		this(configId, parent, labelText, horizontalAlignment, horizontalIndent, 0);
	}
	
	/**
	 * init runs last, after every field here is set; a subclass overriding it cannot rely on its
	 * own fields, which are not yet initialized.
	 */
	public ReverseLabeledCheckBoxWidget(String configId, Composite parent, String labelText, int horizontalAlignment,
			int horizontalIndent, int width) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.disabledConfigIds = new HashSet<String>();
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		this.width = width;
		init();
	}
	
	public String getConfigId() {
		return configId;
	}
	
	public Button getCheckbox() {
		return checkBox;
	}
	
	@Override
	public Map<String, String> getValue() {
		// Checked maps to "0" and unchecked to "1".
		String booleanString="0";
		if (checkBox.getSelection()) booleanString = "0";
		if (!checkBox.getSelection()) booleanString = "1";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(this.configId, booleanString);
		return map;
	}
	
	public void notifyListeners(int eventType, Event ev) {
		checkBox.notifyListeners(eventType, ev);
	}

	/**
	 * labelText must not be null. A non-empty text gets its own Label, which takes the grid cell
	 * before the box, and the box defaults to END alignment so it sits at the far edge of its
	 * cell.
	 */
	protected void init() {
		if (labelText.length() > 0) {
			Label label = new Label(this.parent, SWT.NONE);
			label.setText(labelText);
		}
		checkBox = new Button(parent, SWT.CHECK);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		if (horizontalAlignment > 0) {
			gridData.horizontalAlignment = horizontalAlignment;
		} else {
			gridData.horizontalAlignment = GridData.END;
		}
		if (horizontalIndent > 0) {
			gridData.horizontalIndent = horizontalIndent;
		}
		if (width > 0) {
			gridData.widthHint = width;
		}
		checkBox.setData(this.configId);
		checkBox.setLayoutData(gridData);
		listner = new CheckBoxSelectionChangeListener("0");
		checkBox.addSelectionListener(listner);
	}

	@Override
	public void setValue(Map<String, String> value) {
		String booleanString = value.get(configId);
		// Only "0" checks the box; "1", any other string and a missing key leave it unchecked.
		boolean selection = "0".equals(booleanString) ? true:false;
		checkBox.setSelection(selection);
		Event event = new Event();
		// Sending false marks this as a load from a stored value; the boolean overload sends true.
		// The original value is reset before notifying, so listeners see the new baseline. The
		// listener counts "1" as checked, so the stored value is passed on un-inverted.
		event.data = false;
		if (listner !=null) {
			listner.resetOriginalValue(booleanString == null ? null : (selection ? "1" : "0"));
		}
		checkBox.notifyListeners(SWT.Selection, event);
	}
	public void addSelectionListener(SelectionListener adapter) {
		this.checkBox.addSelectionListener(adapter);
		checkBox.setData(configId);
	}

	public boolean isSelected() {
		return checkBox.getSelection();
	}

	/**
	 * Sets the shown state directly, without inversion, and leaves the listener's original value
	 * as it was, so isChanged can report the difference.
	 */
	public void setValue(boolean selection) {
		checkBox.setSelection(selection);
		Event event = new Event();
		event.data = true;
		checkBox.notifyListeners(SWT.Selection, event);
	}
	
	public void setEnable(boolean enabled) {
		this.checkBox.setEnabled(enabled);
	}
	
	public String getLabelText() {
		return this.labelText;
	}

	/**
	 * Disabling always takes effect, but enabling only takes effect once every enabler that
	 * disabled the box has re-enabled it. With A and B both disabling, enabling from A leaves B in
	 * the set and the box off; enabling from B then empties the set and turns the box on.
	 * setEnable(boolean) does not use this set.
	 */
	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		if(!enabled) {
			disabledConfigIds.add(enablerConfigId);
		}else {
			disabledConfigIds.remove(enablerConfigId);
		}
		if(checkBox.getEnabled()) {
			checkBox.setEnabled(enabled);
		}else {
			if(disabledConfigIds.isEmpty()) {
				checkBox.setEnabled(enabled);
			}
		}
	}
	
	public void clear() {
		// SWT's setSelection sends no event, so no listener is notified; under the inverted
		// mapping getValue then returns "1".
		checkBox.setSelection(false);
	}

	public boolean isChanged() {
		// The comparison uses the listener's convention, where "1" means checked. With no original
		// value recorded, the box never counts as changed.
		String selection = "0";
		if(checkBox.getSelection()) selection="1";
		String originalValue = listner.getOriginalValue();
		return originalValue == null ? false : !originalValue.equals(selection);
	}
	
	public void setVisible(boolean isVisible) {
		this.checkBox.setVisible(isVisible);
	}
	
	public Object getData() {
		return this.checkBox.getData();
	}
}
