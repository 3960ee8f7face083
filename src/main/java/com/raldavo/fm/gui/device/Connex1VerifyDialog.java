/*
 * Builds a dialog that runs a device verification and shows its outcome. It has read-only fields
 * for serial number, firmware version, radio version and device time, a check box choosing whether
 * logs are reset, a report area and a status bar. Each test button calls verify. verify clears the
 * fields, then queues work on the SWT display thread that asks DeviceVerifierFacade.verifyConnex1
 * for a result map and copies its values into the fields. The status bar turns green when the
 * report list is empty and red otherwise. verify reads widget fields created in init, so it
 * depends on init having run first.
 */
package com.raldavo.fm.gui.device;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.FMConstants;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Connex1VerifyDialog extends BaseDialog {
	private static Logger log = Logger.getLogger("Connex1VerifyDialog");
	/**
	 * Receives one line per report entry from the last run and is cleared by resetGUI before each
	 * run.
	 */
	private StyledText reportText;
	/**
	 * These widgets are kept as fields rather than locals because verify and resetGUI, which run
	 * outside init, write to them.
	 */
	private Text snText;
	private Text fwText;
	private Text deviceTimeText;
	/**
	 * Its selection is read when the queued work runs, and that value is what is passed to the
	 * facade.
	 */
	private Button resetLog;
	private Label statusLabel;
	private Text radioVersionText;

	public Connex1VerifyDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		// Without SWT.RESIZE in the style, the shell keeps the fixed 500 by 400 size set below.
		selectSH = new Shell(getParent().getShell(), SWT.CLOSE|SWT.TITLE|SWT.BORDER);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(500, 400);
		selectSH.setText("ConneX1 IR Verifier");

		// The upper composite grabs only horizontal space, leaving spare height to the report area
		// below.
		GridData compGridData=new GridData(SWT.FILL,SWT.FILL,true,false);
		Composite composite=new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(compGridData);
		GridLayout layout=new GridLayout();
		// Two columns pair each label with its field, so widgets must be added label first, then
		// field. The check box and its label form the last row, with the box on the left.
		layout.numColumns=2;
		composite.setLayout(layout);

		GridData textGridData=new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		Label snLabel=new Label(composite, SWT.NONE);
		snLabel.setText("Serial Number:");
		snText=new Text(composite, SWT.BORDER);
		snText.setEditable(false);
		snText.setLayoutData(textGridData);

		Label fwLabel=new Label(composite, SWT.NONE);
		fwLabel.setText("Firmware Version:");
		fwText=new Text(composite, SWT.BORDER);
		fwText.setEditable(false);
		fwText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		Label radioVersionLabel=new Label(composite, SWT.NONE);
		radioVersionLabel.setText("Radio Version:");
		radioVersionText=new Text(composite, SWT.BORDER);
		radioVersionText.setEditable(false);
		radioVersionText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		
		Label deviceTimeLabel=new Label(composite, SWT.NONE);
		deviceTimeLabel.setText("Device Time:");
		deviceTimeText=new Text(composite, SWT.BORDER);
		deviceTimeText.setEditable(false);
		deviceTimeText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		// The box starts checked, so a run resets logs unless the user clears it.
		resetLog=new Button(composite, SWT.CHECK);
		resetLog.setSelection(true);
		Label resetLogLabel=new Label(composite, SWT.NONE);
		resetLogLabel.setText("Reset Logs and Turn Off Verified Units");

		// one test button per comma-separated production port
		String productionProperty="";
		// The number of split parts sets both the column count and the button count, so all
		// buttons sit in one row. For example, "A,B" would give two columns and buttons labelled
		// "A Run Final Test" and "B Run Final Test".
		String[] ports=productionProperty.split(",");
		Composite buttonComp=new Composite(selectSH, SWT.NONE);
		GridLayout layout2=new GridLayout();
		layout2.numColumns=ports.length;
		buttonComp.setLayout(layout2);
		buttonComp.setLayoutData(new GridData(GridData.CENTER,SWT.BEGINNING,true,false));
		final Button[] buttons=new Button[ports.length];
		for (int i=0; i<ports.length; i++) {
			buttons[i]=new Button(buttonComp, SWT.NONE);
			buttons[i].setText(ports[i]+" Run Final Test");
		}

		// It is created after the button row so GridLayout places it below. It is the only child
		// grabbing vertical space, so it takes the remaining height.
		reportText=new StyledText(selectSH, SWT.BORDER);
		reportText.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		reportText.setEditable(false);

		statusLabel=new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));

		// Listeners are attached in a second loop, after the report area and status label exist.
		// Each button stores its port as widget data, and every button runs the same verify.
		for (int i=0; i<buttons.length; i++) {
			buttons[i].setData(ports[i]);
			buttons[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					verify();
				}
			});
		}
	}

	/**
	 * Clears the values so a failed run does not leave the previous device's data on screen. The
	 * status colour is reset separately in verify.
	 */
	private void resetGUI() {
		reportText.setText("");
		snText.setText("");
		fwText.setText("");
		radioVersionText.setText("");
		deviceTimeText.setText("");
	}

	private void verify() {
		resetGUI();
		// A neutral background marks a run in progress until the result colours it.
		statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// asyncExec returns at once and runs the work later on the UI thread, which is what lets
		// the runnable write to widgets directly.
		selectSH.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				DeviceVerifierFacade facade=new DeviceVerifierFacade();
				try {
					Map<String, Object> result=facade.verifyConnex1(resetLog.getSelection());

					// Each value under these exact keys must be a String or null. Any other type
					// fails the cast with ClassCastException, which the catch below does not
					// handle.
					snText.setText((String)result.get("SerialNumber"));
					fwText.setText((String)result.get("FirmwareVersion"));
					radioVersionText.setText((String)result.get("RadioVersion"));
					deviceTimeText.setText((String)result.get("DateTime"));

					@SuppressWarnings("unchecked")
					List<String> reports=(List<String>)result.get("report");
					// The "report" entry must be a non-null list, or this loop throws
					// NullPointerException.
					for (String res : reports) {
						reportText.append(res+"\n");
					}

					// An empty report list counts as a pass and shows green. Even one report line
					// shows red.
					if (reports.isEmpty()) {
						statusLabel.setBackground(FMConstants.Color_Green);
					} else {
						statusLabel.setBackground(FMConstants.Color_Red);
					}
					
				} catch (FMApplicationException e) {
					// The error is logged and then shown over this dialog's shell, leaving the
					// fields cleared and the status neutral.
					log.error("Error: ", e);
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
	}
}
