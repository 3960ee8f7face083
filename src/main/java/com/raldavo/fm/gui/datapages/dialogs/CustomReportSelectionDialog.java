/*
 * Lists saved custom report settings, plus a "<NewCustomReport>" placeholder, in a modal table
 * sorted by name with each report's schedule. The constructor loads the settings map and the
 * sorted name list, and `createContents` builds one table row per name, so row i always stands for
 * `reportNames.get(i)`. Generate (button or double-click) builds a SQL query on the base report
 * chosen by the settings and displays it as PDF, while Edit closes this dialog and opens
 * `ReportEditDialog` with the shared map. The chosen row index is remembered between openings
 * under a memory property.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.ReportSchedule;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CustomReportSelectionDialog extends Dialog{

	Logger log=Logger.getLogger("CustomReportDialog");
	protected Shell shell;
	Shell parentShell;
	protected Display display;
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Stores a row index, not a report name, so after reports are added or removed the remembered
	 * index may select a different report.
	 */
	private static final String lastReportProperty="CustomReportSelectionDialog.lastReport";
	/**
	 * Indexed by each setting's base report index to find the report that gets generated.
	 */
	private Report[] baseReports;
	
	//Instance specific variables
	@SuppressWarnings("unchecked")
	HashMap<String,ReportCustomSettings> customReports=null;
	int numReports;
	List<String> reportNames;
	Table reportsTable;
	private ReportCustomSettings selectedReport;
	
	 /**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	
    @SuppressWarnings("unchecked")
	public CustomReportSelectionDialog(Shell parent,int style,Report[] baseReports){
		// Loads the saved map or starts empty, then makes sure the placeholder entry exists, so
		// the table always has at least one row.
		super(parent,style);
		this.parentShell=parent;
		this.baseReports=baseReports;
		customReports=(HashMap<String,ReportCustomSettings>)Util.getObject("CustomReports");
		if (customReports==null)
			customReports=new HashMap<String,ReportCustomSettings>();
			
		if (customReports.get(dialogMsgResource.getMessage("<NewCustomReport>"))==null)
			customReports.put(dialogMsgResource.getMessage("<NewCustomReport>"),new ReportCustomSettings(dialogMsgResource.getMessage("<NewCustomReport>")));
		
		numReports=customReports.size();
		reportNames=new ArrayList<String>(customReports.keySet());
		// Sorted with natural `String` ordering; table rows are created in this order, which is
		// what lets a selection index map back to a name.
		Collections.sort(reportNames);
	}
	
	public void open() {
		
		createContents();
		shell.setMinimumSize(250,100);
		shell.layout();
		shell.pack();
		
		// Centred over the parent the same way as the other dialogs: (parent extent - own
		// extent)/2 + parent origin on each axis.
		Rectangle parentSize=getParent().getBounds();
		Rectangle mySize=shell.getBounds();
		
		int locationX,locationY;
		locationX=(parentSize.width-mySize.width)/2+parentSize.x;
		locationY=(parentSize.height-mySize.height)/2+parentSize.y;
		shell.setLocation(new Point(locationX,locationY));
		
		shell.open();
		
		display=getParent().getDisplay();
		while (!shell.isDisposed()) 
			if (!display.readAndDispatch()) 
				display.sleep();
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents(){
		
		// Application-modal child of the parent's shell, so other windows are blocked while it is
		// open.
		shell=new Shell(getParent().getShell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		
		shell.setText(dialogMsgResource.getMessage("SelectCustomReport"));
		
		reportsTable=new Table(shell,SWT.FULL_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		reportsTable.setLayoutData(new GridData(GridData.FILL,GridData.CENTER, false, false));
		reportsTable.setLinesVisible(true);
		reportsTable.setHeaderVisible(true);
		TableColumn nameTC=new TableColumn(reportsTable,SWT.NONE);
		nameTC.setText(dialogMsgResource.getMessage("Name"));
		TableColumn scheduleTC=new TableColumn(reportsTable,SWT.NONE);
		scheduleTC.setText(dialogMsgResource.getMessage("Schedule")+":");
		
		//adds all reports to table
		TableItem reportItems[]=new TableItem[reportNames.size()];

		for (int idx=0; idx<reportNames.size(); idx++)
		{
			reportItems[idx]=new TableItem(reportsTable,SWT.NONE);
			String reportName=reportNames.get(idx);
			// Real reports show their schedule text; names starting with "<", such as the
			// placeholder, get an empty cell.
			ReportSchedule schedule=customReports.get(reportName).getSchedule();
			String scheduleText="";
			if (!reportName.startsWith("<"))
				scheduleText=ReportEditDialog.getScheduleText(schedule);
			reportItems[idx].setText(0,reportName);
			reportItems[idx].setText(1, scheduleText);
		}
		
		nameTC.pack();
		scheduleTC.pack();
		// Restores the previously used row index; the call is given 0 and the last row index along
		// with the key.
		int selected=Util.getMemoryIntegerProperty(lastReportProperty,0,reportNames.size()-1);
		reportsTable.setSelection(selected);
		
		// Starts as the placeholder; both actions replace it from the current table selection
		// before using it.
		selectedReport=customReports.get(dialogMsgResource.getMessage("<NewCustomReport>"));
		
		Composite composite=new Composite(shell,SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 3;
		composite.setLayout(gridLayout_1);
		
		// Double-clicking a row does the same as pressing Generate.
		reportsTable.addListener(SWT.MouseDoubleClick,new Listener() {
			public void handleEvent(Event event) {
				generateAction();
			}
		});
		
		Button generateButton = new Button(composite, SWT.NONE);
		generateButton.setText(dialogMsgResource.getMessage("GenerateReport"));
		generateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				generateAction();
			}
		});
		
		
		Button editButton = new Button(composite, SWT.NONE);
		editButton.setText(dialogMsgResource.getMessage("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editAction();
			}
		});
		
		Button cancelB=new Button(composite,SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Cancel"));
		cancelB.addSelectionListener(new SelectionAdapter(){
			
			public void widgetSelected(SelectionEvent e){
				// Disposing the shell ends the event loop in `open()`.
				shell.dispose();
			}
		});
	}

	private void editAction() {
		int selected=reportsTable.getSelectionIndex();
		// The selection index is translated to a name through `reportNames`, relying on rows and
		// names sharing one order.
		selectedReport=customReports.get(reportNames.get(selected));
		
		log.info("custom report edit:"+selectedReport);
		// This dialog is disposed before the editor opens, so the editor's parent is the original
		// parent shell rather than this one.
		shell.dispose();
		Util.saveMemoryProperty(lastReportProperty,selected+"");
		new ReportEditDialog(parentShell,SWT.APPLICATION_MODAL).open(selectedReport,customReports,baseReports);
	}

	private void generateAction() {
		//based on selected row in table, find out which report to generate
		selectedReport=customReports.get(reportNames.get(reportsTable.getSelectionIndex()));
		
		log.info("custom report generation:"+selectedReport);
		
		// Selecting the placeholder does nothing on Generate, and its index is then not saved as
		// the last report.
		if (selectedReport.getReportName().equals(dialogMsgResource.getMessage("<NewCustomReport>")))
			return;

		Util.saveMemoryProperty(lastReportProperty,reportsTable.getSelectionIndex()+"");	
		
		final ReportCustomSettings settings=selectedReport;
		final Report baseReport=baseReports[settings.getBaseReportIndex()];
		// The base report object is shared through `baseReports` and is configured in place with
		// this setting's PDF options, query, column positions and sort order.
		baseReport.setPDFsettings(settings.getPDFSettings());
		
		log.info("generate report for settings:\n"+settings);
		
		// Runs the runnable on the UI thread while showing a busy cursor, so the dialog does not
		// respond until generation finishes.
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			public void run() {
				try{
					ArrayList<String> cols=new ArrayList<String>();
					// The query always starts with the id column, ahead of the user's columns.
					cols.add("id");
					// A `LinkedHashMap` keeps built-in columns in the user's order. For example,
					// items [A, B, C] where only B is a table column give cols [id, B] and
					// positions {A=0, C=2}.
					HashMap<String,Integer> positions=new LinkedHashMap<String,Integer>();
					
					String tableName=baseReport.getTableName();
					String items[]=selectedReport.getColumnNames();
					
					for (int i=0; i<items.length; i++){
						String colName=items[i];
						try {
							// Names that are real table columns go into the SQL query. Any other
							// name is treated as a built-in column and recorded with its position
							// i in the user's column order. If the lookup throws, the error is
							// logged and passed on, and the report is not generated.
							if (Arrays.asList(DBTableMgr.getTableColumnNames(tableName)).contains(colName))
								cols.add(colName);
							
							else
								positions.put(colName, i);
						
						} catch (IOException e) {
							log.error("Error: ", e);
							throw e;
						}
					}
					
					// The query uses the table columns in the user's order and one filter taken
					// from the settings.
					SqlSelectQuery sqlSelectQuery=new SqlSelectQuery(tableName,cols);
										
					sqlSelectQuery.addFilters(new SqlSelectQueryFilter[]{selectedReport.getFilter()});
					baseReport.addSqlQuery(sqlSelectQuery);
					baseReport.addBuiltInColumnPositions(positions);
					baseReport.addSortByColumn(settings.getSortColumns());
					
					// If populating fails, a generic report generation error is reported; any
					// exception raised in the block is reported with its message. Both errors are
					// shown against this dialog's shell.
					if(baseReport.populate(settings.getBaseSettings(),Report.OUT_PDF))
						baseReport.display(Report.OUT_PDF);
					else
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("ReportGenerationError"));
				}
				catch (Exception e) {ApplicationExceptionHandler.handle(shell, new FMApplicationException(e.getMessage()));}
			}
		});
	}
}
