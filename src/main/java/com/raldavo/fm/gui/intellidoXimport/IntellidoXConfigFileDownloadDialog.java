/*
 * Opens a single-selection dock picker, fetches the "cof" item from each chosen dock over HTTP
 * under a progress dialog, and returns a three-element result once the shell is gone. open()
 * builds the shell through the inherited init(false), centers it on the parent and runs the SWT
 * event loop until the shell is disposed. The base class's OK button calls interactWithIntellidox,
 * which calls downloadFile. The fields result, serialNumbers and downloadedDock are filled during
 * that callback and read by open() only after the loop ends.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.HttpFileDownloadService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class IntellidoXConfigFileDownloadDialog extends IntellidoXSelectionDialog {
	
	/**
	 * Set true whenever downloadFile returns without throwing, including after a progress cancel;
	 * stays false if the user just closes the shell.
	 */
	private boolean result;
	
	private Object[] resultObjects;
	
	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Serials in selection order, rebuilt on every OK press; set to null when the progress dialog
	 * is cancelled.
	 */
	private ArrayList<String> serialNumbers;
	
	private IntellidoX downloadedDock;

	public IntellidoXConfigFileDownloadDialog(Shell parent) {
		super(parent, false);
	}
	
	@Override
	public Object[] open() {
		display = getParent().getDisplay();
		
		init(false);
		
		selectSH.layout();
			
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// Centers on the parent: with parent x=100, width 800 and dialog width 300, locationX is
		// (800-300)/2+100 = 350.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		// Blocks here until the shell is disposed; the OK and Close callbacks run inside this
		// loop.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// Layout callers rely on: [0] the Boolean result, [1] the serial list (null after cancel),
		// [2] the first selected dock (null if OK never completed).
		resultObjects = new Object[3];
		resultObjects[0] = result;
		resultObjects[1] = serialNumbers;
		resultObjects[2] = downloadedDock;
		
		return resultObjects;
	}
	
	@SuppressWarnings("unchecked")
	private void downloadFile(ArrayList<IntellidoX> selectedMicrodocks) throws FMApplicationException {
		
		this.serialNumbers = new ArrayList<String>();
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		
		for (IntellidoX dock : selectedMicrodocks ) {
			
			String serialNumber = dock.getSerialNumber();

			ArrayList<String> logsList = new ArrayList<String>();
			logsList.add("cof");

			// A null passcode is replaced by an empty string before it is passed to the service.
			HttpFileDownloadService httpFileDownloadService = new HttpFileDownloadService(dock.getIpAddress(), serialNumber, (null == dock.getNetworkPasscode()) ? "" : dock.getNetworkPasscode(), dock.getType(), logsList);
			// Each dock gets its own one-element process array, so the progress dialog runs one
			// group per dock.
			arrayList.add(new LongExecutionProcess[] {httpFileDownloadService});		
			
			serialNumbers.add(serialNumber);
		}

		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH, dialogMsgResource.getMessage("RetrievingFromIntellidoX"), arrayList , false);
		
		Object[] results = progressBarDialog.open();
		
		//====if the cancel button in progressBar is pressed
		if (progressBarDialog.isCanceled()) {
			this.serialNumbers = null;
			return;
		}
	
		Integer numberOfSucess = (Integer) results[0];
		
		// As read here, results[0] is the success count; with 3 docks and 2 successes this is
		// false.
		boolean success = numberOfSucess.intValue() == this.serialNumbers.size();
		if (!success) {
			ArrayList<Integer> indexes = (ArrayList<Integer>)results[1];
			String display = "";
			for (Iterator<Integer> iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = iterator.next();
				// The indexes from results[1] point into serialNumbers, which was filled in the
				// same loop order; indexes [0,2] over serials A,B,C give "A,C".
				display += serialNumbers.get(index.intValue());
				if (iterator.hasNext()) {
					display += ",";
				}
			}
			
			// Message arguments are the success count, the total and the comma-joined failed
			// serials.
			throw new FMApplicationException("IXFileTransferError", new String[]{String.valueOf(numberOfSucess), String.valueOf(this.serialNumbers.size()),display});
		}
	}

	@Override
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks) {
		try {
			downloadFile(selectedMicrodocks);
			downloadedDock = selectedMicrodocks.get(0);
			result = true;
			selectSH.close();
		} catch (FMApplicationException e) {			
			ApplicationExceptionHandler.handle(selectSH, e);
		}		
	}
}
