/*
 * A titled group of checkboxes, one per entry in values, stored as a single bitmask number under
 * configId. getValue maps each checked label to its index in values and passes those indices to
 * Util.setBitMask. setValue reads the mask back through Util.getBitMask as a comma-separated index
 * list and checks the matching boxes. A selection listener on every box enforces
 * minSelectionLimit. originalValue holds the joined labels at load time so that isChanged can
 * compare against the current selection.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;

public class LabeledGroupSelectionWidget implements NameValuePairModel {

	private String configId;
	private String labelText;
	private Composite parent;
	private String[] values;
	private Button[] options;
	private String originalValue;
	private int minSelectionLimit;
	
	public LabeledGroupSelectionWidget(String configId, Composite parent,
			String labelText, String[] values, int minSelectionLimit) {
		super();
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.minSelectionLimit = minSelectionLimit;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> ret = new HashMap<String, String>();
		String[] items = getItems();
		// Indices come from the position in values, not in options, so a label missing from values
		// would give -1.
		Integer[] selectedIndex = new Integer[items.length];
		List<String> temp = Arrays.asList(values);
		for (int i=0; i < items.length; i++) {
			selectedIndex[i] = temp.indexOf(items[i]);
		}
		
		ret.put(configId, String.valueOf(Util.setBitMask(selectedIndex)));
		return ret;
	}

	/**
	 * Creates one checkbox per value in the same order as values, which getValue and setValue
	 * depend on for index mapping.
	 */
	private void init() {
		Group group = new Group(parent, SWT.NONE);
		group.setText(labelText);
		
		options = new Button[values.length];
		
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		for (int i = 0; i < values.length; i++) {
			options[i] = new Button(group, SWT.CHECK);
			options[i].setText(values[i]);
			options[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int count = 0;
					for (int i = 0; i < options.length; i++) {
						if (options[i].getSelection()) {
							count++;
						}
					}

					// Runs after the click has already changed the box, so count is the new total;
					// if it drops below the minimum, the clicked box is checked again and the user
					// is warned.
					if (count < minSelectionLimit){
						MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_WARNING);
						mb.setMessage("At least " + minSelectionLimit + " operation needs to be selected");
						mb.open();
						
						//preventing de-selecting the last select checkbox
						Button button = (Button)e.getSource();
						button.setSelection(true);
					}
				}
				
			});
		}
	}

	@Override
	public void setValue(Map<String, String> dataMap) {
		
		String value = dataMap.get(configId);
		if (value != null) {
			// Util.getBitMask is given the option count, and its result is split on commas and
			// each part is used as an index into values.
			value = Util.getBitMask(Integer.valueOf(value), values.length);
			if (value.length() > 0) {
				String[] selectedIndex = value.split(",");
				String[] selectedValues = new String[selectedIndex.length];
				for (int i=0; i<selectedValues.length; i++) {
					selectedValues[i] = values[Integer.valueOf(selectedIndex[i])];
				}
				setItems(selectedValues);
			} else {
				setItems(new String[0]);
			}
		}
		
		// Firing Selection on every box also runs the minimum-count check and any listeners added
		// through addSelectionListener.
		notifyListeners();
		// originalValue stays null when the map has no entry for configId.
		originalValue = value != null ? AppUtil.joinValue(getItems()) : null;
	}

	private void setItems(String[] selectedItems) {
		List<String> items = Arrays.asList(selectedItems);
		for (int i = 0; i < options.length; i++) {
			if (items.contains(options[i].getText())) {
				options[i].setSelection(true);
			} else {
				options[i].setSelection(false);
			}
		}
	}

	private void notifyListeners() {
		for (int i = 0; i < options.length; i++) {
			options[i].notifyListeners(SWT.Selection, null);
		}
	}
	
	public void addSelectionListener(SelectionAdapter listener) {
		for (int i = 0; i < options.length; i++) {
			options[i].addSelectionListener(listener);
		}
	}
	
	/**
	 * Boxes named in removedItems are unchecked and disabled; every other box is re-enabled, so
	 * each call replaces the effect of the previous one.
	 */
	public void removeItems(List<String> removedItems) {
		for (int i = 0; i < options.length; i++) {
			if (removedItems.contains(options[i].getText())) {
				options[i].setSelection(false);
				options[i].setEnabled(false);
			} else {
				options[i].setEnabled(true);
			}
		}
	}

	/**
	 * Returns the checked labels in option order, which keeps the joined string used by isChanged
	 * stable.
	 */
	public String[] getItems() {
		ArrayList<String> temp = new ArrayList<String>();
		for (int i = 0; i < options.length; i++) {
			if (options[i].getSelection()) {
				temp.add(options[i].getText());
			}
		}
		String[] items = temp.toArray(new String[0]);
		return items;
	}

	public boolean isChanged() {
		String current = AppUtil.joinValue(getItems());
		return !current.equals(originalValue);
	}

	@Override
	public void setEnable(boolean isEnabled, String configId) {
		//stub		
	}
}
