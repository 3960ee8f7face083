/*
 * Shows one event row's details as read-only labels and lets the user edit and save its notes. The
 * caller passes the row as a column-name-to-value map plus its table name. open() builds the
 * widgets, centers the shell over its parent and runs a local event loop until the shell is
 * disposed. Save writes the notes through SystemDao using the row's key columns, stores them back
 * into the caller's map and closes the dialog.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.SystemDao;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that shows an event's details and lets the user edit its notes.
 */

public class UserNotesDialog {
	Logger log = Logger.getLogger("DatalogDetails");
	protected Shell shell;
	protected Shell parent;
	
	private static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	
	/**
	 * The caller's row; Save updates its notes entry in place, so the caller sees the new text
	 * after open() returns.
	 */
	Map<String,String> nameValueMap;
	/**
	 * Read by the Save handler, so it must exist before Save can be pressed.
	 */
	Text userNotes;
	/**
	 * Chooses which column names are shown and saved; createContents() recognizes only
	 * "Connex1Events", while Save also handles "IXGasAlarmLog,IXSessionLog".
	 */
	String tableName;
	
	/**
	 * @param parent
	 * @param nameValueMap - Column values of the selected row.
	 * @param tableName - Table the row belongs to.
	 */
	public  UserNotesDialog (Shell parent,Map<String,String> nameValueMap,String tableName) {
		this.parent = parent;
		this.nameValueMap = nameValueMap;
		this.tableName = tableName;
	}
	/**
	 *	Open the dialog centered over its parent
	 * @return
	 */
	public Object open() {
		createContents();
		shell.open();
		/* Centers it over the parent */
		Rectangle parentSize = shell.getParent().getBounds();
		Rectangle mySize = shell.getBounds();
	
		int locationX, locationY;
		// Offsets the dialog by half the spare space: a parent at x = 100 and 800 wide, with a
		// 360-wide dialog, gives (800 - 360) / 2 + 100 = 320.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
	
		shell.setLocation(new Point(locationX, locationY));
		shell.layout();
		Display display = parent.getDisplay();
		// Running the event loop here makes open() return only after the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}
	/**
	 *	Builds the dialog contents
	 */
	protected void createContents() {
		
		String sn = "";
		String testType = "";
		String sensorType = "";
		String startTime ="";
		String Peakreading = "";
		String Units = "";
		String duration = "";
		String userNotesData = "";
		
		// Only this table's rows are read into the labels; for any other table every label keeps
		// its empty initial text, so the title is just "User Notes: ".
		if(tableName.equals("Connex1Events")){
			
			sn =  nameValueMap.get("SERIALNUMBER");
			testType = nameValueMap.get("EVENT");
			sensorType = nameValueMap.get("SENSORTYPE");
			startTime = nameValueMap.get("STARTTIME");
			Peakreading = nameValueMap.get("SENSORPEAK");
			Units = nameValueMap.get("MEASUREMENTUNIT");
			duration = nameValueMap.get("DURATION");
			
			userNotesData = nameValueMap.get("USERNOTES");
			
			
		}
		shell = new Shell( parent, SWT.DIALOG_TRIM);
		shell.setText( "User Notes: " + sn );
		shell.setLayout( new GridLayout() );
		shell.setSize( 360, 210 );
		GridData shellGD = new GridData(400,768,true,false);
		/* Components Data */
		Composite dataComposite = new Composite(shell, SWT.NONE);
		dataComposite.setSize(100, 100);
		GridLayout dataLayout = new GridLayout();
		dataLayout.numColumns = 2;
		dataComposite.setLayout( dataLayout );
		dataComposite.setLayoutData(shellGD);
		
		Label SensorText = new Label( dataComposite, SWT.NONE);
		SensorText.setText( "Sensor Type: ");
		Label SensorData = new Label( dataComposite, SWT.NONE);
		SensorData.setText( sensorType );
		
		Label testTypeText = new Label( dataComposite, SWT.NONE);
		testTypeText.setText( "Event Type: ");
		Label TestTypeData = new Label( dataComposite, SWT.NONE);
		TestTypeData.setSize(200,100);
		TestTypeData.setText(testType);
		
		Label PeakReadingText = new Label( dataComposite, SWT.NONE);
		PeakReadingText.setText( "Peak Reading: ");
		Label PeakReadingData = new Label( dataComposite, SWT.NONE);
		PeakReadingData.setSize(100,100);
		PeakReadingData.setText(Peakreading +" "+Units);

		Label StartTimeText = new Label( dataComposite, SWT.NONE);
		StartTimeText.setText( "Event Start Time: ");
		Label StartTimeData = new Label( dataComposite, SWT.NONE);
		StartTimeData.setSize(200,100);
		StartTimeData.setText(startTime);
		
		Label DurationText = new Label( dataComposite, SWT.NONE);
		DurationText.setText( "Duration: ");
		Label DurationData = new Label( dataComposite, SWT.NONE);
		DurationData.setSize(200,100);
		DurationData.setText(duration +" Seconds");

		Label UserNotesText = new Label( dataComposite, SWT.NONE);
		UserNotesText.setText( "User Notes: ");
		
		userNotes = new Text( dataComposite,SWT.NONE);
		userNotes.setLayoutData(new GridData(200,SWT.DEFAULT));
		// Notes longer than 150 characters cannot be entered.
		userNotes.setTextLimit(150);
	
		userNotes.setText(userNotesData);
		
		/* Buttons */
		Composite buttons = new Composite( shell, SWT.NONE );
		
		GridData okButtonGridData = new GridData(2, 768, true, false);
		buttons.setLayoutData(okButtonGridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		buttons.setLayout(gridLayout);
		Button saveButton = new Button( buttons, SWT.NONE );
		saveButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				String newNotes;
				SystemDao dao  = new SystemDao(null);
				newNotes = userNotes.getText();
				String snKey = "";
				String startTimeKey = "";
				String userNotesKey = ""; 
				String sensorTypeKey = "";
				String AlarmTypeDurationKey = "";
				
				// Key column names depend on the table; any other table name leaves every key at
				// its empty initial value.
				if(tableName.equals("Connex1Events")){
					
					snKey = "SERIALNUMBER";
					startTimeKey = "STARTTIME";
					userNotesKey = "USERNOTES";
					sensorTypeKey = "SENSORTYPE";
					AlarmTypeDurationKey = "DURATION";
					
				}else if(tableName.equals("IXGasAlarmLog,IXSessionLog")){
					snKey = "IXGASALARMLOG.SERIALNUMBER";
					startTimeKey = "IXGASALARMLOG.STARTTIME";
					userNotesKey = "IXGASALARMLOG.UserNotes";
					sensorTypeKey = "IXGASALARMLOG.GASTYPE";
					AlarmTypeDurationKey = "IXGASALARMLOG.ALARMTYPE";
				}
				// Serial number and start time identify the row; sensor or gas type and duration
				// or alarm type are passed as well.
				dao.setUserNotesForUniqueKey((nameValueMap.get(snKey)), nameValueMap.get(startTimeKey), newNotes,tableName,nameValueMap.get(sensorTypeKey),nameValueMap.get(AlarmTypeDurationKey));
				// Keeps the caller's map in step with what was just saved.
				nameValueMap.put(userNotesKey, newNotes);
				// Disposing ends the event loop in open().
				shell.dispose();
			}
		});
		saveButton.setText( dialogMessageResource.getMessage( "Save" ) );

		// Empty placeholder in the middle column of the three-column grid, keeping Save and Cancel
		// apart.
		new Label(buttons, SWT.NONE);
		
		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				// Closes without calling the DAO or changing the map.
				shell.dispose(); 
			}
		});
		closeButton.setText( dialogMessageResource.getMessage( "Cancel" ) );
	}
	
}
