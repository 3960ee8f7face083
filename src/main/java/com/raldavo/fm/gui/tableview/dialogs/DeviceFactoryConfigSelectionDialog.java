/*
 * Shows a modal radio list of devices for factory-mode configuration, remembers the chosen row and
 * opens the matching factory dialog. Buttons are built from the devices array in order, so the
 * checked button index is also the index into devices. OK closes the selector shell, stores that
 * index under lastSelectProperty and hands the device code to handleSelection. Cancel only
 * disposes the shell. Unlike the non-factory selector, handleSelection here never closes the shell
 * itself.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.microclip.MCDirectDeviceConfigDialog;
import com.raldavo.fm.gui.sidebar.dialogs.BroncoDirectDeviceConfigDialog;
import com.raldavo.fm.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DeviceFactoryConfigSelectionDialog extends BaseDialog {
	/**
	 * Own key, separate from DeviceConfigSelectionDialog, since their lists differ.
	 */
	private static final String lastSelectProperty = "DeviceFactoryConfigSelectionDialog.lastSelect";
	private Shell parent;
	/**
	 * Display order of the radio rows; with six entries the stored index runs from 0 to 5, and
	 * reordering the array makes a saved index restore a different device.
	 */
	int[] devices = { Devices.MC, Devices.MX, Devices.AQ, Devices.C1, Devices.ID, Devices.BR};
	
	/**
	 * Create a selection Dialog
	 */
	public DeviceFactoryConfigSelectionDialog(final Shell parent, int style) {
		super(parent, style);
		this.parent = parent;
		// Field initialisers run before this point, so devices is already set when the buttons are
		// built.
		createSelectorContents();
	}
	
	/**
	 * Creates dialogContents
	 */
	protected void createSelectorContents() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);							
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Device Selection");
		selectSH.setSize(250,200);		
		final Button[] optionsB = new Button[devices.length];
		for (int idx=0;idx<devices.length;idx++) {
		    optionsB[idx] =new Button(selectSH, SWT.RADIO);
		    optionsB[idx].setText(Devices.getText(devices[idx]));		    
		}
		// The bounds passed here are 0 and 5, and the result indexes optionsB directly.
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
				// The selection is read before the close, because closing the shell disposes the
				// buttons. Closing first also means the selector and the factory dialog are never
				// shown together.
				selectSH.close();
				Util.saveMemoryProperty(lastSelectProperty, radioSelection+"");				
				handleSelection(devices[radioSelection]);
			}
		});		
		Button btnCancel = new Button(composite, SWT.PUSH);					
		btnCancel.setText(dialogMsgResource.getMessage("Cancel"));				
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				selectSH.dispose();
			}
		});						
	}	
	
	protected void handleSelection(int selection) {
		switch (selection) {
			case Devices.MC:			
				// MC reuses the ordinary direct configuration dialog, switched into factory mode
				// before it opens.
				MCDirectDeviceConfigDialog mcDirectDeviceConfigDialog = new MCDirectDeviceConfigDialog(parent);				
				mcDirectDeviceConfigDialog.setToFactoryMode();
				mcDirectDeviceConfigDialog.open();
				break;
			case Devices.MX:
				new MXFactoryDialog(parent, SWT.APPLICATION_MODAL).open();						
				break;
			case Devices.AQ:
				new AQFactoryDialog(parent, SWT.APPLICATION_MODAL).open();									
				break;
			case Devices.IX:
				new IXFactoryDialog(parent, SWT.APPLICATION_MODAL).open();			
				break;
			case Devices.C1:
				new ConneX1FactoryDialog(parent, SWT.APPLICATION_MODAL).open();
				break;
			case Devices.ID:
				new IntellidoxFactoryDialog(parent, SWT.APPLICATION_MODAL).open();
				break;				
			case Devices.BR:
				new BroncoDirectDeviceConfigDialog(parent, SWT.APPLICATION_MODAL).open();
				break;
				
		}		
	}

	
	//Returns which radio button is selected (beginning with 0)
	@Override
	protected int getRadioSelection(Button[] radioButtons) {
		// The first checked button wins; with none checked, 0 selects MC.
		for (int idx=0;idx<radioButtons.length;idx++) {		
			if (radioButtons[idx].getSelection()) return idx;
		}
		return 0;
	}
}
