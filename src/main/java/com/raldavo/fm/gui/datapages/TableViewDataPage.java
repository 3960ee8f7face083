/*
 * An SWT page that shows the rows of a database query in a KTable, with an import-log tree beside
 * it, a status line of row counts, pop-up and settings menus for sorting and text size, and back,
 * export and settings buttons. The constructor builds the layout and calls setContentQuery, which
 * builds the table through initKTable on first use. Each call then re-runs the query on the page's
 * single DatabaseContentProvider, wraps it in a fresh DatabaseTableModel, restores saved options,
 * hides columns and installs a new sorter. The text-size callbacks rescale the model, resize
 * columns and save the options. updateData re-runs the last query and refills the log tree.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.Database.DatabaseBusyException;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.tableview.DatabaseKTable;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.tableview.DatabaseTableSorter;
import com.raldavo.fm.gui.tableview.TableSortComparator;
import com.raldavo.fm.gui.tableview.dialogs.ExportViewDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableSortComparator;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class encapsulates a page showing data from the database or a query in
 * tabular form.
 */

public class TableViewDataPage extends AbstractDataPage {

	protected ResourceLocator guiResourceLocator;
	private String title;
	/** A reference to the application window object for callbacks. */
	MainWin appMainWin;
	/** The table widget; created when the first content query is set. */
	protected KTable ktable;
	/** The database content provider. */
	protected DatabaseContentProvider content;
	/** The pop-up menu of the table. */
	private Menu menu = null;
	/**
	 * Created after the constructor's first setContentQuery call, so that call's status update is
	 * skipped by the null checks in attemptSetContentQuery and the constructor sets the text
	 * itself.
	 */
	Label statusL = null;
	/**
	 * The last query shown; updateData re-runs it together with lastSuppressedColumns.
	 */
	private SqlSelectQuery contentQuery;
	/** The object for sorting the data. */
	private DatabaseTableSorter sorter;
	/** The row and column of the location where the mouse was clicked if the event is a right click. */
	protected Point menuPopUpPoint;
	/** The names of the columns of the table data to be suppressed or hidden. */
	protected String[] lastSuppressedColumns = new String[] {};

	Button removeButton;

	/**
	 * Filled by initTree, which updateData calls after clearing it.
	 */
	protected Tree logTree;

	/**
	 * Looks up the logger by the same name the constructor gives the log field.
	 */
	static Logger logger() {
		return Logger.getLogger("TableViewDataPage");
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            Parent of this composite.
	 * 
	 * @param title
	 *            Tab name.
	 * 
	 * @param query
	 *            Contains the get-rows SQL statement and the table name.
	 * 
	 * @param columnsToSuppress
	 *            A list of database column names strings of columns not to be displayed.
	 *            
	 * @param app
	 *            A reference to the application window object for callbacks.
	 */
	public TableViewDataPage(
			Composite parent, 
			String title, 
			SqlSelectQuery query,
			String[] columnsToSuppress, 
			MainWin app
			) {
		super(parent, SWT.BORDER);

		appMainWin = app;
		log = Logger.getLogger("TableViewDataPage");
		guiResourceLocator = MessageResourceFactory.getGUIMessageResource();

		contentQuery = query;
		this.title = title;
		lastSuppressedColumns = columnsToSuppress;
		
		// content is still null here, so getContentProvider builds a new provider; later calls
		// reuse this one.
		try {
			content = getContentProvider();
		} catch (SQLException e) {
			log.error("Error instanciating content provider", e);
		}

		// Three columns: the top bar spans all three, the log tree takes the first, and the table
		// from initKTable spans the other two. The hidden remove button, status label and button
		// bar form the bottom row, and the hidden button still holds the first cell.
		GridLayout pageLayout = new GridLayout();
		pageLayout.marginLeft = 5;
		pageLayout.marginWidth = 0;
		pageLayout.numColumns = 3;
		setLayout(pageLayout);
		
		Composite topBar = new Composite(this, SWT.NONE);
		topBar.setBackground(SWTResourceManager.getColor(128, 128, 128));
		GridData topGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
		topBar.setLayoutData(topGD);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		topBar.setLayout(gridLayout);

		StyledText titleText = new StyledText(topBar, SWT.NONE);
		titleText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true,false));
		titleText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		titleText.setText(title);
		titleText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		titleText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		titleText.setEditable(false);
		logTree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION);
		GridData logTreeGD= new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		logTreeGD.widthHint = 140;
		logTree.setLayoutData(logTreeGD);
		
		// Builds the KTable on this first call. If the query throws SQLException, ktable stays
		// null and no table pop-up menu is made below.
		setContentQuery(contentQuery, lastSuppressedColumns);

		// Handle the pop-up menu.
		if (ktable != null) {
			menu = new Menu(ktable);
			menu.addMenuListener(new MenuAdapter() {
				private void logPoint(String desc, Point p) {
					logger().debug(desc + " Point(" + String.valueOf(p.x) + ", " + String.valueOf(p.y) + ")");				
				}
				// Turns the cursor's screen position into a table cell, selects that cell and
				// records it for the sort items. The row is stored as a model index, so sorting
				// works on model rows even after earlier sorts reorder the view.
				public void menuShown(MenuEvent e) {
					Point screenCursorPoint = getDisplay().getCursorLocation();
					logPoint("Popup menu shown at screen co-ords", screenCursorPoint);
					
					Point controlCursorPoint = ktable.toControl(
							screenCursorPoint.x, 
							screenCursorPoint.y);
					logPoint("Screen co-ords to control co-ords", controlCursorPoint);
					
					Point colRowIndex = ktable.calcColumnNum(
							controlCursorPoint.x, 
							controlCursorPoint.y);
					logPoint("This corresponds to table co-ords", colRowIndex);
					logPoint("This corresponds to model co-ords", new Point(colRowIndex.x, model.mapRowIndexToModel(colRowIndex.y)));
					
					ktable.setSelection(colRowIndex.x, colRowIndex.y, true);
					
					menuPopUpPoint = colRowIndex;
					// menuPopUpPoint and colRowIndex are the same Point object, so this also
					// overwrites colRowIndex.y with the model row.
					menuPopUpPoint.y = model.mapRowIndexToModel(colRowIndex.y);
					ktable.layout();
				}
			});
			ktable.setMenu(menu);
			// Sort Ascending menu item
			MenuItem sortAscendingMenuItem = new MenuItem(menu, SWT.NONE);
			sortAscendingMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Uses the column and model row recorded by the last menuShown, which runs
					// before any item can be chosen. This item passes false and the descending
					// item passes true.
					getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, false);
				}
			});
			sortAscendingMenuItem.setText(dialogMessageResource.getMessage("SortAscending"));
			// Sort Descending menu item
			MenuItem sortDescendingMenuItem = new MenuItem(menu, SWT.NONE);
			sortDescendingMenuItem.setText(dialogMessageResource.getMessage("SortDescending"));
			sortDescendingMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, true);
				}
			});

			// A separator
			new MenuItem(menu, SWT.SEPARATOR);
			// Default size menu item
			MenuItem defaultTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
			defaultTextSizeMenuItem.setText(T_MENU_DEFAULT_TEXT_SIZE);
			defaultTextSizeMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setDefaultTextSize();
				}
			});
			// Increase size menu item
			MenuItem increaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
			increaseTextSizeMenuItem.setText(T_MENU_INCREASE_TEXT_SIZE);
			increaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					increaseTextSize();
				}
			});
			// Decrease size menu item
			MenuItem decreaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
			decreaseTextSizeMenuItem.setText(T_MENU_DECREASE_TEXT_SIZE);
			decreaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					decreaseTextSize();
				}
			});
		}
		
		// A shell pop-up with the same three text-size actions. The settings button opens it, so
		// they can be reached without right-clicking the table.
		final Menu settingsMenu = new Menu(this.getShell(), SWT.POP_UP);
		// Default size menu item
		MenuItem defaultSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		defaultSizeMI.setText(T_MENU_DEFAULT_TEXT_SIZE);
		defaultSizeMI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setDefaultTextSize();
			}
		});
		// Increase size menu item
		MenuItem increaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		increaseSizeMI.setText(T_MENU_INCREASE_TEXT_SIZE);
		increaseSizeMI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				increaseTextSize();
			}
		});
		// Decrease size menu item
		MenuItem decreaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		decreaseSizeMI.setText(T_MENU_DECREASE_TEXT_SIZE);
		decreaseSizeMI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				decreaseTextSize();
			}
		});

		removeButton = new Button(this, SWT.NONE);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// TODO Handle remove button event
			}
		});
		removeButton.setVisible(false);
		removeButton.setText(dialogMessageResource.getMessage("RemoveAll"));
		removeButton.setVisible(false);

		// Status message
		GridData statusGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		statusGD.horizontalIndent = 10;
		statusL = new Label(this, SWT.NONE);
		statusL.setSize(30, 250);
		statusL.setLayoutData(statusGD);
		// The counts are set only when the first query built a model and the provider exists;
		// otherwise the label stays blank until the next successful query.
		if (model != null && content != null) {
			statusL.setText(String.format(statusTpl,
					model.getNoneEmptyRowCount(), content.getRowCount())
					);
		}
		
		
		// Bottom button bar of the page
		Composite buttons = new Composite(this, SWT.NONE);
		GridData buttonsGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttons.setLayoutData(buttonsGD);
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 3;
		buttons.setLayout(buttonsLayout);

		Button backButton = new Button(buttons, SWT.NONE);
		buttonsGD = new GridData(SWT.END, SWT.CENTER, true, false);
		backButton.setLayoutData(buttonsGD);
		backButton.setText(dialogMessageResource
				.getMessage("BackToImportPage"));
		backButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				appMainWin.goBack();
			}
		});
		Button exportButton = new Button(buttons, SWT.NONE);
		buttonsGD = new GridData(SWT.END, SWT.CENTER, true, false);
		exportButton.setLayoutData(buttonsGD);
		exportButton.setText(dialogMessageResource
				.getMessage("Export"));
		exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				log.debug("Selected export button");
				// Export the view.
				if (ktable.getVisible()) {
					ExportViewDialog exportViewDialog = new ExportViewDialog(getShell(),
							SWT.APPLICATION_MODAL, model);
					exportViewDialog.open();
				}
			}
		});

		Button settingsButton = new Button(buttons, SWT.NONE);
		settingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		settingsButton.setText(dialogMessageResource
				.getMessage("Settings"));
		settingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (ktable.getVisible()) settingsMenu.setVisible(true);
			}
		});
	}

	
	/**
	 * Adds an "all logs" root and one child per import log, labelled with its import date and hour
	 * and carrying its id under the key "id". The first child is selected. With no logs only the
	 * root appears and nothing is selected. On database errors the failure is logged and the root
	 * is still expanded.
	 */
	protected void initTree(final Tree logTree) {
		TreeItem rootTreeItem = new TreeItem(logTree, SWT.NONE);
		rootTreeItem.setText(dialogMessageResource.getMessage("ImportLogsAll"));
		try {
			ImportLogDao importLogDao = new ImportLogDao(Database.getInstance());
			List importLogs = importLogDao.getImportLogs();
			int i = 0;
			for (Iterator iter = importLogs.iterator(); iter.hasNext();) {
				ImportLog importLog = (ImportLog) iter.next();
				TreeItem logItem = new TreeItem(rootTreeItem, SWT.NONE);
				logItem.setText(Util.getDateAndHour(importLog.getImportTime()));
				logItem.setData("id",importLog.getId());
				if (i == 0) {
					// Set default selection
					logTree.setSelection(new TreeItem[] {logItem});
					// setSelection alone sends no Selection event in SWT, so the event is sent
					// here so that listeners react to the default choice.
					logTree.notifyListeners(SWT.Selection, new Event());
				}
				i++;
			} 
		} catch (DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
		rootTreeItem.setExpanded(true);
		logTree.redraw();
	}
	
	private DatabaseTableSorter getSorter() {
		return sorter;
	}

	/**
	 * Initialize the database table viewer.
	 * 
	 * @param query
	 * @param columnsToSuppress
	 */
	private void initKTable(SqlSelectQuery query, String[] columnsToSuppress) 
				throws SQLException, DatabaseBusyException {
		// Reuses the page's provider and wraps it in the model before the table exists, so the
		// table has a model as soon as it is created.
		content = getContentProvider();
		model = new DatabaseTableModel(content);
		ktable = new DatabaseKTable(this, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		// Spans two grid columns, to the right of the log tree.
		ktable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		ktable.setModel(model);
		// Starts at the default scale; loadPageOptions below may replace it with a saved value.
		model.setFontScale(1);
		// Column -1 with SORT_NONE means no column is sorted at first. The sorter listens for cell
		// selections on the table.
		sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
		ktable.addCellSelectionListener(sorter);
		ktable.layout();
		
		loadPageOptions();
		resizeColumns();
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	/**
	 * On first use this builds the table, then runs the same steps as every later call: query the
	 * provider, update the status line, swap in a new model, reapply options, hiding and widths,
	 * and replace the sorter. DatabaseBusyException and SQLException from the query propagate to
	 * the caller.
	 */
	public void attemptSetContentQuery(
			SqlSelectQuery query,
			String[] suppressedColumns) 
						throws DatabaseBusyException, SQLException {
		
		if (ktable == null) {
			initKTable(query, suppressedColumns);
			this.layout();
		}
		
		// The old sorter is tied to the old model, so it is detached before the model is replaced.
		// A failed removal is only logged.
		if (!ktable.removeCellSelectionListener(sorter)) {
			log.error("couldn't remove listener!");
		}
		contentQuery = query;
		lastSuppressedColumns = suppressedColumns;
		
		// Returns the same provider again, rebound to the current database, before it runs the new
		// query.
		content = getContentProvider();
		content.query(query, suppressedColumns);

		// When filtered, the label shows the filtered count against the unfiltered total.
		// Otherwise it shows the model's non-empty row count against the provider's count. That
		// model is still the one built before this query, because it is replaced only below.
		if (content.isFiltered() && statusL != null) {
			statusL.setText(String.format(
					statusFltTpl,
					content.getRowCount(),
					content.getUnfilteredRowCount()
					)
					);
		} else if (statusL != null) {
			statusL.setText(String.format(statusTpl,
					model.getNoneEmptyRowCount(),
					content.getRowCount())
					);
		}
		
		// A new model is needed so the table picks up the new result's columns and rows.
		model = new DatabaseTableModel(content);
		ktable.setModel(model);
				
		// Options are loaded before hiding and resizing, so that saved hidden columns and the
		// saved font scale decide the widths.
		loadPageOptions();
		applyColumnHiding();
		resizeColumns();
		
		
		// Logs the first key of the map returned by toSql.
		logger().info("KTable content set to sql query: " + query.toSql().keySet().iterator().next());

		// A new sorter with no sort column, bound to the new model, replaces the one removed
		// above.
		sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
		ktable.addCellSelectionListener(sorter);
	}

	/**
	 * Sets the query whose results the table shows; SQL errors are reported
	 * to the user.
	 */
	public void setContentQuery(SqlSelectQuery query,
			String[] suppressedColumns) {

		// Only SQLException is reported here, with an error dialog and a log entry.
		// DatabaseBusyException is not caught and reaches the caller.
		try {
			attemptSetContentQuery(query, suppressedColumns);
		} catch (SQLException e) {
			String msg = e.getMessage();
			MessageDialog.openError(getShell(), "Error Encountered", 
					msg + "\nPlease restart Fleet Manager.");
			log.error("SQL exception encountered in table generation->" + msg, e);
		}
	}

	@Override
	public void applyColumnHiding() {
		// Adds the last column index to hiddenColumns, so it is also saved by storePageOptions.
		// For example, with 5 columns index 4 is added and gets width 0, and columns 0 to 3 get
		// their optimal width. With no columns, -1 is added and the loop does nothing.
		int numCols = model.getColumnCount();
		if (! hiddenColumns.contains(numCols-1)) { // Always hide the last column
			hiddenColumns.add(numCols-1);
		}
		
		log.debug("hiding columns:" + hiddenColumns + ", nCols:" + numCols);
		for (int col = 0; col < numCols; col++) {
			if (hiddenColumns.contains(col)) {
				model.setColumnWidth(col, 0);
			} else {
				ktable.resizeColumnOptimal(col);
			}
		}
	}
	
	/**
	 * Keeps one provider for the life of the page and only points it at the current database, so
	 * state set by earlier queries stays with it.
	 */
	protected DatabaseContentProvider getContentProvider() 
				throws SQLException, DatabaseBusyException {

		if (content == null) {
			return new DatabaseContentProvider(getDatabaseImpl());
		} else {
			content.setDB(getDatabaseImpl());
			return content;
		}
	}

	/**
	 * Skips hidden columns, so the zero width set by applyColumnHiding is kept after any text-size
	 * change.
	 */
	private void resizeColumns() {
		for (int col = 0; col < model.getColumnCount(); col++) {
			if (!hiddenColumns.contains(col)) {
				ktable.resizeColumnOptimal(col);

			}
		}
		ktable.layout();
		ktable.redraw();
	}

	/**
	 * Callback from the pop-up and settings menus; resets the text size.
	 */
	protected void setDefaultTextSize() {
		// Saving right away makes the reset scale the one loadPageOptions restores on the next
		// query.
		model.setFontScale(1);
		resizeColumns();
		log.info("Setting text size to the default.");
		storePageOptions();
	}

	/**
	 * Callback from the pop-up and settings menus; decreases the text size.
	 */
	private void decreaseTextSize() {
		model.decrementFontScale();
		resizeColumns();
		log.info("Decreasing text size.");
		storePageOptions();
	}

	/**
	 * Callback from the pop-up and settings menus; increases the text size.
	 */
	private void increaseTextSize() {
		model.incrementFontScale();
		resizeColumns();
		log.info("Increasing text size.");
		storePageOptions();
	}
	
	/**
	 * Every provider built or rebound by getContentProvider uses this database; overriding this
	 * method changes it for the whole page.
	 */
	protected Database getDatabaseImpl() 
			throws SQLException, DatabaseBusyException {
		return Database.getInstance();
	}

	@Override
	public void setMenuEnabled(Menu menuTop) {
	}
  
	/**
	 * The font scale is stored under the fixed key "NOTABLE", so one scale is shared by all
	 * tables. Hidden columns are stored under the current table's name, so each table keeps its
	 * own set. Database errors are only logged.
	 */
	@Override
	public void storePageOptions() {
		log.debug("Storing page options");
		try {
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			ssm.saveGeneralSetting("NOTABLE", "ViewFontScale",
					String.valueOf(model.getFontScale()));
			
			// Store hiddenColumns
			log.debug("Stored ViewFontScale: " + 
					String.valueOf(model.getFontScale()));
			String hiddenCSV = ssm.integers2csv(hiddenColumns);
			ssm.saveGeneralSetting(content.getTableName(),
					"HiddenColumns", hiddenCSV);
			
			log.debug("Stored HiddenColumns: " + hiddenCSV + ", for table:" 
					+ content.getTableName());
		} catch (SQLException e) {
			log.error("Database error writing options", e); 
		}
	}
	
	@Override
	public void removeContent() {
	}
	
	@Override
	public void updateData() {
		// Re-runs the stored query with the same suppressed columns, then rebuilds the log tree,
		// which selects the first log again and sends a Selection event.
		logger().debug("Database table content updated");
		setContentQuery(contentQuery, lastSuppressedColumns);
		logTree.removeAll();
		initTree(logTree);
	}

}
