/*
 * Shows a modal radio list of device kinds, remembers the chosen row between sessions and opens
 * the configuration dialog for that device. The constructor fills devices, then
 * createSelectorContents builds one radio button per entry in the same order, so a button index is
 * also an index into devices. OK stores the checked index under lastSelectProperty and passes the
 * matching device code to handleSelection, which closes the selector shell and opens the device
 * dialog. Cancel disposes the shell without storing anything.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.microclip.MCDirectDeviceConfigDialog;
import com.raldavo.fm.gui.sidebar.dialogs.BroncoDirectDeviceConfigDialog;
import com.raldavo.fm.gui.sidebar.dialogs.BroncoNFCDeviceConfigDialog;
import com.raldavo.fm.gui.sidebar.dialogs.Connex1ConfigFileSelectionDialog;
import com.raldavo.fm.gui.sidebar.dialogs.IXConfigFileSelectionDialog;
import com.raldavo.fm.gui.sidebar.dialogs.MXDirectDeviceConfigDialog;
import com.raldavo.fm.gui.sidebar.dialogs.QuattroDirectDeviceConfigDialog;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DeviceConfigSelectionDialog extends BaseDialog {
	private static final String lastSelectProperty = "DeviceConfigSelectionDialog.lastSelect";
	private Shell parent;
	/**
	 * Device codes in display order; the button array and the saved row index both depend on this
	 * order.
	 */
	private List<Integer> devices = new ArrayList<Integer>();
	
	/**
	 * Create a selection Dialog
	 */
	public DeviceConfigSelectionDialog(final Shell parent, int style) {
		super(parent, style);
		this.parent = parent;
		devices.add(Devices.MC);
		devices.add(Devices.MX);
		// With BRONCO_ENABLED the list is MC, MX, AQ, BR, DONGLE, so DONGLE is row 4; without it,
		// DONGLE is row 3.
		devices.add(Devices.AQ);
		// This entry is conditional, so the DONGLE entry's index shifts when BRONCO_ENABLED changes,
		// and a saved index can then restore a different row.
		if (SecurityModel.BRONCO_ENABLED) devices.add(Devices.BR);
		// DONGLE stands for the IRLink bootloader entry
		devices.add(Devices.DONGLE);		
		// Must run after the list is filled, because the button array is sized from devices.
		createSelectorContents();
	}
	
	/**
	 * Creates dialogContents
	 */
	protected void createSelectorContents() {
		// selectSH is shared with handleSelection and checkDriver, which close it once a device is
		// chosen.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);							
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("DeviceSelection"));
		selectSH.setSize(270,250);
		final Button[] optionsB = new Button[devices.size()];
		// Every radio button has selectSH as its parent, so SWT treats them as one group with a
		// single checked button.
		for (int idx=0;idx<devices.size();idx++) {
		    optionsB[idx] =new Button(selectSH, SWT.RADIO);
		    // MC takes the same Devices.getText call as every other code.
		    if (devices.get(idx)==Devices.MC) optionsB[idx].setText(Devices.getText(Devices.MC));
		    else optionsB[idx].setText(Devices.getText(devices.get(idx)));
		}
		// The stored row is read with 0 and the last button index as bounds, and the result
		// indexes optionsB directly.
		int selected=Util.getMemoryIntegerProperty(lastSelectProperty, 0, optionsB.length-1);
		optionsB[selected].setSelection(true);		
		Composite composite = new Composite (selectSH, SWT.NONE); 		
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		GridLayout layout = new GridLayout(); 
		layout.numColumns = 2; 
		composite.setLayout(layout); 
		Button btnOK = new Button(composite, SWT.PUSH);					
		btnOK.setText(dialogMsgResource.getMessage("OK"));				
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int radioSelection=getRadioSelection(optionsB);				
				// Saving before handleSelection keeps the row remembered even if the device dialog
				// that follows is cancelled.
				Util.saveMemoryProperty(lastSelectProperty, radioSelection+"");				
				handleSelection(devices.get(radioSelection).intValue());
			}
		});		
		Button btnCancel = new Button(composite, SWT.PUSH);					
		btnCancel.setText(dialogMsgResource.getMessage("Cancel"));				
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				// The stored row is left untouched, so the next opening shows the previous choice.
				selectSH.dispose();
			}
		});						
	}	
	
	/**
	 * MC, MX and AQ reach checkDriver, which closes selectSH; every other case closes it here
	 * before opening its dialog.
	 */
	protected void handleSelection(int selection) {
		switch (selection) {
			case Devices.MC:			
				checkDriver();
				new MCDirectDeviceConfigDialog(parent).open();			
				break;
			case Devices.MX:
				checkDriver();
				new MXDirectDeviceConfigDialog(parent, SWT.APPLICATION_MODAL).open();						
				break;
			case Devices.AQ:
				checkDriver();
				new QuattroDirectDeviceConfigDialog(parent, SWT.APPLICATION_MODAL).open();									
				break;
			case Devices.C1:
				selectSH.close();
				new Connex1ConfigFileSelectionDialog(parent).open();									
				break;
			case Devices.IX:
				selectSH.close();
				new IXConfigFileSelectionDialog(parent).open();			
				break;
			case Devices.BR:
				selectSH.close();
				new BroncoDirectDeviceConfigDialog(parent, SWT.APPLICATION_MODAL).open();
				break;
			case Devices.NFC:
				selectSH.close();
				new BroncoNFCDeviceConfigDialog(parent, SWT.APPLICATION_MODAL).open();
				break;
			case Devices.DONGLE:
				selectSH.close();				
				new DeviceBootloaderDialog(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL ,dialogMsgResource.getMessage("IRLink")).open();
				break;
				
		}
	
	}
	
	/**
	 * Shows a driver-update notice when Util reports one is needed, then closes the selector. The
	 * notice is parented to selectSH, so the close has to come after it is created.
	 */
	private void checkDriver() {
		if (Util.isDriverUpdateNeeded()) new DriverUpdateNeededDialog(selectSH,SWT.APPLICATION_MODAL).open();
		selectSH.close();		
	}

	//Returns which radio button is selected (beginning with 0)
	@Override
	protected int getRadioSelection(Button[] radioButtons) {
		// The first checked button wins; if none is checked the result is 0, which maps to MC.
		for (int idx=0;idx<radioButtons.length;idx++) {		
			if (radioButtons[idx].getSelection()) return idx;
		}
		return 0;
	}
}
