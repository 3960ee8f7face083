/*
 * A labelled read-only list showing the chosen subset of values, with an Edit button that opens an
 * ItemSelectionDialog to change it. The selection is stored under configId as a bitmask of indices
 * into values, built and parsed the same way as the checkbox group widget. allowedValues limits
 * what the dialog offers, and removeItems narrows it. originalValue, captured in setValue, lets
 * edit colour the list when its items differ from what was loaded.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.tableview.dialogs.ItemSelectionDialog;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class LabeledListWithButtonWidget implements NameValuePairModel {

	private String configId;
	private List dropDown;
	private String labelText;
	private Composite parent;
	private String[] values;
	/**
	 * Starts as the full values array and is rebuilt from values by removeItems.
	 */
	private String[] allowedValues;
	private Button button;
	private String originalValue;
	private String optionColumnLabel;
	private int minSelectionLimit;
	
	public LabeledListWithButtonWidget(String configId, Composite parent,
			String labelText, String[] values, String optionColumnLabel, int minSelectionLimit) {
		super();
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.allowedValues = values;
		this.optionColumnLabel = optionColumnLabel;
		this.minSelectionLimit = minSelectionLimit;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> ret = new HashMap<String, String>();
		String[] items = dropDown.getItems();
		Integer[] selectedIndex = new Integer[items.length];
		// Bit positions come from each item's index in values, not its position in the list.
		java.util.List<String> temp = Arrays.asList(values);
		for (int i=0; i < items.length; i++) {
			selectedIndex[i] = temp.indexOf(items[i]);
		}
		
		ret.put(configId, String.valueOf(Util.setBitMask(selectedIndex)));
		return ret;
	}

	private void init() {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		
		dropDown = new List(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER 
				| SWT.READ_ONLY | SWT.SHADOW_ETCHED_IN);
		GridData gd = new GridData(GridData.END, GridData.CENTER, 
				true, false);
		// Fixed size of about 137 by 60 pixels, so longer selections scroll.
		gd.widthHint = 137;
		gd.heightHint = 60;
		dropDown.setLayoutData(gd);
		
		button = new Button(parent, SWT.NONE);
		button.setText("Edit");
		button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END)); 
		button.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				edit();
			}
		});
	}

	@Override
	public void setValue(Map<String, String> dataMap) {
		String value = dataMap.get(configId);
		if (value != null) {
			value = Util.getBitMask(Integer.valueOf(value), values.length);
			if (value.length() > 0) {
				String[] selectedIndex = value.split(",");
				String[] selectedValues = new String[selectedIndex.length];
				for (int i=0; i<selectedValues.length; i++) {
					selectedValues[i] = values[Integer.valueOf(selectedIndex[i])];
				}
				dropDown.setItems(selectedValues);
			} else {
				dropDown.setItems(new String[0]);
			}
		}
		
		// originalValue is taken from the list even when the map has no entry, so isChanged then
		// compares against whatever the list already held.
		dropDown.notifyListeners(SWT.Selection, null);
		originalValue = AppUtil.joinValue(dropDown.getItems());
	}
	
	public void addSelectionListener(SelectionAdapter listener) {
		dropDown.addSelectionListener(listener);
	}
	
	public void removeItems(java.util.List<String> removedItems) {
		for (String tbd : removedItems) {
			if (dropDown.indexOf(tbd) >= 0) {
				dropDown.remove(tbd);
			}
		}
		// allowedValues is recomputed from the full values each call, so items removed by an
		// earlier call become allowed again unless they are listed this time.
		java.util.List<String> temp = new ArrayList<String>(Arrays.asList(values));
		
		temp.removeAll(removedItems);
		allowedValues = temp.toArray(new String[0]);
	}
	
	public int getSelectionIndex() {
		// Shifted by one so that no selection (-1) returns 0 and the first item returns 1.
		return dropDown.getSelectionIndex() + 1;
	}
	
	public String[] getItems() {
		return dropDown.getItems();
	}

	public void clear() {
		dropDown.removeAll();
	}
	
	/**
	 * The dialog gets the current items, the allowed choices, the column label and the minimum
	 * count. A null result leaves the list untouched. Otherwise the list is replaced, recoloured
	 * according to isChanged, and a Selection event is fired for listeners.
	 */
	protected void edit() {
		ItemSelectionDialog popup = new ItemSelectionDialog(parent.getShell(), SWT.APPLICATION_MODAL, 
				dropDown.getItems(), allowedValues, optionColumnLabel, minSelectionLimit);
		String[] newValues = popup.open();
		if(newValues != null) {
			dropDown.setItems(newValues);
			if (isChanged()){
				dropDown.setForeground(FMConstants.DeviceConfigTextChangedColor);
			} else {
				dropDown.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
			}
			dropDown.notifyListeners(SWT.Selection, null);
		}
	}

	public boolean isChanged() {
		String current = AppUtil.joinValue(dropDown.getItems());
		return !current.equals(originalValue);
	}

	@Override
	public void setEnable(boolean isEnabled, String configId) {
		//stub
	}
}
