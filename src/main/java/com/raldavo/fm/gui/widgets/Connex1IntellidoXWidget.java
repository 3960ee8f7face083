/*
 * Builds the device's settings page as a tab in the given folder. Inside it sits a profile folder
 * holding a General tab, a dock profile tab, a Network tab and a config widget. Every setting
 * control is created through one FMGUIFactory. The public methods later use that same factory to
 * load values, tick or reset the update boxes, and hand the factory out. Listeners tie dependent
 * controls together, such as the security mode and the key fields, or the password check boxes and
 * the password button. validate() checks the network security fields, and handleError() reports a
 * failure and flags the matching field on the UI thread.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class Connex1IntellidoXWidget
{
	/**
	 * One factory instance owns every control made below. checkAll, setDeviceValues, getControl
	 * and resetConneX1Updatable all act on the controls registered here, so every control must be
	 * made through this same instance.
	 */
	private FMGUIFactory factory = new FMGUIFactory();

	/**
	 * These network controls are kept as fields, not locals, because validate() and handleError()
	 * read and change them after the constructor has returned.
	 */
	private LabeledDropDownWidget securityModeDropDown;
	private LabeledStringTextBoxWidget securityKeyTextBox;
	private LabeledStringTextBoxWidget retypeSecurityKeyTextBox;
	private LabeledStringTextBoxWidget ssidTextBox;
	private CTabFolder profileFolder;
	private ConneX1IntellidoXConfigWidget conneX1DockConfigWidget;
	private LabeledStringTextBoxWidget locationAnchorSSIDTextBox;
	
	/**
	 * Group titles come from the GUI message resource. Labels, tab names and dialog texts come
	 * from the dialog resource. Both are static, so every instance shares them.
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
		.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory
		.getDialogMessageResource();
	
	/**
	 * The profile folder is filled in tab order: General, the factory's dock tab, Network, then
	 * the config widget. The update listener and the select-all handler are attached only after
	 * every control exists.
	 */
	public Connex1IntellidoXWidget(CTabFolder deviceFolder)
	{
		
		//Creating a ConneX1 Tab with default parameters
		CTabItem conneX1TabItem = new CTabItem(deviceFolder, SWT.NONE);
		conneX1TabItem.setText(Devices.getText(Devices.C1));
		Composite connex1Comp = new Composite(deviceFolder, SWT.NONE);
		connex1Comp.setLayout(new GridLayout());
		connex1Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		conneX1TabItem.setControl(connex1Comp);

		//Creating Folder inside the ConneX1 Tab.
		final Button selectAll = new Button(connex1Comp,SWT.CHECK);
		selectAll.setText(dialogMsgResource.getMessage("SelectUnselectAllUpdatable"));
		// The select-all box is registered with the factory under its own name, apart from the
		// setting controls.
		factory.addNoneSettingControl("SelectUnselectAll",selectAll);
		profileFolder = new CTabFolder(connex1Comp,SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);
		profileFolder.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				// The select-all box is disabled only while the tab at index 3 is showing. That
				// index depends on how many tabs are added before it below, so inserting or
				// reordering tabs changes which tab turns the box off.
				selectAll.setEnabled(profileFolder.getSelectionIndex() != 3);
			}
		});
				

		//General Folder
		//Created the various Composite inside the General Folder
		CTabItem generalTab = new CTabItem(profileFolder, SWT.NONE);
		generalTab.setText(dialogMsgResource.getMessage("General"));
		Composite generalComp = new Composite(profileFolder, SWT.NONE);
		generalTab.setControl(generalComp);
		generalComp.setLayout(new GridLayout());
		generalComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// A two-column grid holds the left and right columns of groups on the General tab.
		Composite generalColumns = new Composite(generalComp, SWT.NONE);
		GridLayout columnsLayout = new GridLayout();
		columnsLayout.numColumns = 2;
		generalColumns.setLayout(columnsLayout);

		Composite leftColumn = new Composite(generalColumns, SWT.NONE);
		leftColumn.setLayout(new GridLayout());
		leftColumn.setLayoutData(new GridData(
			GridData.HORIZONTAL_ALIGN_BEGINNING));
		//Creating Assignment Group
		Group assignmentGroup = new Group(leftColumn, SWT.NONE);
		assignmentGroup.setText(guiMsgResource.getMessage("Assignment"));
		assignmentGroup.setFont(FMGUIFactory.getIXHeadingFont(assignmentGroup));

		GridLayout assignmentLayout = new GridLayout();
		assignmentLayout.numColumns = 3;
		assignmentGroup.setLayout(assignmentLayout);
		GridData assignmentData = new GridData();
		assignmentData.horizontalAlignment = GridData.FILL;
		assignmentData.verticalAlignment = GridData.BEGINNING;
		assignmentGroup.setLayoutData(assignmentData);
		// Two empty labels fill the first two cells of the three-column grid, so the "Updatable"
		// heading lands in the third column. The Preferences and Timing groups use the same
		// padding.
		new Label(assignmentGroup, SWT.NONE);
		new Label(assignmentGroup, SWT.NONE);
		Label updatableLabel = new Label(assignmentGroup, SWT.NONE);
		updatableLabel.setText(dialogMsgResource.getMessage("Updatable"));
		factory.createLabeledUpdatableTextBox("OwnerName", assignmentGroup,
			"OwnerName", 10, "UTF-16LE");
		factory.createLabeledUpdatableTextBox("DistributorName",
			assignmentGroup, "DistributorName", 10, "UTF-16LE");
		factory.createLabeledUpdatableTextBox("DistributorContactInfo",
			assignmentGroup, "DistributorContactInfo", 30, "UTF-16LE");

		//Creating Passcode Group
		Group passCodeGroup = new Group(leftColumn, SWT.NONE);
		passCodeGroup.setText(guiMsgResource.getMessage("Passcode"));
		passCodeGroup.setFont(FMGUIFactory.getIXHeadingFont(passCodeGroup));
		GridLayout passCodeLayout = new GridLayout();
		passCodeLayout.numColumns = 2;
		passCodeGroup.setLayout(passCodeLayout);
		passCodeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(passCodeGroup, SWT.NONE);
		Label passCodeLabel = new Label(passCodeGroup, SWT.NONE);
		passCodeLabel.setText(dialogMsgResource.getMessage("Updatable"));
		// The passcode grid has two columns, so one empty label is enough, and the heading is
		// right-aligned over the second column.
		passCodeLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		final PasswordSettingWidget passwordButton = factory
			.createUpdatablePasswordSettingWithButton("Password", passCodeGroup,
				"", true, 4);
		final LabeledCheckBoxWidget enableConfigPasswordCheckBox = factory
			.createUpdatableCheckBox("EnableConfigPassword", passCodeGroup,
				"EnableConfigPassword");
		final LabeledCheckBoxWidget enableSwitchOffPasswordCheckBox = factory
			.createUpdatableCheckBox("EnableSwitchOffPassword", passCodeGroup,
				"EnableSwitchOffPassword");

		// An SWT Font holds an operating system resource that the garbage collector does not free.
		// The dispose listener on the tab's composite releases it when that composite is disposed,
		// after the groups that use it are gone. The Assignment and Passcode groups take their
		// font from getIXHeadingFont instead of this one.
		final Font groupFont = new Font(updatableLabel.getDisplay(), "Arial", 8,
			SWT.BOLD);
		connex1Comp.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				groupFont.dispose();
			}
		});

		//Creating Preferences Group
		Group preferenceGroup = new Group(leftColumn, SWT.NONE);
		GridLayout preferenceLayout = new GridLayout();
		preferenceLayout.numColumns = 3;
		preferenceGroup.setLayout(preferenceLayout);
		preferenceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		preferenceGroup.setText(guiMsgResource.getMessage("Preferences"));
		preferenceGroup.setFont(groupFont);
		new Label(preferenceGroup, SWT.NONE);
		new Label(preferenceGroup, SWT.NONE);
		Label preferenceLabel = new Label(preferenceGroup, SWT.NONE);
		preferenceLabel.setText(dialogMsgResource.getMessage("Updatable"));
		preferenceLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		factory.createLabeledUpdatableDropDown("DateFormat", preferenceGroup,
			"DateFormat", new String[] {"mm/dd/yyyy", "dd/mm/yyyy"});
		factory.createLabeledUpdatableDropDown("TimeFormat", preferenceGroup,
			"TimeFormat", new String[] {"12", "24",});

		//Creating TimingIntervals Group
		Group timingGroup = new Group(leftColumn, SWT.NONE);
		timingGroup.setText(guiMsgResource.getMessage("TimingIntervals"));
		timingGroup.setFont(groupFont);
		GridLayout timingLayout = new GridLayout();
		timingLayout.numColumns = 3;
		timingGroup.setLayout(timingLayout);
		timingGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(timingGroup, SWT.NONE);
		new Label(timingGroup, SWT.NONE);
		Label timingLabel = new Label(timingGroup, SWT.NONE);
		timingLabel.setText(dialogMsgResource.getMessage("Updatable"));
		timingLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		final LabeledNumberTextBoxWidget widgetLogInterval = factory.createLabeledUpdatableTextBox("datalogInterval",
			timingGroup, "datalogInterval", "seconds", 0, 1, 600);
		// When focus leaves the data log interval box, the value is cut to a whole number and
		// checked. For example, 3.7 becomes 3 and triggers the warning dialog, while 5 or 0.5
		// (which becomes 0) show nothing. The value itself is not changed.
		widgetLogInterval.addfocusLostListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}

			public void focusLost(FocusEvent e)
			{
				Double value = widgetLogInterval.getDoubleValue();
				try
				{
					int iValue = value.intValue();
					if (iValue >= 1 && iValue < 5)
					{
						MessageBox mb = new MessageBox(e.display.getActiveShell(), SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
						mb.open();
					}
				}
				catch (Exception ex)
				{

				}
			}
		});
		
		factory.createLabeledUpdatableTextBox("BacklightTimeout",
			timingGroup, "BacklightTimeout", "seconds", 0, 0, 30);
		factory.createLabeledUpdatableTextBox("ConfidenceBeepFlashInterval",
			timingGroup, "confidenceBeepInterval", "seconds", 0, 1, 120);
		factory.createLabeledUpdatableTextBox("IntelliFlashInterval",
			timingGroup, "confidenceFlashInterval", "seconds", 0, 1, 120);

		Composite rightColumn = new Composite(generalColumns, SWT.NONE);
		rightColumn.setLayout(new GridLayout());
		rightColumn
			.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		//Creating Messaging Group
		Group safeLinkGroup = new Group(rightColumn, SWT.NONE);
		safeLinkGroup.setLayout(new GridLayout());
		safeLinkGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		safeLinkGroup.setText(guiMsgResource.getMessage("Messaging"));
		safeLinkGroup.setFont(groupFont);

		Composite messageComposite = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout messageLayout = new GridLayout();
		messageLayout.numColumns = 4;
		messageComposite.setLayout(messageLayout);
		messageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(messageComposite, SWT.NONE);
		new Label(messageComposite, SWT.NONE);
		new Label(messageComposite, SWT.NONE);
		Label messageLabel = new Label(messageComposite, SWT.NONE);
		messageLabel.setText(dialogMsgResource.getMessage("Updatable"));

		// Builds the drop-down entries "Message1" through "Message10" from i + 1.
		String[] messages = new String[10];
		for (int i = 0; i < 10; i++)
		{
			messages[i] = "Message" + String.valueOf(i + 1);
		}
		factory.createLabeledUpdatableDropDownWithButton(
			"PreConfigedMessageToLM", messageComposite,
			"PreConfigedMessageToLM", messages, 20, "UTF-16LE");

		
		
		// The enable check box and the startup text box sit in separate three-column composites,
		// so each lines up on its own row inside the Messaging group.
		final Composite enableStartupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout startupCheckLayout = new GridLayout();
		startupCheckLayout.numColumns = 3;
		enableStartupMessageComp.setLayout(startupCheckLayout);
		enableStartupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final LabeledCheckBoxWidget enableStartupMessageCheckBox = factory.createUpdatableCheckBox("EnableStartupMessage", enableStartupMessageComp, "EnableStartupMessage");
		
		
		Composite startupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout startupMessageLayout = new GridLayout();
		startupMessageLayout.numColumns = 3;
		startupMessageComp.setLayout(startupMessageLayout);
		startupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final LabeledStringTextBoxWidget startupMessageTextBox=factory.createLabeledUpdatableTextBox("StartupMessage", startupMessageComp,"StartupMessage",150, 35, 25, "UTF-16LE");
		// The text box is enabled or disabled on each selection event of the check box. Nothing
		// here sets its state when the page is first built.
		enableStartupMessageCheckBox.addSelectionListener(new SelectionAdapter()
		{
			
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				if(enableStartupMessageCheckBox.isSelected())
				{
					startupMessageTextBox.setEnable(true);			
				}
				else
				{
					startupMessageTextBox.setEnable(false);
				}
				
			}
		});
		
		//Creating ManDown Group
		Group mandownGroup = new Group(rightColumn, SWT.NONE);
		mandownGroup.setText(guiMsgResource.getMessage("MandownAlert"));
		mandownGroup.setFont(groupFont);
		mandownGroup.setLayout(new GridLayout());
		mandownGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite mandownAlertComp = new Composite(mandownGroup, SWT.NONE);
		GridLayout mandownAlertLayout = new GridLayout();
		mandownAlertLayout.numColumns = 2;
		mandownAlertComp.setLayout(mandownAlertLayout);
		mandownAlertComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(mandownAlertComp, SWT.NONE);
		Label mandownLabel = new Label(mandownAlertComp, SWT.NONE);
		mandownLabel.setText(dialogMsgResource.getMessage("Updatable"));
		mandownLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		factory.createUpdatableCheckBox("EnableMandownFeature", mandownAlertComp,
			"EnableMandownFeature");

		Composite mandownSettingsComp = new Composite(mandownGroup, SWT.NONE);
		GridLayout mandownSettingsLayout = new GridLayout();
		mandownSettingsLayout.numColumns = 3;
		mandownSettingsComp.setLayout(mandownSettingsLayout);
		mandownSettingsComp
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		factory.createLabeledUpdatableTextBox("MandownTimeout",
			mandownSettingsComp, "MandownTimeout", "seconds", 0, 1, 120);
		factory.createLabeledUpdatableTextBox("MandownSensitivity",
			mandownSettingsComp, "MandownSensitivity", "", 0, 0, 100);
		// This listener and the next one apply the same rule: the password button is enabled while
		// either password check box is ticked. Because each listener reads both boxes, clearing
		// one box leaves the button enabled while the other stays ticked.
		enableConfigPasswordCheckBox.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				passwordButton
					.setEnable(enableConfigPasswordCheckBox.isSelected()
						|| enableSwitchOffPasswordCheckBox.isSelected());
			}
		});
		enableSwitchOffPasswordCheckBox
			.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent arg0)
				{
					passwordButton
						.setEnable(enableConfigPasswordCheckBox.isSelected()
							|| enableSwitchOffPasswordCheckBox.isSelected());
				}
			});

		//Creating Security Group
		final Group securityGroup = factory.createLabeledGroup(rightColumn, 2,
			"Security");
		new Label(securityGroup, SWT.NONE);
		factory.createUpdatableLabel(securityGroup);
		factory.createUpdatableCheckBox("EnableCalibrationLock", securityGroup,
			"EnableCalibrationLock");
		factory.createUpdatableCheckBox("EnableForceCalibration", securityGroup,
			"EnableForceCalibration");
		factory.createUpdatableCheckBox("EnableForceBump", securityGroup,
			"EnableForceBump");
		
		factory.createUpdatableCheckBox("EnableWirelessModeSelection", securityGroup, "EnableWirelessModeSelection");
		//Creating Behaviour Group
		Group behaviourGroup = factory.createLabeledGroup(rightColumn, 1,
			"Behaviour");

		Composite behaviourComp = new Composite(behaviourGroup, SWT.NONE);
		GridLayout behaviourLayout = new GridLayout();
		behaviourLayout.numColumns = 2;
		behaviourComp.setLayout(behaviourLayout);
		behaviourComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(behaviourComp, SWT.NONE);
		factory.createUpdatableLabel(behaviourComp);
		factory.createUpdatableCheckBox("EnableConfidenceBeep", behaviourComp,
			"EnableConfidenceComplianceBeep");
		
		factory.createUpdatableCheckBox("EnableConfidenceFlash", behaviourComp,
			"EnableIntelliFlash");
		factory.createUpdatableCheckBox("EnableBeepPerKeyPress", behaviourComp,
			"EnableBeepPerKeyPress");
		factory.createUpdatableCheckBox("EnableLatchingAlarm", behaviourComp,
			"EnableLatchingAlarm");
		factory.createUpdatableCheckBox("EnableWiFi", behaviourComp,
				"EnableWiFi");

		Composite operationModeComp = new Composite(behaviourGroup, SWT.NONE);
		GridLayout operationModeLayout = new GridLayout();
		operationModeLayout.numColumns = 3;
		operationModeComp.setLayout(operationModeLayout);
		operationModeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		factory
			.createLabeledUpdatableDropDown("DefaultOperationMode",
				operationModeComp, "DefaultOperationMode", new String[] {
					"Standard", "Stealth", "Safe"});

		//-------------- Connex1Dock----------------------------
		factory.createConnex1DockProfileTab(profileFolder);


		//Network Folder
		//Creating Network TAB
		CTabItem networkTab = new CTabItem(profileFolder, SWT.NONE);
		networkTab.setText(guiMsgResource.getMessage("NetworkInformation"));
		Composite tabComp = new Composite(profileFolder, SWT.NONE);
		networkTab.setControl(tabComp);
		GridLayout tabLayout = new GridLayout();
		tabComp.setLayout(tabLayout);
		Composite networkComp = new Composite(tabComp, SWT.BORDER);
		GridLayout networkLayout = new GridLayout();
		networkLayout.numColumns = 3;
		networkComp.setLayout(networkLayout);

		new Label(networkComp, SWT.NONE);
		new Label(networkComp, SWT.NONE);
		Label networkLabel = new Label(networkComp, SWT.NONE);
		networkLabel.setText(dialogMsgResource.getMessage("Updatable"));
		factory.createUpdatableRadioButton("DHCP", networkComp, "UseDHCP");

		// Builds the channel choices "1" through "13".
		final String[] channelList = new String[13];
		for (int i = 0; i < channelList.length; i++)
		{
			channelList[i] = String.valueOf(i + 1);
		}
		factory.createLabeledUpdatableSelectionTextBoxWithButton(
			"ScanChannelList", networkComp, "ScanChannelList", channelList,
			"ChannelNumber", 1);

		// The order of this array sets the indexes that the listener and validate() rely on: 0 is
		// Disabled, 1 is WEP, and 2 to 4 are the WPA variants. Reordering it changes which checks
		// run.
		securityModeDropDown = factory.createLabeledUpdatableDropDown(
			"SecurityMode", networkComp, "SecurityMode", new String[] {
				"Disabled", "WEP", "WPA-Personal", "WPA2-Personal",
				"WPA2-Mixed"});
		securityKeyTextBox = factory.createLabeledEncryptedUpdatableTextBox(
			"SecurityKey", networkComp, "SecurityKey", 64, "US-ASCII");
		retypeSecurityKeyTextBox = factory
			.createLabeledEncryptedUpdatableTextBox("RetypeSecurityKey",
				networkComp, "RetypeSecurityKey", 64, "US-ASCII");
		// The retype field gets no visible update box of its own. The cast assumes the factory
		// registered a LabeledCheckBoxWidget under this name; any other type throws
		// ClassCastException while the page is built.
		LabeledCheckBoxWidget updateBox = (LabeledCheckBoxWidget) factory
			.getControl("RetypeSecurityKeyUpdatable");
		updateBox.setVisible(false);

		// Choosing index 0 (Disabled) disables both key fields, and any other mode enables them.
		// resetBackground clears a warning colour that handleError may have set.
		securityModeDropDown.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				securityKeyTextBox.resetBackground();
				securityKeyTextBox
					.setEnable(securityModeDropDown.getSelectionIndex() != 0);
				retypeSecurityKeyTextBox.resetBackground();
				retypeSecurityKeyTextBox
					.setEnable(securityModeDropDown.getSelectionIndex() != 0);
			}
		});

		ssidTextBox = factory.createLabeledUpdatableTextBox("ESSID",
			networkComp, "SSID", 32, "US-ASCII");
		final LabeledCheckBoxWidget enableSSIDScanCheckBox = factory
			.createLabeledUpdatableCheckBox("EnableDirectedSSIDScan",
				networkComp, "EnableDirectedSSIDScan");
		locationAnchorSSIDTextBox = factory.createLabeledUpdatableTextBox("LocationAnchorSSID",
			networkComp, "LocationAnchorSSID", 32, "US-ASCII");
		// The location anchor SSID box is enabled only while directed SSID scanning is ticked.
		enableSSIDScanCheckBox.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				locationAnchorSSIDTextBox.setEnable(enableSSIDScanCheckBox.isSelected());
			}
			
		});
		
		factory.createLabeledUpdatableIPAddressBox("LMIPAddress",
			networkComp, "LMIPAddress", false);
		factory.createLabeledUpdatableIPAddressBox("FTPServerIP",
			networkComp, "FTPServerIP", false);
		factory.createLabeledUpdatableTextBox("LMUDPPort", networkComp,
			"LMUDPPort", "", 0, 1, 65535);
		
		
		// The config widget is built on profileFolder after the Network tab has been added, so
		// anything it places in the folder follows the Network tab.
		conneX1DockConfigWidget = new ConneX1IntellidoXConfigWidget(
			profileFolder);
		// Opens on the first tab and applies the shared selection colour before the folder is
		// packed.
		profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,
			FMConstants.colorPercentage, true);
		profileFolder.pack();
		// This runs only after every control above has been made through the factory, so later
		// calls to factory.addUpdatableListener would not cover controls added after this point.
		addUpdatableListener();
		
		selectAll.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				// Passes the box's own state to the factory, so unticking it clears the update
				// boxes as well as ticking setting them.
				factory.checkAll(selectAll.getSelection());
			}
		});
	}

	private void addUpdatableListener()
	{
		factory.addUpdatableListener();
	}

	/**
	 * Gives out the same factory the page uses, so callers read and change the live controls, not
	 * a copy.
	 */
	public FMGUIFactory getFactory()
	{
		return factory;
	}

	/**
	 * Unlike the select-all box, this always passes true.
	 */
	public void checkAll()
	{
		factory.checkAll(true);
	}

	/**
	 * Loads device values through the factory. setUpdatableValues below uses a separate factory
	 * method for the update flags, and both pass any exception on to the caller.
	 */
	public void setValues(Map<String, String> values) throws Exception
	{
		factory.setDeviceValues(values);
	}

	public void setUpdatableValues(Map<String, String> values) throws Exception
	{
		factory.setDeviceUpdatableValues(values);
	}

	/**
	 * Dock values go to the config widget and not to the factory, so setValues never fills them
	 * in.
	 */
	public void setDockValues(Map<String, String> values) throws Exception
	{
		conneX1DockConfigWidget.setValues(values);
	}

	public void setFolderSelection(int index)
	{
		profileFolder.setSelection(index);
	}

	/**
	 * The work runs in Display.syncExec, so a background thread can call this. The caller blocks
	 * until the runnable has finished on the UI thread.
	 */
	public void handleError(final FMApplicationException e)
	{
		Display display = profileFolder.getDisplay();
		display.syncExec(new Runnable()
		{

			public void run()
			{

				ApplicationExceptionHandler
					.handle(profileFolder.getShell(), e);
				String key = e.getKey();
				// Matching is by substring. "SecurityKeyNoMatch" or "SecurityKeyEmptyWPA" clears
				// both key fields and focuses the first one. A key containing both "Key" and
				// "SSID" runs both branches, and the SSID box ends up with focus.
				if (key.contains("Key"))
				{
					securityKeyTextBox.clear();
					securityKeyTextBox.setFocus();
					securityKeyTextBox.setWarning();
					retypeSecurityKeyTextBox.clear();
				}
				if (key.contains("SSID"))
				{
					ssidTextBox.clear();
					ssidTextBox.setFocus();
					ssidTextBox.setWarning();
				}
			}
		});

	}

	/**
	 * Checks run in a fixed order, and the first failure throws. With mode 0 only the SSID is
	 * checked. Otherwise an empty key fails first, then a mismatch with the retyped key, then the
	 * format check. For example, mode 2 with "abc" and "abd" throws SecurityKeyNoMatch before
	 * WPAKeyValidate runs.
	 */
	public void validate() throws FMApplicationException
	{
		int securityMode = securityModeDropDown.getSelectionIndex();
		String securityKey = securityKeyTextBox.getText();
		String confirmSecurityKey = retypeSecurityKeyTextBox.getText();
		if (securityMode != 0)
		{
			if (securityKey.length() == 0)
			{
				// Index 1 is WEP, and indexes 2 to 4 share the WPA message and the WPA validation.
				if (securityMode == 1)
				{
					throw new FMApplicationException("SecurityKeyEmptyWEP");
				}
				else
				{
					throw new FMApplicationException("SecurityKeyEmptyWPA");
				}
			}

			if (!securityKey.equals(confirmSecurityKey))
			{
				throw new FMApplicationException("SecurityKeyNoMatch");
			}
			if (securityMode == 1)
			{
				Util.WEPKeyValidate(securityKey);
			}
			else
			{
				Util.WPAKeyValidate(securityKey);
			}
		}
		// The SSID is checked in every security mode, after any key checks have passed.
		Util.validateSSID(ssidTextBox.getText(), "SSID");
	}

	public Map<String, String> getDockValues() throws ParseException
	{
		// Reads the values back from the config widget. Parse errors there reach the caller as
		// ParseException.
		return conneX1DockConfigWidget.getValues();
	}

	public void resetUpdatable()
	{
		// Resetting the update flags is left to the factory, which works on the controls
		// registered through this page's instance.
		factory.resetConneX1Updatable();
	}
}
