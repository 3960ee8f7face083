/*
 * Builds the administration section of the sidebar: a titled SidebarSection2 holding six buttons,
 * each given a localized label, an image file and a SecurityModel level. Three buttons only name a
 * MainWin data page. The login, password-change and settings buttons carry listeners that first
 * switch the main window to the splash page and then open a modal dialog over the composite's
 * shell. A successful login also toggles the collapsed state of the user sidebar held by MainWin.
 */
package com.raldavo.fm.gui.sidebar;

import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.sidebar.dialogs.PasswordChangeDialog;
import com.raldavo.fm.gui.sidebar.dialogs.PasswordRequestDialog;
import com.raldavo.fm.gui.sidebar.dialogs.SettingsSelectionDialog;
import com.raldavo.fm.model.SecurityModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class AdminSidebar extends Sidebar{
    
	public AdminSidebar(final MainWin win,final Composite composite) {
        
        /*
         * Administration
         */
        sidebarSection2 = new SidebarSection2(composite,SWT.NONE);
        // Fills the available width and grabs extra horizontal space, but keeps its natural height
        // at the top of the cell.
        GridData gridData=new GridData (SWT.FILL, SWT.BEGINNING, true, false);
        sidebarSection2.setLayoutData(gridData);
        sidebarSection2.setSectionTitle(dialogMessageResource.getMessage("Administration"));

        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("LoginLogout"),
                        "admin.bmp",SecurityModel.NOAUTH_LEVEL,new SelectionAdapter() {
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                // The cast and unboxing need the dialog's open() to return a
                                // non-null Boolean.
                                boolean success =  (Boolean) new PasswordRequestDialog( win,composite.getShell()).open();
                                if (success) {
                                    // The user sidebar's collapsed state is toggled only when the
                                    // dialog reports true.
                                    win.userSidebar.toggleCollapsed();
                                }
                            }
                        });              
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("PasswordChange"),
                        "changePassword.bmp",SecurityModel.ADMIN_LEVEL, new SelectionAdapter() { 
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                new PasswordChangeDialog(composite.getShell()).open();
                            }
                        });
        // These three buttons take a data page constant instead of a listener, so this class adds
        // no splash switch or dialog for them.
        addSidebarButton(win, sidebarSection2, dialogMessageResource.getMessage("DeviceUsers"),
                        "people.bmp",SecurityModel.ADMIN_LEVEL, MainWin.DATA_PAGE_DEVICE_USERS);
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("MicroDocks"),
                        "button_image_microdock.jpg",SecurityModel.ADMIN_LEVEL, MainWin.DATA_PAGE_MANAGE_MICRODOCKS);
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("IntelliDoXs"),
                        "button_image_intellidox.jpg",SecurityModel.ADMIN_LEVEL, MainWin.DATA_PAGE_MANAGE_NGDOCKS);
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("Settings"),
                        "settings.bmp",SecurityModel.ADMIN_LEVEL, new SelectionAdapter() { 
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                new SettingsSelectionDialog(composite.getShell(),SWT.NONE,win).open();
                            }
                        });
        
		// Runs after every addSidebarButton call, once the section holds its title and all six
		// buttons.
		sidebarSection2.CreateContents(composite,SWT.NONE);	
    }
}
