/*
 * Shows one database table, either microdocks or device users, in a KTable grid with a filter bar,
 * a right-click menu and a row of buttons to create, edit, delete, import, export and summarize
 * rows. The constructor builds the widgets and calls initKTable, which creates the table and runs
 * the first query through runContentQuery. Every later reload goes setContentQuery, then
 * runContentQuery, which re-queries the content provider, swaps in a new model and sorter, reloads
 * page options and reapplies column hiding. contentQuery, lastSuppressedColumns, content and the
 * inherited model and hiddenColumns are shared by all handlers and must stay in step. Edits and
 * deletions call refresh, which keeps filters, while additions and imports call updateData, which
 * clears them first.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.BTReportFacade;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.DatabaseKTable;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.tableview.DatabaseTableSorter;
import com.raldavo.fm.gui.tableview.TableSortComparator;
import com.raldavo.fm.gui.tableview.ViewExporter;
import com.raldavo.fm.gui.tableview.dialogs.ColumnHideDialog;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterDialog;
import com.raldavo.fm.gui.tableview.dialogs.DeviceUserDetailsDialog;
import com.raldavo.fm.gui.tableview.dialogs.ExportViewDialog;
import com.raldavo.fm.gui.tableview.dialogs.ImportDeviceUserDialog;
import com.raldavo.fm.gui.tableview.dialogs.ManageMicroDockDetailsDialog;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTableSortComparator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

public class MetaDataTableViewPage extends AbstractDataPage
{
	/**
	 * Value of pageType for the microdocks table; it picks the microdock details dialog, delete
	 * texts and hidden import and summary buttons.
	 */
	static final int PAGE_MICRODOCKS = 0;

	static final int PAGE_USERS = 1;

	/**
	 * Set once in the constructor from the query's table name and read by every handler that must
	 * choose between the two dialog classes.
	 */
	int pageType; // either PAGE_MICRODOCKS or PAGE_USERS

	private String title;

	private DatabaseKTable ktable;

	private Menu menu = null;

	protected DatabaseContentProvider content;

	private SqlSelectQuery contentQuery;

	private DatabaseTableSorter sorter;

	/**
	 * Table cell (x is the column, y is the table row including the header) under the cursor when
	 * the context menu last opened; it stays null until then, and the create-filter item handles
	 * that null case.
	 */
	protected Point menuPopUpPoint;

	@SuppressWarnings("unused")
	private String lastQueriedTablename;

	/**
	 * Suppressed columns from the last query; filter changes, refresh and updateData reuse them so
	 * a re-query hides the same columns. Starts empty, not null.
	 */
	private String [] lastSuppressedColumns = new String[0];

	/**
	 * Passed to the filter bar and to temporary filters so that any filter change rebuilds the
	 * query through the same path.
	 */
	private SelectionAdapter filterAppliedCallback;

	private DataPageFilterBar pageFilterBar;

	/**
	 * Stays null until late in the constructor, so the first query run from initKTable skips the
	 * status text update.
	 */
	Label statusL = null;

	private MenuItem hideCurColumnMenuItem;

	private MenuItem hideColumnsMenuItem;

	@SuppressWarnings("unchecked")
	public MetaDataTableViewPage(Composite parent, String title, SqlSelectQuery query,
			String[] columnsToSuppress
	)
	{
		super(parent, SWT.BORDER);
		log = Logger.getLogger("MetaDataTableViewPage");

		this.contentQuery = query;
		this.title = title;

		// Only the exact table name "MicroDocks" selects microdock mode; any other name, including
		// "DeviceUsers", gives the users page.
		if (query.getTableName().equals("MicroDocks"))
		{
			this.pageType = PAGE_MICRODOCKS;
		}
		else
		{
			this.pageType = PAGE_USERS;
		}

		// Two columns: the header strip and the table each span both, while the status label and
		// the button bar share the bottom row.
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginLeft = 5;
		mainLayout.marginWidth = 0;
		mainLayout.numColumns = 2;
		setLayout(mainLayout);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(128, 128, 128));
		GridData gd_composite = new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1);
		composite.setLayoutData(gd_composite);
		GridLayout composite_layout = new GridLayout();
		composite_layout.numColumns = 5;
		composite.setLayout(composite_layout);

		StyledText titleText = new StyledText(composite, SWT.NONE);

		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
		gridData.verticalSpan = 2;
		titleText.setLayoutData(gridData);
		titleText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		titleText.setText(title);
		titleText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		titleText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		titleText.setEditable(false);
		
		

		// initKTable can throw after ktable has already been created, which is why the recovery
		// path below disposes it before retrying.
		try
		{
			/* init and set content provider & initialize table */
			initKTable(query, columnsToSuppress);
		}
		catch (SQLException e)
		{
			// Error code -22 is handled as a missing table: its column definitions are fetched
			// from DBTableMgr, DatabaseInserter.prepare is called with them, and the table view is
			// built once more. Any failure of that retry is only logged, so the page can end up
			// without a ktable.
			if (e.getErrorCode() == -22)
			{
				log.error("Table doesn't exist " + query.getTableName(), e);
				try
				{
					String[] columns = DBTableMgr.getTableColumnDefinitions(query.getTableName());
					new DatabaseInserter(Database.getInstance()).prepare(query.getTableName(), columns, null);
					
					if (ktable != null) ktable.dispose();
					initKTable(query, columnsToSuppress);
				}
				catch (IOException e1)
				{
					log.error("IO Error creating table " + query.getTableName(), e1);
				}
				catch (SQLException e2)
				{
					log.error("SQL Error attempting to create table " + query.getTableName(), e2);
				}
			}
			else
			{
				log.error("SQL Error initializing data grid", e);
			}

		}
		

		filterAppliedCallback = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				filterApplied();
			}

			private void filterApplied()
			{
				// filter conditions applied against database, so need
				// to clear any existing conditions and re-query.
				// discards ANY other filters added through the UI table,
				// including custom filters.
				
				contentQuery.clearFilterConditions();
				// The bar is refreshed before its filters are read, so the conditions added next
				// match what the bar now shows.
				pageFilterBar.refresh();
				
				// A null result means no filter is selected, and the query is then re-run with no
				// conditions at all.
				if (pageFilterBar.getCurrentFilters() != null)
					contentQuery.addFilters(pageFilterBar.getCurrentFilters());
				setContentQuery(contentQuery, lastSuppressedColumns);

			}
		};
		
		// Fired when a saved view is chosen in the filter bar; the data is that view's list of
		// hidden column indices, which replaces hiddenColumns outright before widths are
		// reapplied.
		EventListener viewSelectionCallback = new EventListener()
		{

			public void notify(Object data)
			{
				hiddenColumns = (ArrayList<Integer>) data;
				applyColumnHiding();
			}
			
		};

		// The bar sits in the grey header strip next to the title and is handed the content
		// provider built by initKTable, which it is then told about again with an empty second
		// argument.
		pageFilterBar =  new DataPageFilterBar(composite, content, this.filterAppliedCallback, hiddenColumns,
				viewSelectionCallback,"",false);
		pageFilterBar.notifyContentProviderChange(this.content,"");
		
			
		// The context menu is only built when a table exists, so a failed init leaves the page
		// without one.
		if (ktable != null)
		{
			/* context menu */
			menu = new Menu(this.ktable);
			menu.addMenuListener(new MenuAdapter()
			{
				private void logPoint(String desc, Point p)
				{
				}

				// Turns the cursor's screen position into control coordinates and then into a
				// table cell, selects that cell and stores it in menuPopUpPoint, so the sort, hide
				// and filter items act on the clicked cell rather than on an older selection.
				// refreshMenu runs first so the hide items are enabled for the current view.
				public void menuShown(MenuEvent e)
				{
					refreshMenu();

					Point screenCursorPoint = getDisplay().getCursorLocation();
					logPoint("Popup menu shown at screen co-ords", screenCursorPoint);
					Point controlCursorPoint = ktable.toControl(screenCursorPoint.x, screenCursorPoint.y);
					logPoint("Screen co-ords to control co-ords", controlCursorPoint);
					Point colRowIndex =ktable.calcColumnNum(controlCursorPoint.x, controlCursorPoint.y);
					logPoint("This corresponds to table co-ords", colRowIndex);
					// The model row index is computed here only for the point passed to logPoint;
					// nothing else uses it.
					logPoint("This corresponds to model co-ords", new Point(colRowIndex.x,model.mapRowIndexToModel(colRowIndex.y)));
					ktable.setSelection(colRowIndex.x,colRowIndex.y, true);
					menuPopUpPoint = colRowIndex;
					ktable.layout();
				}
			});
			this.ktable.setMenu(menu);

			MenuItem editMenuItem = new MenuItem(menu, SWT.NONE);
			editMenuItem.setText(dialogMessageResource.getMessage("Edit"));
			editMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Only the first selected row is edited when several are selected.
					int[] rows = ktable.getRowSelection();
					if (rows.length > 0) handleRowEdit(rows[0]);
				}
			});

			MenuItem deleteMenuItem = new MenuItem(menu, SWT.NONE);
			deleteMenuItem.setText(dialogMessageResource.getMessage("Delete"));
			deleteMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					int[] rows = ktable.getRowSelection();
					if (rows.length > 0) handleRowDeletion(rows[0]);
				}
			});

			@SuppressWarnings("unused")
			MenuItem separator0 = new MenuItem(menu, SWT.SEPARATOR);

			MenuItem sortAscendingMenuItem = new MenuItem(menu, SWT.NONE);

			sortAscendingMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The third argument is false here and true in the descending item; both sort
					// on the column and row recorded when the menu opened.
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

			@SuppressWarnings("unused")
			MenuItem menuItem3 = new MenuItem(menu, SWT.SEPARATOR);

			this.hideCurColumnMenuItem = new MenuItem(menu, SWT.NONE);
			hideCurColumnMenuItem.setText(dialogMessageResource.getMessage("HideCurrentColumn"));
			hideCurColumnMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Hiding is done by setting the width to 0; the index is also recorded, passed
					// to the filter bar's current view and persisted through storePageOptions.
					model.setColumnWidth(menuPopUpPoint.x, 0);
					ktable.redraw();
					hiddenColumns.add(menuPopUpPoint.x);
					log.info("hiding column:" + menuPopUpPoint.x);
					pageFilterBar.updateViewWithHiddenColumns(hiddenColumns);
					storePageOptions();
				}
			});

			this.hideColumnsMenuItem = new MenuItem(menu, SWT.NONE);
			hideColumnsMenuItem.setText(T_MENU_HIDE_COLUMNS);
			hideColumnsMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The dialog's returned list replaces hiddenColumns completely;
					// applyColumnHiding then adds the last column back to it.
					ArrayList<Integer> columns = new ColumnHideDialog(getShell(), SWT.APPLICATION_MODAL, true,
							pageFilterBar.getViewCombo()).open();
					hiddenColumns = columns;
					applyColumnHiding();
				}
			});

			MenuItem createViewMenuItem = new MenuItem(menu, SWT.NONE);
			createViewMenuItem.setText(T_MENU_CREATE_VIEW);
			createViewMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					pageFilterBar.createView();
				}
			});

			@SuppressWarnings("unused")
			MenuItem menuItem2 = new MenuItem(menu, SWT.SEPARATOR);

			MenuItem defaultTextSizeMenuItem = new MenuItem(menu, SWT.NONE);

			defaultTextSizeMenuItem.setText(T_MENU_DEFAULT_TEXT_SIZE);
			defaultTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					setDefaultTextSize();
				}
			});

			MenuItem increaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
			increaseTextSizeMenuItem.setText(T_MENU_INCREASE_TEXT_SIZE);
			increaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					increaseTextSize();
				}
			});

			MenuItem decreaseTextSizeMenuItem = new MenuItem(menu, SWT.NONE);
			decreaseTextSizeMenuItem.setText(T_MENU_DECREASE_TEXT_SIZE);
			decreaseTextSizeMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					decreaseTextSize();
				}
			});

			@SuppressWarnings("unused")
			MenuItem separator2 = new MenuItem(menu, SWT.SEPARATOR);

			MenuItem filterMenuItem = new MenuItem(menu, SWT.NONE);
			filterMenuItem.setText(dialogMessageResource.getMessage("CreateFilter"));
			filterMenuItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					CreateFilterDialog createFilterDialog;
					boolean modified = false; 
					// With a clicked cell the dialog is pre-filled with that column's name and
					// cell value; otherwise it opens empty.
					if (menuPopUpPoint != null)
					{
						String colText = content.getColumnName(menuPopUpPoint.x);
						// Table rows count the header as row 0, so the content row is y - 1; a
						// click on table row 3 reads content row 2.
						String valText = content.getContentAt(menuPopUpPoint.x, menuPopUpPoint.y - 1);
						createFilterDialog = new CreateFilterDialog(getShell(), content, colText, valText);
						modified = createFilterDialog.open();

					}
					else
					{
						createFilterDialog = new CreateFilterDialog(getShell(), content, SWT.NONE);
						modified = createFilterDialog.open();
					}
					// Only a filter confirmed in the dialog is added, as a temporary filter on the
					// bar that reuses filterAppliedCallback to re-query.
					if (modified)
					{
						try
						{
							pageFilterBar.addNewTemporaryFilter(createFilterDialog.getFilter(), filterAppliedCallback);
						}
						catch (SQLException e1)
						{
							log.error("create temp filter failed", e1);
							MessageDialog.openError(getShell(), "Error Encountered", e1.getMessage());
						}
					}
					
				}
			});

		}

		GridData statusGD = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
		statusGD.horizontalIndent = 10;
		// Status label on the bottom row, to the left of the buttons; runContentQuery rewrites its
		// text after each query.
		this.statusL = new Label(this, SWT.NONE);
		statusL.setSize(30, 250);
		statusL.setLayoutData(statusGD);

		// first number is the NON EMPTY RECORDS, the second is ALL records
		statusL.setText(String.format(statusTpl, model.getNoneEmptyRowCount(), content.getRowCount()));

		// Pop-up menu owned by the shell and opened by the Settings button; it offers the same
		// three text size actions as the context menu.
		final Menu settingsMenu =  new Menu(this.getShell(), SWT.POP_UP);
		
		final MenuItem defaultSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		defaultSizeMI.setText(T_MENU_DEFAULT_TEXT_SIZE);
		defaultSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setDefaultTextSize();
			}
		});

		final MenuItem increaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		increaseSizeMI.setText(T_MENU_INCREASE_TEXT_SIZE);
		increaseSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				increaseTextSize();

			}
		});

		final MenuItem decreaseSizeMI = new MenuItem(settingsMenu, SWT.NONE);
		decreaseSizeMI.setText(T_MENU_DECREASE_TEXT_SIZE);
		decreaseSizeMI.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				decreaseTextSize();
			}
		});
		
		

		/**************************************************************
		 * Buttons at the bottom
		 **************************************************************/
		Composite buttons = new Composite(this, SWT.NONE);
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 7;
		buttons.setLayout(buttonsLayout);
		GridData buttonsGridData = new GridData();
		
		buttonsGridData.horizontalAlignment = GridData.END;
		buttonsGridData.grabExcessHorizontalSpace = true;
		buttons.setLayoutData(buttonsGridData);

		Button newButton = new Button(buttons, SWT.NONE);
		GridData newButtonGridData = new GridData();
		newButton.setLayoutData(newButtonGridData);
		newButton.setText(dialogMessageResource.getMessage("New"));
		// Opens an empty details dialog (row 0, no model) for the current page type.
		newButton.addSelectionListener(new SelectionAdapter()
		{
			// Go to microdocks/users tab and create a new entry
			public void widgetSelected(SelectionEvent e)
			{
				log.debug("Selected new button");

				// reopen the dialog while it returns 1
				int status = 1;
				// The dialog is reopened as long as it returns 1, and updateData runs after each
				// close, so every new entry appears in the table with filters cleared before the
				// next dialog opens.
				while (status == 1)
				{
					if (pageType == PAGE_MICRODOCKS)
					{
						status = new ManageMicroDockDetailsDialog(getShell(), SWT.APPLICATION_MODAL,
								0, null).open();
					}
					else
					{
						status = new DeviceUserDetailsDialog(getShell(), SWT.APPLICATION_MODAL,
								0, null).open();

					}
					updateData();
				}
			}
		});

		Button editButton = new Button(buttons, SWT.NONE);
		GridData editButtonGridData = new GridData();
		editButton.setLayoutData(editButtonGridData);
		editButton.setText(dialogMessageResource.getMessage("Edit"));
		editButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{

				int[] rows = ktable.getRowSelection();
				// Without a selected row a message box is shown and no dialog opens.
				if (rows.length == 0)
				{
					MessageBox mb = new MessageBox(getShell());
					mb.setText(AbstractDataPage.dialogMessageResource.getMessage("NoSelection"));
					mb.setMessage(AbstractDataPage.dialogMessageResource.getMessage("first_select_row_to_edit"));
					mb.open();
					return;
				}
				handleRowEdit(rows[0]);
			}
		});

		Button deleteButton = new Button(buttons, SWT.NONE);
		GridData deleteButtonGridData = new GridData();
		deleteButton.setLayoutData(deleteButtonGridData);
		deleteButton.setText(dialogMessageResource.getMessage("Delete"));
		deleteButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				int[] rows = ktable.getRowSelection();

				MessageBox problemMB = new MessageBox(getShell(), SWT.ICON_WARNING);
				// With no selection a warning is shown and nothing is deleted; otherwise the first
				// selected row goes through handleRowDeletion and its confirmation.
				if (rows.length == 0)
				{
					problemMB.setText(AbstractDataPage.dialogMessageResource.getMessage("NoSelection"));
					problemMB.setMessage(AbstractDataPage.dialogMessageResource
							.getMessage("first_select_row_to_delete"));
					problemMB.open();
					return;
				}
				handleRowDeletion(rows[0]);
			}
		});
				
		final Button operationSummaryButton = new Button(buttons, SWT.NONE);
		GridData historyButtonGridData = new GridData();
		historyButtonGridData.horizontalIndent = 25;
		operationSummaryButton.setLayoutData(historyButtonGridData);
		operationSummaryButton.setText(dialogMessageResource.getMessage("OperationSummary"));
		operationSummaryButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{	
				// Acts only while the table is visible and needs exactly one usable selection; the
				// first selected row is used.
				if (ktable.getVisible())
				{
					final int[] rows = ktable.getRowSelection();

					MessageBox problemMB = new MessageBox(getShell(), SWT.ICON_WARNING);
					if (rows.length == 0)
					{
						problemMB.setText(AbstractDataPage.dialogMessageResource.getMessage("NoSelection"));
						problemMB.setMessage(AbstractDataPage.dialogMessageResource
								.getMessage("first_select_row_to_view"));
						problemMB.open();
						return;
					}
					// Column 4 holds the device type. The summary is only offered for rows whose
					// type equals Devices.getText(Devices.AQ).
					String deviceType = (String) model.getContentAt(4,rows[0]);
					// A row of any other type gets a warning naming its type, and no report is
					// built.
					if (!deviceType.equals(Devices.getText(Devices.AQ)))
					{	
						problemMB.setText(AbstractDataPage.dialogMessageResource.getMessage("WrongDeviceType"));
						problemMB.setMessage(AbstractDataPage.dialogMessageResource
								.getMessage("OperationNotApplicable",new String[]{deviceType}));
						problemMB.open();
						return;
					}
					// The report is built inside BusyIndicator.showWhile so the busy cursor shows
					// while it runs; rows is final so the Runnable can read it.
					BusyIndicator.showWhile(getDisplay(),
							new Runnable()
	                {
	                    public void run()
	                    {
	                    	String sn =(String) model.getContentAt(0,rows[0]);
	    					String endDate = (String) model.getContentAt(2,rows[0]);

	    					BTReportFacade btReportFacade = new BTReportFacade();
	    					try
	    					{
		    					
		    					// The serial number and the values in columns 1, 3 and 8 are
		    					// passed as they are, but the end date from column 2 is moved
		    					// forward by one day with Util.addDateByNumberofDays first.
		    					Object we = btReportFacade.generateBTReportForSNAndStartDateAndEndDate(sn,
		    							(String) model.getContentAt(1,rows[0]),
		    							Util.addDateByNumberofDays(endDate, 1),
		    							(String) model.getContentAt(3,rows[0]),
		    							(String) model.getContentAt(8, rows[0]));
		    					
		    					// The result is cast to an Object array, and element 4 is used as
		    					// the file name that ViewExporter.startExec opens with "excel"; a
		    					// launch failure is only logged.
		    					String fileName = (String) ((Object[])we)[4];
		    					try
		    					{
		    						ViewExporter.startExec("excel",fileName);
		    					}catch (IOException e1)
		    					{
		    						log.error("Can not start Excel file="+fileName);
		    					}
	    					}catch (FMApplicationException e)
	    					{
	    						// Report failures are handed to ApplicationExceptionHandler with
	    						// the page's shell.
	    						ApplicationExceptionHandler.handle(getShell(),e);
	    					}
	                    }
	                });
	
				}
			}
		});
		
		{
			// The summary button is shown only when Util.getCustomization() returns "1"; the
			// microdock check below can hide it again.
			String customization = Util.getCustomization();
			if(customization.equals("1")){
				operationSummaryButton.setVisible(true);
			}else
				operationSummaryButton.setVisible(false);
		}

		Button importButton = new Button(buttons, SWT.NONE);
		importButton.setText(dialogMessageResource.getMessage("Import"));
		importButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				log.debug("Selected import button");
				// Import runs only while the table is visible; updateData afterwards clears
				// filters so the imported rows are not hidden by them.
				if (ktable.getVisible())
				{
					new ImportDeviceUserDialog(getShell(), SWT.APPLICATION_MODAL).open();
					updateData();
				}
			}

		});

		// Microdock pages never show import or the operation summary, whatever the customization
		// setting.
		if (pageType == PAGE_MICRODOCKS)
		{
			importButton.setVisible(false);
			operationSummaryButton.setVisible(false);
		}

		Button exportButton = new Button(buttons, SWT.NONE);
		GridData exportButtonGridData = new GridData();
		exportButton.setLayoutData(exportButtonGridData);
		exportButton.setText(dialogMessageResource.getMessage("Export"));
		exportButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				log.debug("Selected export button");
				if (ktable.getVisible())
				{
					// The export dialog gets the current model, so it sees the rows the page
					// currently holds.
					new ExportViewDialog(getShell(), SWT.APPLICATION_MODAL, model).open();
				}
			}
		});
		
			Button settingsButton = new Button(buttons, SWT.NONE);
			GridData settingsButtonGridData = new GridData();
			settingsButtonGridData.horizontalIndent = 5;
			settingsButton.setLayoutData(settingsButtonGridData);
			settingsButton.setText(dialogMessageResource.getMessage("Settings..."));
			
			settingsButton.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					// The settings pop-up only opens while the table is visible.
					if (ktable.getVisible()){
						settingsMenu.setVisible(true);
					}
				}
			});
			
			Label label = new Label(buttons,SWT.NONE);
			label.setText("   ");
	}

	@SuppressWarnings("unchecked")
	private void handleRowDeletion(int row)
	{
		// Rows the model reports as extra blank rows are refused with a message before any
		// confirmation is asked.
		if (model.isExtraBlankRow(new int[]
		{
			row
		}))
		{
			MessageBox mb = new MessageBox(getShell());
			mb.setText(dialogMessageResource.getMessage("InvalidSelection"));
			mb.setMessage(dialogMessageResource.getMessage("Selected_row_cannot_be_deleted"));
			mb.open();
			return;
		}

		// Built before the delete runs but shown only if the delete throws, with just its title
		// set.
		MessageBox problemMB = new MessageBox(getShell(), SWT.ICON_WARNING);
		int status = showMessageBox();
		// Any answer other than SWT.YES cancels the delete.
		if (status != SWT.YES) return;
		try
		{
			// The static deleteRow of the matching dialog class does the delete from the model
			// row; refresh then re-queries with the current filters.
			if (pageType == PAGE_MICRODOCKS)
			{
				ManageMicroDockDetailsDialog.deleteRow(row, model);
			}
			else
			{
				DeviceUserDetailsDialog.deleteRow(row, model);
			}
			refresh(); 
		}
		catch (SQLException sqle)
		{
			log.warn("SQL Error attempting to delete row from table:", sqle);
			problemMB.setText(dialogMessageResource.getMessage("Unable_to_delete_the_row"));
			problemMB.open();
		}
	}

	/**
	 * Asks for confirmation with texts picked by page type and returns SWT.YES or SWT.NO from the
	 * message box.
	 */
	private int showMessageBox()
	{
		MessageBox confirmMB = new MessageBox(getShell(), SWT.YES | SWT.NO);
		if (pageType == PAGE_MICRODOCKS)
		{
			confirmMB.setText(dialogMessageResource.getMessage("MicrodockDeletionConfirmTitle"));
			confirmMB.setMessage(dialogMessageResource.getMessage("MicrodockDeletionConfirmMessage"));
		}
		else
		{
			confirmMB.setText(dialogMessageResource.getMessage("DeviceUserDeletionConfirmTitle"));
			confirmMB.setMessage(dialogMessageResource.getMessage("DeviceUserDeletionConfirmMessage"));
		}
		int status = confirmMB.open();
		return status;
	}

	private void handleRowEdit(int row)
	{
		// Same blank-row guard as deletion, with a different message.
		if (model.isExtraBlankRow(new int[]
		{
			row
		}))
		{
			MessageBox mb = new MessageBox(getShell());
			mb.setText(dialogMessageResource.getMessage("InvalidSelection"));
			mb.setMessage(dialogMessageResource.getMessage("emptyRowMessage"));
			mb.open();
			return;
		}

		if (pageType == PAGE_MICRODOCKS)
		{
			new ManageMicroDockDetailsDialog(getShell(), SWT.APPLICATION_MODAL, row, model).open();
		}
		else
		{
			new DeviceUserDetailsDialog(getShell(), SWT.APPLICATION_MODAL, row, model).open();
		}
		// refresh runs after the dialog closes whether or not anything changed, keeping the
		// current filters.
		refresh();
	}

	/**
	 * Adds the last column index to hiddenColumns if it is missing, so that column is never shown;
	 * with 6 columns, index 5 is added. Hidden columns get width 0 and all others an optimal
	 * width; no layout or redraw is done here.
	 */
	public void applyColumnHiding()
	{
		int numCols = model.getColumnCount();
		if (!hiddenColumns.contains(numCols - 1)) hiddenColumns.add(numCols - 1); // last
																					// column
		log.debug("hiding columns:" + hiddenColumns + ", nCols:" + numCols);
		for (int col = 0; col < model.getColumnCount(); col++)
		{
			if (hiddenColumns.contains(col))
			{
				model.setColumnWidth(col, 0);
			}
			else
			{
				ktable.resizeColumnOptimal(col);
			}
		}

	}

	/**
	 * Skips hidden columns so they keep their width of 0 after a font change, then lays out and
	 * redraws the table.
	 */
	private void resizeColumns()
	{
		for (int col = 0; col < model.getColumnCount(); col++)
		{
			if (!hiddenColumns.contains(col))
				ktable.resizeColumnOptimal(col);
		}

		ktable.layout();
		ktable.redraw();
	}

	protected void setDefaultTextSize()
	{
		// A scale of 1 is the default; like the increase and decrease actions, this saves the new
		// scale right away.
		model.setFontScale(1);
		resizeColumns();
		log.info("Setting text size to the default.");
		storePageOptions();
	}

	private void decreaseTextSize()
	{
		model.decrementFontScale();
		resizeColumns();
		log.info("Decreasing text size.");
		storePageOptions();
	}

	private void increaseTextSize()
	{
		model.incrementFontScale();
		resizeColumns();
		log.info("Increasing text size.");
		storePageOptions();
	}

	/**
	 * @return Returns the sorter.
	 */
	private DatabaseTableSorter getSorter()
	{
		return sorter;
	}

	/**
	 * initializes this table view
	 */
	@SuppressWarnings("unchecked")
	private void initKTable(SqlSelectQuery query, String[] columnsToSuppress)
			throws SQLException, Database.DatabaseBusyException
	{
		// The content, model and sorter built here are replaced by runContentQuery below. ktable
		// is assigned before that call, so runContentQuery does not call initKTable again.
		lastQueriedTablename = query.getTableName();
		contentQuery = query;

		/* init and set content provider */
		content = new DatabaseContentProvider(Database.getInstance());
		model = new DatabaseTableModel(content);	
		// The table fills both layout columns and the remaining height; full-row selection and
		// both scroll bars are set by style bits.
		ktable = new DatabaseKTable(this, (SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL));
		ktable.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true,2,1));
		ktable.setModel(model);
		// Column -1 with SORT_NONE starts the comparator unsorted; the sorter listens to cell
		// selection on the table.
		this.sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
		this.ktable.addCellSelectionListener(sorter);
		
		runContentQuery(query, columnsToSuppress);
		
		// Only the two known tables get an edit hook, which re-queries after an in-place edit.
		if(query.getTableName().equals("MicroDocks") || query.getTableName().equals("DeviceUsers") ){
			ktable.setEditHook(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent arg0){
					refresh();
				}
			}
			);
		}	
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * On the main view both hide items are disabled, so its columns can't be hidden from the
	 * context menu.
	 */
	protected void refreshMenu()
	{
		this.hideCurColumnMenuItem.setEnabled(!this.pageFilterBar.isMainView());
		this.hideColumnsMenuItem.setEnabled(!this.pageFilterBar.isMainView());
	}

	/**
	 * Set a sql querystring for this page
	 */
	public void setContentQuery(SqlSelectQuery query, String[] suppressedColumns
	)
	{
		try
		{
			runContentQuery(query, suppressedColumns);
		}
		catch (SQLException e)
		{
			MessageDialog.openError(getShell(), "Error Encountered", e.getMessage()
					+ "\nPlease restart Fleet Manager.");
			log.error("SQL exception encountered in table generation", e);
		}
	}

	/**
	 * Runs the query and rebuilds the model and sorter. SQL errors are passed to the caller.
	 */
	private void runContentQuery(SqlSelectQuery query, String[] suppressedColumns) throws SQLException
	{
		{
			// On this path initKTable runs the query itself through a nested runContentQuery and
			// returns here, and the query is then run again below.
			if (this.ktable == null)
			{
				initKTable(query, suppressedColumns);
				this.layout();
			}

			if (content == null) content = new DatabaseContentProvider(Database.getInstance());

			/* set sql query */
			content.query(query, suppressedColumns);
			contentQuery = query;
			lastQueriedTablename = query.getTableName();
			lastSuppressedColumns = suppressedColumns;
			// When the content is filtered, the label shows the filtered row count and the
			// unfiltered total; otherwise it shows the model's non-empty row count and the
			// provider's row count.
			if (this.statusL != null)
			{
				if (content.isFiltered())
				{
					statusL.setText(String.format(statusFltTpl, content.getRowCount(), content.getUnfilteredRowCount()));
				}
				else statusL.setText(String.format(statusTpl, model.getNoneEmptyRowCount(), content.getRowCount()));
				// the new text may be wider than the last one
				layout(new Control[] { statusL });
			}

			/* Set model */
			model = new DatabaseTableModel(content);
			ktable.setModel(model);
			// toSql returns a map, and its first key is logged as the SQL text.
			log.info("KTable content set to sql query: " + query.toSql().keySet().iterator().next());

			// The old sorter holds the old model. It is detached here, and a new one is attached
			// to the new model.
			if (!ktable.removeCellSelectionListener(sorter)) log.error("couldn't remove listener!");
			sorter = new DatabaseTableSorter(ktable, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE));
			this.ktable.addCellSelectionListener(sorter);

			// loadPageOptions runs before applyColumnHiding, so whatever hiddenColumns it leaves
			// is what gets applied to the new model.
			loadPageOptions();
			 applyColumnHiding();
		}
	}
	
	public void setMenuEnabled(Menu menuTop){}

	/**
	 * The font scale is saved under "NOTABLE", so it is shared by every table, while hidden
	 * columns are saved as CSV under this content's table name. Database errors are only logged.
	 */
	public void storePageOptions()
	{
		log.debug("Storing page options");
		try
		{
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			SavedSettingsModel.getInstance().saveGeneralSetting("NOTABLE", "ViewFontScale",
					String.valueOf(model.getFontScale()));
			log.debug("Stored LogViewFontScale: " + String.valueOf(model.getFontScale()));

			String hiddenCSV = ssm.integers2csv(hiddenColumns);
			ssm.saveGeneralSetting(this.content.getTableName(), "HiddenColumns", hiddenCSV);
			log.debug("Stored HiddenColumns: " + hiddenCSV + ", for table:" + this.content.getTableName());
		}
		catch (SQLException e)
		{
			log.error("Database error writing options", e);
		}
	}

	public void removeContent()
	{
	}

	/**
	 * Clears the query's filter conditions and resets the bar to no filter before re-querying, so
	 * newly added records can't be hidden by an older filter.
	 */
	public void updateData()
	{
		// new records may have been added to the table,
		// so clear the filters and re-query
		log.info("Database table content updated");
		
		contentQuery.clearFilterConditions();
		 pageFilterBar.selectNoFilterApplied();
		 
		 setContentQuery( contentQuery,
		 lastSuppressedColumns );
	}
	
	/**
	 * Re-runs the current query with its filters and suppressed columns unchanged.
	 */
	public void refresh(){
		setContentQuery( contentQuery, lastSuppressedColumns );
	}
}
