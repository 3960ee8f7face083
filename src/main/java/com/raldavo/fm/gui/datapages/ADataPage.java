/*
 * Abstract SWT composite that every data page extends, so a host can treat pages alike: each page
 * gives its title, clears and refreshes its content, adjusts a menu's enabled items, and stores
 * and reloads its own options. The shared menu labels and status templates are looked up from the
 * dialog message resource once, when the class loads, and are then shared by all subclasses.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public abstract class ADataPage extends org.eclipse.swt.widgets.Composite {
	
	final static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	final static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * These constants are static final, so a message change after class loading is not seen by any
	 * page.
	 */
	final static String T_MENU_HIDE_COLUMNS =dialogMessageResource.getMessage("T_MENU_HIDE_COLUMNS");
	final static String T_MENU_HIDE_CURRENT_COLUMN =dialogMessageResource.getMessage("T_MENU_HIDE_CURRENT_COLUMN");
	final static String T_MENU_INCREASE_TEXT_SIZE =dialogMessageResource.getMessage("T_MENU_INCREASE_TEXT_SIZE");
	final static String T_MENU_DECREASE_TEXT_SIZE =dialogMessageResource.getMessage("T_MENU_DECREASE_TEXT_SIZE");
	final static String T_MENU_CREATE_VIEW =dialogMessageResource.getMessage("T_MENU_CREATE_VIEW");
	final static String T_MENU_DEFAULT_TEXT_SIZE =dialogMessageResource.getMessage("T_MENU_DEFAULT_TEXT_SIZE");
	final static String statusTpl = dialogMessageResource.getMessage("statusTpl");
	final static String statusFltTpl = dialogMessageResource.getMessage("statusFltTpl");
	
	public ADataPage(Composite parent, int style) {
		super(parent, style);
	}
	
	public abstract String getTitle();
	public abstract void removeContent();
	public abstract void updateData();
	public abstract void setMenuEnabled(Menu menuTop); // change enabled menu options
	
	public abstract void storePageOptions();
	public abstract void loadPageOptions();

}
