/*
 * Builds the devices section of the sidebar the same way as the administration section: a titled
 * SidebarSection2 with six buttons, each given a localized label, an image file and a
 * SecurityModel level. The three NOAUTH_LEVEL buttons (import, logs and results, reports) name a
 * MainWin data page directly. The three ADMIN_LEVEL configuration buttons carry listeners that
 * call MainWin methods to show their modals.
 */
package com.raldavo.fm.gui.sidebar;

import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.model.SecurityModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class UserSidebar extends Sidebar{
    
    public UserSidebar(final MainWin win,final Composite composite) {

        /*
         * Devices
         */    
        sidebarSection2 = new SidebarSection2(composite,SWT.NONE);
        // Same layout data as the administration section: full width, natural height, anchored at
        // the top of the cell.
        GridData gridData=new GridData (SWT.FILL, SWT.BEGINNING, true, false);
        sidebarSection2.setLayoutData(gridData);
        sidebarSection2.setSectionTitle(dialogMessageResource.getMessage("Devices"));
        
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("Import"),
                        "import.bmp",SecurityModel.NOAUTH_LEVEL, MainWin.DATA_PAGE_DOCK_LOGS_IMPORT);
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("LogsResults"),
                        "logs.bmp",SecurityModel.NOAUTH_LEVEL, MainWin.DATA_PAGE_MC_LOGS_VIEW);
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("Reports"),
                        "reports.bmp",SecurityModel.NOAUTH_LEVEL, MainWin.DATA_PAGE_REPORTS);

        // Each configuration listener first sets the splash data page, as the admin dialogs do, then opens
        // its modal through MainWin.
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("ConfigureDevices"),
                        "button_image_config_devices_via_microdock.jpg",SecurityModel.ADMIN_LEVEL, new SelectionAdapter() {
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                win.showConfigureDevicesModal();
                            }
                        });
        
        // Differs from the button above only in its label, its image and the MainWin method its
        // listener calls.
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("ConfigureIntellidoXDevices"),
                        "button_image_config_devices_via_intellidox.jpg",SecurityModel.ADMIN_LEVEL, new SelectionAdapter() { 
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                win.showIntellidoXConfigureDevicesModal();
                                }
                            }
                        );
        
        addSidebarButton(win, sidebarSection2,dialogMessageResource.getMessage("ConfigureDevice"),
                        "gamc.bmp",SecurityModel.ADMIN_LEVEL, new SelectionAdapter() { 
                            public void widgetSelected(SelectionEvent e) {
                                win.setDataPage(MainWin.DATA_PAGE_SPLASH);
                                win.showConnectedDeviceModal();
                        	}
                        });
        
        // Called last, after all six buttons have been added to the section.
        sidebarSection2.CreateContents(composite,SWT.NONE);
    }
}
