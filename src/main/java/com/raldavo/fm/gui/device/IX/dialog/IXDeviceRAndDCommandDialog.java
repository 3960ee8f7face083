/*
 * Shows a modal window offering two commands, each sent as one "C3" message to every selected
 * device. A password change is sent as "B854=" followed by the hex of the UTF-16BE text. The SSH
 * setting is sent as "B855=" followed by an encoded bit mask. open builds the widgets through
 * init, centres the shell over the parent and blocks in its own event loop. Each button handler
 * builds ASCII bytes and passes them to sendCommand, which opens each link, sends the message once
 * without retry and closes the logic object.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog allows the user to execute single commands that change a setting inside the selected devices.
 */
public class IXDeviceRAndDCommandDialog {
	
	/**
	 * Instance of the ResourceLocator
	 */
    public static final ResourceLocator dialogMsgResource        = MessageResourceFactory.getDialogMessageResource();
	
    /**
     * Owner of the new shell, source of the Display, and the bounds used to centre the dialog.
     */
    protected Shell parent;
	
	/**
	 * Created in init, so it is null until open runs.
	 */
	protected Shell selectSH;
	
	protected List<IXCommunicationLink> links;
	
	Logger log = Logger.getLogger("IXDeviceSelectionDialog");
	
    /**
     * Every command goes to these links, in list order.
     */
    private List<IXCommunicationLink> selectedSerialNumbers;
    
	/**
	 * Limited to 20 characters by init.
	 */
	private Text password;
	
	/**
	 * Item 0 is Disable and item 1 is Enable; only index 1 sets the power-up bit.
	 */
	private Combo combo;
	
	/**
	 * A checked box sets the real-time bit.
	 */
	private Button enableSSHbutton;
	
    public IXDeviceRAndDCommandDialog(Shell parent, List<IXCommunicationLink> selectedSerialNumbers) {
    	this.parent = parent;
		this.selectedSerialNumbers = selectedSerialNumbers;
    }

    /**
     * Open the dialog.
     * 
     * @return the result
     */
	public Object open() {
        Display display = parent.getDisplay();
        init();
        selectSH.layout();
        // Packing before reading the bounds makes mySize reflect the preferred size of the
        // content.
        selectSH.pack();
        Rectangle parentSize = parent.getBounds();
        Rectangle mySize = selectSH.getBounds();

        // Example: a parent at x=100 with width 800 and a dialog width of 300 give (800-300)/2+100
        // = 350. A dialog wider than its parent yields a position left of the parent.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        selectSH.setLocation(new Point(locationX, locationY));

        selectSH.open();
        // The event loop blocks the caller until the shell is disposed, and the method always
        // returns null.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }
	
    /**
     *  Initialize the dialog
     */
    protected void init() {
        // APPLICATION_MODAL blocks input to the application's other windows while this shell is
        // open.
        selectSH = new Shell(parent, SWT.CLOSE | SWT.APPLICATION_MODAL);
        selectSH.setLayout(new GridLayout());
        
        // build the radio password group
        Group radioPasswordGroup = new Group(selectSH, SWT.NONE);
        radioPasswordGroup.setText("Radio Password");
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        radioPasswordGroup.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalAlignment = GridData.CENTER;
        radioPasswordGroup.setLayoutData(gridData);
        Label label = new Label(radioPasswordGroup, SWT.NONE);
        label.setText("New Password:");
        GridData gridData2 = new GridData();
        gridData2.verticalIndent = 20;
        label.setLayoutData(gridData2);
        // The empty label fills the second column of the two-column grid, so the password field
        // and its button start a new row.
        Label spacer = new Label(radioPasswordGroup, SWT.NONE);
        password = new Text(radioPasswordGroup, SWT.PASSWORD | SWT.BORDER);
        GridData gridData3 = new GridData();
        gridData3.widthHint = 150;
        password.setLayoutData(gridData3);
        password.setTextLimit(20);
        Button changePasswordButton = new Button(radioPasswordGroup, SWT.NONE);
        changePasswordButton.setText("Change Password");
        changePasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
            	changePassword();
            }
        });
        
        // build the ssh options group
        Group sshOptionGroup = new Group(selectSH, SWT.NONE);
        sshOptionGroup.setText("SSH Option");
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.numColumns = 2;
        sshOptionGroup.setLayout(gridLayout2);
        Label label1 = new Label(sshOptionGroup, SWT.NONE);
        label1.setText("Default SSH on power-up");
        GridData gridData4 = new GridData();
        gridData4.verticalIndent = 20;
        label1.setLayoutData(gridData4);
        // Same spacer role: the combo and the Update SSH button form the next row, and the check
        // box wraps onto a third row.
        Label spacer2 = new Label(sshOptionGroup, SWT.NONE);
        combo = new Combo(sshOptionGroup, SWT.BORDER);
        combo.setItems(new String[]{"Disable", "Enable"});
        combo.select(0);
        Button updateSSHButton = new Button(sshOptionGroup, SWT.NONE);
        updateSSHButton.setText("Update SSH");
        updateSSHButton.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
				updateSSH();
            }
        });
        enableSSHbutton = new Button(sshOptionGroup, SWT.CHECK);
        enableSSHbutton.setText("Enable SSH (real time)");
    }

	/**
	 * This method is called when the Change Password button is pressed
	 */
	protected void changePassword() {
		try {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("B854=");
			// Example: the password "ab" becomes UTF-16BE bytes 00 61 00 62 and hex "00610062",
			// giving "B854=00610062". An empty field sends just "B854=".
			stringBuffer.append(Hex.encodeHex(password.getText().getBytes("UTF-16BE")));
			// The string holds only the prefix and hex digits, so the ASCII conversion loses
			// nothing.
			byte[] bytes = stringBuffer.toString().getBytes("US-ASCII");
			sendCommand(bytes);
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-16BE and US-ASCII, so this branch is not
			// expected to run.
			log.error(e.getStackTrace());
		}
	}
	
	/**
	 * send the command to the inspector
	 * 
	 * @param bytes The array to send 
	 */
	private void sendCommand(byte[] bytes) {
		// Devices are contacted one after another. A failure on one device is shown through the
		// exception handler, and the loop continues with the next link.
		for (IXCommunicationLink link : selectedSerialNumbers) {
			link.open();
			IXCommunicationLogic ixCommunicationLogic = null;
			try {
				ixCommunicationLogic = new IXCommunicationLogic(link);
				// The timeout is set before the single send, since this call does not retry.
				ixCommunicationLogic.setTIMEOUT(20000);
				ixCommunicationLogic.sendAndReceiveMessageForDeviceWithoutRetry("C3", bytes);
			} catch (FMApplicationException e) {
				ApplicationExceptionHandler.handle(selectSH, e);
			} finally {
				// The logic object is closed even after an exception, and the null check covers a
				// failing constructor.
				if (ixCommunicationLogic != null) ixCommunicationLogic.close();
			}
		}
	}

	/**
	 * This method is called when the Update SSH button is pressed
	 */
	protected void updateSSH() {
		try {
			ArrayList<Integer> arrayList = new ArrayList<Integer>();
			// bit 0: enable SSH in real time, bit 1: SSH enabled on power-up
			if (enableSSHbutton.getSelection())
				arrayList.add(0);
			// Any other index, including -1 when no item is selected, leaves bit 1 clear.
			if (combo.getSelectionIndex() == 1)
				arrayList.add(1);
			// The bit positions collected above are passed in, for example [0, 1] when both
			// options are chosen.
			int value = Util.setBitMask(arrayList.toArray(new Integer[0]));
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("B855=");
			// The mask is turned into its decimal string before it is encoded and appended after
			// the prefix.
			stringBuffer.append(AppUtil.encodeInt(String.valueOf(value)));
			byte[] bytes = stringBuffer.toString().getBytes("US-ASCII");
			sendCommand(bytes);
		} catch (UnsupportedEncodingException e) {
			// The error is logged and no command is sent.
			log.error("Error: ", e);
		}
	}
}
