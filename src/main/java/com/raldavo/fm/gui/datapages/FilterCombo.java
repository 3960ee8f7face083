package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterDialog;
import com.raldavo.fm.model.SavedFiltersModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Widget (Button and Combo) used to filter data in a page.
 *
 */
public class FilterCombo {

	/**
	 * Messages are resolved once, when the class loads, and shared by every instance.
	 */
	static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	
	private static final String NO_FILTER_APPLIED = dialogMessageResource.getMessage("NO_FILTER_APPLIED");
	private static final String TEMPORARY_FILTER_LABEL = dialogMessageResource.getMessage("TEMPORARY_FILTER_LABEL");
	private static final String T_DELETE_CONFIRM = dialogMessageResource.getMessage("T_DELETE_CONFIRM");
	
	private Composite composite;
	
	// Sub-button controls
	private Menu filterMenu;
	private MenuItem createNewFilterMenuItem;
	private MenuItem saveRenameMenuItem;
	private MenuItem deleteFilterMenuItem;

	private Combo chosenFilterCombo;
	private DatabaseContentProvider contentProvider;
	private Logger log;
	/**
	 * Keyed by the names shown in the combo. A name with no entry, such as NO_FILTER_APPLIED,
	 * makes getCurrentFilter return null and disables Modify and Delete.
	 */
	private HashMap<String, SqlSelectQueryFilter> filterNameToFilterDataMap = new HashMap<String, SqlSelectQueryFilter>();
	private Button filterButton;
	
	/**
	 * The local filterAppliedHook is called whenever a filter is modified (by changing the
	 * selection in the filter combo box or by creating, modifying or deleting a filter).
	 * 
	 * @param parent
	 * @param content
	 * @param filterAppliedHook
	 * @param title
	 */
	public FilterCombo(Composite parent, DatabaseContentProvider content, final SelectionAdapter filterAppliedHook, String title) {

		// Set up the composite to embed this filter button and text
		this.composite = parent;
		this.contentProvider = content;
		
		this.log = Logger.getLogger("FilterCombo");
		
		// Add the filter button
		this.filterButton = new Button(composite, SWT.NONE);
		this.filterButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.filterButton.setText(title);
		filterButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		
		// Add the filterMenu
		this.filterMenu = new Menu(filterButton);
		// The menu starts hidden. The filter button toggles it.
		filterMenu.setVisible(false);
		filterButton.setMenu(filterMenu);
		
		// Attach the "Save/Rename" popup menu item to the button and filterMenu
		this.saveRenameMenuItem = new MenuItem(filterMenu, SWT.NONE);
		this.saveRenameMenuItem.setText(dialogMessageResource.getMessage("Modify"));
		saveRenameMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					modifyFilterSelected(filterAppliedHook);
				} catch (SQLException e1) {
					log.error("Error encountered modifying filter", e1);
				}
			}
		});
		
		// Attach the "Delete Filter" popup menu item to the button and filterMenu
		this.deleteFilterMenuItem = new MenuItem(filterMenu, SWT.NONE);
		this.deleteFilterMenuItem.setText(dialogMessageResource.getMessage("Delete"));
		deleteFilterMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteFilterSelected(filterAppliedHook);
			}
		});
		
		// Attach the "Create New Filter..." popup menu item to the button and filterMenu
		this.createNewFilterMenuItem = new MenuItem(filterMenu, SWT.NONE);
		createNewFilterMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					createFilterSelected(filterAppliedHook);
				} catch (SQLException e1) {
					log.error("Error encountered saving filter", e1);
				}
			}
		});
		this.createNewFilterMenuItem.setText(dialogMessageResource.getMessage("CreateNewFilter"));
	
		// Set up a selection listener for the "Filter" button label to popup the filter menu
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterButtonSelected();
			}
		});

		// Filter combo box
		this.chosenFilterCombo = new Combo(composite, SWT.READ_ONLY);
		GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		// Fixed width in pixels, so long filter names do not resize the layout.
		gridData.widthHint = 170;
		this.chosenFilterCombo.setLayoutData(gridData);
		this.chosenFilterCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hooks always receive a null event here and in every other call from this class,
				// so they must not read the event.
				filterAppliedHook.widgetSelected(null);
			}
		});
		// Up to 15 names show before the list scrolls.
		this.chosenFilterCombo.setVisibleItemCount(15);

		populateChosenFilterCombo();
		
		selectNoFilterApplied();

	}

	/**
	 * Notify the filter combo button of a content provider change. 
	 * Since the selected content provider may be different.
	 * 
	 * @param newCP
	 */
	public void notifyContentProviderChange(DatabaseContentProvider newCP) {

		this.contentProvider = newCP;
		// Repopulating resets the selection to NO_FILTER_APPLIED. The filter hook is not called
		// here.
		populateChosenFilterCombo();
		
	}
	
	/**
	 * Refresh the filter combo box (and remember last selected filter)
	 */
	public void refresh() {
		// Saved before repopulating, because populateChosenFilterCombo resets the text to
		// NO_FILTER_APPLIED.
		String currentFilterText = this.chosenFilterCombo.getText();
		
		populateChosenFilterCombo();
		
		int index = this.chosenFilterCombo.indexOf(currentFilterText);
		if (index >= 0) {
			this.chosenFilterCombo.setText(currentFilterText);
		} else {
			// If the previous filter selection was not found in list of the reloaded filters,
			// select No Filter Applied
			this.selectNoFilterApplied();
		}
	}

	public void populateChosenFilterCombo() {
		try {
			// Get all the available filters for the data table of this filter combo.
			// Set this chosenFilterCombo to the correct one from the list
			// Clear chosen filter combo (repopulate)
			this.chosenFilterCombo.removeAll();
			// NO_FILTER_APPLIED is always the first entry, even when the table has no saved
			// filters.
			this.chosenFilterCombo.add(NO_FILTER_APPLIED);
			SavedFiltersModel model = SavedFiltersModel.getInstance();
			// With no content provider, the combo holds only NO_FILTER_APPLIED.
			if (contentProvider != null) {
				String tableName = contentProvider.getSqlQueryTableName();
				for (String filtername : model.getFilterNamesList(tableName)) {
					this.chosenFilterCombo.add(filtername);
					// Each filter is loaded eagerly here, so later lookups need no database
					// access.
					this.filterNameToFilterDataMap.put(filtername, model.loadFilter(tableName, filtername));
				}
			}
			this.chosenFilterCombo.setText(NO_FILTER_APPLIED);
		} catch (SQLException e) {
			// On failure the combo keeps only the names added before the exception.
			log.error("Database exception encountered populating filter combo", e);
		}
	}
	
	public void selectNoFilterApplied() {
		// Set up filter combo default selection
		setVisible(true);
		// setVisible(true) also re-shows the controls if they were hidden.
		chosenFilterCombo.select(chosenFilterCombo.indexOf(NO_FILTER_APPLIED));
	}
	
	private void modifyFilterSelected(final SelectionAdapter filterAppliedHook) throws SQLException {
		String name = chosenFilterCombo.getText();
		CreateFilterDialog createFilterDialog = new CreateFilterDialog(
				composite.getShell(), this.contentProvider, name, SWT.NONE);
		SqlSelectQueryFilter queryFilter = filterNameToFilterDataMap.get(name);
		createFilterDialog.setFilter(queryFilter);
		boolean isOkay = createFilterDialog.open();
		// Cancelling leaves the saved filters, the map and the combo unchanged.
		if (!isOkay)
			return;
		
		String newFilterName = createFilterDialog.getFilterName();
		SqlSelectQueryFilter newFilter = createFilterDialog.getFilter();
	
		// An empty name saves nothing and does not call the hook.
		if (newFilterName.length() > 0) {
			SavedFiltersModel model = SavedFiltersModel.getInstance();
			// Clear the old name
			String sqlQueryTableName = this.contentProvider.getSqlQueryTableName();
			// On a rename, any saved filter already using the new name is removed first, so the
			// updated filter takes that name.
			if (!newFilterName.equals(name)) {
				model.removeFilter(sqlQueryTableName, newFilterName);
				if (chosenFilterCombo.indexOf(newFilterName) >= 0)
					chosenFilterCombo.remove(newFilterName);
			}
			model.updateFilter(sqlQueryTableName, name, newFilterName, newFilter);
			// Change map entry
			filterNameToFilterDataMap.remove(name);
			filterNameToFilterDataMap.put(newFilterName, newFilter);
			// Change combo
			int index = chosenFilterCombo.indexOf(name);
			chosenFilterCombo.remove(name);
			chosenFilterCombo.add(newFilterName, index);
			chosenFilterCombo.setText(newFilterName);
			// Update control source object
			filterAppliedHook.widgetSelected(null);
		}
	}
	
	/**
	 * Call back for creation of a new filter
	 * 
	 * @param filterAppliedHook
	 * @throws SQLException 
	 */
	private void createFilterSelected(SelectionAdapter filterAppliedHook) throws SQLException {
		CreateFilterDialog createFilterDialog = new CreateFilterDialog(
				composite.getShell(), this.contentProvider, "", SWT.NONE);
		boolean isOkay = createFilterDialog.open();
		if (!isOkay)
			return;
		
		String newFilterName = createFilterDialog.getFilterName();
		SqlSelectQueryFilter newFilter = createFilterDialog.getFilter();
	
		createFilter(filterAppliedHook, newFilterName, newFilter);
		
	}

	/**
	 * Create the filter with the given name and filter parms
	 * 
	 * @param filterAppliedHook
	 * @param newFilterName
	 * @param newFilter
	 * @throws SQLException
	 * @throws DatabaseBusyException
	 */
	private void createFilter(SelectionAdapter filterAppliedHook,
			String newFilterName, SqlSelectQueryFilter newFilter)
			throws Database.DatabaseBusyException, SQLException {
		// An empty name saves nothing and does not call the hook.
		if (newFilterName.length() > 0) {
			SavedFiltersModel model = SavedFiltersModel.getInstance();
			// Clear the old name (if it existed)
			model.removeFilter(this.contentProvider.getSqlQueryTableName(), newFilterName);
			// Save the one we created
			model.saveFilter(newFilterName, this.contentProvider.getSqlQueryTableName(), newFilter);
			// Change map entry
			filterNameToFilterDataMap.put(newFilterName, newFilter);
			// Change combo
			if (chosenFilterCombo.indexOf(newFilterName) < 0)
				chosenFilterCombo.add(newFilterName);
			chosenFilterCombo.setText(newFilterName);
			// Update control source object
			filterAppliedHook.widgetSelected(null);
		}
	}

	/**
	 * Callback for selecting the "Filter" button
	 */
	private void filterButtonSelected() {
		// Each click toggles the menu between shown and hidden.
		filterMenu.setVisible(!filterMenu.getVisible());
		// Disable modify if the current content provider isn't a filtered query
		this.saveRenameMenuItem.setEnabled(this.contentProvider.isFiltered());
		// Disable modify and delete if no named filter is set
		String filterName = this.chosenFilterCombo.getText();
		// Modify and Delete are enabled only when the combo text names a loaded filter.
		SqlSelectQueryFilter currentFilter = filterNameToFilterDataMap.get(filterName);
		if (currentFilter == null) {
			this.saveRenameMenuItem.setEnabled(false);
			this.deleteFilterMenuItem.setEnabled(false);
		} else {
			this.saveRenameMenuItem.setEnabled(true);
			this.deleteFilterMenuItem.setEnabled(true);
		}
	}
	
	/**
	 * Callback for selecting the deletion of a filter
	 * 
	 * @param filterAppliedHook
	 */
	private void deleteFilterSelected(SelectionAdapter filterAppliedHook) {
		String currentFilterName = this.chosenFilterCombo.getText();

		try {
			// A name with no map entry has no saved filter to delete.
			SqlSelectQueryFilter currentFilter = filterNameToFilterDataMap.get(currentFilterName);
			if (currentFilter == null)
				return;
			boolean deleteOkay = MessageDialog.openConfirm(composite.getShell(),
					dialogMessageResource.getMessage("ConfirmDelete"),
					String.format(T_DELETE_CONFIRM, currentFilterName, currentFilter.toString()));
			if (deleteOkay) {
				SavedFiltersModel.getInstance().removeFilter(this.contentProvider.getSqlQueryTableName(),
						currentFilterName);
				// Reset the combo to no filter applied
				chosenFilterCombo.remove(currentFilterName);
				selectNoFilterApplied();
				// Change map entry
				filterNameToFilterDataMap.remove(currentFilterName);
				// Update control source object
				filterAppliedHook.widgetSelected(null);
			}
		} catch (SQLException e) {
			this.log.error("Error deleting filter for table "+this.contentProvider.getSqlQueryTableName()+" and  filter name "+currentFilterName, e);
		}
	}

	/**
	 * Returns null when the selected name has no loaded filter, including NO_FILTER_APPLIED.
	 */
	public SqlSelectQueryFilter getCurrentFilter() {
		String filterName = chosenFilterCombo.getText();
		SqlSelectQueryFilter filter = filterNameToFilterDataMap.get(filterName);
		
		return filter;
	}
	
	public void setVisible(boolean isVisible) {
		filterButton.setVisible(isVisible);
		chosenFilterCombo.setVisible(isVisible);
	}

	/**
	 * Add a temporary filter the to the list of available filters
	 * and select it
	 * @param filter
	 * @param filterAppliedHook
	 * @throws SQLException 
	 */
	public void addNewTemporaryFilter(SqlSelectQueryFilter filter, SelectionAdapter filterAppliedHook) throws SQLException {
		
		// All temporary filters share one label, so each new one replaces the previous saved
		// temporary filter.
		createFilter(filterAppliedHook, TEMPORARY_FILTER_LABEL, filter);
		
	}
	
}
