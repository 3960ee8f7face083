/*
 * Builds a filter toolbar inside a given composite: a view selector, a first filter combo, a "last
 * N days" selector and a second filter combo, created as children in that order. The combos share
 * one content provider and one callback that fires when a filter changes, and getCurrentFilters
 * gathers their filters for a query. When the data source changes, notifyContentProviderChange
 * must be called so that every combo and the days-ago table name follow the new provider. The
 * chosen days-ago index is saved as a memory property and restored the next time the bar is built.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class DataPageFilterBar {
	/**
	 * Key of the memory property that keeps the index of the last days-ago choice across bar
	 * instances.
	 */
	private final static String lastSelectProperty="DataPageFilterBar.lastDaysSelect";
	final static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	private Composite composite;
	
	private FilterCombo filterCombo;
	private FilterCombo filterCombo2;
	private Composite lastNdaysComp;
	private Combo daysAgoCombo;
	private ViewCombo viewCombo;
	private boolean showDaysAgo;
	private DatabaseContentProvider content;
	
	
	Logger log = Logger.getLogger(DataPageFilterBar.class.getSimpleName());
	private SelectionAdapter filterAppliedHook;
	
	
	public DataPageFilterBar(Composite parent, DatabaseContentProvider content, 
			SelectionAdapter filterAppliedHook, ArrayList<Integer> hiddenColumns, 
			EventListener viewSelectionCallback, String deviceTreePath, boolean showDaysAgo) {
		
		this.content = content;
		this.filterAppliedHook = filterAppliedHook;
		this.composite = parent;
		this.showDaysAgo = showDaysAgo;
		
		viewCombo = new ViewCombo(composite, content, viewSelectionCallback, hiddenColumns, deviceTreePath);
		filterCombo = new FilterCombo(composite, content, filterAppliedHook, dialogMsgResource.getMessage("1stFilter"));
		
		// Called between the two filter combos so the days selector sits between them among the
		// parent's children.
		createNdaysContents(composite);
		
		filterCombo2 = new FilterCombo(composite, content, filterAppliedHook, dialogMsgResource.getMessage("2ndFilter"));
	}

	private void createNdaysContents(Composite composite) {
		lastNdaysComp = new Composite(composite, SWT.NONE);
										
		lastNdaysComp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		GridLayout lastNdayGL = new GridLayout(); lastNdayGL.numColumns = 3;
		lastNdaysComp.setLayout(lastNdayGL);
		// Spans two columns of the parent grid, so the parent needs a GridLayout for this layout
		// data to apply.
		lastNdaysComp.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		Label lastNdaysBeforeL = new Label(lastNdaysComp, SWT.NONE);
		lastNdaysBeforeL.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		lastNdaysBeforeL.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		lastNdaysBeforeL.setText(dialogMsgResource.getMessage("Last"));
		
		daysAgoCombo = new Combo(lastNdaysComp, SWT.BORDER | SWT.READ_ONLY);
		
		// The option strings are passed as text straight to Util.getDaysAgoWhereFilter, so each
		// entry must be a plain day count.
		String[] daysAgoOptions = new String[]{"5000","365","180","90","60","30","20","10","7","5","4","3","2","1"};
		for (String option : daysAgoOptions) {
			daysAgoCombo.add(option);
		}
		
		// Restores the index written by the selection listener below, so the last choice comes
		// back.
		int selected = Util.getMemoryIntegerProperty(lastSelectProperty, 1,daysAgoOptions.length-1);
		daysAgoCombo.select(selected);
		daysAgoCombo.setVisibleItemCount(daysAgoOptions.length);
		
		daysAgoCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The hook is called with a null event, so it must not read the event; the filter
				// is applied before the choice is logged and saved.
				filterAppliedHook.widgetSelected(null);
				int selectionIndex = daysAgoCombo.getSelectionIndex();
				log.info("days ago selection:"+daysAgoCombo.getItem(selectionIndex));
				// The index is stored rather than the text, so reordering daysAgoOptions changes
				// which value a saved index restores.
				Util.saveMemoryProperty(lastSelectProperty, selectionIndex+"");
			};
		});
		
		Label lastNdaysAfterL = new Label(lastNdaysComp, SWT.NONE);
		lastNdaysAfterL.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		lastNdaysAfterL.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		lastNdaysAfterL.setText(dialogMsgResource.getMessage("days"));
		
		// Stays hidden until selectNoFilterApplied, setVisible or setShowDaysAgo shows it.
		lastNdaysComp.setVisible(false);
	}
	
	
	public void notifyContentProviderChange(DatabaseContentProvider newCP, String deviceTreePath) {
		// Keeping the field current matters because getCurrentFilters takes the table name from
		// it.
		content = newCP;
		filterCombo.notifyContentProviderChange(newCP);
		filterCombo2.notifyContentProviderChange(newCP);
		viewCombo.notifyContentProviderChange(newCP,deviceTreePath);
	}
	
	
	

	/**
	 * Resets both filter combos and makes the whole bar visible; the days selector appears only if
	 * showDaysAgo is set.
	 */
	public void selectNoFilterApplied() {
		filterCombo.selectNoFilterApplied();
		viewCombo.setVisible(true);
		if (showDaysAgo) lastNdaysComp.setVisible(true);
		filterCombo2.selectNoFilterApplied();
		filterCombo2.setVisible(true);
	}

	/**
	 * Only the first filter combo receives temporary filters.
	 */
	public void addNewTemporaryFilter(SqlSelectQueryFilter filter, SelectionAdapter filterAppliedHook) throws SQLException {
		filterCombo.addNewTemporaryFilter(filter,filterAppliedHook);
	}

	/**
	 * Order is first filter, second filter, then the days-ago filter; for example, with
	 * showDaysAgo false the array has two elements and no date limit is applied.
	 */
	public SqlSelectQueryFilter[] getCurrentFilters() {
		if (showDaysAgo) {
			return new SqlSelectQueryFilter[]{filterCombo.getCurrentFilter(),filterCombo2.getCurrentFilter(),
					getDaysAgoWhereFilter(content.getTableName())};
		} else {
			return new SqlSelectQueryFilter[]{filterCombo.getCurrentFilter(),filterCombo2.getCurrentFilter()};
		}
	}
	
	/**
	 * With showDaysAgo true and "30" selected, the filter is built from the table name and the
	 * text "30"; otherwise null is returned.
	 */
	public SqlSelectQueryFilter getDaysAgoWhereFilter(String tableName) {
		if (showDaysAgo) {
			return Util.getDaysAgoWhereFilter(tableName,daysAgoCombo.getText());
		}
		return null;
	}


	public void setVisible(boolean isVisible) {
		filterCombo.setVisible(isVisible);
		viewCombo.setVisible(isVisible);
		filterCombo2.setVisible(isVisible);
		// The days selector is shown only when the bar is visible and showDaysAgo is on; every
		// other case hides it.
		if (showDaysAgo && isVisible) {
			lastNdaysComp.setVisible(true);
		} else lastNdaysComp.setVisible(false);
	}

	public void updateViewWithHiddenColumns(ArrayList<Integer> hiddenColumns) {
		viewCombo.updateCurrentView(hiddenColumns);
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Replaces only the stored reference; widgets already made stay in the old parent.
	 */
	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public ViewCombo getViewCombo() {
		return viewCombo;
	}

	public boolean isMainView() {
		return viewCombo.isMainView();
	}

	public void createView() {
		viewCombo.createViewSelected();
	}

	public void refresh() {
		filterCombo.refresh();
		filterCombo2.refresh();
	}

	public void setShowDaysAgo(boolean showDaysAgo) {
		this.showDaysAgo = showDaysAgo;
		// Shows the days selector even if the rest of the bar is currently hidden.
		lastNdaysComp.setVisible(showDaysAgo);
	}

	
}
