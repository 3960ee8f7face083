/*
 * Combo item 0 is always "None", followed by the zone list. setNVPValue selects an entry and
 * records it as the baseline; the selection listener compares each later pick against that
 * baseline to set the ValueChanged flag and the text colour, then calls triggerEvent.
 * getControlChanged reads that flag, and addToControlHashes registers the composite and its combo
 * under the GUI id.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.widgets.TimeZoneSelectorWidget;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.util.FMConstants;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A labelled time zone drop-down with a daylight saving check box. The NVP value is "None" or a
 * time zone entry in the form "(UTC +hh:mm)  Zone/Id" (two spaces), as TimeZoneSelectorWidget lists
 * them. The check box is not an NVP of its own: the device dialog reads and sets it.
 */
public class MCLabelledTimeZone extends MCConfigComposite {

	public static final String NO_TIME_ZONE = "None";

	protected Label variableLabel;
	protected Combo combo;
	protected Button dstCheckBox;
	/**
	 * Baseline for change detection; only setNVPValue updates it.
	 */
	protected String originalValue = NO_TIME_ZONE;

	public MCLabelledTimeZone(Composite parent, int style, String labelText) {
		super(parent, style);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 3;
		layout.horizontalSpacing = 3;
		setLayout(layout);

		variableLabel = new Label(this, SWT.NONE);
		variableLabel.setText(labelText + ":");

		combo = new Combo(this, SWT.READ_ONLY);
		combo.add(NO_TIME_ZONE);
		for (String zone : TimeZoneSelectorWidget.getValues()) {
			combo.add(zone);
		}
		combo.select(0);
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// If the baseline is "None" and the user picks a zone, changed is true and the
				// changed colour is shown. Picking "None" again sets it back to false.
				boolean changed = !combo.getText().equals(originalValue);
				combo.setData("ValueChanged", changed);
				combo.setForeground(changed ? FMConstants.DeviceConfigTextChangedColor
						: FMConstants.DeviceConfigTextOriginalForegroundColor);
				triggerEvent();
			}
		});

		dstCheckBox = new Button(this, SWT.CHECK);
		// The check box does not affect ValueChanged. Only listeners added through
		// addChangeListener see its changes.
		dstCheckBox.setText(MessageResourceFactory.getGUIMessageResource().getMessage("DaylightSavingsLabel"));
	}

	public static MCLabelledTimeZone buildFromXML(Composite parent, String guiID, String labelID, String outputVar) {
		// labelID is used directly as the label text, shown followed by ":".
		MCLabelledTimeZone control = new MCLabelledTimeZone(parent, SWT.NONE, labelID);
		control.controlGUIID = guiID;
		control.setNVPOutputVariable(outputVar);
		return control;
	}

	public boolean isDSTEnable() {
		return dstCheckBox.getSelection();
	}

	public void setDSTEnable(boolean enable) {
		dstCheckBox.setSelection(enable);
	}

	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		// A single entry, keyed by the component's "nvpOutput" data.
		resultNVPVars.put((String) getData("nvpOutput"), getModifiedNVPValue());
		return resultNVPVars;
	}

	@Override
	public String getNVPValue() {
		return combo.getText();
	}

	/**
	 * Selects the given entry. A value that is not listed as given is looked up by its zone id
	 * (the part after the two spaces); an unknown zone selects "None".
	 */
	@Override
	public void setNVPValue(String value) {
		int index = value == null ? -1 : combo.indexOf(value.trim());
		if (index < 0 && value != null) {
			// The zone id is the text after the two spaces. A value without two spaces, such as
			// "Europe/Paris", is taken whole as the id.
			String zoneId = value.contains("  ") ? value.split("  ")[1].trim() : value.trim();
			String[] items = combo.getItems();
			// Starts at 1 because "None" has no two-space part, so split(...)[1] on it would
			// throw. The index < 0 test stops the loop at the first match.
			for (int i = 1; i < items.length && index < 0; i++) {
				if (items[i].split("  ")[1].equals(zoneId)) {
					index = i;
				}
			}
		}
		// An index of -1 (null or unknown zone) becomes 0, which is "None".
		combo.select(Math.max(index, 0));
		// Makes the loaded value the new baseline, so it counts as unchanged. The foreground
		// colour is left as it is, and reset() restores it.
		originalValue = combo.getText();
		combo.setData("ValueChanged", false);
		triggerEvent();
	}

	@Override
	public void reset() {
		// Only the colour is restored; the baseline and the ValueChanged flag stay as they are.
		combo.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
		dstCheckBox.setEnabled(enabled);
	}

	@Override
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		if (controlGUIID != null) {
			configCompositeHash.put(controlGUIID, this);
			// The combo itself, not the composite, is what the control hash holds.
			controlHash.put(controlGUIID, combo);
		} else {
			log.error("Control's GUIID is not set!");
		}
	}

	@Override
	public void addChangeListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
		dstCheckBox.addSelectionListener(listener);
	}

	@Override
	public boolean getControlChanged() {
		// The flag is absent until the first selection or setNVPValue, and absent counts as
		// unchanged.
		Boolean changed = (Boolean) combo.getData("ValueChanged");
		return changed != null && changed;
	}
}
