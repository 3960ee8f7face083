/*
 * Builds the sensor configuration tab in a profile folder: a group holding a nested tab folder
 * with H2S, CO, SO2 and O2 tabs, each created by the factory. The nested folder's selection
 * listener reads the static IXUIFlag.hasError flag to snap back to the last accepted tab.
 * setAlarms loads the Profile1 and Profile2 sections of a default file and pushes the merged
 * values into the factory's registered controls. Most NameValuePairModel methods here do nothing,
 * getValue returns null and isChanged returns false.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.sidebar.dialogs.IXUIFlag;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Composite contains the sensor configuration gas tabs
 *
 */
public class Connex1IntellidoXProfileTabWidget implements NameValuePairModel {

	// Data members
	Logger log = Logger.getLogger("Connex1IntellidoXProfileTabWidget");
	
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	private CTabItem profile1Tab;

	private FMGUIFactory factory;

	/**
	 * Maps gas names ("H2S", "CO", "SO2", "O2") to their tabs.
	 */
	private Map<String, CTabItem> gasTabMap;

	private CTabFolder sensorFolder;
	
	/**
	 * Tab to return to when a switch is vetoed. It starts as the H2S tab and is updated on every
	 * accepted switch.
	 */
	private CTabItem lastTabItemSelection;

	/**
	 * @param factory - GUI factory
	 * @param profileFolder - tab folder that holds the profile tab
	 */
	public Connex1IntellidoXProfileTabWidget(FMGUIFactory factory, CTabFolder profileFolder) {
		
		this.factory = factory;
		profile1Tab = new CTabItem(profileFolder, SWT.NULL);
		profile1Tab.setText(guiMsgResource.getMessage("sensor_config_group"));

		Composite profile1Comp = new Composite(profileFolder, SWT.NULL);  // holds the gas tab group
		
		profile1Tab.setControl(profile1Comp);
		profile1Comp.setLayout(new GridLayout());
		profile1Comp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
		
		Composite profileComposite = new Composite(profile1Comp, SWT.NULL); 
		
		GridLayout setttingsLayout = new GridLayout();
		profileComposite.setLayout(setttingsLayout);
		
		
		Group sensorGasTabGroup = new Group(profile1Comp, SWT.NULL);
		sensorGasTabGroup.setLayout(new GridLayout());
		
		GridData gasTabGroupData = new GridData();
		gasTabGroupData.verticalAlignment = GridData.BEGINNING;
		gasTabGroupData.grabExcessHorizontalSpace = true;
		gasTabGroupData.horizontalAlignment = GridData.FILL;
		sensorGasTabGroup.setLayoutData(gasTabGroupData);
		
		// tab folder to house all the sensor config tabs
		sensorFolder = new CTabFolder(sensorGasTabGroup, SWT.NULL);
		sensorFolder.setSimple(false);
		sensorFolder.setLayout(new GridLayout());
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		sensorFolder.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event1)
			{
				// When another control has flagged an error, the folder is forced back to the
				// previous tab. The flag is cleared after every selection event, so one error
				// blocks exactly one switch.
				if (IXUIFlag.hasError == true)
				{
					sensorFolder.setSelection(lastTabItemSelection);
				}
				else
				{
					lastTabItemSelection = (CTabItem) event1.item;
				}
				IXUIFlag.hasError = false;
			}
		});
		
		GridData tabFolderData = new GridData();
		// Preferred size of 700 by 500 pixels; the fill and grab settings below let the folder
		// grow beyond it.
		tabFolderData.widthHint = 700;
		tabFolderData.heightHint = 500;
		tabFolderData.grabExcessHorizontalSpace = true;
		tabFolderData.horizontalAlignment = GridData.FILL;
		tabFolderData.grabExcessVerticalSpace = true;
		tabFolderData.verticalAlignment = GridData.FILL;
		sensorFolder.setLayoutData(tabFolderData);
		
		// create a tab for each gas of the default configuration
		 CTabItem h2s_tab = factory.createConnex1DockGasTab("H2S", sensorFolder, false);
		 CTabItem co_tab = factory.createConnex1DockGasTab("CO", sensorFolder, false);
		 CTabItem so2_tab = factory.createConnex1DockGasTab("SO2", sensorFolder, false);
		 CTabItem o2_tab = factory.createConnex1DockGasTab("O2", sensorFolder, false);
		 
		 lastTabItemSelection = h2s_tab;
		 
		 gasTabMap = new HashMap<String, CTabItem>();
		 gasTabMap.put("H2S", h2s_tab);
		 gasTabMap.put("CO", co_tab);
		 gasTabMap.put("SO2", so2_tab);
		 gasTabMap.put("O2", o2_tab);
		 // Selects the first tab in the folder, matching the H2S tab stored as
		 // lastTabItemSelection above.
		 sensorFolder.setSelection(0);
		
		sensorFolder.pack();
		sensorFolder.layout();
		profile1Comp.layout();
		sensorGasTabGroup.layout();

		applySpecialSettings();
		
	}

	/**
	 * Applies any special settings for the gas sensor configuration profiles.
	 */
	private void applySpecialSettings() {

	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.NameValuePairModel#getValue()
	 */
	public Map<String, String> getValue() {
		return null;
	}

	/**
	 * @param defaultFile  the full file name of the default configuration
	 */
	public void setAlarms(String defaultFile)  {

		// putAll lets Profile2 values replace Profile1 values when a key appears in both.
		Map<String, String> values1 = Util.readNVFile(defaultFile, "Profile1");
		Map<String, String> values2 = Util.readNVFile(defaultFile, "Profile2");

		values1.putAll(values2);

		Map<String,NameValuePairModel> controlsMap = factory.getControlsMap();
		
		Set<String> keys = values1.keySet();

		// Each control whose id appears among the file keys receives the whole merged map, not
		// just its own entry. A failure in one control is logged and the loop moves on.
		for (String key : keys)
		{
			if (controlsMap.keySet().contains(key))
			{
				try {
					controlsMap.get(key).setValue(values1);
				} catch (Exception e) {
					log.error("Error: ", e);
				}
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.NameValuePairModel#setValue(java.util.Map)
	 */
	public void setValue(Map<String, String> value) {
	}

	public void setEnable(boolean enable, String enablerConfigId) {
	}

	/**
	 * Removes the last " (default)" marker and everything after it from the trimmed title, e.g.
	 * "Sensor Config (default)" becomes "Sensor Config". A title without the marker is left
	 * unchanged.
	 */
	public void uncheckDefault() {
		String title = profile1Tab.getText().trim();
		int index = title.lastIndexOf(" (default)");
		if (index >= 0) {
			profile1Tab.setText(title.substring(0, index));
		}
	}

	/**
	 * @return boolean - always false
	 */
	public boolean isChanged() {
		return false;
	}


}
