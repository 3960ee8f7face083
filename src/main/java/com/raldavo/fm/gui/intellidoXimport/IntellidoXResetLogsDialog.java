/*
 * Shows a multi-select dock picker and, on OK, sends a reset-logs request to each selected dock
 * under a progress dialog, returning a Boolean from open(). open() builds the shell with the
 * inherited no-argument init(), centers it on the parent and runs the event loop until disposal.
 * interactWithIntellidox drives downloadFile, which records canceled; interactWithIntellidox then
 * sets result and closes the shell only on a full, uncancelled success.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpResetLogsService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class IntellidoXResetLogsDialog extends IntellidoXSelectionDialog {
	
	Logger log = Logger.getLogger("IntellidoXResetLogsDialog");
	
	private boolean result;
	
	/**
	 * Reset from the progress dialog on every run; lets interactWithIntellidox keep the shell open
	 * after a cancel.
	 */
	private boolean canceled;
	
	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	public IntellidoXResetLogsDialog(Shell parent) {
		super(parent, true);
	}
	
	@Override
	public Object open() {
		display = getParent().getDisplay();
		
		// The no-argument init keeps the multiSelect value given to the constructor.
		init();
		
		selectSH.layout();
			
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// Same centering arithmetic as the other dialogs: (parent size - dialog size)/2 plus the
		// parent origin.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		// The OK callback, and with it the reset run, executes inside this loop.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// True only when downloadFile returned without throwing and was not canceled. Otherwise false.
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void downloadFile(ArrayList<IntellidoX> selectedMicrodocks) throws FMApplicationException {
		
		ArrayList<String> serialNumbers = new ArrayList<String>();
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		
		for (IntellidoX dock : selectedMicrodocks ) {
			
			String serialNumber = dock.getSerialNumber();

			ArrayList<String> logsList = new ArrayList<String>();
			logsList.add("cof");

			IntellidoXHttpResetLogsService httpFileDownloadService = new IntellidoXHttpResetLogsService(dock.getIpAddress(), dock.getNetworkPasscode());
			arrayList.add(new LongExecutionProcess[] {httpFileDownloadService});		
			
			serialNumbers.add(serialNumber);
		}

		// The title is a fixed string; results are read with the same layout as elsewhere: [0]
		// success count, [1] failing indexes.
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Resetting logs for Intellidox", arrayList , false);
		
		Object[] results = progressBarDialog.open();
		
		//====if the cancel button in progressBar is pressed
		canceled = progressBarDialog.isCanceled();
		if (canceled) {
			return;
		}
	
		Integer numberOfSucess = (Integer) results[0];
		
		// With 4 docks and 4 successes this is true and nothing is thrown.
		boolean success = numberOfSucess.intValue() == serialNumbers.size();
		if (!success) {
			ArrayList<Integer> indexes = (ArrayList<Integer>)results[1];
			String display = "";
			for (Iterator<Integer> iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = iterator.next();
				// Indexes refer to positions in serialNumbers, built in selection order.
				display += serialNumbers.get(index.intValue());
				if (iterator.hasNext()) {
					display += ",";
				}
			}
			
			// The message arguments are success count, total and failed serials.
			throw new FMApplicationException("IXFileTransferError", new String[]{String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()),display});
		}
	}

	@Override
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks) {
		try {
			downloadFile(selectedMicrodocks);
			// After a cancel the shell stays open with result false, so the user can retry or
			// close.
			if (!canceled) {
				result = true;
				selectSH.close();
			}
		} catch (FMApplicationException e) {			
			// The failed docks are shown, and the shell stays open with result false.
			ApplicationExceptionHandler.handle(selectSH, e);
		}		
	}
}
