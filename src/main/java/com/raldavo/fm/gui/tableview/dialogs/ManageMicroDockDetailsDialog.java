package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.swtdesigner.SWTResourceManager;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Details dialog for one MicroDocks row: serial number, location and one device type per module
 * slot. In EDIT mode the fields are filled from an existing table row.
 */
public class ManageMicroDockDetailsDialog extends EditableDetailsDialog {

	Text snT;
	Text locationT;
	Combo[] types;

	// number of values: serial number, location and one per module
	static final int numCols = 12;


	// message shown when a required field is missing
	static final String missingFieldText = dialogMessageResource.getMessage("MicroDockDetailMissingField");
	static final String PRESENT = dialogMessageResource.getMessage("Yes");
	static final String NOT_PRESENT = "";
	static final String titleStartText = dialogMessageResource.getMessage("MDDetails");
	static final String newText =  dialogMessageResource.getMessage("New");
	static final String[] moduleTitles = {dialogMessageResource.getMessage("Module"),dialogMessageResource.getMessage("Type")};
	
	/**
	 * numCols must stay equal to 2 + numModules, for the serial number, the location and one value
	 * per module (2 + 10 = 12).
	 */
	static final int numModules = 10;


	// the column that has the serial number of the instrument
	static final int COL_SN = 0;
	static final int COL_LOC = 1;
	/**
	 * Module n is read from column COL_MOD_START + n - 1, so module 1 is column 2 and module 10 is
	 * column 11.
	 */
	static final int COL_MOD_START = 2;

	public ManageMicroDockDetailsDialog (Shell parent, int style, int row, DatabaseTableModel model )
	{
		super(parent,style,row,model);
		log = Logger.getLogger("ManageMicroDockDetailsDialog");
		table = "MicroDocks";
		numGridRows = 2; // a label and a text field on each row
		width = 300;
		height = 430;
		titleText = titleStartText;
		missingFieldMsg = missingFieldText;
		// "New" is shown for a new row and is replaced by the row's serial number in EDIT mode.
		serialNo = newText;
		if (mode == EDIT)
			serialNo = (String)model.getContentAt(COL_SN, row);	
	}

	@Override
	protected void createSpecificContents ()
	{
		// create label and text widget for the SN
		Label snL = new Label(shell, SWT.NONE);
		snL.setText(DBTableMgr.translateColumnName(table,columns[COL_SN])+":");
		snT = new Text(shell,SWT.BORDER );
		snT.setTextLimit(14);
		if (mode == NEW)
			snT.setFocus();
		else
		{
			snT.setText(serialNo);
			// The serial number of an existing row cannot be changed in this dialog.
			snT.setEditable(false);
		}
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		snT.setLayoutData(gd);
	
		
		// End of defining the Serial Number fields

		// Creating all the UI components and finally laying out the textual labels and buttons in 
		// sequential cells from left to right 

		// defining location
		Label locationL = new Label(shell, SWT.NONE);
		locationL.setText(DBTableMgr.translateColumnName(table,columns[COL_LOC])+":");
		locationT = new Text(shell,SWT.BORDER );
		if (mode == NEW)
			locationT.setText("");
		else
		{
			locationT.setText((String)model.getContentAt(COL_LOC, row));
			locationT.setFocus();
		}

		gd = new GridData(GridData.FILL_HORIZONTAL);
		locationT.setLayoutData(gd);
		// end of defining location

		// All the devices elements that can be placed on the MicroDock
		int[] deviceIDs = Devices.allDevicesOnMicorDock;
		// Item 0 is an empty string for an empty slot, followed by the names of the devices
		// allowed on a MicroDock.
		String[] comboItems = new String[deviceIDs.length+1];
		comboItems[0] = "";
		for(int i=1; i<comboItems.length; i++)
		{
			comboItems[i] = Devices.getText(deviceIDs[i-1]);
		}

		// line to separate the options
		Label seperator2 = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData( GridData.FILL_HORIZONTAL ); 
		gd.horizontalSpan = 2;
		seperator2.setLayoutData( gd );

		for(String moduleTitle:moduleTitles)
		{
			Label title = new Label(shell, SWT.NONE);
			title.setText(moduleTitle);
			title.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
		}
		
		// fill the module list
		
		types = new Combo[numModules+1];
		// types has numModules + 1 entries with index 0 unused, so indices match the module
		// numbers 1 to 10.
		for(Integer idx = 1; idx <= numModules; idx++)
		{
			Label module = new Label(shell, SWT.NONE);
			module.setText(dialogMessageResource.getMessage("Module")+ " " + idx.toString());
			types[idx] = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY );
			types[idx].setItems(comboItems);
			// Showing every item means the whole device list opens without scrolling.
			types[idx].setVisibleItemCount(comboItems.length);
			
			if (mode == EDIT)	// a row exists
			{
				
					types[idx].setText((String)model.getContentAt(COL_MOD_START+idx-1, row));
				
			}
			
		}
	}
	
	// collect the values from the widgets; null if no serial number was entered
	@Override
	String[] getNewValues()
	{
		String[] values = new String[numCols];
		int valIdx = 0;

		// serialNo
		values[valIdx++] = snT.getText(); // serial number
		serialNo = values[0];
		// An empty serial number returns null before any other field is read, so callers must
		// handle null.
		if (serialNo.equals(""))
			return null;
		
		values[valIdx++] = locationT.getText(); // location

		// The order must match the table columns: serial number, location, then modules 1 to 10.
		for(Integer idx = 1; idx <= numModules; idx++)
		{
			values[valIdx++] = types[idx].getText(); 
		}

		for(Integer idx = 0; idx < numCols; idx++ )
		{
			log.debug(idx.toString() + ":" + values[idx]);
		}
		
		return values;
	}
	
	// update the MicroDock location in the result tables
	// return true if updated ok
		@Override
		protected boolean updateOtherTables(String serialNo)
		{				
			String newMDLocation = locationT.getText();
			// Writes the location from the text field to the result tables for this MicroDock
			// serial number.
			DeviceUserDao.getInstance().updateResultTableForMircoDock(serialNo,newMDLocation);
			
			return true;		
		}
	
	/**
	 * Deletes the MicroDocks entry whose serial number is in column 0 of the given row.
	 */
	public static void deleteRow( int row, DatabaseTableModel model )
	throws SQLException
{
	String sn;
	Database db;

	sn = (String)model.getContentAt(COL_SN,row);
	db = Database.getInstance();
	String tableName="MicroDocks";
	deleteSN(db,tableName,sn);
}
	
	@Override
	boolean updateSN()
	{			
	    String[] values = getNewValues();
	    return DeviceUserDao.getInstance().updateDockSN(values);
	}


}
