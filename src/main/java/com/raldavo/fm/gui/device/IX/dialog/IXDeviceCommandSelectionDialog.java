/*
 * Sends a typed free-text command to each selected device and does nothing with the reply. init
 * builds a destination combo, a command field and OK and Close buttons. OK opens each link in
 * turn, sends the command text to the chosen destination, and closes the communication logic
 * again. open packs and centers the shell, then blocks in the event loop until Close disposes it.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.UnsupportedEncodingException;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXDeviceCommandSelectionDialog{
	public static final ResourceLocator dialogMsgResource=MessageResourceFactory.getDialogMessageResource();
	protected Shell parent;
	// Members
	protected Shell selectSH;
	protected List<IXCommunicationLink> links;
	Logger log=Logger.getLogger("IXDeviceSelectionDialog");


	private List<IXCommunicationLink> selectedSerialNumbers;

	public IXDeviceCommandSelectionDialog(Shell parent, List<IXCommunicationLink> selectedSerialNumbers) {
		this.parent=parent;
		this.selectedSerialNumbers = selectedSerialNumbers;
	}

	/**
	 * pack runs here, after init, so getBounds reflects the widgets' preferred size when the
	 * centering offsets are computed.
	 */
	public Object open() {
		// Create the dialog window
		Display display = parent.getDisplay();
		init();
		selectSH.layout();
		selectSH.pack();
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

		Composite logComposite = new Composite(selectSH,SWT.NONE);
		GridLayout gridLayout=new GridLayout();
		gridLayout.numColumns=2;
		logComposite.setLayout(gridLayout);
		GridData gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalAlignment=GridData.CENTER;
		logComposite.setLayoutData(gridData);

		Label label1=new Label(logComposite, SWT.NONE);
		label1.setText("Destination:");

		final Combo combo=new Combo(logComposite, SWT.NONE);
		combo.setItems(new String[]{"Basic","Radio"});

		Label label=new Label(logComposite, SWT.NONE);
		label.setText("Command:");

		final Text text=new Text(logComposite, SWT.BORDER);
		GridData gridData2=new GridData();
		gridData2.widthHint=500;
		text.setLayoutData(gridData2);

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

            	// Devices are handled one after another inside the listener on the UI thread, so
            	// the dialog stays busy until the loop ends.
            	for (IXCommunicationLink link : selectedSerialNumbers) {
					link.open();
					IXCommunicationLogic ixCommunicationLogic = new IXCommunicationLogic(link);
					// A new IXCommunicationLogic is created for each device, so the timeout is set
					// again on every pass.
					ixCommunicationLogic.setTIMEOUT(20000);
					// Index 0 maps to "C0", 1 to "C3", and anything else, including -1 when no
					// item is selected, falls back to "C0". The combo is read inside the loop but
					// gives the same destination for every device.
					int selectionIndex=combo.getSelectionIndex();
					String destination=null;
					if(selectionIndex==0){
						destination="C0";//basic
					}else if(selectionIndex==1){
						destination="C3";//radio
					}else{
						destination="C0";//basic
					}

					try{
						// The command is the raw field text encoded as US-ASCII, without trimming.
						// An FMApplicationException is shown to the user and the loop moves on to
						// the next device, while finally closes the logic even after a failure.
						ixCommunicationLogic.sendAndReceiveMessageForDeviceWithoutRetry(destination, text.getText().getBytes("US-ASCII"));
					}catch (UnsupportedEncodingException e) {
						log.error("Error: ",e);
					} catch (FMApplicationException e) {
						ApplicationExceptionHandler.handle(selectSH, e);
					}finally{
						ixCommunicationLogic.close();
					}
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
