/*
 * Builds a verification station dialog for a GasAlert Quattro unit, with one Run Final Test button
 * for each port named in the VerifyPort production property. Pressing a button clears the form and
 * queues a run on the UI thread. That run first runs an external final test when a LabViewLocation
 * is configured and stops on any failure lines. It then calls verifyQuattro with the chosen
 * correction factor code, the reset-log choice and the port. The returned serial number, firmware
 * version, device time, enabled gases and report lines fill the form, and the status bar turns
 * green for an empty report and red otherwise.
 */
package com.raldavo.fm.gui.device;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QuattroVerifyDialog extends BaseDialog {
	/**
	 * Maps the text shown in the combo to the correction-factor code; being a LinkedHashMap keeps
	 * the combo in insertion order from 1 to 8.
	 */
	private Map<String, String> CFMap;
	private static Logger log = Logger.getLogger("QuattroVerifyDialog");
	private StyledText reportText;
	/**
	 * Parallel to gases: gasButton[i] shows whether gases[i] is enabled.
	 */
	private Button[] gasButton = new Button[4];
	private String[] gases = { "H2S", "CO", "O2", "LEL" };
	private Text snText;
	private Text fwText;
	private Text deviceTimeText;
	private Button resetLog;
	private Combo correctionFactors;
	private Label statusLabel;
	private Text stationText;

	public QuattroVerifyDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		// The shell is not modal and has a fixed starting size of 500x400.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(500, 400);

		selectSH.setText("GasAlert Quattro IR Verifier");

		CFMap = new LinkedHashMap<String, String>();
		CFMap.put("1 North America (2.5% CH4)", "CF1");
		CFMap.put("2 Europe (2.2% CH4)", "CF2");
		CFMap.put("3 Pentane (0.7%)", "CF3");
		CFMap.put("4 Propane (1.05%)", "CF4");
		CFMap.put("5 Butane (0.9%)", "CF5");
		CFMap.put("6 Hexane (0.6%)", "CF6");
		CFMap.put("7 Methanol (3.35%)", "CF7");
		CFMap.put("8 Ethanol (1.15%)", "CF8");

		GridData compGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(compGridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData textGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		Label stationLabel = new Label(composite, SWT.NONE);
		stationLabel.setText("Station:");
		stationText = new Text(composite, SWT.BORDER);
		stationText.setEditable(false);
		stationText.setLayoutData(textGridData);

		Label snLabel = new Label(composite, SWT.NONE);
		snLabel.setText("Serial Number:");
		snText = new Text(composite, SWT.BORDER);
		snText.setEditable(false);
		snText.setLayoutData(textGridData);

		Label fwLabel = new Label(composite, SWT.NONE);
		fwLabel.setText("Firmware Version:");
		fwText = new Text(composite, SWT.BORDER);
		fwText.setEditable(false);
		fwText.setLayoutData(textGridData);

		Label deviceTimeLabel = new Label(composite, SWT.NONE);
		deviceTimeLabel.setText("Device Time:");
		deviceTimeText = new Text(composite, SWT.BORDER);
		deviceTimeText.setEditable(false);
		deviceTimeText.setLayoutData(textGridData);

		Label calGasLabel = new Label(composite, SWT.NONE);
		calGasLabel.setText("Calibration Gas:");
		correctionFactors = new Combo(composite, SWT.READ_ONLY);
		for (String key : CFMap.keySet()) {
			correctionFactors.add(key);
		}
		// The first entry, North America, is selected by default.
		correctionFactors.select(0);

		Composite gasComp = new Composite(selectSH, SWT.NONE);
		GridLayout gasGridLayout = new GridLayout();
		// Eight columns hold the four gases as checkbox and label pairs in one row.
		gasGridLayout.numColumns = 8;
		gasComp.setLayout(gasGridLayout);

		for (int i = 0; i < gases.length; i++) {
			gasButton[i] = new Button(gasComp, SWT.CHECK);
			// The gas checkboxes are disabled because they only display the result of a
			// verification.
			gasButton[i].setEnabled(false);
			Label enableLabel = new Label(gasComp, SWT.NONE);
			enableLabel.setText(gases[i] + " Enabled");
		}
		resetLog = new Button(gasComp, SWT.CHECK);
		resetLog.setSelection(true);
		Label resetLogLabel = new Label(gasComp, SWT.NONE);
		resetLogLabel.setText("Reset Logs and Turn Off Verified Units");
		// The reset label spans the seven columns after its checkbox, filling the second row.
		resetLogLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));

		String productionProperty = Util.getQAProductionProperty("VerifyPort");
		// Each comma-separated entry becomes one button; "COM3,COM4" would give "COM3 Run Final
		// Test" and "COM4 Run Final Test". Entries are not trimmed.
		String[] ports = productionProperty.split(",");

		Composite buttonComp = new Composite(selectSH, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		// One column per port keeps all the port buttons in a single row.
		layout2.numColumns = ports.length;
		buttonComp.setLayout(layout2);
		buttonComp.setLayoutData(new GridData(GridData.CENTER, SWT.BEGINNING, true, false));
		Button[] buttons = new Button[ports.length];
		for (int i = 0; i < ports.length; i++) {
			buttons[i] = new Button(buttonComp, SWT.NONE);
			buttons[i].setText(ports[i] + " Run Final Test");
		}
		reportText = new StyledText(selectSH, SWT.BORDER);
		reportText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		reportText.setEditable(false);
		statusLabel = new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		for (int i = 0; i < buttons.length; i++) {
			// The port is stored on the button so the listener reads it back from the event source
			// rather than from the loop index.
			buttons[i].setData(ports[i]);
			buttons[i].addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					verify((String) ((Button) event.getSource()).getData());
				}
			});
		}
	}

	/**
	 * Clears the previous unit's results; the station field is set separately by verify().
	 */
	private void resetGUI() {
		reportText.setText("");
		snText.setText("");
		fwText.setText("");
		deviceTimeText.setText("");
		for (int i = 0; i < gasButton.length; i++) {
			gasButton[i].setSelection(false);
		}
	}

	private void verify(final String portNumber) {
		stationText.setText(portNumber);
		resetGUI();
		// Returns the status bar to the neutral colour before a new run.
		statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// The run is queued to execute later on the UI thread, so its widget updates are legal;
		// the facade calls also run on that thread.
		selectSH.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				DeviceVerifierFacade facade = new DeviceVerifierFacade();
				try {

					String labViewLocation = Util.getQAProductionProperty("LabViewLocation");

					// An empty LabViewLocation skips the final test and goes straight to
					// verification.
					if (labViewLocation.length() > 0) {
						List<String> testResult = facade.runFinalTest(portNumber);
						// Any returned line counts as a failure: the lines are shown, the status
						// turns red, and verification is not attempted.
						if (!testResult.isEmpty()) {
							for (String res : testResult) {
								reportText.append(res + "\n");
							}
							statusLabel.setBackground(FMConstants.Color_Red);
							return;
						}
					}

					// The combo text is turned back into its code, for example "3 Pentane (0.7%)"
					// gives "CF3".
					Map<String, Object> result = facade.verifyQuattro(CFMap.get(correctionFactors.getText()),
							resetLog.getSelection(), portNumber);
					snText.setText((String) result.get("serial_number"));
					fwText.setText((String) result.get("fw_version"));
					deviceTimeText.setText((String) result.get("device_date"));

					List<String> enabledDevices = (List<String>) result.get("enabledDevices");

					// Only sets boxes; resetGUI() has already cleared them, so gases missing from
					// the list stay unchecked.
					for (int i = 0; i < gases.length; i++) {
						if (enabledDevices.contains(gases[i])) {
							gasButton[i].setSelection(true);
						}
					}

					List<String> reports = (List<String>) result.get("report");

					for (String res : reports) {
						reportText.append(res + "\n");
					}

					// An empty report means the unit passed.
					if (reports.isEmpty()) {
						statusLabel.setBackground(FMConstants.Color_Green);
					} else {
						statusLabel.setBackground(FMConstants.Color_Red);
					}
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
	}
}
