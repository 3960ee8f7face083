/*
 * Wraps an optional label and a read-only SWT combo as one configuration entry keyed by configId,
 * exchanging its state with callers as a single-entry map through setValue and getValue. The
 * constructor stores the layout and item options and then calls init, which builds the controls,
 * loads the items, selects the first one and records originalValue. A built-in selection listener
 * recolours the combo whenever its text differs from originalValue. setValue selects from a stored
 * value, resets originalValue and originalIndex, and fires Selection so that listener and any
 * added ones run again; setEnable with an enabler id keeps a set of ids that currently want the
 * control disabled.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class LabeledDropDownWidget implements NameValuePairModel {
	protected String configId;
	private Composite parent;
	private String labelText;
	protected Combo dropDown;
	public String[] values;
	private int width;
	private boolean indexBased;
	/**
	 * Optional position table for index-based widgets: init places values[i] at combo position
	 * indexMap[i], and getValue reports indexMap at the selected position instead of the position
	 * itself.
	 */
	private int[] indexMap;
	public String originalValue;
	public int originalIndex;
	/**
	 * Ids of enabler entries that have asked for this widget to be disabled; see
	 * setEnable(boolean, String).
	 */
	private HashSet<String> disabledConfigIds;
	private Label label;
	protected int horizontalSpan;
	protected int horizontalAlignment;
	protected int horizontalIndent;

	public LabeledDropDownWidget(String configId, Composite parent, String labelText, String[] values, int width,
			boolean indexBased) {
		this(configId, parent, labelText, values, width, indexBased, null);
	}

	public LabeledDropDownWidget(String configId, Composite parent, String labelText, String[] values, int width,
			boolean indexBased, int[] indexMap) {
		this(configId, parent, labelText, values, width, 0, 0, 0, indexBased, indexMap);
	}

	public LabeledDropDownWidget(String configId, Composite parent, String labelText, String[] values, int width,
			int horizontalSpan, int horizontalAlignment, int horizontalIndent, boolean indexBased, int[] indexMap) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.width = width;
		this.indexBased = indexBased;
		disabledConfigIds = new HashSet<String>();
		this.indexMap = indexMap;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		init();
	}

	public void addSelectionListener(SelectionListener adapter) {
		dropDown.addSelectionListener(adapter);
		// Stores configId as the combo's data, where listeners can read it through the event
		// widget's getData.
		dropDown.setData(configId);
	}

	public String getConfigId() {
		return configId;
	}

	public int getSelectionIndex() {
		return dropDown.getSelectionIndex();
	}

	@Override
	public Map<String, String> getValue() throws ParseException {
		HashMap<String, String> map = new HashMap<String, String>();
		// The Timezone entry is always stored as its displayed text, ahead of both the index-based
		// and the numeric paths.
		if ("Timezone".equals(configId)) {
			map.put(configId, dropDown.getText());
		} else if (indexBased) {
			map.put(configId, String.valueOf(dropDown.getSelectionIndex()));
			// With a map, the raw position is overwritten: for example, indexMap {2,0,1} with
			// position 1 selected stores "0".
			if (indexMap != null) {
				map.put(configId, String.valueOf(indexMap[dropDown.getSelectionIndex()]));
			}

		} else {
			// Non-index entries are reduced to a number by Util.getNumber on the trimmed combo
			// text.
			String trim = dropDown.getText().trim();
			map.put(configId, Util.getNumber(trim));
		}
		return map;
	}

	public String getSelectedText() {
		return dropDown.getText();
	}

	public Combo getDropDown() {
		return dropDown;
	}

	public void addfocusLostListener(FocusListener listner) {
		dropDown.addFocusListener(listner);
		dropDown.setData(configId);
	}

	public void notifyListener(int listenerType) {
		dropDown.notifyListeners(listenerType, null);
	}

	private void init() {
		// labelText must not be null; an empty text creates no label, so label stays null.
		if (labelText.length() > 0) {
			label = new Label(parent, SWT.NONE);
			label.setText(labelText);
		}
		dropDown = new Combo(parent, SWT.READ_ONLY);
		try{
			// Index-based items go to the positions given by indexMap; if that throws, including
			// when indexMap is null, the catch loads the values in their given order instead.
			if(indexBased){
				for (int i = 0; i < values.length; i++) {
				    dropDown.setItem(indexMap[i], values[i]);
				}
			}else{
				dropDown.setItems(values);
			}
		}catch(Exception e){
			dropDown.setItems(values);
		}
		
		// Starts on the first item and records its text as originalValue, so a fresh widget reads
		// as unchanged.
		dropDown.select(0);
		dropDown.setVisibleItemCount(10);
		originalValue = dropDown.getText();
		
		GridData gridData = new GridData(GridData.END, GridData.CENTER, true, false);
		// A non-positive width falls back to 120, and span, alignment and indent override the
		// GridData defaults only when positive, which the shorter constructors rely on by passing
		// 0.
		if(width>0){
			gridData.widthHint = width;
		}else {
			gridData.widthHint = 120;
		}
		if(horizontalSpan>0){
			gridData.horizontalSpan = horizontalSpan;
		}
		if(horizontalAlignment>0){
			gridData.horizontalAlignment = horizontalAlignment;
		}
		if(horizontalIndent>0){
			gridData.horizontalIndent = horizontalIndent;
		}

		dropDown.setLayoutData(gridData);
		
		dropDown.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
				String value = dropDown.getText();
				// Runs on every selection: the changed colour is used while the text differs from
				// originalValue, and the original colour returns once it matches again.
				if(originalValue != null){
					if(!value.equals(originalValue)){
						dropDown.setForeground(FMConstants.DeviceConfigTextChangedColor);
					}
					else{
						dropDown.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					}
				}
			}
		});
	}
	
	/**
	 * Swaps the items but keeps the same position selected; if the new list is shorter, select
	 * ignores the out-of-range index.
	 */
	public void refresh(String[] values) {
		// remember current selection index
		int selectionIndex = dropDown.getSelectionIndex();

		// replace current items
		dropDown.setItems(values);

		// reset selection index
		dropDown.select(selectionIndex);
	}

	public void setEnable(boolean enable) {
		dropDown.setEnabled(enable);
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		/*
		 * Add or remove the key from the list
		 */
		if (!enabled) {
			disabledConfigIds.add(enablerConfigId);
		} else {
			disabledConfigIds.remove(enablerConfigId);
		}

		// An enabled combo follows the request directly, while a disabled one is re-enabled only
		// once no enabler id remains. For example, if ids A and B disable it, enabling A leaves B
		// in the set, so it stays disabled until B is enabled too.
		if (dropDown.getEnabled()) {
			dropDown.setEnabled(enabled);
		} else if (disabledConfigIds.isEmpty()) {
			dropDown.setEnabled(enabled);
		}
	}

	public void setSelection(int index) {
		dropDown.select(index);
		// Fires Selection by hand because select does not notify listeners, so the recolouring and
		// added listeners run.
		dropDown.notifyListeners(SWT.Selection, null);
	}

	@Override
	public void setValue(Map<String, String> value) {
		String configValue = value.get(configId);
		if (indexBased) {
			if(indexMap != null){
				// With a map, the stored value is looked up in indexMap and the combo moves to the
				// position that holds it; a value not in the map gives -1, which select ignores.
				int index = findIndex(configValue);
				dropDown.select(index);
			}else {
				try{
					// Without a map, the value is taken as a position; non-numeric text is set as
					// the combo text instead.
					dropDown.select(Integer.valueOf(configValue));
				}catch(NumberFormatException e){
					dropDown.setText(configValue);
				}
			}
			// The baseline is taken after selecting, so the Selection notifications that follow
			// show the original colour.
			originalValue = dropDown.getText();
			originalIndex = dropDown.getSelectionIndex();
			// This path fires Selection twice: first with this event, whose data is an empty
			// string, then once more with no event at the end of the method.
			Event event = new Event();
			event.data = "";
			dropDown.notifyListeners(SWT.Selection, event);
		} else {
			// Numeric entries are formatted with one decimal in the default locale, so "5" becomes
			// "5.0"; a null or non-numeric value throws from Double.valueOf.
			Double doubleValue = Double.valueOf(configValue);
			String i18nNumber = new Formatter().format("%.1f", doubleValue).toString();
			dropDown.setText(i18nNumber);
			originalValue = dropDown.getText();
			originalIndex = dropDown.getSelectionIndex();
		}
		dropDown.notifyListeners(SWT.Selection, null);
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	private int findIndex(String value) {
		for (int i = 0; i < indexMap.length; i++) {
			// Parses the string on each comparison, so a non-numeric value throws
			// NumberFormatException.
			if (indexMap[i] == Integer.valueOf(value)) {
				return i;
			}
		}
		return -1;
	}

	public int getOriginalIndex() {
		return originalIndex;
	}

	/**
	 * Compares the text, not the index, against the baseline set by init or setValue.
	 */
	public boolean isChanged() {
		return !dropDown.getText().equals(originalValue);
	}
	
	public void hide() {
		// the label only exists when a label text was given
		if (label != null) {
			label.setVisible(false);
		}
		dropDown.setVisible(false);
	}

	public void clear() {
		
	}
}
