/*
 * Shows a label, a read-only combo of editable text items and an Edit button, and stores the whole
 * item list plus the chosen default position as configuration. setValue decodes the list with
 * AppUtil using encoding, selects the stored default, and records both as baselines. getValue
 * re-encodes the current items with charLimit and encoding under configId, and stores the
 * selection index under "Default"+configId. The Edit button opens a modal dialog whose result
 * replaces the items, and isChanged compares the encoded items and the selected text with the
 * baselines to colour the combo.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.dialogs.IXChangeItemsDialog;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabeledDropDownWithButtonWidget implements NameValuePairModel{
	Logger log = Logger.getLogger("LabeledDropDownWithButtonWidget");

	private String configId;
	private Composite parent;
	private String labelText;
	private Button button;
	private Combo dropDown;
	private String[] values;
	private EventListener eventListener;
	protected int charLimit;
	protected String originalValue;
	/**
	 * Combo text at the stored default position; it is set only when setValue receives a default
	 * index and stays null otherwise.
	 */
	protected String originalDefaultValue;
	private String encoding;
	
	public LabeledDropDownWithButtonWidget(String configId, Composite parent, String labelText, String[] values,
			int charLimit, String encoding) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.values = values;
		this.charLimit = charLimit;
		this.encoding=encoding;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		// If encoding fails, the item entry is left out and only the default index is returned.
		try {
			map.put(configId,
					AppUtil.arrayToHexEncodedString(dropDown.getItems(), this.charLimit, this.encoding));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		// The default position is stored zero-based here, unlike getSelectionIndex, which adds
		// one.
		map.put("Default"+configId, String.valueOf(dropDown.getSelectionIndex()));
		return map;
	}

	private void init() {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);

		dropDown = new Combo(parent, SWT.READ_ONLY);
		dropDown.setItems(values);
		dropDown.select(0);
		dropDown.setVisibleItemCount(10);

		GridData data = new GridData(GridData.END, GridData.CENTER, true, false);
		data.widthHint = 135;
		dropDown.setLayoutData(data);
		
		dropDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(isChanged()){
					dropDown.setForeground(FMConstants.DeviceConfigTextChangedColor);
				}
				else{
					dropDown.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				}
			}
		});

		button = new Button(parent, SWT.NONE);
		button.setText("Edit");
		button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				edit();
			}			
		});
	}

	@Override
	public void setValue(Map<String, String> value) {
		String[] values = AppUtil.stringToDecodedStringArray(value.get(this.configId), this.encoding);
		String defaultIndex=value.get("Default"+configId);
		dropDown.setItems(values);
		// Without a stored default, the first item is selected and originalDefaultValue keeps
		// whatever it held before.
		if(defaultIndex!=null){
			dropDown.select(Integer.valueOf(defaultIndex));
			originalDefaultValue=dropDown.getText();
		}
		else{
			dropDown.select(0);
		}
		// The baseline is re-encoded from the combo, not copied from the input, so it matches what
		// getValue and isChanged produce.
		try {
			originalValue = AppUtil.arrayToHexEncodedString(dropDown.getItems(), this.charLimit,
					this.encoding);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		
		if(eventListener != null) {
			// notify the listener
			eventListener.notify(values);
		}
	}
	
	public void addSelectionListener(SelectionAdapter adapter) {
		dropDown.addSelectionListener(adapter);
	}
	
	public int getSelectionIndex() {
		// One-based: the first item gives 1, and no selection (-1) gives 0.
		return dropDown.getSelectionIndex()+1;
	}
	
	public String[] getItems() {
		return dropDown.getItems();
	}

	public void addEventListener(EventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * Enabler entries have no effect on this widget.
	 */
	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
	}
	
	public void clear(){
		dropDown.removeAll();
	}

	protected void edit() {
		// remember locally the currently selected item in the dropdown box
		int selectionIndex = dropDown.getSelectionIndex();

		IXChangeItemsDialog dialog = new IXChangeItemsDialog(parent.getShell(), SWT.APPLICATION_MODAL,
				dropDown.getItems(), values.length, this.charLimit, this.labelText);
		String[] newValues = dialog.open();
		
		// read data from dialog/user
		if (newValues != null && newValues.length > 0) {
			if(eventListener != null) {
				// notify the listener
				eventListener.notify(newValues);
			}
			
			// update the dropdown box with new data
			dropDown.setItems(newValues);
			
			// set the selected item to the same index as before 
			dropDown.select(selectionIndex);
			
			// trigger selection changed event
			dropDown.notifyListeners(SWT.Selection, null);
		}
	}
	
	public boolean isChanged(){
		try{
			// Changed when either the encoded item list or the selected text differs from its
			// baseline; an encoding failure makes the entry read as unchanged.
			return !AppUtil.arrayToHexEncodedString(dropDown.getItems(), this.charLimit, this.encoding).equals(originalValue) ||
					!dropDown.getText().equals(originalDefaultValue);
		}catch(UnsupportedEncodingException e){
			log.error("Error: ", e);
			return false;
		}
	}
}
