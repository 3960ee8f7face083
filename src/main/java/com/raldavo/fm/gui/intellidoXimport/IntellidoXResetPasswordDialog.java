/*
 * Asks for confirmation and then resets the password on each dock chosen in a multi-select picker,
 * under a progress dialog, returning a Boolean from open(). open() builds the shell with the
 * inherited init(), centers it and runs the event loop until disposal. The OK button calls
 * interactWithIntellidox, which prompts YES/NO and, on YES, calls downloadFile. That method sets
 * canceled and throws when any dock fails, so result is true only after a full success.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpResetPasswordService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IntellidoXResetPasswordDialog extends IntellidoXSelectionDialog {
	
	Logger log = Logger.getLogger("IntellidoXResetPasswordDialog");
	
	private boolean result;
	
	/**
	 * Refreshed on each confirmed run; keeps the shell open after a cancel.
	 */
	private boolean canceled;
	
	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	public IntellidoXResetPasswordDialog(Shell parent) {
		super(parent, true);
	}
	
	@Override
	public Object open() {
		display = getParent().getDisplay();
		
		init();
		
		selectSH.layout();
			
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// Centers the shell on its parent, e.g. parent y=50, height 600, dialog height 250 gives
		// locationY = 225.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		// The confirmation prompt and the reset both run inside this loop via the OK callback.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// True only after a confirmed reset in which every dock succeeded and the run was not
		// cancelled.
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void downloadFile(ArrayList<IntellidoX> selectedMicrodocks) throws FMApplicationException {
		
		ArrayList<String> serialNumbers = new ArrayList<String>();
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		
		for (IntellidoX dock : selectedMicrodocks ) {
			
			String serialNumber = dock.getSerialNumber();

			// Each service gets the dock address, its serial and the passcode, with null replaced
			// by an empty string.
			IntellidoXHttpResetPasswordService httpFileDownloadService = new IntellidoXHttpResetPasswordService(dock.getIpAddress(), serialNumber,(null == dock.getNetworkPasscode()) ? "" : dock.getNetworkPasscode());
			arrayList.add(new LongExecutionProcess[] {httpFileDownloadService});		
			
			serialNumbers.add(serialNumber);
		}

		// One single-process group per dock, so failing indexes in results[1] match serialNumbers
		// positions.
		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH, dialogMsgResource.getMessage("ResettingIntelliDoXPasswordTitle") , arrayList , false);
		
		Object[] results = progressBarDialog.open();
		
		//====if the cancel button in progressBar is pressed
		canceled = progressBarDialog.isCanceled();
		if (canceled) {
			return;
		}
	
		Integer numberOfSucess = (Integer) results[0];
		
		// With 3 docks and 1 success this is false, and the message names the two failed serials.
		boolean success = numberOfSucess.intValue() == serialNumbers.size();
		if (!success) {
			ArrayList<Integer> indexes = (ArrayList<Integer>)results[1];
			String display = "";
			for (Iterator<Integer> iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = iterator.next();
				display += serialNumbers.get(index.intValue());
				if (iterator.hasNext()) {
					display += ",";
				}
			}
			
			// The error carries the success count, the total and the comma-joined failed serials.
			throw new FMApplicationException("IXFileTransferError", new String[]{String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()),display});
		}
	}

	@Override
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks) {
		// Any answer other than YES sends nothing and leaves the picker open.
		MessageBox messageBox = new MessageBox(selectSH,SWT.ICON_INFORMATION | SWT.YES | SWT.NO);

		messageBox.setMessage(dialogMsgResource.getMessage("ResettingIntellDoXPasswordConfirmationMessage"));
		int open = messageBox.open();
		if(open == SWT.YES){
			try {
				downloadFile(selectedMicrodocks);
				// A cancelled run neither sets result nor closes the shell.
				if (!canceled) {
					result = true;
					selectSH.close();
				}
			} catch (FMApplicationException e) {			
				// The failed docks are shown, and the dialog stays open.
				ApplicationExceptionHandler.handle(selectSH, e);
			}		
		}
	}
}
