/*
 * Shows two read-only combo boxes with the same item list, one for each of two profiles, under a
 * single optional label, and stores their choices under configId prefixed with "Profile1_" and
 * "Profile2_". setValue selects both combos from a map and records their texts as the original
 * values. getValue writes both selection indexes back to a map, translated through indexMap when
 * one was given. isChanged compares the current texts with the recorded originals. refresh,
 * setSelection, setEnable(boolean), getSelectionIndex, getSelectedText and notifyListener act on
 * the first profile's combo only.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.listener.LabeledDropdownSelectionChangeListener;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabeledProfileDropDownWidget implements NameValuePairModel {
	
	protected String profile1ConfigId;
	private String profile2ConfigId;
	private String labelText;
	private Composite parent;
	private String[] values;
	private int width;
	protected String profile1OriginalValue;
	protected String profile2OriginalValue;
	/**
	 * Optional table from combo position to stored value: entry i is the number saved when item i
	 * is selected, and findIndex maps a stored number back to its position; null means the
	 * selection index itself is stored.
	 */
	private int[] indexMap;
	protected Combo profile1DropDown;
	protected Combo profile2DropDown;

	public LabeledProfileDropDownWidget(String configId, Composite parent, String labelText, String[] values, int width) {
		this(configId, parent, labelText, values, width, null);
	}
	
	/**
	 * Builds the controls at once, so parent must already exist; the label and both combos are
	 * added to it in that order.
	 */
	public LabeledProfileDropDownWidget(String configId, Composite parent, String labelText, String[] values, int width, int[] indexMap) {
		this.profile1ConfigId = "Profile1_"+configId;
		this.profile2ConfigId = "Profile2_"+configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.width = width;
		this.indexMap=indexMap;
		init();
	}

	public void addSelectionListener(SelectionListener adapter) {
		profile1DropDown.addSelectionListener(adapter);
		profile2DropDown.addSelectionListener(adapter);
	}

	public String getConfigId() {
		return this.profile1ConfigId;
	}

	public int getSelectionIndex() {
		return profile1DropDown.getSelectionIndex();
	}

	@Override
	public Map<String, String> getValue() throws ParseException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(profile1ConfigId, String.valueOf(profile1DropDown.getSelectionIndex()));
		map.put(profile2ConfigId, String.valueOf(profile2DropDown.getSelectionIndex()));
		// With indexMap {0, 2, 5}, selecting the third item stores "5" instead of "2"; the plain
		// indexes put above are overwritten under the same keys.
		if (this.indexMap != null) {
			map.put(profile1ConfigId, String.valueOf(indexMap[profile1DropDown.getSelectionIndex()]));
			map.put(profile2ConfigId, String.valueOf(indexMap[profile2DropDown.getSelectionIndex()]));
		}
		return map;
	}
	
	public String getSelectedText(){
		return profile1DropDown.getText();
	}

	/**
	 * Each combo carries its own config id as data, so one shared listener can tell through
	 * getData which profile lost focus.
	 */
	public void addfocusLostListener(FocusListener listner) {
		profile1DropDown.addFocusListener(listner);
		profile1DropDown.setData(this.profile1ConfigId);
		profile2DropDown.addFocusListener(listner);
		profile2DropDown.setData(this.profile2ConfigId);
	}

	public void notifyListener(int listenerType) {
		profile1DropDown.notifyListeners(listenerType, null);
	}

	private void init() {
		Label label = null;
		if( this.labelText.length() > 0 ) {
			label = new Label(parent, SWT.NONE);
			label.setText(labelText);
		}
		profile1DropDown = new Combo(parent, SWT.READ_ONLY);
		profile1DropDown.setItems(values);
		// Starting on the first item means a freshly built widget yields index 0 from getValue
		// rather than no selection.
		profile1DropDown.select(0);
		profile1DropDown.setVisibleItemCount(10);
		profile2DropDown = new Combo(parent, SWT.READ_ONLY);
		profile2DropDown.setItems(values);
		profile2DropDown.select(0);
		profile2DropDown.setVisibleItemCount(10);
		
		GridData profile1GridData = new GridData(GridData.END, GridData.CENTER, true, false);
		GridData profile2GridData = new GridData(GridData.END, GridData.CENTER, true, false);
		// A width of zero or less falls back to a 120-pixel hint for both combos.
		if( width > 0 ) {
			profile1GridData.widthHint = width;
			profile2GridData.widthHint = width;
		} else {
			profile1GridData.widthHint = 120;
			profile2GridData.widthHint = 120;
		}
		profile1DropDown.setLayoutData(profile1GridData);
		profile2DropDown.setLayoutData(profile2GridData);
		profile1DropDown.addSelectionListener(new LabeledDropdownSelectionChangeListener(profile1OriginalValue));
		profile2DropDown.addSelectionListener(new LabeledDropdownSelectionChangeListener(profile2OriginalValue));
	}
	
	public void refresh(String[] values){
		// Only the first combo gets the new items and its old index is reselected; Combo.select
		// ignores an index past the end of the new list, leaving it unselected.
		int selectionIndex=profile1DropDown.getSelectionIndex();
		profile1DropDown.setItems(values);
		profile1DropDown.select(selectionIndex);
	}

	public void setEnable(boolean enable) {
		profile1DropDown.setEnabled(enable); 
	}
	
	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
	}

	public void setSelection(int index) {
		profile1DropDown.select(index);
		// Combo.select does not raise a selection event, so one is sent by hand to let listeners
		// react.
		profile1DropDown.notifyListeners(SWT.Selection, null);
	}
	
	@Override
	public void setValue(Map<String, String> value) {
		setProfileValue(value,profile1ConfigId,profile1DropDown);
		setProfileValue(value,profile2ConfigId,profile2DropDown);		
		// These texts are the baseline for isChanged, so they are read only after both selections
		// are applied.
		profile1OriginalValue = profile1DropDown.getText();
		profile2OriginalValue = profile2DropDown.getText();
	}

	private void setProfileValue(Map<String, String> value,String configId, Combo profileDropdown ) {
		String stringValue = value.get(configId);
		// The stored string is either the combo index itself or, with indexMap, a mapped value
		// that findIndex turns back into a position; a value absent from the map gives -1.
		if (this.indexMap != null) {
			int index = findIndex(stringValue);
			profileDropdown.select(index);
		} else {
			profileDropdown.select(Integer.valueOf(stringValue));
		}
	}

	private int findIndex(String value) {
		for(int i=0;i<this.indexMap.length;i++) {
			if( this.indexMap[i] == Integer.valueOf(value).intValue() ) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		
	}

	public boolean isChanged() {
		// Before setValue runs the originals are null, so any current text counts as changed.
		return !profile1DropDown.getText().equals(profile1OriginalValue) || !profile2DropDown.getText().equals(profile2OriginalValue);
	}
}
