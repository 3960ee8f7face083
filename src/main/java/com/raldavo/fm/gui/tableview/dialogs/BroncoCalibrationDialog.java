/*
 * Shows a modal calibration dialog with value spinners for H2S, CO, O2, LEL and a fifth channel,
 * each paired with a check box that starts checked. The spinners are prefilled from a default
 * calibration-gas name/value file, chosen by the customization setting. The calibrate button
 * builds an ASCII command from the check box states alone and sends it over a link that is opened
 * and closed around that one send. Subclasses can override the O2 span getters and isMaxXT.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class BroncoCalibrationDialog extends BaseDialog {

	Logger log = Logger.getLogger("BroncoCalibrationDialog");
	private static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	private MCLabelledSpinnerWUnit h2s;
	private Button h2sSelection;
	private MCLabelledSpinnerWUnit co;
	private Button coSelection;
	private MCLabelledSpinnerWUnit o2;
	private Button o2selection;
	private MCLabelledSpinnerWUnit lel;
	private Button lelSelection;
	private MCLabelledSpinnerWUnit fifth;
	private Button fifthSelection;


	public BroncoCalibrationDialog(Shell parent, int style) {
		super(parent, style);
	}

	protected void init() {
		selectSH = new Shell(this.getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(230, 230);
		
		selectSH.setText(dialogMsgResource.getMessage("CalibrationDialogTitle"));
		String dataDir = Util.getApplicationProperties("config.data.device");
		String customization = Util.getCustomization();
		Map<String, String> map = null; 				
		// Customization "1" selects the _BT variant of the default calibration-gas file; any other
		// value selects the plain file.
		if(customization.equals("1")){
			String defaultBTFile = dataDir + "/AQDefaultCalGas_BT.BWT";
			map = Util.readNVFile(defaultBTFile, "");
		}
	    else{
	    	String defaultFile = dataDir + "/AQDefaultCalGas.BWT";
	    	map = Util.readNVFile(defaultFile, "");
		}
		
		// These "0" values remain for any concentration not parsed before a ParseException is
		// thrown.
		String H2S_DEFAULT ="0";
		String CO_DEFAULT ="0";
		String O2_DEFAULT ="0";
		String LEL_DEFAULT ="0";
		try {
			// Each concentration is read from the map with the precision argument shown: 1 for H2S
			// and O2, 0 for CO and LEL.
			H2S_DEFAULT = Util.getStringWithoutPrecision(map.get("H2S_CalGasConcentration"), 1);
			CO_DEFAULT = Util.getStringWithoutPrecision(map.get("CO_CalGasConcentration"), 0);
			O2_DEFAULT = Util.getStringWithoutPrecision(map.get("O2_CalGasConcentration"), 1);
			LEL_DEFAULT = Util.getStringWithoutPrecision(map.get("LEL_CalGasConcentration"), 0);
		} catch (ParseException e1) {
			
			log.error("Error: ", e1);
			// The invalid-config error is reported, but the dialog is still built with whatever
			// defaults were set.
			ApplicationExceptionHandler.handle(getParent().getShell(), new FMApplicationException("InvalidConfigFile", new String[] {Devices.getText(Devices.BR)}));
		}
		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns, so each row holds one spinner followed by its check box.
		layout.numColumns = 2;
		composite.setLayout(layout);

		h2s = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource
				.getMessage("H2S_name"), guiMessageResource.getMessage("ppm"),
				100, 2000, 1);
		// The spinner is set to the default, and the same default is passed to its focus listener.
		h2s.setNVPValue(H2S_DEFAULT);
		h2s.addFocusListener(H2S_DEFAULT);
		h2s.setControlWidths(new Integer[] { 60, 40 });
		h2sSelection = new Button(composite, SWT.CHECK);
		h2sSelection.setSelection(true);

		co = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource
				.getMessage("CO_name"), guiMessageResource.getMessage("ppm"),
				35, 1000, 0);
		co.setNVPValue(CO_DEFAULT);
		co.addFocusListener(CO_DEFAULT);

		co.setControlWidths(new Integer[] { 60, 40 });
		coSelection = new Button(composite, SWT.CHECK);
		coSelection.setSelection(true);

		o2 = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource.getMessage("O2_name"),
				guiMessageResource.getMessage("%O2"),
				getO2SpanLow(), getO2SpanHigh(), 1);
		o2.setNVPValue(O2_DEFAULT);
		o2.addFocusListener(O2_DEFAULT);
		o2.setControlWidths(new Integer[] { 60, 40 });
		o2selection = new Button(composite, SWT.CHECK);
		o2selection.setSelection(true);

		lel = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource
				.getMessage("LEL_name"), guiMessageResource.getMessage("%LEL"),
				10, 100, 0);
		lel.setNVPValue(LEL_DEFAULT);
		lel.addFocusListener(LEL_DEFAULT);

		lel.setControlWidths(new Integer[] { 60, 40 });
		lelSelection = new Button(composite, SWT.CHECK);
		lelSelection.setSelection(true);
		
		fifth = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "5th",
				"%ppm", 10, 100, 0);
		// The fifth channel is seeded with the LEL default.
		fifth.setNVPValue(LEL_DEFAULT);
		fifth.addFocusListener(LEL_DEFAULT);

		fifth.setControlWidths(new Integer[] { 60, 40 });
		fifthSelection = new Button(composite, SWT.CHECK);
		fifthSelection.setSelection(true);

		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		Button okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("calibrate"));
		// Failures from calibrate are shown to the user through the application handler instead of
		// propagating out of the SWT listener.
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				try {
					calibrate();
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(BroncoCalibrationDialog.this.selectSH, e);
				}
			}
		});

	}

	protected void calibrate() throws FMApplicationException {

		
		List values = new ArrayList();
		try {
			StringBuffer strbuf = new StringBuffer();
						
			// Only the check boxes feed the command: five two-character flags follow "4146=" in
			// the order O2, CO, H2S, LEL, fifth. With all boxes checked except CO, the full string
			// is "4146=0100010101000000;4141;".
			strbuf.append("4146");
			strbuf.append("=");
			
			// Bronco Calibrate data string format.
			//+--------------+--------+--------+--------+--------+--------+--------+
			//+BroncoCommand| O2 On  | CO On  | H2S On | LEL On | 5th On |   EOCStr  ;
			//|   4146 4141    00/01    00/01    00/01    00/01    00/01      xxxxzzzz
			//+--------------+--------+--------+--------+--------+--------+--------+
			
			//O2 STart
			if (o2selection.getSelection()) 
				strbuf.append("01");
			else
				strbuf.append("00");

			//CO Start
			if (coSelection.getSelection()) 
				strbuf.append("01");
			else
				strbuf.append("00");	
			
			//H2S Start
			if (h2sSelection.getSelection()) 
				strbuf.append("01");
			else
				strbuf.append("00");
			
			//LEL Start
			if (lelSelection.getSelection()) 
				strbuf.append("01");
			else
				strbuf.append("00");
			
			//5th Start
			if (fifthSelection.getSelection()) 
				strbuf.append("01");
			else
				strbuf.append("00");
			
			// This fixed tail closes every command.
			strbuf.append("000000;4141;");
	
			
			byte[] bytes = null;
			try {
				// Every Java platform supports US-ASCII, so this conversion does not fail in
				// practice; bytes would stay null only if it did.
				bytes = strbuf.toString().getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
	
	
			BroncoDataRetrieverImpl dataRetriever = new BroncoDataRetrieverImpl();
			try {
				// The link is opened just for this send, and any failure is logged and rethrown to
				// the button handler.
				dataRetriever.openLink();
				dataRetriever.sendCalibrateCommand(bytes);
			} catch (Exception ee) {
				log.error(ee.getMessage());
				throw ee;
			} finally {
				// The link is closed whether or not the send succeeded. Errors while closing are
				// printed and swallowed, so they do not replace an exception already in flight.
				if(dataRetriever != null)
					try {
						dataRetriever.closeLink();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		} catch (NumberFormatException e) {
	
			log.error("Error: ", e);
		}

	}

	/**
	 * Base O2 span bounds used when building the O2 spinner; subclasses override them to widen the
	 * range.
	 */
	protected Integer getO2SpanHigh() {
		return 1;
	}

	protected Integer getO2SpanLow() {
		return 1;
	}

	/**
	 * The base class reports false; subclasses can override it.
	 */
	protected boolean isMaxXT() {

		return false;
	}

}
