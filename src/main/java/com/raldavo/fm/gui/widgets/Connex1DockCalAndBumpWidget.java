/*
 * Adds a three-column CalibrationAndBumpSetup group holding the same five per-gas settings as
 * Connex1CalAndBumpWidget, created as updatable text boxes under an Updatable column heading.
 * Calibration gas limits come from configId. Leaving the calibration interval box at 0 or above
 * 180 asks the user to confirm, unless the box already reports being confirmed.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class Connex1DockCalAndBumpWidget {
	Logger log = Logger.getLogger("Connex1DockCalAndBumpWidget");
	private ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();

	public Connex1DockCalAndBumpWidget(final FMGUIFactory factory,
			final Composite parent, final String configId, final String unit,
			int precision) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText(dialogMsgResource.getMessage("CalibrationAndBumpSetup"));

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		group.setLayout(gridLayout);
		final GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.BEGINNING;
		group.setLayoutData(gridData);
		// Limits remain -1 for any configId not listed below. "CO" gives 25 to 500, "H2S" 5 to 50,
		// both low-range ids 1 to 10 and "SO2" 5 to 70.
		double calGasMin = -1;
		double calGasMax = -1;
		int bumpThresholdMin = 40;
		int bumpThresholdMax = 95;
		String gasName = configId;
		if (gasName.equals("CO")) {
			calGasMin = 25;
			calGasMax = 500;
		}
		if (gasName.equals("H2S")) {
			calGasMin = 5;
			calGasMax = 50;
		}

		if (gasName.equals("LowRangeH2S")) {
			calGasMin = 1;
			calGasMax = 10;
		}

		if (gasName.equals("LowRangeSO2")) {
			calGasMin = 1;
			calGasMax = 10;
		}
		if (gasName.equals("SO2")) {
			calGasMin = 5;
			calGasMax = 70;
		}
		// Two empty labels fill the first two cells of the top row, so the Updatable heading lands
		// in the third column.
		new Label(group, SWT.NONE);
		new Label(group, SWT.NONE);
		final Label label = new Label(group, SWT.NONE);		
		label.setText(dialogMsgResource.getMessage("Updatable"));
		factory.createSmallLabeledUpdatableTextBox(configId + "_"
				+ "CalGasConcentration", group, "CalGasConcentration", unit,
				precision, calGasMin, calGasMax);
		final LabeledNumberTextBoxWidget calIntervalTextBox = factory
				.createSmallLabeledUpdatableTextBox(configId + "_"
						+ "CalInterval", group, "CalInterval", "days", 0, 0,
						365);

		calIntervalTextBox
				.addfocusLostListener(new org.eclipse.swt.events.FocusListener() {
					// Value restored on No. It is 180 until the box first gains focus, then the
					// box's value at each focus gain.
					double origianlValue = 180;

					public void focusLost(
							org.eclipse.swt.events.FocusEvent event) {
						// Skipped while the box reports confirmed, which the Yes branch below
						// sets. A confirmed interval is then not questioned again on later focus
						// losses.
						if (!calIntervalTextBox.isConfirmed()) {
							try {
								final double value = calIntervalTextBox
										.getDoubleValue();
								// For example, 0, 181 and 365 ask for confirmation, while 30 and
								// 180 pass silently.
								if (value == 0
										|| (value > 180 && value <= 365)) {
									// asyncExec queues the dialog on the UI thread to open once
									// the current focus event has been handled, not inside it. No
									// resets the box to the earlier value and refocuses it; Yes
									// marks it confirmed.
									Display.getCurrent().asyncExec(
											new Runnable() {
												public void run() {
													MessageBox msg = new MessageBox(
															parent.getShell(),
															SWT.YES
																	| SWT.NO);
													msg
															.setMessage(dialogMsgResource
																	.getMessage("CalIntervalWarning"));
													int chooice = msg.open();

													if (chooice == SWT.NO) {
														calIntervalTextBox
																.setValue(origianlValue);
														calIntervalTextBox
																.setFocus();
													} else {
														calIntervalTextBox
																.setConfirmed(true);
													}
												}
											});
								}
							} catch (Exception e) {
								// Errors reading the value are logged and the focus change
								// continues.
								log.error("Error: ", e);
							}
						}
					}

					public void focusGained(
							org.eclipse.swt.events.FocusEvent arg0) {
						origianlValue = calIntervalTextBox.getDoubleValue();
					}

				});

		final LabeledNumberTextBoxWidget calReminderTextBox = factory
				.createSmallLabeledUpdatableTextBox(configId + "_"
						+ "CalReminder", group, "CalReminder", "days", 0, 0,
						365);
		// One listener is shared by the interval and reminder boxes. On the interval box it is
		// added after the warning listener.
		IXCalReminderListener listner = new IXCalReminderListener(
				calReminderTextBox, calIntervalTextBox);
		calIntervalTextBox.addfocusLostListener(listner);
		calReminderTextBox.addfocusLostListener(listner);

		factory.createSmallLabeledUpdatableTextBox(configId + "_"
				+ "BumpThreshold", group, "BumpThreshold", "%", 0,
				bumpThresholdMin, bumpThresholdMax);
		factory.createSmallLabeledUpdatableTextBox(configId + "_"
				+ "BumpInterval", group, "BumpInterval", "days", 0, 0, 365);

		// Lays out the group, then the parent, to size and place the new rows.
		group.layout();
		parent.layout();
	}
}
