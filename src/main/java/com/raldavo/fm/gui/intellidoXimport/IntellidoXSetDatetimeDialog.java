/*
 * Sends one timezone to each selected dock and reports the serial numbers of any docks that
 * failed. open() centers the selection shell over its parent and runs the SWT event loop until
 * that shell is disposed. interactWithIntellidox, called with the chosen docks, builds one
 * IntellidoXHttpSetDatetimeService per dock and runs them all in an IXProgressBarDialog. It closes
 * the shell only when every dock succeeded. The result and canceled fields carry the outcome from
 * that callback back to open().
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpSetDatetimeService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that sends the given timezone to each selected dock. open() returns true only after
 * interactWithIntellidox finished without an exception or cancel.
 */
public class IntellidoXSetDatetimeDialog extends IntellidoXSelectionDialog{
	
	Logger log = Logger.getLogger("IntellidoXSetDatetimeDialog");
	
	private boolean result;
	private boolean canceled;
	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();private String timezone;
	
	public IntellidoXSetDatetimeDialog(Shell parentSH, String paramTimezone) {
		super(parentSH, true);
		timezone = paramTimezone;
	}
	
	 public Object open(){
		display = getParent().getDisplay(); // use passed in parent display;
	
	    init();
	    
	    selectSH.layout();
	    //deal with locaton
	    Rectangle parentSize = getParent().getBounds(); 
	    Rectangle mySize = selectSH.getBounds(); 
	 
	    int locationX, locationY; 
	    // Centers the shell on the parent. For example, a parent at x=100 with width 800 and a
	    // shell 300 wide gives (800-300)/2+100 = 350.
	    locationX = (parentSize.width - mySize.width)/2 + parentSize.x; 
	    locationY = (parentSize.height - mySize.height)/2 + parentSize.y; 
	    
	    selectSH.setLocation(new Point(locationX, locationY)); 
	    
	    selectSH.open();
	 
	    // Blocks until the shell is disposed, so result must already be set by
	    // interactWithIntellidox before it closes the shell.
	    while(!selectSH.isDisposed()){
	      if(!display.readAndDispatch()){
	        display.sleep();
	      }
	    }
	    
	    return result;
	  }

    
	private void downloadFile(ArrayList<IntellidoX> selectedMicrodocks) throws FMApplicationException{
		// Building the tasks to be executed
		final ArrayList<String> serialNumbers = new ArrayList<String>();
		final ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		
			
		// serialNumbers and arrayList are filled in the same order, so the failure index i later
		// reported by the progress dialog maps to serialNumbers.get(i).
		for (final IntellidoX dock : selectedMicrodocks) {
			
			String serialNumber = dock.getSerialNumber();
			
			
			// A dock with no network passcode gets an empty string instead of null.
			IntellidoXHttpSetDatetimeService httpFileDownloadService =
					new IntellidoXHttpSetDatetimeService(	dock.getIpAddress(), 
							 								timezone, 
							 								null == dock.getNetworkPasscode() ? "" : dock.getNetworkPasscode());
			arrayList.add(new LongExecutionProcess[] { httpFileDownloadService });
			
			serialNumbers.add(serialNumber);
		}
		
		final IXProgressBarDialog progressBarDialog = 
				new IXProgressBarDialog(selectSH, "Resetting time for Intellidox", arrayList, false);
		final Object[] results = progressBarDialog.open();
		
		canceled = progressBarDialog.isCanceled();
		// Cancelling returns without an exception, so result stays false and the shell stays open.
		if (canceled) {
			return;
		}
		
		//If there's problem, catch it and show it
		Integer numberOfSucess = (Integer) results[0];
		// results[0] is read as the count of successful tasks, and the run is a success only when
		// it equals the number of docks.
		boolean success = numberOfSucess == serialNumbers.size();
		if (!success){
			ArrayList<Integer> indexes = 
					(ArrayList<Integer>) results[1];
			String display = "";
			Integer index;
			Iterator<Integer> iterator = indexes.iterator();
			// Joins the serials of the failed entries with commas. For example, failed indexes [0,
			// 2] out of serials A, B, C give "A,C".
			while (iterator.hasNext()){
				index = iterator.next();
				display += serialNumbers.get(index);
				if (iterator.hasNext()){
					display += ",";
				}
			}
			// The message arguments are the success count, the total dock count and the joined
			// list of failed serials.
			throw new FMApplicationException("IXFileTransferError",
					new String[]{String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()), display});
		}
	}

	@Override
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks) {
		try {
			downloadFile(selectedMicrodocks);
			// The shell is closed only after a non-cancelled run with no exception, which is the
			// only path that sets result.
			if (!canceled) {
				result = true;
				selectSH.close();
			}
		} catch (FMApplicationException e){
			// On a failure the error is passed to the handler and the shell stays open, so the
			// user can retry.
			ApplicationExceptionHandler.handle(selectSH, e);
		}
	}
}
