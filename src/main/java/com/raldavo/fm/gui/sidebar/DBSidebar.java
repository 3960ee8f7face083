/*
 * Builds the "Database" sidebar section inside the given composite and registers five buttons,
 * each with a required security level and a click handler. Four of the handlers first switch the
 * main window to the splash page and then open a modal dialog. The DBG button only switches the
 * data page. Every button must be registered before CreateContents runs, because that call builds
 * widgets only for descriptors already present.
 */
package com.raldavo.fm.gui.sidebar;

import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.model.SecurityModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DBSidebar extends Sidebar {
	public DBSidebar(final MainWin win, Composite composite) {
		super();
		// Assigns the inherited field that every delegating method in Sidebar uses, so this must
		// happen before any of them is called.
		sidebarSection2 = new SidebarSection2(composite, SWT.NONE);
		sidebarSection2.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		sidebarSection2.setSectionTitle(dialogMessageResource.getMessage("Database"));
		
		addSidebarButton(win, sidebarSection2, dialogMessageResource.getMessage("Export"), "logs.bmp",
				SecurityModel.NOAUTH_LEVEL, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				win.setDataPage(MainWin.DATA_PAGE_SPLASH);
				win.showExportDatabaseModal();
			}
		});
		
		addSidebarButton(win, sidebarSection2, dialogMessageResource.getMessage("SelectArchive"), "selectdb.bmp", 
				SecurityModel.ADMIN_LEVEL, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				win.setDataPage(MainWin.DATA_PAGE_SPLASH);
				win.showSelectDatabaseModal();
			}
		});
		
		addSidebarButton(win, sidebarSection2, dialogMessageResource.getMessage("Merge"), "merge.bmp",
				SecurityModel.ADMIN_LEVEL, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				win.setDataPage(MainWin.DATA_PAGE_SPLASH);
				win.showMergeDatabaseModal();
			}
		});
		
		// The label is a literal rather than a localized message. The int overload makes the click
		// switch straight to the debug view with no modal.
		addSidebarButton(win, sidebarSection2, "DBG", "selectdb.bmp",
				SecurityModel.DEVELOPER_LEVEL, MainWin.DATA_PAGE_DB_DBG_VIEW);
		
		addSidebarButton(win, sidebarSection2, dialogMessageResource.getMessage("DatabaseSettings"), "settings.bmp",
				SecurityModel.ADMIN_LEVEL, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				win.setDataPage(MainWin.DATA_PAGE_SPLASH);
				win.showDatabaseSettingsModal();
			}		
		});
		
		// Must stay last. It builds the widgets from the descriptors added above and applies the
		// initial security level, so any button added after this call would get no widget.
		sidebarSection2.CreateContents(composite, SWT.NONE);
	}	
}
