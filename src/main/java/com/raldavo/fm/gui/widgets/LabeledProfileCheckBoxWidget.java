/*
 * Represents one setting as two check boxes, one per profile, stored under the ids "Profile1_" +
 * prefix and "Profile2_" + prefix with "1" for ticked and "0" for clear. Each box has its own
 * CheckBoxSelectionChangeListener, which holds the original value. setValue(Map) sets both boxes,
 * resets each listener's original and fires a Selection event. isChanged then compares those
 * originals with the current ticks. clear, isSelected, setValue(boolean) and setEnable with an id
 * act on the profile 1 box only; getValue, setValue(Map), setEnable(boolean) and the listener
 * methods cover both boxes.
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

public class LabeledProfileCheckBoxWidget implements NameValuePairModel   {
	protected Button profile1CheckBox;
	private String profile1ConfigId;
	protected String labelText;
	protected Composite parent;
	/**
	 * Ids that have asked setEnable(false, id) and not yet re-enabled; while this is non-empty,
	 * the profile 1 box stays disabled.
	 */
	private HashSet<String> disabledConfigIds;
	private CheckBoxSelectionChangeListener profile1Listner;
	private CheckBoxSelectionChangeListener profile2Listner;
	private Button profile2CheckBox;
	private String profile2ConfigId;
	
	public LabeledProfileCheckBoxWidget(String prefix, Composite parent,
			String labelText) {
		
		this.profile1ConfigId = "Profile1_" + prefix;
		this.profile2ConfigId = "Profile2_" + prefix;
		this.parent = parent;
		this.labelText = labelText;
		this.disabledConfigIds = new HashSet<String>();
		this.init();
	}
	
	public void addChangeListener(SelectionListener listener) {
		this.profile1CheckBox.addSelectionListener(listener);
		this.profile2CheckBox.addSelectionListener(listener);
	
	}
	
	/**
	 * Unlike addChangeListener, this also tags each box with its config id, so one shared listener
	 * can tell which profile fired.
	 */
	public void addSelectionListener(SelectionListener listener) {
		this.profile1CheckBox.addSelectionListener(listener);
		this.profile1CheckBox.setData(this.profile1ConfigId);
		this.profile2CheckBox.addSelectionListener(listener);
		this.profile2CheckBox.setData(this.profile2ConfigId);
	}
	
	public void clear() {
		this.profile1CheckBox.setSelection(false);
	
	}
	
	private String getBooleanString(Button checkbox) {
		String value = "0";
		if (checkbox.getSelection()) {
			value = "1";
		}
		return value;
	}

	public String getLabelText() {
		return this.labelText;
	}
	
	/**
	 * Only the exact string "1" selects a box; "0" or any other text leaves it clear.
	 */
	private boolean getSelection(String booleanString) {
		boolean selected = false; 
		if (booleanString.equals("1")) 
			selected = true;
		return selected;
	}
	
	@Override
	public Map<String, String> getValue() {
		Map<String, String> value = new HashMap<String, String>();
		value.put(this.profile1ConfigId, getBooleanString(this.profile1CheckBox));
		value.put(this.profile2ConfigId, getBooleanString(this.profile2CheckBox));
		return value;
	}
	
	/**
	 * Controls are added in order (optional label, profile 1 box, profile 2 box), so they fill
	 * consecutive grid cells. Each box gets its own listener instance, so the two originals are
	 * tracked separately.
	 */
	protected void init() {
		if (this.labelText.length() > 0) {
			Label label = new Label(this.parent, SWT.NONE);
			label.setText(this.labelText);
		}
		
		this.profile1CheckBox = new Button(this.parent, SWT.CHECK);
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace = true; 
		gdata.horizontalAlignment = GridData.END;
		this.profile1CheckBox.setLayoutData(gdata);
		this.profile1Listner = new CheckBoxSelectionChangeListener();
		this.profile1CheckBox.addSelectionListener(this.profile1Listner);
		
		this.profile2CheckBox = new Button(this.parent, SWT.CHECK);
		GridData gdata1 = new GridData();
		gdata1.grabExcessHorizontalSpace = true; 
		gdata1.horizontalAlignment = GridData.END;
		this.profile2CheckBox.setLayoutData(gdata1);
		this.profile2Listner = new CheckBoxSelectionChangeListener();
		this.profile2CheckBox.addSelectionListener(this.profile2Listner);
	}
	
	/**
	 * A null original means the listener has recorded nothing, which counts as unchanged;
	 * otherwise a mismatch on either profile, e.g. original "1" and box now clear ("0"), reports a
	 * change.
	 */
	public boolean isChanged() {
		String profile1Modify = this.profile1Listner.getOriginalValue();
		String profile2Modify = this.profile2Listner.getOriginalValue();
		if((profile1Modify != null) && !profile1Modify.equals(this.getBooleanString(this.profile1CheckBox))) {
			return true;
		}
		if((profile2Modify != null) && !profile2Modify.equals(this.getBooleanString(this.profile2CheckBox))) {
			return true;
		}
		return false;
	}

	public boolean isSelected() {
		return this.profile1CheckBox.getSelection();
	}
	
	public void setEnable(boolean value){
		this.profile1CheckBox.setEnabled(value);
		this.profile2CheckBox.setEnabled(value);
	}
	
	/**
	 * An enabled box follows value; a disabled one re-enables only after every id that disabled it
	 * has re-enabled it.
	 */
	@Override
	public void setEnable(boolean value, String configId) {
		if(! value){
			this.disabledConfigIds.add(configId);
		}else{
			this.disabledConfigIds.remove(configId);
		}
		
		if(this.profile1CheckBox.getEnabled()){
			this.profile1CheckBox.setEnabled(value);
		}else{
			if(this.disabledConfigIds.isEmpty()){
				this.profile1CheckBox.setEnabled(value);
			}
		}

	}
	
	/**
	 * Fires Selection with data true on the profile 1 box, whereas the map overload sends data
	 * false, so listeners can tell the two calls apart.
	 */
	public void setValue(boolean value){
		this.profile1CheckBox.setSelection(value);
		Event e = new Event();
		e.data = true;
		this.profile1CheckBox.notifyListeners(SWT.Selection, e);
		
	}
	
	@Override
	public void setValue(Map<String, String> value) {
		// Both selections are set before the events fire, so any listener already sees the final
		// state of both boxes.
		this.profile1CheckBox.setSelection(this.getSelection(value.get(this.profile1ConfigId)));
		this.profile2CheckBox.setSelection(this.getSelection(value.get(this.profile2ConfigId)));
		
		Event e = new Event();
		e.data = false;
		if(this.profile1Listner != null){
			// The listener's original is reset before the event fires, so it is in place when the
			// listener handles the event.
			this.profile1Listner.resetOriginalValue(value.get(this.profile1ConfigId));
		}
		this.profile1CheckBox.notifyListeners(SWT.Selection, e);
		
		Event e1 = new Event();
		e1.data = false;
		if(this.profile2Listner != null){
			this.profile2Listner.resetOriginalValue(value.get(this.profile2ConfigId));
		}
		this.profile2CheckBox.notifyListeners(SWT.Selection, e1);
	}
	
}
