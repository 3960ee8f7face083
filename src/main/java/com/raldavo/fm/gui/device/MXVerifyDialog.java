/*
 * Builds a device verification dialog with read-only serial, firmware and time fields and a
 * read-only combo choosing a calibration gas. It also has four disabled check boxes showing which
 * gases are enabled, a reset-logs option, a run button, a report area and a status bar. The run
 * button's listener clears the display, then queues work on the display thread. That work maps the
 * chosen combo label to its code through CFMap and passes it with the reset flag to
 * DeviceVerifierFacade.verify. The returned map fills the fields and ticks the matching gas boxes.
 * The status bar turns green for an empty report list and red otherwise.
 */
package com.raldavo.fm.gui.device;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.FMConstants;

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

public class MXVerifyDialog extends BaseDialog {
	Logger log = Logger.getLogger("MXVerifyDialog");
	/**
	 * Maps each combo label to the code string passed to the facade. A LinkedHashMap keeps
	 * insertion order, so the combo lists labels in the order they are put below.
	 */
	private Map<String, String> CFMap;
	private StyledText reportText;
	/**
	 * Indexes line up with gases, so gasButton[i] shows whether gases[i] is enabled. Both arrays
	 * hold four entries.
	 */
	private Button[] gasButton=new Button[4];
	private String[] gases={"H2S", "CO", "O2", "LEL"};

	public MXVerifyDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.CLOSE|SWT.TITLE|SWT.BORDER);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(400, 400);
		selectSH.setText("MAX XT IR Verifier");

		CFMap=new LinkedHashMap<String, String>();
		CFMap.put("1 North America (2.5% CH4)", "CF1");
		CFMap.put("2 Europe (2.2% CH4)", "CF2");
		CFMap.put("3 Pentane (0.7%)", "CF3");
		CFMap.put("4 Propane (1.05%)", "CF4");
		CFMap.put("5 Butane (0.9%)", "CF5");
		CFMap.put("6 Hexane (0.6%)", "CF6");
		CFMap.put("7 Methanol (3.35%)", "CF7");
		CFMap.put("8 Ethanol (1.15%)", "CF8");

		GridData compGridData=new GridData(SWT.FILL,SWT.FILL,true,false);
		Composite composite=new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(compGridData);
		GridLayout layout=new GridLayout();
		layout.numColumns=2;
		composite.setLayout(layout);

		Label snLabel=new Label(composite, SWT.NONE);
		snLabel.setText("Serial Number:");
		// These widgets are final locals captured by the listener below rather than fields, so
		// only that listener and its resetGUI can update them.
		final Text snText=new Text(composite, SWT.BORDER);
		snText.setEditable(false);
		GridData textGridData=new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		snText.setLayoutData(textGridData);

		Label fwLabel=new Label(composite, SWT.NONE);
		fwLabel.setText("Firmware Version:");
		final Text fwText=new Text(composite, SWT.BORDER);
		fwText.setEditable(false);
		fwText.setLayoutData(textGridData);

		Label deviceTimeLabel=new Label(composite, SWT.NONE);
		deviceTimeLabel.setText("Device Time:");
		final Text deviceTimeText=new Text(composite, SWT.BORDER);
		deviceTimeText.setEditable(false);
		deviceTimeText.setLayoutData(textGridData);

		Label calGasLabel=new Label(composite, SWT.NONE);
		calGasLabel.setText("Calibration Gas:");
		// READ_ONLY means the text can only be one of the added items, so every lookup in CFMap
		// hits a key.
		final Combo correctionFactors=new Combo(composite, SWT.READ_ONLY);
		for (String key : CFMap.keySet()) {
			correctionFactors.add(key);
		}
		// Selecting the first item gives the first run a valid key without the user touching the
		// combo: "1 North America (2.5% CH4)" maps to "CF1".
		correctionFactors.select(0);
		Composite gasComp=new Composite(selectSH, SWT.NONE);
		GridLayout gasGridLayout=new GridLayout();
		// Eight columns fit the four gas box-and-label pairs in one row. The reset box plus its
		// label spanning seven columns fill the second row of eight.
		gasGridLayout.numColumns=8;
		gasComp.setLayout(gasGridLayout);
		for (int i=0; i<gases.length; i++) {
			gasButton[i]=new Button(gasComp, SWT.CHECK);
			// The boxes are disabled because they only display the enabled gases returned by the
			// facade. Users cannot change them.
			gasButton[i].setEnabled(false);
			Label enableLabel=new Label(gasComp, SWT.NONE);
			enableLabel.setText(gases[i]+ " Enabled");
		}
		
		final Button resetLog=new Button(gasComp, SWT.CHECK);
		resetLog.setSelection(true);
		Label resetLogLabel=new Label(gasComp, SWT.NONE);
		resetLogLabel.setText("Reset Logs and Turn Off Verified Units");
		resetLogLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true, 7, 1));
		
		Button verifyButton=new Button(selectSH, SWT.NONE);
		verifyButton.setLayoutData(new GridData(GridData.CENTER,SWT.BEGINNING,true,false));
		verifyButton.setText("Run Final Test");
		
		reportText=new StyledText(selectSH, SWT.BORDER);
		reportText.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		reportText.setEditable(false);
		
		final Label statusLabel=new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
		
		verifyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				resetGUI();
				statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				// The work is queued on the UI thread, so the clear and neutral colour above are
				// applied before it runs and it may touch widgets directly.
				selectSH.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						DeviceVerifierFacade facade=new DeviceVerifierFacade();
						try {
							// The combo text is turned into its code here; for example, "4 Propane
							// (1.05%)" becomes "CF4". The reset flag is read at this moment.
							Map<String, Object> result=facade.verify(CFMap.get(correctionFactors.getText()), resetLog.getSelection());

							// These keys differ from the ones the other verifier reads, and each
							// value must be a String or null for the cast.
							snText.setText((String)result.get("serial_number"));
							fwText.setText((String)result.get("fw_version"));
							deviceTimeText.setText((String)result.get("device_date"));
							
							@SuppressWarnings("unchecked")
							List<String> enabledDevices=(List<String>) result.get("enabledDevices");
							for (int i=0; i<gases.length; i++) {
								if(enabledDevices.contains(gases[i])) {
									gasButton[i].setSelection(true);
								}
							}

							@SuppressWarnings("unchecked")
							List<String> reports=(List<String>)result.get("report");
							for (String res : reports) {
								reportText.append(res+"\n");
							}
                            // An empty report list means a pass and shows green. Any report line
                            // shows red.
                            if (reports.isEmpty()) {
                                statusLabel.setBackground(FMConstants.Color_Green);
                            } else {
                                statusLabel.setBackground(FMConstants.Color_Red);
                            }
						} catch (FMApplicationException e) {
							// Only FMApplicationException is caught. The dialog stays cleared with
							// a neutral status while the handler reports over this shell.
							ApplicationExceptionHandler.handle(selectSH, e);
						}
					}
				});
			}

			// Declared inside the listener so it can reach the final local text fields. It unticks
			// every gas box so only the current run's enabled gases appear checked.
			private void resetGUI() {
				reportText.setText("");
				snText.setText("");
				fwText.setText("");
				deviceTimeText.setText("");
				for (int i=0; i<gasButton.length; i++) {
					gasButton[i].setSelection(false);
				}
			}
		});
	}
}
