package com.raldavo.fm.gui.sidebar;

import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.model.SecurityModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Button descriptors are collected first into parallel lists; widgets exist only after
 * CreateContents. The lists are matched by index, so they must always grow together.
 */
public class SidebarSection2 extends Composite {
	
	private Composite btnAreaComposite;
	private boolean collapsed = false;
	
	/**
	 * Reference to this section, set when the contents are created
	 */
	private SidebarSection2 thisSidebarSection;
	
	/**
	 * Handlers are called with a null event, so they must not read it.
	 */
	private List<SelectionAdapter> collapsedHandlers = new ArrayList<SelectionAdapter>();
	
	private String sectionTitle = "";
	
	private ArrayList<String> btnLabels = new ArrayList<String>();
	private ArrayList<Image> btnImages = new ArrayList<Image>();
	private ArrayList<SelectionAdapter> btnHandlers = new ArrayList<SelectionAdapter>();
	private ArrayList<Integer> btnSecurityLevels = new ArrayList<Integer>();
	/**
	 * This list and the next are filled only in CreateContents, while securityLevelChanged indexes
	 * them by button. That method must not run before CreateContents if any button is registered.
	 */
	private ArrayList<GridData> btnLayoutDataItems = new ArrayList<GridData>();
	private ArrayList<GridData> btnLabelLayoutDataItems = new ArrayList<GridData>();
	
	private ExpandableComposite sectionExpandableComposite;

	public SidebarSection2(Composite parent, int style) {
		super(parent, style);
	}

	public SidebarSection2(Composite parent, int style, final MainWin appwin) {
		super(parent, style);
	}

	public void addCollapsedListener(SelectionAdapter adapter) {
		collapsedHandlers.add(adapter);
	}
	
	/**
	 * Appends one entry to each of the four lists, keeping them index-aligned. A null security
	 * level fails later when it is compared.
	 */
	public void addBtnDescriptor(String btnText, Image btnImage, SelectionAdapter btnAdaptor, Integer btnSecurityLevel) {
		btnLabels.add(btnText);
		btnImages.add(btnImage);
		btnHandlers.add(btnAdaptor);
		btnSecurityLevels.add(btnSecurityLevel);
	}
	
	
	/**
	 * Call once, after all addBtnDescriptor calls.
	 */
	public void CreateContents(Composite parent, int style) {		
		setLayout(new FillLayout(SWT.VERTICAL));
		
		FormToolkit toolkit = new FormToolkit(getShell().getDisplay());
		toolkit.adapt(this);
		toolkit.paintBordersFor(this);
		
		// Captured so the expansion listener can lay out the outer container after a twistie
		// click.
		final Composite parentPointer = parent;
		
		sectionExpandableComposite = toolkit.createExpandableComposite(this,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED | ExpandableComposite.COMPACT
						| ExpandableComposite.FOCUS_TITLE | ExpandableComposite.TWISTIE);
		sectionExpandableComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		sectionExpandableComposite.marginHeight = 2;
		
		// keep the collapsed state in sync and lay out the parent again
		sectionExpandableComposite.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// Keeps the collapsed flag matching a user click on the twistie. It also notifies
				// the collapsed handlers.
				toggleSectionCollapsed();
				parentPointer.layout();
				parentPointer.redraw();				
			}
		});
		
		sectionExpandableComposite.setText(sectionTitle);			
		toolkit.paintBordersFor(sectionExpandableComposite);
		toolkit.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		//------------------ Section Container ---------------------------//
		// SWT.CENTER is the same bit as SWT.EMBEDDED, which GTK draws as an empty black socket.
		btnAreaComposite = toolkit.createComposite(sectionExpandableComposite, SWT.BORDER);
		btnAreaComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		btnAreaComposite.setRedraw(true);		
		
		// no vertical spacing between the buttons and their titles
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		btnAreaComposite.setLayout(gridLayout);
		
		sectionExpandableComposite.setClient(btnAreaComposite);
		toolkit.adapt(btnAreaComposite);
		
		// toggleSectionCollapsed uses this field, so collapsing must wait until this method has
		// run.
		thisSidebarSection = this;
		
		// NOTE: TWO CONTAINING ROWS ARE ADDED FOR TWO COMPONENTS PER BUTTON
		GridData btnLayoutData;
		GridData btnLayoutLabelData;
		
		// Each descriptor adds two cells, a button and then its label. With GridLayout's default
		// of one column, they stack vertically.
		for(int i = 0; i < btnLabels.size(); i++) {
			Button button = new Button(btnAreaComposite, SWT.NONE);
			
			btnLayoutData = new GridData(GridData.CENTER, GridData.CENTER, true, false);
			btnLayoutDataItems.add(btnLayoutData);
			
			// Only the first button gets a 15 px top indent, to separate it from the title bar.
			if(i == 0) btnLayoutData.verticalIndent = 15;
			
			button.setLayoutData(btnLayoutData);
			
			Label btnLabel = new Label(btnAreaComposite, SWT.CENTER);	

			btnLayoutLabelData = new GridData(GridData.CENTER, GridData.BEGINNING, true, false);
			btnLabelLayoutDataItems.add(btnLayoutLabelData);
			
			btnLabel.setLayoutData(btnLayoutLabelData);
			btnLabel.setText(btnLabels.get(i));
			
			// A null image is allowed; the button is then left without one.
			if(btnImages.get(i) != null) {
				button.setImage(btnImages.get(i));
			}
			
			button.addSelectionListener(btnHandlers.get(i));
		}	
		
		// When the configuration setting is 1, all buttons up to DEVELOPER_LEVEL start visible.
		// Otherwise visibility starts at DEFAULT_LEVEL.
		if(SecurityModel.getSystemConfigSetting() != 1)
			securityLevelChanged(SecurityModel.DEFAULT_LEVEL);
		else
			securityLevelChanged(SecurityModel.DEVELOPER_LEVEL); // update every button
	}
	
	public boolean isCollapsed() {
		return collapsed;
	}
	
	public void setCollapsedState(boolean collapsed) {
		// only toggle if the requested state differs from the current one
		if(this.collapsed != collapsed) {
			toggleSectionCollapsed();
		}
	}
	
	public void toggleSectionCollapsed() {
		// size section and redraw rectangle
		if(collapsed) {
			sectionExpandableComposite.setExpanded(true);
			collapsed = false;
		} else {
			sectionExpandableComposite.setExpanded(false);
			collapsed = true;
		}
		
		// lay out and redraw this section again
		this.layout();
		this.redraw();
		
		thisSidebarSection.layout();
		thisSidebarSection.redraw();
		
		// notify handlers of change
		for(SelectionAdapter collapsedHandler : collapsedHandlers) {
			if(collapsedHandler != null)
				collapsedHandler.widgetSelected(null);
		}	
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	public void setSectionTitle(String title) {
		sectionTitle = title;
	}
	
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void securityLevelChanged(Integer newSecLevel) {		
		Logger.getRootLogger().debug("sec changed: " + newSecLevel.toString());
		
		for(int i = 0; i < btnSecurityLevels.size(); i++) {
			// A button requiring a higher level than the current one gets zero height on both rows
			// instead of being disposed.
			if(btnSecurityLevels.get(i) > newSecLevel) {				
				// this sets the button label down to the height of zero (whole row)
				btnLabelLayoutDataItems.get(i).heightHint = 0;
				
				// sets the button's height down to zero
				btnLayoutDataItems.get(i).heightHint = 0;
			} else {
				// resets the button and label heights
				btnLabelLayoutDataItems.get(i).heightHint = 35;
				// Restores the button's preferred height. The label keeps a fixed 35 px row.
				btnLayoutDataItems.get(i).heightHint = SWT.DEFAULT;
			}
		}
		
		// Height hints take effect only on the next layout, so the parent is packed here, but only
		// while the section is expanded.
		if(!isCollapsed())
			this.getParent().pack();
	}
}
