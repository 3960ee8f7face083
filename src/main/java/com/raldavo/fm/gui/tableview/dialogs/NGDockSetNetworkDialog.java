/*
 * Edits a dock's network settings: serial number and location boxes, a DHCP or static choice,
 * static IP address, subnet mask and gateway, and a masked MAC address. init builds the shell and,
 * when existingValues is given, fills it from that list and locks serial number and location. Save
 * validates a static IP, sends the MAC address, IP, subnet mask and gateway to a
 * DockNetworkSetProcess run through a WaitDialog, and stores its Boolean result in successful,
 * which open returns once the shell is disposed.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.LabeledIPAddressBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.RadioButtonWidget;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.ngfm.service.DockNetworkSetProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.MaskFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class NGDockSetNetworkDialog extends BaseDialog {

	Logger log = Logger.getLogger("NGDockSetNetworkDialog");
	
	/**
	 * Parent shell, used directly as the owner of selectSH.
	 */
	private Shell parent;
	
	/**
	 * Values of an existing dock by position: 0 serial number, 1 location, 3 IP address, 4 IP
	 * mode, 5 MAC address; null when no dock is given.
	 */
	private ArrayList<String> existingValues;
	
	private LabeledIPAddressBoxWidget ipAddress;
	
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	private static final ResourceLocator databaseMsgResource    = MessageResourceFactory.getDatabaseMessageResource();
	
	/**
	 * False unless the last DockNetworkSetProcess reported success; this is what open returns.
	 */
	private boolean successful;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param existingValues
	 */
	public NGDockSetNetworkDialog(Shell parent, ArrayList<String> existingValues) {
		super(parent);
		this.parent = parent;
		this.existingValues = existingValues;
	}
	
	/**
	 * Builds the shell, centres it over the parent with the same arithmetic as the import dialog,
	 * opens it and blocks in the event loop until it is disposed.
	 */
	public Object open() {
		display = getParent().getDisplay();
        init();
		selectSH.layout();
		
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
	
		int locationX, locationY;
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
	
		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		while(!selectSH.isDisposed()) {
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
		
		return successful;
		
	}

	@Override
	protected void init() {
		
		// Application-modal, so the parent window takes no input while the settings are edited.
		selectSH = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("ConfigureIntellidoXNetworkSettings"));
	
		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		
		
		final LabeledStringTextBoxWidget serialNumber = new LabeledStringTextBoxWidget("SerialNumber", composite, "SerialNumber", true, 150, -1, 20, "US-ASCII");
		final LabeledStringTextBoxWidget location = new LabeledStringTextBoxWidget("location", composite, "location", true, 150, -1, 20, "US-ASCII");
		
		
		Composite composite2 = new Composite(selectSH, SWT.NONE);
		composite2.setLayout(new GridLayout());
		
		final RadioButtonWidget DHCPWidget = new RadioButtonWidget("DHCP", composite2, guiMsgResource.getMessage("UseDHCP"));
		final RadioButtonWidget useStaticIPAddressWidget = new RadioButtonWidget("UseStaticIPAddress", composite2, guiMsgResource.getMessage("UseStaticIPAddress"));
		
		Group group = new Group(selectSH, SWT.NONE);
		group.setText(guiMsgResource.getMessage("StaticIPAddress"));
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		group.setLayout(gridLayout3);
		
		ipAddress = new LabeledIPAddressBoxWidget("IPAddress", group, "IPAddress", false);
		final LabeledIPAddressBoxWidget subnetMask = new LabeledIPAddressBoxWidget("SubnetMask", group, "SubnetMask", true);
		final LabeledIPAddressBoxWidget gateway = new LabeledIPAddressBoxWidget("Gateway", group, "Gateway", false);
		
		// Ticking DHCP disables the three static address boxes, and unticking it enables them
		// again.
		DHCPWidget.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				boolean selected = DHCPWidget.isSelected();
				ipAddress.setEnabled(!selected);
				subnetMask.setEnabled(!selected);
				gateway.setEnabled(!selected);
				
			}
		});
		
		
		// A dock counts as DHCP only when its stored IP mode equals the localised DHCP text; a new
		// dock (null list) or any other mode selects static.
		String ipMode = existingValues != null ? existingValues.get(4) : null;
		boolean isDHCP = ipMode != null && ipMode.equals(databaseMsgResource.getMessage("DHCP"));
		DHCPWidget.setValue(isDHCP);
		useStaticIPAddressWidget.setValue(!isDHCP);
		
		
		Label macAddressLabel = new Label(composite, SWT.NONE);
		macAddressLabel.setText(databaseMsgResource.getMessage("MacAddress")+":");
		
		final FormattedText macAddress = new FormattedText(composite, SWT.SINGLE | SWT.BORDER);
	    // Six two-character groups separated by colons; the save handler reads the formatted value
	    // back as the MAC address.
	    MaskFormatter maskFormatter = new MaskFormatter("AA:AA:AA:AA:AA:AA");
        macAddress.setFormatter(maskFormatter);
        
        GridData gridData = new GridData();
        gridData.widthHint = 150;
        gridData.horizontalAlignment = GridData.END;
        macAddress.getControl().setLayoutData(gridData);
        
        
		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		buttonComposite.setLayout(gridLayout2);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		// For an existing dock, serial number, location, IP and MAC address are prefilled and
		// serial number and location are locked; a failure while filling is only logged.
		if(existingValues != null) {

			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("SerialNumber", existingValues.get(0));
			hashMap.put("location", existingValues.get(1));
			hashMap.put("IPAddress", existingValues.get(3));
			try {
	            serialNumber.setValue(hashMap);
	            location.setValue(hashMap );
				ipAddress.setValue(hashMap);
				macAddress.getControl().setText(existingValues.get(5));
				serialNumber.setEnable(false);
				location.setEnable(false);
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
		
		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try{
					String ip = ipAddress.getIP();
	                
					if(DHCPWidget.isSelected()) {
						ip = "0.0.0.0";
					} else {
						
						// A rejected IP throws FMApplicationException, which skips the network
						// call and leaves the dialog open after the error is shown.
						validate();
					}
					
					DockNetworkSetProcess dockNetworkSetProcess = new DockNetworkSetProcess((String)macAddress.getValue(), ip, subnetMask.getIP(), gateway.getIP());
					WaitDialog waitDialog = new WaitDialog(selectSH, dockNetworkSetProcess,
							"Configuring Intellidox Settings");
					
					// A thrown exception, or a null or non-Boolean result, counts as a failed
					// save.
					try {
						successful = (Boolean)(waitDialog.open());
					} catch (Exception e) {
						successful = false;
					}
					
					if(successful){
						MessageBox mb = new MessageBox(selectSH, SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("IntelliDoXNetworkConfigSuccess"));
						mb.open();
					} else {
						ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("NGFMDockSetNetworkFail"));
					}
					// The shell closes after the outcome is shown, whether the save succeeded or
					// failed.
					selectSH.close();
				}catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
		
		Button closeButton = new Button(buttonComposite, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Closing without saving leaves successful unchanged.
				selectSH.close();
			}
		});
		
		 selectSH.pack();

	}
	
	/**
	 * Rejects a static IP other than the dock's current one when Util.isHostReachable reports that
	 * address as reachable, passing the IP as the message argument.
	 */
	protected void validate() throws FMApplicationException {
		// Keeping the dock's current IP skips the reachability check, so an unchanged address is
		// not rejected; for a new dock the check always runs.
		boolean unchanged = existingValues != null && ipAddress.getIP().equals(existingValues.get(3));
		if (!unchanged && Util.isHostReachable(ipAddress.getIP())) {
			throw new FMApplicationException("IPDuplicationError", new String[] {ipAddress.getIP()});	
		}
		
	}

}
