/*
 * Builds the "Sensor and Profile Configuration" tab: a profile group with paired Profile 1 and
 * Profile 2 controls created through the factory under config ids, a right column holding the
 * sixth-channel selector and a hidden heat-index group, and a folder of per-gas tabs. Choosing a
 * sixth-channel type swaps the alarm-point panel through a StackLayout. setAlarms copies the
 * Profile1 and Profile2 sections of a defaults file into the controls the factory has registered,
 * and setValue rebuilds the gas tabs named in EnabledGases. The gas folder undoes a tab switch
 * while the shared IXUIFlag.hasError flag is set.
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
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ProfileTabWidget implements NameValuePairModel 
{
    /**
     * Used by setAlarms to record a control that fails to take its value.
     */
    Logger log = Logger.getLogger("ProfileTabWidget");
    private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
    
	private CTabItem profile1Tab;
	private FMGUIFactory factory;
	/**
	 * Gas code to its current tab; setValue replaces entries when it recreates tabs, so lookups
	 * always return the live tab.
	 */
	private Map<String, CTabItem> gasTabMap;
	private CTabFolder sensorFolder;
	/**
	 * Tab that the gas folder returns to when a switch is rejected; it starts at the H2S tab and
	 * is reset by setValue.
	 */
	private CTabItem lastTabItemSelection;
    /**
     * Kept as a field so the heat-index selection listener can read the dropdown.
     */
    private LabeledDropDownWidget heatIndexAlarmType;
    private Composite profile1Comp;
    private Composite composite;
    
	public ProfileTabWidget(FMGUIFactory factory, CTabFolder profileFolder) {
		this.factory =factory;
		profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText("Sensor and Profile Configuration");
			
		profile1Comp = new Composite(profileFolder, SWT.BORDER);
		profile1Tab.setControl(profile1Comp);
		profile1Comp.setLayout(new GridLayout());		
		profile1Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					
		
		// Two columns: the profile group on the left and rightComp on the right.
		composite = new Composite(profile1Comp, SWT.NONE);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 2;
		composite.setLayout(compositeLayout);
		GridData compositeData = new GridData();
		compositeData.grabExcessHorizontalSpace = true;
		compositeData.horizontalAlignment = SWT.FILL;
		composite.setLayoutData(compositeData);
		
		Group group = new Group(composite, SWT.NONE);
		group.setText("Profile Configuration");
		GridLayout groupLayout = new GridLayout();
		// Three columns: a caption cell followed by one cell each for Profile 1 and Profile 2.
		groupLayout.numColumns = 3;
		groupLayout.horizontalSpacing = 20;
		group.setLayout(groupLayout);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		
		// Profile Name
		// -----------------------------
		new Label(group, SWT.NONE);
		// The unlabelled Label just before fills the caption column, so the Profile 1 and Profile
		// 2 headings line up over the value columns.
		Label label = new Label(group, SWT.NONE);
		label.setText("Profile 1");
		// Each heading is also registered with the factory as its profile's name control, with the
		// UTF-16BE charset name passed alongside.
		factory.addProfileControl("Profile1_ProfileName", label, "UTF-16BE");
		label = new Label(group, SWT.NONE);
		label.setText("Profile 2");
		factory.addProfileControl("Profile2_ProfileName", label, "UTF-16BE");
		
		// Confidence Beep
		// -----------------------------
		factory.createLabeledCheckBox("Profile1_EnableConfidenceBeep", group, "EnableConfidenceBeep");
		// Only the Profile 1 call carries the caption, so each row is named once and the Profile 2
		// control follows it.
		factory.createLabeledCheckBox("Profile2_EnableConfidenceBeep", group, "");
		
		// Confidence Flash
		// -----------------------------
		factory.createLabeledCheckBox("Profile1_EnableConfidenceFlash", group, "EnableConfidenceFlash");
		factory.createLabeledCheckBox("Profile2_EnableConfidenceFlash", group, "");
		
		// Beep Per Key Press
		// -----------------------------
		factory.createLabeledCheckBox("Profile1_EnableBeepPerKeyPress", group, "EnableBeepPerKeyPress");
		factory.createLabeledCheckBox("Profile2_EnableBeepPerKeyPress", group, "");
		
		// Latching Alarm
		// -----------------------------
		factory.createLabeledCheckBox("Profile1_EnableLatchingAlarm", group, "EnableLatchingAlarm");
		factory.createLabeledCheckBox("Profile2_EnableLatchingAlarm", group, "");
		
		// GPS
		// -----------------------------
		factory.createLabeledCheckBox("Profile1_EnableGPS", group, "EnableGPS");
		factory.createLabeledCheckBox("Profile2_EnableGPS", group, "");
		
		// WiFi
        // -----------------------------
        factory.createLabeledCheckBox("Profile1_EnableWiFi", group, "EnableWiFi");
        factory.createLabeledCheckBox("Profile2_EnableWiFi", group, "");
        
		// Default Operation Mode
		// -------------------------
		factory.createLabeledDropDown("Profile1_DefaultOperationMode", group, "DefaultOperationMode", new String[] {"Standard","Safe","Stealth"});
		factory.createLabeledDropDown("Profile2_DefaultOperationMode", group, "", new String[] {"Standard","Safe","Stealth"});
		
		// Backlit Color Mode
		// -------------------------
		factory.createColoredLabeledDropDown("Profile1_BacklitColor", group, "BacklitColor", 
				new String[] {"White" , "Blue", "Cyan", "Green (Default)", "Magenta"},
				new int[] {1, 2, 3, 4, 5});
		// The five color names and five codes are passed as parallel arrays.
		factory.createColoredLabeledDropDown("Profile2_BacklitColor", group, "", 
				new String[] {"White" , "Blue", "Cyan", "Green (Default)", "Magenta"},
				new int[] {1, 2, 3, 4, 5});
		
		// right column of profile configuration section
		
		Composite rightComp = new Composite(composite, SWT.NONE);
		rightComp.setLayout(new GridLayout());
		rightComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		GridData rightCompData = new GridData();
		rightCompData.horizontalAlignment = SWT.FILL;
		rightComp.setLayoutData(rightCompData);
		
		// 6th Channel Configuration
		
		final Group channelGroup = new Group(rightComp, SWT.NONE);
		channelGroup.setText("6th Channel Configuration");
		channelGroup.setLayout(new GridLayout());
		channelGroup.setFont(FMGUIFactory.getIXHeadingFont(channelGroup));
		GridData channelGroupData = new GridData();
		channelGroup.setLayoutData(channelGroupData);
		
		// 6th Channel Configuration (Dropdown)
		
		Composite channelSelectionComp = new Composite(channelGroup, SWT.NONE);
		GridLayout channelLayout = new GridLayout();
        channelLayout.numColumns = 2;
        channelSelectionComp.setLayout(channelLayout);

        // The codes 0, 1 and 4 belong to the dropdown; the listener below switches on the
        // selection index (0, 1, 2), not on these codes.
        final LabeledDropDownWidget externalChannelSelection = factory.createLabeledDropDown(
				"ExternalChannel_ChannelSelection", channelSelectionComp, "ChannelSelection", 
			new String[] { 													
							"None",
						   "ToxicGas",									
						   "Pressure"}, 										
			new int[] {0, 1,  4});	
						
		// alarm point group		
		final Group alarmPointGroup = new Group(channelGroup, SWT.NONE);
		alarmPointGroup.setText("6th Channel Alarm Point");
		// StackLayout shows only its topControl; no top control is set here, so the panel stays
		// empty until a channel type is chosen.
		final StackLayout stackLayout = new StackLayout();
		alarmPointGroup.setLayout(stackLayout);
		
		// pressure channel
		final PressureWidget pressureWidget = new PressureWidget(factory, alarmPointGroup);
		
		// gas channel
		final Composite gasGroup = new Composite(alarmPointGroup, SWT.NONE);
		gasGroup.setLayout(new GridLayout());
		
		final Label label1 = new Label(gasGroup, SWT.NONE);
	    label1.setText("Please set the sensor settings for the corresponding " +
	    		"\nsensor. Otherwise the default setting will be used");
	    
        externalChannelSelection.addSelectionListener(new SelectionAdapter() 
        {
            
            @Override
            public void widgetSelected(SelectionEvent event) 
            {
                int selectionIndex = externalChannelSelection.getSelectionIndex();
                
                // Example: choosing Pressure gives index 2, which puts the pressure group on top
                // and resets both set points to 1100.0; None or any unmatched index clears the top
                // control so nothing shows.
                switch (selectionIndex) {
            	case 1:
            		stackLayout.topControl = gasGroup;	
            		break;
            	case 2: 
            		
            		stackLayout.topControl = pressureWidget.getGroup();
            		pressureWidget.refresh(factory);
            		break;
            	default :
            		stackLayout.topControl = null;
            	}
                
                
                // layout makes the StackLayout apply the new top control, and the pack calls
                // resize the panel and its group to the child now shown.
                alarmPointGroup.layout();
                alarmPointGroup.pack();
                
                channelGroup.pack();
            }
        });
	    
	    // Heat Index
        
	    Group heatIndexGroup = new Group(rightComp, SWT.NONE);
        GridLayout heatIndexLayout = new GridLayout();
        heatIndexLayout.numColumns = 2;
        heatIndexGroup.setLayout(heatIndexLayout);
        heatIndexGroup.setText("Background Heat Index");
        heatIndexGroup.setFont(FMGUIFactory.getIXHeadingFont(heatIndexGroup));
        
       
        // Heat-index set point in degrees Celsius, created with the values 27.0 and 60.0.
        final LabeledNumberTextBoxWidget heatIndexAlarm = factory.createLabeledTextBox("HeatIndexAlarmSetPoint", heatIndexGroup, 
                "HeatIndexAlarmSetPoint", "\u00B0C", 0, 27.0, 60.0);
        heatIndexAlarmType = factory.createLabeledAlarmTypeDropdown("HeatIndexAlarmType", heatIndexGroup, 
                "HeatIndexAlarmType");
        heatIndexAlarmType.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Compared by displayed text, so the set point is disabled only when the dropdown
                // shows exactly the localized "Disabled" message.
                boolean enabled = !heatIndexAlarmType.getSelectedText().equals(guiMsgResource.getMessage("Disabled"));
                heatIndexAlarm.setEnable(enabled);
            }
        });
        
        // The group and its controls are built but kept hidden.
        heatIndexGroup.setVisible(false);

		
		Group sensorConfigGroup = new Group(profile1Comp, SWT.NONE);
		sensorConfigGroup.setLayout(new GridLayout());
		GridData sensorConfigData = new GridData();
		sensorConfigData.verticalAlignment = SWT.BEGINNING;
		sensorConfigData.grabExcessHorizontalSpace = true;
		sensorConfigData.horizontalAlignment = SWT.FILL;
		
		sensorConfigGroup.setLayoutData(sensorConfigData);
		// Profile1 Instrument Tabs
		// -----------------------------		
		sensorFolder = new CTabFolder(sensorConfigGroup, SWT.NONE);
		sensorFolder.setSimple(false);
		sensorFolder.setLayout(new GridLayout());
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,
				FMConstants.colorPercentage, true);
		// While IXUIFlag.hasError is set, the switch is undone by reselecting the remembered tab;
		// otherwise the new tab becomes the remembered one. The flag is cleared either way, so one
		// error blocks one switch.
		sensorFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (IXUIFlag.hasError) {
					sensorFolder.setSelection(lastTabItemSelection);
				} else {
					lastTabItemSelection = (CTabItem)event.item;
				}
				IXUIFlag.hasError = false;
			}
		});
		GridData sensorFolderData = new GridData();
		// Preferred size of 1200 by 700; the fill and grab settings let the folder grow beyond it.
		sensorFolderData.widthHint = 1200;
		sensorFolderData.heightHint = 700;
		sensorFolderData.grabExcessHorizontalSpace = true;
		sensorFolderData.horizontalAlignment = SWT.FILL;
		sensorFolderData.grabExcessVerticalSpace = true;
		sensorFolderData.verticalAlignment = SWT.FILL;
		sensorFolder.setLayoutData(sensorFolderData);
		// Initial tabs are created with false; setValue recreates listed gases with true.
		CTabItem h2sItem = factory.createGasTab("H2S", sensorFolder, false);
		CTabItem coItem = factory.createGasTab("CO", sensorFolder, false);
		CTabItem so2Item = factory.createGasTab("SO2", sensorFolder, false);
		CTabItem ph3Item = factory.createGasTab("PH3", sensorFolder, false);
		CTabItem o2Item = factory.createGasTab("O2", sensorFolder, false);
		CTabItem lelItem = factory.createGasTab("LEL", sensorFolder, false);
		CTabItem irlelItem = factory.createGasTab("IRLEL", sensorFolder, false);
		CTabItem pidItem = factory.createGasTab("PID", sensorFolder, false);
		lastTabItemSelection = h2sItem;
		
		gasTabMap = new HashMap<String, CTabItem>();
		gasTabMap.put("H2S", h2sItem);
		gasTabMap.put("CO", coItem);
		gasTabMap.put("SO2", so2Item);
		gasTabMap.put("PH3", ph3Item);
		gasTabMap.put("O2", o2Item);
		gasTabMap.put("LEL", lelItem);
		gasTabMap.put("IRLEL", irlelItem);
		gasTabMap.put("PID", pidItem);		
		
		// Starts on the first tab, which is H2S, matching lastTabItemSelection.
		sensorFolder.setSelection(0);
		sensorFolder.pack();
		sensorFolder.layout();

		profile1Comp.layout();

		
		sensorConfigGroup.layout();
		
		applySpecialSettings();

	}
	
	private void applySpecialSettings()
    {
    }



    @Override
	public Map<String, String> getValue() {
		return null;
	}

	/**
	 * Profile2 entries override Profile1 entries with the same key. Each key that matches a
	 * registered control hands that control the whole merged map, from which it reads its own id;
	 * controls whose key is absent keep their values.
	 */
	public void setAlarms(String defaultFile) {
		Map<String, String> values = Util.readNVFile(defaultFile, "Profile1");
		values.putAll(Util.readNVFile(defaultFile, "Profile2"));
		Map<String, NameValuePairModel> controlsMap = factory.getControlsMap();
		for (String key : values.keySet()) {
			if (controlsMap.keySet().contains(key)) {
				// A failure in one control is logged and skipped, so the remaining controls are
				// still set.
				try {
					controlsMap.get(key).setValue(values);
				} catch (Exception e) {
					log.error("Error: ", e);
				} 
			}
		}

	}
	
	/**
	 * Goes through gasTabMap so the O2 tab is found even after setValue has recreated it.
	 */
	public void setO2GasTab() {
		CTabItem item = gasTabMap.get("O2");
		sensorFolder.setSelection(item);
	}
	
	@Override
	public void setValue(Map<String, String> value) {
		// Comma-separated gas codes such as "H2S,CO,O2"; with no EnabledGases entry the tabs are
		// left as they are and only the selection is reset.
		String gasesString = value.get("EnabledGases");
		if (gasesString != null) {
			String[] gases = gasesString.split(",");
			for (int i = 0; i < gases.length; i++) {			
				// Walks the list from last to first, e.g. "H2S,CO,O2" handles O2, then CO, then
				// H2S; each existing tab is disposed and a new one created and stored, while gases
				// not listed keep their original tabs.
				String gas = gases[gases.length - i - 1];
				CTabItem item = gasTabMap.get(gas);
				if (item != null ) {
					item.dispose();
				}
				CTabItem newItem = factory.createGasTab(gas, sensorFolder, true);
				gasTabMap.put(gas, newItem);
			} 
		}
		
		// The remembered tab may have just been disposed, so the first tab is selected and
		// remembered for the error-revert listener.
		sensorFolder.setSelection(0);
		lastTabItemSelection = sensorFolder.getSelection();
	}

	public void uncheckDefault() {
		// Cuts the tab text at the last " (default)", e.g. "Sensor and Profile Configuration
		// (default)" becomes "Sensor and Profile Configuration"; anything after the marker goes
		// too, and text without it is left unchanged.
		String profileName = profile1Tab.getText().trim();
		int index = profileName.lastIndexOf(" (default)");
		if (index >= 0) {
			profile1Tab.setText(profileName.substring(0, index));
		}
	}

	/**
	 * Re-lays out and shrinks the tab content first, then the inner two-column composite.
	 */
	public void layout() {
		
		this.profile1Comp.layout();
		this.profile1Comp.pack();
		
		composite.layout();
		composite.pack();

	}
	
	public boolean isChanged() {
		return false;
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) 
	{
		
	}

	 public CTabItem getProfile1Tab() 
	    {
	        return profile1Tab;
	    }

}
