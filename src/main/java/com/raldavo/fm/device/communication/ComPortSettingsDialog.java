/*
 * Shows a modal dialog where the user types a serial port name, which the communication links then
 * use instead of scanning every port. open builds the widgets, centres the shell on its parent and
 * runs the event loop until the shell is disposed. OK runs validateEnteredComPort, which stores
 * the text in the static comPort and closes the dialog only when the name passes its checks.
 * Otherwise a message box explains the problem and the dialog stays open. Cancel disposes the
 * shell and leaves any earlier port untouched.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class defines the COM port settings dialog
 */
public class ComPortSettingsDialog extends Dialog {
 /**
  * Static and kept across dialogs. It is null until a valid port is first entered; a rejected
  * entry leaves the earlier value. The links then try this single port.
  */
 private static String comPort;
 protected Shell shell;
 protected boolean result = false;
 Logger log = Logger.getLogger("ComPortSettingsDialog");

 static ResourceLocator msgResource;
 static {
  msgResource = MessageResourceFactory.getDialogMessageResource();
 }

 Text comportText;

 /**
  * ComPortSettingsDialog constructor
  * 
  * @param parent
  *         the parent of this Dialog
  */
 public ComPortSettingsDialog(Shell parent) {

  super(parent);
 }

 /**
  * ComPortSettingsDialog constructor
  * 
  * @param parent
  *         the parent of this Dialog
  * @param style
  *         the style of this Dialog
  */
 public ComPortSettingsDialog(Shell parent, int style) {
  super(parent, style);
 }

 /**
  * Open the dialog
  * 
  * @return the result
  */
 public Object open() {
  createContents();
  // Code for dialog to keep at center of the parent
  Rectangle parentSize = getParent().getBounds();
  Rectangle mySize = shell.getBounds();
  int locationX, locationY;
  // Centres the dialog on its parent: a 1000x700 parent at (0, 0) and the 350x150 dialog give x =
  // (1000 - 350) / 2 = 325 and y = (700 - 150) / 2 = 275.
  locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
  locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

  shell.setLocation(new Point(locationX, locationY));
  shell.open();
  shell.layout();
  
  Display display = getParent().getDisplay();
  // Blocks the caller until a valid OK or Cancel disposes the shell; closing through the window
  // frame also ends the loop without changing comPort.
  while (!shell.isDisposed()) {
   if (!display.readAndDispatch()) {
    display.sleep();
   }
  }
  return result;
 }

 /**
  * Create contents of the dialog
  */
 protected void createContents() {
  shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  GridLayout gridLayout = new GridLayout();
  gridLayout.verticalSpacing = 10;
  gridLayout.numColumns = 3;
  shell.setLayout(gridLayout);
  shell.setSize(350, 150);

  shell.setText(msgResource.getMessage("ComPortSettings"));
  GridData gd = new GridData(GridData.FILL_HORIZONTAL);
  gd.horizontalIndent = 5;
  gd.verticalIndent = 15;
  Label comPortLabel = new Label(shell, SWT.NONE);
  comPortLabel.setText("Enter COM Port");
  comPortLabel.setLayoutData(gd);
  GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
  gd1.horizontalIndent = 5;
  gd1.verticalIndent = 10;
  gd1.horizontalSpan = 2;
  comportText = new Text(shell, SWT.BORDER);
  // Port names longer than 22 characters cannot be typed.
  comportText.setTextLimit(22);
  comportText.setFocus();
  comportText.setLayoutData(gd1);
  
  Button okButton = new Button(shell, SWT.NONE);
  GridData gridData_1 = new GridData(GridData.END, GridData.CENTER, false, false);
  gridData_1.horizontalIndent = 0;
  gridData_1.verticalIndent = 15;
  okButton.setLayoutData(gridData_1);
  okButton.setText(msgResource.getMessage("OK"));
  okButton.addSelectionListener(new SelectionAdapter() {

   public void widgetSelected(SelectionEvent e) {
    validateEnteredComPort();
   }
  });
  
  Button cancelButton = new Button(shell, SWT.NONE);
  GridData gridData_2 = new GridData(GridData.END, GridData.CENTER, false, false);
  gridData_2.horizontalIndent = 0;
  gridData_2.verticalIndent = 15;
  cancelButton.setLayoutData(gridData_2);
  cancelButton.setText(msgResource.getMessage("Cancel"));
  cancelButton.addSelectionListener(new SelectionAdapter() {

   public void widgetSelected(SelectionEvent e) {
     // Leaves comPort as it was, so a port accepted in an earlier dialog stays in force.
     shell.dispose();
   }
  });

 }
 

 private void validateEnteredComPort() {
  boolean isValid = true;
  try {
   String errorMessage = null;
   String port = comportText.getText();
   // Empty input is caught first, so the pattern check below only sees non-empty text.
   if (port == null || "".equals(port)) {
    errorMessage = "Please Enter COM Port";
    isValid = false;
   } else if (!port.toLowerCase().matches("(com|/dev/tty|tty).*")) { // Windows COMn, Linux /dev/ttyS0, ttyUSB0
    errorMessage = "Please Enter a valid COM port";
    isValid = false;
   }
   if (errorMessage != null) {
    MessageBox mb = new MessageBox(shell);
    // These error texts are shown as written here, not looked up in the message resource.
    mb.setMessage(errorMessage);
    mb.open();
   }

  } catch (Exception e) {
   log.error("Error: ", e);
  }
  if (isValid) {
   // Stores the text as typed, so "COM3" keeps its capitals and any trailing spaces.
   comPort = comportText.getText();
   shell.dispose();
  }
 }
 
 /**
  * Returns null until a valid port has been entered, and null makes the links fall back to the
  * full port list.
  */
 public static String getComPort(){
  return comPort;
 }

 
}
