/*
 * Shows one data-log row from a DatabaseTableModel in a modal dialog. createContents reads the row
 * through the model's content provider into a map keyed by upper-cased column name, and fills
 * every label, text field and table cell from lookups in that map. open then runs the SWT event
 * loop until the Close button disposes the shell. Reading logs get a tab folder with a sensor
 * status table and, for two table and log-type pairs, a settings table; any other log type gets a
 * single event line. The two row helpers fill one table row per gas from keys formed as the gas
 * name plus a suffix.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DatalogDetails {
	Logger log = Logger.getLogger("DatalogDetails");
	protected Shell shell;
	protected Shell parent;
	private static final ResourceLocator guiMessageResource = MessageResourceFactory
	.getGUIMessageResource();
	private static final ResourceLocator dialogMessageResource = MessageResourceFactory
	.getDialogMessageResource();
	private static final ResourceLocator databaseMessageResource = MessageResourceFactory
	.getDatabaseMessageResource();
	DatabaseTableModel model;
	/**
	 * One-based row index; createContents passes row-1 to the content provider.
	 */
	int row;
	
	Map<String,String> intName2val;
	
	public DatalogDetails(Shell parent, int style, int row, DatabaseTableModel model) {
		this.parent = parent;
		this.row = row;
		this.model = model;
	}
	
	public DatalogDetails(Shell parent, int row, DatabaseTableModel model) {
		this(parent, SWT.NONE, row, model);
	}

	/**
	 * Blocks the caller until the dialog shell is disposed and always returns null. createContents
	 * must run first because it creates the shell.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.pack();
		shell.layout();
		Display display = parent.getDisplay();
		// Standard SWT modal loop: dispatch pending events, sleep when there are none, and exit
		// once the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}

	protected void createContents() {
		DatabaseContentProvider contentProvider = model.getContentProvider();
		String table = contentProvider.getTableName();
		ArrayList<String> sqlColumnNames = contentProvider.getSqlColumnNames();
		// With row 1, this reads content index 0.
		ArrayList<String> content = contentProvider.getContentAt(row-1);
		HashMap<String,String> intName2val = new HashMap<String,String>();
		// Column names and content values are paired by position, so content needs at least as
		// many entries as sqlColumnNames. Keys are upper-cased with Locale.US, so a lookup such as
		// "logtime".toUpperCase(Locale.US) yields "LOGTIME" whatever case the database uses and
		// whatever the default locale's casing rules are.
		for (int i=0 ; i<sqlColumnNames.size() ; i++){
			intName2val.put(sqlColumnNames.get(i).toUpperCase(Locale.US), content.get(i));
		}
		
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// A missing serial number or log time shows as an empty string through getText.
		shell
				.setText(dialogMessageResource.getMessage("DatalogDetailTitle") + ":" + "    " + 
						getText(intName2val.get("SERIALNUMBER")) + "          " + getText(intName2val.get("LOGTIME")));
		shell.setLayout(new GridLayout());

		Composite buttons = new Composite(shell, SWT.NONE);
		GridData buttonsGD = new GridData(GridData.CENTER, GridData.CENTER, true, false);
		buttons.setLayoutData(buttonsGD);
		buttons.setLayout(new GridLayout());
		
		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell also ends the event loop in open.
				shell.dispose();
			}
		});
		closeButton.setText(dialogMessageResource.getMessage("Close"));
		buttons.pack();
		
		String deviceType = "";
		// Any table other than MXDataLog takes the AQ text. The lastCal and lastBump headers below are
		// chosen from this value.
		if(table.equals("MXDataLog"))
			deviceType = Devices.getText(Devices.MX);
		else
			deviceType = Devices.getText(Devices.AQ);
		
		
		Composite deviceComp = new Composite(shell,  SWT.NONE);
		GridLayout deviceLayout = new GridLayout();
		// Six columns place three label and value pairs on one line: device type, serial number
		// and log time.
		deviceLayout.numColumns = 6;
		deviceComp.setLayout(deviceLayout);
		Label deviceTypeL = new Label(deviceComp,SWT.NONE);
		deviceTypeL.setText(dialogMessageResource.getMessage("DeviceType")+":");
		Text deviceTypeValue = new Text(deviceComp, SWT.BORDER | SWT.READ_ONLY);
		deviceTypeValue.setText(deviceType);	
		
		Label snL = new Label(deviceComp,SWT.NONE);
		snL.setText(databaseMessageResource.getMessage("SerialNumber")+":");
		Text snValue = new Text(deviceComp, SWT.BORDER | SWT.READ_ONLY);
		snValue.setText(getText(intName2val.get("serialnumber".toUpperCase(Locale.US))));	
		
		Label timeL = new Label(deviceComp,SWT.NONE);
		timeL.setText(databaseMessageResource.getMessage("LogTime")+":");
		Text timeValue = new Text(deviceComp, SWT.BORDER | SWT.READ_ONLY);
		timeValue.setText(getText(intName2val.get("logtime".toUpperCase(Locale.US))));
		
		// The tab view is chosen when the stored LOGTYPE text equals the localized
		// ReadingsWithSettings or Readings message, so the comparison is against translated text.
		if(intName2val.get("logtype".toUpperCase(Locale.US)).equals(databaseMessageResource.getMessage("ReadingsWithSettings")) || intName2val.get("logtype".toUpperCase(Locale.US)).equals(databaseMessageResource.getMessage("Readings"))){
			Label sep1 = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
			sep1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
			Composite tabFolderComp = new Composite(shell,SWT.NONE);
			tabFolderComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			CTabFolder tabFolder = new CTabFolder(tabFolderComp, SWT.NONE);
			CTabItem statusTabItem = new CTabItem(tabFolder, SWT.NONE);
			statusTabItem.setText(dialogMessageResource.getMessage("Status"));
			
			Composite statusComposite = new Composite(tabFolder, SWT.NONE);
			GridLayout statusGL = new GridLayout();
			statusGL.numColumns = 2;
			statusComposite.setLayout(statusGL);
			statusTabItem.setControl(statusComposite);
			
			Label unitStatus = new Label(statusComposite, SWT.NONE);
			unitStatus.setText(DBTableMgr.translateColumnName(table,"UnitStatus")+":");
			Text unitStatusValue = new Text(statusComposite, SWT.BORDER | SWT.READ_ONLY);
			unitStatusValue.setText(getText(intName2val.get("UnitStatus".toUpperCase(Locale.US))));	
			
			// The readings table has seven columns: type, status, reading, TWA, STEL, and the
			// calibration and bump columns.
			Table sensorReadingsTable = new Table(statusComposite, SWT.BORDER);
			sensorReadingsTable.setBackground(Display.getCurrent().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			GridData sensorReadingsTableData = new GridData();
			sensorReadingsTableData.horizontalSpan = 2;
			sensorReadingsTable.setLayoutData(sensorReadingsTableData);
			sensorReadingsTable.setHeaderVisible(true);
			
			
			TableColumn gasType = new TableColumn(sensorReadingsTable, SWT.NONE);
			gasType.setText(dialogMessageResource.getMessage("Type"));
			
			TableColumn sensorStatus = new TableColumn(sensorReadingsTable, SWT.NONE);
			sensorStatus.setText(dialogMessageResource.getMessage("Status"));
			
			TableColumn sensorReading = new TableColumn(sensorReadingsTable, SWT.NONE);
			sensorReading.setText(databaseMessageResource.getMessage("Reading"));
			
			TableColumn TWA = new TableColumn(sensorReadingsTable, SWT.NONE);
			TWA.setText(databaseMessageResource.getMessage("TWA"));
			
			TableColumn STEL = new TableColumn(sensorReadingsTable, SWT.NONE);
			STEL.setText(databaseMessageResource.getMessage("STEL"));
			
			TableColumn lastCal = new TableColumn(sensorReadingsTable, SWT.NONE);
			// The header wording depends on the device text, but createSensorReadingRow always
			// fills these cells from the _DaysSinceLastCal and _DaysSinceLastBump keys.
			if(deviceType == Devices.getText(Devices.AQ))
				lastCal.setText(databaseMessageResource.getMessage("DaysSinceCal"));
			else
				lastCal.setText(databaseMessageResource.getMessage("LastCalDate"));
			
			TableColumn lastBump = new TableColumn(sensorReadingsTable, SWT.NONE);
			if(deviceType == Devices.getText(Devices.AQ))
				lastBump.setText(databaseMessageResource.getMessage("DaysSinceBump"));
			else
				lastBump.setText(databaseMessageResource.getMessage("LastBumpDate"));
			
			// One row per gas, in the fixed order H2S, CO, LEL, O2.
			createSensorReadingRow(intName2val, sensorReadingsTable, "H2S");	
			createSensorReadingRow(intName2val, sensorReadingsTable, "CO");
			createSensorReadingRow(intName2val, sensorReadingsTable, "LEL");
			createSensorReadingRow(intName2val, sensorReadingsTable, "O2");	
			
			// The bound of 7 matches the seven columns created above; adding a column needs this
			// bound raised, or the extra column is not packed.
			for (int i = 0; i < 7; i++) {
				sensorReadingsTable.getColumn(i).pack();
			}
			sensorReadingsTable.setSize(sensorReadingsTable.computeSize(SWT.DEFAULT,
					SWT.DEFAULT));
			
			// The Settings tab appears only for AQDataLog rows logged as ReadingsWithSettings or
			// MXDataLog rows logged as Readings. An AQDataLog row logged as Readings shows only
			// the Status tab.
			if((table.equals("AQDataLog") && intName2val.get("logtype".toUpperCase(Locale.US)).equals(databaseMessageResource.getMessage("ReadingsWithSettings"))) || 
					(table.equals("MXDataLog") && intName2val.get("logtype".toUpperCase(Locale.US)).equals(databaseMessageResource.getMessage("Readings")))){
				CTabItem sensorsTabItem = new CTabItem(tabFolder, SWT.NONE);
				sensorsTabItem.setText(dialogMessageResource.getMessage("Settings"));
		
				Composite settingsComposite = new Composite(tabFolder, SWT.NONE);
				settingsComposite.setLayout(new GridLayout());
				sensorsTabItem.setControl(settingsComposite);
				
				// The unit options group uses two columns, so each label sits beside its read-only
				// value.
				Group unitOptionsGroup = new Group(settingsComposite,SWT.NONE);
				GridLayout unitOptionsGroupLO = new GridLayout();
				unitOptionsGroupLO.numColumns=2;
				unitOptionsGroup.setLayout(unitOptionsGroupLO);
				
				Label unitOptionsL = new Label(unitOptionsGroup, SWT.NONE);
				unitOptionsL.setText(DBTableMgr.translateColumnName(table,"UnitOptions") + ":");
				Text unitOptionsT = new Text(unitOptionsGroup, SWT.BORDER | SWT.READ_ONLY);
				unitOptionsT.setText(getText(intName2val.get("UnitOptions".toUpperCase(Locale.US))));
				
				Label logIntervalL = new Label(unitOptionsGroup, SWT.NONE);
				logIntervalL.setText(DBTableMgr.translateColumnName(table,"LogInterval") + ":");
				Text logIntervalT = new Text(unitOptionsGroup, SWT.BORDER | SWT.READ_ONLY);
				logIntervalT .setText(getText(intName2val.get("LogInterval".toUpperCase(Locale.US))));
				
				Label languageL = new Label(unitOptionsGroup, SWT.NONE);
				languageL.setText(DBTableMgr.translateColumnName(table,"Language") + ":");
				Text languageT = new Text(unitOptionsGroup, SWT.BORDER | SWT.READ_ONLY);
				languageT.setText(getText(intName2val.get("Language".toUpperCase(Locale.US))));
				
				Table sensorSettingsTable = new Table(settingsComposite, SWT.BORDER);
				sensorSettingsTable.setBackground(Display.getCurrent().getSystemColor(
						SWT.COLOR_WIDGET_BACKGROUND));
				GridData sensorSettingsTableData = new GridData();
				sensorSettingsTableData.horizontalSpan = 2;
				sensorSettingsTable.setLayoutData(sensorSettingsTableData);
				sensorSettingsTable.setHeaderVisible(true);
								
				
				TableColumn gasSettingType = new TableColumn(sensorSettingsTable, SWT.NONE);
				gasSettingType.setText(dialogMessageResource.getMessage("Type"));
				
				TableColumn sensorSettingOptions = new TableColumn(sensorSettingsTable, SWT.NONE);
				sensorSettingOptions.setText(databaseMessageResource.getMessage("Options"));
				
				TableColumn lowAlarmSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				lowAlarmSetting.setText(dialogMessageResource.getMessage("LowAlarm"));
				
				TableColumn highAlarmSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				highAlarmSetting.setText(dialogMessageResource.getMessage("HighAlarm"));
							
				TableColumn twaAlarmSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				twaAlarmSetting.setText(dialogMessageResource.getMessage("TWAAlarm"));
				
				TableColumn stelAlarmSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				stelAlarmSetting.setText(dialogMessageResource.getMessage("STELAlarm"));
				
				TableColumn twaPeriodSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				twaPeriodSetting.setText(guiMessageResource.getMessage("deviceConf_twa_period"));
					
				TableColumn stelIntervalSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				stelIntervalSetting.setText(guiMessageResource.getMessage("mx_H2S_stelInterval"));
							
				TableColumn calIntervalSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				calIntervalSetting.setText(guiMessageResource.getMessage("mx_H2S_calInterval"));
						
				TableColumn bumpIntervalSetting = new TableColumn(sensorSettingsTable, SWT.NONE);
				bumpIntervalSetting.setText(guiMessageResource.getMessage("mx_H2S_bumpInterval"));
				
				createSensorSettingsRow(intName2val, sensorSettingsTable, "H2S");	
				createSensorSettingsRow(intName2val, sensorSettingsTable, "CO");
				createSensorSettingsRow(intName2val, sensorSettingsTable, "LEL");
				createSensorSettingsRow(intName2val, sensorSettingsTable, "O2");	
				
				// The bound of 10 matches the ten settings columns created above.
				for (int i = 0; i < 10; i++) {
					sensorSettingsTable.getColumn(i).pack();
				}
				sensorSettingsTable.setSize(sensorSettingsTable.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
			
			tabFolder.pack();
			// Makes the Status tab the one shown first.
			tabFolder.setSelection(0);
		}else{
			// Log types other than readings show the log type itself as the label and UNITSTATUS
			// as its value.
			Label sep1 = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
			sep1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			Composite eventComp = new Composite(shell,  SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			eventComp.setLayout(layout);
			Label unitStatus = new Label(eventComp, SWT.NONE);
			unitStatus.setText(getText(intName2val.get("logtype".toUpperCase(Locale.US)))+":");
			Text unitStatusValue = new Text(eventComp, SWT.BORDER | SWT.READ_ONLY);
			unitStatusValue.setText(getText(intName2val.get("UnitStatus".toUpperCase(Locale.US))));	
		}
		shell.layout();
	}
	
	/**
	 * Writes cells 0 to 6 in the same order as the readings headers. Keys are the gas prefix plus
	 * a suffix, upper-cased: "CO" with "_Reading" becomes "CO_READING". Cell 0 shows the gas name
	 * through the database message resource.
	 */
	private void createSensorReadingRow(HashMap<String,String> intName2val, Table sensorReadingsTable, String gasType){
		TableItem item = new TableItem(sensorReadingsTable, SWT.NONE);
		item.setText(0, databaseMessageResource.getMessage(gasType));
		
		item.setText(1, getText(intName2val.get((gasType+"_Status").toUpperCase(Locale.US))));	
		
		item.setText(2, getText(intName2val.get((gasType+"_Reading").toUpperCase(Locale.US))));
		
		item.setText(3, getText(intName2val.get((gasType+"_TWA").toUpperCase(Locale.US))));
		
		item.setText(4, getText(intName2val.get((gasType+"_STEL").toUpperCase(Locale.US))));
		
		item.setText(5, getText(intName2val.get((gasType+"_DaysSinceLastCal").toUpperCase(Locale.US))));
		
		item.setText(6, getText(intName2val.get((gasType+"_DaysSinceLastBump").toUpperCase(Locale.US))));
		
		
	}
	
	/**
	 * Writes cells 0 to 9 in the same order as the settings headers, using the same key scheme:
	 * "LEL" with "_LowAlarm" becomes "LEL_LOWALARM".
	 */
	private void createSensorSettingsRow(HashMap<String,String> intName2val, Table sensorSettingsTable, String gasType){
		TableItem item = new TableItem(sensorSettingsTable, SWT.NONE);
		item.setText(0, databaseMessageResource.getMessage(gasType));
		
		item.setText(1, getText(intName2val.get((gasType+"_Options").toUpperCase(Locale.US))));	
		
		item.setText(2, getText(intName2val.get((gasType+"_LowAlarm").toUpperCase(Locale.US))));
		
		item.setText(3, getText(intName2val.get((gasType+"_HighAlarm").toUpperCase(Locale.US))));
		
		item.setText(4, getText(intName2val.get((gasType+"_TWAAlarm").toUpperCase(Locale.US))));
		
		item.setText(5, getText(intName2val.get((gasType+"_STELAlarm").toUpperCase(Locale.US))));
		
		item.setText(6, getText(intName2val.get((gasType+"_TWAInterval").toUpperCase(Locale.US))));
		
		item.setText(7, getText(intName2val.get((gasType+"_STELInterval").toUpperCase(Locale.US))));
		
		item.setText(8, getText(intName2val.get((gasType+"_CalInterval").toUpperCase(Locale.US))));
		
		item.setText(9, getText(intName2val.get((gasType+"_BumpInterval").toUpperCase(Locale.US))));
	}
	
	/**
	 * SWT's setText rejects null, so a key absent from the map, which yields null, is shown as an
	 * empty string.
	 */
	private String getText(String text){
		String value = "";
		if(text != null) value = text;
		return value;
	}

}
