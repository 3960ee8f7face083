/*
 * Builds an SWT page that pulls logs from networked docks or imports log files from disk, and
 * shows the import schedule and the result of the latest scheduled import. The constructor lays
 * out a dock selector, a log-type checklist, month pickers with a preset period combo, and the
 * schedule and history controls. importLogs turns each selected dock into a group of processes: an
 * HTTP download followed by updaters that depend on the dock type. It runs every group in one
 * progress dialog. importDirectory walks a folder, sorts files by extension through
 * searchForValidFiles, and passes them to importLogsFromFiles, which runs one group of file-based
 * updaters. The label methods use the shared widgets scheduleLabel, historyLabel and scheduleComp,
 * so the constructor must build those widgets before the labels are refreshed.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.BRIntelliDoXEventUpdater;
import com.raldavo.fm.device.BWClipIntelliDoXEventUpdater;
import com.raldavo.fm.device.BroncoDatalogUpdater;
import com.raldavo.fm.device.Connex1IntellidoXDatalogUpdater;
import com.raldavo.fm.device.Connex1IntellidoXEventUpdater;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.IDOXTestResultsUpdater;
import com.raldavo.fm.device.IntellidoXDatalogUpdater;
import com.raldavo.fm.device.MXIntelliDoXEventUpdater;
import com.raldavo.fm.device.MXIntellidoXDatalogUpdater;
import com.raldavo.fm.device.MicroclipIntelliDoXEventUpdater;
import com.raldavo.fm.device.MicroclipIntellidoXDatalogUpdater;
import com.raldavo.fm.device.QuattroIntellidoXDatalogUpdater;
import com.raldavo.fm.device.WVRIntelliDoXEventUpdater;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.microdockimport.IntellidoXImportScheduleDialog;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.gui.widgets.IntelliDoXLogsSelectionWidget;
import com.raldavo.fm.gui.widgets.IntellidoXSelector;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.GetConnectedIntellidoxProcess;
import com.raldavo.fm.ngfm.service.HttpFileDownloadService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.IntellidoXImportSchedule;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IntellidoXImportPage {
	private Composite composite;
	private IntellidoXSelector ngfmDockSelector;
	
	/**
	 * Log-type codes. importLogs checks them against the list from the log selection widget, and
	 * searchForValidFiles matches the first four against file extensions, so they must stay equal
	 * to the extensions on disk.
	 */
	public static final String TESTRESULTLOG = "tsr";
	public static final String EVENTLOGS = "evl";
	public static final String DEVICEDATALOGS = "dal";
	public static final String DOCKDATALOGS = "xdal";
	public static final String DOCKCONFIG = "xcon";
	public static final String DEVICECONFIG = "cof";

	private Composite scheduleComp;
    private static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
    private static ResourceLocator guiMessageResource =   MessageResourceFactory.getGUIMessageResource();
	private Label scheduleLabel;
	private IntellidoXImportSchedule schedule;
	
	
	Logger log = Logger.getLogger("IntellidoXImportPage");
    protected MainWin appMainWin;
    private IntelliDoXLogsSelectionWidget intelliDoXLogsSelectionWidget;
    private CDateTime startCDT;
    private CDateTime endCDT;
    
    /**
     * Entries of the period combo, picked by the index constants below. The combo starts on the
     * PeriodNone entry, and its text, not its index, is what Util.getPeriodStartEnd receives.
     */
    public static  final String[] periods = {dialogMessageResource.getMessage("ThisMonth"), 
    	                                     dialogMessageResource.getMessage("LastMonth"), 
    	                                     "-----------" 
    	                                    };
    public static final int  PeriodThisMonth = 0;
    public static final int  PeriodLastMonth = 1;
    public static final int  PeriodNone      = 2;
    
	/**
	 * Widgets are built in layout order: selector and log column in a four-column row, then the
	 * schedule row at the bottom. The schedule is loaded before scheduleLabel is filled, and
	 * historyLabel is created before updateHistoryLabel runs, because both label methods write
	 * straight to those fields.
	 */
	public IntellidoXImportPage(Composite parent, MainWin appMainWin) {
		this.appMainWin = appMainWin;	
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite importComposite = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		importComposite.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalIndent=10;
		importComposite.setLayoutData(gridData);
		
		ngfmDockSelector = new IntellidoXSelector(importComposite, true, true);
		
		Composite logsComp = new Composite(importComposite, SWT.NONE);
		logsComp.setLayout(new GridLayout());
		logsComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		intelliDoXLogsSelectionWidget = new IntelliDoXLogsSelectionWidget(logsComp);
		
		Composite dateComp = new Composite(logsComp, SWT.NONE);
		GridLayout dateLayout = new GridLayout();
		dateLayout.numColumns = 2;
		dateComp.setLayout(dateLayout);
		
		Label  startDateLabel = new Label(dateComp, SWT.NONE);
		startDateLabel.setText(dialogMessageResource.getMessage("StartMonth"));
				
		startCDT = new CDateTime(dateComp, 3);
		startCDT.setFormat(2097152);
		// The year-month pattern pads to fixed width with the year first, so string order matches
		// calendar order; importLogs depends on this when it compares the two texts.
		startCDT.setPattern("yyyy-MM");
		GridData stardCDT_GD = new GridData(SWT.FILL, SWT.FILL, true, true );
		stardCDT_GD.widthHint = 90;
		startCDT.setLayoutData(stardCDT_GD);		
		
		Label  endDateLabel = new Label(dateComp, SWT.NONE);
		endDateLabel.setText(dialogMessageResource.getMessage("EndMonth"));
		
		endCDT = new CDateTime(dateComp, 3);
		endCDT.setFormat(2097152);
		endCDT.setPattern("yyyy-MM");
		GridData endCDT_GD = new GridData(SWT.FILL, SWT.FILL, true, true );
		endCDT_GD.widthHint = 90;
		endCDT.setLayoutData(endCDT_GD);
		
		Combo periodCombo = new Combo(dateComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		periodCombo.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 5, 1));
		periodCombo.setItems(periods);
		periodCombo.setText(periods[PeriodNone]);		
		
		// Works out the month range from the current time and the chosen entry. When the helper
		// returns no start date, both pickers keep their values.
		periodCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {		
				Calendar thisMonth = Calendar.getInstance();
				Date[] periodStartEnd = Util.getPeriodStartEnd(thisMonth, periodCombo.getText());
				if (periodStartEnd[0] != null){
					startCDT.setSelection(periodStartEnd[0]);
					endCDT.setSelection(periodStartEnd[1]);
				}
			}
		});
		
		//Schedule Group
		schedule = (IntellidoXImportSchedule) Util.getObject(IntellidoXImportSchedule.class.getSimpleName());
		if (schedule == null || schedule.getRecurs() == 0 )
			schedule = new IntellidoXImportSchedule();
		schedule.update();
		
		scheduleComp = new Composite(composite, SWT.NONE);
		scheduleComp.setLayoutData(new GridData(SWT.BEGINNING, GridData.END, true, true ));
		GridLayout scheduleLayout = new GridLayout();
		scheduleLayout.numColumns = 2;
		scheduleComp.setLayout(scheduleLayout);
		
		Button scheduleButton = new Button(this.scheduleComp, SWT.NONE);
		scheduleButton.setText(dialogMessageResource.getMessage("ViewEditSchedule"));
		
		scheduleLabel = new Label(this.scheduleComp, SWT.NONE);
		scheduleLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
		updateScheduleLabel(schedule);
		
		scheduleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			
				// Checks which scheduled docks are connected before the editor opens. A null
				// result skips both the editor and the label refresh.
				WaitDialog waitDialog  = new WaitDialog(composite.getShell(), new GetConnectedIntellidoxProcess(true), "   Gathering the connection status of \n   Scheduled Intellidox. "); 
				final List<IntellidoX> docks= (List<IntellidoX>)waitDialog.open();
				if (docks != null){
					// The editor is created and opened under a busy cursor. The labels are then
					// refreshed by updateSchedule(), which reloads the schedule through
					// Util.getObject rather than reading the instance handed to the dialog.
					BusyIndicator.showWhile(composite.getDisplay(), new Runnable() {
						@Override
						public void run() {
							IntellidoXImportScheduleDialog scheduleDialog = new IntellidoXImportScheduleDialog(
								 composite.getShell(), SWT.APPLICATION_MODAL, docks);
							scheduleDialog.open(schedule);									
						}
					});
					updateSchedule();
				}				
			}
		});
		
		Button historyButton = new Button(scheduleComp, SWT.NONE);		
		historyButton.setText(dialogMessageResource.getMessage("ViewHistory"));
		
		historyButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Moves the main window to its import-log page, where the full history is shown.
				appMainWin.setDataPage(MainWin.DATA_PAGE_ImportLogs);				
			}
		});
		
		// The green background is only a starting value; updateHistoryLabel sets the real colour
		// right after.
		historyLabel = new Label(scheduleComp, SWT.NONE);
		historyLabel.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		GridData historyLabelGD = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
		historyLabel.setLayoutData(historyLabelGD);
		
		// Shows the latest result recorded for scheduled imports.
		updateHistoryLabel(ImportLog.SCHEDULED_INTELLIDOX_RESULTS);

	}

	/**
	 * Passes the cache flag straight to the dock selector, which reloads its own list.
	 */
	public void refresh(boolean useCache) {
		ngfmDockSelector.refresh(useCache);
	}
	
	/**
	 * Unlike the constructor, this keeps a stored schedule even when its recurrence is 0.
	 * updateScheduleLabel then shows the no-schedule text for it.
	 */
	public void updateSchedule(){
		schedule = (IntellidoXImportSchedule) Util.getObject(IntellidoXImportSchedule.class.getSimpleName());
		if (schedule == null)
			schedule = new IntellidoXImportSchedule();
		updateSchedule(schedule);
	}
	
	public Composite getComposite() {
		return composite;
	}
	
	/**
	 * Instance initializers run before the constructor body, so these texts are already set when
	 * the constructor calls updateHistoryLabel. historyText is formatted with status, notes and
	 * time, in that order.
	 */
	final String noHistoryText = dialogMessageResource.getMessage("noHistoryText");
	final String historyText = dialogMessageResource.getMessage("historyText");	
	
	private Label historyLabel;
	
	/**
	 * Shows the latest import result for the given dock type, with a color per status. A database
	 * error is only logged, leaving the label as it was. A status other than SUCCEEDED, INCOMPLETE or FAILED leaves its
	 * text and color unchanged.
	 */
	void updateHistoryLabel(int dockType){
	try {
		ImportLogDao importLogDao = new ImportLogDao(Database.getInstance());
		ImportLog latestImportLog = (ImportLog) importLogDao.getLatestImportLog(dockType);
		
		String status = "Unknown";
		
		// No import recorded yet: the neutral widget background is restored. String.format with no
		// arguments still turns an escaped %% in the resource into one percent sign.
		if (latestImportLog == null){		
			historyLabel.setBackground(composite.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			historyLabel.setText(String.format(noHistoryText));
		}
		else {
			String importTime = latestImportLog.getImportTime();
			
			// The stored time is reformatted by Util before it fills the third placeholder of
			// historyText.
			importTime = Util.getDateAndHour(importTime);
			
			String notes = latestImportLog.getNotes();
			
			switch (latestImportLog.getStatus()){
			case ImportLog.SUCCEEDED:
				historyLabel.setBackground(composite.getShell().getDisplay().getSystemColor(SWT.COLOR_GREEN));
				status = dialogMessageResource.getMessage("SUCCEEDED");
				historyLabel.setText(String.format(historyText, status, notes, importTime));
				break;
			case ImportLog.INCOMPLETE:
				historyLabel.setBackground(composite.getShell().getDisplay().getSystemColor(SWT.COLOR_YELLOW));
				status = dialogMessageResource.getMessage("INCOMPLETE");
				historyLabel.setText(String.format(historyText, status, notes, importTime));
				break;
			case ImportLog.FAILED:
				historyLabel.setBackground(composite.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
				status = dialogMessageResource.getMessage("FAILED");
			    historyLabel.setText(String.format(historyText, status, notes, importTime));
			    break;
			}
		}
		// Both widgets are packed again so the composite grows or shrinks to fit the new text.
		historyLabel.pack();
		scheduleComp.pack();
		} catch (Database.DatabaseBusyException e) { 
		log.error("Error: ", e);
		} catch (SQLException e) { 
		log.error("Error: ", e);
		}
  }
	
	/**
	 * Refreshes the history label first, then the schedule label from the argument. The schedule
	 * field is not reassigned here, so a caller that wants it replaced must go through
	 * updateSchedule().
	 */
	public void updateSchedule(IntellidoXImportSchedule schedule){
		updateHistoryLabel(ImportLog.SCHEDULED_INTELLIDOX_RESULTS);
		updateScheduleLabel(schedule);
	}	
	
	/**
	 * update() runs before the recurrence is read, so the shown date comes from the refreshed
	 * state. Example: a recurring schedule with three dock serial numbers fills
	 * IntellidoxScheduleText with the date as yyyy-MM-dd HH:mm and the count 3.
	 */
	void updateScheduleLabel(IntellidoXImportSchedule schedule){		
		String noScheduleText = dialogMessageResource.getMessage("noScheduleText");
		String scheduleText   = dialogMessageResource.getMessage("IntellidoxScheduleText");
		
		schedule.update();
		
		if (schedule.getRecurs() == 0){
			scheduleLabel.setText(noScheduleText);
		}
		else{
			SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String dateString   = dtformat.format(schedule.getDate()); 
			int numDocks = schedule.getDockSNs().size();
			scheduleLabel.setText(String.format(scheduleText, dateString, numDocks));
		}
		scheduleLabel.pack();
		scheduleComp.pack();
	};
	
	/**
	 * Checks its inputs in order and stops at the first failure: an empty log selection throws
	 * NoLogToImport, then a start month after the end month throws StartMonthAfterEndMonth. Each
	 * exception carries only the resource key.
	 */
	public void importLogs() throws FMApplicationException {

		ArrayList<LongExecutionProcess[]> processGroups = new ArrayList<LongExecutionProcess[]>(); 
		List<String> logsList = this.intelliDoXLogsSelectionWidget.getLoglist();
		
		if (logsList.isEmpty())	{
			throw new FMApplicationException("NoLogToImport");
		}
		
		// Compares the yyyy-MM texts as strings, which gives calendar order because both have the
		// same fixed width.
		if ( startCDT.getText().compareTo(endCDT.getText())>0) {
			throw new FMApplicationException("StartMonthAfterEndMonth");
		}
		
		// Each selected dock yields its own process group. With no dock selected, the dialog runs
		// zero groups.
		ArrayList<IntellidoX> selectedDocks = ngfmDockSelector.getSelectedIntellidoxs();
		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (IntellidoX dock: selectedDocks){
			ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();
			String serialNumber = dock.getSerialNumber(); 
			String dockType =dock.getType();			
			
			// The download always comes first in the group, so the updaters after it can work on
			// the fetched files. A null passcode is sent as an empty string, and the date range is
			// taken from the picker selections rather than their texts.
			HttpFileDownloadService httpFileDownloadService =  new HttpFileDownloadService(
					dock.getIpAddress(), 
					serialNumber, 
					null == dock.getNetworkPasscode() ?"" :dock.getNetworkPasscode(), 
					dockType, logsList, startCDT.getSelection(), endCDT.getSelection());
			
			actions.add(httpFileDownloadService);			
			
			// The event updater is chosen by an exact, case-sensitive match on the dock type
			// string. A type that matches no branch gets only the download.
			if (logsList.contains(EVENTLOGS)){
				if ("ConneX1".equals(dockType)){
					Connex1IntellidoXEventUpdater connex1IntellidoXEventUpdater = new Connex1IntellidoXEventUpdater(serialNumber);
					actions.add(connex1IntellidoXEventUpdater);
				}
				else if ("BW Clip".equals(dockType)){
					BWClipIntelliDoXEventUpdater bwClipIntelliDoXEventUpdater = new BWClipIntelliDoXEventUpdater(serialNumber);
					actions.add(bwClipIntelliDoXEventUpdater);
				}
				else if ("GasAlertMicroClip".equals(dockType)){
					MicroclipIntelliDoXEventUpdater microclipIntelliDoXEventUpdater = new MicroclipIntelliDoXEventUpdater(serialNumber);
					actions.add(microclipIntelliDoXEventUpdater);
				}
				else if ("BW Clip4".equals(dockType)){
					WVRIntelliDoXEventUpdater wvrIntelliDoXEventUpdater = new WVRIntelliDoXEventUpdater(serialNumber);
					actions.add(wvrIntelliDoXEventUpdater);						
				}
				else if ("BW Ultra".equals(dockType)){
					BRIntelliDoXEventUpdater brIntelliDoXEventUpdater = new BRIntelliDoXEventUpdater(serialNumber);
					actions.add(brIntelliDoXEventUpdater);						
				}
				else if ("GasAlertMax XT".equals(dockType)){
					MXIntelliDoXEventUpdater mxIntelliDoXEventUpdater = new MXIntelliDoXEventUpdater(serialNumber);
					actions.add(mxIntelliDoXEventUpdater);
				
				}
			}
			// Fewer dock types have a device datalog updater than an event updater; the other
			// types get no datalog step.
			if (logsList.contains(DEVICEDATALOGS)){
				if ("ConneX1".equals(dockType)){
					Connex1IntellidoXDatalogUpdater connex1IntellidoXDatalogUpdater = new Connex1IntellidoXDatalogUpdater(serialNumber);
					actions.add(connex1IntellidoXDatalogUpdater);
				}
				else if ("GasAlertMicroClip".equals(dockType)){
					MicroclipIntellidoXDatalogUpdater microclipIntellidoXDatalogUpdater = new MicroclipIntellidoXDatalogUpdater(serialNumber);
					actions.add(microclipIntellidoXDatalogUpdater);
				}
				else if ("BW Ultra".equals(dockType)){
					BroncoDatalogUpdater brIntellidoXDatalogUpdater = new BroncoDatalogUpdater(serialNumber);
					actions.add(brIntellidoXDatalogUpdater);
				}
				else if ("GasAlertMax XT".equals(dockType)){
					MXIntellidoXDatalogUpdater mxIntellidoXDatalogUpdater = new MXIntellidoXDatalogUpdater(serialNumber);
					actions.add(mxIntellidoXDatalogUpdater);
				}				
			}			
			// Test results and dock datalogs do not depend on the dock type, so any dock gets
			// these updaters when the codes are selected.
			if (logsList.contains(TESTRESULTLOG)){
				IDOXTestResultsUpdater intelliDoXTestResultsUpdater = new IDOXTestResultsUpdater(serialNumber);
				actions.add(intelliDoXTestResultsUpdater);
			}			
			if (logsList.contains(DOCKDATALOGS)){
				IntellidoXDatalogUpdater intellidoXDatalogUpdater = new IntellidoXDatalogUpdater(serialNumber);
				actions.add(intellidoXDatalogUpdater);
			}			
			// One array per dock, and serialNumbers grows with it, so its size equals the number
			// of groups. The success check relies on that.
			processGroups.add(actions.toArray(new LongExecutionProcess[0]));
			serialNumbers.add(serialNumber);
		}
		Shell shell = composite.getShell();
		
		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(shell, "Downloading Logs", processGroups, true); 
		
		// results[0] is read as the number of docks that succeeded. Comparing it with the size
		// unboxes the Integer, so values are compared, not references. Example: three docks and a
		// count of 2 give no message.
		Object[] results = progressBarDialog.open();
		
		// The datalog repository is shut down before the cancel check, so it also happens when the
		// user cancels.
		if (logsList.contains(DEVICEDATALOGS))
			DatalogDatabaseRepository.shutdown();
		
		Integer numberOfSucess = (Integer)results[0];
		boolean success = ( numberOfSucess == serialNumbers.size());
		
		// A canceled run returns silently. A partial success also shows no message, because
		// success needs every dock to pass.
		if ( progressBarDialog.isCanceled())
			return;
		
		if (success){

			// The message adds the date range as shown in the two month pickers.
			MessageBox mb = new MessageBox(shell, SWT.OK);
			mb.setMessage(dialogMessageResource.getMessage("LogDownloadSuccessForDevice", 
					new String[]{Devices.getText(Devices.ID)})+ "\nDate Range: "+startCDT.getText() + " -> " + endCDT.getText());
			mb.open();
		}
		
	}//end of the import Logs//
	
	
	/**
	 * Expects a map from log-type code to file paths, as built by searchForValidFiles. The values
	 * are cast to ArrayList, so a caller passing another List type gets a ClassCastException. All
	 * updaters go into one group, so the dialog runs a single sequence.
	 */
	public void importLogsFromFiles(HashMap<String,List<String>> filesToBeImported) {
		ArrayList<LongExecutionProcess[]> processGroups = new ArrayList<LongExecutionProcess[]>(); 
		ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();
		
			// Actions are added in this order: test results, dock datalogs, device datalogs,
			// events. The dialog runs them in that order.
			if (filesToBeImported.keySet().contains(TESTRESULTLOG)){
				ArrayList<String> fileList = (ArrayList<String>) filesToBeImported.get(TESTRESULTLOG);		
				IDOXTestResultsUpdater intelliDoXTestResultsUpdater = new IDOXTestResultsUpdater(fileList);
				actions.add(intelliDoXTestResultsUpdater);
			}	
			if (filesToBeImported.keySet().contains(DOCKDATALOGS)){
				ArrayList<String> fileList = (ArrayList<String>) filesToBeImported.get(DOCKDATALOGS);		
				IntellidoXDatalogUpdater intelliDoXDatalogUpdater = new IntellidoXDatalogUpdater(fileList);
				actions.add(intelliDoXDatalogUpdater);
			}
			if (filesToBeImported.keySet().contains(DEVICEDATALOGS)){
				ArrayList<String> fileList = (ArrayList<String>) filesToBeImported.get(DEVICEDATALOGS);
				ArrayList<String>Connex1fileList = null;
				ArrayList<String>QuattrofileList = null;
				ArrayList<String>microclipFileList = null;
				ArrayList<String>brFileList = null;
				ArrayList<String>mxXTFileList = null;
				// Each path goes to the first bucket whose test matches, and a path that matches
				// nothing is dropped. indexOf needs the match to start after position 0 of the
				// full path, while the short-name tests look at the start of the file name only.
				// Example: a path holding both the Connex1 and Quattro markers lands in the
				// Connex1 bucket.
				for (String filePath:fileList) {
					// The file name is the part after the last separator.
					String fileName = new File(filePath).getName();
					if(fileName==null)
						continue;
					
					if((filePath.indexOf("Connex1")>0) || fileName.startsWith(Devices.getShortText(Devices.C1))){
						if (Connex1fileList == null)
							Connex1fileList = new ArrayList<String>();
						Connex1fileList.add(filePath);
					}

					else if(filePath.indexOf("Quattro")>0){
						if (QuattrofileList == null)
							QuattrofileList = new ArrayList<String>();
						QuattrofileList.add(filePath);
					}
					else if(fileName.startsWith(Devices.getShortText(Devices.MC))){
						if (microclipFileList == null)
							microclipFileList = new ArrayList<String>();
						microclipFileList.add(filePath);
					}
					else if(filePath.indexOf("BR")>0){
						if (brFileList == null)
							brFileList = new ArrayList<String>();
						brFileList.add(filePath);
					}
					else if(filePath.indexOf("MX")>0){
						if (mxXTFileList == null)
							mxXTFileList = new ArrayList<String>();
						mxXTFileList.add(filePath);
					}
				}
				// A bucket is only created when a file lands in it, so null means it is empty and
				// no updater is built for it.
				if ( Connex1fileList != null) {
					Connex1IntellidoXDatalogUpdater connex1IntellidoXDatalogUpdater = new Connex1IntellidoXDatalogUpdater( Connex1fileList);
					actions.add(connex1IntellidoXDatalogUpdater);
				}
				if ( QuattrofileList != null)
					actions.add(new QuattroIntellidoXDatalogUpdater( QuattrofileList));

				if ( microclipFileList != null) {
					MicroclipIntellidoXDatalogUpdater microclipIntellidoXDatalogUpdater = new MicroclipIntellidoXDatalogUpdater( microclipFileList);
					actions.add(microclipIntellidoXDatalogUpdater);
				}
				
				if ( brFileList != null) {
					BroncoDatalogUpdater brIntellidoXDatalogUpdater = new BroncoDatalogUpdater( brFileList);
					actions.add(brIntellidoXDatalogUpdater);
				}
				if ( mxXTFileList != null) {
					MXIntellidoXDatalogUpdater mxIntellidoXDatalogUpdater = new MXIntellidoXDatalogUpdater( mxXTFileList);
					actions.add(mxIntellidoXDatalogUpdater);
				}
						
			}
			if (filesToBeImported.keySet().contains(EVENTLOGS)){
				ArrayList<String> fileList = (ArrayList<String>) filesToBeImported.get(EVENTLOGS);
				ArrayList<String>Connex1fileList = null;
				ArrayList<String>bwClipfileList = null;
				ArrayList<String>mcClipfileList = null;
				ArrayList<String>wolverineFileList = null;
				ArrayList<String>broncoFileList = null;
				ArrayList<String>mxXTFileList = null;
				// Event files are sorted by two-letter markers found anywhere in the full path,
				// directories included, tested in the order written. Example: a path containing
				// both MC and BR goes to the MC bucket, and a folder name containing a marker
				// sends every file under it to that bucket.
				for ( String filePath:fileList) {

					if(filePath.indexOf("C1")>0){
						if (Connex1fileList == null)
							Connex1fileList = new ArrayList<String>();
						Connex1fileList.add(filePath);
					}
					else if(filePath.indexOf("BC")>0){
						if (bwClipfileList == null)
							bwClipfileList = new ArrayList<String>();
						bwClipfileList.add(filePath);
					}
					else if(filePath.indexOf("MC")>0){
						if (mcClipfileList == null)
							mcClipfileList = new ArrayList<String>();
						mcClipfileList.add(filePath);
					}
					else if(filePath.indexOf("WR")>0){
						if (wolverineFileList == null)
							wolverineFileList = new ArrayList<String>();
						wolverineFileList.add(filePath);
					}
					else if(filePath.indexOf("BR")>0){
						if (broncoFileList == null)
							broncoFileList = new ArrayList<String>();
						broncoFileList.add(filePath);
					}
					else if(filePath.indexOf("MX")>0){
						if (mxXTFileList == null)
							mxXTFileList = new ArrayList<String>();
						mxXTFileList.add(filePath);
					}
				}
				// Updaters are added in the order written, which puts the BR bucket after the MX
				// bucket even though the sort tests BR first.
				if ( Connex1fileList != null) {
					Connex1IntellidoXEventUpdater connex1IntellidoXEventUpdater = new Connex1IntellidoXEventUpdater( Connex1fileList);
					actions.add(connex1IntellidoXEventUpdater);
				}
				if ( bwClipfileList != null) {
					BWClipIntelliDoXEventUpdater bcIntelliDoXEventUpdater = new BWClipIntelliDoXEventUpdater( bwClipfileList);
					actions.add(bcIntelliDoXEventUpdater);
				}
				
				if ( mcClipfileList != null) {
					MicroclipIntelliDoXEventUpdater mcIntelliDoXEventUpdater = new MicroclipIntelliDoXEventUpdater( mcClipfileList);
					actions.add(mcIntelliDoXEventUpdater);
				}
				
				
				if ( wolverineFileList != null) {
					WVRIntelliDoXEventUpdater wrIntelliDoXEventUpdater = new WVRIntelliDoXEventUpdater( wolverineFileList);
					actions.add(wrIntelliDoXEventUpdater);
				}
				
				if ( mxXTFileList != null) {
					MXIntelliDoXEventUpdater mxIntelliDoXEventUpdater = new MXIntelliDoXEventUpdater( mxXTFileList);
					actions.add(mxIntelliDoXEventUpdater);
				}
				if ( broncoFileList != null) {
					BRIntelliDoXEventUpdater brIntelliDoXEventUpdater = new BRIntelliDoXEventUpdater( broncoFileList);
					actions.add(brIntelliDoXEventUpdater);
				}
			}
			// Always adds exactly one group, even when no bucket produced an action.
			processGroups.add(actions.toArray(new LongExecutionProcess[0]));
		   
		Shell shell = composite.getShell();
		
		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(shell, "Downloading Logs", processGroups, true); 
		
		// The dialog's result array is not read here; only the cancel flag decides what follows.
		progressBarDialog.open();
		
		// As in importLogs, the datalog repository is shut down before the cancel check.
		if (filesToBeImported.keySet().contains(DEVICEDATALOGS))
			DatalogDatabaseRepository.shutdown();
		
		boolean success = true;
		
		// success never changes from true, so the message appears whenever the run was not
		// canceled.
		if ( progressBarDialog.isCanceled())
			return;
		
		if (success){

			MessageBox mb = new MessageBox(shell, SWT.OK);
			mb.setMessage("Successfully Imported Files");
			mb.open();
		}
		
	}

    /**
     * Gathers matching files under the directory and imports them only when at least one was
     * found. An empty folder does nothing and shows no message. The found paths are then printed
     * to standard output.
     */
    public void importDirectory(String DirectoryPath) {
		HashMap<String,List<String>> filesToBeImported = new HashMap<String,List<String>>();
		searchForValidFiles(new File(DirectoryPath), filesToBeImported);
		if (filesToBeImported!=null && filesToBeImported.size()>0) {
			importLogsFromFiles(filesToBeImported);
			System.out.println(filesToBeImported.values());
		}
	}

	/**
	 * Fills fileMap in place and returns it, or returns null when either argument is null.
	 * Directories are walked recursively. When listFiles returns null, the map comes back
	 * unchanged.
	 */
	public Map<String, List<String>> searchForValidFiles(File root , Map<String, List<String>> fileMap) {
		if (root==null || fileMap == null)
			return null;
		if (root.isDirectory()){
			File[] fileList = root.listFiles();
			if (fileList == null)
				return fileMap;
			for (File file:fileList) {
				searchForValidFiles(file,fileMap);
			}
		}else{
			String filename = root.getAbsolutePath();
			// The extension is taken after the last dot of the absolute path. Example:
			// /logs/a.b.xdal splits into three parts and gives xdal. A name without a dot gives an
			// empty type, which no code matches.
			String[] split = filename.split("\\.");
			String fileType = "";
			if (split.length>1)
				fileType = split[split.length-1];
			// The whole extension becomes the map key, so xdal files are stored under xdal even
			// though xdal also ends with dal. Files that are not regular files are skipped.
			if (root.isFile() && (fileType.endsWith(TESTRESULTLOG) || fileType.endsWith(EVENTLOGS) || fileType.endsWith(DEVICEDATALOGS) ||fileType.endsWith(DOCKDATALOGS))) {
				List<String> fileList = fileMap.get(fileType);
				if (fileList==null)
					fileList= new ArrayList<String>();
				fileList.add(filename);
				fileMap.put(fileType, fileList);
			} 
		}
		return fileMap;

	}
	/**
	 * Gives callers the selector so they can read the chosen docks or refresh it without going
	 * through this page.
	 */
	public IntellidoXSelector getNgfmDockSelector() {
		return ngfmDockSelector;
	}
}
