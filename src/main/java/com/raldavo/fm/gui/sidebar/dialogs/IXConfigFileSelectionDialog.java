/*
 * Lets the user choose where an IX device configuration comes from: a default file for a chosen
 * region, a file on disk, or a connected device. open() builds a modal selector shell, centres it
 * over the parent and runs an event loop until the shell is gone. The OK handler reads the
 * selected radio button and either opens a new IXDirectTabDeviceConfigDialog with the chosen
 * source, or passes that source to the config dialog supplied at construction. The selector closes
 * only once a source has actually been obtained.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceConfigDownloadDialog;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.io.ExportModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.Map;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;


public class IXConfigFileSelectionDialog extends Dialog {
    
    
    
    /**
     * When null, a chosen source opens a new configuration dialog; otherwise the source is loaded
     * into this existing dialog instead.
     */
    private IXDirectTabDeviceConfigDialog configDialog;
    protected Shell parent;
    
    public IXConfigFileSelectionDialog(Shell parent, IXDirectTabDeviceConfigDialog configDialog) {
        super(parent);
        this.parent = parent;
        this.configDialog = configDialog;
    }
    
    public IXConfigFileSelectionDialog(Shell parent) {
        this(parent, null);
    }
    
    private static ResourceLocator dialogMessageResource =
        MessageResourceFactory.getDialogMessageResource();
    ExportModel model;
    Logger log = Logger.getLogger("IXConfigFileSelectionDialog");
    
    protected Shell selectSH;
    protected Display display;
   
    /**
     * Indices into the radio button array built in createSelectorContents.
     */
    static final int SELECT_DEFAULT = 0;
    static final int SELECT_EXISTING = 1;
    static final int SELECT_DEVICE = 2;
    
    
    public Object open() {
        
        createSelectorContents();
        selectSH.open();
        
        //Center the dialog
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = selectSH.getBounds();

        // Offsets by the parent's origin to centre on screen coordinates; for a parent at x=100
        // that is 800 wide and a dialog 300 wide, locationX is (800-300)/2+100 = 350.
        int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
        selectSH.setLocation(new Point(locationX, locationY));
        
        selectSH.layout();
        display = getParent().getDisplay();

        // Keeps this call blocking until OK succeeds or Cancel disposes the shell.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
         
         return null;
    }

    protected void createSelectorContents() {
        selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        selectSH.setLayout(new GridLayout());
        selectSH.setText("Device Configuration Selection");
       
        Composite optionsComposite = new Composite(selectSH, SWT.NONE);
        GridLayout optionsLayout = new GridLayout();
        optionsLayout.numColumns = 2;
        optionsComposite.setLayout(optionsLayout);
        optionsComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        
        // All three radio buttons share optionsComposite, so SWT keeps exactly one of them
        // selected.
        final Button optionsB[] = new Button[3];

        optionsB[SELECT_DEFAULT] = new Button(optionsComposite, SWT.RADIO);
        optionsB[SELECT_DEFAULT].setSelection(true);
        optionsB[SELECT_DEFAULT].setText("From default file");
        
        // Placed right after the default-file button so it fills the second grid column beside it,
        // making the region choice apply to that option.
        final LabeledDropDownWidget createRegionStandardDropDown = new FMGUIFactory().createRegionStandardDropDown(optionsComposite, "");
        
        optionsB[SELECT_EXISTING] = new Button(optionsComposite, SWT.RADIO);
        optionsB[SELECT_EXISTING].setText("From existing file");
        optionsB[SELECT_EXISTING].setSelection(false);
        GridData existingFileData = new GridData();
        existingFileData.horizontalSpan = 2;
        // Spanning both columns puts each remaining radio button on its own row below the region
        // drop-down.
        optionsB[SELECT_EXISTING].setLayoutData(existingFileData);

        optionsB[SELECT_DEVICE] = new Button(optionsComposite, SWT.RADIO);
        optionsB[SELECT_DEVICE].setText("From connected device");
        optionsB[SELECT_DEVICE].setSelection(false);
        GridData deviceData = new GridData();
        deviceData.horizontalSpan = 2;
        optionsB[SELECT_DEVICE].setLayoutData(deviceData);

        Composite composite = new Composite(selectSH, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        Button okB = new Button(composite, SWT.PUSH);
        okB.setText(dialogMessageResource.getMessage("OK"));
        Button cancelB = new Button(composite, SWT.PUSH);
        cancelB.setText(dialogMessageResource.getMessage("Cancel"));    

        okB.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                try {
                    if (optionsB[SELECT_DEFAULT].getSelection()) {
                        // The index is read before close() because closing the shell disposes its
                        // child widgets, including the drop-down.
                        int selectionIndex = createRegionStandardDropDown.getSelectionIndex();
                        selectSH.close();
                        
                        if(configDialog == null) {
                            new IXDirectTabDeviceConfigDialog(parent, selectionIndex).open();
                        } else {
                            configDialog.setValueByRegion(selectionIndex);
                        }
                    } else if (optionsB[SELECT_EXISTING].getSelection()) {
                        // The file dialog is parented on the selector shell, so the selector must
                        // still be open at this point.
                        FileDialog fd = new FileDialog(selectSH,
                            SWT.OPEN);
                        fd.setText(dialogMessageResource.getMessage(
                            "DirectDeviceConfig.load_from_file_title"));
                        fd.setFilterExtensions(new String[] { "*" });
                        String fileName = fd.open();
                        // A cancelled file dialog returns null, in which case the selector stays
                        // open for another choice.
                        if (fileName!=null && fileName.length()>0) {
                            selectSH.close();
                            if(configDialog == null) {
                                new IXDirectTabDeviceConfigDialog(parent, fileName).open();
                            } else {
                                configDialog.loadFromFile(fileName);
                            }
                        }
                    } else if (optionsB[SELECT_DEVICE].getSelection()) {
                        // A null result, such as when the download does not complete, leaves the
                        // selector open; otherwise the result is used as the configuration map.
                        Object results = new IXDeviceConfigDownloadDialog(selectSH, false, false).open();
                        if(results != null) {
                            selectSH.close();
                            if(configDialog == null) {
                                new IXDirectTabDeviceConfigDialog(parent, (Map) results).open();
                            } else {
                                configDialog.loadFromMap((Map) results);
                            }
                        }
                    }
                } catch (FMApplicationException ex) {
                    // Application errors from any of the three branches are reported against the
                    // parent shell, and the selector stays open if the error came before its
                    // close() call.
                    ApplicationExceptionHandler.handle(parent, ex);
                }
            }
        });
        cancelB.addSelectionListener(
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    selectSH.dispose();
                }
            });

            selectSH.pack();
            // Keeps the shell at least 220 pixels wide; a packed width of 180 becomes 220, while
            // 260 is kept.
            selectSH.setSize(Math.max(220, selectSH.getSize().x), selectSH.getSize().y);
    }

}
