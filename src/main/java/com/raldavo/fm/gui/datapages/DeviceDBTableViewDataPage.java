/*
 * Shows the rows of a database query in a KTable grid beside a device tree, with a filter bar
 * above, a right-click menu for sorting, column hiding, views, text size and filters, and buttons
 * below for charts, certificates, export and settings. The constructor only builds widgets. The
 * grid gets its model on the first attemptSetContentQuery, which runs initKTable once. On every
 * call it adds a default time-range filter to an unfiltered query, runs the query through the
 * shared content provider, updates the status label, reapplies hidden columns and replaces the
 * sort listener. The filter callback and updateDataPage re-enter that path through
 * setContentQuery, context-menu actions read menuPopUpPoint as filled by menuShown, and
 * overridable hooks supply the device tree, device type, serial number and database.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.datapages.dialogs.AQChartSelectionDialog;
import com.raldavo.fm.gui.datapages.dialogs.AXChartSelectionDialog;
import com.raldavo.fm.gui.datapages.dialogs.BRChartSelectionDialog;
import com.raldavo.fm.gui.datapages.dialogs.C1ChartDialog;
import com.raldavo.fm.gui.datapages.dialogs.ChartSelectionDialog;
import com.raldavo.fm.gui.datapages.dialogs.IXChartDialog;
import com.raldavo.fm.gui.datapages.dialogs.M5ChartSelectionDialog;
import com.raldavo.fm.gui.datapages.dialogs.MIChartSelectionDialog;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.DatabaseKTable;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.tableview.DatabaseTableSorter;
import com.raldavo.fm.gui.tableview.TableSortComparator;
import com.raldavo.fm.gui.tableview.dialogs.ColumnHideDialog;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterDialog;
import com.raldavo.fm.gui.tableview.dialogs.ExportViewDialog;
import com.raldavo.fm.io.Certificate;
import com.raldavo.fm.io.IXCalCertificate;
import com.raldavo.fm.io.IntellidoXCertificate;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableSortComparator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A page which shows the database as a table 
 * 
 */
public class DeviceDBTableViewDataPage extends AbstractDataPage
{

	/**
	 * Context menu of the grid, built only when the KTable was created.
	 */
	private Menu menu = null;
	Label statusL = null;
	/**
	 * Query last run; the filter callback and updateDataPage re-run this same object, so filters
	 * added to it persist between runs.
	 */
	private SqlSelectQuery contentQuery;
	/**
	 * Cell-selection listener that sorts the grid; attemptSetContentQuery removes the old one
	 * before registering a fresh one, so only one is attached at a time.
	 */
	private DatabaseTableSorter sorter;
	
	
	/**
	 * Cell under the last right-click: x is the table column and y the model row (not the
	 * displayed row), as set in menuShown; sort, hide-column and create-filter actions all read
	 * it.
	 */
	protected Point menuPopUpPoint;
	/**
	 * Single content provider shared by the model, the filter bar and the dialogs;
	 * getContentProvider creates it once and afterwards only re-points its database.
	 */
	protected DatabaseContentProvider content;
	protected KTable ktable;
	protected TreeItem serialNumberTreeItem;
	private String lastQueriedTablename;
	/**
	 * Columns to suppress, kept so a re-run from the filter callback or updateDataPage passes the
	 * same set again.
	 */
	private String[] lastSuppressedColumns = new String[]{};
	/**
	 * While this is null, getContentProvider returns null.
	 */
	protected Tree deviceDataTree;
	private String title;
	

	protected DataPageFilterBar pageFilterBar;
	private SelectionAdapter filterAppliedCallback;

	/**
	 * Path of the selected tree item at the last getContentProvider call.
	 */
	protected String contentProviderDevicePath = "";

	protected ResourceLocator guiResourceLocator = MessageResourceFactory.getGUIMessageResource();

	/**
	 * These buttons are created hidden in the constructor; package access lets other classes in
	 * this package reach them.
	 */
	Button certificateButton;
	MenuItem detailsMenuItem;
	Button removeButton;
	Button chartButton;
	Button archiveButton;
	Button exportMultiButton;
	private MenuItem hideColumnsMenuItem;
	private MenuItem hideCurColumnMenuItem;
	
	/**
	 * Looks the logger up by name on each call.
	 */
	static Logger logger() { return Logger.getLogger("DatabaseTableView"); }
	
	/**
	 * Create the composite
	 * @param parent
	 * @param title
	 * @param columnsToSuppress
	 */
	public DeviceDBTableViewDataPage ( Composite parent,String title, String[] columnsToSuppress)
	{
		super(parent,SWT.BORDER);
		log = Logger.getLogger("DeviceDBTableViewDataPage");
		this.title = title;
		this.lastSuppressedColumns = columnsToSuppress;
		// getContentProvider returns null while deviceDataTree is unset, and this constructor
		// assigns the tree only further down, so content is normally still null after this.
		try { this.content = this.getContentProvider(); }
		catch ( SQLException e2 ) {
			log.error("Error instanciating content provider", e2); 
		}
		
		GridLayout composite_GL = new GridLayout();
		composite_GL.marginLeft = 5;
		composite_GL.marginWidth = 0;
		this.setLayout(composite_GL);

		Composite topBar = new Composite(this,SWT.NONE);
		topBar.setBackground( SWTResourceManager.getColor(128, 128, 128) );
		topBar.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		GridLayout compConfig_GL= new GridLayout();
		// Five columns so the filter bar created later can sit in the same top bar after the
		// title.
		compConfig_GL.numColumns= 5;
		topBar.setLayout(compConfig_GL);

		StyledText titletextStyledText = new StyledText(topBar, SWT.NONE);
		// The title spans two rows of the top bar's grid.
		titletextStyledText.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 2));
		titletextStyledText.setFont( SWTResourceManager.getFont("Arial", 12, SWT.BOLD) );		
		titletextStyledText.setText(title);
		titletextStyledText.setForeground(Display.getCurrent().getSystemColor( SWT.COLOR_WHITE ) );
		titletextStyledText.setBackground(Display.getCurrent().getSystemColor( SWT.COLOR_DARK_GRAY ) );
		titletextStyledText.setEditable(false);
	
		SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		deviceDataTree = new Tree(sashForm, SWT.FULL_SELECTION | SWT.BORDER);
		// The base hook adds nothing and its return value is ignored here.
		this.addDeviceTVTreeElements(deviceDataTree);

		// The grid starts without a model; initKTable attaches one on the first query.
		try { this.createEmptyKTable(sashForm); }
		catch (SQLException e) {log.error("SQL Error initializing data grid", e); }
	
		// Weights 2 and 9 give the tree 2/11 and the grid 9/11 of the width.
		sashForm.setWeights(new int[] {2, 9});

				
		try 
		{
			// Rebuilds the query's filters from the filter bar and re-runs it with fromCallback
			// true, which stops attemptSetContentQuery from notifying the bar again; contentQuery
			// must already be set. If the bar has no filters, the re-run adds the default
			// time-range filter.
			this.filterAppliedCallback = new SelectionAdapter(){public void widgetSelected(SelectionEvent e){filterApplied();}
				private void filterApplied()
				{
					content.getUnfilteredRowCount();
					contentQuery.clearFilterConditions();
					pageFilterBar.refresh();
					if(pageFilterBar.getCurrentFilters()!=null)
						contentQuery.addFilters(pageFilterBar.getCurrentFilters());
					setContentQuery(contentQuery, lastSuppressedColumns, true);
					
				}
			};
				// The filter bar passes the hidden column indices of the selected view as an
				// ArrayList of Integer; the cast is unchecked.
				EventListener viewSelectionCallback = new EventListener() 
				{
					public void notify(Object data) 
					{
						hiddenColumns = (ArrayList<Integer>) data;
						applyColumnHiding();
					}
				};
			// By now deviceDataTree is assigned, so getContentProvider returns a real provider for
			// the bar. Database.DatabaseBusyException is not caught here, so it must be unchecked
			// and escapes the constructor.
			this.pageFilterBar = new DataPageFilterBar(topBar, this.getContentProvider(),filterAppliedCallback, hiddenColumns, viewSelectionCallback, this.getLogsDeviceType(),true);
		}
		catch (SQLException e1) 
		{
			log.error("error adding filter bar", e1);
		}
		
		
		
		// Without a KTable (its creation failed) no context menu is built.
		if ( this.ktable != null )
		{
			
				log.debug("++" +getSelectedDeviceTreePath());
			
			this.menu = new Menu ( this.ktable );
			this.menu.addMenuListener(new MenuAdapter() {
				
				private void logPoint( String desc, Point p ) { logger().debug(desc + " Point(" + String.valueOf(p.x) + ", " + String.valueOf(p.y) + ")"); }
				
				// refreshMenu runs first so the hide items reflect the current view. The cursor is
				// then converted from screen to control to cell coordinates and that cell is
				// selected. For example, a click on displayed row 3 whose model row is 7 stores
				// (column, 7).
				public void menuShown ( MenuEvent e ) {
					refreshMenu(); 
					Point screenCursorPoint = getDisplay().getCursorLocation();
					logPoint("Popup menu shown at screen co-ords", screenCursorPoint);
					Point controlCursorPoint = ktable.toControl(screenCursorPoint.x, screenCursorPoint.y);
					logPoint("Screen co-ords to control co-ords", controlCursorPoint);
					Point colRowIndex = ktable.calcColumnNum(controlCursorPoint.x, controlCursorPoint.y);
					logPoint("This corresponds to table co-ords", colRowIndex);
					logPoint("This corresponds to model co-ords", new Point(colRowIndex.x, model.mapRowIndexToModel(colRowIndex.y)));
					ktable.setSelection(colRowIndex.x, colRowIndex.y, true);
					menuPopUpPoint = colRowIndex;
					// menuPopUpPoint is the same Point object, so its y is overwritten with the
					// model row.
					menuPopUpPoint.y = model.mapRowIndexToModel(colRowIndex.y); 
					ktable.layout(); 
				}
			});
			this.ktable.setMenu(menu);
		
			MenuItem sortAscendingMenuItem = null;
			MenuItem sortDescendingMenuItem = null;
	
			// No selection listener is added to this item here.
			this.detailsMenuItem = new MenuItem ( this.menu, SWT.NONE );
			this.detailsMenuItem.setText ( ADataPage.dialogMessageResource.getMessage("Details") );
			new MenuItem ( this.menu, SWT.SEPARATOR );
			sortAscendingMenuItem = new MenuItem ( this.menu, SWT.NONE );
			sortAscendingMenuItem.addSelectionListener(new SelectionAdapter () {
				// doSort gets the popup column and model row; this item passes false, the
				// descending item passes true.
				public void widgetSelected ( SelectionEvent e ) { getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, false); }
			});
			sortAscendingMenuItem.setText ( ADataPage.dialogMessageResource.getMessage("SortAscending") );
	
			sortDescendingMenuItem = new MenuItem ( this.menu, SWT.NONE );
			sortDescendingMenuItem.setText( ADataPage.dialogMessageResource.getMessage("SortDescending") );
			sortDescendingMenuItem.addSelectionListener(new SelectionAdapter () {
				public void widgetSelected ( SelectionEvent e ) { getSorter().doSort(menuPopUpPoint.x, menuPopUpPoint.y, true); }
			});
			new MenuItem ( this.menu, SWT.SEPARATOR );

			//We need to add a 'hide current column' option to the table.
			hideCurColumnMenuItem = new MenuItem ( this.menu, SWT.NONE );
			hideCurColumnMenuItem.setText(ADataPage.dialogMessageResource.getMessage("HideCurrentColumn"));
			hideCurColumnMenuItem.addSelectionListener(new SelectionAdapter () {
				public void widgetSelected ( SelectionEvent e )
				{ 
					// Zero width hides the column; the index is then recorded, pushed to the
					// filter bar and saved under this table's settings. The item is enabled only
					// outside the main view.
					model.setColumnWidth(menuPopUpPoint.x, 0); 
					ktable.redraw(); 
					hiddenColumns.add(menuPopUpPoint.x);
					log.info("hiding column:"+menuPopUpPoint.x);
					pageFilterBar.updateViewWithHiddenColumns(hiddenColumns);
					storePageOptions();
				}
			});
			
			hideColumnsMenuItem = new MenuItem ( this.menu, SWT.NONE ); 
			hideColumnsMenuItem.setText (ADataPage.T_MENU_HIDE_COLUMNS );
			hideColumnsMenuItem.addSelectionListener(new SelectionAdapter () {
				public void widgetSelected ( SelectionEvent e )
				{
					// The dialog's result replaces the whole hidden list; applyColumnHiding then
					// adds the last column again.
					ArrayList<Integer> columns = new ColumnHideDialog(getShell(), SWT.APPLICATION_MODAL, true, pageFilterBar.getViewCombo()).open();
					hiddenColumns = columns;
					applyColumnHiding();
				}
			});
			
			MenuItem createViewMenuItem = new MenuItem ( this.menu, SWT.NONE );
			createViewMenuItem.setText(ADataPage.T_MENU_CREATE_VIEW);
			createViewMenuItem.addSelectionListener(new SelectionAdapter () { public void widgetSelected ( SelectionEvent e ) { pageFilterBar.createView(); } });

			new MenuItem ( this.menu, SWT.SEPARATOR );
			MenuItem defaultTextSizeMenuItem = new MenuItem ( this.menu, SWT.NONE );
			defaultTextSizeMenuItem.setText (ADataPage.T_MENU_DEFAULT_TEXT_SIZE );
			defaultTextSizeMenuItem.addSelectionListener(new SelectionAdapter () { public void widgetSelected ( SelectionEvent e) { setDefaultTextSize(); } });
	
			MenuItem increaseTextSizeMenuItem = new MenuItem ( this.menu, SWT.NONE );
			increaseTextSizeMenuItem.setText (ADataPage.T_MENU_INCREASE_TEXT_SIZE );
			increaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter () { public void widgetSelected ( SelectionEvent e) { increaseTextSize(); } });
	
			MenuItem decreaseTextSizeMenuItem = new MenuItem ( this.menu, SWT.NONE );
			decreaseTextSizeMenuItem.setText (ADataPage.T_MENU_DECREASE_TEXT_SIZE );
			decreaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter () { public void widgetSelected ( SelectionEvent e) { decreaseTextSize(); } });
			
			new MenuItem ( this.menu, SWT.SEPARATOR );
	
			MenuItem filterMenuItem = new MenuItem ( this.menu, SWT.NONE );
			filterMenuItem.setText(ADataPage.dialogMessageResource.getMessage("CreateFilter"));
			filterMenuItem.addSelectionListener ( new SelectionAdapter ()
					{
				public void widgetSelected ( SelectionEvent e )
				{
					CreateFilterDialog createFilterDialog;
					boolean wasFilterCreated = false;
					// With a valid clicked cell the dialog is prefilled with that column's name
					// and value, otherwise it opens empty.
					if ( menuPopUpPoint != null && menuPopUpPoint.x >= 0 )
					{
												
						String colText = content.getColumnName(menuPopUpPoint.x);
						// y is a model row, so minus one gives the content row: a click on model
						// row 5 reads content row 4.
						String valText = content.getContentAt(menuPopUpPoint.x, menuPopUpPoint.y - 1);
						
						createFilterDialog = new CreateFilterDialog ( 
							getShell(), 
							content,
							colText,
							valText);			
						wasFilterCreated = createFilterDialog.open();
					}
					else
						{	
							 createFilterDialog = new CreateFilterDialog(getShell(), content, SWT.NONE);
							 wasFilterCreated = createFilterDialog.open();
						}
						if (wasFilterCreated)
						{
							try {
								// The new filter is registered with filterAppliedCallback, so
								// applying it re-runs the query through filterApplied.
								pageFilterBar.addNewTemporaryFilter(createFilterDialog.getFilter(),filterAppliedCallback);
							} catch (SQLException e2) {
								log.error("create temp filter failed", e2);
								MessageDialog.openError(getShell(), ADataPage.dialogMessageResource.getMessage("ErrorEncountered"), e2.getMessage());
							}
						}
				}});
		}

		//remove or archive button and/or export all views
		Composite bottomComposite = new Composite(this, SWT.NONE);
		GridLayout gl_bottomComposite = new GridLayout();
		gl_bottomComposite.numColumns = 3;
		bottomComposite.setLayout(gl_bottomComposite);
		bottomComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		Composite removeArchiveComp = new Composite(bottomComposite, SWT.NONE);
		GridLayout removeArchiveGL = new GridLayout();
		// Setting 1 adds a third column for the Export Multiple button; otherwise only Archive and
		// Remove share the row.
		if(SecurityModel.getSystemConfigSetting()==1)
		{
		removeArchiveGL.numColumns = 3;
		}
		else
		{
			removeArchiveGL.numColumns =2 ;
		}
		removeArchiveComp.setLayout(removeArchiveGL);
		
		archiveButton = new Button(removeArchiveComp, SWT.NONE);
		archiveButton.setText(ADataPage.dialogMessageResource.getMessage("Archive"));
		archiveButton.setVisible(false);
		
		removeButton = new Button(removeArchiveComp, SWT.NONE);
		removeButton.setText(ADataPage.dialogMessageResource.getMessage("Remove"));
		removeButton.setVisible(false);
		if(SecurityModel.getSystemConfigSetting()==1)
		{
			exportMultiButton = new Button(removeArchiveComp, SWT.NONE);
			exportMultiButton.setText(ADataPage.dialogMessageResource.getMessage("Export Multiple"));
			exportMultiButton.setVisible(false);
		}
		
		GridData statusGD = new GridData(32, GridData.CENTER, false, false);
		statusGD.widthHint = 450;
		statusL = new Label(bottomComposite, SWT.CENTER);
		statusL.setLayoutData(statusGD);
		// Only filled if a model already exists; otherwise the label stays blank until
		// attemptSetContentQuery writes the counts.
		if ( this.model != null ) { statusL.setText(String.format(ADataPage.statusTpl, model.getNoneEmptyRowCount(), this.content.getRowCount())); }

		Composite buttons =  new Composite(bottomComposite, SWT.NONE);
		GridData gridData_2 = new GridData(GridData.FILL, GridData.CENTER, false, false);
		buttons.setLayoutData(gridData_2);
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 5;
		buttons.setLayout(gridLayout_2);
		
		chartButton = new Button(buttons, SWT.NONE);
		chartButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent arg0) {
			
			
				// Picks a chart dialog by comparing the device type text: MC, MC2 and MX share the
				// generic dialog, and a type with no branch opens nothing.
				String logsDeviceType = getLogsDeviceType();
				if (logsDeviceType.equals(Devices.getText(Devices.MC)) || logsDeviceType.equals(Devices.getText(Devices.MC2)) || logsDeviceType.equals(Devices.getText(Devices.MX))){
					new ChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				} else if (logsDeviceType.equals(Devices.getText(Devices.AQ))){
					new AQChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				} else if(logsDeviceType.equals(Devices.getText(Devices.AX)))
				{
					new AXChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				}
				else if (logsDeviceType.equals(Devices.getText(Devices.MI))){
					new MIChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				} else if (logsDeviceType.equals(Devices.getText(Devices.M5))){
					new M5ChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				}else if (logsDeviceType.equals(Devices.getText(Devices.IX))){
					new IXChartDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				} else if (logsDeviceType.equals(Devices.getText(Devices.C1))){
					new C1ChartDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				} else if (logsDeviceType.equals(Devices.getText(Devices.BR))){
					new BRChartSelectionDialog(getShell(), model, getLogsDeviceType(),getLogsSN()).open();
				}
				
			}
		});
		chartButton.setText(ADataPage.dialogMessageResource.getMessage("Chart"));
		chartButton.setVisible(false);
		
		certificateButton = new Button(buttons, SWT.NONE);
		certificateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int[] rows = ktable.getRowSelection();
				// Only the first selected row is used; no selection or the model's extra blank row
				// shows a message instead.
				if(rows.length == 0 || model.isExtraBlankRow(new int[]{rows[0]}))
				{
					MessageBox mb = new MessageBox(getShell());
					mb.setText(ADataPage.dialogMessageResource.getMessage("NoSelection"));
					mb.setMessage(ADataPage.dialogMessageResource.getMessage("InvalidSelection"));
					mb.open();
				}
				else
				{
					String logsDeviceType = getLogsDeviceType();
					int modelRow = model.mapRowIndexToModel(rows[0]);
					// IX is tested first, so an IX device gets the calibration certificate even
					// when the table name would match the next branch; an IOException from it is
					// only logged.
					if(logsDeviceType.equals(Devices.getText(Devices.IX))){
						// modelRow is a model row, and content rows are one less.
						IXCalCertificate cert = new IXCalCertificate(model.getContentProvider().getRowAsStringHashMap(modelRow-1));
						try {
							cert.generatePDF();
							cert.display();
						} catch (IOException e1) {
							log.error(e1);
						}
					}
						
					else if(logsDeviceType.equals(Devices.getText(Devices.ID)) || logsDeviceType.equals(Devices.getText(Devices.C1)) || logsDeviceType.equals(Devices.getText(Devices.BC))|| logsDeviceType.equals(Devices.getText(Devices.MC))|| logsDeviceType.equals(Devices.getText(Devices.MC2)) ||
					   logsDeviceType.equals(Devices.getText(Devices.WR)) || logsDeviceType.equals(Devices.getText(Devices.BR)) ||
					   logsDeviceType.equals(Devices.getText(Devices.MX)) ||
					   model.getContentProvider().getTableName().equals("IntellidoXTestResults"))
					   
					{
						// Built from the row as a string map; the PDF is shown only if generatePDF
						// reports success.
						IntellidoXCertificate cert = new IntellidoXCertificate(model.getContentProvider().getRowAsStringHashMap(modelRow-1));
						if (cert.generatePDF())
							cert.display();
					}
					else
					{
						// The fallback certificate gets the content row from getContentAt with a
						// single row argument.
						Certificate cert = new Certificate(model.getContentProvider().getContentAt(modelRow-1));
							if(cert.generatePDF())
							cert.display();	
							
					}
					
				}				
			}
		});
		certificateButton.setText(ADataPage.dialogMessageResource.getMessage("Certificate"));
		certificateButton.setVisible(false);


		final Button exportButton = new Button(buttons, SWT.NONE);
		GridData gridData = new GridData(GridData.END, GridData.CENTER, true, false);
		exportButton.setLayoutData(gridData);
		exportButton.setText(ADataPage.dialogMessageResource.getMessage("Export"));
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				log.debug("Selected export button");
				// Export and the settings menu do nothing while the grid is hidden.
				if ( ktable.getVisible() )
					new ExportViewDialog(getShell(), SWT.APPLICATION_MODAL, model).open();
			}
		});
		
		// Pop-up menu repeating the three text-size actions of the context menu, opened by the
		// Settings button.
		final Menu settingsMenu = new Menu(getShell(),SWT.POP_UP);
		
		MenuItem defaultSizeMI = new MenuItem ( settingsMenu, SWT.NONE );
		defaultSizeMI.setText (ADataPage.T_MENU_DEFAULT_TEXT_SIZE );
		defaultSizeMI.addSelectionListener (new SelectionAdapter () { public void widgetSelected ( SelectionEvent e) { setDefaultTextSize(); } });
		
	
		MenuItem increaseSizeMI = new MenuItem ( settingsMenu, SWT.NONE );
		increaseSizeMI.setText (ADataPage.T_MENU_INCREASE_TEXT_SIZE );
		increaseSizeMI.addSelectionListener(new SelectionAdapter () { public void widgetSelected ( SelectionEvent e ) { increaseTextSize(); } });
		
		MenuItem decreaseSizeMI = new MenuItem ( settingsMenu, SWT.NONE );
		decreaseSizeMI.setText (ADataPage.T_MENU_DECREASE_TEXT_SIZE );
		decreaseSizeMI.addSelectionListener( new SelectionAdapter () { public void widgetSelected ( SelectionEvent e) { decreaseTextSize(); } });
		
		
		Button settingsButton = new Button(buttons, SWT.NONE);
		settingsButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		settingsButton.setText(ADataPage.dialogMessageResource.getMessage("Settings..."));
		settingsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ( ktable.getVisible() )
					settingsMenu.setVisible(true);
			}
		});
	
	}
	
	/**
	 * Hiding columns is disabled while the main view is active; called each time the context menu
	 * opens.
	 */
	protected void refreshMenu()
	{
		hideCurColumnMenuItem.setEnabled(!pageFilterBar.isMainView());
		hideColumnsMenuItem.setEnabled(!pageFilterBar.isMainView());
	}
	
	private DatabaseTableSorter getSorter()
	{
		return sorter;
	}
		
	/**
	 * Runs once, when no model exists: builds the model on the shared provider, attaches a sorter,
	 * restores page options and sizes columns. attemptSetContentQuery replaces this sorter
	 * straight after.
	 */
	private void initKTable (SqlSelectQuery query, String[] columnsToSuppress) throws SQLException, Database.DatabaseBusyException
	{
		lastQueriedTablename = query.getTableName();
		this.content = this.getContentProvider();
		this.model = new DatabaseTableModel( this.content); 
		ktable.setModel(this.model);
        sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
		ktable.addCellSelectionListener(sorter);
		ktable.layout();
		this.loadPageOptions();
		resizeColumns();
		
	}
	
	/**
	 * FillLayout makes the grid fill its sash pane.
	 */
	private void createEmptyKTable ( SashForm sashForm ) throws SQLException, Database.DatabaseBusyException
	{
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new FillLayout());
			ktable = new DatabaseKTable( composite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL );
	}
	
	/**
	 * Overridable hook for filling the device tree; this version adds nothing.
	 */
	protected Tree addDeviceTVTreeElements(Tree tree)
	{
		return null; 
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	
	/**
	 * Order matters: the model must exist before the old sorter is removed. An unfiltered query
	 * gets a days-ago filter (365 days when there is no filter bar) added to the caller's own
	 * query object before it runs. The status label shows non-empty rows against the unfiltered
	 * count in yellow for filtered results, and against the total otherwise, yellow only when the
	 * row limit is hit. Hidden columns and widths are reapplied before a new sorter is attached.
	 */
	public void attemptSetContentQuery(SqlSelectQuery query, String[] suppressedColumns, boolean fromCallback) throws Database.DatabaseBusyException, SQLException
	{
		if ( this.model == null ) 
		{
			this.initKTable(query, suppressedColumns);
			layout();
		}
		if ( !this.ktable.removeCellSelectionListener(this.sorter) )
		{
			log.error("couldn't remove listener!");
		}

		this.contentQuery = query;
		this.lastQueriedTablename = query.getTableName();
		SqlSelectQueryFilter longList = null;
        
		String message = "";
		Color background;

		this.lastSuppressedColumns = suppressedColumns;
		this.content = this.getContentProvider();
		if(!this.contentQuery.isFiltered())
		{
			// restrict an unfiltered query to a default time range
			if(pageFilterBar != null)
				longList = pageFilterBar.getDaysAgoWhereFilter(this.lastQueriedTablename);
			else
				longList = Util.getDaysAgoWhereFilter(this.lastQueriedTablename, "365");
			// The filter is added to the same object stored as contentQuery, so a later re-run
			// carries it too.
			query.addFilters(new SqlSelectQueryFilter[]{longList});
		}
		
		this.content.query(query,suppressedColumns);
		this.model.setContent(content);
		this.ktable.setModel(this.model);
			// For example, a filtered query returning 120 of 5000 rows formats statusFltTpl with
			// 120 and 5000 on a yellow background.
			if (this.content.isFiltered())
			{
				// A result of exactly MaxNumberOfRows rows is reported as truncated, with "More Records
				// Available" appended to the status text.
				if(model.getNoneEmptyRowCount()==FMConstants.MaxNumberOfRows)
				{
					message = String.format(ADataPage.statusFltTpl, this.model.getNoneEmptyRowCount(), this.content.getUnfilteredRowCount())+" - More Records Available";
				}
				else	
				{
					message = String.format(ADataPage.statusFltTpl, this.model.getNoneEmptyRowCount(), this.content.getUnfilteredRowCount());
				}
				statusL.setText(message);
				statusL.setBackground(FMConstants.Color_Yellow);
			}
			else
			{	if(model.getNoneEmptyRowCount()==FMConstants.MaxNumberOfRows)
				{
					message = String.format(ADataPage.statusTpl, this.model.getNoneEmptyRowCount(), this.content.getRowCount())+" - More Records Available";
					background = FMConstants.Color_Yellow;
				}
				else
				{
					message = String.format(ADataPage.statusTpl, this.model.getNoneEmptyRowCount(), this.content.getRowCount());
					background = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
				}
				
				statusL.setText(message);
				statusL.setBackground(background);
			}
		this.model.setDataPage(this);
		// Callback-driven runs skip this so the filter bar is not told about a provider change it
		// caused.
		if ( this.content != null && !fromCallback) pageFilterBar.notifyContentProviderChange(content, getLogsDeviceType());
		// Logs only the first key of the map returned by toSql.
		logger().info("KTable content set to sql query: " + query.toSql().keySet().iterator().next());
		
		loadPageOptions();
		// Hiding runs before resizeColumns, which skips hidden columns, so they keep width 0.
		applyColumnHiding();
		resizeColumns();

		this.sorter =  new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
           
		this.ktable.addCellSelectionListener(this.sorter);
		
		// Event tables get a fixed initial sort: column 4 for AXEvents and column 1 for the other
		// two, both with direction SORT_UP.
		if(query.getTableName().equals("AXEvents"))
			applyDefaultSorting(4,KTableSortComparator.SORT_UP);
		if(query.getTableName().equals("ACEvents"))
			applyDefaultSorting(1,KTableSortComparator.SORT_UP);
		if(query.getTableName().equals("MCEvents"))
			applyDefaultSorting(1,KTableSortComparator.SORT_UP);
		}
	
	
	/**
	 * Sorts the model directly with a fresh comparator on the given column and direction; the
	 * attached sorter listener is not changed.
	 */
	private void applyDefaultSorting(int col, int direction)
	{
		KTableSortComparator sortComparator = new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE);
		sortComparator.setColumnToCompare(col);
		sortComparator.setSortDirection(direction);
		model.sort(sortComparator);
		ktable.redraw();
	}
	
	
	/**
	 * SQL errors are shown in an error dialog and logged. Database.DatabaseBusyException is not
	 * caught and not declared here, so it must be unchecked and reaches the caller.
	 */
	public void setContentQuery(SqlSelectQuery query, String[] suppressedColumns, boolean fromCallback)
	{
		try 
		{
			this.attemptSetContentQuery(query, suppressedColumns, fromCallback);
		}
		catch (SQLException e) 
		{
			String msg = e.getMessage();
			MessageDialog.openError ( this.getShell(), ADataPage.dialogMessageResource.getMessage("ErrorEncountered"), msg );
			log.error("SQL exception encountered in table generation->" + msg, e);
		}
	}
	
	/**
	 * The last column is always added to the hidden list, e.g. with 8 columns index 7 is hidden.
	 * Hidden columns get width 0 and all others an optimal width. With 0 columns, -1 is added and
	 * the loop does nothing.
	 */
	public void applyColumnHiding()
	{
		int numCols = model.getColumnCount();
		if (!hiddenColumns.contains(numCols-1)) hiddenColumns.add(numCols-1); //hide last column
		
		//hide columns specified the hiddenColumns array and optimize the width of others
		log.debug("hiding columns:" + hiddenColumns + ", nCols:" + numCols);
		for ( int col = 0; col < numCols; col++)
		{
			if (hiddenColumns.contains(col)) model.setColumnWidth(col, 0);		
			else ktable.resizeColumnOptimal(col);
		}
			
		
	}
	
	
	
	/**
	 * Returns null until the tree exists; otherwise creates the provider on first use or re-points
	 * the existing one at the current database, so callers always share one object. It also
	 * records the selected tree path.
	 */
	protected DatabaseContentProvider getContentProvider() throws SQLException, Database.DatabaseBusyException
	{
		if ( this.deviceDataTree == null ) return null;  //not initialsed yet
		if ( this.content == null ) this.content = new DatabaseContentProvider ( this.getDatabaseImpl() ); 
		else this.content.setDB( this.getDatabaseImpl());

		
		if ( !this.getSelectedDeviceTreePath().equals(this.contentProviderDevicePath)) 
			this.contentProviderDevicePath = this.getSelectedDeviceTreePath();

		return this.content;
	}
	

	/**
	 * Gives every non-hidden column its optimal width, then lays out and redraws the grid; hidden
	 * columns keep width 0.
	 */
	private void resizeColumns()
	{
	
		for ( int col = 0; col < model.getColumnCount(); col++ )
		{
			if (!hiddenColumns.contains(col)) ktable.resizeColumnOptimal(col);
		}
		ktable.layout();
		ktable.redraw();
	}

	
	
	/**
	 * The three text-size actions all change the model's font scale, resize columns and save the
	 * page options, so the scale is stored at once.
	 */
	protected void setDefaultTextSize()
	{
		model.setFontScale(1);
		resizeColumns();
		
		log.info ( "Setting text size to the default." );
		this.storePageOptions();
	}


	private void decreaseTextSize()
	{
		model.decrementFontScale();
		resizeColumns();
		
		log.info ( "Decreasing text size." );
		this.storePageOptions();
	}

	private void increaseTextSize()
	{
		model.incrementFontScale();
		resizeColumns();
		
		log.info ( "Increasing text size." );
		this.storePageOptions();
	}



	/**
	 * Overridable source of the database; this version uses the Database singleton.
	 */
	protected Database getDatabaseImpl() throws SQLException, Database.DatabaseBusyException
	{
		return Database.getInstance();
	}



	@Override
	public void setMenuEnabled(Menu menuTop) 
	{		
	}


	
	
	/**
	 * The font scale is saved under the general key NOTABLE, shared by all tables, while hidden
	 * columns are saved under the current table's name. Only SQL errors are caught; they are
	 * logged.
	 */
	@Override
	public void storePageOptions()
	{
		log.debug("Storing page options");
		try 
		{
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			
			ssm.saveGeneralSetting("NOTABLE", "ViewFontScale", String.valueOf(model.getFontScale()));
			log.debug("Stored ViewFontScale: " + String.valueOf(model.getFontScale()));
			
			
			String hiddenCSV = ssm.integers2csv(this.hiddenColumns);
			ssm.saveGeneralSetting(content.getTableName(), "HiddenColumns", hiddenCSV);
			
			log.debug("Stored HiddenColumns: " + hiddenCSV + ", for table:" + content.getTableName());

		} 
		catch ( SQLException e ) {  log.error("Database error writing options", e); }
	}


	

	@Override
	public void removeContent()
	{		
	}
	
	/**
	 * Re-runs the stored query with fromCallback true, so the filter bar is not notified; a query
	 * must have been set before.
	 */
	public void updateDataPage()
	{
		DeviceDBTableViewDataPage.logger().debug("Database table content updated");
		//re-run the query
		this.setContentQuery(this.contentQuery,  this.lastSuppressedColumns, true);
 	}



	/**
	 * Builds a path from the tree root to the selected item, skipping an item that carries "date"
	 * data. For example, with A > B > X selected and X holding a date, the walk moves to B first
	 * and returns "/A/B/". Returns an empty string when nothing is selected.
	 */
	protected String getSelectedDeviceTreePath()
	{	
		if ( this.deviceDataTree.getSelection().length != 0 )
		{
			TreeItem curNode = this.deviceDataTree.getSelection()[0];
			String path = "/";
			while ( curNode != null ) 
			{
				if (curNode.getData("date")!=null)	
					curNode=curNode.getParentItem();
				
				path = "/" + curNode.getText() + path; 
				curNode = curNode.getParentItem(); 
			}
			return path;
		}
		return "";
	}
	
	
	/**
	 * Overridable hooks; these base versions return empty strings and removeLogs does nothing.
	 */
	protected String getLogsDeviceType() { return ""; }
	protected String getLogsSN() { return ""; }

	protected String getLogsDate() { return ""; }

	void removeLogs() { }


}
