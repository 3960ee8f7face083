/*
 * Builds the sensor-configuration tab of a profile folder, containing a nested folder with one
 * sub-tab per gas. The sub-tabs are created through the factory for H2S, CO, SO2 and O2 and kept
 * in gasTabMap by gas name. A selection listener holds the user on the current gas tab while
 * IXUIFlag.hasError is set. setValue marks and selects the gas named in the incoming map.
 * setAlarms loads two sections of a name-value file and pushes the merged values into every
 * matching control the factory knows.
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

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Sensor configuration tab of a Connex1 profile, holding one sub-tab per gas.
 */
public class Connex1ProfileTabWidget implements NameValuePairModel {
	Logger log = Logger.getLogger("Connex1ProfileTabWidget");
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();
	private CTabItem profile1Tab;
	private FMGUIFactory factory;
	/**
	 * Maps each gas key to its sub-tab; setValue uses it to reset fonts and to find the tab to
	 * highlight.
	 */
	private Map<String, CTabItem> gasTabMap;
	private CTabFolder sensorFolder;
	/**
	 * Set to the first tab in the constructor, since the programmatic setSelection(0) below does
	 * not fire a selection event.
	 */
	private CTabItem lastTabItemSelection;
	/**
	 * Created on the first highlight in setValue and disposed with sensorFolder; null until then.
	 */
	private Font boldTabFont;
 

	/**
	 * Constructs a new sensor configuration tab.
	 * 
	 * @param factory
	 *            FMGUIFactory object to help create control.
	 * @param profileFolder
	 *            the tab folder in which this tab item is created and inserted
	 *            in.
	 */
	public Connex1ProfileTabWidget(final FMGUIFactory factory,
			CTabFolder profileFolder) {
		this.factory = factory;
		 
		profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText(guiMsgResource.getMessage("sensor_config_group"));
		Composite profile1Comp = new Composite(profileFolder, SWT.NONE);
		profile1Tab.setControl(profile1Comp);
		profile1Comp.setLayout(new GridLayout());
		profile1Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
 

		Composite measurementRangeComposite = new Composite(profile1Comp, SWT.NONE);
		GridLayout measurementRangeCompositeLayout = new GridLayout();
 		measurementRangeComposite.setLayout(measurementRangeCompositeLayout);

		Group sensorConfigurationMasterGroup = new Group(profile1Comp, SWT.NONE);
		sensorConfigurationMasterGroup.setLayout(new GridLayout());
		GridData measurementRangeMasterData = new GridData();
		measurementRangeMasterData.verticalAlignment = GridData.BEGINNING;
		measurementRangeMasterData.grabExcessHorizontalSpace = true;
		measurementRangeMasterData.horizontalAlignment = GridData.FILL;

		sensorConfigurationMasterGroup.setLayoutData(measurementRangeMasterData);
		

		sensorFolder = new CTabFolder(sensorConfigurationMasterGroup, SWT.NONE);
		sensorFolder.setSimple(false);
		sensorFolder.setLayout(new GridLayout());
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		// Selecting another tab while an error is flagged snaps back to the last accepted tab. The
		// flag is cleared either way, so each flagged error blocks only one tab change.
		sensorFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// keep the previous tab while the current one has an input error
				if (IXUIFlag.hasError) {
					sensorFolder.setSelection(lastTabItemSelection);
				} else {
					lastTabItemSelection = (CTabItem) e.item;
				}
				IXUIFlag.hasError = false;
			}
		});
		GridData sensorFolderData = new GridData();
		sensorFolderData.widthHint = 700;
		sensorFolderData.heightHint = 500;
		sensorFolderData.grabExcessHorizontalSpace = true;
		sensorFolderData.horizontalAlignment = GridData.FILL;
		sensorFolderData.grabExcessVerticalSpace = true;
		sensorFolderData.verticalAlignment = GridData.FILL;
		sensorFolder.setLayoutData(sensorFolderData);
 
		// The gas names passed here are the same keys used in gasTabMap below.
		CTabItem h2sTabItem = factory.createConnex1GasTab("H2S", sensorFolder, false);
		CTabItem coTabItem = factory.createConnex1GasTab("CO", sensorFolder, false);
		CTabItem so2TabItem = factory.createConnex1GasTab("SO2", sensorFolder, false);
	 	CTabItem o2TabItem = factory.createConnex1GasTab("O2", sensorFolder, false);
		gasTabMap = new HashMap<String, CTabItem>();
		gasTabMap.put("H2S", h2sTabItem);
		gasTabMap.put("CO", coTabItem);
		gasTabMap.put("SO2", so2TabItem);
		gasTabMap.put("O2", o2TabItem);
		sensorFolder.setSelection(0);
		lastTabItemSelection = h2sTabItem;
		sensorFolder.pack();
		sensorFolder.layout();
		
		profile1Comp.layout();
		sensorConfigurationMasterGroup.layout();
		applySpecialSettings();
	}

	private void applySpecialSettings() {
	}

	@Override
	public Map<String, String> getValue() {
		return null;
	}

	public void setAlarms(String profile1) {

		// Profile2 is merged over Profile1, so a key present in both takes the Profile2 value; for
		// example, Alarm1=10 in Profile1 and Alarm1=12 in Profile2 leave 12.
		Map<String, String> map1 = Util.readNVFile(profile1, "Profile1");
		Map<String, String> map2 = Util.readNVFile(profile1, "Profile2");

		map1.putAll(map2);

		Map<String, NameValuePairModel> controlsMap = factory.getControlsMap();
		// Each key that names a factory control triggers that control's setValue with the whole
		// merged map, not just its own entry; keys with no control are skipped.
		for (String key : map1.keySet()) {
			if (controlsMap.keySet().contains(key) == false) {
				continue;
			}
			try {
				controlsMap.get(key).setValue(map1);
			} catch (Exception e) {
				// A failure in one control is logged and the loop goes on with the remaining keys.
				log.error("Error: ", e);
			}
		}
	}

	@Override
	public void setValue(Map<String, String> param) {
		String selectGasTabName = param.get("GasName");
		// Every tab's font is reset to the default first, so at most one tab stays bold.
		for (String gasName : gasTabMap.keySet()) {
			gasTabMap.get(gasName).setFont(null);
		}
		// Maps carrying a FromDock key only clear the highlight. Otherwise GasName is looked up in
		// gasTabMap, so it is expected to be one of the four gas keys.
		if (selectGasTabName != null && param.containsKey("FromDock") == false) {
			CTabItem tab = gasTabMap.get(selectGasTabName);
			if (boldTabFont == null) {
				boldTabFont = new Font(tab.getDisplay(), "Arial", 9, SWT.BOLD);
				sensorFolder.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						boldTabFont.dispose();
					}
				});
			}
			tab.setFont(boldTabFont);
			sensorFolder.setSelection(tab);
		}
	}

	public void uncheckDefault() {
		// Drops " (default)" and anything after it from the trimmed tab text, so "Sensors
		// (default)" becomes "Sensors"; text without the suffix is left unchanged.
		String name = profile1Tab.getText().trim();
		int index = name.lastIndexOf(" (default)");
		if (index >= 0) {
			profile1Tab.setText(name.substring(0, index));
		}
	}

	public boolean isChanged() {
		return false;
	}
 

	@Override
	public void setEnable(boolean enable, String cfgId) {
	}

}
