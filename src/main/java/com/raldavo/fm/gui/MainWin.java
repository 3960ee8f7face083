/*
 * Builds and runs the application's main SWT window. main prepares the log file path, configures
 * log4j and runs database and device setup in startup, then constructs MainWin, whose constructor
 * creates the shell and blocks in the SWT event loop until the window is disposed. The window
 * holds a menu bar, a status strip showing the database name, location and mode, three sidebars on
 * the left that collapse one another, and a StackLayout area where setDataPage lazily creates,
 * caches and raises one data page at a time. When the loop ends, main's finally block shuts down
 * both database layers and the scheduler, then exits the process.
 */
package com.raldavo.fm.gui;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.datapages.AbstractDataPage;
import com.raldavo.fm.gui.datapages.DBGDatabasePage;
import com.raldavo.fm.gui.datapages.ImportLogsViewPage;
import com.raldavo.fm.gui.datapages.IntellidoXImportPage;
import com.raldavo.fm.gui.datapages.LogDataViewPage;
import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.gui.datapages.MetaDataTableViewPage;
import com.raldavo.fm.gui.datapages.NGDockTableViewPage;
import com.raldavo.fm.gui.datapages.ReportsPage;
import com.raldavo.fm.gui.datapages.SplashPage;
import com.raldavo.fm.gui.sidebar.AdminSidebar;
import com.raldavo.fm.gui.sidebar.DBSidebar;
import com.raldavo.fm.gui.sidebar.UserSidebar;
import com.raldavo.fm.gui.sidebar.dialogs.AboutDialog;
import com.raldavo.fm.gui.sidebar.dialogs.DatabaseMergeDialog;
import com.raldavo.fm.gui.sidebar.dialogs.DatabaseSettingDialog;
import com.raldavo.fm.gui.sidebar.dialogs.DeviceConfigFileSelectDialog;
import com.raldavo.fm.gui.sidebar.dialogs.ExportDBDialog;
import com.raldavo.fm.gui.sidebar.dialogs.IntelliDoXConfigFileSelectionDialog;
import com.raldavo.fm.gui.sidebar.dialogs.SelectArchiveDBDialog;
import com.raldavo.fm.gui.tableview.ViewExporter;
import com.raldavo.fm.gui.tableview.dialogs.DeviceConfigSelectionDialog;
import com.raldavo.fm.gui.tableview.dialogs.DeviceFactoryConfigSelectionDialog;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.FMScheduler;
import com.raldavo.fm.util.Util;
import com.raldavo.fm.util.WinRegistryUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

import swing2swt.layout.BorderLayout;

/**
 * Main window of the application
 *
 */
public class MainWin {
	
	/**
	 * Page ids accepted by setDataPage; they are not contiguous, and an id without a matching case
	 * only logs an error.
	 */
	public final static int DATA_PAGE_MC_LOGS_VIEW = 1;
	public final static int DATA_PAGE_DB_DBG_VIEW = 3;
	public final static int DATA_PAGE_DEVICE_USERS = 4;
	public final static int DATA_PAGE_MANAGE_MICRODOCKS = 5;
	public final static int DATA_PAGE_DOCK_LOGS_IMPORT = 6;
	public final static int DATA_PAGE_SPLASH = 7;
	public final static int DATA_PAGE_REPORTS = 8;
	public final static int DATA_PAGE_ImportLogs = 9;
	public final static int DATA_PAGE_MANAGE_NGDOCKS = 11;
	
	private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource(); 
	
	public static String APPLICATION_NAME = "Fleet Manager II";
	
	private Composite statusComp;
	private Label DBNameLabel1;
	private Label DBNameLabel2;
	private Label DBLocationLabel1;
	private Label DBLocationLabel2;
	private Label ModeLabel1;
	private Label ModeLabel2;
	
	/**
	 * Each page field below starts null and is built on the first setDataPage call for its id,
	 * then reused with updateData on later visits.
	 */
	private LogDataViewPage logsViewDataPage;
	private ImportLogsViewPage importLogs;
	private StackLayout stackLayout;
	private Composite dataPageArea;
	private static Logger log;
	private DBGDatabasePage dbDebugPage;
	private MetaDataTableViewPage deviceUsersPage;
	private MetaDataTableViewPage manageMicrodocksPage;
	private AbstractDataPage manageNGDocksPage;
	private MDLogImportPage mdLogFileImportDataPage;
	private SplashPage splashpage;
	private ReportsPage reportspage;
	/**
	 * currentPage and lastPage start at 0; setDataPage shifts currentPage into lastPage before
	 * switching, so goBack can return one step.
	 */
	private int currentPage;
	private int lastPage;
	
	private Shell shell;
	public UserSidebar userSidebar;
	private DBSidebar dbSidebar;
	private AdminSidebar adminSidebar;
	protected IntellidoXImportPage ngfmdockLogFileImportDataPage;

	/**
	 * Looks up log4j.properties on the classpath and throws if it is missing. The static log field
	 * is assigned only here, so this must run before startup or any instance method logs.
	 */
	public static void configureLog4j() throws Exception {
		ClassLoader cl = MainWin.class.getClassLoader();
		URL log4jprops = cl.getResource("log4j.properties");
		if (log4jprops != null) {
			PropertyConfigurator.configure(log4jprops);
			log = Logger.getRootLogger();
			Util.initLog();
		} else {
			throw new Exception("Could not load log4j.properties!");
		}
	}

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// The Display is created first because the registry lookup below needs it, and the same
		// Display later backs the main window.
		Display display = new Display();
		
		// The file.name system property is set before configureLog4j so the log4j configuration
		// can substitute it when it is read.
		if(isAtleastVista()){
			//This is done so that log file can be created under user application directory.
			String fileName = WinRegistryUtil.getAppdataForVista(display) + "/" + "Northwind Instruments" + "/" +
			"Fleet Manager II" + "/application.log";
			System.setProperty("file.name", fileName);
			
		}else{
			System.setProperty("file.name", "application.log");
		}
		
		// startup returns only after the main window is disposed, because the MainWin constructor
		// runs the event loop.
		try {
			configureLog4j();
			
			CvtProcRunner.setCvtProps();
			startup(display);
		} catch (SQLException e) {
			Logger.getRootLogger().error("Exception in main", e);
			Shell tempShell = new Shell(display);
			
			// A busy database only reports an error. Any other SQLException asks the user whether
			// to reset to the default database and, on Yes, retries startup once; failures in that
			// retry are only logged.
			if(e instanceof Database.DatabaseBusyException){
				
				ApplicationExceptionHandler.handle(tempShell, new FMApplicationException("DatabaseBusy"));
				
			}else{
				Logger.getRootLogger().error("Exception in main", e);
		
				MessageBox mb = new MessageBox(tempShell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
				mb.setMessage(MessageResourceFactory.getDialogMessageResource().getMessage("DatabaseBusy")+":\n");
				int result = mb.open();
				// The temporary shell exists only to parent the message box and is disposed before
				// a retry builds the real window.
				tempShell.dispose();
				if (result == SWT.YES) {
					Util.resetToDefaultDB();
					try {
						startup(display);
					} catch (Exception e1) {
						
						log.error("Exception in main", e1);
					}
				}
			}
		} catch (Exception e) {
			Logger.getRootLogger().error("Exception in main", e);
		} finally {
			try {			
				Database.getInstance().shutdown();
			} catch(Database.DatabaseBusyException e){
				log.error("Error: ",e);	
			} catch (SQLException e) {
				log.error("Error: ",e);	
			}
			DatalogDatabaseRepository.shutdown();
			
			FMScheduler.getInstance().stopTimer();
			
			
			System.exit(0);
		}
	}

	/**
	 * Order matters: the old database is migrated and tables initialized before device settings,
	 * and the system config setting is initialized before MainWin, whose menu and status bar read
	 * it during construction.
	 */
	private static void startup(Display display) throws Exception {
		log.info("\r\n\r\n--- Starting Fleet Manager II Application ---");
		migrateToNewDB();
		DBTableMgr.modifyDBUserPassword();
		DBTableMgr.initializeAllTables();
		DeviceSettings.initialize();

		SecurityModel.initializeSystemConfigSetting();
		new MainWin(display, SWT.SHELL_TRIM);
	}
	
	/**
	 * Looks for an fmdb.script file in the database directory and, if present, migrates it. The
	 * location is concatenated without a separator, so getDBLocation must end with one. An
	 * IOException is only printed, and startup continues.
	 */
	private static void migrateToNewDB() {
		log.info("Enter migrateToNewDB");
		String dbLocation = Database.getDBLocation();

		dbLocation += "fmdb.script";

		if (new File(dbLocation).exists()) {
			// old version db exists
			try {
				Util.migrateToNewDB(dbLocation);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Create the window.
	 * 
	 * @throws Exception
	 */
	public MainWin(Display display, int style) throws Exception {
		// createContents must run first because it assigns shell, which every following line uses.
		createContents(display);
		shell.open();

		// The scheduler is started with the opened shell before the event loop begins.
		FMScheduler.getInstance().startUp(shell);

		shell.setCursor(new Cursor(Display.getDefault(), SWT.CURSOR_ARROW));
		shell.setImage(new Image(shell.getDisplay(), "Fleet Manager.ico"));
		// Standard SWT loop: sleep when no event is pending and exit once the shell is disposed,
		// which is what lets main reach its finally block.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}
	
	/**
	 * Create contents of the window.
	 */
	
	protected void createContents(Display display) {
		// self gives the anonymous menu listeners a typed handle to this window for
		// changeSecurityLevel.
		final MainWin self = this;
		
		shell = new Shell(display);
		
		shell.setText(APPLICATION_NAME);
		shell.setBounds(100, 25, 1110, 700);

		// Menus go first because createApplicationMenus sets the shell's GridLayout. The status
		// strip then becomes the first grid row and the data page composite below becomes the
		// second, filling the remaining space.
		createApplicationMenus(shell, self);
		createApplicationMenuBar(shell);

		// BEGIN main composite
		Composite dataPageComposite = new Composite(shell, SWT.NONE);
		dataPageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		
		BorderLayout borderLayout = new BorderLayout(0, 0);
		borderLayout.setHgap(5);
		dataPageComposite.setLayout(borderLayout);
	
		// BEGIN main content area
		dataPageArea = new Composite(dataPageComposite, SWT.NONE);
		stackLayout = new StackLayout();
		dataPageArea.setLayout(stackLayout);

		// content windows
		splashpage = new SplashPage(dataPageArea);
		
		// The splash and debug pages are created eagerly because their cases in setDataPage only
		// raise them and never construct them.
		dbDebugPage = new DBGDatabasePage(dataPageArea,"DEBUG ONLY DATABASE OPERATIONS");
		
		// The first setDataPage call leaves lastPage at 0, the initial currentPage value.
		setDataPage(DATA_PAGE_SPLASH);
		// END main content area

		// BEGIN left area for operations/modules
		createLeftOperations(self, dataPageComposite);

	}
	
	/**
	 * Builds the scrollable left column holding the user, database and admin sidebars, which act
	 * as an accordion.
	 */
	private void createLeftOperations(final MainWin win, final Composite parent) {
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
				SWT.V_SCROLL);
		ScrollBar verticalBar = scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(10);
		
		scrolledComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		// Only horizontal expansion is enabled, so the content keeps its packed height and the
		// vertical bar scrolls when the sidebars are taller than the window.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setAlwaysShowScrollBars(true);
		// The string is a BorderLayout region name, placing this column on the west side of the
		// parent composite.
		scrolledComposite.setLayoutData("West");

		final Composite composite = new Composite(scrolledComposite, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 3;
		gridLayout.marginBottom = 5;
		composite.setLayout(gridLayout);
		
		userSidebar = new UserSidebar(win, composite);
		userSidebar.addCollapsedHandler(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handler fires on both collapse and expand. It only acts when this sidebar
				// has just opened, closing the other two and repacking so the scrolled content
				// gets its new size. The database and admin handlers below follow the same rule.
				if(!userSidebar.isCollapsed()){
				dbSidebar.setCollapsed(true);
				adminSidebar.setCollapsed(true);
				composite.pack();
				}				
			}
			
		});
		dbSidebar = new DBSidebar(win, composite);
		dbSidebar.addCollapsedHandler(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!dbSidebar.isCollapsed()){
				userSidebar.setCollapsed(true);
				adminSidebar.setCollapsed(true);
				composite.pack();
				}
			}
			
		});
		adminSidebar = new AdminSidebar(win, composite);
		adminSidebar.addCollapsedHandler(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!adminSidebar.isCollapsed()){
				userSidebar.setCollapsed(true);
				dbSidebar.setCollapsed(true);
				composite.pack();
				}
			}
			
		});

		// only the user sidebar starts expanded
		dbSidebar.setCollapsed(true);
		adminSidebar.setCollapsed(true);
		
		// The composite must be packed before setContent so the ScrolledComposite knows its size
		// for scrolling.
		composite.pack();
		
		scrolledComposite.setBackground(shell.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		
		scrolledComposite.setContent(composite);

		// END left area for operations/modules
	}
	
	/**
	 * Builds the status strip that shows the database name, the location and, in mode 1, the
	 * current mode. It starts hidden, and the toggle menu items or changeSecurityLevel make it
	 * visible.
	 */
	private void createApplicationMenuBar(Shell shell){
		
		statusComp = new Composite(shell, SWT.NONE);
		statusComp.setLayoutData(new GridData(3, 2, false,
				false));
		
		GridLayout statusGL = new GridLayout();
		
		// Mode 1 adds a "Mode:" label pair, so the grid needs 6 columns: three label/value pairs.
		// Otherwise it has 4 columns, and ModeLabel2 stays null, which updateStatus checks.
		if (SecurityModel.getSystemConfigSetting() == 1) {
			
			statusGL.numColumns = 6;
		}
		else
			statusGL.numColumns = 4;
		
		statusComp.setLayout(statusGL);

		if (SecurityModel.getSystemConfigSetting() == 1) {
			ModeLabel1 = new Label(statusComp, SWT.NONE);
			ModeLabel1.setText("Mode:");
			ModeLabel2 = new Label(statusComp, SWT.NONE);
		}
		
		DBNameLabel1 = new Label(statusComp, SWT.NONE);
		DBNameLabel1.setText(dialogMessageResource.getMessage("DatabaseName") + ":");
		DBNameLabel2 = new Label(statusComp, SWT.BORDER);
		
		DBLocationLabel1 = new Label(statusComp, SWT.NONE);
		DBLocationLabel1.setText("  "+dialogMessageResource.getMessage("database_location"));
		DBLocationLabel2 = new Label(statusComp, SWT.BORDER);
		
		
		// updateStatus fills the value labels and packs the strip before it is hidden.
		updateStatus();
		statusComp.setVisible(false);
		
		
	}

	/**
	 * The toggle items exist only when the setting is 1 at startup. Each one flips between its own
	 * mode and 1 (Developer), using the mode numbers that updateStatus maps to names.
	 */
	private void createApplicationMenus(Shell shell, final MainWin self) {
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		shell.setLayout(new GridLayout());

		MenuItem fileMenuItem = new MenuItem(menu, SWT.CASCADE);
		fileMenuItem.setText(dialogMessageResource.getMessage("File"));

		Menu fileMenu = new Menu(fileMenuItem);
		fileMenuItem.setMenu(fileMenu);
		if (SecurityModel.getSystemConfigSetting() == 1) {
			// toggle user/developer mode menu item
			MenuItem toggleUserModeMenuItem = new MenuItem(fileMenu, SWT.NONE);
			toggleUserModeMenuItem.setText("Toggle User/Developer Mode");

			Devices.enableDevice(Devices.MX);

			toggleUserModeMenuItem
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// Example: from setting 2 (Factory), this item switches to 0 with the
							// default level; from 0, it switches back to 1 with the developer
							// level.
							if (SecurityModel.getSystemConfigSetting() != 0) {
								SecurityModel
										.setSystemConfigSetting(0);
								self
										.changeSecurityLevel(SecurityModel.DEFAULT_LEVEL);
							} else {
								SecurityModel
										.setSystemConfigSetting(1);
								self
										.changeSecurityLevel(SecurityModel.DEVELOPER_LEVEL);
							}

							// The strip is shown after every toggle, even if changeSecurityLevel
							// just hid it for a level below admin.
							updateStatus();
							statusComp.setVisible(true);
						}

					});

			// toggle user/factory mode menu item
			MenuItem toggleFactoryModeMenuItem = new MenuItem(fileMenu,
					SWT.NONE);
			toggleFactoryModeMenuItem.setText("Toggle Factory/Developer Mode");

			Devices.enableDevice(Devices.MX);

			toggleFactoryModeMenuItem
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// Any setting other than 2 switches to Factory at the default level;
							// only 2 returns to Developer.
							if (SecurityModel.getSystemConfigSetting() != 2) {
								SecurityModel
										.setSystemConfigSetting(2);
								self
										.changeSecurityLevel(SecurityModel.DEFAULT_LEVEL);
							} else {
								SecurityModel
										.setSystemConfigSetting(1);
								self
										.changeSecurityLevel(SecurityModel.DEVELOPER_LEVEL);
							}
							updateStatus();
							statusComp.setVisible(true);
						}

					});
			// toggle user/service mode menu item
			MenuItem toggleServiceModeMenuItem = new MenuItem(fileMenu,
					SWT.NONE);
			toggleServiceModeMenuItem.setText("Toggle Service/Developer Mode");

			Devices.enableDevice(Devices.MX);

			toggleServiceModeMenuItem
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// Any setting other than 3 switches to Service at the default level;
							// only 3 returns to Developer.
							if (SecurityModel.getSystemConfigSetting() != 3) {
								SecurityModel
										.setSystemConfigSetting(3);
								self
										.changeSecurityLevel(SecurityModel.DEFAULT_LEVEL);
							} else {
								SecurityModel
										.setSystemConfigSetting(1);
								self
										.changeSecurityLevel(SecurityModel.DEVELOPER_LEVEL);
							}
							updateStatus();
							statusComp.setVisible(true);
						}

					});

		}

		MenuItem exitMenuItem = new MenuItem(fileMenu, SWT.NONE);
		exitMenuItem.setText(dialogMessageResource.getMessage("Exit"));
		exitMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell disposes it, which ends the constructor's event loop and lets
				// main run its shutdown steps.
				shell.close();
			}

		});

		MenuItem helpMenuItem = new MenuItem(menu, SWT.CASCADE);
		helpMenuItem.setText(dialogMessageResource.getMessage("Help"));

		Menu helpMenu = new Menu(helpMenuItem);
		helpMenuItem.setMenu(helpMenu);

		MenuItem userMenuItem = new MenuItem(helpMenu, SWT.NONE);
		userMenuItem.setText(dialogMessageResource.getMessage("UserManual"));
		userMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				try {
					// The manual path is the configured location, then "/user_manual_", the
					// language string and ".pdf"; for language string L it becomes
					// location/user_manual_L.pdf.
					String userManaulLocation = Util
							.getApplicationProperties("usermanual.location");
					
					ViewExporter.startExec(userManaulLocation +"/" + 
									"user_manual" + "_" + Util.getLanguageString() + ".pdf");	
				
				} catch (IOException e1) {					
					log.error("user manual file can not be found!");
				}

			}
		});
		
		MenuItem aboutMenuItem = new MenuItem(helpMenu, SWT.NONE);
		aboutMenuItem.setText(dialogMessageResource.getMessage("About"));
		aboutMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new AboutDialog(shell, SWT.APPLICATION_MODAL).open();
			}
		});
	}

	/**
	 * Because setDataPage stores the current page as lastPage, repeated goBack calls alternate
	 * between the two most recent pages: from splash (7) to reports (8), goBack shows 7 and sets
	 * lastPage to 8.
	 */
	public void goBack() {
		setDataPage(lastPage);
	}
	
	/**
	 * lastPage is updated before the switch, so even an unknown id becomes currentPage and
	 * displaces the previous lastPage.
	 */
	public void setDataPage(int dataPageID) {
		lastPage = currentPage; 
		currentPage = dataPageID;
		switch (dataPageID) {
		case DATA_PAGE_MC_LOGS_VIEW:
			log.info("Setting data page to logs view");
			if (logsViewDataPage == null) {
				logsViewDataPage = new LogDataViewPage(dataPageArea,
                		dialogMessageResource.getMessage("LogsResultsView") , new String[] { "ID" });
			} else {
				logsViewDataPage.updateData();
			}
			stackLayout.topControl = logsViewDataPage;
			// The default tree item is selected on each visit, after the page has been raised.
			logsViewDataPage.selectDefaultTreeItem();
			break;
		case DATA_PAGE_DB_DBG_VIEW:
			log.info("Setting data page to DBG view");					
			stackLayout.topControl = dbDebugPage;
			break;
		case DATA_PAGE_DEVICE_USERS:
			log.info("Setting data page to device users view");
			if (deviceUsersPage == null) {
				
				//Filter conneX1 devices
				SqlSelectQuery usersMetadataQuery = new SqlSelectQuery("DeviceUsers");
				// Unless ConneX1 is enabled, those rows are excluded. The filter is fixed when the
				// page is first built, and later visits only call updateData.
				if(!SecurityModel.CONNEX1_ENABLED){
					usersMetadataQuery.addWhereCondition(new SqlSelectQuery.WhereCondition("DEVICETYPE != 'ConneX1'"));
				}
				usersMetadataQuery.setOrderByClause("SerialNumber, StartDate" , true);
				deviceUsersPage = new MetaDataTableViewPage(
						dataPageArea, dialogMessageResource.getMessage("DeviceUsers") ,
						usersMetadataQuery, new String[] {"ID"});
				log.info("Created Device/Users page");
			} else {
				deviceUsersPage.updateData();
			}
			stackLayout.topControl = deviceUsersPage;
			break;
		case DATA_PAGE_MANAGE_MICRODOCKS:
			log.info("Setting data page to manage microdocks view");
			if (manageMicrodocksPage == null) {
			
			SqlSelectQuery docksMetadataQuery = new SqlSelectQuery(
						  "MicroDocks");
				
				manageMicrodocksPage = new MetaDataTableViewPage(
						dataPageArea, dialogMessageResource.getMessage("ManageMicroDocks") ,
						docksMetadataQuery, new String[] {"ID"});				
			}
			
			else {
				manageMicrodocksPage.updateData();
			}
			stackLayout.topControl = manageMicrodocksPage;
			break;
		case DATA_PAGE_DOCK_LOGS_IMPORT:
			log.info("Setting data page to microdock logs import");
			
			// BusyIndicator runs the block synchronously on the UI thread with a busy cursor. A
			// construction failure is shown to the user with a request to restart, and
			// stackLayout.topControl is left unchanged.
			BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
				public void run() {
					try {
						if (mdLogFileImportDataPage == null) {
							mdLogFileImportDataPage = new MDLogImportPage(
									dataPageArea, dialogMessageResource.getMessage("ImportDeviceData"),MainWin.this);
							log.info("Created Import page");
						} else {
							mdLogFileImportDataPage.updateData();
						}
						stackLayout.topControl = mdLogFileImportDataPage;
					} catch (Exception e) {
						FMApplicationException fmException = new FMApplicationException(
								e.getMessage() + "\nPlease restart Fleet Manager");						
						ApplicationExceptionHandler.handle(shell, fmException);
						
					}
					
				}
			});
			
			// The scheduler is handed the import page after every visit to this id.
			FMScheduler.getInstance().setDataPage(mdLogFileImportDataPage);
			break;
		case DATA_PAGE_SPLASH:
			log.info("Setting data page to splash page");
			stackLayout.topControl = splashpage;
			break;
		case DATA_PAGE_REPORTS:
			log.info("Setting data page to reports page");
			if (reportspage == null) {
				reportspage = new ReportsPage(dataPageArea);				
			}else{
				reportspage.updateData();				
			}
			stackLayout.topControl = reportspage;
			break;
		case DATA_PAGE_ImportLogs:
			log.info("Setting data page to logs view");
			if (importLogs == null) {
				SqlSelectQuery query = new SqlSelectQuery( "ImportLogDetail");			
				
				// Unlike the other pages, this page is given the window itself.
				importLogs = new ImportLogsViewPage(dataPageArea, dialogMessageResource.getMessage("ImportLogs") ,query, new String[] {"ID", "ImportLogId", "Type"},this);
			} else {
				importLogs.updateData();
			}
			stackLayout.topControl = importLogs;
			break;
		case DATA_PAGE_MANAGE_NGDOCKS:
			if (manageNGDocksPage == null) {		
				// Only the listed columns are selected, and ConneX1 docks are filtered out unless
				// enabled, matching the device users page.
				SqlSelectQuery docksMetadataQuery = new SqlSelectQuery(
						  "NGDocks", Arrays.asList("SerialNumber","Location","Type","IPAddress","IpMode", 
								  "MacAddress", "FirmwareVersion", "NetworkPasscode", "Status"));
				
				if(!SecurityModel.CONNEX1_ENABLED){
					docksMetadataQuery.addWhereCondition(new SqlSelectQuery.WhereCondition("Type != 'ConneX1'"));
				}
				
				manageNGDocksPage = new NGDockTableViewPage(
					dataPageArea, dialogMessageResource.getMessage("ManageIntelliDoXs") ,
					docksMetadataQuery, new String[] {"ID"});
							
			}else {
				manageNGDocksPage.updateData();
			}
			stackLayout.topControl = manageNGDocksPage;
			break;
		default:
			log.error("Unknown datapage id.");
			break;
		}
		// The layout must be redone for the new topControl to appear. Once the NG docks page
		// exists, its column hiding is reapplied after every page switch, whichever page was
		// chosen.
		dataPageArea.layout();
		if(manageNGDocksPage != null) {
			manageNGDocksPage.applyColumnHiding();
		}
	}
	
	/**
	 * Only the reports page can be removed. Disposing it and clearing the field makes the next
	 * visit build a fresh ReportsPage instead of calling updateData.
	 */
	public void removePage(int page) {
		if (page == MainWin.DATA_PAGE_REPORTS && this.reportspage != null) {
			this.reportspage.dispose();
			this.reportspage = null;
		}
	}

	public void showConfigureDevicesModal() {
		new DeviceConfigFileSelectDialog(shell,
				SWT.APPLICATION_MODAL).open();
	}
	
	public void showIntellidoXConfigureDevicesModal() {
		new IntelliDoXConfigFileSelectionDialog(shell).open();
	}

	public void showExportDatabaseModal() {
		new ExportDBDialog(shell,
				SWT.APPLICATION_MODAL).open();
	}

	public void showSelectDatabaseModal() {
		// The archive selection and settings dialogs receive this window through setApplication;
		// the other dialogs get only the shell.
		SelectArchiveDBDialog dialog = new SelectArchiveDBDialog(shell, SWT.APPLICATION_MODAL);
		dialog.setApplication(MainWin.this);
		dialog.open();
	}
	public void showDatabaseSettingsModal() {
		DatabaseSettingDialog dialog = new DatabaseSettingDialog(shell, SWT.NONE);
		dialog.setApplication(MainWin.this);
		dialog.open();
	}
	public void showMergeDatabaseModal() {
		DatabaseMergeDialog dialog = new DatabaseMergeDialog(shell, SWT.APPLICATION_MODAL);
		dialog.open();
	}

	public void showConnectedDeviceModal() {
		int systemConfigSetting = SecurityModel.getSystemConfigSetting();
		// Setting 2, shown as Factory in the status strip, opens the factory configuration dialog;
		// every other setting opens the regular device configuration dialog.
		if (systemConfigSetting == 2) {
			//getting the DeviceFactoryConfigSelectionDialog
			new DeviceFactoryConfigSelectionDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
		} else {
			new DeviceConfigSelectionDialog(shell, SWT.APPLICATION_MODAL).open();
		}
	}
	
	public void updateLogViewDataPage() {
		// currently does nothing
	}

	/**
	 * All three sidebars are notified so they can update for the new level. The status strip is
	 * visible only at ADMIN_LEVEL or higher.
	 */
	public void changeSecurityLevel(Integer secLevel) {
				adminSidebar.securityLevelChangeListener(secLevel);
				dbSidebar.securityLevelChangeListener(secLevel);
				userSidebar.securityLevelChangeListener(secLevel);		
		
		if (secLevel >= SecurityModel.ADMIN_LEVEL)
			statusComp.setVisible(true);
		else
			statusComp.setVisible(false);
	}

	 /**
	  * Replaces the default location and an absent or empty lastSwitch property with the localized
	  * "Default" text, then pads each value with spaces. A setting outside 0 to 3 leaves the mode
	  * text empty. The strip and the shell are laid out again so the labels resize to their new
	  * text.
	  */
	 public void updateStatus() {
			String databaseLocation = Database.getDBLocation();
			if(databaseLocation.equals(Database.DEFAULT_DB_LOCATION)){
				databaseLocation = dialogMessageResource.getMessage("Default");
			}
			
			String databaseName = Util.getDBProperty("lastSwitch");
			if(databaseName == null || databaseName.length() == 0){
				databaseName = dialogMessageResource.getMessage("Default");
			}
			DBNameLabel2.setText(" "+databaseName+" ");
			DBLocationLabel2.setText(" "+databaseLocation+" ");
			String ModeName = "";
			switch (SecurityModel.getSystemConfigSetting())
			{
				case 0:
					ModeName = "User";
					break;
				case 1:
					ModeName = "Developer";
					break;
				case 2:
					ModeName = "Factory";
					break;
				case 3:
					ModeName = "Service";
					break;
					
			}
			if (ModeLabel2 != null)
				ModeLabel2.setText(" "+ModeName+" ");
			statusComp.layout();
			statusComp.pack();
			shell.layout();						
	 }	
	 
	 /**
	  * Takes the part of os.version before the first dot as the major version. If parsing fails,
	  * for example on an empty string, it keeps 6 and returns true. Example: "6.1" gives 6 and
	  * returns true; "5.1" gives 5 and returns false.
	  */
	 public static boolean isAtleastVista(){
		 
		 String osVersion = System.getProperty("os.version");		
		 String[] split = osVersion.split("\\.");
		 
		 int version = 6;
		 
		 try{
			 version = Integer.valueOf(split[0]);
		 }catch(Exception e){}
		 
		return version >= 6;
	 } 
}
