/*
 * Shows a modal dialog that asks for a dock count, checks it, and publishes the outcome through
 * static fields that callers read after open returns. open builds the widgets with createContents,
 * centres the shell on its parent and runs the event loop until the shell is disposed. The OK
 * handler clears the cancel flag and runs validateEnteredValue. That method disposes the shell
 * only for a whole number from 1 to 100; for anything else it shows a message box and the dialog
 * stays open. Because the state is static, every instance shares it and it persists from one
 * showing to the next.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.commons.lang3.StringUtils;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AutoDetectSettingsDialog extends Dialog {
 /**
  * Holds the last parsed count and is null until a number has been parsed. It is written before
  * the range check, so a rejected entry such as 150 is still kept here.
  */
 private static Integer autoDetectDockCount;
 /**
  * Starts true, so a dialog that was never confirmed reads as cancelled. OK sets it false, while
  * Cancel and closing the window set it true.
  */
 private static boolean cancelButtonStatus=true;
 protected Shell shell;
 protected boolean result = false;
 Logger log = Logger.getLogger("AutoDetectSettingsDialog");
 
 private static ResourceLocator msgResource;
 private static ResourceLocator exceptionResource;
 
 static {
  msgResource = MessageResourceFactory.getDialogMessageResource();
  exceptionResource = MessageResourceFactory.getExceptionMessageResource();
 }

 Text autoDetectDockCountText;
 
 /**
  * AutoDetectSettingsDialog constructor
  * 
  * @param parent the parent of this Dialog
  */
 public AutoDetectSettingsDialog(Shell parent) {

  super(parent);
 }


 public AutoDetectSettingsDialog(Shell parent, int style) {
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
  // Centres the dialog on its parent: an 800x600 parent at (100, 50) and a 400x150 dialog give x =
  // (800 - 400) / 2 + 100 = 300 and y = (600 - 150) / 2 + 50 = 275.
  locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
  locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

  shell.setLocation(new Point(locationX, locationY));
  shell.open();
  shell.layout();
  // Closing through the window frame counts as cancel. This also undoes a false left behind by an
  // OK press whose entry failed validation.
  shell.addListener(SWT.Close, new Listener() {
   public void handleEvent(Event arg0) {
    cancelButtonStatus=true;
   }

  });
  Display display = getParent().getDisplay();
  // Blocks the caller until OK with a valid entry, Cancel, or a window close disposes the shell.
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
  shell.setSize(400, 150);
   
  shell.setText(msgResource.getMessage(""));
  GridData gd = new GridData(GridData.FILL_HORIZONTAL);
  gd.horizontalIndent = 5;
  gd.verticalIndent = 15;
  Label comPortLabel = new Label(shell, SWT.WRAP);
  comPortLabel.setText(msgResource.getMessage("EnterNumberOfDocks"));
  comPortLabel.setLayoutData(gd);
  GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
  gd.horizontalIndent = 5;
  gd1.verticalIndent = 10;
  gd1.horizontalSpan = 2;
  autoDetectDockCountText = new Text(shell, SWT.BORDER);
  // Allows up to 22 characters, so digit strings beyond the int range can be typed; they fail
  // parsing and get the numbers-only message.
  autoDetectDockCountText.setTextLimit(22);
  autoDetectDockCountText.setFocus();
  autoDetectDockCountText.setLayoutData(gd1);
  
  Button okButton = new Button(shell, SWT.NONE);
  GridData gridData_1 = new GridData(GridData.END, GridData.CENTER, false, false);
  gridData_1.horizontalIndent = 0;
  gridData_1.verticalIndent = 15;
  okButton.setLayoutData(gridData_1);
  okButton.setText(msgResource.getMessage("OK"));
  okButton.setFocus();
  okButton.addSelectionListener(new SelectionAdapter() {

   public void widgetSelected(SelectionEvent e) {
    // Cleared before validation, so if the entry is rejected the dialog stays open with the flag
    // false until the user tries again or closes it.
    cancelButtonStatus=false;
    validateEnteredValue();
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
    cancelButtonStatus=true;
     shell.dispose();
   }
  });

 }
 

 private void validateEnteredValue() {
  boolean isValid = true;
  try {
   String errorMessage = null;
   String autoDetectTimeoutStr = autoDetectDockCountText.getText();
   if (StringUtils.isEmpty(autoDetectTimeoutStr)) {
    errorMessage = "PleaseEnterIntelliDoXCount";
    isValid = false;
   } else {
    try {
     // parseInt accepts a leading sign, so "-5" parses and then fails the range check, while "abc"
     // or "12.5" throw and give the numbers-only message.
     autoDetectDockCount = Integer.parseInt(autoDetectTimeoutStr);
     if (autoDetectDockCount<=0 || autoDetectDockCount>100) {
      errorMessage = "AllowableRangeForIntelliDoX";
      isValid = false;
     }
    } catch (NumberFormatException e) {
     errorMessage = "OnlyNumbersAllowed";
     isValid = false;
    }
   }
   // The key chosen above is looked up in the exception message resource rather than shown as
   // written.
   if (errorMessage != null) {
    MessageBox mb = new MessageBox(shell);
    mb.setMessage(exceptionResource.getMessage(errorMessage));
    mb.open();
   }

  } catch (Exception e) {
   log.error("Error: ", e);
  }
  // Only a valid entry disposes the shell, which ends the loop in open.
  if (isValid) {
   shell.dispose();
  }
 }
 
 public static Integer getAutoDetectDockCount(){
  return autoDetectDockCount;
 }
 

  
 public static boolean isCancelButtonPressed(){
  return cancelButtonStatus;
 }
 
 
}
