/*
 * Edits a Connex1 instrument's serial number in a small modal dialog and returns the value that
 * ends up stored. The constructor keeps the current serial number. init builds a label, an
 * 18-character text field filled with that number and a save button. open runs the event loop
 * until the shell is disposed. On save the trimmed text is checked, sent to the device as property
 * A090 and kept as the return value.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Connex1SerialNumberDialog extends BaseDialog {
	public static ResourceLocator databaseMsgResource = MessageResourceFactory
			.getDatabaseMessageResource();
	/**
	 * Starts as the constructor's value, which may be null, and is replaced only after a
	 * successful save. Closing the window without saving therefore returns the original value.
	 */
	private String serialNumber;
	
	public Connex1SerialNumberDialog(Shell parent, int style, String serialNumber) throws FMApplicationException {
		super(parent, style);
		this.serialNumber = serialNumber;
	}
	
	protected void init() {
		selectSH = new Shell(getParent().getShell(),
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		selectSH.setLayout(gridLayout);
		selectSH.setSize(250, 100);
		selectSH.setText(dialogMsgResource.getMessage("Quattro_SN_CONFIG"));
		Label snLabel = new Label(selectSH, SWT.NONE);
		snLabel.setText(databaseMsgResource.getMessage("SerialNumber")
				+ ":");
		
		final Text snText = new Text(selectSH, SWT.BORDER);
		snText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		snText.setTextLimit(18);
		if (serialNumber != null)
			snText.setText(serialNumber);
		
		Button saveButton = new Button(selectSH, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
		saveButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				try{
					String sn = snText.getText().trim();
					// Only a value that passes the check is sent. Otherwise the thrown exception
					// lands in the catch below, its message is shown and the dialog stays open.
					if (new SerialNumberCheck(sn).checkCO(false)){
						HashMap<String, String> commands = new HashMap<String, String>();
						commands.put("A090", sn);	
						Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
						// Sends A090 with the "80" argument. The shell is disposed only if this
						// call returns without an FMApplicationException.
						AOPFactory.getConnex1Proxy(retriever).setFileToDeviceAndSetCommand("80", null, null, commands);
						serialNumber = sn;
						selectSH.dispose();
					} else {
						throw new FMApplicationException("SerailNumberInvalid");
					}
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
					return;
				}
			}
		});
	}
	
	@Override
	public String open() {
		display = getParent().getDisplay();
		init();	//widgets and stuff
		selectSH.open();

		Rectangle parentSize = getParent().getBounds(); 
		Rectangle mySize = selectSH.getBounds();

		int locationX, locationY;
		// Centres the dialog on the parent. For example, a parent at x 100 and 800 wide with this
		// 250-wide shell gives (800 - 250) / 2 + 100 = 375.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x; 
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.layout();

		// Blocks until the shell is disposed, either by a save or by the window's close control.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return serialNumber;
	}
}
