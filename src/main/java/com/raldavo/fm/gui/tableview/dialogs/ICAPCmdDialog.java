/*
 * Shows a small modal window where a typed command is sent through a BroncoDataRetrieverImpl link
 * and the result is reported as PASS or FAIL. The "Send Cmd" button passes the text field's
 * contents to sendcmd(). That method opens a link, sends the command, shows the result in a
 * message box and closes the link again. An FMApplicationException that leaves sendcmd() is handed
 * by the button listener to ApplicationExceptionHandler.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ICAPCmdDialog extends BaseDialog {



	Logger log = Logger.getLogger("ICAPCmdDialog");
	 
	  public ICAPCmdDialog(Shell parent, int style) {
	    super(parent, style);
	  }
	
	  protected void init() {
		    selectSH = new Shell(getParent().getShell(), 
		    		SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		    selectSH.setLayout(new GridLayout());
		    // The size is fixed here and the shell is not packed afterwards, so the contents must
		    // fit in 300 by 100.
		    selectSH.setSize(300, 100);
		    selectSH.setText("ICAP Interface");
		    
		    Composite composite = new Composite(selectSH, SWT.NONE);
		    GridLayout layout = new GridLayout();
		    layout.numColumns = 2;
		    composite.setLayout(layout);
	
		    Label icapLabel = new Label(composite, SWT.NONE);
		    icapLabel.setText("Enter ICAP Cmd: ");
		    icapLabel.setEnabled(true);
	
		    final Text icapText = new Text(composite, SWT.NONE);
		    icapText.setEnabled(true);
		    icapText.setFocus();
		    icapText.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));	   

		    Composite buttons = new Composite(selectSH, SWT.NONE);
		    buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		    GridLayout gridLayout = new GridLayout();
		    gridLayout.numColumns = 2;
		    gridLayout.horizontalSpacing = 10;
		    buttons.setLayout(gridLayout);
	
		    Button okButton = new Button(buttons, SWT.NONE);
		    okButton.setText("Send Cmd");
		    okButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent event) {
					try {
						sendcmd(icapText.getText());
					} catch (FMApplicationException e) {
						ApplicationExceptionHandler.handle(selectSH, e);
					}
		      }
		    });

		    
	  }
	
	  /**
	   * A new link is opened and closed for every command, so nothing stays connected between
	   * clicks.
	   */
	  protected void sendcmd(String command) throws FMApplicationException {
		  try {
			  	     
			 System.out.println("Sending Command");
			 String result = "";
			 ICAPIRDataRetriever retriever = null;
			  
			 try {
				retriever = new BroncoDataRetrieverImpl();
				retriever.openLink();
				boolean success = retriever.sendCmd(command);
		        // sendCmd() returning true is shown as PASS, false as FAIL.
		        if (success) {
		        	result = "PASS";
		        }
		        else {
		        	result = "FAIL";
		        }
				MessageBox mb = new MessageBox(selectSH);
				mb.setMessage(result);
				mb.open();
				
			 } 
			 finally {
		        try {
		          // Runs whether or not sending threw; an error while closing is only logged, so
		          // any exception from the send still propagates.
		          retriever.closeLink();
		        } catch (Exception e) {
		        	log.error("Error: ", e);
		        }
			 }
			 
		  }
		 
		  catch (NumberFormatException e) {
				// A NumberFormatException from the send is logged and not rethrown, so the user
				// sees no message for it.
				log.error("Error: ", e);
	      }
		  
	  }

}
