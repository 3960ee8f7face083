/*
 * Lets a user edit one custom report definition: its name, base report, PDF display text, selected
 * and sort columns, base filters, an added SQL filter and a schedule. open stores the caller's
 * settings, map and base reports, builds every widget through createContents, centres the shell
 * over its parent and runs the event loop until the shell is disposed. The Save, Delete, Generate
 * and Export buttons each rebuild a ReportCustomSettings from the widgets through getSettings
 * before acting. The selected-columns table shows translated display names and keeps SQL names as
 * item data, and each sort combo lists the same display names after a leading blank entry. Save
 * and delete change the shared reports map in place and write it out with Util.saveObject under
 * "CustomReports".
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterWidget;
import com.raldavo.fm.gui.tableview.dialogs.CustomReportColumnSelectionDialog;
import com.raldavo.fm.gui.widgets.ReportSettingsSelector;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.io.ReportPDFSettings;
import com.raldavo.fm.io.ReportSettings;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.ReportSchedule;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The widget fields are only assigned in createContents, so open must run before any listener or
 * helper that reads them.
 */
public class ReportEditDialog extends Dialog {
	/**
	 * Static so that the static getScheduleText can look up its messages without an instance.
	 */
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Indexed in the same order as the base-report combo entries, so a combo selection index is
	 * also an index into this array.
	 */
	Report [] baseReports;
	/**
	 * The base report currently chosen in the combo; the combo listener replaces it, and
	 * getColumns and the column Change button read it.
	 */
	Report baseReport;
	ReportSettingsSelector settingsSelector;
	private Composite baseComp;
	private Label scheduleLabel;
	private Composite stringsComp;
	private Combo paperTypeCombo;
	private Text logoFileText;
	private Combo  orientationCombo;
	private Text reportTitleText;
	private Text reportHeadingText;
	private Text countText;
	private Combo baseReportCombo;
	/**
	 * Size of both sortCombos and sortLabels; getSettings builds its sort array with three literal
	 * blanks, which must match this count.
	 */
	private final int numSortColumns = 3;
	private Combo[] sortCombos = new Combo[numSortColumns];
	private String[] sortLabels = new String[numSortColumns];
	private Text reportNameText;
	private Spinner logoSizeSpinner;
	protected Shell shell;
	protected Display display;
	private CreateFilterWidget createFilterWidget;
	
	/**
	 * Map owned by the caller and changed in place by saveAction and deleteAction, so the caller
	 * sees additions and removals after open returns.
	 */
	Map<String, ReportCustomSettings> reports;
	private ReportCustomSettings origSettings;
	Logger log = Logger.getLogger("ReportEditDialog");
	/**
	 * First set from the base report's PDF column names; the combo listener replaces it, and each
	 * getSettings call overwrites it with the SQL names held in the table.
	 */
	String[] columnNames;
	private Group addedFiltersGroup;
	/**
	 * Holds a clone of the saved schedule, or the result of the schedule dialog;
	 * updateScheduleLabel replaces null with a new ReportSchedule, so it is non-null once
	 * createContents finishes.
	 */
	private ReportSchedule schedule;
	Composite buttonsComp;
	final static int SAVE_OK = 0;
	final static int SAVE_PROBLEM = 1;
	/**
	 * Each item's text is the translated column name and its data is the SQL column name;
	 * getSettings and generateAction read the data, not the text.
	 */
	private Table selectedColumns;
	private Group baseFiltersGroup;
	
	/**
	 * The first sort label reads "Sort_by:" and every later one reads "then_by:", matching the
	 * order of the three sort combos.
	 */
	public ReportEditDialog(Shell parent, int style) {
	super(parent, style);
	sortLabels[0] = dialogMsgResource.getMessage("Sort_by") + ":";
	for (int idx = 1; idx < numSortColumns; idx ++)
	    sortLabels[idx] = dialogMsgResource.getMessage("then_by") + ":";
	}
	
	/**
	 * Blocks until the shell is disposed and then returns 1 on every path.
	 * origSettings.getBaseReportIndex() must be a valid index into baseReports, or the lookup
	 * below throws.
	 */
	public int open(ReportCustomSettings origSettings, Map<String, ReportCustomSettings>reports, Report[] baseReports)
	{

		this.origSettings  = origSettings;
		log.info("edit custom report:" + origSettings);
		this.baseReports = baseReports;
		this.reports = reports;
		baseReport = baseReports[origSettings.getBaseReportIndex()];
		// The table itself is filled from the saved settings' column names in createContents; this
		// array is only the base report's default list until getSettings overwrites it.
		columnNames = baseReport.getPDFsettings().getColumnNames();
				
		
	    Shell parent = getParent();
	    display = parent.getDisplay();
	    createContents();

	    // Layout and pack come first so that shell.getBounds gives the preferred size used for
	    // centring.
	    shell.layout();
	    shell.pack();
	    
	    Rectangle parentSize = getParent().getBounds();
	    Rectangle mySize = shell.getBounds();

	    int locationX, locationY;
	    // Centres within the parent's bounds; for example a parent at x 100 and width 1000 with a
	    // dialog 600 wide gives (1000 - 600) / 2 + 100 = 300.
	    locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
	    locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

	    shell.setLocation(new Point(locationX, locationY));
	
		shell.open();
		
		// The loop ends only once Cancel, Delete, a completed save or the window close disposes
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return 1;
	}
	
	protected void createContents() {
		
		
	    // Modal to the parent's shell and resizable; every other widget hangs off this shell.
	    shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		
		// The width and height hint of 850 by 480 fix the visible area, and baseComp is scrolled
		// inside it once packed to its own preferred size.
		ScrolledComposite scrollComp = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
		ScrollBar verticalBar = scrollComp.getVerticalBar();
		// Each click on the scroll arrows moves the content 10 pixels.
		verticalBar.setIncrement(10);
		scrollComp.setLayout(new FillLayout());
		scrollComp.setLayoutData(new GridData(850,480));
		baseComp = new Composite(scrollComp, SWT.NONE);

		GridLayout gl = new GridLayout();
		baseComp.setLayout(gl);
		scrollComp.setContent(baseComp);
		
		// Works on a clone so that edits made through the schedule dialog are not made on the
		// object held by origSettings.
		schedule = origSettings.getSchedule();
		if(schedule != null)
			schedule = schedule.clone();
		
		Composite reportNameComp = new Composite(baseComp, SWT.NONE);
		reportNameComp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		GridLayout reportNameGL = new GridLayout();
		reportNameGL.numColumns = 2;
		reportNameComp.setLayout(reportNameGL);
		Label reportNameLabel = new Label(reportNameComp, SWT.NONE);
		reportNameLabel.setText(dialogMsgResource.getMessage("reportName") + ":");
		reportNameText = new Text(reportNameComp, SWT.BORDER);
		reportNameText.setText(origSettings.getReportName());
		reportNameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Label basedOnLabel = new Label(reportNameComp, SWT.NONE);
		basedOnLabel.setText(dialogMsgResource.getMessage("basedOn"));
		baseReportCombo = new Combo(reportNameComp, SWT.READ_ONLY);
		baseReportCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		// Entries are added in array order, so the combo index and the baseReports index agree.
		for(Report report : baseReports)
		{
			baseReportCombo.add(report.getName());
		}
		baseReportCombo.select(origSettings.getBaseReportIndex());
		// Switching base report resets title, count text, logo file, logo size, base filters, the
		// selected columns (to the new report's default list) and the added-filter widget. Sort
		// combos drop back to blank, and the heading text is kept.
		baseReportCombo.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				int index = baseReportCombo.getSelectionIndex();
				baseReport = baseReports[index];
				log.info("base report changed to:" + baseReport.getName());
				reportTitleText.setText(baseReport.getPDFsettings().getTitle());
				countText.setText(baseReport.getPDFsettings().getCountText());
				stringsComp.pack();
				logoFileText.setText(baseReport.getPDFsettings().getLogoFile());
				// Moving the caret to the end keeps the end of a long path in view.
				logoFileText.setSelection(logoFileText.getText().length());
				logoSizeSpinner.setSelection(baseReport.getPDFsettings().getLogoSizing());
				settingsSelector.changeSelections(baseReport);
				columnNames = baseReport.getPDFsettings().getColumnNames();
				// update the selected columns list when the base report changes
				selectedColumns.removeAll();
				// Index 0 of every sort combo is the blank entry meaning no sort, so column i of
				// the table sits at combo index i + 1.
				for (int idx = 0; idx < numSortColumns; idx ++) {
				    sortCombos[idx].removeAll();
				    sortCombos[idx].add("");
				}
				String[] cols = columnNames;
				List<String> tranlatedColumns = getTranslatedColumns(cols, baseReport.getTableName());
				// getTranslatedColumns returns one name per SQL name in the same order, so entry i
				// pairs with cols[i].
				for (int i = 0; i < tranlatedColumns.size(); i++) {
				    TableItem tableItem = new TableItem(selectedColumns, SWT.NONE);
				    tableItem.setText(tranlatedColumns.get(i));
				    tableItem.setData(cols[i]);
				    // update the list of choices for the sort combos
				    for (int idx = 0; idx < numSortColumns; idx ++)
					sortCombos[idx].add(tranlatedColumns.get(i));
				}
				// reset the sort combos
				for (int idx = 0; idx < numSortColumns; idx ++)
				    sortCombos[idx].select(0);
				// The added-filter widget is pointed at the new table and its SQL column list so
				// that it offers that table's columns.
				createFilterWidget.refresh(baseReport.getTableName(), getColumns());
				// Packing again lets the containers resize to the replaced table rows and filter
				// widgets.
				baseComp.pack();
				baseFiltersGroup.pack();
				addedFiltersGroup.pack();
			}
			
			// A default selection (for example pressing Enter) is only logged and does not change
			// the base report.
			public void widgetDefaultSelected(SelectionEvent e) {
				log.info("base report combo default selected index: " + baseReportCombo.getSelectionIndex());
			}
		});
		
		// Empty label filling the free cell of the two-column grid.
		new Label(reportNameComp, SWT.NONE);

		
		Group displaySettingsGroup = new Group(baseComp, SWT.NONE);
		displaySettingsGroup.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		displaySettingsGroup.setText(dialogMsgResource.getMessage("DisplaySettings"));
		displaySettingsGroup.setLayout(new GridLayout());
		Composite stringsColumnsComp = new Composite(displaySettingsGroup, SWT.NONE);
		GridLayout stringsColumnsGL = new GridLayout();
		stringsColumnsGL.numColumns = 2;
		stringsColumnsComp.setLayout(stringsColumnsGL);
		stringsComp = new Composite(stringsColumnsComp, SWT.NONE);
		GridLayout stringsGL = new GridLayout();
		stringsGL.numColumns = 2;
		stringsComp.setLayout(stringsGL);
		Label reportHeadingLabel = new Label(stringsComp, SWT.NONE);
		reportHeadingLabel.setText(dialogMsgResource.getMessage("reportHeading") + ":");

		reportHeadingText = new Text(stringsComp, SWT.BORDER);
		reportHeadingText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		reportHeadingText.setText(origSettings.getPDFSettings().getHeading());

		Label reportTitleLabel = new Label(stringsComp, SWT.NONE);
		reportTitleLabel.setText(dialogMsgResource.getMessage("reportTitle") + ":");

		reportTitleText = new Text(stringsComp, SWT.BORDER);
		reportTitleText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		reportTitleText.setText(origSettings.getPDFSettings().getTitle());

		// The blank label takes the first column so the help text lines up under the title field.
		new Label(stringsComp, SWT.NONE);
		Label titleHelpLabel = new Label(stringsComp, SWT.NONE);
		titleHelpLabel.setText("      " + dialogMsgResource.getMessage("reportTitleHelp"));
		titleHelpLabel.pack();

		// Two blank labels make an empty row before the summary text line.
		new Label(stringsComp, SWT.NONE);
		new Label(stringsComp, SWT.NONE);
		
		Label countLabel = new Label(stringsComp, SWT.NONE);
		countLabel.setText(dialogMsgResource.getMessage("summaryText") + ":");
		countText = new Text(stringsComp, SWT.BORDER);
		countText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		countText.setText(origSettings.getPDFSettings().getCountText());
		// Sizes the count field to the help label's measured size.
		countText.setSize(titleHelpLabel.getSize());

		Group columnSelectionGroup = new Group(stringsColumnsComp, SWT.NONE);
		GridLayout columnGL = new GridLayout();
		columnGL.numColumns = 2;
		columnSelectionGroup.setLayout(columnGL);
		Label columnHeader = new Label(columnSelectionGroup, SWT.NONE);
		columnHeader.setText(dialogMsgResource.getMessage("SelectedColumns"));
		columnHeader.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		new Label(columnSelectionGroup, SWT.NONE);
		selectedColumns = new Table(columnSelectionGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		selectedColumns.setLayoutData(new GridData(150,100));
		Button changeButton = new Button(columnSelectionGroup, SWT.NONE);
		changeButton.setText(dialogMsgResource.getMessage("change"));
		// Opens the column chooser with the current SQL names and every column of the base table.
		// A null result means cancel and leaves everything unchanged; otherwise the table and sort
		// combos are rebuilt, trying to keep each earlier sort choice.
		changeButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
			    TableItem[] items = selectedColumns.getItems();
			    String[] selectedCols = new String[items.length];
			    for (int i = 0; i < items.length; i++)
				selectedCols[i] = (String)items[i].getData();
				    
			    String[] sqlColumnNames = getColumns();
			    
			    
			    
				Object selectedSqlColumns = new CustomReportColumnSelectionDialog(shell, SWT.NONE, selectedCols, sqlColumnNames, baseReport.getTableName()).open();
				
				if(selectedSqlColumns == null) // cancelled
					return; 

				selectedColumns.removeAll();
				// The current sort selections are saved as display text before the combos are
				// cleared, so they can be matched against the new list.
				int[] sortIndex = new int[numSortColumns];
				String[] sortSelection = new String[numSortColumns];
				for (int idx = 0; idx < numSortColumns; idx ++) {
				    sortIndex[idx] = sortCombos[idx].getSelectionIndex();
				    sortSelection[idx] = "";
				    // An index of -1 means nothing is selected, and the choice stays blank.
				    if (sortIndex[idx] != -1) {
					sortSelection[idx] = sortCombos[idx].getItem(sortIndex[idx]);
				    }
				    sortCombos[idx].removeAll();
				    sortCombos[idx].add("");
				}
				String[] cols = (String[])selectedSqlColumns;
				List<String> tranlatedColumns = getTranslatedColumns(cols, baseReport.getTableName());
				for (int i = 0; i < tranlatedColumns.size(); i++) {
				    TableItem tableItem = new TableItem(selectedColumns, SWT.NONE);
				    tableItem.setText(tranlatedColumns.get(i));
				    tableItem.setData(cols[i]);
				    for (int idx = 0; idx < numSortColumns; idx ++)
					sortCombos[idx].add(tranlatedColumns.get(i));
				}
				// indexOf gives -1 when a column is no longer selected, and + 1 turns that into 0,
				// the blank entry; a column now at list position 2 is selected at combo index 3.
				for (int idx = 0; idx < numSortColumns; idx ++) {
				    int index = tranlatedColumns.indexOf(sortSelection[idx]) + 1;
				    sortCombos[idx].select(index);
				}
			}
		});
		
		Composite sortComp = new Composite(columnSelectionGroup, SWT.NONE);
		GridLayout sortGL = new GridLayout();
		sortGL.numColumns = 2;
		sortComp.setLayout(sortGL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		sortComp.setLayoutData(gd);
		// Builds one label and combo pair per sort level, each combo seeded with the blank no-sort
		// entry.
		for (int idx = 0; idx < numSortColumns; idx ++) {
		    Label sortLabel = new Label(sortComp, SWT.NONE);
		    sortLabel.setText(sortLabels[idx]);
		    sortCombos[idx] = new Combo(sortComp, SWT.NONE);
		    sortCombos[idx].setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		    sortCombos[idx].add("");
		}
		
		// The table starts from the columns saved in the settings, not from the base report's
		// default list.
		String[] colNames = origSettings.getColumnNames();
		List<String> tranlatedColumns = getTranslatedColumns(colNames, baseReport.getTableName());
		for (int i = 0; i < tranlatedColumns.size(); i++) {
		    TableItem tableItem = new TableItem(selectedColumns, SWT.NONE);
		    tableItem.setText(tranlatedColumns.get(i));
		    tableItem.setData(colNames[i]);
		    // populate the sort combos drop downs with the possible selections
		    for (int idx = 0; idx < numSortColumns; idx ++)
			sortCombos[idx].add(tranlatedColumns.get(i));
		}
		// Missing sort settings, or fewer than three, are replaced by three blanks so the loop
		// below can index every level.
		String[] sortColumns = origSettings.getSortColumns();
		if (sortColumns == null || sortColumns.length < numSortColumns) {
		    sortColumns = new String[numSortColumns];
		    for (int i = 0; i < numSortColumns; i++)
			sortColumns[i] = "";
		}
		// Saved sort columns are SQL names, so each is translated and looked up in the display
		// list; the + 1 skips the blank entry, and a name that is not found gives 0, meaning no
		// sort.
		for (int idx = 0; idx < numSortColumns; idx ++) {
		    sortCombos[idx].select(0);
		    if (sortColumns[idx] != null && sortColumns[idx].length() != 0) {
			sortColumns[idx] = Util.getCustomReportColumnName(baseReport.getTableName(), sortColumns[idx]);
			log.info("tranlated sort column(read from settings):" + sortColumns[idx]);
		    	int index = tranlatedColumns.indexOf(sortColumns[idx]) + 1;
		    	sortCombos[idx].select(index);
		    }
		}
		
		Composite paperLogoComp = new Composite(displaySettingsGroup, SWT.NONE);
		paperLogoComp.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
		GridLayout paperLogoGL = new GridLayout();
		paperLogoGL.numColumns = 5;
		paperLogoComp.setLayout(paperLogoGL);
		Label paperOrientationLabel = new Label(paperLogoComp, SWT.NONE);
		paperOrientationLabel.setText(dialogMsgResource.getMessage("paperOrientation") + ":");
		orientationCombo = new Combo(paperLogoComp, SWT.NONE);
		orientationCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		orientationCombo.add(dialogMsgResource.getMessage("portrait"));
		orientationCombo.add(dialogMsgResource.getMessage("landscape"));
		// Index 0 is portrait and 1 landscape, following the order of the add calls; getSettings
		// stores the selection index back.
		orientationCombo.select(origSettings.getPDFSettings().getOrientation());


		Label logoFileLabel = new Label(paperLogoComp, SWT.NONE);
		logoFileLabel.setText(dialogMsgResource.getMessage("logoFile") + ":");
		logoFileLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		logoFileText = new Text(paperLogoComp, SWT.BORDER);
		logoFileText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		logoFileText.setText(origSettings.getPDFSettings().getLogoFile());
		logoFileText.setSelection(logoFileText.getText().length());
		// Not editable by typing, so the path changes only through the file chooser button.
		logoFileText.setEditable(false); 
		GridData logoFileGD = new GridData();
		logoFileGD.widthHint = 275;
		// Replaces the layout data set above with a fixed width hint of 275 pixels.
		logoFileText.setLayoutData(logoFileGD);
		log.info("logo file:" + origSettings.getPDFSettings().getLogoFile());

		Button chooseFileButton = new Button(paperLogoComp, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				// Opens the file dialog on the current path; a null result means cancel and keeps
				// the old path.
				FileDialog fd = new FileDialog(shell);
				fd.setText(dialogMsgResource.getMessage("SelectLogoFile"));
				fd.setFileName(logoFileText.getText());
				String filename = fd.open();
				if (filename != null) {
					logoFileText.setText(filename);
					logoFileText.setSelection(filename.length());
				}
			}
		});
		chooseFileButton.setText(dialogMsgResource.getMessage("change"));

		Label paperTypeLabel = new Label(paperLogoComp, SWT.NONE);
		paperTypeLabel.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
		paperTypeLabel.setText(dialogMsgResource.getMessage("paperType") + ":");
		paperTypeCombo = new Combo(paperLogoComp, SWT.NONE);
		paperTypeCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Offers the standard page types, but the saved value is set as text and the combo is
		// editable, so it can hold a value outside that list.
		paperTypeCombo.setItems(Report.getPageTypes());
		paperTypeCombo.setText(origSettings.getPDFSettings().getPaperType());
		
		Label logoSizingLabel = new Label(paperLogoComp, SWT.NONE);
		logoSizingLabel.setText(dialogMsgResource.getMessage("logoSize(%)") + ":");
		logoSizeSpinner = new Spinner(paperLogoComp, SWT.BORDER);
		// With the Spinner's default minimum of 0, logo sizing runs from 0 to 400 percent.
		logoSizeSpinner.setMaximum(400);
		logoSizeSpinner.setSelection(origSettings.getPDFSettings().getLogoSizing());
		
		new Label(displaySettingsGroup, SWT.NONE);
		
		baseFiltersGroup = new Group(baseComp, SWT.NONE);
		baseFiltersGroup.setText(dialogMsgResource.getMessage("BaseFilters"));
		baseFiltersGroup.setLayout(new GridLayout());
		// The selector is built for the current base report, loads that report's choices, and only
		// then has the saved base settings applied on top.
		settingsSelector = new ReportSettingsSelector(baseFiltersGroup, SWT.NONE, baseReport, log);
		settingsSelector.changeSelections(baseReport);
		settingsSelector.setSettings(origSettings.getBaseSettings());
		
		addedFiltersGroup = new Group(baseComp, SWT.NONE);
		addedFiltersGroup.setText(dialogMsgResource.getMessage("AddedFilter"));
		addedFiltersGroup.setLayout(new GridLayout());
		
		// A local variable that shadows the field; it names the same report, since the combo was
		// just set to the saved index.
		Report baseReport = baseReports[baseReportCombo.getSelectionIndex()];
		String tableName = baseReport.getTableName();
		// The added filter is edited against the base report's table and starts from the saved
		// filter.
		createFilterWidget = new CreateFilterWidget(addedFiltersGroup, tableName, null, null);
		createFilterWidget.setFilter(origSettings.getFilter());
		// Packing fixes baseComp's size to its contents, which sets the extent the scroll bar
		// covers.
		baseComp.layout();
		baseComp.pack();
		
		buttonsComp = new Composite(shell, SWT.NONE);
		GridData buttonsGD = new GridData(GridData.END, GridData.FILL, false, false);
		buttonsGD.horizontalAlignment = GridData.END;
		buttonsComp.setLayoutData(buttonsGD);
		GridLayout buttonsGL = new GridLayout();
		buttonsGL.numColumns = 7;
		buttonsComp.setLayout(buttonsGL);
		Composite ScheduleComp = new Composite(buttonsComp,SWT.NONE);
		GridLayout scheduleGL = new GridLayout();
		ScheduleComp.setLayout(scheduleGL);
		Button scheduleButton = new Button(ScheduleComp, SWT.NONE);
		scheduleButton.setText(dialogMsgResource.getMessage("ViewEditSchedule"));
		// The schedule dialog gets the current schedule plus a fresh snapshot of the settings, and
		// its result replaces the field; updateScheduleLabel turns a null result into a new
		// ReportSchedule.
		scheduleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				schedule  = (new ReportScheduleDialog(shell, SWT.APPLICATION_MODAL)).open(schedule, getSettings());
				updateScheduleLabel();
			}
		});
		scheduleLabel = new Label(ScheduleComp, SWT.NONE);
		// The first call fills the label and also makes sure the schedule field is non-null before
		// any save.
		updateScheduleLabel();
		
		Button deleteButton = new Button(buttonsComp, SWT.NONE);
		GridData deleteButtonGD = new GridData();
		deleteButtonGD.horizontalIndent = 20;
		deleteButton.setLayoutData(deleteButtonGD);
		deleteButton.setText(dialogMsgResource.getMessage("DeleteReport"));
		// After OK the shell closes in every case. The entry is removed only when the name field
		// differs from the new-report placeholder, and the key removed is the name currently
		// typed.
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL);
				mb.setText(dialogMsgResource.getMessage("ReportDeleteConfirmation"));
				mb.setMessage(dialogMsgResource.getMessage("ReportDeleteConfirmationQuery"));
				int response = mb.open();
				if(response == SWT.OK)
				{					
					ReportCustomSettings currentSettings = getSettings();
					if(!currentSettings.getReportName().equals(dialogMsgResource.getMessage("<NewCustomReport>")))
						deleteAction();
					shell.dispose();
				}
			}
		});
		
		Button generateButton = new Button(buttonsComp, SWT.NONE);
		generateButton.setText(dialogMsgResource.getMessage("GenerateReport"));
		generateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Generate and Export share generateAction and differ only in the output type
					// they pass.
					generateAction(Report.OUT_PDF);
				} catch(FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		
		Button exportToExcelButton = new Button(buttonsComp, SWT.NONE);
		exportToExcelButton.setText(dialogMsgResource.getMessage("ExportDataToExcel"));
		exportToExcelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					generateAction(Report.OUT_EXCEL);
				} catch(FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		Button saveButton =  new Button(buttonsComp, SWT.NONE);
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					saveAction();
				} catch(FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		saveButton.setText(dialogMsgResource.getMessage("SaveReportSettings"));
		
		Button cancelButton = new Button(buttonsComp, SWT.NONE);
		cancelButton.setLayoutData(new GridData());
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		
		// Users without admin authentication can still generate and export, but cannot delete,
		// save or change the schedule.
		if(!SecurityModel.getInstance().isAdminAuthenticated()) {
			deleteButton.setEnabled(false);
			saveButton.setEnabled(false);
			scheduleButton.setEnabled(false);
			}
	   
		shell.setText(dialogMsgResource.getMessage("CreateEditCustomReport"));
	}
	
	/**
	 * validate throws out to the button listener, which shows the error. The placeholder name or
	 * an empty column list stops the save with a warning, and an existing name needs confirmation.
	 * Then the relative-date choice is made, the map is stored and persisted, the schedule is set
	 * up and the dialog closes.
	 */
	private void saveAction() throws FMApplicationException
	{

		validate();
		ReportCustomSettings currentSettings = getSettings();
		log.info("save custom report:" + currentSettings);
		// schedule is never null here, because updateScheduleLabel replaced any null when the
		// dialog was built.
		log.info("save custom report schedule:" + schedule.toString());
		if(currentSettings.getReportName().equals(dialogMsgResource.getMessage("<NewCustomReport>")))
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			mb.setMessage(dialogMsgResource.getMessage("ReportCanNotBeSaved") + "\n" + dialogMsgResource.getMessage("PleaseChangeTheReportName"));
			mb.open();	
			return;
		}
		
		else if(currentSettings.getColumnNames().length == 0)
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			mb.setMessage(dialogMsgResource.getMessage("ReportCanNotBeSaved") + "\n" + dialogMsgResource.getMessage("PleaseSelectAtLeastOneColumn"));
			mb.open();	
			return;
		}
		else
		{
			// Any existing key triggers the prompt, including the report's own entry when it is
			// re-saved under the same name.
			if(reports.containsKey(currentSettings.getReportName()))
			{
				MessageBox mb = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK| SWT.CANCEL);
                mb.setMessage(dialogMsgResource.getMessage("ReSaveCustomReportMessage", new String[]{currentSettings.getReportName()}));
                int result = mb.open();
                if(result == SWT.CANCEL)
                	return;
			}
		}
		MessageBox mb;
		
		// relativeTime defaults to YES, so a report with no period and no dates is saved without a
		// prompt. A period asks about the named period; otherwise one or two dates pick the
		// singular or plural date question.
		Integer period = currentSettings.getBaseSettings().getPeriod();
		int relativeTime = SWT.YES;
		mb = new MessageBox(shell, SWT.ICON_QUESTION| SWT.YES | SWT.NO);
		if (period != null) {
		    mb.setMessage(dialogMsgResource.getMessage("saveCustomReportRelativePeriodQuery", new String[]{ReportSettingsSelector.periods[period]}));
		    relativeTime = mb.open();
		} else {
		    int numDates = baseReports[currentSettings.getBaseReportIndex()].numberOfDates();
		    if (numDates > 0) {
			if (numDates == 1)
			    mb.setMessage(dialogMsgResource.getMessage("saveCustomReportRelativeDateQuery"));
			else if (numDates == 2)
			    mb.setMessage(dialogMsgResource.getMessage("saveCustomReportRelativeDatesQuery"));
			relativeTime = mb.open();
			log.info("numDates:" + numDates);
		    }
		}
                // Answering No turns the base settings into fixed dates before they are stored.
                if (relativeTime == SWT.NO) {
		    currentSettings.getBaseSettings().setAbsoluteDatesOnly();
		}
		
        // put replaces any entry with the same name, and the whole map is written out again.
        reports.put(currentSettings.getReportName(), currentSettings);
        Util.saveObject("CustomReports", reports);
        
        // Hands the saved settings to their schedule so that it can plan the report's runs.
        currentSettings.getSchedule().schedule(currentSettings);
		
		mb = new MessageBox(shell, SWT.ICON_INFORMATION);
		mb.setMessage(dialogMsgResource.getMessage("savedCustomReportConfirmation",new String[]{currentSettings.getReportName()}));
		
		mb.open();
		shell.dispose();
	}
	
	/**
	 * The settings are rebuilt from the widgets, so the map key and the schedule come from the
	 * current name field and the current schedule field.
	 */
	private void deleteAction()
	{
		ReportCustomSettings currentSettings= getSettings();
		reports.remove(currentSettings.getReportName());
		ReportSchedule reportSchedule = currentSettings.getSchedule();
		if(reportSchedule != null)
			reportSchedule.removeNotification(currentSettings);
		
		// The map is persisted after the removal so the deletion is stored.
		Util.saveObject("CustomReports", reports);
	}
	/**
	 * Rejects a start date after the end date unless the base-report combo is at index 1 or 2, and
	 * rejects settings with no device types; each failure is thrown with its message key.
	 */
	private void validate() throws FMApplicationException
	{
		ReportSettings settings = settingsSelector.getSettings();


		Date startDate = settings.getStartDateD();
		Date endDate = settings.getEndDateD();
		if(startDate.after(endDate) &&
		        baseReportCombo.getSelectionIndex() != 1 &&
		        baseReportCombo.getSelectionIndex() != 2) {
			throw new FMApplicationException("StartDateAfterEndDate");
		}
		
		if (settings.getDeviceTypes().isEmpty())
			throw new FMApplicationException("NoDeviceIsSelected");

	}
	/**
	 * outputType OUT_PDF comes from the Generate button and OUT_EXCEL from the Excel export button. The value is
	 * passed unchanged to populate and display.
	 */
	private void generateAction(final int outputType) throws FMApplicationException
	{
		ReportCustomSettings currentSettings = getSettings();
		
		// Checked before validate, so an empty column list gets this warning even when the dates
		// are also invalid.
		if(currentSettings.getColumnNames().length == 0)
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
			mb.setMessage(dialogMsgResource.getMessage("ReportCanNotBeGenerated") + "\n" + dialogMsgResource.getMessage("PleaseSelectAtLeastOneColumn"));
			mb.open();	
			return;
		}
		validate();
		final Report baseReport = baseReports[currentSettings.getBaseReportIndex()];
		
		final ReportCustomSettings currentSettingsF = currentSettings;
		final int type = outputType;
		// Stores these PDF settings on the shared base report object, where they stay after this
		// call.
		baseReport.setPDFsettings(currentSettings.getPDFSettings());
		log.info("generate or export report for settings:\n" + currentSettings);
		// BusyIndicator runs the task on the calling UI thread and shows a busy cursor until it
		// returns.
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			
			public void run() {
				try {
				    // add in the hard-coded columns and their position in the report
				    TableItem[] items = selectedColumns.getItems();
				    // "id" is always the first queried column. A table column that is a database
				    // column of the table is queried; any other is recorded with its row, so rows
				    // name, extra, date, with extra not in the table, give query id, name, date
				    // and position extra=1.
				    ArrayList<String> cols = new ArrayList<String>();
				    cols.add("id");
				    HashMap<String, Integer> positions = new LinkedHashMap<String, Integer>();
				    String tableName = baseReport.getTableName();
				    for (int i = 0; i < items.length; i++) {
					String colName = (String)items[i].getData();
					// we want to separate the columns that are hard-coded during report generation
					if (Arrays.asList(DBTableMgr.getTableColumnNames(tableName)).contains(colName))
					    cols.add(colName);
					else
					    positions.put(colName, i);
				    }
				    // use just the database columns
				    SqlSelectQuery sqlSelectQuery = new SqlSelectQuery(tableName, cols);
				    // getFilter can throw SQLException or FMApplicationException, which the
				    // catches below show to the user.
				    sqlSelectQuery.addFilters(new SqlSelectQueryFilter[]{createFilterWidget.getFilter()});
				    baseReport.addSqlQuery(sqlSelectQuery);
				    // add in the information for the built-in columns
				    baseReport.addBuiltInColumnPositions(positions);
				    baseReport.addSortByColumn(currentSettingsF.getSortColumns());
					// populate returning false produces a generic report-generation error instead
					// of a display.
					if(baseReport.populate(currentSettingsF.getBaseSettings(), type)) {
						baseReport.display(type);
					} else {
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("ReportGenerationError"));
					}
				}
				catch (SQLException e) {
					// The SQL error text is wrapped in an application exception so it goes through
					// the usual error handler.
					ApplicationExceptionHandler.handle(shell, new FMApplicationException(e.getMessage()));
				}
				catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(shell, e);
				}
				catch (IOException e) {
					// An IOException is only logged and the user gets no message.
					log.error("Error: ", e);
				}
			}
		});
	}
	
	/**
	 * This builds a fresh settings object from the widgets on every call and also replaces
	 * columnNames with the SQL names in the selected-columns table. If reading the added filter
	 * fails, the error is shown to the user and the filter is null.
	 */
	private ReportCustomSettings getSettings()
	{
		TableItem[] items = selectedColumns.getItems();
		columnNames = new String[items.length];
		for (int i = 0; i < items.length; i++) {
		    String colName = (String)items[i].getData();
		    columnNames[i] = colName;
		}		
		ReportPDFSettings pdfSettings = new ReportPDFSettings(reportHeadingText.getText(), reportTitleText.getText(), countText.getText(), orientationCombo.getSelectionIndex(), paperTypeCombo.getText(), logoFileText.getText(), logoSizeSpinner.getSelection(), columnNames);
		// Three blank entries, one per sort level; a blank level means no sort.
		String[] sortColumns = {"", "", ""};
		for (int idx = 0; idx < numSortColumns; idx ++) {
		    // Combo index minus one is the table row, so index 2 maps to columnNames[1]; sort
		    // columns are therefore stored as SQL names.
		    if (sortCombos[idx].getSelectionIndex() > 0)
			sortColumns[idx] = columnNames[sortCombos[idx].getSelectionIndex() - 1];
		    log.info("sort index:" + sortCombos[idx].getSelectionIndex() + ", column:" + sortColumns[idx]);
		}
		SqlSelectQueryFilter filter = null; 
		try {
			filter = createFilterWidget.getFilter();
		} catch(SQLException e) {
			ApplicationExceptionHandler.handle(shell, new FMApplicationException(e.getMessage()));
		} catch (FMApplicationException e) {
			ApplicationExceptionHandler.handle(shell, e);
		}
		// The current schedule field is passed on, not the one held by origSettings.
		return new ReportCustomSettings(reportNameText.getText(), baseReportCombo.getSelectionIndex(), settingsSelector.getSettings(), pdfSettings, filter, columnNames, schedule, sortColumns);
	}
	
	/**
	 * Returns every database column of the current base report's table, or an empty array when the
	 * lookup throws IOException.
	 */
	private String[] getColumns()
	{
		String[] sqlColumnNames = new String[0];
		try {
			sqlColumnNames = DBTableMgr.getTableColumnNames(baseReport.getTableName());
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		return sqlColumnNames;
	}

	/**
	 * Makes sure the schedule field is non-null, then repacks the label, the button row and the
	 * shell so the new text fits; the shell pack also resets any size the user gave the window.
	 */
	void updateScheduleLabel() {
		if(schedule==null)
			schedule  = new ReportSchedule();
		scheduleLabel.setText(getScheduleText(schedule));
		scheduleLabel.pack();
		buttonsComp.pack();
		shell.pack();
		
	}
	
	/**
	 * A null schedule, or one whose recurrence is RECUR_OFF, reads as not scheduled. update() runs before
	 * the recurrence and time are read.
	 */
	static String getScheduleText(ReportSchedule sched) {
		if(sched == null)
			return dialogMsgResource.getMessage("NotScheduled");
		
		sched.update();
		if(sched.getRecurs() == ReportSchedule.RECUR_OFF)
			return dialogMsgResource.getMessage("NotScheduled");
		
		// Shows the next run to the hour and appends ":00", so a run at 14:35 is shown with hour
		// 14 followed by ":00".
		SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH");
		String dateString = dtformat.format(sched.getDateTime());
		dateString += ":00";
		return  dialogMsgResource.getMessage("NextSchedule") + ": " + dateString;
	}
	
	/**
	 * A null input gives an empty list; otherwise the result holds one display name per SQL name
	 * in the same order, which every caller relies on to pair entry i with sqlColumns[i].
	 */
	static List<String> getTranslatedColumns(String[] sqlColumns, String tableName) {
	    List<String> translatedColumns = new ArrayList<String>();
	    if (sqlColumns != null) {
		for (int i = 0; i < sqlColumns.length ; i++) {
		    String translatedColumn = Util.getCustomReportColumnName(tableName, sqlColumns[i]);
		    translatedColumns.add(translatedColumn);
		}
	    }
	    return translatedColumns;

	}

}
