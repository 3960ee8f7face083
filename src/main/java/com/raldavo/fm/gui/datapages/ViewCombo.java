/*
 * Builds a "View" button with a pop-up menu and a read-only combo that let the user pick, create,
 * modify and delete saved sets of hidden columns for the current content provider's table.
 * populateChosenFilterCombo loads the views from SavedSettingsModel. It puts the main entry first
 * and the other views after it, records each combo index in indexViewModelMap, selects the default
 * view and sends that view's hidden columns to the callback. Menu actions and combo selections go
 * through dialogs or the settings model and then mostly refill the combo, so map keys must keep
 * matching combo positions.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.dialogs.ColumnHideDialog;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.model.ViewModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class ViewCombo {

	static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	private static final String MAIN_VIEW = dialogMessageResource.getMessage("MainView");
	/**
	 * Used as a String.format pattern, with the selected view's label as its argument.
	 */
	private static final String T_DELETE_CONFIRM = dialogMessageResource.getMessage("DeleteView");
	/**
	 * Once populated with a content provider, combo position 0 always holds the main entry.
	 */
	private static final int MAIN_VIEW_INDEX = 0;

	private Composite composite;
	private EventListener viewSelectionCallback;

	private Menu viewMenu;
	private MenuItem createNewFilterMenuItem;
	private MenuItem deleteFilterMenuItem;
	private Combo chosenViewCombo;
	private DatabaseContentProvider contentProvider;
	private Logger log;
	private Button viewButton;
	/**
	 * Column indices hidden by the current view; replaced by dialog results, combo selections and
	 * reloads.
	 */
	private ArrayList<Integer> hiddenColumns;
	private MenuItem modifyViewMenuItem;
	/**
	 * Maps combo position to stored view. Position 0 maps to null when no stored main view exists.
	 * The map stays null until populateChosenFilterCombo first runs.
	 */
	private Map<Integer, ViewModel> indexViewModelMap;
	private String deviceTreePath;
	/**
	 * The view flagged as default at the last reload, or null if none was flagged.
	 */
	private ViewModel defaultViewModel;

	/**
	 * Builds the widgets but leaves the combo empty. populateChosenFilterCombo or
	 * notifyContentProviderChange must run before any path that reads indexViewModelMap.
	 */
	public ViewCombo(Composite composite, DatabaseContentProvider content, EventListener viewSelectionCallback, ArrayList<Integer> hiddenColumns, String deviceTreePath) {
		this.composite = composite;
		contentProvider = content;
		this.hiddenColumns = hiddenColumns;
		this.deviceTreePath = deviceTreePath;
		this.viewSelectionCallback = viewSelectionCallback;
		log = Logger.getLogger("ViewCombo");
		viewButton = new Button(composite, SWT.NONE);
		viewButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		viewButton.setText(dialogMessageResource.getMessage("View"));
		// Hidden at first; viewButtonSelected toggles it.
		viewMenu = new Menu(viewButton);
		viewMenu.setVisible(false);
		viewButton.setMenu(viewMenu);
		viewButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		modifyViewMenuItem = new MenuItem(viewMenu, SWT.NONE);
		modifyViewMenuItem.setText(dialogMessageResource.getMessage("Modify"));
		modifyViewMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyViewSelected();
			}

		});
		deleteFilterMenuItem = new MenuItem(viewMenu, SWT.NONE);
		deleteFilterMenuItem.setText(dialogMessageResource.getMessage("Delete"));
		deleteFilterMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteFilterSelected(viewSelectionCallback);
			}
		});
		createNewFilterMenuItem = new MenuItem(viewMenu, SWT.NONE);
		createNewFilterMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				createViewSelected();
			}

		});
		createNewFilterMenuItem.setText(dialogMessageResource.getMessage("CreateNewView"));
		viewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewButtonSelected();
			}
		});

		chosenViewCombo = new Combo(composite, SWT.READ_ONLY);
		GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		gridData.widthHint = 170;
		chosenViewCombo.setLayoutData(gridData);
		chosenViewCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					viewChosenFromCombo(viewSelectionCallback);
				} catch (SQLException e1) {
					// Only removeDefaultView or setDefaultView can throw here. In that case the
					// failure is logged, and the combo is not refilled and the callback is not
					// told.
					log.error("error encoutered getting view " + chosenViewCombo.getText());
				}
			}
		});
	}

	/**
	 * Opens the dialog with the extra true flag and passes this ViewCombo to it. The list the
	 * dialog returns is forwarded to the callback and kept as hiddenColumns.
	 */
	protected void modifyViewSelected() {
		ArrayList<Integer> columns = new ColumnHideDialog(composite.getShell(), SWT.APPLICATION_MODAL, true, this).open();
		viewSelectionCallback.notify(columns);
		hiddenColumns = columns;
	}

	/**
	 * Same flow as modifyViewSelected, but the dialog is opened without the extra flag.
	 */
	public void createViewSelected() {
		ArrayList<Integer> columns = new ColumnHideDialog(composite.getShell(), SWT.APPLICATION_MODAL, this).open();
		viewSelectionCallback.notify(columns);
		hiddenColumns = columns;
	}

	/**
	 * The parameter shadows the field of the same name, but the constructor passes that same
	 * listener.
	 */
	private void deleteFilterSelected(EventListener viewSelectionCallback) {
		try {
			boolean deleteOkay = MessageDialog.openConfirm(composite.getShell(), dialogMessageResource.getMessage("ConfirmDelete"), String.format(T_DELETE_CONFIRM, chosenViewCombo.getText()));
			if(deleteOkay) {
				// The main entry may map to null, in which case nothing is removed.
				ViewModel viewModel = indexViewModelMap.get(chosenViewCombo.getSelectionIndex());
				if(viewModel != null) {
					SavedSettingsModel.getInstance().removeView(viewModel.getId());
				}
			}
		} catch (SQLException e) {
			log.error("Error deleting filter for table " + contentProvider.getSqlQueryTableName() + " and  filter name ", e);
		}
		// Runs after a cancel or a database error as well, so the combo is always rebuilt from
		// stored state.
		populateChosenFilterCombo();
	}

	public DatabaseContentProvider getContentProvider() {
		return contentProvider;
	}

	public ArrayList<Integer> getHiddenColumns() {
		return hiddenColumns;
	}

	/**
	 * Returns the first view flagged main, or null. Any further main-flagged views are dropped
	 * here and also excluded by getNoneMainView.
	 */
	private ViewModel getMainView(List<ViewModel> views) {
		for (ViewModel viewModel : views) {
			if(viewModel.isMain()) {
				return viewModel;
			}
		}
		return null;
	}

	private ArrayList<ViewModel> getNoneMainView(List<ViewModel> views) {
		ArrayList<ViewModel> noneMainViews = new ArrayList<ViewModel>();
		for (ViewModel viewModel : views) {
			if(!viewModel.isMain()) {
				noneMainViews.add(viewModel);
			}
		}
		return noneMainViews;
	}

	/**
	 * On a database error the failure is logged and the previous hiddenColumns is returned
	 * unchanged.
	 */
	private ArrayList<Integer> getViewForViewId(Integer viewId) {
		try {
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			hiddenColumns = ssm.csv2integers(ssm.getView(viewId));
		} catch (Database.DatabaseBusyException e) {
			log.error("Database error retreving options", e);
		} catch (SQLException e) {
			log.error("Database error retreving options", e);
		}
		return hiddenColumns;
	}

	/**
	 * Views are re-read for the new table and device path, which resets the selection and notifies
	 * the callback.
	 */
	public void notifyContentProviderChange(DatabaseContentProvider newCP, String deviceTreePath) {
		log.debug("--notifyContentProviderChange--");
		this.deviceTreePath = deviceTreePath;
		contentProvider = newCP;
		populateChosenFilterCombo();
	}

	/**
	 * Example: stored views A (main), B, and C (default) give entries MAIN_VIEW at 0 mapped to A,
	 * B at 1 and C at 2. Index 2 is then selected and C's columns are loaded. With no default,
	 * index 0 is selected and A's columns are used, or an empty list if no main view is stored.
	 * With a null provider the combo and map stay empty, and the callback gets an empty list.
	 */
	public void populateChosenFilterCombo() {
		log.debug("--populating filter combo--");
		int i = MAIN_VIEW_INDEX;
		int defaultViewIndex = 0;
		// Reset so a default from a previously shown table can't survive the reload.
		defaultViewModel = null;
		try {
			chosenViewCombo.removeAll();
			SavedSettingsModel model = SavedSettingsModel.getInstance();
			indexViewModelMap = new HashMap<Integer, ViewModel>();
			if (contentProvider != null) {
				String tableName = contentProvider.getSqlQueryTableName();
				List<ViewModel> views = model.getViewForTableName(tableName, deviceTreePath);
				ViewModel mainView = getMainView(views);
				// the main view always occupies the first combo entry, even if no stored main view exists
				chosenViewCombo.add(MAIN_VIEW, i);
				// The main view counts as default only when it is stored. A default non-main view
				// found later overwrites it, so the last default flag wins.
				if(mainView != null && mainView.isDefault()) {
					defaultViewModel = mainView;
					defaultViewIndex = i;
				}
				indexViewModelMap.put(i++, mainView);
				for (ViewModel viewModel : getNoneMainView(views)) {
					if(viewModel.isDefault()) {
						defaultViewModel = viewModel;
						defaultViewIndex = i;
					}
					chosenViewCombo.add(viewModel.getViewName());
					indexViewModelMap.put(i++, viewModel);
				}
			}
			chosenViewCombo.select(defaultViewIndex);
			if(defaultViewModel != null) {
				hiddenColumns = getViewForViewId(defaultViewModel.getId());
			} else {
				ViewModel mainView = indexViewModelMap.get(MAIN_VIEW_INDEX);
				if (mainView != null) {
					hiddenColumns = getViewForViewId(mainView.getId());
				}
				else {
					hiddenColumns = new ArrayList<Integer>();
				}
			}
			// Sent on every successful reload, even when the selection did not change.
			viewSelectionCallback.notify(hiddenColumns);
		} catch (SQLException e) {
			log.error("Database exception encountered populating filter combo", e);
		}
	}

	/**
	 * SQL errors are logged rather than thrown. On success the combo is refilled, so the selection
	 * moves to whatever is then flagged default.
	 */
	public void saveView(String newViewName,ArrayList<Integer> hiddenCol) throws FMApplicationException {
		log.debug("Storing page options");
		try {
			SavedSettingsModel ssm = SavedSettingsModel.getInstance();
			String hiddenCSV = ssm.integers2csv(hiddenCol);
			ssm.saveView(contentProvider.getTableName(), deviceTreePath, newViewName, hiddenCSV, true, false);
			populateChosenFilterCombo();
		} catch (SQLException e) {
			log.error("Database error writing options", e);
		}
	}

	public void selectNoFilterApplied() {
		setVisible(true);
		// indexOf gives -1 when the label is absent, and SWT ignores that select. Only the
		// selection moves; hiddenColumns and the callback are left alone.
		chosenViewCombo.select(chosenViewCombo.indexOf(MAIN_VIEW));
	}

	public void setVisible(boolean isVisible) {
		viewButton.setVisible(isVisible);
		chosenViewCombo.setVisible(isVisible);
	}

	/**
	 * Writes the columns only for a stored, non-main view. The combo is not refilled.
	 */
	public void updateCurrentView(ArrayList<Integer> hiddenCol) {
		try {
			ViewModel viewModel = indexViewModelMap.get(chosenViewCombo.getSelectionIndex());
			SavedSettingsModel model = SavedSettingsModel.getInstance();
			if (viewModel != null && !viewModel.isMain()) {
				model.updateView(viewModel.getId(),model.integers2csv(hiddenCol));
			}
		} catch (SQLException e1) {
			log.error("Error encountered updating view", e1);
		}
	}

	private void viewButtonSelected() {
		viewMenu.setVisible(!viewMenu.getVisible());
		// The enabled states are reset on each press, based on the current selection.
		int selectionIndex = chosenViewCombo.getSelectionIndex();
		// The main view can't be modified or deleted from this menu. An index of
		// -1, with nothing selected, leaves both items enabled.
		if(selectionIndex == MAIN_VIEW_INDEX) {
			deleteFilterMenuItem.setEnabled(false);
			modifyViewMenuItem.setEnabled(false);
		} else {
			deleteFilterMenuItem.setEnabled(true);
			modifyViewMenuItem.setEnabled(true);
		}
	}

	private void viewChosenFromCombo(EventListener viewSelectionCallback) throws SQLException {
		int selectionIndex = chosenViewCombo.getSelectionIndex();
		SavedSettingsModel model = SavedSettingsModel.getInstance();
		// Clears the old default flag before flagging the chosen view. The reload below then finds
		// the chosen view as default and selects it again.
		if(defaultViewModel!= null) {
			model.removeDefaultView(defaultViewModel.getId());
		}
		ViewModel selectedModel = indexViewModelMap.get(selectionIndex);
		if(selectedModel != null) {
			Integer viewId = selectedModel.getId();
			model.setDefaultView(viewId);
		}

		if(selectedModel != null) {
			hiddenColumns = getViewForViewId(selectedModel.getId());
		} else {
			hiddenColumns = new ArrayList<Integer>();
		}
		populateChosenFilterCombo();
		// The reload has already notified the callback with the new default's columns. This sends
		// the selected view's list a second time.
		viewSelectionCallback.notify(hiddenColumns);
	}

	public String getViewName() {
		return chosenViewCombo.getText();
	}

	/**
	 * Unlike updateCurrentView, this renames and rewrites any stored selected view, the main view
	 * included, then refills the combo.
	 */
	public void updateView(String viewName, ArrayList<Integer> hiddenCol) {
		try {
			ViewModel viewModel = indexViewModelMap.get(chosenViewCombo.getSelectionIndex());
			if (viewModel != null) {
				SavedSettingsModel model = SavedSettingsModel.getInstance();
				model.updateView(viewModel.getId(), viewName, model.integers2csv(hiddenCol));
				populateChosenFilterCombo();
			}
		} catch (SQLException e) {
			log.error("Error encountered updating view", e);
		}
	}

	/**
	 * True only while the first entry is selected. It is false when nothing is selected (-1).
	 */
	public boolean isMainView() {
		return chosenViewCombo.getSelectionIndex() == MAIN_VIEW_INDEX;
	}

}
