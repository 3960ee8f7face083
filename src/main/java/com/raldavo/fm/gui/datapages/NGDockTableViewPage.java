/*
 * Shows dock records from a database query in a sortable KTable page, with a filter bar, a
 * right-click menu and buttons to auto-detect, add, edit, network-configure, delete, export and
 * import docks. The constructor builds the layout and calls initKTable. initKTable creates the
 * content provider, model and table, then runs setContentQuery, the reload path that refresh,
 * updateData and the filter callback all reuse. Each reload queries the database and probes every
 * listed dock over the network in parallel. It writes the resulting status and firmware version
 * into the content provider, updates the IntelliDoXRepository singleton, and saves the values to
 * the database on a background thread. Table row indexes are one higher than content provider
 * indexes, so table row 1 holds content row 0.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.device.communication.AutoDetectSettingsDialog;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.DatabaseKTable;
import com.raldavo.fm.gui.tableview.DatabaseTableSorter;
import com.raldavo.fm.gui.tableview.NGDockDatabaseTableModel;
import com.raldavo.fm.gui.tableview.TableSortComparator;
import com.raldavo.fm.gui.tableview.dialogs.ColumnHideDialog;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterDialog;
import com.raldavo.fm.gui.tableview.dialogs.ExportViewDialog;
import com.raldavo.fm.gui.tableview.dialogs.MappingIntelliDoXImportDialog;
import com.raldavo.fm.gui.tableview.dialogs.NGDockSetNetworkDialog;
import com.raldavo.fm.gui.tableview.dialogs.NewOrUpdateNGDockDialog;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.model.IntelliDoXRepository;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.ngfm.service.DockDiscoveryProcess;
import com.raldavo.fm.ngfm.service.IntellidoXHttpQueryDockInfoService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.AutoDetectScanTask;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTableCellSelectionAdapter;
import de.kupzog.ktable.KTableSortComparator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

/**
 * 
 * This class is used to edit and view the information of each Ngdock
 *  in the system.
 * 
 *
 */
public class NGDockTableViewPage extends AbstractDataPage {

	private static final String ServiceType = "_hds._tcp.local."; //$NON-NLS-1$
	
	private String title;
	private DatabaseKTable ktable;
	private Menu menu = null;
	protected DatabaseContentProvider content;
	/**
	 * The query that refresh, updateData and the filter callback pass back into setContentQuery;
	 * its filter conditions are cleared and rebuilt in place rather than the object being
	 * replaced.
	 */
	private SqlSelectQuery contentQuery;
	/**
	 * Sort listener bound to one model instance; setContentQuery detaches it and creates a new one
	 * every time the model is rebuilt.
	 */
	private DatabaseTableSorter sorter;
	/**
	 * Table cell (column, row) under the cursor when the context menu last opened, in table row
	 * coordinates; null until the menu has been shown once, and read by the sort, hide-column and
	 * create-filter items.
	 */
	protected Point menuPopUpPoint;
	
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	private static ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();
	
	
	// array of strings representing the column names to be suppressed in the table
	private String lastSuppressedColumns[] = new String[] {};

	// filter bar:
	private SelectionAdapter filterAppliedCallback;
	private DataPageFilterBar pageFilterBar;
	/**
	 * Created late in the constructor, so it is still null during the first load that initKTable
	 * triggers; setContentQuery checks for null before writing the status text.
	 */
	Label statusL = null;

	/**
	 * Both hide items are enabled or disabled together by refreshMenu each time the context menu
	 * opens.
	 */
	private MenuItem hideCurColumnMenuItem;

	private MenuItem hideColumnsMenuItem;

	/**
	 * The three row buttons start disabled, are enabled by the cell selection listener in
	 * initKTable only for a real data row, and are disabled again by every reload.
	 */
	private Button editButton;

	private Button setNetworkButton;

	private Button deleteButton;
	

	/**
	 * Constructor
	 * @param parent Parent GUI object
	 * @param title The name of the page as displayed in the main view
	 * @param query The query to act upon when this page is selected
	 * @param columnsToSuppress An array of strings representing the columns to hide
	 */
	public NGDockTableViewPage(Composite parent, final String title, SqlSelectQuery query, String[] columnsToSuppress)
	{
		super(parent, SWT.BORDER);
		log = Logger.getLogger("NGDockTableViewPage"); //$NON-NLS-1$
		
		this.contentQuery = query;
		this.title = title;
		GridLayout pageLayout = new GridLayout();
		pageLayout.marginLeft = 5;
		pageLayout.marginWidth = 0;
		pageLayout.numColumns = 2;
		setLayout(pageLayout);
		
		// filterBar area:
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(128, 128, 128));
		GridData gridData3 = new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1);
		composite.setLayoutData(gridData3);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		composite.setLayout(gridLayout);

		StyledText titleText = new StyledText(composite, SWT.NONE);
		// The title spans two grid rows of the five-column header bar that the filter bar also
		// fills.
		GridData titleTextGD = new GridData(SWT.BEGINNING, GridData.CENTER, true, false,1,2);
		titleText.setLayoutData(titleTextGD);
		titleText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		titleText.setText(title);
		titleText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		titleText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		titleText.setEditable(false);
		
		// create the ktable:
		try {
			initKTable(query, columnsToSuppress);			
		} catch (SQLException e) {
			// Error code -22 is handled by creating the table from its column definitions through
			// DatabaseInserter.prepare and trying setup once more; failures of that retry and any
			// other SQL error are only logged.
			if(e.getErrorCode() == -22) // table doesn't exist in the database
			{
				try {
					log.error("Table doesn't exist " + query.getTableName(), e);
					String[] columns = DBTableMgr.getTableColumnDefinitions(query.getTableName());
					
					// using the "Touch" method below:
					DatabaseInserter touchDB = new DatabaseInserter(Database.getInstance());
					touchDB.prepare(query.getTableName(), columns, null);
					
					// retry table setup now:
					initKTable(query, columnsToSuppress);
				} catch (IOException e1) {
					log.error("IO Error creating table " + query.getTableName(), e);
				} catch (SQLException e2) {
					log.error("SQL Error attempting to create table " + query.getTableName(), e);
				} 
			} else {
				log.error("SQL Error initializing data grid", e);
			}
		} 
		// Runs when the filter bar applies a filter: it rebuilds the query's filter conditions
		// from the bar's current filters and reloads with checkObsolete true, so each filter
		// change also re-probes every dock.
		this.filterAppliedCallback = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApplied();
			}

			private void filterApplied() {
				// Conditions are cleared first so that filters from an earlier selection do not
				// pile up on the shared query object before the current ones are added.
				NGDockTableViewPage.this.contentQuery.clearFilterConditions();
				NGDockTableViewPage.this.pageFilterBar.refresh();
				
				if(NGDockTableViewPage.this.pageFilterBar.getCurrentFilters() != null)
					NGDockTableViewPage.this.contentQuery.addFilters(NGDockTableViewPage.this.pageFilterBar.getCurrentFilters());
				
				setContentQuery(NGDockTableViewPage.this.contentQuery, NGDockTableViewPage.this.lastSuppressedColumns, true);
			}
		};
		
		// Receives the list of column indexes to hide when a view is chosen in the filter bar,
		// replaces hiddenColumns with it and re-applies column widths.
		final EventListener viewSelectionCallback = new EventListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void notify(Object data) {
				ArrayList<Integer> cols = (ArrayList<Integer>)data;
				hiddenColumns = cols;
				applyColumnHiding();
			}
		};
		
		// The filter bar is built after initKTable so that it receives the content provider
		// created there.
		this.pageFilterBar = new DataPageFilterBar(composite, content, filterAppliedCallback, hiddenColumns, viewSelectionCallback,"",false);
		this.pageFilterBar.notifyContentProviderChange(content,"");
		

		
		// Only when a table was created; if setup failed in both attempts above, the page gets no
		// key listener and no context menu.
		if(ktable != null)
		{
			// add listener to handle row deletion and home/end navigation
			ktable.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent event)
				{
					int[] rows = ktable.getRowSelection();
					// The Delete key removes the selected rows.
					if (event.character == SWT.DEL && rows.length > 0) //deletion
						handleRowDeletion(rows);
					// HOME selects table row 1, the first data row; END selects table row
					// rowCount, e.g. with 4 content rows it selects table row 4, which maps to
					// content row 3, the last one.
					if (event.keyCode == SWT.HOME) 
						ktable.setSelection(0, 1, true);
					if (event.keyCode == SWT.END) {
						int rowCount = model.getContentProvider().getRowCount();
						ktable.setSelection(0, rowCount, true);
					}
				}
			});			
		
			menu = new Menu(ktable);
			menu.addMenuListener(new MenuAdapter()
			{
				private void logPoint(String desc, Point p)
				{
				}
				// Each opening first updates the hide items, then converts the cursor's screen
				// position to control and then cell coordinates, selects that cell and stores it
				// in menuPopUpPoint so the chosen item acts on the clicked cell rather than an
				// older selection.
				public void menuShown(MenuEvent e)
				{
					refreshMenu();
					
					// remember where we are:
					// get display coordinates of popup:
					Point screenCursorPoint = getDisplay().getCursorLocation();
					logPoint("Popup menu shown at screen co-ords", screenCursorPoint);
					Point controlCursorPoint = ktable.toControl(screenCursorPoint.x, screenCursorPoint.y);
					logPoint("Screen co-ords to control co-ords", controlCursorPoint);
					Point colRowIndex = ktable.calcColumnNum(controlCursorPoint.x, controlCursorPoint.y);
					logPoint("This corresponds to table co-ords", colRowIndex);
					logPoint("This corresponds to model co-ords", new Point(colRowIndex.x, model.mapRowIndexToModel(colRowIndex.y)));
					
					ktable.setSelection(colRowIndex.x, colRowIndex.y, true);
					menuPopUpPoint = colRowIndex;
					ktable.layout();
					
					
				}
			});
			ktable.setMenu(menu);
			MenuItem editMenuItem = new MenuItem(menu, SWT.NONE);
			editMenuItem.setText(dialogMessageResource.getMessage("Edit"));
			editMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					int[] rows = ktable.getRowSelection();
					if (rows.length > 0)
						handleRowEdit(rows[0]);
				} 
			});
			
			MenuItem deleteMenuItem = new MenuItem(menu, SWT.NONE);
			deleteMenuItem.setText(dialogMessageResource.getMessage("Delete"));
			deleteMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					int[] rows = ktable.getRowSelection();
					if (rows.length > 0)
						handleRowDeletion(rows);
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
				MenuItem sortAscendingMenuItem = new MenuItem(menu, SWT.NONE);
				sortAscendingMenuItem.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// Sorts by the column under the cursor when the menu opened; the ascending
						// item passes false and the descending item passes true as the last
						// argument of doSort.
						getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, false);
					}
				});
				sortAscendingMenuItem.setText(dialogMessageResource.getMessage("SortAscending"));
				MenuItem sortDescendingMenuItem = new MenuItem(menu, SWT.NONE);
				sortDescendingMenuItem.setText(dialogMessageResource.getMessage("SortDescending"));
				sortDescendingMenuItem.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, true);
					}
				});
				
			new MenuItem(menu, SWT.SEPARATOR);
			this.hideCurColumnMenuItem = new MenuItem(menu, SWT.NONE);
			this.hideCurColumnMenuItem.setText(dialogMessageResource.getMessage("HideCurrentColumn"));
			this.hideCurColumnMenuItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Width 0 hides the column in place; its index is also added to hiddenColumns,
					// sent to the filter bar for the current view and persisted through
					// storePageOptions.
					model.setColumnWidth(menuPopUpPoint.x, 0);
					ktable.redraw();
					hiddenColumns.add(menuPopUpPoint.x);
					log.info("hiding column:" + menuPopUpPoint.x);
					pageFilterBar.updateViewWithHiddenColumns(hiddenColumns);
					storePageOptions();
				}
				
			});
			this.hideColumnsMenuItem = new MenuItem(menu, SWT.NONE);
			this.hideColumnsMenuItem.setText(NGDockTableViewPage.T_MENU_HIDE_COLUMNS);
			this.hideColumnsMenuItem.addSelectionListener(new SelectionAdapter() {

				@SuppressWarnings("unchecked")
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The dialog returns the full list of indexes to hide for the view selected in
					// the filter bar's combo, which replaces hiddenColumns wholesale.
					ArrayList<Integer> cols = new ColumnHideDialog(getShell(), SWT.APPLICATION_MODAL, true, pageFilterBar.getViewCombo()).open();
					hiddenColumns = cols;
					applyColumnHiding();
					
				}
				
			});

			MenuItem createViewMenuItem = new MenuItem(menu, SWT.NONE);
			createViewMenuItem.setText(NGDockTableViewPage.T_MENU_CREATE_VIEW);
			createViewMenuItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					pageFilterBar.createView();					
				}
				
			});
			
			new MenuItem(menu, SWT.SEPARATOR);
				// These three items match the settings button's popup menu; each changes the
				// model's font scale, re-fits the visible columns and stores the scale.
				MenuItem defaultTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
				defaultTextSizeMenuItem.setText(NGDockTableViewPage.T_MENU_DEFAULT_TEXT_SIZE);
				defaultTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						setDefaultTextSize();
					}
				});
				MenuItem increaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
				increaseTextSizeMenuItem.setText(NGDockTableViewPage.T_MENU_INCREASE_TEXT_SIZE);
				increaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						increaseTextSize();
					}
				});
				MenuItem decreaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
				decreaseTextSizeMenuItem.setText(NGDockTableViewPage.T_MENU_DECREASE_TEXT_SIZE);
				decreaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						decreaseTextSize();
					}
				});
			new MenuItem(menu, SWT.SEPARATOR);
			MenuItem filterMenuItem = new MenuItem(menu, SWT.NONE);
			filterMenuItem.setText(dialogMessageResource.getMessage("CreateFilter"));
			filterMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					boolean modified = false;
					CreateFilterDialog cfd;
					// With a remembered cell, the dialog is prefilled with that column's name and
					// the cell's value; the row is reduced by one to reach content coordinates, so
					// a click on table cell (2, 3) reads column 2 of content row 2. Without one,
					// an unfilled dialog opens.
					if (menuPopUpPoint != null) {
						String colText = content.getColumnName(menuPopUpPoint.x);
						String valText = content.getContentAt(menuPopUpPoint.x, menuPopUpPoint.y - 1);
						cfd = new CreateFilterDialog(getShell(), content, colText, valText);
						modified = cfd.open();
					}
					else {
						cfd = new CreateFilterDialog(getShell(), content, SWT.NONE);
						modified = cfd.open();
					}
					
					if(modified)
					{
						try {
							// The new filter is added as a temporary one through the filter bar,
							// which is handed filterAppliedCallback so applying it reloads the
							// table; a SQL failure is logged and shown in an error dialog.
							pageFilterBar.addNewTemporaryFilter(cfd.getFilter(), filterAppliedCallback);
						} catch (SQLException e1) {
							log.error("create temp filter failed", e1);
							MessageDialog.openError(getShell(), dialogMessageResource.getMessage("ErrorEncountered"), e1.getMessage());
						}
					}
				}
			});
		}
		
		GridData statusGD = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
		statusGD.horizontalIndent = 10;
		statusL = new Label(this, SWT.NONE);
		statusL.setSize(30, 270);
		statusL.setLayoutData(statusGD);
		// The first status text is written here because statusL did not exist yet when initKTable
		// loaded the content.
		statusL.setText(String.format(statusTpl, model.getNoneEmptyRowCount(),
				content.getRowCount()));
		
		// create a menu for the settings button:
		final Menu settingsMenu = new Menu(getShell(), SWT.POP_UP);
		MenuItem defaultSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		defaultSizeMI.setText(NGDockTableViewPage.T_MENU_DEFAULT_TEXT_SIZE);
		defaultSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setDefaultTextSize();
			}
		});
		MenuItem increaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		increaseSizeMI.setText(NGDockTableViewPage.T_MENU_INCREASE_TEXT_SIZE);
		increaseSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				increaseTextSize();
			}
		});
		MenuItem decreaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		decreaseSizeMI.setText(NGDockTableViewPage.T_MENU_DECREASE_TEXT_SIZE);
		decreaseSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				decreaseTextSize();
			}
		});
		// create buttons for the bottom of the page:
		Composite buttons = new Composite(this, SWT.NONE);
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 10;
		buttons.setLayout(buttonsLayout);
		GridData buttonsLayoutData = new GridData();		
		buttonsLayoutData.horizontalAlignment = GridData.END;
		buttonsLayoutData.grabExcessHorizontalSpace = true;
		buttons.setLayoutData(buttonsLayoutData);
		
		/************** add auto-detect button ******************/
		
		Button autoDetectButton = new Button(buttons, SWT.NONE);
		autoDetectButton.setLayoutData(new GridData());
		autoDetectButton.setText(dialogMessageResource.getMessage("AutoDetect"));
		autoDetectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Yes, No and Cancel lead to different detection paths; Cancel, or any other
				// result, does nothing.
				MessageBox mb = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
				mb.setMessage(dialogMessageResource.getMessage("ConfirmIfOperatorKnowsNumberOfDocks"));
				int result = mb.open();
				DockDiscoveryProcess discoveryProcess = null;
				// The Yes path asks for scan settings and stops if that dialog was cancelled,
				// starts AutoDetectScanTask at once on a new Timer, and runs discovery inside a
				// WaitDialog. A null result skips the reload; any other result reloads with
				// filters cleared, and true also reports that not all docks could be detected.
				if (result == SWT.YES) {
					new AutoDetectSettingsDialog(getShell(), SWT.NONE).open();
					
					if (AutoDetectSettingsDialog.isCancelButtonPressed())
					    return;
					AutoDetectScanTask scanTask = new AutoDetectScanTask();
			        new Timer().schedule(scanTask, 0);
			        
					discoveryProcess = new DockDiscoveryProcess("");	
					WaitDialog waitDialog =  new WaitDialog(getShell(), discoveryProcess, dialogMessageResource.getMessage("SearchingForIntelliDoXs") + " ");
					Boolean timeout = (Boolean)waitDialog.open();	
					
					if (timeout != null) {
						updateData();
						if (timeout) {
							MessageBox timeoutMB = new MessageBox(getShell());
							timeoutMB.setText("");
							timeoutMB.setMessage(exceptionMessageResource.getMessage("NotAbleToDetectAll"));
							timeoutMB.open();
						}
					}
				} else if (result == SWT.NO) {
					discoveryProcess = new DockDiscoveryProcess("", true);	
					WaitDialog waitDialog =  new WaitDialog(getShell(), discoveryProcess, dialogMessageResource.getMessage("SearchingForIntelliDoXs") + " ");
					Object docks = waitDialog.open();	
									
		        	if (docks != null && !((ArrayList) docks).isEmpty()) {
		        		try {
							NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
							ngfmDao.newDocks((ArrayList)docks, true);
						} catch (Database.DatabaseBusyException e1) {
							log.error(e1.getStackTrace());
						} catch (SQLException e1) {
							log.error(e1.getStackTrace());
						}
		        		updateData();
					}
					
					MessageBox warningMB = new MessageBox(getShell());
					warningMB.setText("");
					warningMB.setMessage(exceptionMessageResource.getMessage("AutoDetectWarningMessage"));
					warningMB.open();					
				}
				
				
				
			}
		});
	
		
		Button newButton = new Button(buttons, SWT.NONE);
		GridData newButtonData = new GridData();
		newButton.setLayoutData(newButtonData);
		newButton.setText(dialogMessageResource.getMessage("New"));
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e
					) {
				newDock();
			}
		});
		
		
		this.editButton = new Button(buttons, SWT.NONE);
		editButton.setEnabled(false);
		GridData editButtonData = new GridData();
		editButton.setLayoutData(editButtonData);
		editButton.setText(dialogMessageResource.getMessage("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e
					) {
				int[] rows = ktable.getRowSelection();
				// With no selection a message is shown; otherwise the firmware-version notice
				// appears and the first selected row is edited, where handleRowEdit refuses the
				// blank row.
				if (rows.length == 0) {
					MessageBox mb = new MessageBox(getShell());
					mb.setText(dialogMessageResource.getMessage("NoSelection"));
					mb.setMessage(dialogMessageResource.getMessage("first_select_row_to_edit"));
					mb.open();
					return;
				}
				
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				mb.setMessage(dialogMessageResource.getMessage("IdoxFirmwareVersionCheck"));
				mb.open();
				
				handleRowEdit(rows[0]);							
			}
		});
				
		
        this.setNetworkButton = new Button(buttons, SWT.NONE);
        setNetworkButton.setEnabled(false);
        setNetworkButton.setLayoutData(new GridData());
        setNetworkButton.setText(dialogMessageResource.getMessage("SetNetwork"));
        setNetworkButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int[] rows = ktable.getRowSelection();
                               
                if (rows.length == 0) {
                    MessageBox mb = new MessageBox(getShell());
                    mb.setText(dialogMessageResource.getMessage("NoSelection"));
                    mb.setMessage(dialogMessageResource.getMessage("first_select_row_to_edit"));
                    mb.open();
                    return;
                }
                
                // The extra blank row is refused here, as in handleRowEdit, before rows[0] - 1 is
                // used to read the content row.
                if (model.isExtraBlankRow(rows)) {
                    MessageBox mb = new MessageBox(getShell());
                    mb.setText(dialogMessageResource.getMessage("InvalidSelection"));
                    mb.setMessage(dialogMessageResource.getMessage("emptyRowMessage"));
                    mb.open();
                    return;
                }
                // The dialog gets the selected row's content, found by subtracting one from the
                // table row; only a true result triggers a reload, which keeps the current
                // filters.
                boolean successful = (Boolean)new NGDockSetNetworkDialog(getShell(), model.getContentProvider().getContentAt(rows[0] - 1)).open();
                if(successful)
                {
                    refresh();
                }
            } 
        });
		
		
		this.deleteButton = new Button(buttons, SWT.NONE);
		deleteButton.setEnabled(false);
		GridData deleteButtonData = new GridData();
		deleteButton.setLayoutData(deleteButtonData);
		deleteButton.setText(dialogMessageResource.getMessage("Delete"));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e
					) {	
				int[] rows = ktable.getRowSelection();
				// Only the empty-selection case is handled here; blank-row filtering and the
				// confirmation happen in handleRowDeletion.
				MessageBox problemMB = new MessageBox(getShell(), SWT.ICON_WARNING);
				if (rows.length == 0) {
					problemMB.setText(dialogMessageResource.getMessage("NoSelection"));
					problemMB.setMessage(dialogMessageResource.getMessage("first_select_row_to_delete"));
					problemMB.open();
					return;
				}
				handleRowDeletion(rows);				
			}
		});
		
		/************** add export button ******************/
		
		Button exportButton = new Button(buttons, SWT.NONE);
		GridData exportButtonData = new GridData();
		exportButton.setLayoutData(exportButtonData);
		exportButton.setText(dialogMessageResource.getMessage("Export"));
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e
					) {
				// Export, import and the settings menu act only while the table is visible.
				if(ktable.getVisible())
					new ExportViewDialog(getShell(), SWT.APPLICATION_MODAL, model).open();
			}
		});	
		
		Button importButton = new Button(buttons, SWT.NONE);
		importButton.setText(dialogMessageResource.getMessage("Import"));
		
		importButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(ktable.getVisible())
				{					
					FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
					fd.setText(dialogMessageResource.getMessage("SelectCSVFileTitle"));
				    fd.setFilterExtensions(new String[] {"*.csv", "*"});
				    String fileName = fd.open();
				    if (fileName != null) {
				    	log.debug("selected file:" + fileName);
				    	File file = new File(fileName);
					    // A missing file is reported with a warning; an existing file is passed to
					    // the mapping dialog, whose true result reloads the page with filters
					    // cleared.
					    if(!file.exists()){
					    	log.error("file with the name:" + fileName + "can not be found");
					    	MessageBox mb = new MessageBox(getParent().getShell(), SWT.ICON_WARNING);
							mb.setText(dialogMessageResource.getMessage("MessageBox.FileNotFoundTitle"));
							mb.setMessage(dialogMessageResource.getMessage("MessageBox.FileNotFound"));
							mb.open();
					    }
					    else {
							boolean doRefresh = (Boolean)new MappingIntelliDoXImportDialog(getShell(), SWT.APPLICATION_MODAL, fileName).open();
				    		if(doRefresh) {
				    			updateData();
				    		}
					    }
				    }
				}
			}
			
		});
		Button settingsButton = new Button(buttons, SWT.NONE);
		GridData settingsButtonData = new GridData();
		settingsButtonData.horizontalIndent = 5;
		settingsButton.setLayoutData(settingsButtonData);
		settingsButton.setText(dialogMessageResource.getMessage("Settings..."));
		settingsButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if(ktable.getVisible())
				{
					settingsMenu.setVisible(true);
				}
			}
		});

		// A label of three spaces placed after the settings button in the ten-column button row.
		Label label = new Label(buttons, SWT.NONE);
		label.setText("   "); //$NON-NLS-1$		
	}

	/**
	 * Rows are first reduced by the model to non-blank ones; if none remain, a message says the
	 * row cannot be deleted. Serial numbers come from content column 0, e.g. table rows 2 and 5
	 * give content rows 1 and 4; those docks are removed from the database and from
	 * IntelliDoXRepository, then the page reloads keeping its filters.
	 */
	private void handleRowDeletion(int[] rows) {
		Integer[] noneBlankRows = model.getNoneBlankRows(rows);
		if (noneBlankRows.length == 0) {
			MessageBox mb = new MessageBox(getShell());
			mb.setText(dialogMessageResource.getMessage("InvalidSelection"));
			mb.setMessage(dialogMessageResource.getMessage("Selected_row_cannot_be_deleted"));
			mb.open();
			return;
		}
		// This box is opened only if the database delete throws, and then shows only its title
		// text.
		MessageBox problemMB = new MessageBox(getShell(), SWT.ICON_WARNING);
		int status = showMessageBox();
		
		// Any answer but Yes, including closing the box, cancels the deletion.
		if (status != SWT.YES) return;
		try {
			// We will get the index of the row 1 less than the current row (since the table labels the top data row as row 1, while the content provider starts at zero)
			String[] serialNumbers = new String[noneBlankRows.length];
			for (int i = 0; i < serialNumbers.length; i++) {
				serialNumbers[i] = model.getContentProvider().getContentAt(0, noneBlankRows[i]-1);
			}
			
			NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
			ngfmDao.deleteDockBySerialNumbers(serialNumbers);
			IntelliDoXRepository.getInstance().deleteBySerialNumbers(serialNumbers);
			refresh();
			
		} catch (SQLException sqle) {
			log.warn("SQL Error attempting to delete row from table:", sqle);
			problemMB.setText(dialogMessageResource.getMessage("Unable_to_delete_the_row"));
			problemMB.open();
		} 				
		
	}

	/**
	 * Asks for confirmation and returns the SWT code of the pressed button, SWT.YES or SWT.NO.
	 */
	private int showMessageBox() {

		MessageBox confirmMB = new MessageBox(getShell(), SWT.YES | SWT.NO);
		confirmMB.setText(dialogMessageResource.getMessage("NGDockDeletionConfirmTitle"));
		confirmMB.setMessage(dialogMessageResource.getMessage("NGDockDeletionConfirmMessage"));
		int status = confirmMB.open();
		return status;
	}

	/**
	 * The blank row is refused; otherwise the dialog receives content row row - 1, and a true
	 * result reloads the page with filters kept.
	 */
	private void handleRowEdit(int row) {
		if (model.isExtraBlankRow(new int[]{row})) {
			MessageBox mb = new MessageBox(getShell());
			mb.setText(dialogMessageResource.getMessage("InvalidSelection"));
			mb.setMessage(dialogMessageResource.getMessage("emptyRowMessage"));
			mb.open();
			return;
		}

		
		Boolean isSaved = (Boolean)new NewOrUpdateNGDockDialog(getShell(), model.getContentProvider().getContentAt(row-1)).open();
		if(isSaved)
		{
			refresh();
		}
		
	}

	
    /**
     * 	This method will hide the columns specified by the hiddenColumns
     *  arraylist
     */
    @SuppressWarnings("deprecation")
    public void applyColumnHiding()
    {
        ktable.doCalculations();

        int numCols = model.getColumnCount();
        // The last column is always added to the hidden list, so it stays hidden in every view.
        // With 6 columns and hiddenColumns [2], the list becomes [2, 5], columns 2 and 5 get width
        // 0 and columns 0, 1, 3 and 4 are sized to fit. This changes hiddenColumns itself, which
        // storePageOptions later saves.
        if (!hiddenColumns.contains(numCols - 1))
        {
            hiddenColumns.add(numCols - 1);
        }
        log.debug("hiding columns:" + hiddenColumns + ", nCols:" + numCols);
        for (int i = 0; i < model.getColumnCount(); i++)
        {
            if (hiddenColumns.contains(i))
            {
                model.setColumnWidth(i, 0);
            }
            else
            {
                ktable.resizeColumnOptimal(i);
            }
        }
    }
	
	/**
	 * Re-fits only the visible columns after a font change, leaving hidden ones at width 0, then
	 * lays out and redraws the table.
	 */
	private void resizeColumns() {
		for (int i = 0; i < model.getColumnCount(); i++)
		{
			if (!hiddenColumns.contains(i))
			{
				ktable.resizeColumnOptimal(i);
			}
		}
	
		ktable.layout();
		ktable.redraw();
	}	
	
	protected void setDefaultTextSize() {
		// Scale 1 is the default; like the other two text-size methods this re-fits columns and
		// stores the scale at once.
		model.setFontScale(1);
		resizeColumns();
		log.info("Setting text size to the default.");
		storePageOptions();
	}

	private void decreaseTextSize() {
		model.decrementFontScale();
		resizeColumns();
		log.info("Decreasing text size.");
		storePageOptions();
	}

	private void increaseTextSize() {
		model.incrementFontScale();
		resizeColumns();
		log.info("Increasing text size.");
		storePageOptions();
	}

	private DatabaseTableSorter getSorter() {
		return sorter;
	}
	
	/**
	 * Creates a fresh content provider, model and table, registers the sorter and a listener that
	 * enables the row buttons, then loads data through setContentQuery. The constructor runs it
	 * before building the filter bar, which is given the content field set here.
	 */
	private void initKTable(SqlSelectQuery query, String[] columnsToSuppress) throws SQLException, Database.DatabaseBusyException {
		this.contentQuery = query;

		content = new DatabaseContentProvider(Database.getInstance());
		model = new NGDockDatabaseTableModel(content);
		ktable = new DatabaseKTable(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		ktable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		ktable.setModel(model);
		
		sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
		ktable.addCellSelectionListener(sorter);
		ktable.addCellSelectionListener(new KTableCellSelectionAdapter()
		{
			public void cellSelected(int col, int row, int statemask)
			{
				// row buttons are only enabled for real rows, not the extra blank row
				boolean notExtraBlankRow = !model.isExtraBlankRow(new int[]{row});
				// All three buttons follow one flag, so selecting the blank row disables edit,
				// set-network and delete together.
				deleteButton.setEnabled(notExtraBlankRow);
				editButton.setEnabled(notExtraBlankRow);
				setNetworkButton.setEnabled(notExtraBlankRow);
			}
		});
		
		setContentQuery(query, columnsToSuppress, true);
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.datapages.AbstractDataPage#getTitle()
	 */
	public String getTitle() {
		return title;
	}

	protected void refreshMenu() {
		// Column hiding is disabled while the filter bar shows its main view, so only other views
		// can hide columns.
		this.hideCurColumnMenuItem.setEnabled(!this.pageFilterBar.isMainView());
		this.hideColumnsMenuItem.setEnabled(!this.pageFilterBar.isMainView());
	}
	
	
	/**
	 * Set the query parameters for this view
	 * @param {SqlSelectQuery} query object (See database.SqlSelectQuery)
	 * @param suppressedColumns a list of sql column names to be hidden in the view
	 * @param checkObsolete Whether the docks are queried for their info (obsolete check); otherwise only reachability is checked.
	 */
	public void setContentQuery(SqlSelectQuery query, String [] suppressedColumns, boolean checkObsolete)
	{
		// The content provider reruns the query, the status line is updated and every dock is
		// probed; then the model and sorter are rebuilt on the refreshed content and saved options
		// and column hiding are re-applied.
		try {
			// (re-)initialize the table:
			if (ktable == null)
			{
				// initKTable itself calls this method, so when the table is created here the
				// content is loaded once inside initKTable and again by the rest of this call.
				initKTable(query, suppressedColumns);
				this.layout();
			}
			// The old sorter is bound to the old model, so it is detached here and a new one is
			// attached after the model is rebuilt; a failed removal is only logged.
			if (!this.ktable.removeCellSelectionListener(this.sorter))
			{
				log.error("couldn't remove listener!");
			}

			// (re-)load content:
			this.contentQuery = query;
			lastSuppressedColumns = suppressedColumns;
			if (this.content == null)
				this.content = new DatabaseContentProvider(Database.getInstance());
			
			this.content.query(query, suppressedColumns);
			// update status line:
			if (statusL != null) {
				statusL.setSize(270, 270);
				// A filtered result shows the matching row count against the unfiltered count,
				// e.g. 3 of 12; otherwise the model's non-empty row count and the content row
				// count are shown.
				if (this.content.isFiltered()) {
					statusL.setText(String.format(statusFltTpl, this.content.getRowCount(), this.content.getUnfilteredRowCount()));
				} else {
					statusL.setText(String.format(statusTpl, model.getNoneEmptyRowCount(),
							content.getRowCount()));
				}
			}
			
			// BusyIndicator.showWhile runs this on the calling UI thread under a busy cursor and
			// returns only after every future has been read, so the page waits for the slowest
			// dock to answer or fail.
			BusyIndicator.showWhile(getDisplay(), new Runnable() {				
				@Override
				public void run() {
					// One task per content row is submitted to a cached pool; the address, serial
					// number and passcode are read on the calling thread and captured as finals
					// before each task starts.
					ExecutorService threadPool = Executors.newCachedThreadPool();
					ArrayList<Future<String[]>> futures = new ArrayList<Future<String[]>>();
					for (int i = 0; i < content.getRowCount(); i++) {
						final String ipAddress = content.getContentAt("IPAddress", i);
						final String dockSerialNumber = content.getContentAt("SerialNumber", i);
						final String networkPasscode = content.getContentAt("NetworkPasscode", i);
						
						futures.add(threadPool.submit(new Callable<String[]>() {
	
							public String[] call() {
								String status = "";
								String firmwareVersion = "";
								String[] statusAndFirmwareversion = new String[2];
								
								// With checkObsolete the dock is queried over HTTP: the status
								// starts as NotConnected, becomes Obsolete when the dock reports a
								// different serial number than the row, and otherwise takes the
								// dock's own status; an exception leaves NotConnected and an empty
								// firmware version. Without it only reachability decides Connected
								// or NotConnected.
								if (checkObsolete) {
									status = databaseMessageResource.getMessage("NotConnected");
									try {
										IntellidoXHttpQueryDockInfoService intellidoXHttpQueryDockInfoService = new IntellidoXHttpQueryDockInfoService(ipAddress, networkPasscode);
										IntellidoX intelliDoX = (IntellidoX)intellidoXHttpQueryDockInfoService.process();
										
										if (intelliDoX != null) {
											 if (!dockSerialNumber.equals(intelliDoX.getSerialNumber())) {
												 status = databaseMessageResource.getMessage("Obsolete");
											 } else {
												 status = intelliDoX.getStatus();
											 }
											 firmwareVersion = intelliDoX.getFirmwareVersion();
										}
									} catch (Exception e) {
										log.error("Error: ", e);
									}							
								} else {
									if (Util.isHostReachable(ipAddress)) {
										status = databaseMessageResource.getMessage("Connected");
									} else {
										status = databaseMessageResource.getMessage("NotConnected");
									}
								}
								
								statusAndFirmwareversion[0] = status;
								statusAndFirmwareversion[1] = firmwareVersion;
								return statusAndFirmwareversion;
								
							}						
						}));
					}
					
					// Results are read in submission order, so future i matches content row i. If
					// a task fails or is interrupted, both result entries stay null and that row's
					// Status and FirmwareVersion keep their queried values.
					String[] inactiveSerialNumbers = new String[content.getRowCount()];
					int index = 0;
					for (int i = 0; i < content.getRowCount(); i++) {
						String[] statusAndFirmwareversion = new String[2];
						
						try {
							statusAndFirmwareversion = futures.get(i).get();
						} catch (InterruptedException e) {
							log.error("Error: ", e);
						} catch (ExecutionException e) {
							log.error("Error: ", e);
						}
						
						if (statusAndFirmwareversion[0] != null) {
							content.setContentAt("Status", i, statusAndFirmwareversion[0]);
							
							// Only rows whose status equals the Connected message are added to
							// IntelliDoXRepository, built from the row's stored values; every
							// other status, including Obsolete, is collected by serial number for
							// removal from the repository after the loop.
							if (statusAndFirmwareversion[0].equals(databaseMessageResource.getMessage("Connected"))) {
								IntelliDoXRepository.getInstance().addDockToRepository(new IntellidoX(
									content.getContentAt("SerialNumber", i),
									content.getContentAt("IPAddress", i),
									content.getContentAt("Location", i),
									"",
									content.getContentAt("Type", i),
									"",
									"",
									content.getContentAt("FirmwareVersion", i),
									content.getContentAt("NetworkPasscode", i)));
							} else {
								inactiveSerialNumbers[index++] = content.getContentAt("SerialNumber", i);
							}
						}
						
						if (statusAndFirmwareversion[1] != null)
							content.setContentAt("FirmwareVersion", i, statusAndFirmwareversion[1]);
					}
					
					// With no inactive row found, the repository removal is skipped.
					if (index > 0) {
						IntelliDoXRepository.getInstance().deleteBySerialNumbers(inactiveSerialNumbers);
					}
					
					// shutdownNow runs only after every future has been read, so no task is
					// pending at this point.
					threadPool.shutdownNow();
				}
			});
			
			// The status and firmware values just written into the content provider are saved per
			// serial number on a separate thread, which runs alongside the rest of this method.
			final NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < content.getRowCount(); i++) {
						ngfmDao.updateDockStatusBySerialNumber(content.getContentAt("SerialNumber", i),
							   								   content.getContentAt("Status", i),
							   								   content.getContentAt("FirmwareVersion", i));
					}
				}
			}).start();
			
			
		
			// refresh the model:
			model = new NGDockDatabaseTableModel(content);
			ktable.setModel(model);
			// Only the first key of the map returned by toSql is logged.
			log.info("KTable content set to sql query: " + query.toSql().keySet().iterator().next());
			
			// (re-)create table sorter:
			sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
			ktable.addCellSelectionListener(sorter);
			
			// apply view settings:
			loadPageOptions();
			applyColumnHiding();
			
			// The buttons are null during the first load from the constructor because they are
			// created after initKTable; checking deleteButton covers all three.
			if (deleteButton!=null){
				deleteButton.setEnabled(false);
				editButton.setEnabled(false);
				setNetworkButton.setEnabled(false);
			}
		} catch (SQLException e) {
			// A SQL error ends the reload and is shown in an error dialog; the steps after the
			// failing call do not run.
			MessageDialog.openError(getShell(), "Error Encountered", e.getMessage() + "\nPlease restart Fleet Manager.");
			log.error("SQL exception encountered in table generation", e);
		} 
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.datapages.AbstractDataPage#setMenuEnabled(org.eclipse.swt.widgets.Menu)
	 */
	public void setMenuEnabled(Menu menuTop) {
		
	}
	
	/**
	 * Called after each text-size change and column hide. The font scale goes under the fixed
	 * group NOTABLE, independent of the table, while the hidden column indexes go under the
	 * content's table name as produced by integers2csv.
	 */
	public void storePageOptions() {
		log.debug("Storing page options");
		try {
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			// font scale
			SavedSettingsModel.getInstance().saveGeneralSetting(
					"NOTABLE",
				    "ViewFontScale",
				    String.valueOf(model.getFontScale()));
			log.debug("Stored LogViewFontScale: " + String.valueOf(model.getFontScale()));
			
			// hidden columns
			String hiddenCSV = ssm.integers2csv(hiddenColumns);
			ssm.saveGeneralSetting( content.getTableName(), "HiddenColumns", hiddenCSV);
			log.debug("Stored HiddenColumns: " + hiddenCSV + ", for table:" + content.getTableName());			

		} catch (SQLException e) {
			log.error("Database error writing options", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.datapages.AbstractDataPage#removeContent()
	 */
	public void removeContent() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.datapages.AbstractDataPage#updateData()
	 */
	public void updateData()
	{	
		// Unlike refresh, this clears the query's filter conditions and resets the filter bar to
		// no filter before reloading; used after docks are detected, imported or added.
		log.info("Database table content updated");
		contentQuery.clearFilterConditions();
		pageFilterBar.selectNoFilterApplied();
		setContentQuery(contentQuery, lastSuppressedColumns, true);
	}
	
	public void refresh()
	{
		// Reloads with the current query and its filters kept; used after edits, deletions and
		// network changes.
		setContentQuery(contentQuery, lastSuppressedColumns, true);
	}
	
	private void newDock() {
		// After the firmware notice, the dialog gets null in place of row content, and a true
		// result reloads the page with filters cleared.
		MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
		mb.setMessage(dialogMessageResource.getMessage("IdoxFirmwareVersionCheck"));
		mb.open();
		
		Boolean isSaved = (Boolean)new NewOrUpdateNGDockDialog(getShell(), null).open();
		if(isSaved) {
			updateData();
		}	
	}
}
