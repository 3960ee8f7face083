/*
 * Builds a tabbed SWT page that gathers log and result files from several sources and imports them
 * into the database. The sources are selected docks, a checked tree of log files, devices reached
 * through SoftTools, a single file or folder, and several chosen files. The constructor creates
 * the tabs in a fixed order whose positions must match the TAB_ constants, because handleImport
 * branches on the selected tab index. Most branches fill the shared files and progressText lists,
 * then open a modal progress shell and queue importFiles on the display while pumping events until
 * importDone is set. A summary built from numImported and numFailed follows. IntelliDoX, folder
 * and recognised-file imports are handed to the embedded IntellidoXImportPage, and the schedule
 * and history labels read persisted schedules and the latest import log.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.FileTyper;
import com.raldavo.fm.device.SoftTools;
import com.raldavo.fm.device.UIBroncoDatalogUpdater;
import com.raldavo.fm.device.Updater;
import com.raldavo.fm.device.UpdaterFactory;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.microdockimport.FileImportTreeViewer;
import com.raldavo.fm.gui.microdockimport.ImportOptionsDialog;
import com.raldavo.fm.gui.microdockimport.ImportScheduleDialog;
import com.raldavo.fm.gui.tableview.dialogs.DriverUpdateNeededDialog;
import com.raldavo.fm.gui.widgets.MicroDockSelector;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.ngfm.service.GetConnectedIntellidoxProcess;
import com.raldavo.fm.scheduler.IXImportSchedule;
import com.raldavo.fm.scheduler.ImportSchedule;
import com.raldavo.fm.scheduler.IntellidoXImportSchedule;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Fields below are shared state: handleImport fills files, progressText and progressTextStart,
 * importFiles updates the counters, details and progress widgets, and the summary code reads them
 * afterwards.
 */
public class MDLogImportPage extends ADataPage {
	Logger log = Logger.getLogger("MDLogImportPage");
	
    private Tree mdLogsTree;
	private String title;
	private CTabFolder importTypeTabFolder;
	private MicroDockSelector microDockSelector;
	private FileImportTreeViewer treeViewer;
	private Text fileNameTextBox;
	private Text folderNameTextBox;
	
	private Text multiFileNameTextBox;
	
	
	/**
	 * Full paths of the files picked on the multi-files tab, built from the dialog's filter path
	 * plus each name; null until a pick is made, and reset to null when the dialog yields no
	 * names.
	 */
	private String[] multiFileNames; 

	static final String T_RESULTS_TAB = dialogMessageResource.getMessage("T_RESULTS_TAB");
	static final String  T_LOGS_TAB = dialogMessageResource.getMessage("T_LOGS_TAB");
	static final String T_FILE_TAB = dialogMessageResource.getMessage("T_FILE_TAB");
	static final String T_MULTI_FILES_TAB = dialogMessageResource.getMessage("fromMultipleFiles");
	static final String T_DEV_TAB = dialogMessageResource.getMessage("T_DEV_TAB");
	static final String  GAME_DEV_TAB = dialogMessageResource.getMessage("GAME_DEV_TAB");
	static final String  T_CURRENT_SETTINGS = dialogMessageResource.getMessage("T_CURRENT_SETTINGS");
	/**
	 * Tab indices equal creation order in the constructor: results, IntelliDoX, logs tree, device,
	 * single file, then multi-files, which exists only when the system config setting is 1;
	 * handleImport and both tab listeners compare getSelectionIndex against these.
	 */
	static final int TAB_MDOCK_RESULTS = 0;
	static final int TAB_INTELLIDOX = 1;
	static final int TAB_MD_LOGS = 2;
	static final int TAB_DEVICE = 3;
	static final int TAB_FILE = 4;
	static final int TAB_MULTI_FILES = 5;
	/**
	 * Indices into importOptions; the selected index is also passed to SoftTools as the import
	 * option and saved as the last log type.
	 */
	public static final int DEV_EVENTS = 0;
	public static final int DEV_DATALOGS = 1;
	
	/**
	 * Indices into ixImportOptions; getMultiSelection returns a list of these positions for the
	 * uploader.
	 */
	public static final int IX_DEV_EVENTS = 0;
	public static final int IX_DEV_DATALOG = 1;
	public static final int IX_DEV_MESSAGELOG = 2;
	public static final int IX_DEV_CALANDBUMPLOG = 3;
	
	/**
	 * Keys for Util memory properties that remember the last folder, last file, last device index
	 * and last log type between uses of the page.
	 */
	private static final String lastFolderImportProperty = "MDLogImportPage.lastFolder";
	private static final String lastFileImportProperty = "MDLogImportPage.lastFile";
	private static final String lastDeviceConnectProperty = "MDLogImportPage.lastDeviceConnect";
	private static final String lastLogTypeConnectProperty = "MDLogImportPage.lastLogTypeConnect";
	
		
	/**
	 * Rebuilt by each constructor call; position i holds the device code shown by
	 * deviceOptions[i], so the two arrays must stay the same length and order.
	 */
	private static int [] connectableDevices;
	
	/**
	 * Array sizes must equal the number of display texts their create methods loop over (2 for the
	 * BW radios, 4 for IX, 2 for SGW), or the loops index past the end.
	 */
	private Button[] importOptions = new Button[2];
	private Button[] ixImportOptions = new Button[4];
	private Button[] sgwImportOptions = new Button[2];
	/**
	 * The "latest datalog only" checkbox; enabled only while the IX datalog option is checked, and
	 * its selection is passed to runUploader for whatever device is chosen.
	 */
	private Button ixDatalogImportOptions;
	private Button detailsButton;
	private Button[] deviceOptions;
	/**
	 * Progress shell, bar and label are recreated by createProgressDialogContents for each import
	 * run and must exist before importFiles reads them.
	 */
	Shell importProgressSH;
	ProgressBar progressBar;
	Label progressL;
	String progressTextStart;
	ArrayList<String> files;
	ArrayList<String> progressText;
	/**
	 * Set false before the import runnable is queued and true when importFiles returns; the event
	 * loop in handleImport and runForTest spins until it flips.
	 */
	boolean importDone;
	int numImported;
	int numFailed;
	/**
	 * Text shown by the Details button; overwritten by updater.getDetails() after each updater
	 * run, and its line count decides whether the device raw log is saved.
	 */
	String details = dialogMessageResource.getMessage("INIT_DETAILS_MSG");
	/**
	 * Toggled through the options dialog; when true each updater gets flag "1", and the value is
	 * passed to SoftTools for device imports.
	 */
	boolean filterZero = true;
	MainWin appMainWin;
	Label logFileToLabel;
	ImportSchedule schedule;
	IXImportSchedule  IXschedule;
	Composite scheduleComp;
	Label historyLabel;
    private Label IXHistoryLabel;
	private Label scheduleLabel;
	private Label IXscheduleLabel;
	private Composite ixScheduleComp;
	private Composite optionComp;
	/**
	 * Embedded page inside the IntelliDoX tab; besides its own tab it also handles folder imports
	 * and single files that searchForValidFiles recognises.
	 */
	private IntellidoXImportPage ngfmdockLogFileImportDataPage;
	
	/**
	 * Builds the device list first because deviceOptions must be sized before the device and file
	 * tabs create and select its buttons; MC, MX and AQ are always listed, C1 and BR only when
	 * their security flags are on.
	 */
	public MDLogImportPage(final Composite parent, String title, final MainWin app) {
		super(parent,SWT.BORDER);	
		List<Integer> listConnected = new ArrayList<Integer>();
		listConnected.add(Devices.MC);
		listConnected.add(Devices.MX);
		listConnected.add(Devices.AQ);
		
		if (SecurityModel.CONNEX1_ENABLED) {
			listConnected.add(Devices.C1);
		}
		
		if (SecurityModel.BRONCO_ENABLED) {
			listConnected.add(Devices.BR);
		}
			

		// Copies the list into the static array and sizes deviceOptions to match; with both flags
		// on there are 5 entries, so indices 0 to 4.
		connectableDevices = new int[listConnected.size()];
		for (int i=0;i<connectableDevices.length;i++) 
			connectableDevices[i] = listConnected.get(i);
		
		deviceOptions = new Button[connectableDevices.length];
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns =2;
		setLayout(gridLayout);
		
		this.title = title;
		appMainWin = app;
		
		// A persisted schedule that is missing or has recurrence off is replaced by a new
		// ImportSchedule; update() is called either way before the labels read it.
		schedule = (ImportSchedule) Util.getObject("ImportSchedule");
		if (schedule == null || schedule.getRecurs() == ImportSchedule.RECUR_OFF)
			schedule = new ImportSchedule();
		schedule.update();
		
        IXschedule = (IXImportSchedule) Util.getObject("IXImportSchedule");
        if (IXschedule == null || IXschedule.getRecurs() == IXImportSchedule.RECUR_OFF)
            IXschedule = new IXImportSchedule();
        IXschedule.update();
		
		// The title bar spans both columns of the page grid; the tab folder then takes the first
		// column and the button column from addFileImportControls the second.
		StyledText titleText = new StyledText(this,SWT.BORDER);
		titleText.setEditable(false);
		titleText.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));
		titleText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));

		titleText.setText(this.title);
		titleText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		titleText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		titleText.setEditable(false);
		
		importTypeTabFolder = new org.eclipse.swt.custom.CTabFolder(this,  SWT.NONE);
		importTypeTabFolder.setSimple(false);
		GridData tabFolderData = new GridData(SWT.FILL,SWT.FILL,true,true); 
		importTypeTabFolder.setLayoutData(tabFolderData);
		
		
		// Tab creation order fixes the indices: this call makes tab 0, the IntelliDoX tab is 1,
		// the logs tree is 2, the device tab is 3 and the file tabs are 4 and 5.
		createMicroDockTestResultAndEventlogImportTab(importTypeTabFolder,app);
		
		//=== create IntelliDoX Import Tab ==
		final CTabItem intelliDoXImportTabItem = new CTabItem(importTypeTabFolder,SWT.NONE);
        // The tab item is final so the selection listener below can compare it with the folder's
        // current selection.
        intelliDoXImportTabItem.setText(dialogMessageResource.getMessage("IntellidoXImport"));
        Composite intelliDoXSelectorComp = new Composite(importTypeTabFolder,SWT.NONE);
        intelliDoXSelectorComp.setLayout(new GridLayout());
        intelliDoXImportTabItem.setControl(intelliDoXSelectorComp);
        
        ngfmdockLogFileImportDataPage =new IntellidoXImportPage(intelliDoXSelectorComp,app);
        
        
        
		// Logs tab (index 2): a checkbox tree whose checked entries become file paths in
		// handleImport.
		CTabItem microdockDataLogTabItem = new CTabItem(importTypeTabFolder, SWT.NONE);
		microdockDataLogTabItem.setText(T_LOGS_TAB);

		Composite mdLogTreeComp = new Composite(importTypeTabFolder,SWT.NONE);
		
		
		mdLogTreeComp.setLayout(new FillLayout());
		microdockDataLogTabItem.setControl(mdLogTreeComp);
		mdLogsTree = new Tree(mdLogTreeComp,SWT.BORDER | SWT.CHECK );
		treeViewer = new FileImportTreeViewer(mdLogsTree);
		treeViewer.initialize();
		treeViewer.setInput(treeViewer.getRootElement());
		
		// Must run before createDirectlyFromFiles, because addFileImportControls selects and fires
		// deviceOptions[selected], which only exists once this tab has built the radio buttons.
		createIRConnectedDevicesImportTab(importTypeTabFolder,app);
		
		createDirectlyFromFiles(importTypeTabFolder,app);
	
		
		
		// Each time the IntelliDoX tab is chosen, a WaitDialog runs GetConnectedIntellidoxProcess
		// and the returned docks replace the selector's list; a null result becomes an empty list
		// so the selector is cleared rather than left stale.
		importTypeTabFolder.addSelectionListener( new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent event) {
				CTabFolder folder = (CTabFolder) event.getSource();
				if (folder.getSelection().equals(intelliDoXImportTabItem)) {
					
	                WaitDialog waitDialog = new WaitDialog(getShell(),
	                        new GetConnectedIntellidoxProcess(false), ADataPage.dialogMessageResource
	                                .getMessage("GettingListOfIntelliDoXs"));
	                List<IntellidoX> docks = (List<IntellidoX>) waitDialog.open();
	                if (docks == null) {
	                    docks = new ArrayList<IntellidoX>();
	                }
	                ngfmdockLogFileImportDataPage.getNgfmDockSelector().setDocks(docks);
				}

			}

		});

		
		// Second listener on the same folder: every tab except the device tab enables the Details
		// button, and the device tab re-fires the checked radio button's listener.
		importTypeTabFolder.addSelectionListener( new SelectionAdapter() {
		    
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent event) {
				CTabFolder folder = (CTabFolder) event.getSource();
				if (folder.getSelectionIndex()!=TAB_DEVICE)
					detailsButton.setEnabled(true);
				else // re-fire the selected device option so its option group is shown
				{
					for (int i=0;i<connectableDevices.length;i++)
					{
						if (deviceOptions[i].getSelection())
							deviceOptions[i].notifyListeners(SWT.Selection, null);
					}
				}
		
			}
		});
		// Starts on the results tab; the IntelliDoX listener does not run here, so the dock query
		// waits until that tab is chosen.
		importTypeTabFolder.setSelection(TAB_MDOCK_RESULTS);
		layout();
		
	}

    /**
     * Builds the single-file tab (index 4) and, when the system config setting is 1, the
     * multi-files tab (index 5), then adds a separator to the page itself spanning both grid
     * columns.
     */
    private void createDirectlyFromFiles(CTabFolder importTypeTabFolde, final MainWin app) {
        final CTabItem fileImportTabItem = new CTabItem(importTypeTabFolder, SWT.NONE);
        fileImportTabItem.setText(T_FILE_TAB);
        final Composite composite = new Composite(importTypeTabFolder, SWT.NONE);
        final GridLayout fileLayout = new GridLayout();
        fileLayout.marginBottom = 10;
        fileLayout.marginTop = 10;
        fileLayout.marginRight = 10;
        fileLayout.marginLeft = 10;
        composite.setLayout(fileLayout);
        fileImportTabItem.setControl(composite);
        // Puts the file and folder pickers inside this tab and the Import, Options, Refresh and
        // Details buttons in a composite on the page.
        addFileImportControls(composite);

        //=== add option to import logs from multiple files ===
        if (SecurityModel.getSystemConfigSetting() == 1) {
            // Created only for system config setting 1; otherwise TAB_MULTI_FILES has no tab and
            // that branch of handleImport cannot be reached.
            final CTabItem multiFilesImportTabItem = new CTabItem(importTypeTabFolder, SWT.NONE);
            multiFilesImportTabItem.setText(T_MULTI_FILES_TAB);
            
            final Composite mfComposite = new Composite(importTypeTabFolder, SWT.NONE);
            final GridLayout multiFilesLayout = new GridLayout();
            multiFilesLayout.marginBottom = 10;
            multiFilesLayout.marginTop = 10;
            multiFilesLayout.marginRight = 10;
            multiFilesLayout.marginLeft = 10;
            mfComposite.setLayout(multiFilesLayout);
            addMultiFilesImportControls(mfComposite);
            multiFilesImportTabItem.setControl(mfComposite);
        }
        final Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        final GridData gridData = new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1);
        gridData.widthHint = 488;
        label.setLayoutData(gridData);
    }

	/**
	 * Device tab: a group of radio buttons, one per connectable device, above a StackLayout that
	 * shows one of three option groups (BW, IX, SGW) for the chosen device.
	 */
	private void createIRConnectedDevicesImportTab(CTabFolder importTypeTabFolde, MainWin app) {
		CTabItem deviceImportTabItem = new CTabItem(importTypeTabFolder, SWT.NONE);
		deviceImportTabItem.setText(T_DEV_TAB);

		final Composite deviceComposite = new Composite(importTypeTabFolder, SWT.NONE);
		GridLayout deviceLayout = new GridLayout();
		deviceLayout.marginBottom = 10;
		deviceLayout.marginTop = 20;
		deviceLayout.marginRight = 10;
		deviceLayout.marginLeft = 10;

		deviceComposite.setLayout(deviceLayout);
		deviceImportTabItem.setControl(deviceComposite);
		
		final Composite comp = new Composite(deviceComposite,SWT.NONE);
		GridLayout compLayout = new GridLayout();
		comp.setLayout(compLayout);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Group deviceGroup = new Group(comp, SWT.NONE);
		deviceGroup.setLayout(new GridLayout());
		GridData groupGridData = new GridData();
		groupGridData.horizontalIndent = 50;
		deviceGroup.setLayoutData(groupGridData);
		
		// Kept as a field because updateIXScheduleLabel and updateIXHistoryLabel pack it after
		// changing their labels.
		optionComp = new Composite(comp, SWT.NONE);
		final StackLayout stackLayout = new StackLayout();
		optionComp.setLayout(stackLayout);
		GridData optionGD = new GridData();
		optionGD.verticalIndent = 10;
		optionGD.horizontalIndent = 50;
		optionComp.setLayoutData(optionGD);
	
		// All three groups are children of optionComp; only the StackLayout topControl is visible,
		// and a group's checkboxes keep their state while hidden.
		final Group BWGroup = new Group(optionComp, SWT.NONE);
		BWGroup.setLayout(new GridLayout());
		
		createBWDownloadOptions(BWGroup);

		final Group IXGroup = new Group(optionComp,SWT.NONE);
		IXGroup.setLayout(new GridLayout());
		createIXDownloadOptions(IXGroup);
		
		final Group SGWGroup = new Group(optionComp,SWT.NONE);
		SGWGroup.setLayout(new GridLayout());
		createSGWDownloadOptions(SGWGroup);
		

		// The listener picks the group by comparing the button's label with Devices.getText for IX
		// and C1; every other device code falls through to the BW radio group.
		for (int idx=0;idx<connectableDevices.length;idx++) {
			
			deviceOptions[idx] = new Button(deviceGroup,SWT.RADIO);
			deviceOptions[idx].setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
			
			deviceOptions[idx].setText(Devices.getText(connectableDevices[idx]));
			
			deviceOptions[idx].addSelectionListener( 
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
					Button source= (Button) event.getSource();
					String text = source.getText();
					
					// show the option group matching the selected device
					if (text.equals(Devices.getText(Devices.IX))) {
						stackLayout.topControl = IXGroup;					
					} else if (text.equals(Devices.getText(Devices.C1))) {
						stackLayout.topControl = SGWGroup;
					}else {
						stackLayout.topControl = BWGroup;
					}
					
					 optionComp.layout();
					  optionComp.pack();
					  comp.layout();
					
				}
			} );	

		}				
		// Restores the last device index using 0 and length-1 as the bounds, then fires Selection
		// so the stack shows the matching option group from the start.
		int selected = Util.getMemoryIntegerProperty(lastDeviceConnectProperty,0,connectableDevices.length-1);
		deviceOptions[selected].setSelection(true);
		deviceOptions[selected].notifyListeners(SWT.Selection, null);
		Label requireDeviceLabel =new Label(deviceComposite,SWT.NONE);
		GridData requireLabelData = new GridData();
		requireLabelData.verticalIndent = 8;requireLabelData.verticalAlignment = SWT.BEGINNING;
		requireDeviceLabel.setLayoutData(requireLabelData);
		requireDeviceLabel.setText(dialogMessageResource.getMessage("require_USB_IR_msg"));
	}

	/**
	 * Results tab (index 0): a MicroDock selector with a check/uncheck-all button, and a
	 * two-column row holding the schedule button and label and the history button and label.
	 */
	private void createMicroDockTestResultAndEventlogImportTab(CTabFolder importTypeTabFolde, final MainWin app) {
		final CTabItem microdockTestResultsTabItem = new CTabItem(importTypeTabFolder, SWT.NONE);
		microdockTestResultsTabItem.setText(T_RESULTS_TAB);

		final Composite mdSelectorComp = new Composite(importTypeTabFolder,SWT.NONE);
		mdSelectorComp.setLayout(new GridLayout());
		microdockTestResultsTabItem.setControl(mdSelectorComp);
		
		microDockSelector = new MicroDockSelector(mdSelectorComp, SWT.NONE,true);
		GridData selectorData = new GridData(SWT.FILL,SWT.FILL,true,true);
		selectorData.widthHint = 319;
		microDockSelector.setLayoutData(selectorData);
		
		final Button checkAllButton = new Button(mdSelectorComp,SWT.NONE);
		checkAllButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));
		checkAllButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		checkAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				microDockSelector.toggleSelection();
			}
		});
		
		// scheduleComp is packed by updateScheduleLabel and updateHistoryLabel so the row resizes
		// when their text changes.
		scheduleComp = new Composite(mdSelectorComp,SWT.NONE);
		scheduleComp.setLayoutData(new GridData(SWT.BEGINNING,GridData.END, false, false));
		GridLayout scheduleLayout = new GridLayout();
		
			
		scheduleLayout.numColumns = 2;
		scheduleComp.setLayout(scheduleLayout);

		final Button scheduleButton = new Button(scheduleComp,SWT.NONE);
		scheduleButton.setText(dialogMessageResource.getMessage("ViewEditSchedule"));
		scheduleLabel = new Label(scheduleComp,SWT.NONE);
		scheduleLabel.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER, true, false));
		
		updateScheduleLabel(schedule);
		// After the modal dialog closes, the schedule is reloaded from Util.getObject rather than
		// reused, falling back to a new one when nothing is stored, and both labels are refreshed;
		// unlike the constructor, a schedule with recurrence off is kept.
		scheduleButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ImportScheduleDialog(getShell(),SWT.APPLICATION_MODAL).open(schedule);
				// repaint Labels;
				schedule = (ImportSchedule) Util.getObject("ImportSchedule");
				if (schedule == null)
					schedule = new ImportSchedule();
				updateSchedule(schedule);
			}
		});

		
		final Button historyButton = new Button(scheduleComp,SWT.NONE);
		historyButton.setText(dialogMessageResource.getMessage("ViewHistory"));
		
		historyLabel = new Label(scheduleComp,SWT.NONE);
		// Starts green, but updateHistoryLabel runs right after and sets the colour from the
		// latest log status.
		historyLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_GREEN) );
		
		GridData historyLabelGD = new GridData(SWT.BEGINNING,GridData.CENTER, true, false);
		historyLabel.setLayoutData(historyLabelGD);
		updateHistoryLabel(ImportLog.SCHEDULED_DOCK_RESULTS);
		// Switches the main window to the import logs page instead of opening a dialog.
		historyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				app.setDataPage(MainWin.DATA_PAGE_ImportLogs);
			}
		});

		
	}
	/**
	 * Lays out a two-column grid: an empty cell and an "All" box, then one row per option with an
	 * "Import:" label only on the first row.
	 */
	private void createSGWDownloadOptions(final Group  group)
	{
		final Composite composite = new Composite(group, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns =2;
		composite.setLayout(gridLayout);

		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		String [] displayText= {dialogMessageResource.getMessage("ImportEventLog"),
				dialogMessageResource.getMessage("ImportDataog")
		};
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		final Button all = new Button(composite,SWT.CHECK);
		GridData allGridData = new GridData();
		allGridData.horizontalIndent = 10;
		all.setLayoutData(allGridData);	
		all.setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
		all.setText(dialogMessageResource.getMessage("All"));
		// Checking or unchecking "All" sets each SGW option to the same state.
		all.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				for (int i=0;i<sgwImportOptions.length;i++)
					sgwImportOptions[i].setSelection(all.getSelection());
			}
		});
		
		for (int i=0;i<displayText.length;i++) {
			org.eclipse.swt.widgets.Label label = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
			
			if (i==0) {
				
				label.setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
				label.setText(dialogMessageResource.getMessage("Import")+":");
			}
					
			sgwImportOptions[i] = new Button(composite, SWT.CHECK);
			GridData gridData = new GridData();
			gridData.horizontalIndent = 10;
			sgwImportOptions[i].setLayoutData(gridData);
			sgwImportOptions[i].setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
			sgwImportOptions[i].setText(displayText[i]);
			// Recomputes "All" after any option changes: the loop stays true only while option 0
			// and each later option are checked, so [checked, unchecked] gives false at j=1 and
			// [unchecked, checked] is false from j=0 on; "All" ends up checked only when every
			// option is.
			sgwImportOptions[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					boolean allChked= false;
					for (int j=0;j<sgwImportOptions.length;j++) {
						if (j==0 && sgwImportOptions[j].getSelection()) {
							allChked=true;
						} else if (j>0 && allChked && sgwImportOptions[j].getSelection()) {
							allChked=true;
						} else {
							allChked=false;
						}	
					}
					
					all.setSelection(allChked);
				}
			
			});

		}
	

		
	}
	/**
	 * Two radio buttons in the BW group choose between events and datalogs for non-IX, non-C1
	 * devices.
	 */
	private void createBWDownloadOptions( final Composite group) {
		
		
		importOptions[DEV_EVENTS] =  new Button(group,SWT.RADIO);
		importOptions[DEV_EVENTS].setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
		importOptions[DEV_EVENTS].setText(dialogMessageResource.getMessage("Import_the_events"));
	
		importOptions[DEV_DATALOGS] =  new Button(group,SWT.RADIO);
		importOptions[DEV_DATALOGS].setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
		importOptions[DEV_DATALOGS].setText(dialogMessageResource.getMessage("Import_the_datalogs"));

		// Restores the saved log type with DEV_DATALOGS given as both bounds of the read.
		int selected =	Util.getMemoryIntegerProperty(lastLogTypeConnectProperty,DEV_DATALOGS,DEV_DATALOGS);
		importOptions[selected].setSelection(true);
	}

	/**
	 * Lays out a three-column grid: row one is empty, "All", empty; each option row is a label,
	 * the checkbox, then the latest-only checkbox on the datalog row or a filler label elsewhere
	 * so the columns stay aligned.
	 */
	private void createIXDownloadOptions( final Composite group) {
		
		final Composite composite = new Composite(group, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns =3;
		composite.setLayout(gridLayout);

		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		String [] displayText= {dialogMessageResource.getMessage("ImportEventLog"),
				dialogMessageResource.getMessage("ImportDataog"),
				dialogMessageResource.getMessage("ImportMessagelog"),
				dialogMessageResource.getMessage("ImportCalBumplog")
		};
		
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		
		final Button all = new Button(composite,SWT.CHECK);
		GridData allGridData = new GridData();
		allGridData.horizontalIndent = 10;
		all.setLayoutData(allGridData);	
		all.setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
		all.setText(dialogMessageResource.getMessage("All"));
		// Besides copying its state to each option, "All" enables the latest-only box exactly when
		// it is checked.
		all.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				for (int i=0;i<ixImportOptions.length;i++)
					ixImportOptions[i].setSelection(all.getSelection());	
				ixDatalogImportOptions.setEnabled(all.getSelection());
			}
		});
		
		// Filler for the third column of the "All" row.
		new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		
		for (int i=0;i<displayText.length;i++) {
			org.eclipse.swt.widgets.Label label = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
			if (i==0) {
				
				label.setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
				label.setText(dialogMessageResource.getMessage("Import")+":");
			}
			ixImportOptions[i] = new Button(composite, SWT.CHECK);
			GridData gridData = new GridData();
			gridData.horizontalIndent = 10;
			ixImportOptions[i].setLayoutData(gridData);
			ixImportOptions[i].setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
			ixImportOptions[i].setText(displayText[i]);
			// Whichever option changes, the latest-only box follows the datalog checkbox alone;
			// the "All" box is not recomputed here.
			ixImportOptions[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					//=== if dataLog selected, enable the import only latest log option ==
					ixDatalogImportOptions.setEnabled(ixImportOptions[IX_DEV_DATALOG].getSelection());
				}
			
			});
			// Created on the datalog row only, and disabled until the datalog option is checked.
			if (i==IX_DEV_DATALOG) {
				ixDatalogImportOptions = new Button(composite,SWT.CHECK);
				ixDatalogImportOptions.setFont(SWTResourceManager.getFont("", 12,SWT.NONE));
				ixDatalogImportOptions.setText("latest datalog only");
				ixDatalogImportOptions.setEnabled(false);
				
			} else 
				new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
		}

	}
	
	/**
	 * Calls schedule.update() before reading it; recurrence off shows the no-schedule text,
	 * otherwise scheduleText is formatted with the next date as yyyy-MM-dd HH:mm and the count of
	 * dock serials, e.g. 3 serials give a count of 3.
	 */
	void updateScheduleLabel(ImportSchedule schedule) {
		final String noScheduleText = dialogMessageResource.getMessage("noScheduleText");
		final String scheduleText = dialogMessageResource.getMessage("scheduleText");
		
		schedule.update();
		
		if (schedule.getRecurs() == ImportSchedule.RECUR_OFF) {
			scheduleLabel.setText(noScheduleText);
		}
		else {
		        final SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
			String dateString = dtformat.format(schedule.getDate());
			int numDocks = schedule.getDockSNs().size();
			scheduleLabel.setText(
					String.format(scheduleText,dateString,numDocks));

		}
		// Packing the label and then its parent lets the row grow or shrink to fit the new text.
		scheduleLabel.pack();
		scheduleComp.pack();
	}
	
	/**
	 * Same as updateScheduleLabel but for the IX schedule, counting cradle serials and packing
	 * optionComp; updateIXSchedule skips it while IXscheduleLabel is null.
	 */
	void updateIXScheduleLabel(IXImportSchedule schedule) {
        // goal: display time, and number of cradles.
        final String noScheduleText = dialogMessageResource.getMessage("noScheduleText");
        final String scheduleText = dialogMessageResource.getMessage("scheduleText");
        schedule.update();

        if (schedule.getRecurs() == IXImportSchedule.RECUR_OFF) {
            IXscheduleLabel.setText(noScheduleText);
        } else {
            SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String dateString = dtformat.format(schedule.getDate());
            int numDocks = schedule.getCradleSNs().size();
            IXscheduleLabel.setText(String.format(scheduleText, dateString, numDocks));

        }
        IXscheduleLabel.pack();
        optionComp.pack();

    }
	
		static final String noHistoryText = dialogMessageResource.getMessage("noHistoryText");
		static final String historyText = dialogMessageResource.getMessage("historyText");
	/**
	 * Reads the latest import log for the given dock type and shows its status, notes and time;
	 * with no log it shows noHistoryText on the default widget background.
	 */
	void updateHistoryLabel(int dockType) {
		

		try {
			ImportLogDao importLogDao = new ImportLogDao(Database.getInstance());
			ImportLog latestImportLog = (ImportLog) importLogDao.getLatestImportLog(dockType);
			if (latestImportLog == null) {
				historyLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) );
				historyLabel.setText(String.format(noHistoryText));
			}
			else {
				// The stored time goes through Util.getDateAndHour before formatting; historyText
				// receives the status word, notes and time in that order.
				String importTime =latestImportLog.getImportTime();
				importTime = Util.getDateAndHour(importTime);
				String notes = latestImportLog.getNotes();
								
				// Succeeded, incomplete and failed set the colour and text. Any other status leaves the label as
				// it was.
				switch (latestImportLog.getStatus()) {
				case ImportLog.SUCCEEDED: // succeeded
					historyLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_GREEN) );
					historyLabel.setText(String.format(historyText,dialogMessageResource.getMessage("SUCCEEDED"),notes,importTime));
					break;
				case ImportLog.INCOMPLETE: // incomplete
					historyLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_YELLOW) );
					historyLabel.setText(String.format(historyText, dialogMessageResource.getMessage("INCOMPLETE"),notes,importTime));
					break;
				case ImportLog.FAILED: // failed
					historyLabel.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
					historyLabel.setText(String.format(historyText,dialogMessageResource.getMessage("FAILED"),notes,importTime));
					break;
				}
				
					
			}
			// Skipped when the database is busy or a SQLException is thrown; the error is logged
			// and the label keeps its earlier text and size.
			historyLabel.pack();
			scheduleComp.pack();
		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		}

	}

	/**
	 * Reads SCHEDULED_IXCRADLE_RESULTS and packs optionComp; database errors are logged and leave
	 * the label as it was.
	 */
	void updateIXHistoryLabel() {

        try {
            ImportLogDao importLogDao = new ImportLogDao(Database.getInstance());
            ImportLog latestImportLog = (ImportLog) importLogDao
                    .getLatestImportLog(ImportLog.SCHEDULED_IXCRADLE_RESULTS);
            // Same as updateHistoryLabel for import log type SCHEDULED_IXCRADLE_RESULTS, but with a white background when
            // there is no history.
            if (latestImportLog == null) {
                IXHistoryLabel.setBackground(getShell().getDisplay().getSystemColor(
                        SWT.COLOR_WHITE));
                IXHistoryLabel.setText(String.format(noHistoryText));
            } else {
                String importTime = latestImportLog.getImportTime();
                importTime = Util.getDateAndHour(importTime);
                String notes = latestImportLog.getNotes();

                switch (latestImportLog.getStatus()) {
                case ImportLog.SUCCEEDED: // succeeded
                    IXHistoryLabel.setBackground(getShell().getDisplay().getSystemColor(
                            SWT.COLOR_GREEN));
                    IXHistoryLabel.setText(String.format(historyText,
                            dialogMessageResource.getMessage("SUCCEEDED"), notes, importTime));
                    break;
                case ImportLog.INCOMPLETE: // incomplete
                    IXHistoryLabel.setBackground(getShell().getDisplay().getSystemColor(
                            SWT.COLOR_YELLOW));
                    IXHistoryLabel.setText(String.format(historyText, dialogMessageResource
                            .getMessage("INCOMPLETE"), notes, importTime));
                    break;
                case ImportLog.FAILED: // failed
                    IXHistoryLabel.setBackground(getShell().getDisplay().getSystemColor(
                            SWT.COLOR_RED));
                    IXHistoryLabel.setText(String.format(historyText, dialogMessageResource
                            .getMessage("FAILED"), notes, importTime));
                    break;
                }

            }
            IXHistoryLabel.pack();
            optionComp.pack();
        } catch (Database.DatabaseBusyException e) {
           log.error("Error: ", e);
        } catch (SQLException e) {
            log.error("Error: ", e);
        }

	
		
	}
	
	/**
	 * Fills the multi-files tab with a read-only text box and a Choose Files button; the composite
	 * made here is attached to the page, not to the tab.
	 */
	private void addMultiFilesImportControls(Composite parent) {
		Composite composite = new Composite(this, SWT.NONE);
		GridData wrapperData = new GridData(GridData.CENTER, SWT.BEGINNING, false, false);
        wrapperData.widthHint = 90;
        composite.setLayoutData(wrapperData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 5;
        gridLayout.marginTop = 20;
        composite.setLayout(gridLayout);


		// Disabled so its text changes only through the file dialog; handleImport treats empty
		// text as no selection.
		multiFileNameTextBox = new Text(parent, SWT.BORDER);
		
		multiFileNameTextBox.setEnabled(false);
		GridData textData = new GridData(SWT.FILL,GridData.CENTER,true,false); 
		textData.widthHint = 158;
		multiFileNameTextBox.setLayoutData( textData);
		
		
		final Button chooseMultiFileButton = new Button(parent, SWT.NONE);
		// Opens a multi-select dialog filtered to .bwt with an all-files fallback, then rebuilds
		// multiFileNames from the chosen names.
		chooseMultiFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseMultiFileButton.getShell();
				
				FileDialog fd = new FileDialog(shell, SWT.MULTI); 
			
				fd.setText("Choose log files to import");
				fd.setFilterExtensions(new String [] {"*.bwt","*.*"});
		        
				if (multiFileNameTextBox.getText().length() == 0) {
				}
					
			     // The return value is only logged; the list of names comes from getFileNames and
			     // the directory from getFilterPath.
			     String filename = fd.open();
			     
			     log.info("fd.open:"+filename); 
			   
			   
			     String[] filenames = fd.getFileNames();
			     log.info("getFilterPath:"+fd.getFilterPath()	);
			     // always returns only the name of the file without the filepath
			     // return the file path from DialogBox that match with getFileNames
				for (int i =0 ; i<filenames.length;i++)
					log.info("filename["+i+"]:"+filenames[i]);
				 
				// The text box shows the names joined by AppUtil.joinValue, while multiFileNames
				// keeps full paths, e.g. filter path /data/logs and a.bwt give /data/logs/a.bwt.
				if (filenames != null) {
					//set text box to list of files 
					// save paths so that we can process
					multiFileNameTextBox.setText(AppUtil.joinValue(filenames));
				
					multiFileNames = new String [filenames.length];
					for (int i =0 ; i<filenames.length;i++) {
						// The path is joined with a slash.
						multiFileNames[i] = fd.getFilterPath()+"/"+filenames[i];
						log.info("multiFileNames["+i+"]:"+multiFileNames[i]);
					}
				}
				else {
					multiFileNameTextBox.setText("");
					multiFileNames = null;
				}
			}
		});
		chooseMultiFileButton.setText(dialogMessageResource.getMessage("choose_files"));

		
	}
	/**
	 * Builds the page-level button column (Import, Options, Refresh, Details), the filter-setting
	 * label, and the single file and folder pickers inside the file tab.
	 */
	private void addFileImportControls(Composite parent) {	
		Composite composite = new Composite(this, SWT.NONE);
		GridData wrapperData = new GridData(GridData.CENTER, SWT.BEGINNING, false, false);
        wrapperData.widthHint = 90;
        composite.setLayoutData(wrapperData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 5;
        gridLayout.marginTop = 20;
        composite.setLayout(gridLayout);

		
		// The Import button runs handleImport for whichever tab is selected; an
		// FMApplicationException is passed to ApplicationExceptionHandler with this shell.
		final Button importButton = new Button(composite, SWT.NONE);
		importButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {		
				try {
					handleImport();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(getShell(), e1);
				}
			}
		});
		
		GridData importData = new GridData(SWT.FILL,GridData.CENTER,true,false); 
		importData.widthHint = 73;
		importButton.setLayoutData(importData);
		importButton.setText(dialogMessageResource.getMessage("Import"));


		//=== Option ====
		Button optionsButton =new Button(composite,SWT.NONE);
		optionsButton.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false));
		optionsButton.setText(dialogMessageResource.getMessage("Options"));
		optionsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The options dialog returns the new filterZero value, and the label shows
				// T_CURRENT_SETTINGS plus the localized true or false text.
				filterZero = new ImportOptionsDialog(getShell(),SWT.APPLICATION_MODAL).open(filterZero);
				if (filterZero)
					logFileToLabel.setText(T_CURRENT_SETTINGS+dialogMessageResource.getMessage("true"));
				else
					logFileToLabel.setText(T_CURRENT_SETTINGS +dialogMessageResource.getMessage("false"));
				logFileToLabel.pack();
				layout();
			}
			
	
			});
		
		

		final Button refreshButton = new Button(composite, SWT.NONE);
		refreshButton.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false));
		refreshButton.setText(dialogMessageResource.getMessage("Refresh"));
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});

		// Kept as a field so the tab listener can re-enable it.
		detailsButton = new Button(composite, SWT.NONE);
		detailsButton.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false));
		detailsButton.setText(dialogMessageResource.getMessage("Details"));
		detailsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION );
				mb.setText(dialogMessageResource.getMessage("Details_of_Last_File_Imported"));
				mb.setMessage(details);
				mb.open();
				
			}
		});
		
		// Selects and fires the saved device radio again; this relies on the device tab having
		// been built before this method runs.
		int selected = Util.getMemoryIntegerProperty(lastDeviceConnectProperty,0,connectableDevices.length-1);
		deviceOptions[selected].setSelection(true);
		deviceOptions[selected].notifyListeners(SWT.Selection, null);
		
		// Sits directly on the page, spanning both columns and right-aligned under the tab folder.
		logFileToLabel = new Label(this,SWT.NONE);
		GridData logLabelData = new GridData(GridData.END,GridData.CENTER,false, false,2,1);
		logFileToLabel.setLayoutData(logLabelData);
		if (filterZero)
			logFileToLabel.setText(T_CURRENT_SETTINGS+dialogMessageResource.getMessage("true"));
		else
			logFileToLabel.setText(T_CURRENT_SETTINGS+dialogMessageResource.getMessage("false"));
			
		logFileToLabel.pack();
		
		// Read-only path of the chosen file; handleImport clears it after a single-file or
		// recognised-file import.
		fileNameTextBox = new Text(parent, SWT.BORDER);
		
		fileNameTextBox.setEnabled(false);
		GridData textData = new GridData(SWT.FILL,GridData.CENTER,true,false); 
		textData.widthHint = 158;
		fileNameTextBox.setLayoutData( textData);
		
		
		final Button chooseFileButton = new Button(parent, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				
				// Only when the box is empty does the dialog open at the last imported file saved
				// under lastFileImportProperty.
				FileDialog fd = new FileDialog(shell); 
				fd.setText(dialogMessageResource.getMessage("Choose_log_file_to_import"));
				
				if (fileNameTextBox.getText().length() == 0) {
					String lastFile = Util.getMemoryProperty(lastFileImportProperty);
					if (lastFile != null) 
						fd.setFilterPath(lastFile);
				}
				
				
				
				String filename = fd.open();
				
					
				if (filename != null) 
					fileNameTextBox.setText(filename);
				else
					fileNameTextBox.setText(""); 
				
			}
		});
		chooseFileButton.setText(dialogMessageResource.getMessage("ChooseFile"));

		
		
		folderNameTextBox = new Text(parent, SWT.BORDER);
		folderNameTextBox.setEnabled(false);
		folderNameTextBox.setLayoutData( textData);
		
		
		final Button chooseFolderButton = new Button(parent, SWT.NONE);
		chooseFolderButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFolderButton.getShell();
				
				// Starts at the last folder saved by handleImport when the box is empty;
				// cancelling clears the box.
				DirectoryDialog dd = new DirectoryDialog(shell);
				dd.setText("Choose folder to search for files");
				
				if (folderNameTextBox.getText().length() == 0) {
					String lastFolder = Util.getMemoryProperty(lastFolderImportProperty);
					if (lastFolder != null) 
						dd.setFilterPath(lastFolder);
				}
				
				String foldername = dd.open();
				if (foldername != null)
					folderNameTextBox.setText(foldername);
				else
					folderNameTextBox.setText("");
			}
		});
		chooseFolderButton.setText(dialogMessageResource.getMessage("ChooseDirectory"));

	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * These ADataPage hooks have no work to do for this page.
	 */
	public void setMenuEnabled(Menu menuTop) {}

	public void storePageOptions() {}

	public void loadPageOptions() {}

	public void removeContent() {}

	/**
	 * Reloads both dock lists and the results schedule (a new one when none is stored), updates
	 * its labels, then has the embedded IntelliDoX page update its schedule and refresh with true.
	 */
	public void updateData() {
		treeViewer.refreshDockList();
		microDockSelector.refreshDockList();
		schedule = (ImportSchedule) Util.getObject("ImportSchedule");
		if (schedule == null)
			schedule = new ImportSchedule();
		updateSchedule(schedule);
		ngfmdockLogFileImportDataPage.updateSchedule();
		ngfmdockLogFileImportDataPage.refresh(true);
		redraw();
	}

	/**
	 * Shows a busy cursor while refreshing; on the IntelliDoX tab only the embedded page
	 * refreshes, with false, and any other tab runs the full updateData.
	 */
	private void refresh() {
		// add Busy indicator for this section
	    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
	      public void run() {
	    	  int selectionIndex = importTypeTabFolder.getSelectionIndex();
	    	  if (selectionIndex == TAB_INTELLIDOX) {
	    	      ngfmdockLogFileImportDataPage.refresh(false);
	    	  } else {
	    		  updateData(); 
	    	  }
	    	 
	      }
	    });
		
	}
	

	/**
	 * The start prefixes have a space appended and are passed to T_PROGRESS_STATUS together with
	 * each file's progress text.
	 */
	static final String T_PROGRESS_STATUS = dialogMessageResource.getMessage("T_PROGRESS_STATUS");
	static final String T_RESULTS_START = dialogMessageResource.getMessage("T_RESULTS_START")+" ";
	static final String T_LOGS_START = dialogMessageResource.getMessage("T_LOGS_START")+" ";
	static final String  T_FILE_START = dialogMessageResource.getMessage("T_FILE_START")+" ";
	static final String  T_IMPORT_ERROR_FORMAT_TITLE = dialogMessageResource.getMessage("T_IMPORT_ERROR_FORMAT_TITLE");
	static final String  T_IMPORT_ERROR_EXIST_TITLE = dialogMessageResource.getMessage("T_IMPORT_ERROR_EXIST_TITLE");
	static final String  T_IMPORT_ERROR_TITLE = dialogMessageResource.getMessage("T_IMPORT_ERROR_TITLE");
	static final String  T_IMPORT_ERROR = dialogMessageResource.getMessage("T_IMPORT_ERROR");
	static final String  T_ERROR_FORMAT = " "+dialogMessageResource.getMessage("T_ERROR_FORMAT");
	static final String  T_ERROR_EXIST = dialogMessageResource.getMessage("T_ERROR_EXIST");
	static final String  T_IMPORT_SUCCESS_A = dialogMessageResource.getMessage("T_IMPORT_SUCCESS_A");
	static final String  T_IMPORT_SUCCESS_B = dialogMessageResource.getMessage("T_IMPORT_SUCCESS_B");
	
	
	static final String  T_IMPORT_FAIL = dialogMessageResource.getMessage("T_IMPORT_FAIL");
	static final String  T_IMPORT_FAIL_PARTIAL = dialogMessageResource.getMessage("T_IMPORT_FAIL_PARTIAL");
	static final String  T_IMPORT_STATUS = dialogMessageResource.getMessage("T_IMPORT_STATUS");
	static final String  T_STATUS_TITLE = dialogMessageResource.getMessage("T_STATUS_TITLE");
	/**
	 * Rebuilds files and progressText on every call, so entries from an earlier run never carry
	 * over; st stays null except on the device tab.
	 */
	private void handleImport() throws FMApplicationException {
		files = new ArrayList<String> ();
		progressText = new ArrayList<String> ();
		SoftTools st =null;
		switch (importTypeTabFolder.getSelectionIndex()) {
		// Each selected dock contributes its path plus /LOGFILE0.CSV as the file and its serial as
		// the progress text; with none selected a warning is shown and nothing is imported.
		case TAB_MDOCK_RESULTS:	
			progressTextStart = T_RESULTS_START;
			
			for (MicroDock md: microDockSelector.getSelectedMicrodocks()) {
				String curFileName = md.getPath() + "/LOGFILE0.CSV";
				log.debug("Import test results from " + curFileName);
				files.add(curFileName);
				progressText.add(md.getSN());
			}
			if (files.size() == 0) {
				MessageBox mb = new MessageBox(getShell(),  SWT.ICON_WARNING );
				mb.setMessage(dialogMessageResource.getMessage("No_results_selected"));
				mb.open();
				return;
			}
			break;
		// IntelliDoX imports are run entirely by the embedded page, so no progress shell or
		// summary is shown here.
		case TAB_INTELLIDOX :
		    ngfmdockLogFileImportDataPage.importLogs();
		    return;
		// Each checked tree path is both the file to import and its progress text.
		case TAB_MD_LOGS:
			progressTextStart = T_LOGS_START;
			
			for (String logPath :treeViewer.getSelectedItems()) {
				log.debug("Import data log file "+logPath);
				files.add(logPath);
				progressText.add(logPath);
			}
			if (files.size() == 0) {
				MessageBox mb = new MessageBox(getShell(),  SWT.ICON_WARNING );
				mb.setMessage(dialogMessageResource.getMessage("No_datalogs_selected"));
				mb.open();
				return;
			}
			break;
		case TAB_DEVICE:
	
			// getRadioSelection returns the first checked index, or 0 when none is checked.
			int selectedDevice =  getRadioSelection(deviceOptions);
			// Read from the BW radios even when an IX or C1 device is chosen, and passed to
			// SoftTools in every case.
			final int selectedOption = getRadioSelection(importOptions);
			
			
			// This is null unless the device code is IX or C1.
			ArrayList<Integer> multiImportSelection = getMultiSelection(selectedDevice);
			
			
			
			// The driver dialog is informational; once it closes the upload goes ahead anyway.
			if (Util.isDriverUpdateNeeded()) {
				DriverUpdateNeededDialog driverUI = new DriverUpdateNeededDialog(getShell(),SWT.APPLICATION_MODAL);
				driverUI.open();	
			}
			
			// Both choices are saved before the upload runs, so they are remembered even when it
			// fails.
			Util.saveMemoryProperty(lastDeviceConnectProperty, selectedDevice+"");
			Util.saveMemoryProperty(lastLogTypeConnectProperty, selectedOption+"");
    		
    		progressTextStart = T_FILE_START;
    		
    		// SoftTools gets the option, the device code and filterZero; only the result string
    		// "S" is treated as success below.
    		st  = new SoftTools(getShell(),selectedOption, connectableDevices[selectedDevice],filterZero);
			String result= st.runUploader(multiImportSelection,ixDatalogImportOptions.getSelection());
			// For code IX the uploader run is the whole import. No result check or summary follows.
			if (connectableDevices[selectedDevice]==Devices.IX) 
			  return;
			// In debug mode the manual file pick runs first, and the code then still reaches the
			// non-"S" warning below and returns.
			if (!result.equals("S") && SecurityModel.DEBUG_ENABLED) {
			    // debug mode: let the user pick a file to import directly
			       if (connectableDevices[selectedDevice]==Devices.BR && selectedOption == DEV_DATALOGS) {
		                FileDialog fd = new FileDialog(this.getShell(), SWT.OPEN);
		                fd.setText(ADataPage.dialogMessageResource
		                        .getMessage("DirectDeviceConfig.load_from_file_title"));
		                String[] filterExt = {"*.bwt"};
		                fd.setFilterExtensions(filterExt);
		                String fileName = fd.open();
		                if (fileName != null && fileName.length() > 0) {
		                    // This local list shadows the files field, so the Bronco importer gets
		                    // only the picked file.
		                    List<String> files = new ArrayList<String>();
		                    files.add(fileName);
		                    BroncoDatalogImportProcess  broncoLogImportProcessor =new  BroncoDatalogImportProcess (getShell());
		                    broncoLogImportProcessor.importLogs(files);
		                    
		                } 
		               
			       } else {
	                // For other devices the picked file goes through runForTest, using the same
	                // list for both the files and the progress text.
	                FileDialog fd = new FileDialog(this.getShell(), SWT.OPEN);
	                fd.setText(ADataPage.dialogMessageResource
	                        .getMessage("DirectDeviceConfig.load_from_file_title"));
	                String[] filterExt = {"*.bwt"};
	                fd.setFilterExtensions(filterExt);
	                String fileName = fd.open();
	                if (fileName != null && fileName.length() > 0) {
	                    ArrayList<String> files = new ArrayList<String>();
	                    files.add(fileName);
	                    runForTest(st,files,files);
	                } 
			        
			         
			       }
		    }
			
			// On failure a warning is shown and nothing is imported; a successful Bronco datalog
			// upload is passed straight to BroncoDatalogImportProcess and bypasses the progress
			// shell.
			if (!result.equals("S")) {
				MessageBox mb = new MessageBox(getShell(),  SWT.ICON_WARNING );
				mb.setMessage(dialogMessageResource.getMessage("No_uploaded_file"));
				mb.open();
				return;
			} else if (connectableDevices[selectedDevice]==Devices.BR && selectedOption == DEV_DATALOGS) {
	             List<String> files = st.getUploadedFile();
	             BroncoDatalogImportProcess  broncoLogImportProcessor =new  BroncoDatalogImportProcess (getShell());
	             broncoLogImportProcessor.importLogs(files);
				 return;
	        }
			
			// Every other successful upload adds its files to the shared lists and continues to
			// the common import run.
			files.addAll(st.getUploadedFile());
			progressText.addAll(st.getUploadedFile()); //just show this same path for SoftTools
			break;
		// An empty file box means folder mode; with both boxes empty a warning is shown and the
		// method returns.
		case TAB_FILE:
			progressTextStart = T_FILE_START;
			String curFileName = fileNameTextBox.getText();
			
			log.info("Selected file "+curFileName);
			
			if (curFileName.equals("")) {
				String curDirName = folderNameTextBox.getText();
				if (curDirName.equals("")) {
					MessageBox mb = new MessageBox(getShell(),  SWT.ICON_WARNING );
					mb.setMessage(dialogMessageResource.getMessage("No_file_folder_selected"));
					mb.open();
					
					return;
				}
				// A folder is imported by the embedded page; the folder is remembered and the box
				// cleared, and no summary is shown here.
				ngfmdockLogFileImportDataPage.importDirectory(curDirName);
				
				Util.saveMemoryProperty(lastFolderImportProperty, curDirName);
				folderNameTextBox.setText("");
				return;
			}
			// Files that searchForValidFiles recognises are imported by the embedded page; only
			// when the returned map is null or empty does the file fall through to the generic
			// updater path.
			Map<String, List<String>> filesToBeImported = new HashMap<String, List<String>>();
			filesToBeImported=ngfmdockLogFileImportDataPage.searchForValidFiles(new File(curFileName), filesToBeImported);
			if (filesToBeImported!=null && filesToBeImported.size()>0) {

				ngfmdockLogFileImportDataPage.importLogsFromFiles((HashMap<String, List<String>>) filesToBeImported);
				fileNameTextBox.setText("");
				return;
			} 
			// The last-file property is saved only on this generic path.
			files.add(curFileName);
			progressText.add(curFileName);
			
			Util.saveMemoryProperty(lastFileImportProperty, curFileName);
			fileNameTextBox.setText("");
			break;
		// Uses multiFileNames, not the displayed text, for the paths; the text is only checked for
		// emptiness, after the paths were added.
		case TAB_MULTI_FILES:
            progressTextStart = T_FILE_START;
            String curFileNames = multiFileNameTextBox.getText();
           
            log.info("Selected files "+curFileNames);
           
           
            if (multiFileNames != null) {
                for (int i=0;i<multiFileNames.length;i++){
                    files.add(multiFileNames[i]);
                    progressText.add(multiFileNames[i]);
                }
            }
            
            if (curFileNames.equals("")) {
                MessageBox mb = new MessageBox(getShell(),  SWT.ICON_WARNING );
                mb.setMessage("No files selected");
                mb.open();
                return;
            }
            break;
		// Any other tab index imports nothing.
		default:
			return;
		}
		// The Runnable is wrapped in a Thread but handed to Display.asyncExec, which runs its run
		// method on the UI thread during the event loop below; that is why importFiles can update
		// widgets directly.
		final Thread importThread = new Thread(new Runnable() {

			public void run() {
				log.debug("started import thread");
				
				importFiles(files,progressTextStart,progressText);
				importDone = true;
	    		log.debug("finished import thread");
			}
			
			
		});
		// The progress shell must exist before the runnable runs, since importFiles reads
		// progressBar and progressL.
		createProgressDialogContents();		
		Display display =getParent().getDisplay();
		// Reset before queuing; the loop dispatches events, sleeping when idle, and ends once the
		// runnable has finished and set the flag.
		importDone = false;
		importProgressSH.open();
		importProgressSH.layout();
		display.asyncExec(importThread);
		while (!importDone) {
			log.debug("---In import loop");
			if (!display.readAndDispatch())
				display.sleep();
		}
		log.debug("---Out of import loop");
		importProgressSH.close();
		
		//display results dialog
		int mboxIcon=SWT.ICON_INFORMATION;
		// Zero imported gives the fail text with an empty ending and a warning icon; any failure
		// beside successes gives the partial text; e.g. 3 imported and 1 failed shows the partial
		// text with counts 3 and 1.
		String msgStart=T_IMPORT_SUCCESS_A;
		String msgEnd=T_IMPORT_SUCCESS_B;
		
		if(numImported==0) {
			msgStart=T_IMPORT_FAIL;
			msgEnd="";
			mboxIcon=SWT.ICON_WARNING;
		} else if (numFailed>0) {
			msgStart=T_IMPORT_FAIL_PARTIAL;
			mboxIcon=SWT.ICON_WARNING;
		}
		MessageBox mb=new MessageBox(getShell(),mboxIcon);
		mb.setText(T_STATUS_TITLE);
		mb.setMessage(String.format(T_IMPORT_STATUS, msgStart, numImported,numFailed, msgEnd ));
		
		mb.open();
		
		// Refreshes the log view so the new data shows up.
		appMainWin.updateLogViewDataPage();
		log.debug("size of details:"+details.split("\n").length);
		
		// On the device tab, details with more than 4 lines triggers saving the raw log, e.g.
		// "a\nb\nc\nd\ne" splits into 5 parts; st is set only on this tab.
		if (importTypeTabFolder.getSelectionIndex() == TAB_DEVICE) {
			if (details.split("\n").length > 4) {
				if (st != null)
					st.saveRawLogFile();
				else
					log.info("unexpecedly st is null");
			}
		}

		
	}

	/**
	 * Repeats the import run and summary of handleImport for the debug file pick; inside the
	 * runnable, files and progressText are this method's parameters, which shadow the fields of
	 * the same names.
	 */
	private void runForTest(final SoftTools st, final ArrayList<String> files, final ArrayList<String> progressText) {
        final Thread importThread = new Thread(new Runnable() {

            public void run() {
                log.debug("started import thread");
                
                importFiles(files,progressTextStart,progressText);
                importDone = true;
                log.debug("finished import thread");
            }
            
            
        });
        createProgressDialogContents();     
        Display display =getParent().getDisplay();
        importDone = false;
        importProgressSH.open();
        importProgressSH.layout();
        display.asyncExec(importThread);
        while (!importDone) {
            log.debug("---In import loop");
            if (!display.readAndDispatch())
                display.sleep();
        }
        log.debug("---Out of import loop");
        importProgressSH.close();
        
        //display results dialog
        int mboxIcon=SWT.ICON_INFORMATION;
        String msgStart=T_IMPORT_SUCCESS_A;
        String msgEnd=T_IMPORT_SUCCESS_B;
        
        if(numImported==0) {
            msgStart=T_IMPORT_FAIL;
            msgEnd="";
            mboxIcon=SWT.ICON_WARNING;
        } else if (numFailed>0) {
            msgStart=T_IMPORT_FAIL_PARTIAL;
            mboxIcon=SWT.ICON_WARNING;
        }
        MessageBox mb=new MessageBox(getShell(),mboxIcon);
        mb.setText(T_STATUS_TITLE);
        mb.setMessage(String.format(T_IMPORT_STATUS, msgStart, numImported,numFailed, msgEnd ));
        
        mb.open();
        
        appMainWin.updateLogViewDataPage();
        log.debug("size of details:"+details.split("\n").length);
        
        if (importTypeTabFolder.getSelectionIndex() == TAB_DEVICE) {
            if (details.split("\n").length > 4) {
                if (st != null)
                    st.saveRawLogFile();
                else
                    log.info("unexpecedly st is null");
            }
        }

        
    
		
	}
	
	/**
	 * selectedDevice is a position in connectableDevices; the switch reads the device code stored
	 * there.
	 */
	private ArrayList<Integer> getMultiSelection(int selectedDevice)
	{
		// This is null for any device code other than IX or C1.
		ArrayList<Integer> selections = null;
		switch (connectableDevices[selectedDevice])
		{
			case Devices.IX:
				selections = getMultiSelection(ixImportOptions);
				break;
			case Devices.C1:
				selections = getMultiSelection(sgwImportOptions);
				break;
		}
		return selections;
	}
	
	/**
	 * Imports each file in turn on the UI thread, counting successes and failures and showing a
	 * warning box per failure; the counts feed the summary shown by the caller.
	 */
	private void importFiles(ArrayList<String> files,String progTextStart,ArrayList<String> progTextEnd)
	{

		// Counters reset first, so if the UpdaterFactory cannot be built both stay 0 and the
		// caller reports a full failure.
		numImported = 0;
		numFailed = 0;
		int barMax = progressBar.getMaximum();
		UpdaterFactory uf;
		try {
			uf = new UpdaterFactory(Database.getInstance());
		} catch(Exception e1) {
			log.error("Exception encountered obtaining UpdaterFactory: ", e1);
			return;
		}
		// curFileNo is shown before it is incremented, so 3 files show 0, 1 and 2 of 3.
		Integer numFiles = files.size();
		Integer curFileNo = 0;
		for (int idx=0;idx < numFiles;idx++) {
		
			log.info("import file with filtering setting:"+filterZero);
			// Dispatches pending events before each file so the progress label can repaint while
			// this runs on the UI thread.
			getDisplay().readAndDispatch();
			progressL.setText( String.format(T_PROGRESS_STATUS,curFileNo,numFiles,progTextStart,progTextEnd.get(idx)));
			curFileNo++;
			try {
				
				// The factory chooses an updater from the file; null means no regular updater
				// applies and the Bronco and error checks below take over.
				Updater updater = uf.getUpdater(files.get(idx));
				if (updater == null) {
				    File fd=new File(files.get(idx));
		            
		            // no matching updater: a Bronco datalog is imported by the Bronco updater
		            if(fd.exists() && new FileTyper().getFileType(files.get(idx)) == FileTyper.BroncoLOG){ 
		                // Only an existing file that FileTyper reports as a Bronco log reaches
		                // here; its first line is read before UIBroncoDatalogUpdater processes it
		                // with the shared progress bar.
		                BufferedReader in = null;
		                
		                try {
		                        in = new BufferedReader(new FileReader(fd));
		                        in.readLine();
		                        ArrayList<String> importedFiles = new ArrayList<String>();
		                        importedFiles.add(files.get(idx));
		                        UIBroncoDatalogUpdater datalogUpdater = new UIBroncoDatalogUpdater(importedFiles,progressBar);
		                        
		                        datalogUpdater.process();
		                        
		                        // continue skips the generic error box below; the finally block
		                        // still closes the reader.
		                        numImported++;
		                        continue;
		                } catch (Exception e) {
		                    // A Bronco import exception counts as one failure and is reported with
		                    // the exception message.
		                    log.error("Exception encountered importing file:"+files.get(idx)+" error:",e);
		                    numFailed++;
		                    MessageBox mb=new MessageBox(getShell(),SWT.ICON_WARNING);
		                    mb.setText( T_IMPORT_ERROR_TITLE);
		                    mb.setMessage( String.format(T_IMPORT_ERROR,files.get(idx),e.getMessage()));
		                    mb.open();
		                    continue;
		                   	                    
					} finally {
		                    if(in!=null){
		                  
		                    in.close();
		                    }
		                }
		            } 
				    
					// A file that does not exist gets the missing-file title and text; an existing
					// file with no updater gets the format error.
					MessageBox mb=new MessageBox(getShell(),SWT.ICON_WARNING);
					File file = new File(files.get(idx));
					if(!file.exists()){
						mb.setText( T_IMPORT_ERROR_EXIST_TITLE);
						mb.setMessage( String.format(T_IMPORT_ERROR,files.get(idx),T_ERROR_EXIST));
					}else {
						mb.setText( T_IMPORT_ERROR_FORMAT_TITLE);
						mb.setMessage( String.format(T_IMPORT_ERROR,files.get(idx),T_ERROR_FORMAT));
					}
					
					mb.open();
					numFailed++;
				}
				else {
					if (filterZero)
						updater.setFlags("1");
					// With a single file the updater moves the bar itself from 0 to barMax; with
					// several, the bar advances after each file instead.
					if (numFiles == 1)
						updater.setProgressBar(progressBar,0,barMax);

					String status = updater.update(files.get(idx));
					// Overwritten per file, so the Details button shows only the last file handled
					// by an updater.
					details = updater.getDetails();
					// Integer steps; with a maximum of 100 and 3 files the bar moves to 33, 66 and
					// then 100.
					progressBar.setSelection(barMax*(idx+1)/numFiles);
					// Any status other than "good" counts as a failure and is shown in the
					// message.
					if (!status.equals("good")) {
						log.warn("Error importing file:"+files.get(idx)+ " status:"+status);
						numFailed++;
						MessageBox mb=new MessageBox(getShell(),SWT.ICON_WARNING);
						mb.setText( T_IMPORT_ERROR_TITLE);
						mb.setMessage( String.format(T_IMPORT_ERROR,files.get(idx),status));
						mb.open();
					
					} else {
						numImported++;
					}
				}

			} catch (Exception e1) {
				log.error("Exception encountered importing file:"+files.get(idx)+" error:",e1);
				numFailed++;
				MessageBox mb=new MessageBox(getShell(),SWT.ICON_WARNING);
				mb.setText( T_IMPORT_ERROR_TITLE);
				mb.setMessage( String.format(T_IMPORT_ERROR,files.get(idx),e1.getMessage()));
				mb.open();
			}
		}
		// One commit after all files; a commit failure is only logged and does not change the
		// counts already reported.
		try {
			Database.getInstance().commit();
		} catch (Exception e1) {
			log.error("unable to commit database",e1);
		}

		
	}
	/**
	 * Creates a fresh modal, titled shell with no layout for each run; its bar and label are
	 * placed with fixed bounds.
	 */
	protected void createProgressDialogContents() {
		// Create the dialog window
		
		importProgressSH = new Shell(getParent().getShell(), SWT.TITLE | SWT.APPLICATION_MODAL | SWT.NO_FOCUS);
		importProgressSH.setSize(600, 120);
		importProgressSH.setText(dialogMessageResource.getMessage("ImportProgress"));
	
		
		Rectangle parentSize = getParent().getShell().getBounds();
		Rectangle mySize = importProgressSH.getBounds();
		
		int locationX, locationY;
		
		// Centres over the parent shell: a parent 1000 wide at x 100 with a 600-wide dialog gives
		// (1000-600)/2+100 = 300.
		locationX = (parentSize.width - mySize.width)/2+parentSize.x;
		locationY =(parentSize.height - mySize.height)/2+parentSize.y;
	
		importProgressSH.setLocation(new Point(locationX, locationY));
		
		
		progressBar = new ProgressBar(importProgressSH,SWT.SMOOTH);
		progressBar.setBounds(20,20, 550, 15);

		progressL = new Label(importProgressSH,SWT.NONE);
		
		progressL.setText(dialogMessageResource.getMessage("Setting_up_for_Import"));
		progressL.setSize(550, 80);
		progressL.setLocation(20,50);

		
	}
	/**
	 * Returns the first checked index, falling back to 0 when none is checked, so the first button
	 * is used by default.
	 */
	protected int getRadioSelection(Button[] radioButtons)
	{
		for(int idx=0;idx<radioButtons.length;idx++) {
			if (radioButtons[idx].getSelection()) 
				return idx;
		}
		return 0;
	}
	
	/**
	 * Returns the indices of checked boxes in order, e.g. IX events and datalog checked give [0,
	 * 1]; null or disposed entries are skipped, and the result is an empty list rather than null.
	 */
	protected ArrayList<Integer> getMultiSelection(Button[] checkboxed) {
		ArrayList<Integer> selection = new ArrayList<Integer>();
		for (int idx=0; idx < checkboxed.length; idx++) {
			if (checkboxed[idx] != null && !checkboxed[idx].isDisposed()) {
				if (checkboxed[idx].getSelection()) {
					selection.add(idx);
				}
			}
		}
		return selection;
	}

	/**
	 * Refreshes the results history label from the database before the schedule label.
	 */
	public void updateSchedule(ImportSchedule schedule) {
		updateHistoryLabel(ImportLog.SCHEDULED_DOCK_RESULTS);
		updateScheduleLabel(schedule);
	}
	
	public void updateIntelliDoXSchedule(IntellidoXImportSchedule schedule) {
        ngfmdockLogFileImportDataPage.updateSchedule(schedule);
    }
	
	/**
	 * Returns early while either IX label is null, so no label is updated until both exist.
	 */
	public void updateIXSchedule(IXImportSchedule schedule) {
		if (IXHistoryLabel == null || IXscheduleLabel == null)
			return;
		updateIXHistoryLabel();
		updateIXScheduleLabel(schedule);
		
	}
}
