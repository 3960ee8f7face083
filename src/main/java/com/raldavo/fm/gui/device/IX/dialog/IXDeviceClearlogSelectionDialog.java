/*
 * Lets the user tick which device logs to reset, then clears them on every device passed in. init
 * builds one checkbox per log type from a label-to-command map, plus an All box. The OK handler
 * turns the ticks into a command list, creates one IXClearlogProcess per device, and runs them all
 * in a ProgressBarDialog. Its result decides between a success message that closes the dialog and
 * an error naming the failed devices, which leaves the dialog open. open blocks in the event loop
 * until the shell is disposed.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXClearlogProcess;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceClearlogSelectionDialog{
	public static final ResourceLocator dialogMsgResource=MessageResourceFactory.getDialogMessageResource();
	protected Shell parent;
	// Members
	protected Shell selectSH;
	protected List<IXCommunicationLink> links;
	Logger log=Logger.getLogger("IXDeviceSelectionDialog");


	/**
	 * Devices to clear, supplied by the caller; the OK handler builds one process per entry, in
	 * list order.
	 */
	private List<IXCommunicationLink> selectedSerialNumbers;

	public IXDeviceClearlogSelectionDialog(Shell parent, List<IXCommunicationLink> selectedSerialNumbers) {
		this.parent=parent;
		this.selectedSerialNumbers = selectedSerialNumbers;
	}

	/**
	 * Centers the shell on the parent using the fixed size set in init, then blocks until the
	 * shell is disposed by Close or by a successful clear.
	 */
	public Object open() {
		// Create the dialog window
		Display display = parent.getDisplay();
		init();
		selectSH.layout();
		// Position the dialog
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = selectSH.getBounds();
		int locationX = (parentSize.width-mySize.width)/2+parentSize.x;
		int locationY = (parentSize.height-mySize.height)/2+parentSize.y;
		selectSH.setLocation(new Point(locationX,locationY));
		// Open the dialog
		selectSH.open();
		// Event loop
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Always returns null
		return null;
	}


	protected void init(){
		selectSH = new Shell(parent, SWT.CLOSE | SWT.APPLICATION_MODAL);
		selectSH.setLayout( new GridLayout() );
		selectSH.setText("Select logs to reset");
		selectSH.setSize(200, 220);

		Composite logComposite = new Composite(selectSH,SWT.NONE);
		logComposite.setLayout(new GridLayout());
		GridData gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalAlignment=GridData.CENTER;
		logComposite.setLayoutData(gridData);

		// Keys are the localized labels and values are the command codes. Insertion order fixes
		// the checkbox order. The OK handler later finds a command by the checkbox's text, so two
		// labels that resolve to the same text would share one entry.
		LinkedHashMap<String, String> logICAPMap=new LinkedHashMap<String, String>();
		logICAPMap.put(dialogMsgResource.getMessage("ImportEventLog"),"91C1");
		logICAPMap.put(dialogMsgResource.getMessage("ImportDataog"),"91C2");
		logICAPMap.put(dialogMsgResource.getMessage("ImportMessagelog"),"91C5");
		logICAPMap.put(dialogMsgResource.getMessage("ImportCallog"),"91C6");
		logICAPMap.put(dialogMsgResource.getMessage("ImportBumplog"),"91C7");

		final ArrayList<Button> logs=new ArrayList<Button>();

		final Button allButton=new Button(logComposite, SWT.CHECK);
		allButton.setText("All");

		for(String logName: logICAPMap.keySet()){
			Button button = new Button(logComposite, SWT.CHECK);
			button.setText(logName);
			logs.add(button);
		}

		//option to select all log
		allButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for(Button button:logs){
					button.setSelection(allButton.getSelection());
				}
			}
		});


        Composite buttonComp=new Composite(selectSH,SWT.NONE);
        GridLayout gridLayout2 =new GridLayout();
        gridLayout2.numColumns=2;
        buttonComp.setLayout(gridLayout2);
        GridData gridData1=new GridData(GridData.FILL_HORIZONTAL);
        gridData1.horizontalAlignment=GridData.CENTER;
        buttonComp.setLayoutData(gridData1);

        final Button okButton = new Button(buttonComp,SWT.NONE);
        okButton.setText(dialogMsgResource.getMessage("OK"));
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
            	ArrayList<LongExecutionProcess[]> arrayList=new ArrayList<LongExecutionProcess[]>();
            	ArrayList<String> serialNumbers = new ArrayList<String>();

            	for (IXCommunicationLink link : selectedSerialNumbers) {
            		ArrayList<String> commands=new ArrayList<String>();
					// When All is ticked, the single code "91C8" is sent instead of the individual
					// codes, whatever the other boxes show. With nothing ticked, the process still
					// runs with an empty command list.
					if(allButton.getSelection()){
						commands.add("91C8");
					} else{
						for(Button logButton:logs){
							if(logButton.getSelection()){
								commands.add(logICAPMap.get(logButton.getText()));
							}
						}
					}

					// Each device gets its own retriever and communication logic over its link,
					// wrapped in a one-element array, so arrayList holds one array per device.
					arrayList.add(new LongExecutionProcess[]{new IXClearlogProcess(new IXDataRetrieverImpl(new IXCommunicationLogic(link)), link.getSN(), commands)});
					serialNumbers.add(link.getSN());
				}

				// The results are read as the success count at index 0 and, on failure, a list of
				// failed positions at index 1. Those positions index serialNumbers, which was
				// filled in the same order as arrayList.
				ProgressBarDialog dialog=new ProgressBarDialog(selectSH, "Clearing logs", arrayList, false);
				Object[] results=dialog.open();
				Integer numberOfSucess=(Integer)results[0];
				// Success means every device succeeded: with 3 devices and 2 successes, the error
				// path runs.
				boolean success = numberOfSucess==serialNumbers.size();

				if(success){
					MessageBox mb=new MessageBox(selectSH, SWT.OK);
					mb.setMessage(dialogMsgResource.getMessage("DeviceClearlogSuccess"));
					mb.open();
					selectSH.close();
				}else{
					@SuppressWarnings("unchecked")
					ArrayList<Integer> indexes=(ArrayList<Integer>)results[1];
					String display="";
					// Builds a comma-separated list of failed serial numbers; for example, failed
					// indexes [0, 2] over serial numbers A, B, C give "A,C". The list is passed,
					// with the success count and the device total, as the message arguments.
					for(Iterator<Integer> iterator=indexes.iterator();iterator.hasNext();){
						Integer index=iterator.next();
						display+=serialNumbers.get(index);
						if(iterator.hasNext()){
							display+=",";
						}
					}
					ApplicationExceptionHandler.handle(selectSH,new FMApplicationException("IXFileTransferError",new String[]{String.valueOf(numberOfSucess),String.valueOf(serialNumbers.size()),display}));
				}
			}
		});

        Button closeButton =new Button(buttonComp,SWT.NONE);
        closeButton.setText(dialogMsgResource.getMessage("Close"));
        closeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
            	selectSH.dispose();
            }
        });
	}
}
