/*
 * Base class for sidebars. A subclass creates the SidebarSection2 and registers buttons through
 * the two addSidebarButton overloads, which load the image relative to SidebarSection2 and store a
 * descriptor. The public methods delegate collapse state and security changes to that section, so
 * they need the field assigned first.
 */
package com.raldavo.fm.gui.sidebar;

import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class Sidebar {	
	
	protected SidebarSection2 sidebarSection2;
	/**
	 * Static, so every sidebar shares one message resource, loaded when the class is initialized.
	 */
	protected static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Wraps pageView in an adapter whose click only calls setDataPage, for buttons that just
	 * switch views.
	 */
	protected void addSidebarButton(final MainWin win, SidebarSection2 sidebarSection, String btnText, String imageResource, 
			final Integer securityLevel, final int pageView) {
		
		sidebarSection.addBtnDescriptor(
				btnText, 
				SWTResourceManager.getImage(SidebarSection2.class, imageResource), 
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						win.setDataPage(pageView);
					}					
				}, securityLevel);
	}
	
	protected void addSidebarButton(final MainWin win, SidebarSection2 sidebarSection, String btnText, String imageResource, 
			final Integer securityLevel, SelectionAdapter adptr) {
		
		sidebarSection.addBtnDescriptor(
				btnText, 
				SWTResourceManager.getImage(SidebarSection2.class, imageResource), 
				adptr, securityLevel);
	}
	
	public void addCollapsedHandler(SelectionAdapter adapter) {
		sidebarSection2.addCollapsedListener(adapter);
	}
	
	public boolean isCollapsed() {
		return sidebarSection2.isCollapsed();
	}
	
	public void setCollapsed(boolean collapsed) {
		sidebarSection2.setCollapsedState(collapsed);
	}
	
	public void toggleCollapsed() {
		sidebarSection2.toggleSectionCollapsed();
	}
	
	/**
	 * Any button registered with a level greater than newSecLevel is shrunk to zero height. The
	 * rest get their normal height back.
	 */
	public void securityLevelChangeListener(Integer newSecLevel) {		
		sidebarSection2.securityLevelChanged(newSecLevel);		
	}
}
