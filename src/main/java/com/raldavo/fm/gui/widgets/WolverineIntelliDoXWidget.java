package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.text.ParseException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Wolverine Dock IntelliDoX Widget
 */
public class WolverineIntelliDoXWidget {
    /** The associated GUI Factory */
    private FMGUIFactory factory;
	
	/** The GUI message resources */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	/** The GUI dialog message resources */
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
    /** Dock and Device profile folder */
    private CTabFolder profileFolder;
    
    /**
     * Built by the CTabFolder constructor; the no-arg constructor leaves this, factory and
     * profileFolder null.
     */
    private WolverineIntelliDoXConfigWidget wvrIntelliDoXConfigWidget;
    /**Non Compliance checkbox*/
    public static LabeledCheckBoxWidget nonComplianceUpdatableCheckbox;
    
    /**
	 * The text label for user options (Not modifiable). 
	 */
	public static Label userOptsTextLabel;
	
	 /** The Toggle for check all Updatable*/
    public static Button selectAll;
	
    /**
     * Builds no UI, so every method that uses factory, profileFolder or the config widget throws
     * NullPointerException on an instance made this way.
     */
    public WolverineIntelliDoXWidget() {
    	
    }
    
    /**
	 * WIDGET - Create the User-Controllable field GUI Widgets
	 * 
	 * @param deviceFolder
	 */
    public WolverineIntelliDoXWidget(CTabFolder deviceFolder) {
    	factory = new FMGUIFactory();
    	
    	CTabItem wvrTabItem = new CTabItem(deviceFolder, SWT.NONE);
		wvrTabItem.setText(Devices.getText(Devices.WR));
						
		// The tab content must be a child of deviceFolder itself, because CTabItem.setControl
		// rejects a control with any other parent.
		Composite wvrComp = new Composite(deviceFolder, SWT.NONE);
		wvrComp.setLayout(new GridLayout());
		wvrComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		wvrTabItem.setControl(wvrComp);
		
		
		final Button selectAllButton = new Button(wvrComp,SWT.CHECK);
		selectAll = selectAllButton;
		selectAll.setText(dialogMsgResource.getMessage("SelectUnselectAllUpdatable"));
		factory.addNoneSettingControl("SelectUnselectAll", selectAll);
		selectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				factory.checkAll(selectAllButton.getSelection());
				}
			});
        profileFolder = new CTabFolder(wvrComp, SWT.H_SCROLL | SWT.V_SCROLL);
        profileFolder.setSimple(false);
        // "select all" only applies to the first (device) tab
        profileFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// This relies on createDeviceConfigurationTab running first, so index 0 is the
				// device tab.
				selectAllButton.setEnabled(profileFolder.getSelectionIndex()==0);
				}
			});

        // Call order sets the tab indices: device configuration at 0, IntelliDoX configuration
        // after it.
        createDeviceConfigurationTab(profileFolder);
        createIntelliDoxConfigurationTab(profileFolder);
		
		// A programmatic selection sends no selection event, so selectAll keeps its initial
		// enabled state here.
		profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		profileFolder.pack();
		// Runs last, after both tabs and all factory-created controls exist.
		addUpdatableListener();
    }
    
    /**
     * create IntelliDox Configuration tab. 
     * 
     * @param profileFolder
     */
    private void createIntelliDoxConfigurationTab(CTabFolder profileFolder) {
    	wvrIntelliDoXConfigWidget = new WolverineIntelliDoXConfigWidget(profileFolder);
	}
    
    /**
  	 * Part of WIDGET - Create the Device configuration tab
  	 * 
  	 * @param profileFolder
  	 */
  	private void createDeviceConfigurationTab(CTabFolder profileFolder) {
  		CTabItem deviceTab = new CTabItem(profileFolder, SWT.NONE);
  		deviceTab.setText(guiMsgResource.getMessage("WVR_DeviceConfig"));
  		
  		// Parent must be profileFolder for deviceTab.setControl to accept it.
  		Composite deviceTabComp = new Composite(profileFolder, SWT.NONE);
  		deviceTab.setControl(deviceTabComp);

  		//The main Composite
  		GridLayout deviceTabLayout = new GridLayout();
  		deviceTabLayout.makeColumnsEqualWidth = true;
  		deviceTabComp.setLayout(deviceTabLayout);
  		deviceTabComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  		
  		Composite mainComposite = new Composite(deviceTabComp, SWT.NONE);
  		GridLayout mainLayout = new GridLayout();
  		mainLayout.numColumns = 2;
  		mainComposite.setLayout(mainLayout);
  		
  		// ---- Left side ----
  		// Put the separate sets of features into a left and right column:
  		// User Options on the left, Sensor Configuration on the right
  		Composite leftComposite = new Composite(mainComposite, SWT.NONE);
  		leftComposite.setLayout(new GridLayout());
  		leftComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
  		
  		createDeviceConfigurationPart(leftComposite);
  		// ---- End of left side column ----
  		
  		// ---- Right side ----
  		Composite rightComposite = new Composite(mainComposite, SWT.NONE);
  		rightComposite.setLayout(new GridLayout());
  		rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
  		createSensorConfigurationPart(rightComposite);
  		// ---- End of right side column ----
  	}
  	
  	/**
	 * Part of WIDGET - Create the user controllable fields.
	 * 
	 * @param leftComposite
	 */
	private void createDeviceConfigurationPart(Composite leftComposite) {
		Group userOptsGroup = new Group(leftComposite, 1);
		userOptsGroup.setText(guiMsgResource.getMessage("user_options"));
		// The header row fills the three columns with Enabled, Updatable and a spacer, and each
		// option row below ends with drawSpacer.
		userOptsGroup.setLayout(new GridLayout(3, false));
        userOptsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userOptsGroup.setFont(FMGUIFactory.getIXHeadingFont(userOptsGroup));
		
		// The description label and every option label use this width, which keeps the control
		// column aligned.
		int labelWidth = 310;
		int checkboxWidth = 0;
		int textBoxWidth = 50;
		
		//User Options Text Label
		userOptsTextLabel = WidgetElements.createWrappedLabel(userOptsGroup, "UserOptDescription", SWT.NONE, 0, labelWidth, 45, 0);
		
		WidgetElements.createLabel(userOptsGroup,"Enabled");
		WidgetElements.createLabel(userOptsGroup,"Updatable", SWT.NONE, 0, GridData.END);
		WidgetElements.drawSpacer(userOptsGroup);
		
		WidgetElements.createLabel(userOptsGroup,"deviceConf_travelMode", SWT.NONE, labelWidth);
		factory.createUpdatableReverseCheckBox("EnableTravelMode", userOptsGroup,"",SWT.NONE,15,checkboxWidth);			
		WidgetElements.drawSpacer(userOptsGroup);
		
		WidgetElements.createLabel(userOptsGroup,"deviceConf_stealthMode", SWT.NONE, labelWidth);
		factory.createUpdatableCheckBox("EnableStealthMode", userOptsGroup,"",SWT.NONE,15, checkboxWidth);
		WidgetElements.drawSpacer(userOptsGroup);
		
		WidgetElements.createLabel(userOptsGroup,"AlarmLatch", SWT.NONE, labelWidth);
		factory.createUpdatableCheckBox("EnableAlarmLatch", userOptsGroup,"",SWT.NONE,15, checkboxWidth);
		WidgetElements.drawSpacer(userOptsGroup);
		
	    WidgetElements.createLabel(userOptsGroup,"AVVTime", SWT.NONE, labelWidth);
		// The factory receives a range of 2.0 to 10.0 with the unit "min", and a warning text
		// looked up here.
		factory.createLabeledUpdatableNumberTextBox("AVVTime", userOptsGroup, "AVVTime","min",textBoxWidth, SWT.NONE, 2.0, 10.0,false,0,1,1,false,"",false,guiMsgResource.getMessage("AVVTimeWarningMessage"));
	
		WidgetElements.drawSpacer(userOptsGroup);
		
		WidgetElements.createLabel(userOptsGroup,"ConfigProtectionKey", SWT.NONE, labelWidth);
		factory.createLabeledPasswordUpdatableTextBox("ConfigProtectionKey", userOptsGroup, "", 16,120,"US-ASCII");

		// The parent is leftComposite, not the group, so the selector sits below User Options. It
		// uses the same WR as the tab title lookup and the binding call below.
		TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(leftComposite, factory, Devices.WR);
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.WR, timeZoneWidget);
	}
	
	/**
	 * Part of WIDGET - Create the GUI for all the Sensor Configuration fields
	 * @param rightComposite
	 */
	private void createSensorConfigurationPart(Composite rightComposite) {
		Group sensorConfigGroup = new Group(rightComposite, SWT.NONE);
		sensorConfigGroup.setText(guiMsgResource.getMessage("WVR_SensorConfig"));
		sensorConfigGroup.setFont(FMGUIFactory.getIXHeadingFont(sensorConfigGroup));
		sensorConfigGroup.setLayout(new GridLayout());
		sensorConfigGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite sensorConfigComp = new Composite(sensorConfigGroup, SWT.NONE);
		sensorConfigComp.setLayout(new GridLayout());
		
		CTabFolder sensorFolder = new CTabFolder(sensorConfigComp, SWT.H_SCROLL | SWT.V_SCROLL);
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		sensorFolder.setSimple(false);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		sensorFolder.setLayoutData(gridData);
		
		// Creation order sets the tab order, so setSelection(0) below selects H2S.
		factory.createWVRDockGasTab("H2S", sensorFolder, false);
		factory.createWVRDockGasTab("CO", sensorFolder, false);
		factory.createWVRDockGasTab("O2", sensorFolder, false);
		factory.createWVRDockGasTab("LEL", sensorFolder, false);
		
		sensorFolder.setSelection(0);
	}

	/**
	 * Replays a Selection event on the current checkbox without changing its state. SWT supplies a
	 * fresh Event for the null argument. Does nothing while the static field is null.
	 */
	public void notifyNonComplianceButtonListener(){
		if(nonComplianceUpdatableCheckbox!=null){
			nonComplianceUpdatableCheckbox.getCheckbox().notifyListeners(SWT.Selection, null);
		}
	}
	private void addUpdatableListener(){
		factory.addUpdatableListener();
	}
	
	/**
	 * Set values for device
	 * @param values   Map consisting of the config File name and values
	 * @throws Exception 
	 */
	public void setValues(Map<String, String> values) throws Exception {
		factory.setDeviceValues(values);
	}
	
	/**Set values for Dock
	 * @param values   Map consisting of the config File name and values
	 * @throws Exception
	 */
	public void setDockValues(Map<String, String> values) throws Exception 
	{
		// Needs the config widget built by the CTabFolder constructor.
		wvrIntelliDoXConfigWidget.setValues(values);
	}
	
	/**Get values for Dock
	 * @return Map consisting of the config File name and values
	 * @throws ParseException
	 */	
	public Map<String, String> getDockValues() throws ParseException {
		return wvrIntelliDoXConfigWidget.getValues();
	}
	public void resetUpdatable()
	{
		factory.resetConneX1Updatable();
	}



	public FMGUIFactory getFactory() {
		return factory;
	}

	/**Set Updatables for Device
	 * @param values   Map consisting of the config File name and values
	 * @throws Exception 
	 */
	public void setUpdatableValues(Map<String, String> values) throws Exception {
		factory.setDeviceUpdatableValues(values);
	}
		/**
		 * Returns the user-options description label, the static one from the most recently built
		 * widget.
		 */
		public Label getTimeDependentPrefText()
		{
			return userOptsTextLabel;
		}

		/**
		 * select a tab of the profile folder
		 * @param folderIndex
		 */
		public void setFolderSelection(int folderIndex) {
			// Setting the selection this way fires no selection event, so selectAll is enabled
			// or disabled here to match the new tab.
			profileFolder.setSelection(folderIndex);
			selectAll.setEnabled(profileFolder.getSelectionIndex()==0);
			
		}
		public Button getSelectAll() {
			return selectAll;
		}


}
