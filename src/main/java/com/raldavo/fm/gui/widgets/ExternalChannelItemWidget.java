/*
 * Builds a three-column grid with a header row for two profiles and an alarm-type dropdown for
 * each profile, and registers these controls with the FMGUIFactory under fixed configuration keys.
 * The two alarm set-point boxes are not created here: a subclass such as HeatIndexWidget creates
 * them in group after this constructor runs. resetUnit, the applySpecialSettings listeners and
 * refresh all use those boxes. refresh puts all four controls back into the factory's controls
 * map.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ExternalChannelItemWidget {

	/**
	 * group is protected so that subclasses can add their set-point boxes to the same three-column
	 * grid.
	 */
	protected String configId;
	protected LabeledDropDownWidget profile1AlarmTypeDropdown;
	protected LabeledNumberTextBoxWidget profile1AlarmSetPointTextBox;
	protected LabeledNumberTextBoxWidget profile2AlarmSetPointTextBox;
	protected Composite group;
	private LabeledDropDownWidget profile2AlarmTypeDropdown;

	private final static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	public ExternalChannelItemWidget(FMGUIFactory factory, Composite parent) {
		group = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
		// This first label stays empty and fills the first cell of the header row; the variable is
		// then reused for the two header labels.
		Label label = new Label(group, SWT.NONE);
		label = new Label(group, SWT.NONE);
		label.setText("Profile 1");
		factory.addProfileControl("Profile1_ProfileName", label, "UTF-16BE");
		label = new Label(group, SWT.NONE);
		label.setText("Profile 2");
		factory.addProfileControl("Profile2_ProfileName", label, "UTF-16BE");
		profile1AlarmTypeDropdown = factory.createLabeledExternalChannelAlarmTypeDropdown(
			"Profile1_ExternalChannel_AlarmType", group, "AlarmType");
		profile1AlarmTypeDropdown.setSelection(1);
		profile2AlarmTypeDropdown = factory.createLabeledExternalChannelAlarmTypeDropdown(
			"Profile2_ExternalChannel_AlarmType", group, "");
		profile2AlarmTypeDropdown.setSelection(1);

	}

	public Composite getGroup() {
		return group;
	}

	public void resetUnit(String newUnit) {
		profile1AlarmSetPointTextBox.resetUnit(newUnit);
		profile2AlarmSetPointTextBox.resetUnit(newUnit);
	}

	/**
	 * Each listener enables its profile's set-point box unless the selected text equals the
	 * localized Disabled message. The state changes only on a selection event, so the boxes keep
	 * their initial enabled state until the user changes a dropdown, and each call adds another
	 * pair of listeners.
	 */
	public void applySpecialSettings() {
		profile1AlarmTypeDropdown.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean enabled = !profile1AlarmTypeDropdown.getSelectedText().equals(
					guiMsgResource.getMessage("Disabled"));
				profile1AlarmSetPointTextBox.setEnable(enabled);
			}
		});

		profile2AlarmTypeDropdown.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean enabled = !profile2AlarmTypeDropdown.getSelectedText().equals(
					guiMsgResource.getMessage("Disabled"));
				profile2AlarmSetPointTextBox.setEnable(enabled);
			}
		});
	}

	/**
	 * Writes this instance's four controls into the factory's controls map under the keys used at
	 * creation, so lookups by key reach these controls, then calls setMin on each set-point box.
	 */
	public void refresh(FMGUIFactory factory) {
		factory.getControlsMap().put("Profile1_ExternalChannel_AlarmType", profile1AlarmTypeDropdown);
		factory.getControlsMap().put("Profile1_ExternalChannel_AlarmSetPoint", profile1AlarmSetPointTextBox);
		profile1AlarmSetPointTextBox.setMin();
		factory.getControlsMap().put("Profile2_ExternalChannel_AlarmType", profile2AlarmTypeDropdown);
		factory.getControlsMap().put("Profile2_ExternalChannel_AlarmSetPoint", profile2AlarmSetPointTextBox);
		profile2AlarmSetPointTextBox.setMin();
	}

}
