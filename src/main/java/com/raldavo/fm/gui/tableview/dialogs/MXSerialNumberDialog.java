package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.MXDataRetrieverImpl;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog that writes a serial number to the device and returns it from open().
 */
public class MXSerialNumberDialog extends BaseDialog {

    public static ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();
    private String serialNumber;
    private String memoryVersion;
    
    /**
     * Passed to resetMXSN on save. Change it with overRideExistingSN() before the user presses
     * Save.
     */
    private boolean overrideExisting = false ;

    /**
     * Constructor
     * @param parent
     * @param style
     * @param memoryVersion
     */
    public MXSerialNumberDialog(Shell parent, int style, String memoryVersion) {
        super(parent, style);
        this.memoryVersion = memoryVersion;
        
        // default serial number returned when the dialog is closed without saving
        this.serialNumber = "MA107-000000";

    }

    @Override
    protected void init() {
        selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL
                | SWT.DIALOG_TRIM);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        selectSH.setLayout(gridLayout);
        selectSH.setSize(200, 100);
        selectSH.setText(dialogMsgResource.getMessage("MAXXTSNCONFIG"));
        
        Label snLabel = new Label(selectSH, SWT.NONE);
        snLabel.setText(databaseMsgResource.getMessage("SerialNumber") + ":");
        final Text snText = new Text(selectSH, SWT.BORDER);
        snText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        Button saveButton = new Button(selectSH, SWT.NONE);
        saveButton.setText(dialogMsgResource.getMessage("Save"));
        saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
        saveButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent event) {
                try {
                    String sn = snText.getText().trim();

                    // Invalid input shows an error, the dialog stays open, and serialNumber keeps
                    // its previous value.
                    if(!new SerialNumberCheck(sn).checkMX(false)) {
                        throw new FMApplicationException("SerailNumberInvalid");
                    }

                    MXDataRetrieverImpl dataRetrieverImpl = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
                    AOPFactory.getMXProxy(dataRetrieverImpl).resetMXSN(sn, overrideExisting ,memoryVersion);
                    // Set only after resetMXSN returned without an exception.
                    serialNumber = sn;
                    
                    // Disposing ends the event loop in open(), which then returns the saved
                    // serial.
                    selectSH.dispose();
                } catch (FMApplicationException e) {
                    ApplicationExceptionHandler.handle(selectSH, e);
                }
            }
        });
        
        
        
        
    }
    
    /**
     * Read when Save is clicked, so it takes effect if called before then.
     */
    public void overRideExistingSN(boolean overR){
        overrideExisting = overR;
    }

    /**
     * Blocks until the shell is disposed. If it is closed via the title bar, the default serial
     * from the constructor is returned.
     */
    public String open() { 
        // Use the display of the parent shell.
        display = getParent().getDisplay();

        // Create all of the GUI...
        init();

        // Now that all of the GUI is created, display it.
        selectSH.open();

        // Layout the shell once the extra widgets are added.
        selectSH.layout();

        // Run the event loop. This is the workhorse for processing SWT events.
        // The return value of readAndDispatch() denotes if any events were processed
        while (!selectSH.isDisposed()) {
                // Call readAndDispatch() on the display until no more events are on the queue
                if (!display.readAndDispatch())
                        // Suspend the current thread of execution until the next event occurs.
                        display.sleep();
        }
        return serialNumber;
    }
}
