/*
 * Wraps an SWT check box, preceded by an optional label, as a name-value pair keyed by its config
 * id: "1" when checked and "0" otherwise. init builds the controls and attaches a
 * CheckBoxSelectionChangeListener that holds an original value. setValue(Map) resets that original
 * value, so isChanged compares the current state against the last loaded one. Several sources can
 * disable the box through setEnable(boolean, String), and a disabled box is re-enabled only when
 * no disabling source is left in the set.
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

public class LabeledCheckBoxWidget implements NameValuePairModel {
	private String configId;
	protected String labelText;
	protected Composite parent;
	protected Button checkBox;
	/**
	 * Config ids of the sources that currently ask this widget to stay disabled; only
	 * setEnable(boolean, String) reads or changes it.
	 */
	private HashSet<String> disabledConfigIds;
	protected int horizontalAlignment;
	protected int horizontalIndent;
	protected int width;
	protected CheckBoxSelectionChangeListener listner;
	
	public LabeledCheckBoxWidget(String configId, Composite parent, String labelText){
		this(configId, parent, labelText, 0, 0, 0);
	}
	
	public LabeledCheckBoxWidget(String configId, Composite parent, String labelText, int style, int indent){
		this(configId, parent, labelText, style, indent, 0);
	}
	
	public LabeledCheckBoxWidget(String configId, Composite parent, String labelText, int style, int indent, int width) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.disabledConfigIds = new HashSet<String>();
		this.horizontalAlignment = style;
		this.horizontalIndent = indent;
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
		String booleanString = "0";
		if (checkBox.getSelection()) {
			booleanString = "1";
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(configId, booleanString);
		return map;
	}
	
	public void notifyListeners(int eventType, Event event){
		checkBox.notifyListeners(eventType, event);
	}
	
	protected void init() {
		if (labelText.length() > 0) {
			Label label = new Label(parent, SWT.NONE);
			label.setText(labelText);
		}
		
		checkBox  = new Button(parent, SWT.CHECK);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		// A non-positive alignment falls back to GridData.END, while indent and width hint are
		// applied only when positive, so the constructors that pass 0 keep the SWT defaults.
		if(horizontalAlignment > 0) {
		    gridData.horizontalAlignment = horizontalAlignment;
		} else {
		    gridData.horizontalAlignment = GridData.END;
		}
		
		if(horizontalIndent > 0) {
		    gridData.horizontalIndent = horizontalIndent;
		}
		
		if(width > 0) {
		    gridData.widthHint = width;
		}
		// The config id is stored as widget data so selection listeners and getData can tell which
		// setting an event came from.
		checkBox.setData(configId);
		checkBox.setLayoutData(gridData);
		// The listener starts with "0" as its original value until setValue(Map) replaces it
		// through resetOriginalValue.
		listner = new CheckBoxSelectionChangeListener("0");
		checkBox.addSelectionListener(listner);
	}

	@Override
	public void setValue(Map<String, String> value) {
		// A missing key yields null, which unchecks the box and is passed on as the original
		// value; isChanged then reports false because it treats a null original as unchanged.
		String booleanString = value.get(configId);
		boolean selection = "1".equals(booleanString);
		checkBox.setSelection(selection);
		Event event = new Event();
		// Event data is false here and true in setValue(boolean), so listeners can tell a loaded
		// value from a programmatic change.
		event.data = false;
		if(listner != null)
		    listner.resetOriginalValue(booleanString);
		// The Selection event fires after the original value is reset, so listeners already see
		// the new baseline.
		checkBox.notifyListeners(SWT.Selection, event);
	}
	
	public void addSelectionListener(SelectionListener adapter) {
		checkBox.addSelectionListener(adapter);
		checkBox.setData(configId);
	}
	
	public boolean isSelected() {
		return checkBox.getSelection();
	}
	
	public void setValue(boolean isSelected) {
		checkBox.setSelection(isSelected);
		Event event = new Event();
		event.data = true;
		checkBox.notifyListeners(SWT.Selection, event);
	}
	
	public void setEnable(boolean enable) {
		checkBox.setEnabled(enable);
	}
	
	public String getLabelText(){
		return labelText;
	}
	
	@Override
	public void setEnable(boolean enable, String srcConfigId) {
		// Example: sources A and B disable the box; enabling A leaves B in the set, so the box
		// stays disabled until B also enables it and the set is empty.
		if(!enable)
			disabledConfigIds.add(srcConfigId);
		else
			disabledConfigIds.remove(srcConfigId);
		
		// An already enabled box takes the requested state directly, whatever the set holds.
		if(checkBox.getEnabled())
			checkBox.setEnabled(enable);
		else if(disabledConfigIds.isEmpty())
			checkBox.setEnabled(enable);
	}

	/**
	 * Only unchecks the box: no Selection event is fired and the original value is untouched.
	 */
	public void clear() {
		checkBox.setSelection(false);		
	}
	
	public boolean isChanged(){
	    String newValue = "0";
        if (checkBox.getSelection()) {
            newValue = "1";
        }
        // The baseline comes from the listener, and a null baseline counts as unchanged.
        String oldValue = listner.getOriginalValue();
		if(oldValue == null || oldValue.equals(newValue))
			return false;
		else
			return true;	
	}

	public void setVisible(boolean visible) {
		checkBox.setVisible(visible);
	}
	
	public Object getData(){
		return checkBox.getData();
	}
}
