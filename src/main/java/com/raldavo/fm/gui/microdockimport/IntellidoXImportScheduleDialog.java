/*
 * Runs a modal SWT dialog that edits an IntellidoXImportSchedule: its start time, the logs to
 * import, and the set of dock serial numbers to import from. open calls update on the schedule,
 * builds the widgets in createContents and then spins the event loop until the shell is disposed.
 * One table shows the scheduled serial numbers, with status, location and type looked up in the
 * connected-dock list. The other lists the connected docks that are not obsolete. Add and Remove
 * edit the shared serial set, and refreshScheduledDoXTable redraws from it. Save and Exit copy the
 * widget state back into the schedule, and only a successful saveSchedule persists it and closes
 * the shell.
 */
package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.IntelliDoXLogsSelectionWidget;
import com.raldavo.fm.gui.widgets.ScheduleTimeDisplay;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.IntellidoXImportSchedule;
import com.raldavo.fm.util.GuiUtil;
import com.raldavo.fm.util.Util;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class IntellidoXImportScheduleDialog extends Dialog {
	private static ResourceLocator dialogMessageResource=MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource=MessageResourceFactory.getDatabaseMessageResource();
	/**
	 * Resolved once when the class loads, so every instance shares the same localized title.
	 */
	final static String dialogTitle=dialogMessageResource.getMessage("ImportScheduleDialog.dialogTitle");

	Logger log=Logger.getLogger(IntellidoXImportScheduleDialog.class.getSimpleName());
	protected Object result;
	protected Shell shell;
	protected Display display;
	private IntellidoXImportSchedule schedule;
	private ScheduleTimeDisplay timeDisplay;
	
	private Table scheduleTable;
	/**
	 * The set object returned by schedule.getDockSNs(). The Add and Remove buttons edit it
	 * directly, and refreshScheduledDoXTable draws the scheduled table from it.
	 */
	private Set<String> scheduledIntelliDoXSN;
	/**
	 * Feeds the available table and the status, location and type of each scheduled serial number.
	 * The one-argument constructor sets it empty, and createContents iterates it.
	 */
	private List<IntellidoX> connectedDocks;
	private TableColumn scheduledSNCol;
	private TableColumn connectionStatusCol;
	private TableColumn locationCol;
	private TableColumn DevTypeCol;
	
	private Table availableTable;
	private TableColumn SNCol;
	private TableColumn locationCol1;
	private TableColumn DevTypeCol1;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public IntellidoXImportScheduleDialog(Shell parent, int style, List<IntellidoX> connectedDocks) {
		super(parent, style);
		this.connectedDocks=connectedDocks;	
	}

	/**
	 * Create the dialog. with style=	SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM
	 * @param parent
	 */
	public IntellidoXImportScheduleDialog(Shell parent) {
		super(parent, SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
		this.connectedDocks=new ArrayList<IntellidoX>();
	}
	/**
	 * Open the dialog.
	 * @return always 1
	 */
	public int open(IntellidoXImportSchedule schedule) {
		log.info("open with schedule:"+schedule);
		// The schedule is updated before any widget reads it, so the time display and the log and
		// dock lists show its refreshed state.
		schedule.update();
		this.schedule=schedule;
		display =  getParent().getDisplay();
		createContents();
		// createContents disposes the shell when it catches an exception, so in that case nothing
		// is shown and the method returns straight away.
		if (shell == null || shell.isDisposed()) {
			return 1;
		}
		shell.open();
		
		// center the dialog over its parent
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		int locationX, locationY;
		// Centers on the parent, e.g. parent x=100, width 1000 and dialog width 420 give
		// (1000-420)/2+100 = 390.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
		shell.layout();
		// A standard SWT modal loop; it keeps dispatching events until a handler disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}	
		}
		return 	1;	
	}
	
	
	/**
	 * Create contents of the dialog.
	 */
	
	protected void createContents() {
		try {
			shell =new Shell(getParent().getShell(), SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
			GridLayout gridLayout= new GridLayout();
			shell.setLayout(gridLayout);
			shell.setText(dialogTitle);
			shell.setSize(420,700 );
			
			Composite timeandlogs=new Composite(shell,SWT.NONE);
			GridLayout gridlayoutTimeLogs=new GridLayout();
			gridlayoutTimeLogs.numColumns=2;
			timeandlogs.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
			timeandlogs.setLayout(gridlayoutTimeLogs);
			// The time display is bound to the schedule; the Save and Exit handlers later write
			// its values back through updateSchedule.
			timeDisplay= new ScheduleTimeDisplay(timeandlogs, SWT.NONE,schedule);	
			List<String>savedLogs=schedule.getLogs();
			final IntelliDoXLogsSelectionWidget intelliDoXLogsSelectionWidget=new IntelliDoXLogsSelectionWidget(timeandlogs);	
			intelliDoXLogsSelectionWidget.setLoglist(savedLogs);
							
			// Get the currently scheduled docks
			scheduledIntelliDoXSN=schedule.getDockSNs();
			Group scheduledIntelliDoX = new Group(shell,SWT.NONE);
			scheduledIntelliDoX.setLayout(new GridLayout());
			GridData  gd1=new GridData(SWT.FILL,SWT.FILL, true, true);	
			gd1.heightHint=420;
			
			scheduledIntelliDoX.setLayoutData(gd1);
			scheduledIntelliDoX.setText(dialogMessageResource.getMessage("ScheduledIntelliDoX"));	
			gd1=new GridData(SWT.FILL,SWT.FILL, true, true);
			scheduleTable=new Table(scheduledIntelliDoX, SWT.CHECK|SWT.MULTI|SWT.BORDER | SWT.V_SCROLL);
			scheduleTable.setLayoutData(gd1);
			
	
			
			scheduledSNCol= new TableColumn(scheduleTable, SWT.LEFT);	
			scheduledSNCol.setText(databaseMessageResource.getMessage("SerialNumber"));
			scheduledSNCol.setWidth(160);
			
			connectionStatusCol= new TableColumn(scheduleTable, SWT.LEFT);	
			connectionStatusCol.setText(dialogMessageResource.getMessage("ConnectionStatus"));
			connectionStatusCol.setWidth(120);
			
			locationCol= new TableColumn(scheduleTable, SWT.LEFT);	
			locationCol.setText(databaseMessageResource.getMessage("Location"));
			locationCol.setWidth(100);

			DevTypeCol= new TableColumn(scheduleTable, SWT.LEFT);	
			DevTypeCol.setText(dialogMessageResource.getMessage("DeviceType"));
			DevTypeCol.setWidth(100); 

			
			scheduleTable.setHeaderVisible(true);
	
			// Fills the rows from the serial set before the sort listener is attached; the
			// synthetic event below then orders them.
			refreshScheduledDoXTable();
			
			Listener scheduleTablesortListener = new Listener() {
				public void handleEvent(Event e) {
					// sort the items by the clicked column (insertion sort, items are recreated)
					TableItem[] items = scheduleTable.getItems();
					Collator collator = Collator.getInstance(Locale.getDefault());
					TableColumn column = (TableColumn)e.widget;
					int index=1;
					if (column==scheduledSNCol){
						index=0;
					}else if (column==connectionStatusCol){
						index=1;
					}else if (column==locationCol){
						index=2;
					}else if (column==DevTypeCol){
						index=3;
					}
					// Insertion by recreation: for each row i, the first earlier row j with a
					// larger value is found, row i is disposed and rebuilt at position j, and the
					// item array is re-read because the positions have shifted. Example: b, c, a.
					// At i=1, c is not less than b. At i=2, a is less than b, so a is rebuilt at
					// 0, giving a, b, c.
					for (int i = 1; i < items.length; i++) {
						String value1 = items[i].getText(index);
						for (int j = 0; j < i; j++) {
							String value2 = items[j].getText(index);
							if (collator.compare(value1, value2) < 0) {
								// All four column texts are copied because the row is rebuilt from
								// scratch; only the text is carried into the new item.
								String[] values = { items[i].getText(0),
										items[i].getText(1), items[i].getText(2),items[i].getText(3) };
								items[i].dispose();
								TableItem item = new TableItem(scheduleTable, SWT.NONE, j);
								item.setText(values);
								items = scheduleTable.getItems();
								break;
							}
						}
					}
					// Only the header indicator is set; the order is always ascending by the
					// collator, whatever the sort direction.
					scheduleTable.setSortColumn(column);
				}
			};	
			scheduledSNCol.addListener(SWT.Selection,scheduleTablesortListener);
			connectionStatusCol.addListener(SWT.Selection,scheduleTablesortListener);
			locationCol.addListener(SWT.Selection,scheduleTablesortListener);
			DevTypeCol.addListener(SWT.Selection,scheduleTablesortListener);
	
			// Firing a synthetic Selection on the status column runs the sort listener once, so
			// the table opens ordered by connection status.
			scheduleTable.setSortColumn(connectionStatusCol);
			scheduleTable.setSortDirection(SWT.UP);
			Event colEvent1 = new Event();
			colEvent1.type=SWT.Selection;
			colEvent1.widget=connectionStatusCol;
			connectionStatusCol.notifyListeners(SWT.Selection, colEvent1);	
			
			Composite checkRemoveComposite =new Composite(shell,SWT.NONE);
			GridLayout gridLayout_5=new GridLayout();
			gridLayout_5.numColumns=2;
			checkRemoveComposite.setLayout(gridLayout_5);
			
			Button checkAllButton = new Button(checkRemoveComposite, SWT.NONE);				
			checkAllButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));
			checkAllButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The check state of the rows is changed in GuiUtil; the serial set is
						// left unchanged.
						GuiUtil.selectUnselectTableItems(scheduleTable.getItems());
					}
			});
			
			
			Button removeButton = new Button(checkRemoveComposite, SWT.NONE);				
			removeButton.setText(dialogMessageResource.getMessage("RemoveFromSchedule"));//Remove selected from schedule
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Each checked row's serial is dropped from the shared set first. The row is
					// then removed by selecting it alone and removing the selected indices.
					TableItem [] scheduledDoXTableItems=scheduleTable.getItems();
					for (int i=0 ; i< scheduledDoXTableItems.length; i ++){
						if (scheduledDoXTableItems[i].getChecked()){
							scheduledIntelliDoXSN.remove(scheduledDoXTableItems[i].getText(0));
							scheduleTable.setSelection(scheduledDoXTableItems[i]);
							scheduleTable.remove(scheduleTable.getSelectionIndices());
						}
					}					
				}	
			});
			
			Group intellidoXG = new Group(shell,SWT.NONE);
			intellidoXG.setLayout(new GridLayout());
			intellidoXG.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
			intellidoXG.setText(dialogMessageResource.getMessage("AvailableIntelliDoX"));	

			availableTable=new Table(intellidoXG, SWT.CHECK|SWT.MULTI|SWT.BORDER | SWT.V_SCROLL);			
			GridData gd2=new GridData(SWT.FILL,SWT.FILL, true, true);
			gd2.heightHint=400;
			availableTable.setLayoutData(gd2);
			
			SNCol= new TableColumn(availableTable, SWT.LEFT);	
			SNCol.setText(databaseMessageResource.getMessage("SerialNumber"));
			SNCol.setWidth(160);
			
			locationCol1= new TableColumn(availableTable, SWT.LEFT);	
			locationCol1.setText(databaseMessageResource.getMessage("Location"));
			locationCol1.setWidth(120);
			
			DevTypeCol1= new TableColumn(availableTable, SWT.LEFT);	
			DevTypeCol1.setText(databaseMessageResource.getMessage("DeviceType"));
			DevTypeCol1.setWidth(100);			

			
			// Docks whose status equals the localized Obsolete text are left out, so they cannot
			// be added from this table. They can still show up as Obsolete in the schedule table
			// if their serial is already scheduled.
			for (IntellidoX dock:connectedDocks){
				
				if (dock.getStatus().equals(databaseMessageResource.getMessage("Obsolete"))){
					continue;
				}
				TableItem mdTableItems = new TableItem(availableTable, SWT.NONE);	
				mdTableItems.setText(0,dock.getSerialNumber());
				mdTableItems.setText(1,dock.getLocation());
				mdTableItems.setText(2,dock.getType());	
			}
			
			// Does the same collator-based insertion as the schedule table's listener, but on this
			// table's three columns. The index defaults to 0 (serial number).
			Listener availableTablesortListener = new Listener() {
				public void handleEvent(Event e) {
					// sort the items by the clicked column (insertion sort, items are recreated)
					TableItem[] items = availableTable.getItems();
					Collator collator = Collator.getInstance(Locale.getDefault());
					TableColumn column = (TableColumn)e.widget;
					int index=0;
					if (column==SNCol){
						index=0;
					}else if (column==locationCol1){
						index=1;
					}else if (column==DevTypeCol1){
						index=2;
					}
					for (int i = 1; i < items.length; i++) {
						String value1 = items[i].getText(index);
						for (int j = 0; j < i; j++) {
							String value2 = items[j].getText(index);
							if (collator.compare(value1, value2) < 0) {
								String[] values = { items[i].getText(0),
										items[i].getText(1), items[i].getText(2),items[i].getText(3) };
								items[i].dispose();
								TableItem item = new TableItem(availableTable, SWT.NONE, j);
								item.setText(values);
								items = availableTable.getItems();
								break;
							}
						}
					}
					availableTable.setSortColumn(column);
				}
			};	
			
			SNCol.addListener(SWT.Selection,availableTablesortListener);
			locationCol1.addListener(SWT.Selection,availableTablesortListener);
			DevTypeCol1.addListener(SWT.Selection,availableTablesortListener);
			
			// The synthetic Selection below gives the initial ascending order by serial number.
			availableTable.setSortColumn(SNCol);
			availableTable.setSortDirection(SWT.UP);
			Event colEvent = new Event();
			colEvent.type=SWT.Selection;
			colEvent.widget=SNCol;
			SNCol.notifyListeners(SWT.Selection, colEvent);
			availableTable.setSize(availableTable.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			availableTable.setHeaderVisible(true);		
			
			//operationComposite-available table
			Composite checkAddComposit =new Composite(shell,SWT.NONE);
			GridLayout gridLayout_4=new GridLayout();
			gridLayout_4.numColumns=2;
			checkAddComposit.setLayout(gridLayout_4);
			
			Button selectAllButton = new Button(checkAddComposit, SWT.NONE);				
			selectAllButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));
			selectAllButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						GuiUtil.selectUnselectTableItems(availableTable.getItems());
					}
			});
			
			Button addButton = new Button(checkAddComposit, SWT.NONE);				
			addButton.setText(dialogMessageResource.getMessage("AddToSchedule"));//Add selected to schedule
			addButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// A checked serial is added only if the set does not already hold it, so
						// the set never gets duplicates. Each addition rebuilds the schedule table
						// in the set's iteration order, which drops any column sort applied
						// earlier.
						TableItem [] mdTableItems=availableTable.getItems();
						for (int i=0 ; i< mdTableItems.length; i ++){
							if (mdTableItems[i].getChecked() && (!scheduledIntelliDoXSN.contains(mdTableItems[i].getText(0)))){
								scheduledIntelliDoXSN.add(mdTableItems[i].getText(0));
								refreshScheduledDoXTable();
							}
						}			
					}	
			});
			// dialog button area
			Composite dialogButtonArea=new Composite(shell,SWT.NONE);
			dialogButtonArea.setLayoutData(new GridData(GridData.END,GridData.CENTER, false, false));						
			GridLayout layout_1 = new GridLayout();
			layout_1.numColumns=2;
			dialogButtonArea.setLayout(layout_1);
	
			final Button saveButton=new Button(dialogButtonArea, SWT.NONE);
			saveButton.setLayoutData(new GridData(GridData.END,GridData.CENTER, false, false));						
			saveButton.setText(dialogMessageResource.getMessage("Save"));
			saveButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The widget state is copied into the schedule before validation, so the
					// schedule object holds the edits even when the save is rejected.
					List<String> logList = intelliDoXLogsSelectionWidget.getLoglist();
					schedule.setDockSNs(getDockSelections());
					schedule.setLogs(logList);
					timeDisplay.updateSchedule(schedule);
					try {
						// A recurring schedule (getRecurs() != RECUR_OFF) needs at least one log, while a
						// one-time schedule may have none. On any error the dialog stays open,
						// because only a successful saveSchedule disposes the shell.
						if (logList.isEmpty() && schedule.getRecurs() != IntellidoXImportSchedule.RECUR_OFF) {
							throw new FMApplicationException("NoLogSelected");
						}
						saveSchedule();
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}
			});
	
			Button closeButton=new Button (dialogButtonArea, SWT.NONE);
			closeButton.setText(dialogMessageResource.getMessage("Exit"));
			closeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {		
					// The last persisted schedule is read under the same key that saveSchedule
					// writes. The current edits are compared against it with equals to decide
					// whether anything is unsaved.
					IntellidoXImportSchedule lastSavedSchedule =  (IntellidoXImportSchedule)Util.getObject("IntellidoXImportSchedule");
					List<String> logList = intelliDoXLogsSelectionWidget.getLoglist();
					schedule.setDockSNs(getDockSelections());
					schedule.setLogs(logList);
					timeDisplay.updateSchedule(schedule);
					// With no changes the dialog just closes.
					if (schedule.equals(lastSavedSchedule)){
						shell.dispose();
					}else {
						// Yes validates and saves, and the dialog stays open if that fails. No
						// closes without saving. Cancel, or closing the box, leaves the dialog
						// open.
						int status=showMessageBox();				
						if(status==SWT.YES){					
							try {
								if (logList.isEmpty() && schedule.getRecurs() != IntellidoXImportSchedule.RECUR_OFF) {
									throw new FMApplicationException("NoLogSelected");
								}
								saveSchedule();	
							} catch (FMApplicationException e1) {
								ApplicationExceptionHandler.handle(shell, e1);
							}
						}else if(status==SWT.NO){
							shell.dispose();
						}
					}					
				}
			});							
		} catch (Exception e2) {
			log.error(e2.getMessage(), e2);
			if (shell != null) {
				shell.dispose();
			}
			}
		}
	
	// asks whether to save unsaved changes; returns the button pressed
	private int showMessageBox() {
		MessageBox confirmMB=new MessageBox(shell, SWT.YES|SWT.NO|SWT.CANCEL);
		confirmMB.setText("IntelliDoX Schedule");
		confirmMB.setMessage("Do you want to save the changes you made before closing?");
		int status=confirmMB.open();
		return status;
	}
	
	/**
	 * Collects every serial still shown in the schedule table, checked or not. Disposed rows are
	 * skipped, and duplicate serials collapse in the HashSet.
	 */
	private Set<String> getDockSelections(){
		
		
		TableItem [] scheduledDoXTableItems = scheduleTable.getItems();
		
		Set<String> selectedMDs = new HashSet<String>();
		for (int idx = 0; idx < scheduledDoXTableItems.length; idx++) {
			if (!scheduledDoXTableItems[idx].isDisposed())
				selectedMDs.add(scheduledDoXTableItems[idx].getText(0));
		}
		
		return selectedMDs;
	}
			

	/**
	 * Rejects a start time earlier than now with ScheduleInPast. Otherwise it arms the schedule,
	 * persists it under the IntellidoXImportSchedule key and disposes the shell, which ends the
	 * loop in open. A failure at any step leaves the shell open for the caller's error handler.
	 */
	private void saveSchedule() throws FMApplicationException {
		log.info("New schedule->"+schedule);
		if (schedule.getDateTime().before(new Date()) ){
		throw new FMApplicationException("ScheduleInPast");
		}
		// Arms the schedule with a null argument; the persisted copy written next is what the Exit
		// handler compares against.
		schedule.schedule(null);
		Util.saveObject("IntellidoXImportSchedule", schedule);
		shell.dispose();
	}
	
	/**
	 * Returns {status, location, type} for the first connected dock whose serial matches. The
	 * status is the localized Obsolete or Connected text. If no dock matches, it returns
	 * NotConnected with an empty location and type.
	 */
	private String[] getDockInfo(String scheduledSN){
		
		for (IntellidoX doX:connectedDocks){
			if (scheduledSN.equals(doX.getSerialNumber())){					
				if (doX.getStatus().equals(databaseMessageResource.getMessage("Obsolete"))){
					return new String[]{databaseMessageResource.getMessage("Obsolete"),doX.getLocation(),doX.getType()};
				}else {
					return new String[]{databaseMessageResource.getMessage("Connected"),doX.getLocation(),doX.getType()};
				}
			}					
		}
		return new String[]{databaseMessageResource.getMessage("NotConnected"),"",""};
	}
	/**
	 * Clears and rebuilds every row from the serial set, so rows always mirror the set.
	 * getDockInfo runs a fresh lookup for each of the three info columns.
	 */
	private void refreshScheduledDoXTable(){
		scheduleTable.removeAll();
		for (String scheduledDock:scheduledIntelliDoXSN){
			TableItem scheduledDoXTableItems=new TableItem (scheduleTable, SWT.NONE);
			scheduledDoXTableItems.setText(0,scheduledDock);
			scheduledDoXTableItems.setText(1,getDockInfo(scheduledDock)[0]);
			scheduledDoXTableItems.setText(2,getDockInfo(scheduledDock)[1]);
			scheduledDoXTableItems.setText(3,getDockInfo(scheduledDock)[2]);
		}
	}
}
