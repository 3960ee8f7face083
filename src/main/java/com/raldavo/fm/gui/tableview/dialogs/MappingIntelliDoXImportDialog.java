/*
 * Lets the user map numbered CSV columns onto six dock fields, choose a starting row, preview the
 * file and import docks from it. createContents builds the shell and its combos. open centres the
 * shell, runs the event loop until the shell is disposed and returns doRefresh. The import button
 * runs importDocksByIpAndLocation, which reads rows through getRowNumber, getMappingNumber and
 * getValueFromMappingNumber. It asks the IP addresses it found for live dock data through a
 * WaitDialog, merges that data over the CSV values and passes the docks that have a serial number
 * to a confirmation dialog, whose result becomes doRefresh.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.io.CSVFileViewer;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpQueryDockInfoForHostsService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MappingIntelliDoXImportDialog extends Dialog {

    public static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
   
    static final int numDefinables = 4;

    /**
     * Table whose column definitions supply the labels of the mapping rows.
     */
    private static final String TABLE = "NGDocks";

    Logger log = Logger.getLogger("MappingIntelliDoXImportDialog");

    protected Shell selectSH;

    /**
     * Column names of that table, or null when they could not be read; indices 0, 2, 4, 6, 8 and
     * 10 are used, so at least eleven names are needed.
     */
    private String[] columns;

    private Combo ipAddress;

    private Combo locationMapping;

    /**
     * Editable, unlike the mapping combos, so its text can be any string and is parsed by
     * getRowNumber.
     */
    private Combo rowNumberCombo;
    
    private Combo serialNumberMapping;
    
	private Combo dockTypeMapping;
	
	private Combo ipModeMapping;
	
	private Combo macAddressMapping;
	
	/**
	 * Path of the CSV file; it is opened again for each preview and each import.
	 */
	private String fileName;
	
	protected Display display;
	
	/**
	 * False unless an import's confirmation dialog returned true; this is what open returns.
	 */
	private boolean doRefresh;

    public MappingIntelliDoXImportDialog(Shell parent, int style, String fileName) {
        super(parent, style);
        this.fileName = fileName;
    }

    /**
     * Adds one label and combo pair to the two-column grid and returns the combo, which offers a
     * blank entry and the column numbers 1 to 20; getMappingNumber later turns the chosen text
     * into a 1-based CSV column.
     */
    private Combo addMappingEntry(Composite composite, String fm2Field) {

        // Make some room left of the widget stack so that
        // the user will be able to distinguish which
        // widget is selected.

        Label label = new Label(composite, SWT.NONE);
        label.setText(fm2Field);
        GridData labelGD = new GridData();
        labelGD.horizontalIndent = 10;
        label.setLayoutData(labelGD);

        Combo combo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);

        // Put the combo in the cell. This will allow the
        // label to not shift when the widget is selected.
        GridData comboGD = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        combo.setLayoutData(comboGD);

        // By enabling a blank line between the combo
        // list entries we make it look like the user gets
        // a choice not to chose any CSV columns.

        combo.add("");
        // Column numbers are 1-based, so "1" picks the first CSV value, and because the combo is
        // read-only no number above 20 can be chosen.
        for(int i=1;i<=20;i++) {
        	combo.add(String.valueOf(i));
        }

        return combo;
    }

    /**
     * Builds the modal shell with the mapping group, the starting-row picker and the buttons; it
     * must run before any handler, because the handlers read the combos it creates.
     */
    protected void createContents() {

        selectSH = new Shell(getParent().getShell(), SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
        selectSH.setLayout(new GridLayout());
        selectSH.setText(dialogMessageResource.getMessage("ColumnMappingForIntelliDoX"));

        // Use a group because it will sort out the label and centering
        // of the entire group.
        Group composite = new Group(selectSH, SWT.NONE);
        GridData gd_composite = new GridData(GridData.CENTER, GridData.BEGINNING, true, true);
        composite.setLayoutData(gd_composite);

        GridLayout comp_gridLayout = new GridLayout();
        comp_gridLayout.marginTop = 5;
        comp_gridLayout.marginWidth = 3;
        comp_gridLayout.numColumns = 2;
        composite.setLayout(comp_gridLayout);

        Label fm2Label = new Label(composite, SWT.NONE);
        fm2Label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        fm2Label.setAlignment(SWT.CENTER);
        fm2Label.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
        fm2Label.setText(dialogMessageResource.getMessage("IntelliDoXFields"));

        Label csvLabel = new Label(composite, SWT.NONE);
        csvLabel.setAlignment(SWT.CENTER);
        GridData gd_csvLabel = new GridData(GridData.CENTER, GridData.BEGINNING, false, false);
        csvLabel.setLayoutData(gd_csvLabel);
        csvLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
        csvLabel.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.CSVLabel"));

        // On IOException columns stays null, which leaves the mapping group empty and the import
        // button disabled.
        try {
            columns = DBTableMgr.getTableColumnDefinitions(TABLE);
        } catch(IOException e) {
            log.warn("Unable to find table:" + TABLE, e);
        }

        if(columns != null) {

		    // Rows appear in the order of these calls; each combo is tied to its dock field by the
		    // variable that holds it, while its label comes from the column at the given index.
		    ipAddress = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[6])+":");
            locationMapping = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[2])+":");
            serialNumberMapping = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[0])+":");
            dockTypeMapping = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[4])+":");
            ipModeMapping = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[8])+":");
            macAddressMapping = addMappingEntry(composite, DBTableMgr.translateColumnName(TABLE, columns[10])+":");

        }

        Composite startingRow = new Composite(selectSH, SWT.NONE);
        GridLayout sRLayout = new GridLayout();
        sRLayout.numColumns = 2;
        sRLayout.marginWidth = 3;
        startingRow.setLayout(sRLayout);

        Label startingRowLabel = new Label(startingRow, SWT.NONE);
        GridData gridData = new GridData();
        gridData.horizontalIndent = 10;
        startingRowLabel.setLayoutData(gridData);
        startingRowLabel.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.startingRow"));

        rowNumberCombo = new Combo(startingRow, SWT.BORDER);

        // Offers starting rows 1 to 10, and other numbers can be typed in.
        for(int i=1;i<=10;i++) {
        	rowNumberCombo.add(String.valueOf(i));

        }
        // Preselects 1, so by default importing starts at the first line.
        rowNumberCombo.select(0);

        Composite buttons = new Composite(selectSH, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        buttons.setLayout(gridLayout);

        Button viewCSVButton = new Button(buttons, SWT.NONE);
        viewCSVButton.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.viewCSVFile"));
        viewCSVButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent arg0) {
                viewCSVFile();
            }
        });
        Composite importButtons = new Composite(buttons, SWT.NONE);
        GridLayout importButtonsGD = new GridLayout();
        importButtonsGD.numColumns = 2;
        importButtons.setLayout(importButtonsGD);
        importButtons.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

        Button importButton = new Button(importButtons, SWT.NONE);
        importButton.setText(dialogMessageResource.getMessage("VerifyImport"));
        // Without column definitions the mapping combos are never created, and
        // importDocksByIpAndLocation reads them, so import is only enabled once the columns have
        // been read.
        importButton.setEnabled(columns != null);
        importButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent arg0) {
				try {
					// An IOException from reading or closing the CSV is only logged, and the
					// dialog stays open.
					importDocksByIpAndLocation();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
            }
        });

        Button cancelButton = new Button(importButtons, SWT.NONE);
        GridData gridData_2 = new GridData();
        gridData_2.horizontalIndent = 5;
        cancelButton.setLayoutData(gridData_2);
        cancelButton.setText(dialogMessageResource.getMessage("Cancel"));

        selectSH.pack();

        cancelButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent arg0) {
                // Disposing the shell ends the loop in open, which then returns doRefresh.
                selectSH.dispose();
            }
        });

    }

    /**
     * Opens a preview of the CSV from the chosen row unless one is already open; the row number is
     * read before the file is opened, so an invalid entry is reported without touching the file,
     * while a missing file is only logged.
     */
    private void viewCSVFile() {

        try {

            if(!CSVFileViewerDialog.isOpen()) {

                Reader reader = null;

                Integer rowNumber = getRowNumber();

                reader = new FileReader(fileName);

                int rowNumberInt = rowNumber.intValue();
                CSVFileViewer viewer = new CSVFileViewer(reader, rowNumberInt);
                new CSVFileViewerDialog(selectSH, SWT.NONE, viewer.extractDataModel(), fileName, rowNumberInt).open();
            }
        } catch(FMApplicationException e1) {
            ApplicationExceptionHandler.handle(selectSH, e1);
            log.warn(e1);
        } catch(FileNotFoundException e) {
            log.error("file with the name:" + fileName + "can not be found");
        }

    }
    
    /**
     * Reads the CSV from the starting row into one IntellidoX per line and collects the non-empty
     * IP addresses. It queries those hosts for live dock data and overwrites the CSV values
     * wherever an IP answered. The docks that end up with a serial number go to the confirmation
     * dialog. A bad starting row raises FMApplicationException, which is shown to the user.
     */
    private void importDocksByIpAndLocation() throws IOException {
    	
		try {
			// A blank mapping parses to 0, which makes getValueFromMappingNumber return an empty
			// string for that field in every row.
			int ipMappingNumber = getMappingNumber(ipAddress.getText());
			int locationMappingNumber = getMappingNumber(locationMapping.getText());
			int serialNumberMappingNumber = getMappingNumber(serialNumberMapping.getText());
			int dockTypeMappingNumber = getMappingNumber(dockTypeMapping.getText());
			int ipModeMappingNumber = getMappingNumber(ipModeMapping.getText());
			int macAddressMappingNumber = getMappingNumber(macAddressMapping.getText());
							
			ArrayList<String> ipList = new ArrayList<String>();
	        
	        ArrayList<IntellidoX> csvDockList = new ArrayList<IntellidoX>();

	        String[] values;

	        Integer rowNumber = getRowNumber();

	        Reader reader = null;

	        // A missing file is reported in a message box, and the import stops before any query,
	        // leaving doRefresh unchanged.
	        try {
				reader = new FileReader(fileName);
			} catch (FileNotFoundException e) {
				log.error("file with the name:" + fileName + "can not be found");
				MessageBox messageBox = new MessageBox(selectSH, SWT.ICON_ERROR | SWT.OK);
				messageBox.setText(dialogMessageResource.getMessage("MessageBox.FileNotFoundTitle"));
				messageBox.setMessage(dialogMessageResource.getMessage("MessageBox.FileNotFound"));
				messageBox.open();
				return;
			}

	        int lineNumber = 0;

	        CSVReader csvReader = new CSVReader(reader);
	        try {
	        while ((values = csvReader.readNext()) != null) {
                lineNumber++;

                // Line numbers count from 1, so a starting row of 2 skips one header line.
                if(lineNumber >= rowNumber) {
                	String ip = getValueFromMappingNumber(values, ipMappingNumber);
                	String location = getValueFromMappingNumber(values, locationMappingNumber);
                	
                	String serialNumber = getValueFromMappingNumber(values, serialNumberMappingNumber);
                	String dockType = getValueFromMappingNumber(values, dockTypeMappingNumber);
                	String ipMode = getValueFromMappingNumber(values, ipModeMappingNumber);
                	String macAddress = getValueFromMappingNumber(values, macAddressMappingNumber);
                	ArrayList<String> allintellidoxdevicesname = new ArrayList<String>();
                    // The dock type must equal the display text of one of
                    // Devices.allIntellidoXDevices; any other text, such as a misspelt type,
                    // becomes "" and can later be filled from the live dock.
                    for(int i=0; i < Devices.allIntellidoXDevices.length; i++) {
                    	allintellidoxdevicesname.add(Devices.getText(Devices.allIntellidoXDevices[i]));
                    }
                    
                    if(!allintellidoxdevicesname.contains(dockType)) {
                    	dockType = "";
                    }
                	
                	// Only rows with an IP are queried, but rows without one are still kept in
                	// csvDockList.
                	if (ip.length() > 0) {
                		ipList.add(ip);
                	}
                	csvDockList.add(new IntellidoX(serialNumber, ip, location, macAddress, dockType, "", ipMode, "", ""));
                    
                }
                                
                // Prevent extremely large files
                if(lineNumber > 20000)
                    break;
	        }
	        } finally {
	            // Closing in finally releases the file even when readNext throws, and that
	            // IOException still reaches the import button's handler.
	            csvReader.close();
	        }
	        
            // The WaitDialog runs the host query over every collected IP, and its result is used
            // as a map from IP address to the dock found there; a null result is treated as no
            // dock answering.
            WaitDialog waitDialog = new WaitDialog(selectSH,
            							new IntellidoXHttpQueryDockInfoForHostsService(ipList.toArray(new String[0])),
            						"Retrieving IntellidoXs information");
            @SuppressWarnings("unchecked")
			Map<String, IntellidoX> connectedDocks = (Map<String, IntellidoX>)(waitDialog.open()); 
            
	        ArrayList<IntellidoX> arrayList = new ArrayList<IntellidoX>();	        
			for (IntellidoX intellidoX : csvDockList) {
				String connectedIpAddress = intellidoX.getIpAddress();
                // Where the IP answered, the live IP mode, serial number, MAC address, type and
                // firmware version replace the CSV values, and the location from the CSV is kept.
                if(connectedDocks != null && connectedDocks.keySet().contains(connectedIpAddress)){
                	IntellidoX connectedDock = connectedDocks.get(connectedIpAddress);
                	
                	intellidoX.setIpMode(connectedDock.getIpMode());
                	intellidoX.setSerialNumber(connectedDock.getSerialNumber());
                	intellidoX.setMacAddress(connectedDock.getMacAddress());
                	intellidoX.setType(connectedDock.getType());
                	intellidoX.setFirmwareVersion(connectedDock.getFirmwareVersion());
                }
                
                String serialNumber = intellidoX.getSerialNumber();
                
                // A CSV row without a serial number reaches confirmation only if its IP answered
                // and supplied one.
                if(serialNumber.length() > 0){
                	arrayList.add(intellidoX);
                }
                
			}
			
			// The confirmation dialog's Boolean result becomes the value that open returns, and
			// this dialog itself stays open.
			doRefresh = (Boolean)(new ImportIntellidoxConfirmationDialog(selectSH, SWT.APPLICATION_MODAL, arrayList).open()); 

	         
		} catch (FMApplicationException e) {
            ApplicationExceptionHandler.handle(selectSH, e);
            log.warn(e);

		}
    }
    
    /**
     * Reads the starting row from the combo: blank text gives 1, integer text is returned as
     * parsed, and non-numeric text such as "abc" raises FMApplicationException with the
     * PositiveIntegerRowNumber key.
     */
    private Integer getRowNumber() throws FMApplicationException {
        Integer rowNumber = null;
        try {
	        String rowNumberText = rowNumberCombo.getText().trim();
	        if(rowNumberText.length() == 0) {
	            rowNumber = 1;
	        } else {
		    	rowNumber = Integer.valueOf(rowNumberText);
	        }
        } catch (NumberFormatException e) {
        	throw new FMApplicationException("PositiveIntegerRowNumber");
        }
        
        return rowNumber;
    }
    
    /**
     * Maps a 1-based column number to the trimmed value in the row, so 3 returns array[2]; a
     * number of 0 or past the end of the row throws inside the try, is logged and yields an empty
     * string.
     */
    private String getValueFromMappingNumber(String[] array, int mappingNumber) {
    	String value = "";
        try {
        	value = array[mappingNumber-1].trim();
        } catch (Exception e) {
        	log.error("Error: ", e);
        }
        return value;
    }
      
    /**
     * Parses the combo text into a column number and returns 0, after logging, for blank or
     * non-numeric text.
     */
    private int getMappingNumber(String mappingNumberText) {
    	int value = 0;
        try {
        	value = Integer.valueOf(mappingNumberText.trim());
        } catch (Exception e) {
        	log.error("Error: ", e);
        }
        return value;
    }
    
    public Object open() {

        createContents();
        
        // Centring example: a parent at x=100 with width 800 and a dialog of width 300 gives x =
        // (800-300)/2 + 100 = 350; y is worked out the same way.
        Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
	
		int locationX, locationY;
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
	
		selectSH.setLocation(new Point(locationX, locationY));
		
        selectSH.layout();
        selectSH.open();
        display = getParent().getDisplay();

        // The dialog is synchronous: the event loop blocks
        // until the shell is disposed.

        while(!selectSH.isDisposed()) {
            // Sleeps when no event is waiting, so this blocking loop does not spin while the
            // dialog is open.
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return doRefresh;
    }

}
