/*
 * Builds the SWT controls of a device configuration screen and records the setting controls in one
 * map keyed by configuration ID, so that values can later be read from and written back to them by
 * key. Most create methods look up label, unit and value keys in the shared GUI message resource,
 * construct a widget and register it in controlsMap. The updatable variants also add a companion
 * check box under the same ID plus "Updatable"; addUpdatableListener, checkAll, the reset methods
 * and SelectAllListener drive those companions. Gas, profile and sensor tab widgets receive the
 * factory itself, and the gas-tab dispatchers then run applySpecialSettings to enable or disable
 * alarm set-point boxes when an alarm-type drop-down changes. getValues merges the name-value
 * pairs of all registered controls into one sorted map, and the set methods push an incoming map
 * back into the controls whose keys it contains.
 */
package com.raldavo.fm.gui;

import com.raldavo.fm.gui.widgets.BRDockOperationsWidget;
import com.raldavo.fm.gui.widgets.BRIntelliDoXGasTabWidget;
import com.raldavo.fm.gui.widgets.BWClipDockOperationsWidget;
import com.raldavo.fm.gui.widgets.BWClipIntelliDoXGasTabWidget;
import com.raldavo.fm.gui.widgets.CheckBoxWidget;
import com.raldavo.fm.gui.widgets.Connex1DockToxicGasTabWidget;
import com.raldavo.fm.gui.widgets.Connex1IntellidoXO2GasTabWidget;
import com.raldavo.fm.gui.widgets.Connex1IntellidoXProfileTabWidget;
import com.raldavo.fm.gui.widgets.Connex1O2GasTabWidget;
import com.raldavo.fm.gui.widgets.Connex1ProfileTabWidget;
import com.raldavo.fm.gui.widgets.Connex1SensorInfoWidget;
import com.raldavo.fm.gui.widgets.Connex1ToxicGasTabWidget;
import com.raldavo.fm.gui.widgets.ExternalChannelTabWidget;
import com.raldavo.fm.gui.widgets.IXProfileNameWidget;
import com.raldavo.fm.gui.widgets.LELGasTabWidget;
import com.raldavo.fm.gui.widgets.LabeledCheckBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledColoredDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledCorrectionFactorDropDownWithButtonWidget;
import com.raldavo.fm.gui.widgets.LabeledDateTimeWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownListWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWithButtonWidget;
import com.raldavo.fm.gui.widgets.LabeledEnabledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledEncryptedStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledGroupSelectionWidget;
import com.raldavo.fm.gui.widgets.LabeledIPAddressBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledListWithButtonWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxDisableWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledPasswordTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledProfileCheckBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledProfileDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledSelectionTextBoxWithButtonWidget;
import com.raldavo.fm.gui.widgets.LabeledSpinnerWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledTableSelectionWidget;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForAlarmSetPoint;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForGas;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForH2S;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForLEL;
import com.raldavo.fm.gui.widgets.LabeledTextBoxWidgetForOxygen;
import com.raldavo.fm.gui.widgets.LabeledTimeWidget;
import com.raldavo.fm.gui.widgets.LabelledSliderWidget;
import com.raldavo.fm.gui.widgets.MicroclipDockOperationsWidget;
import com.raldavo.fm.gui.widgets.O2GasTabWidget;
import com.raldavo.fm.gui.widgets.PIDAlarmSetpointsWidget;
import com.raldavo.fm.gui.widgets.PIDGasTabWidget;
import com.raldavo.fm.gui.widgets.PasswordSettingWidget;
import com.raldavo.fm.gui.widgets.ProfileTabWidget;
import com.raldavo.fm.gui.widgets.RadioButtonWidget;
import com.raldavo.fm.gui.widgets.ReverseCheckBoxWidget;
import com.raldavo.fm.gui.widgets.ReverseLabeledCheckBoxWidget;
import com.raldavo.fm.gui.widgets.SensorInfoWidget;
import com.raldavo.fm.gui.widgets.ToxicGasTabWidget;
import com.raldavo.fm.gui.widgets.WVRIntelliDoXGasTabWidget;
import com.raldavo.fm.gui.widgets.WolverineDockOperationsWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * State lives in two per-instance maps; only the message resource and the font helper are static,
 * so separate factory instances keep separate registries, and the tab widgets built here are
 * handed this same instance.
 */
public class FMGUIFactory {
	
	/**
	 * Returns a new bold 8-point Arial font on each call. SWT fonts hold system resources that are
	 * not freed automatically, so the caller owns the result and must dispose it, unlike the group
	 * font in createLabeledGroup, which is tied to its group.
	 */
	public static Font getIXHeadingFont(Composite parent) {
		return new Font(parent.getDisplay(),"Arial",8,SWT.BOLD);
	}
	/**
	 * Used only by setDefaultValues and setValues, which log the failure of a single control and
	 * carry on instead of rethrowing.
	 */
	Logger log = Logger.getLogger("FMGUIFactory");
	/**
	 * One resource shared by all instances. Label, unit and most value keys are looked up here
	 * before they reach a widget; the methods that skip the lookup for values or labels say so
	 * where they do it.
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
    /**
     * Registry of setting controls by configuration key. put replaces any earlier entry with the
     * same key, so registering an ID twice leaves the first widget on screen but drops it from
     * getValues and every set method. Keys ending in "Updatable" are cast to LabeledCheckBoxWidget
     * by the reset methods, checkAll, addUpdatableListener and SelectAllListener, so such keys
     * must hold only check-box widgets. As a ConcurrentHashMap its iteration order is unspecified,
     * and iterating while entries are added does not throw.
     */
    private Map<String,NameValuePairModel> controlsMap = new ConcurrentHashMap<String,NameValuePairModel>();
    
    /**
     * Controls that carry no device setting, so getValues and the set methods never see them.
     * SelectAllListener reads the "SelectUnselectAll" entry from here and casts it to Button.
     */
    private Map<String, Control> noneSettingControlsMap = new ConcurrentHashMap<String, Control>();
	/**
     * Add a label control used to display encoding-based profile names to the GUI factory
     * @param configId the config ID of the device configuration property which 
     * controls the selection of the profile name associated with this profile 
     * label control
     * @param control the profile name label control which needs to be updated when 
     * a profile selection based on its associated encoding changes.
     */
    public void addProfileControl(String configId, Label control, String encoding) {
    	// Several labels may show the same profile name. The first call for an ID creates the
    	// IXProfileNameWidget with its encoding; later calls only attach another label to it, and
    	// their encoding argument is not used. If a different widget type is already registered
    	// under the ID, the cast below throws ClassCastException.
    	if (controlsMap.containsKey(configId)){
    		IXProfileNameWidget widget = (IXProfileNameWidget)controlsMap.get(configId);
    		widget.addControl(control);
    	}
    	else {
    		controlsMap.put(configId, new IXProfileNameWidget(configId, control, encoding));
    	}
	}

    public void addNoneSettingControl(String key, Control control) {
		// Replaces any control already stored under the same key.
		noneSettingControlsMap.put(key, control);
		
	}

	/**
	 * Called by the gas-tab dispatchers after the tab widget has been constructed, so the
	 * alarm-type keys it finds are those registered by that moment. The set-point boxes, by
	 * contrast, are looked up inside the listener at selection time, so they may be registered
	 * later.
	 */
	private void applySpecialSettings(final String configId) {
    	// PID has two profiles, each with a combined set-point widget instead of separate text
    	// boxes per alarm, so it takes its own path and returns before the generic wiring below.
    	if(configId.equals("PID")){
    		changeOnAlarmtypeByProfile("Profile1");
    		changeOnAlarmtypeByProfile("Profile2");
    		return;
    	}
    	// AppUtil chooses the keys to wire from a snapshot of the current registry keys. Each
    	// returned key is cast to LabeledDropDownWidget below, so the helper's result must contain
    	// drop-down keys only.
    	Set<String> alarmTypeControls = AppUtil.getAlarmTypeControls(configId, controlsMap.keySet());
    	for(final String key : alarmTypeControls) {
    		final LabeledDropDownWidget alarmTypeDropDownWidget = (LabeledDropDownWidget) controlsMap.get(key);
    		alarmTypeDropDownWidget.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent event) {
    				// A fresh list per selection, so boxes collected for one alarm never leak into
    				// the handling of another.
    				ArrayList<LabeledNumberTextBoxWidget> controls = new ArrayList<LabeledNumberTextBoxWidget>();
    				// Derives the paired set-point key from the text before the first "Type". For
    				// a key such as "Profile1_CO_LowAlarmType" this gives
    				// "Profile1_CO_LowAlarmSetPoint". A key that is not registered is skipped
    				// instead of failing.
    				String controlKey = key.split("Type")[0]+"SetPoint";
    				if(controlsMap.containsKey(controlKey)) {
    					controls.add((LabeledNumberTextBoxWidget)controlsMap.get(controlKey));
    				}
    				// Only LEL and IRLEL tabs also have a set point by volume, stored under the
    				// same prefix plus "SetPointByVol", for example
    				// "Profile1_LEL_LowAlarmSetPointByVol".
    				if(configId.equals("LEL")||configId.equals("IRLEL")) {    				
    					//LowSetPointByVol
    					controlKey = key.split("Type")[0]+"SetPointByVol";
    					if(controlsMap.containsKey(controlKey)) {
    						controls.add((LabeledNumberTextBoxWidget)controlsMap.get(controlKey));
    					}
    				}
    				
    				// Adds the "SetPointMgM3" and "SetPointPPM" boxes for the same alarm when the
    				// gas has a "MgPerM3" control registered; see findControls for the key rules.
    				findControls(key, "MgPerM3", controls);
    				
    				for(LabeledNumberTextBoxWidget widget : controls) {
    					// A box is enabled for any selection other than the translated "Disabled"
    					// entry. The comparison uses the translated text because the alarm-type
    					// drop-downs built in this factory hold values translated in place. The
    					// drop-down key goes to setEnable along with the flag.
    					widget.setEnable(!(alarmTypeDropDownWidget.getSelectedText().equals(guiMsgResource.getMessage("Disabled"))), key);
    				}
    			}
    		});
    	}	
    }

    /**
     * Wires the two alarm-type drop-downs of one PID profile to that profile's shared set-point
     * widget, using keys such as "Profile1_PID_Alarm1Type" and
     * "Profile1_PID_AlarmSetPointForSelectedGases". A missing drop-down makes the
     * addSelectionListener call below throw NullPointerException, and a missing set-point widget
     * makes the listener throw when a selection fires.
     */
    private void changeOnAlarmtypeByProfile(String profile) {
    	final LabeledDropDownWidget alarm1Type = (LabeledDropDownWidget) controlsMap.get(profile+"_"+"PID"+"_"+"Alarm1Type");
    	final LabeledDropDownWidget alarm2Type = (LabeledDropDownWidget) controlsMap.get(profile+"_"+"PID"+"_"+"Alarm2Type");
    	final PIDAlarmSetpointsWidget control = (PIDAlarmSetpointsWidget) controlsMap.get(profile+"_"+"PID"+"_"+"AlarmSetPointForSelectedGases");
    	
    	alarm1Type.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent event) {
	    		// Enabled unless the selection is the translated "Disabled" entry, the same rule
	    		// the generic alarm wiring uses.
	    		boolean enabled = !(alarm1Type.getSelectedText().equals(guiMsgResource.getMessage("Disabled")));
	    		// The number 1 or 2 tells the shared widget which of its two alarms to switch.
	    		control.enableAlarm(enabled, 1);
	    	}
    	});
    	alarm2Type.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent event) {
	    		boolean enabled = !(alarm2Type.getSelectedText().equals(guiMsgResource.getMessage("Disabled")));
	    		control.enableAlarm(enabled, 2);
	    	}
    	});    	
	}

	/**
	 * Alarm set-point boxes use a fixed width of 34 and hide their own label (displayLabel false);
	 * this overload reaches the public createLabeledDisableTextBox, which takes no disabled value.
	 */
	public LabeledNumberTextBoxWidget  createAlarmSetPointDisableTextBox(String configId,
            Composite parent, String label, String unit, int precision,
            double min, double max) {
		return createLabeledDisableTextBox(configId, parent, label, unit, 34, precision, min, max, false);
	}

    /**
     * Same box as the overload above, but routed through the private overload so the widget also
     * receives disabledValue.
     */
    public LabeledNumberTextBoxWidget  createAlarmSetPointDisableTextBox(String configId,
        Composite parent, String label, String unit, int precision,
        double min, double max, double disabledValue) {
	    return createLabeledDisableTextBox(configId, parent, label, unit, 34, precision, min, max, false, disabledValue);
    }

    /**
     * Private twin of the public createLabeledDisableTextBox that adds disabledValue; both
     * translate label and unit and register under configId.
     */
    private LabeledNumberTextBoxWidget createLabeledDisableTextBox(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, double disabledValue) {
		LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxDisableWidget(configId, parent, 
				guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision, min, max, displayLabel, disabledValue);
		controlsMap.put(configId, widget);
		return widget;
	}

	/**
	 * Counterpart of the set-point boxes above built as an ordinary number box, with the same
	 * width 34 and hidden label.
	 */
	public LabeledNumberTextBoxWidget  createAlarmSetPointTextBox(String configId,
			Composite parent, String label, String unit, int precision,
			double min, double max) {
		return createLabeledTextBox(configId, parent, label, unit, 34, precision, min, max, false);
	}

    /**
     * Unlabeled two-choice drop-down. A new array literal is built on each call because
     * createSmallDropDown overwrites the array elements with translated text.
     */
    public LabeledDropDownWidget createAlarmTypeDropdown(String configId,
            Composite parent) {
    	return createSmallDropDown(configId, parent, new String[] {"Disabled", "Rising"});            
    }

    /**
     * Not registered in either map, so it carries no value and is invisible to the set and get
     * methods.
     */
    public void createCalAndBumpLabel(Composite parent) {
    	 Label label = new Label(parent, SWT.NONE);
         label.setText(guiMsgResource.getMessage("CalAndBumpNotes"));
         // System colours belong to the Display and must not be disposed, so no dispose listener
         // is needed here, unlike the font made in createLabeledGroup.
         label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
         label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));        
	}

	public LabeledColoredDropDownWidget createColoredLabeledDropDown(String configId,
			Composite parent, String labelText, String[] values, int[] indexMap) {
		// Translates values in place, so the caller's array ends up holding display text; passing
		// the same array to a second call would look up strings that are already translated.
		// indexMap and a width of 0 pass through unchanged.
		for(int i = 0; i < values.length; i++) {
			values[i] = guiMsgResource.getMessage(values[i]);
		}
		LabeledColoredDropDownWidget widget = new LabeledColoredDropDownWidget(configId, 
				parent, guiMsgResource.getMessage(labelText), values, 0, true, indexMap);
		controlsMap.put(configId, widget);
		return widget;
	}
    
    /**
     * Chooses the toxic or O2 tab by gas ID; the toxic list here is shorter than the one in
     * createGasTab. An ID matching neither branch builds no tab and returns null, yet
     * applySpecialSettings still runs for it.
     */
    public CTabItem createConnex1DockGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	ArrayList<String> toxicGases = new ArrayList<String>();
    	toxicGases.add("CO");
    	toxicGases.add("LowRangeH2S");
    	toxicGases.add("H2S");
    	toxicGases.add("LowRangeSO2");
    	toxicGases.add("SO2");
    	
    	CTabItem  item = null;
    	final String gas = configId;
    	if (toxicGases.contains(gas)) {
    		item = createConnex1DockToxicGasTab(configId, sensorFolder, isFirst);
    	} else if(gas.equals("O2")) {
    		item = createConnex1DockO2GasTab(configId, sensorFolder, isFirst);
    	}
    	
    	// Must follow the tab construction, because it wires listeners only onto alarm-type keys
    	// that are already in the registry.
    	applySpecialSettings(configId);
    	
		return item;
	}
    
    /**
     * Unlike the dispatchers, this method and the two after it build a tab for any gas ID,
     * register nothing themselves and do not run applySpecialSettings.
     */
    public CTabItem createBWClipDockGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	BWClipIntelliDoXGasTabWidget  widget = new BWClipIntelliDoXGasTabWidget(this, configId, sensorFolder, isFirst);
    	CTabItem  item = widget.getTabItem();    	
		return item;
	}

    public CTabItem createWVRDockGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	WVRIntelliDoXGasTabWidget  widget = new WVRIntelliDoXGasTabWidget(this, configId, sensorFolder, isFirst);
    	CTabItem  item = widget.getTabItem();    	
		return item;
	}

    public CTabItem createBRDockGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	BRIntelliDoXGasTabWidget  widget = new BRIntelliDoXGasTabWidget(this, configId, sensorFolder, isFirst);
    	CTabItem  item = widget.getTabItem();    	
		return item;
	}

	public CTabItem createConnex1DockO2GasTab(String configId, CTabFolder sensorFolder, boolean first) {
    	Connex1IntellidoXO2GasTabWidget widget = new Connex1IntellidoXO2GasTabWidget(this, configId, sensorFolder, first);
    	return widget.getTabItem();
    }

	/**
	 * Registered under the fixed key "GasId", the same key the non-dock profile-tab method below
	 * uses, so on one factory only the later of the two stays registered.
	 */
	public Connex1IntellidoXProfileTabWidget createConnex1DockProfileTab (CTabFolder profileFolder) {
		Connex1IntellidoXProfileTabWidget widget = new Connex1IntellidoXProfileTabWidget(this, profileFolder);
		controlsMap.put("GasId", widget);
		return widget;
	}
	
	/**
	 * Private, reached only through the dock dispatcher above, which runs applySpecialSettings
	 * once the tab is built.
	 */
	private CTabItem createConnex1DockToxicGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
		Connex1DockToxicGasTabWidget widget = 
				new Connex1DockToxicGasTabWidget(this, configId, sensorFolder, isFirst);
		return widget.getTabItem();
	}

	/**
	 * Same dispatch as the dock variant above, but to the non-dock toxic and O2 tab widgets;
	 * unmatched IDs again return null after applySpecialSettings runs.
	 */
	public CTabItem createConnex1GasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	ArrayList<String> toxicGases = new ArrayList<String>();
    	toxicGases.add("CO");
    	toxicGases.add("LowRangeH2S");
    	toxicGases.add("H2S");
    	toxicGases.add("LowRangeSO2");
    	toxicGases.add("SO2");
    	
    	CTabItem  item = null;
    	final String gas = configId;
    	if (toxicGases.contains(gas)) {
    		item = createConnex1ToxicGasTab(configId, sensorFolder, isFirst);
    	} else if(gas.equals("O2")) {
    		item = createConnex1O2GasTab(configId, sensorFolder, isFirst);
    	}
    	
    	applySpecialSettings(configId);
    	
		return item;
	}

	public CTabItem createConnex1O2GasTab(String configId, CTabFolder sensorFolder, boolean first) {
    	Connex1O2GasTabWidget widget = 
    			new Connex1O2GasTabWidget(this, configId, sensorFolder, first);
    	return widget.getTabItem();
    }
	
	public Connex1ProfileTabWidget createConnex1ProfileTab (CTabFolder profileFolder) {
		Connex1ProfileTabWidget widget = new Connex1ProfileTabWidget(this, profileFolder);
		// Shares the "GasId" key with the dock profile-tab method; whichever runs last owns the
		// entry.
		controlsMap.put("GasId", widget);
		return widget;
	}

	public void createConnex1SensorInfo(CTabFolder profileFolder) {
		Connex1SensorInfoWidget connex1SensorInfoWidget = new Connex1SensorInfoWidget(this, profileFolder);
		// Registered under the fixed key "GasName" rather than a caller-supplied ID, so one
		// factory holds one such widget at a time.
		controlsMap.put("GasName", connex1SensorInfoWidget);
	}
	
	private CTabItem createConnex1ToxicGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
		Connex1ToxicGasTabWidget widget = 
				new Connex1ToxicGasTabWidget(this, configId, sensorFolder, isFirst);
		return widget.getTabItem();
	}

	public LabeledCorrectionFactorDropDownWithButtonWidget createCorrectionFactorDropDownWithButtonWidget(
			String configId, Composite parent, String labelText, 
			Map<String, String> library, int charLimit) {
		// The library map and character limit go to the widget as given; only the label key is
		// translated.
		LabeledCorrectionFactorDropDownWithButtonWidget widget = 
				new LabeledCorrectionFactorDropDownWithButtonWidget(configId, parent, 
						guiMsgResource.getMessage(labelText), library, charLimit);
		controlsMap.put(configId, widget);
		return widget;
	}
	
	public LabeledDateTimeWidget createDateTime(String configId, Composite parent, String labelText) {
		LabeledDateTimeWidget widget = new LabeledDateTimeWidget(configId, parent, 
				guiMsgResource.getMessage(labelText));		
		controlsMap.put(configId, widget);
		return widget;
	}

	public void createExternalChannelTab(String channelType, CTabFolder parent, boolean isFirst) {
		ExternalChannelTabWidget  widget = new ExternalChannelTabWidget(this, channelType, parent, isFirst);
		// The channel type doubles as the registry key, so two tabs of the same type replace each
		// other in the map.
		controlsMap.put(channelType, widget);
	}

	/**
	 * Broadest dispatcher: besides the toxic list, which here also holds "PH3" and "Test", it
	 * routes O2, LEL and IRLEL, and PID. An ID in none of the branches builds no tab and returns
	 * null. For "PID", the applySpecialSettings call needs both Profile1 and Profile2 PID keys
	 * registered by the PID tab, or it throws.
	 */
	public CTabItem createGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	ArrayList<String> toxicGases = new ArrayList<String>();
    	toxicGases.add("CO");
    	toxicGases.add("LowRangeH2S");
    	toxicGases.add("H2S");
    	toxicGases.add("LowRangeSO2");
    	toxicGases.add("SO2");
    	toxicGases.add("PH3");
		toxicGases.add("Test");
    	ArrayList<String> lelGases = new ArrayList<String>();
    	lelGases.add("LEL");
    	lelGases.add("IRLEL");
    	
    	CTabItem  item = null;
    	final String gas = configId;
    	if (toxicGases.contains(gas)) {
    		item = createToxicGasTab(configId, sensorFolder, isFirst);
    	} else if(gas.equals("O2")) {
    		item = createO2GasTab(configId, sensorFolder, isFirst);
    	} else if(lelGases.contains(gas)) {
    		item = createLELGasTab(configId, sensorFolder, isFirst);
    	} else if(gas.equals("PID")) {
    		item = createPIDGasTab(configId, sensorFolder, isFirst);
    	}
    	
    	applySpecialSettings(configId);
    	
		return item;
	}

	/**
	 * Labeled version of the two-choice alarm-type drop-down, at width 56 through
	 * createSmallLabeledDropDown.
	 */
	public LabeledDropDownWidget createLabeledAlarmTypeDropdown(String configId, Composite parent, String text) {
    	return createSmallLabeledDropDown(configId, parent, text, new String[] {"Disabled", "Rising"});            
	}

	/**
	 * Check boxes made by this method and its overloads, including every "Updatable" companion the
	 * other methods create through them, get a SelectAllListener, so any click on one recomputes
	 * the master select-all button.
	 */
	public LabeledCheckBoxWidget createLabeledCheckBox(String configId,
    		Composite parent, String labelText) {
    	LabeledCheckBoxWidget widget = new LabeledCheckBoxWidget(configId,
    			parent, guiMsgResource.getMessage(labelText));
    	controlsMap.put(configId, widget);
    	widget.addSelectionListener(new SelectAllListener());
    	return widget;
    } 
	
	public LabeledCheckBoxWidget createLabeledCheckBox(String configId,
			Composite parent, String labelText, int horizontalAlignment, int horizontalIndent) {
		// Delegates with width 0.
		return createLabeledCheckBox(configId, parent, labelText, horizontalAlignment, horizontalIndent, 0);
	}

	public LabeledCheckBoxWidget createLabeledCheckBox(String configId,
    		Composite parent, String labelText, int horizontalAlignment, int horizontalIndent, int width) {
    	LabeledCheckBoxWidget widget = new LabeledCheckBoxWidget(configId,
    			parent, guiMsgResource.getMessage(labelText), horizontalAlignment, horizontalIndent, width);
    	controlsMap.put(configId, widget);
    	widget.addSelectionListener(new SelectAllListener());
    	return widget;
    }    
    
    /**
     * Builds a CheckBoxWidget but returns it as LabeledCheckBoxWidget, which it therefore extends.
     * Unlike createLabeledCheckBox it attaches no SelectAllListener.
     */
    public LabeledCheckBoxWidget createCheckBox(String configId,
            Composite parent, String labelText) {
        CheckBoxWidget widget = new CheckBoxWidget(configId,
                parent, guiMsgResource.getMessage(labelText));
        controlsMap.put(configId, widget);
        return widget;
    }

	/**
	 * Number box of the disable-capable subclass; width, precision, range and label display come
	 * from the caller, with label and unit keys translated.
	 */
	public LabeledNumberTextBoxWidget createLabeledDisableTextBox(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel) {
		LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxDisableWidget(configId, parent, 
				guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision, min, max, displayLabel);
		controlsMap.put(configId, widget);
		return widget;
	}

	/**
	 * Values are translated in place as in createColoredLabeledDropDown. Width 0 and the trailing
	 * true flag go to the widget; the overload taking isIndexBased shows that flag is the
	 * index-based option.
	 */
	public LabeledDropDownWidget createLabeledDropDown(String configId,
    		Composite parent, String labelText, String[] values) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, 0, true);
    	controlsMap.put(configId, widget);
    	return widget;
    }

    /**
     * Same as above with a caller-chosen width.
     */
    public LabeledDropDownWidget createLabeledDropDown(String configId,
    		Composite parent, String labelText, String[] values, int width) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, width, true);
    	controlsMap.put(configId, widget);
    	return widget;
    }
    
    /**
     * Value strings reach the widget unchanged and the caller's array is not modified; only the
     * label key is translated.
     */
    public LabeledDropDownWidget createLabeledDropDownWithoutTranslation(String configId,
    		Composite parent, String labelText, String[] values, int width) {
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, width, true);
    	controlsMap.put(configId, widget);
    	return widget;
    }

    /**
     * Adds an indexMap that is handed to the widget together with the translated values.
     */
    public LabeledDropDownWidget createLabeledDropDown(String configId,
    		Composite parent, String labelText, String[] values, int[] indexMap) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, 0, true, indexMap);
    	controlsMap.put(configId, widget);
    	return widget;
    }

	/**
	 * Builds the list-style subclass but registers and returns it as a plain
	 * LabeledDropDownWidget.
	 */
	public LabeledDropDownWidget createLabeledDropDownList(String configId, Composite parent,
			String labelText, String[] values) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownListWidget(configId, parent, 
    			guiMsgResource.getMessage(labelText), values, 0, true);
    	controlsMap.put(configId, widget);
    	return widget;
	}

	public LabeledDropDownWithButtonWidget createLabeledDropDownWithButton(
			String configId, Composite parent, String labelText, 
			String[] values, int charLimit, String encoding) {
		// Values and encoding pass through untranslated; only the label is looked up.
		LabeledDropDownWithButtonWidget widget = 
				new LabeledDropDownWithButtonWidget(configId, parent, 
						guiMsgResource.getMessage(labelText), values, charLimit, encoding);
		controlsMap.put(configId, widget);
		return widget;
	}

	/**
	 * Three-choice alarm type that adds "Falling"; a new array literal per call for the same
	 * in-place translation reason.
	 */
	public LabeledDropDownWidget createLabeledExternalChannelAlarmTypeDropdown(String configId, Composite parent, String text) {
    	return createSmallLabeledDropDown(configId, parent, text, new String[] {"Disabled", "Rising", "Falling"});
	}

    public LabeledIPAddressBoxWidget createLabeledIPAddressBox(String configId, 
    		Composite parent, String text, boolean isMask) {
    	LabeledIPAddressBoxWidget widget = new LabeledIPAddressBoxWidget(configId, 
    			parent, guiMsgResource.getMessage(text), isMask);
    	controlsMap.put(configId, widget);
    	return widget;
    }

	public LabeledProfileCheckBoxWidget createLabeledProfileCheckBox(String configId,
    		Composite parent, String labelText) {
		// The widget itself gets the bare ID, while the registry key below carries a "Profile1_"
		// prefix, so lookups of this control must use the prefixed key.
		LabeledProfileCheckBoxWidget widget = new LabeledProfileCheckBoxWidget(configId,
    			parent, guiMsgResource.getMessage(labelText));
		controlsMap.put("Profile1_"+configId, widget);		
    	return widget;
    }

    /**
     * Unlike the profile check box and the updatable profile drop-down, this profile drop-down is
     * registered under the bare ID, without the "Profile1_" prefix.
     */
    public LabeledProfileDropDownWidget createLabeledProfileDropDown(String configId,
    		Composite parent, String labelText, String[] values) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledProfileDropDownWidget widget = new LabeledProfileDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, 0);
    	controlsMap.put(configId, widget);
    	return widget;
    }

    public LabeledSelectionTextBoxWithButtonWidget createLabeledSelectionTextBoxWithButton(
			String configId, Composite parent, String labelText,
			String[] values, String optionColumnLabel, int minSelectionLimit) {
		// optionColumnLabel and the values go to the widget untranslated, and minSelectionLimit is
		// passed as given.
		LabeledSelectionTextBoxWithButtonWidget widget = 
			new LabeledSelectionTextBoxWithButtonWidget(configId, parent, 
					guiMsgResource.getMessage(labelText), values, 
					optionColumnLabel, minSelectionLimit);
		controlsMap.put(configId, widget);
		return widget;
		
	}

	public LabeledListWithButtonWidget createLabeledListWithButton(
			String configId, Composite parent, String labelText,
			String[] values, String optionColumnLabel, int minSelectionLimit) {
		// Same argument handling as the selection text box above, with the list-style widget.
		LabeledListWithButtonWidget widget = 
			new LabeledListWithButtonWidget(configId, parent, 
					guiMsgResource.getMessage(labelText), values, 
					optionColumnLabel, minSelectionLimit);
		controlsMap.put(configId, widget);
		return widget;
	}

	public LabeledGroupSelectionWidget createLabeledGroupSelectionWidget(
			String configId, Composite parent, String labelText,
			String[] values, int minSelectionLimit) {
		// Only the label is translated; values and minSelectionLimit are passed as given.
		LabeledGroupSelectionWidget widget = 
			new LabeledGroupSelectionWidget(configId, parent, 
					guiMsgResource.getMessage(labelText), values, minSelectionLimit);
		controlsMap.put(configId, widget);
		return widget;
	}

	public LabeledTableSelectionWidget createLabeledTableSelectionWidget(
			String configId, Composite parent) {
		// The widget is built without configId or label, so only this registry entry ties it to a
		// key.
		LabeledTableSelectionWidget widget = 
			new LabeledTableSelectionWidget(parent);
		controlsMap.put(configId, widget);
		return widget;
	}

	public BWClipDockOperationsWidget createBWClipDockOperationsWidget(String configId, Composite parent, List<Label> labelListForHibernation, List<Button> buttonListForHibernation) {
		// The hibernation label and button lists are passed as references, so the widget and the
		// caller share the same list objects; configId serves only as the registry key.
		BWClipDockOperationsWidget widget = 
			new BWClipDockOperationsWidget(parent, labelListForHibernation, buttonListForHibernation);
		controlsMap.put(configId, widget);
		return widget;

	}

	public MicroclipDockOperationsWidget  createMicroclipDockOperationsWidget(String configId, Composite parent) {
		// configId is used only as the registry key; the widget receives just the parent.
		MicroclipDockOperationsWidget  widget = new MicroclipDockOperationsWidget(parent);
		controlsMap.put(configId, widget);
		return widget;
	}

	public WolverineDockOperationsWidget createWolverineDockOperationsWidget(String configId, Composite parent, List<Label> labelListForHibernation, List<Button> buttonListForHibernation) {
	   // Same sharing of the hibernation lists as the other operations widget above.
	   WolverineDockOperationsWidget widget = 
		   new WolverineDockOperationsWidget(parent, labelListForHibernation, buttonListForHibernation);
	   controlsMap.put(configId, widget);
	   return widget;
	}
	
	public BRDockOperationsWidget  createBRDockOperationsWidget(String configId, Composite parent) {
		// configId is used only as the registry key.
		BRDockOperationsWidget  widget = new BRDockOperationsWidget(parent);
		controlsMap.put(configId, widget);
		return widget;
	}

	public LabeledStringTextBoxWidget createLabeledTextBox(String configId,
			Composite parent, String labelText, boolean editable, int limit, String encoding) {
		// Zero width and height go to the widget, along with the caller's editable flag and text
		// limit.
		LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), editable, 0, 0, limit, encoding);
		controlsMap.put(configId, widget);
		return widget;
	}
	
	public void createLabeledTextBox(String configId,
			Composite parent, String labelText, boolean editable, String encoding) {
		// Void variant with a fixed text limit of 10; a caller that needs the widget can fetch it
		// with getControl using the same ID.
		LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), editable, 0, 0, 10, encoding);
		controlsMap.put(configId, widget);
	}

	public LabeledStringTextBoxWidget createLabeledTextBox(String configId,
			Composite parent, String labelText, int width, int height, int textLimit, String encoding) {
		// Always editable; width, height and limit come from the caller.
		LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), true, width, height, textLimit, encoding);
		controlsMap.put(configId, widget);
		return widget;
	}

	public LabeledStringTextBoxWidget createLabeledTextBox(String configId,
			Composite parent, String labelText, int limit, String encoding) {
		// Delegates with zero width and height.
		return createLabeledTextBox(configId, parent, labelText, 0, 0, limit, encoding);
	}

	public LabeledNumberTextBoxWidget createLabeledTextBox(String configId, Composite parent,
			String labelText, String unit, int precision, double min, double max) {
		// Number box at the default width of 80 with its label shown.
		return createLabeledTextBox(configId, parent, labelText, unit, 80, precision, min, max, true);
	}

	public LabeledNumberTextBoxWidget createLabeledTextBox(String configId, Composite parent,
			String labelText, String unit, int precision, double min, double max, boolean displayLabel) {
		// Width 80 with the caller's choice of label display.
		return createLabeledTextBox(configId, parent, labelText, unit, 80, precision, min, max, displayLabel);
	}

	public LabeledNumberTextBoxWidget createLabeledTextBox(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel) {
    	// Most non-updatable number-box overloads funnel into this method; it translates label and
    	// unit and registers under configId.
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision, min, max, displayLabel);
    	controlsMap.put(configId, widget);
    	return widget;
    }

	public LabeledNumberTextBoxWidget createLabeledTextBox(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, int horizontalIndent) {
    	// Adds a horizontal indent for the number box.
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision, min, max, displayLabel, horizontalIndent);
    	controlsMap.put(configId, widget);
    	return widget;
    }

	/**
	 * Creates the number box first and its companion check box second; SWT places children of a
	 * grid in creation order, so the companion takes the cell right after the box. The companion
	 * key, the ID plus "Updatable", is how setDeviceUpdatableValues and addUpdatableListener find
	 * it.
	 */
	public LabeledNumberTextBoxWidget createLabeledUpdatableNumberTextBox(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation) {
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
	
	/**
	 * Same as the overload above, also passing warningMessage to the widget untranslated.
	 */
	public LabeledNumberTextBoxWidget createLabeledUpdatableNumberTextBox(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, String warningMessage) {
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation, warningMessage);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
	
	/**
	 * Same widget and arguments as the updatable overload above, but no companion check box is
	 * created, so the reset and check-all methods do not touch it.
	 */
	public LabeledNumberTextBoxWidget createLabeledNumberTextBox(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, String warningMessage) {
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation, warningMessage);
    	controlsMap.put(configId, widget);
    	return widget;
    }
	
	public LabeledTextBoxWidgetForGas createLabeledTextBoxWidgetForGas(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation) {
    	// Gas-specific text box with the same layout arguments as the general updatable number
    	// box, followed by its companion.
    	LabeledTextBoxWidgetForGas widget = new LabeledTextBoxWidgetForGas(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }

	public LabeledTextBoxWidgetForAlarmSetPoint createLabeledTextBoxWidgetForAlarmSetPoint(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation) {
    	// Alarm set-point widget with its companion; the isAlarm overload below passes one extra
    	// flag to the widget.
    	LabeledTextBoxWidgetForAlarmSetPoint widget = new LabeledTextBoxWidgetForAlarmSetPoint(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation);
    	controlsMap.put(configId, widget);    	
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;  			
	}

	public LabeledTextBoxWidgetForAlarmSetPoint createLabeledTextBoxWidgetForAlarmSetPoint(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, boolean isAlarm) {
    	// Passes isAlarm through to the widget; otherwise identical to the overload above.
    	LabeledTextBoxWidgetForAlarmSetPoint widget = new LabeledTextBoxWidgetForAlarmSetPoint(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation, isAlarm);
    	controlsMap.put(configId, widget);    	
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;  			
	}

	public LabeledTextBoxWidgetForAlarmSetPoint createLabeledTextBoxWidgetForIRLEL(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, String string) {
    	// Builds the same alarm set-point widget type as
    	// createLabeledTextBoxWidgetForAlarmSetPoint, then its companion check box.
    	LabeledTextBoxWidgetForAlarmSetPoint widget = new LabeledTextBoxWidgetForAlarmSetPoint(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation);
    	controlsMap.put(configId, widget);    	
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;  			
	}

	public LabeledTextBoxWidgetForH2S createLabeledUpdatableTextBoxForH2S(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, 
            Label alarmSetpointsLimitLabel) {
    	// H2S-specific box followed by its companion under the ID plus "Updatable".
    	LabeledTextBoxWidgetForH2S widget = new LabeledTextBoxWidgetForH2S(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation);
    	controlsMap.put(configId, widget);    	
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;  			
	}

	public LabeledTextBoxWidgetForLEL createLabeledUpdatableTextBoxForLEL(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, 
            Label alarmSetpointsLimitLabel) {
    	// The limit label is passed to the widget along with the usual layout arguments, then the
    	// companion is created.
    	LabeledTextBoxWidgetForLEL widget = new LabeledTextBoxWidgetForLEL(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation, alarmSetpointsLimitLabel);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;  			
	}
	public LabeledTextBoxWidgetForOxygen createLabeledUpdatableTextBoxForOxygen(String configId, Composite parent,
            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
            boolean includeLabelAfter, String textAfter, boolean suppressValidation, 
            Label alarmSetpointsLimitLabel) {
    	// Oxygen-specific box, given the limit label, followed by its companion.
    	LabeledTextBoxWidgetForOxygen widget = new LabeledTextBoxWidgetForOxygen(configId, parent,
            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
            includeLabelAfter, textAfter, suppressValidation, alarmSetpointsLimitLabel);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
	}
	
	public LabeledTextBoxWidgetForOxygen createLabeledUpdatableTextBoxForOxygen(String configId, Composite parent,  
	            String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel, 
	            int horizontalIndent, int horizontalSpan, int horizontalAlignment, 
	            boolean includeLabelAfter, String textAfter, boolean suppressValidation, 
	            Label alarmSetpointsLimitLabel, boolean isAlarm) {
	    	// Same as the overload above, with isAlarm passed through to the widget.
	    	LabeledTextBoxWidgetForOxygen widget = new LabeledTextBoxWidgetForOxygen(configId, parent,
	            guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision,
	            min, max, displayLabel, horizontalIndent, horizontalSpan, horizontalAlignment, 
	            includeLabelAfter, textAfter, suppressValidation, alarmSetpointsLimitLabel, isAlarm);
	    	controlsMap.put(configId, widget);
	    	createLabeledCheckBox(configId+"Updatable", parent, "");
	    	return widget;
		}
	
	public LabeledCheckBoxWidget createLabeledUpdatableCheckBox(String configId,
    		Composite parent, String labelText) {
    	// The setting check box is built directly, not through createLabeledCheckBox, so only its
    	// companion gets a SelectAllListener.
    	LabeledCheckBoxWidget widget = new LabeledCheckBoxWidget(configId,
    			parent, guiMsgResource.getMessage(labelText));    	
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    } 
	
	public LabeledCheckBoxWidget createUpdatableCheckBox(String configId,
            Composite parent, String labelText) {
        // Plain CheckBoxWidget plus companion; the setting box carries no SelectAllListener.
        CheckBoxWidget widget = new CheckBoxWidget(configId,
                parent, guiMsgResource.getMessage(labelText));
        controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
        return widget;
    }
	
	public LabeledCheckBoxWidget createUpdatableCheckBox(String configId,
            Composite parent, String labelText, int horizontalAlignment, int horizontalIndent) {
        // The alignment and indent arguments are applied to the companion, while the setting box
        // is built with the constructor's defaults.
        CheckBoxWidget widget = new CheckBoxWidget(configId,
                parent, guiMsgResource.getMessage(labelText));
        controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", horizontalAlignment, horizontalIndent);
        return widget;
    }
    
	public LabeledCheckBoxWidget createUpdatableCheckBox(String configId,
			Composite parent, String labelText, int horizontalAlignment, int horizontalIndent, int width) {
        // Here width, alignment and indent go to the setting box, and the companion is fixed at
        // end alignment with no indent.
        CheckBoxWidget widget = new CheckBoxWidget(configId,
                parent, guiMsgResource.getMessage(labelText), horizontalAlignment, horizontalIndent, width);
        controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0);
        return widget;
	}

	public ReverseLabeledCheckBoxWidget createUpdatableReverseCheckBox(String configId,
			Composite parent, String labelText, int horizontalAlignment, int horizontalIndent, int width) {
		// Same layout as the overload above with the reverse check-box widget, returned as
		// ReverseLabeledCheckBoxWidget, which ReverseCheckBoxWidget therefore extends.
		ReverseCheckBoxWidget widget = new ReverseCheckBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), horizontalAlignment, horizontalIndent, width);
		controlsMap.put(configId, widget);
		createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0);
		return widget;
	}


	public LabeledDropDownWidget createLabeledUpdatableDropDown(String configId,
    		Composite parent, String labelText, int width, String[] values, int[] indexMap) {
    	// Values are translated in place; the drop-down is index-based and its companion is
    	// end-aligned with no indent and width 0.
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, parent, guiMsgResource.getMessage(labelText), values, width, true, indexMap);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0, 0);
    	return widget;
    }
	
	/**
	 * Lets the caller choose isIndexBased, which the other updatable drop-down overloads fix at
	 * true.
	 */
	public LabeledDropDownWidget createLabeledUpdatableDropDown(String configId,
    		Composite parent, String labelText, int width, String[] values, boolean isIndexBased, int[] indexMap) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, parent, guiMsgResource.getMessage(labelText), values, width, isIndexBased, indexMap);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0, 0);
    	return widget;
    }
    
    /**
     * Span, alignment and indent go to the drop-down, while the companion gets an indent of 60
     * here instead of 0.
     */
    public LabeledDropDownWidget createLabeledUpdatableDropDown(String configId,
    		Composite parent, String labelText, int width, int horizontalSpan,
    		int horizontalAlignment, int horizontalIndent, String[] values, int[] indexMap) {
       	for(int i = 0; i < values.length; i++) {
       		values[i] = guiMsgResource.getMessage(values[i]);
        }
        LabeledDropDownWidget widget = new LabeledDropDownWidget(configId, parent, guiMsgResource.getMessage(labelText), values, width, horizontalSpan, horizontalAlignment, horizontalIndent, true, indexMap);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 60, 0);
    	return widget;
    }

	public LabeledDropDownWidget createLabeledUpdatableDropDown(String configId,
			Composite parent, String labelText, String[] values) {
		// Delegates with width 0 and a null indexMap.
		return createLabeledUpdatableDropDown(configId, parent, labelText, 0, values, null);
	}
	
	public LabeledDropDownWithButtonWidget createLabeledUpdatableDropDownWithButton(
			String configId, Composite parent, String labelText, 
			String[] values, int charLimit, String encoding) {
		// Values and encoding pass through untranslated, then the companion is added.
		LabeledDropDownWithButtonWidget widget = 
				new LabeledDropDownWithButtonWidget(configId, parent, 
						guiMsgResource.getMessage(labelText), values, charLimit, encoding);
		controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
		return widget;
	}
	
	public LabeledIPAddressBoxWidget createLabeledUpdatableIPAddressBox(String configId, 
    		Composite parent, String text, boolean isMask) {
    	// isMask goes to the widget unchanged, then the companion is added.
    	LabeledIPAddressBoxWidget widget = new LabeledIPAddressBoxWidget(configId, 
    			parent, guiMsgResource.getMessage(text), isMask);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
	
	public LabeledProfileCheckBoxWidget createLabeledUpdatableProfileCheckBox(String configId,
    		Composite parent, String labelText){
		// The widget is registered under "Profile1_" plus the ID but its companion under the bare
		// ID plus "Updatable"; addUpdatableListener copes with this by retrying its lookup with
		// the "Profile1_" prefix.
		LabeledProfileCheckBoxWidget widget = new LabeledProfileCheckBoxWidget(configId, 
				parent, guiMsgResource.getMessage(labelText));
    	controlsMap.put("Profile1_"+configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
	}
	
	public LabeledProfileDropDownWidget createLabeledUpdatableProfileDropDown(String configId,
			Composite parent, String labelText, String[] values){
    	// Values are translated in place; registration follows the same prefixed-widget,
    	// bare-companion pattern as the profile check box above.
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledProfileDropDownWidget widget = new LabeledProfileDropDownWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), values, 0);
    	controlsMap.put("Profile1_"+configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
		
	}

	public LabeledSelectionTextBoxWithButtonWidget createLabeledUpdatableSelectionTextBoxWithButton(
			String configId, Composite parent, String labelText, String[] values,
			String optionColumnLabel, int minSelectionLimit) {
		// optionColumnLabel and the values go through untranslated, then the companion is added.
		LabeledSelectionTextBoxWithButtonWidget widget = 
			new LabeledSelectionTextBoxWithButtonWidget(configId, parent, 
					guiMsgResource.getMessage(labelText), values, optionColumnLabel, minSelectionLimit);
		controlsMap.put(configId, widget);
		createLabeledCheckBox(configId+"Updatable", parent, "");
		return widget;
	}
    
    public LabeledStringTextBoxWidget createLabeledUpdatableTextBox(String configId,
    		Composite parent, String labelText, int width, int height, int textLimit, String encoding) {
    	// Always editable, with caller-supplied size and limit, followed by its companion.
    	LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), true, width, height, textLimit, encoding);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
    
    public LabeledStringTextBoxWidget createLabeledUpdatableTextBox(String configId,
    		Composite parent, String labelText, int width, int height, int textLimit,
    		int horizontalSpan, int horizontalAlignment, int horizontalIndent,
    		String encoding) {
    	// Layout arguments go to the text box; the companion is end-aligned with no indent and
    	// width 0.
    	LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), true, width, height, textLimit, 
				horizontalSpan, horizontalAlignment, horizontalIndent, encoding);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0, 0);
    	return widget;
    }
    
    public LabeledStringTextBoxWidget createLabeledUpdatableTextBox(String configId,
    		Composite parent, String labelText, int width, int height, int textLimit,
    		int horizontalSpan, int horizontalAlignment, int horizontalIndent,
    		String encoding, boolean includeLabelAfter, String textAfter) {
    	// Same as above, with an optional trailing label text handed to the widget untranslated.
    	LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget(configId,
				parent, guiMsgResource.getMessage(labelText), true, width, height, textLimit, 
				horizontalSpan, horizontalAlignment, horizontalIndent, encoding, 
				includeLabelAfter, textAfter);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "", GridData.END, 0, 0);
    	return widget;
    }
    
    public LabeledStringTextBoxWidget createLabeledEncryptedUpdatableTextBox(String configId, Composite parent, String labelText, int textLimit, String encoding) {
    	// Encrypted-string subclass registered and returned as the plain string widget type;
    	// editable, with zero width and height.
    	LabeledStringTextBoxWidget widget = new LabeledEncryptedStringTextBoxWidget(configId, parent, guiMsgResource.getMessage(labelText), true, 0, 0, textLimit, encoding);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
    
    /**
     * textLimit comes before width in this signature, but the constructor takes width, height and
     * then limit, so the two are swapped when passed on; height is fixed at 0.
     */
    public LabeledStringTextBoxWidget createLabeledPasswordUpdatableTextBox(String configId, Composite parent, String labelText, int textLimit, int width, String encoding) {
        LabeledPasswordTextBoxWidget widget = new LabeledPasswordTextBoxWidget(configId, parent, guiMsgResource.getMessage(labelText), true, width, 0, textLimit, encoding);
        controlsMap.put(configId, widget);
        createLabeledCheckBox(configId+"Updatable", parent, "");
        return widget;
    }
    
    public LabeledStringTextBoxWidget createLabeledUpdatableTextBox(String configId,
    		Composite parent, String labelText, int limit, String encoding) {
    	// Delegates with zero width and height.
    	return createLabeledUpdatableTextBox(configId, parent, labelText, 0, 0, limit, encoding);
    }

    public LabeledNumberTextBoxWidget createLabeledUpdatableTextBox(String configId, Composite parent,
            String labelText, String unit, int precision, double min, double max) {
    	// Updatable number box at width 80 with its label shown.
    	return createLabeledUpdatableTextBox(configId, parent, labelText, unit, 80, precision, min, max, true);
    }
    
    public LabeledEnabledNumberTextBoxWidget createLabeledEnableUpdatableTextBox(String configId, Composite parent,
    															String enableLabelText,
                                                                String labelText, String unit, int precision, double min, double max) {
    	// Both the enable caption and the main label are translated; width 80 with the label
    	// shown.
    	LabeledEnabledNumberTextBoxWidget widget = new LabeledEnabledNumberTextBoxWidget(configId, parent,
    		guiMsgResource.getMessage(enableLabelText), guiMsgResource.getMessage(labelText), 
    		guiMsgResource.getMessage(unit), 80, precision, min, max, true);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }

    /**
     * Not registered; a group holds other controls but no value of its own.
     */
    public Group createLabeledGroup(Composite parent, int numberOfColumns, String label) {
    	Group group = new Group(parent, SWT.NONE);
    	GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = numberOfColumns;
    	group.setLayout(gridLayout);
    	group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	group.setText(guiMsgResource.getMessage(label));
    	// Each group gets its own bold font. SWT does not free fonts set on a control, so the
    	// dispose listener below releases it when the group goes away.
    	final Font groupFont = new Font(group.getDisplay(),"Arial",8,SWT.BOLD);
    	group.setFont(groupFont);
    	group.addDisposeListener(new DisposeListener() {
    		public void widgetDisposed(DisposeEvent e) {
    			groupFont.dispose();
    		}
    	});
    	return group;
    }

    /**
     * Not registered; it only places the translated "Updatable" caption at the end of its grid
     * cell.
     */
    public void createUpdatableLabel(Composite parent) {
        Label label1 = new Label(parent, SWT.NONE);
        label1.setText(guiMsgResource.getMessage("Updatable"));
        label1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));        
	}

	/**
	 * The updatable number-box overloads funnel into this method, which registers the box and then
	 * creates its companion.
	 */
	public LabeledNumberTextBoxWidget createLabeledUpdatableTextBox(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min, double max, boolean displayLabel) {
    	LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxWidget(configId, parent,
                guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(unit), width, precision, min, max, displayLabel);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
    }
	
    public CTabItem createLELGasTab(String configId, CTabFolder sensorFolder, boolean isFirst) {
    	// Builds the LEL-family tab; run through createGasTab so applySpecialSettings is applied
    	// afterwards.
    	LELGasTabWidget widget = 
    			new LELGasTabWidget(this, configId, sensorFolder, isFirst);
    	return widget.getTabItem();
    }
    
    public LabeledDropDownWidget createO2AlarmTypeDropdown(String configId,
			Composite parent) {
    	// Unlabeled three-choice alarm type; a new array literal per call because
    	// createSmallDropDown translates in place.
    	return createSmallDropDown(configId, parent, new String[] {"Disabled", "Rising", "Falling"});            
	}
	
    public CTabItem createO2GasTab(String configId, CTabFolder sensorFolder, boolean first) {
    	// Builds the O2 tab; createGasTab runs applySpecialSettings after it.
    	O2GasTabWidget widget = new O2GasTabWidget(this, configId, sensorFolder, first);
    	return widget.getTabItem();
    }
    
    public PasswordSettingWidget createPasswordSettingWithButton(String configId,
			Composite parent, String labelText, boolean isString, int length) {
		// isString and length go to the widget as given; no companion is created.
		PasswordSettingWidget widget = new PasswordSettingWidget(configId, parent, guiMsgResource.getMessage(labelText), isString, length);
    	controlsMap.put(configId, widget);
    	return widget;
	}

	public PIDAlarmSetpointsWidget createPIDAlarmSetpoints(String configId,
			Composite parent, LabeledDropDownWidget alarmType1Dropdown, LabeledDropDownWidget alarmType2Dropdown) {
		// Receives the two alarm-type drop-downs directly. changeOnAlarmtypeByProfile later finds
		// this widget by key, so configId must follow the
		// "<profile>_PID_AlarmSetPointForSelectedGases" pattern for that wiring to reach it.
		PIDAlarmSetpointsWidget widget = new PIDAlarmSetpointsWidget(configId, parent, alarmType1Dropdown, alarmType2Dropdown);		
    	controlsMap.put(configId, widget);
    	return widget;
	}
    
    public CTabItem createPIDGasTab(String configId, CTabFolder sensorFolder, boolean first) {
    	// Builds the PID tab; createGasTab then runs the PID path of applySpecialSettings.
    	PIDGasTabWidget widget = new PIDGasTabWidget(this, configId, sensorFolder, first);
    	return widget.getTabItem();
    }
    
    public ProfileTabWidget createProfileTab(CTabFolder profileFolder) {
    	// Not registered here, unlike the other profile-tab methods, which store their widget
    	// under "GasId".
    	ProfileTabWidget widget = new ProfileTabWidget(this, profileFolder);		
    	return widget;
    }
    
    public RadioButtonWidget createRadioButton(String configId,
			Composite parent, String text) {
    	// Registered under configId with a translated caption and no companion.
    	RadioButtonWidget  widget =  new RadioButtonWidget(configId, parent, guiMsgResource.getMessage(text));
    	controlsMap.put(configId,  widget);
    	return  widget;
	}

	public LabeledDropDownWidget createRegionStandardDropDown(
			Composite parent, String labelText) {
		// Registered under the fixed key "UseStandard"; the two value keys are translated in place
		// in a new array.
		return createLabeledDropDown("UseStandard",  parent,  labelText,  new String[] {"USStandard","UKStandard"});
	}

    /**
     * Creates the sensor information table. 
     * 
     * @param sensorInfoComposite
     */
    public void createSensorInfoTable(CTabFolder sensorInfoComposite) {
		// Registered under the fixed key "EnabledGases", so one factory holds one such table at a
		// time.
		SensorInfoWidget widget = new SensorInfoWidget(this, sensorInfoComposite);
		controlsMap.put("EnabledGases", widget);
	}

    /**
     * Empty label and width 45; values are translated in place and the drop-down is index-based.
     */
    public LabeledDropDownWidget createSmallDropDown(String configId,
            Composite parent, String[] values) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId,
                parent, "", values, 45, true);
    	controlsMap.put(configId, widget);
    	return widget;
    }
    
    /**
     * Width 56 with a translated label; values are translated in place.
     */
    public LabeledDropDownWidget createSmallLabeledDropDown(String configId,
            Composite parent, String labelText, String[] values) {
    	for(int i = 0; i < values.length; i++) {
    		values[i] = guiMsgResource.getMessage(values[i]);
    	}
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId,
                parent, guiMsgResource.getMessage(labelText), values, 56, true);
    	controlsMap.put(configId, widget);
    	return widget;
    }
    
    /**
     * Width 50. Unlike the other small drop-downs it neither translates the values nor fixes the
     * index-based flag.
     */
    public LabeledDropDownWidget createSmallLabeledDropDown(String configId,
            Composite parent, String labelText, String[] values, boolean indexBased, int[] indexMap) {
    	LabeledDropDownWidget widget = new LabeledDropDownWidget(configId,
                parent, guiMsgResource.getMessage(labelText), values, 50, indexBased, indexMap);
    	controlsMap.put(configId, widget);
    	return widget;
    }

    public LabeledNumberTextBoxWidget createSmallLabeledTextBox(String configId,
            Composite parent, String labelText, String unit, int precision, double min, double max) {
    	// Width 62 with its label shown.
    	return createLabeledTextBox(configId, parent, labelText, unit, 62, precision, min, max, true);
    }

    public LabeledNumberTextBoxWidget createSmallLabeledTextBox(String configId,
            Composite parent, String labelText, String unit, int precision, double min, double max, boolean displayLabel) {
    	// Width 62 with the caller's choice of label display.
    	return createLabeledTextBox(configId, parent, labelText, unit, 62, precision, min, max, displayLabel );
    }
    
    public LabelledSliderWidget createLabelledSlider(String configId,
    		Composite parent, String labelText, String units, int max, int min, int defaultValue){
    	// The argument order is max before min, matching the widget constructor; label and units
    	// are translated.
    	LabelledSliderWidget widget = new LabelledSliderWidget(configId, parent, guiMsgResource.getMessage(labelText), guiMsgResource.getMessage(units), max, min, defaultValue);
    	controlsMap.put(configId, widget);
    	return widget;
    }
    
    public LabeledNumberTextBoxWidget createSmallLabeledTextBox(String configId,
            Group parent, String labelText, int precision, double min, double max) {
    	// Group overload with an empty unit key and width 62.
    	return createLabeledTextBox(configId,parent,labelText,"",62,precision, min,max,true);
    }
    
    public LabeledDropDownWidget createSmallLabeledUpdatableDropDown(String configId,
    		Composite parent, String labelText, String[] values, int[] indexMap) {
    	// Updatable drop-down at width 56.
    	return createLabeledUpdatableDropDown(configId, parent, labelText, 56, values, indexMap);
    }
    
    public LabeledNumberTextBoxWidget createSmallLabeledUpdatableTextBox(String configId,
            Composite parent, String labelText, String unit, int precision, double min, double max) {
    	// Updatable number box at width 62.
    	return createLabeledUpdatableTextBox(configId, parent, labelText, unit, 62, precision, min, max, true);
    }
    
    public CTabItem createToxicGasTab(String configId, CTabFolder sensorFolder) {
        // Defaults the first-tab flag to false.
        return createToxicGasTab(configId, sensorFolder, false);
    }
    
    public CTabItem createToxicGasTab(String configId, CTabFolder sensorFolder, boolean first) {
    	ToxicGasTabWidget widget = new ToxicGasTabWidget(this, configId, sensorFolder, first);
    	return widget.getTabItem();
    }

	public LabeledNumberTextBoxWidget createUpdatableAlarmSetPointDisableTextBox(String configId,
            Composite parent, String label, String unit, int precision,
            double min, double max) {
		// Disable-capable set-point box plus companion, with the same width 34 and hidden label as
		// createAlarmSetPointDisableTextBox.
		LabeledNumberTextBoxWidget widget = new LabeledNumberTextBoxDisableWidget(configId, parent, 
				guiMsgResource.getMessage(label), guiMsgResource.getMessage(unit), 34, precision, min, max, false);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
	}
    
	public LabeledNumberTextBoxWidget createUpdatableAlarmSetPointTextBox(String configId,
		Composite parent, String label, String unit, int precision,
		double min, double max) {
		// Ordinary updatable number box at the set-point width of 34, label hidden.
		return createLabeledUpdatableTextBox(configId, parent, label, unit, 34, precision, min, max, false);
	}

    public PasswordSettingWidget createUpdatablePasswordSettingWithButton(String configId,
			Composite parent, String labelText, boolean isString, int length) {
		// Same widget as createPasswordSettingWithButton, plus its companion.
		PasswordSettingWidget widget = new PasswordSettingWidget(configId, parent, guiMsgResource.getMessage(labelText), isString, length);
    	controlsMap.put(configId, widget);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return widget;
	}

	public RadioButtonWidget createUpdatableRadioButton(String configId,
			Composite parent, String text) {
    	RadioButtonWidget  widget =  new RadioButtonWidget(configId, parent, guiMsgResource.getMessage(text));
    	controlsMap.put(configId,  widget);
        // The empty label fills one grid cell, so the companion check box lands one cell further
        // along than in the other updatable methods.
        new Label(parent, SWT.NONE);
    	createLabeledCheckBox(configId+"Updatable", parent, "");
    	return  widget;
	}
    
    /**
     * Used only by the alarm-type listener in applySpecialSettings; it appends to the caller's
     * list rather than returning a new one.
     */
    private void findControls(String key, String matchingConstant, ArrayList<LabeledNumberTextBoxWidget> controls) {
    	String[] split = key.split("_");
		// split[1] is the segment after the first underscore, so the key must contain one or an
		// ArrayIndexOutOfBoundsException follows. For "Profile1_CO_LowAlarmType" this looks up
		// "CO_MgPerM3". Only whether that entry exists matters, not its checked state, and it must
		// be a check-box widget for the cast to hold.
		LabeledCheckBoxWidget control = (LabeledCheckBoxWidget)controlsMap.get(split[1]+"_"+matchingConstant);
		
		if(control!=null) {
			// Both lookups are added unchecked, so when the marker exists, keys such as
			// "Profile1_CO_LowAlarmSetPointMgM3" and "Profile1_CO_LowAlarmSetPointPPM" must both
			// be registered, or the caller's setEnable loop meets null.
			controls.add((LabeledNumberTextBoxWidget)controlsMap.get(key.split("Type")[0]+"SetPointMgM3"));
			controls.add((LabeledNumberTextBoxWidget)controlsMap.get(key.split("Type")[0]+"SetPointPPM"));
		}			
	}

	public NameValuePairModel getControl(String configId) {
        // Returns null for an ID that was never registered.
        return controlsMap.get(configId);
    }

    public Map<String,NameValuePairModel> getControlsMap() {
        // Hands out the live registry itself, not a copy, so changes made by callers affect every
        // later lookup, value collection and set pass.
        return controlsMap;
    }

    
    /**
     * Each control contributes its own name-value map, and a TreeMap sorts the merged result by
     * key. If two controls report the same key, the one iterated later wins, and ConcurrentHashMap
     * gives no iteration order, so keys must be unique across controls for the result to be
     * predictable.
     */
    public Map<String,String> getValues() throws ParseException {
    	Map<String,String> nameValuePairMap = new TreeMap<String,String>();
    	
		for(NameValuePairModel model : controlsMap.values()) {
			Map<String,String> value = model.getValue();
			// A control returning null contributes nothing.
			if(value != null) {
				nameValuePairMap.putAll(value);
			}
		}
    	
	    		
		return nameValuePairMap;
    }

    public void setDeviceValues(Map<String,String> values) throws Exception {
    	// Walks the registry and hands the whole incoming map to each control whose key appears in
    	// it. The first failing control stops the loop and the exception propagates, leaving
    	// earlier controls updated and later ones untouched.
    	for(String key : controlsMap.keySet()) {
    		if(values.keySet().contains(key)) {
    			controlsMap.get(key).setValue(values);
    			
    			/*If Security Key has been updated, then update Retype Security Key, but no update if other fields are updated*/
    			if(key.equals("SecurityKey")) {
	    			// A one-entry map is built so that only the retype control is fed, with the
	    			// same value as SecurityKey. RetypeSecurityKey must be registered whenever
	    			// SecurityKey is, or get returns null and this throws.
	    			Map<String,String> tempMap = new TreeMap<String,String>();
	    			tempMap.put("RetypeSecurityKey", values.get("SecurityKey"));
	    			controlsMap.get("RetypeSecurityKey").setValue(tempMap);
    			}
    		}
    	}
    }

    /**
     * Ticks the companion of each incoming key that has one, then loads the values through
     * setDeviceValues. Because the ticks come first, a failure while loading leaves them in place;
     * keys without a companion are only loaded.
     */
    public void setDeviceUpdatableValues(Map<String,String> values) throws Exception {
    	for(String key : values.keySet()) {
    		String updatableKey = key + "Updatable";	
    		if(controlsMap.keySet().contains(updatableKey)) {
    			((LabeledCheckBoxWidget) controlsMap.get(updatableKey)).setValue(true);
    		}
    	}
    	setDeviceValues(values);    	
    }
    
    /**
     * Iterates the incoming keys rather than the registry and catches per control, so a failing
     * control is logged and the remaining ones are still set, unlike setDeviceValues.
     */
    public void setDefaultValues(Map<String,String> values) {
    	for(String key : values.keySet()) {
    		if(controlsMap.keySet().contains(key)) {
    			try {
    				controlsMap.get(key).setValue(values);
    			} catch(Exception e) {
    				log.error("Error: ", e);
    			}
    		}
    	}
    }

    /**
     * Same loop as setDeviceValues without the SecurityKey mirroring; exceptions propagate and
     * stop the loop.
     */
    public void setNetworkValues(Map<String,String> values) throws Exception {
    	for(String key : controlsMap.keySet()) {
    		if(values.keySet().contains(key)) {
    			controlsMap.get(key).setValue(values);
    		}
    	}    	
    }

    public void setValues(Map<String,String> values) throws Exception {
    	// The channel selection is loaded first and unconditionally, so
    	// "ExternalChannel_ChannelSelection" must be registered or this throws
    	// NullPointerException before anything else is set; its exception is not caught.
    	final NameValuePairModel profile1ChannelSelection = controlsMap.get("ExternalChannel_ChannelSelection");
    	profile1ChannelSelection.setValue(values);
    	for(String key : controlsMap.keySet()) {
    		// Skipping every key containing "ChannelSelection" keeps the selection from being
    		// applied twice; any other key with that text is never set by this method. Other
    		// failures are logged per control and the loop continues.
    		if(values.keySet().contains(key)&& key.indexOf("ChannelSelection") < 0) {
    			try {
    				controlsMap.get(key).setValue(values);
    			} catch(Exception e) {
    				log.error("Error: ", e);
    			}
    		}
    	}
    }

    /**
     * Unticks each companion through setValue(false); no selection listener is invoked directly
     * here, and the setting controls' own values are left alone.
     */
    public void resetAllUpdatable() {
    	for(String key : controlsMap.keySet()) {
    		if(key.endsWith("Updatable")) { 
    			((LabeledCheckBoxWidget)controlsMap.get(key)).setValue(false);
    		}
    	}
    }
    
    /**
     * Same loop as resetAllUpdatable, acting on every companion in the registry.
     */
    public void resetConneX1Updatable() {
    	for(String key : controlsMap.keySet()) {
    		if(key.endsWith("Updatable")) { 
    			((LabeledCheckBoxWidget)controlsMap.get(key)).setValue(false);
    		}
    	}
    }
    
    /**
     * Attaches one listener to each companion present at call time, so it must run after all
     * updatable controls are created; companions added later get none, and a second call attaches
     * a second listener to each.
     */
    public void addUpdatableListener() {
    	for(final String key : controlsMap.keySet()) {
    		if(key.endsWith("Updatable")) {
    			final LabeledCheckBoxWidget updatableControl = (LabeledCheckBoxWidget)controlsMap.get(key);
    	    	updatableControl.addSelectionListener(new SelectionAdapter() {
    	    		@Override
    	    		public void widgetSelected(SelectionEvent event) {
    	    		   
    	    			final Button source = (Button) event.getSource();
    	    			// Strips the suffix to find the paired control. For example,
    	    			// "SecurityKeyUpdatable" gives "SecurityKey", which must be registered,
    	    			// either as is or with the "Profile1_" prefix used by profile controls.
    	    			String[] split = key.split("Updatable");

    	    			NameValuePairModel nameValuePairModel = controlsMap.get(split[0]);
    	    			if(nameValuePairModel == null) {
    	    				nameValuePairModel = controlsMap.get("Profile1_"+split[0]);
    	    			}
    	    			// setEnable receives the companion's full key along with the new check
    	    			// state. If neither the bare nor the "Profile1_" lookup finds a control,
    	    			// this throws NullPointerException.
    	    			nameValuePairModel.setEnable(source.getSelection(), key);

    	    			/* Keep check on Retype Security Key to avoid updation of this field without updation of SecurityKey*/
    	    			if(split[0].equals("SecurityKey")) {
    	    				// Only the retype companion's check state is mirrored; it must be
    	    				// registered whenever the SecurityKey companion is, or this throws.
    	    				LabeledCheckBoxWidget retypeUpdateButton = (LabeledCheckBoxWidget) controlsMap.get("RetypeSecurityKeyUpdatable");
    	    				retypeUpdateButton.setValue(source.getSelection());
    	    			}
    	    		}
    	    	});
    		}
    	}
    }
    
    public LabeledStringTextBoxWidget createLabeledEncryptedTextBox(String configId,
    		Composite parent, String labelText, int textLimit, String encoding) {
    	// Encrypted-string box without a companion, editable, with zero width and height.
    	LabeledStringTextBoxWidget widget = new LabeledEncryptedStringTextBoxWidget(configId, 
    			parent, guiMsgResource.getMessage(labelText), true, 0, 0, textLimit, encoding);
    	controlsMap.put(configId, widget);
    	return widget;
    }

    /**
     * Disabled companions are skipped and keep their current state, so after checkAll(true) some
     * companions may still be unticked.
     */
    public void checkAll(boolean check) {
    	for(String key : controlsMap.keySet()) {
    		if(key.endsWith("Updatable")) { 
    			LabeledCheckBoxWidget updatableControl = (LabeledCheckBoxWidget)controlsMap.get(key);
    			if(updatableControl.getCheckbox().isEnabled()) {
    				updatableControl.setValue(check);
    			}
    		}
    	}
    }
    
    public void createCheckBox(Composite parent, int horizontalIndent) {
		// Unregistered and not returned, so from the factory's point of view it only fills a grid
		// cell.
		Button checkbox = new Button(parent, SWT.CHECK);  
		GridData gridData=new GridData(); 
		gridData.grabExcessHorizontalSpace =true;
		// Indent is set only when positive; GridData's default indent is already 0.
		if(horizontalIndent > 0) {
			gridData.horizontalIndent= horizontalIndent;
		}
		checkbox.setLayoutData(gridData);
	}
    
    public LabeledSpinnerWidget createSpinner(String configId, Composite parent, int min, int max, int precision, int width) {
    	// No label or unit; min, max, precision and width go to the widget as given.
    	LabeledSpinnerWidget widget = new LabeledSpinnerWidget(configId, parent, min, max, precision, width); 
    	controlsMap.put(configId, widget); 
    	return (widget); 
    
    }

	public LabeledSpinnerWidget createLabeledUpdatableSpinner(String configId, Composite parent, int min, int max, int precision, int width) {
		// Same spinner as createSpinner plus its companion check box.
		LabeledSpinnerWidget widget = new LabeledSpinnerWidget(configId, parent, min, max, precision, width); 
		controlsMap.put(configId, widget); 
		createLabeledCheckBox(configId+"Updatable", parent, "");
		return (widget);
	}
	
    public LabeledSpinnerWidget createLabeledSpinner(String configId, Composite parent, int min, int max, int precision, int width, int horizontalAlignment, int horizontalIndent, int horizontalSpan, boolean displayLabel, String labeltext, String unit) {
        // labeltext and unit go to the widget as given, without a message lookup, unlike most
        // other labels here.
        LabeledSpinnerWidget widget = new LabeledSpinnerWidget(configId, parent, min, max, precision, width, horizontalAlignment, horizontalIndent, horizontalSpan, displayLabel, labeltext, unit); 
    	controlsMap.put(configId, widget); 
		return (widget);
    } 		

	public LabeledTimeWidget createUpdatableLabeledTimeWidget(String configId, Composite parent, String labelText) {
		// Translated label, then the companion check box.
		LabeledTimeWidget widget = new LabeledTimeWidget(configId, parent, guiMsgResource.getMessage(labelText));		
		controlsMap.put(configId, widget);
		createLabeledCheckBox(configId+"Updatable", parent, "");
		return widget;
	}

    /**
     * Keeps the master select-all button in step with the companions: it ends up checked when
     * every enabled companion is checked, and unchecked otherwise; disabled companions do not
     * count. Example: with A checked, B unchecked but disabled and C checked, the master is
     * checked; once B is enabled and still unticked, the next click on any box clears it.
     */
    private class SelectAllListener extends SelectionAdapter{
    	@Override
    	public void widgetSelected(SelectionEvent event) {
    		Button control = (Button) noneSettingControlsMap.get("SelectUnselectAll");
    	    // Screens without a registered master button skip the scan entirely.
    	    if(control!=null){
    	    	boolean selectAll = true;
    	    	for(String key : controlsMap.keySet())  
    	    	{
    	    		// Only companion keys count; plain labeled check boxes that also carry this
    	    		// listener are not examined.
    	    		if(!key.endsWith("Updatable")){
    	    			continue;
    	    		}        			
    	    		LabeledCheckBoxWidget updatableControl = (LabeledCheckBoxWidget)controlsMap.get(key);
        			
        			// One enabled, unticked companion is enough to clear the master, so the scan
        			// stops there.
        			if(updatableControl.getCheckbox().isEnabled()&&!updatableControl.isSelected()){
        				selectAll = false;
        				break;
        			}
        			
    			}
    	    	// With no companions at all, selectAll keeps its initial true and the master ends
    	    	// up checked.
    	    	control.setSelection(selectAll);
    	    }
    	}
    }
    
}
