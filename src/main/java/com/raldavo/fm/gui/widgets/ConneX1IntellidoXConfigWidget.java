/*
 * Builds one tab of a device profile editor. The tab holds checkboxes for automatic dock
 * operations, a time zone selector, a dock operations table, a passcode setting, a language
 * drop-down and four bump thresholds, plus two read-only boxes under one system setting. Every
 * input is created through one FMGUIFactory, and getValues and setValues delegate to it, so both
 * depend on the tab-building constructor having run. Three selection listeners keep the automatic
 * checkboxes, the allowed operations and the passcode-locked operations consistent with one
 * another.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ConneX1IntellidoXConfigWidget {
	
	/**
	 * Set only by the constructor that builds the tab; the no-argument constructor leaves it null.
	 */
	private FMGUIFactory factory;
	
	private static final ResourceLocator guiMsgResource =  MessageResourceFactory.getGUIMessageResource(); 
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource(); 
	 
	public ConneX1IntellidoXConfigWidget()
	{
		
	}
	public ConneX1IntellidoXConfigWidget(CTabFolder profileFolder)
	{
		 factory = new FMGUIFactory();
		 final CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		 profile1Tab.setText(dialogMsgResource.getMessage("IntelliDoXConfiguration"));
		 Composite profile1Comp = new Composite(profileFolder, SWT.NONE); 
		 profile1Tab.setControl(profile1Comp);		 
		 profile1Comp.setLayout(new GridLayout());
		 profile1Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		 
		 // Two columns: the automatic operations group sits on the left and the time zone
		 // selector, added after the checkboxes, sits on the right.
		 Composite topComposite = new Composite(profile1Comp,SWT.NONE);
		 GridLayout topLayout = new GridLayout(); 
		 topLayout.numColumns = 2;
		 topComposite.setLayout(topLayout);
		
		 Group autoGroup = new Group(topComposite, SWT.NONE);
		 autoGroup.setText(guiMsgResource.getMessage("AutomatedDockingStationOperations")); 
		 autoGroup.setLayout(new GridLayout());
		 autoGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 autoGroup.setFont(FMGUIFactory.getIXHeadingFont(autoGroup));
		 
		 // These four checkboxes are kept in finals because the listeners below clear, disable or
		 // read them. The three created after them are never referenced again.
		 final LabeledCheckBoxWidget autoBumpOnInsertion = factory.createCheckBox("AutoBumpOnInsertion",autoGroup,"mc_testOpts_autoBumpOnInsert");
		 final LabeledCheckBoxWidget autoCalOnDueSensors = factory.createCheckBox("AutoCalOnDueSensors",autoGroup,"mx_testOpts_autoCalOnInsert");
		 final LabeledCheckBoxWidget autoCalOnFailedBump = factory.createCheckBox("AutoCalOnFailedBump",autoGroup,"mc_testOpts_allowCalFailedBump"); 
		 final LabeledCheckBoxWidget autoDownloadDatalog =factory.createCheckBox("AutoDownloadDatalog",autoGroup,"mx_testOpts_autoDatalogDownload");
		 factory.createCheckBox("AutoSetDatetimeOnDevice",autoGroup,"AutoSetDatetimeOnDevice");
		 factory.createCheckBox("AutoUpdateDeviceSettingOnInsertion",autoGroup,"AutoUpdateDeviceSettingOnInsertion");
		 factory.createCheckBox("AutoUpdateDeviceFirmwareOnInsertion",autoGroup,"AutoUpdateDeviceFirmwareOnInsertion");
		 
		 new TimeZoneSelectorWidget(topComposite, factory,Devices.C1);
		 
		 Composite autoLayoutComposite = new Composite(autoGroup,SWT.NONE);
		 GridLayout autoLayout = new GridLayout(); 
		 autoLayout.numColumns = 2;
		 autoLayoutComposite.setLayout(autoLayout);
		 
		 // Three columns hold the dock operations table, the passcode group and the language
		 // group, in the order they are created.
		 Composite dockComposite = new Composite(profile1Comp,SWT.NONE);
		 GridLayout dockLayout = new GridLayout(); 
		 dockLayout.numColumns = 3;
		 dockComposite.setLayout(dockLayout);
		 dockComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 
		 final LabeledTableSelectionWidget dockOperations = factory.createLabeledTableSelectionWidget("DockOperations",dockComposite);
		 
		 //  passcode group  
		 Group passcodeGroup = new Group(dockComposite, SWT.NONE);
		 passcodeGroup.setFont(FMGUIFactory.getIXHeadingFont(passcodeGroup));
		 passcodeGroup.setText(guiMsgResource.getMessage("IntelliDoXPasscode")); 
		 passcodeGroup.setLayout(new GridLayout());
		 final PasswordSettingWidget passcodeButton = factory.createPasswordSettingWithButton("DockPasscode",passcodeGroup,"",true,4);
		 passcodeGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		 
		 createLanguageGroup(dockComposite);
	
		 // Runs when the allowed operations change. Each of Calibration, Bump and DatalogDownload
		 // that is missing from the allowed list unchecks the checkboxes depending on it and is
		 // added to the names removed from the passcode-locked items. USBAccess is only added to
		 // that list. For example, allowed {Bump, USBAccess} unchecks both calibration boxes and
		 // the datalog box and removes Calibration and DatalogDownload from the locked items.
		 dockOperations.addAllowedSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
					String [] items = dockOperations.getAllowedItems();
					List<String> operations = Arrays.asList(items);
					ArrayList<String> arrayList = new ArrayList<String>();
					boolean allowCal = operations.contains("Calibration");
					if (!allowCal)
					{
						autoCalOnDueSensors.setValue(false);
						autoCalOnFailedBump.setValue(false);
						arrayList.add("Calibration");
					}
					boolean allowBump = operations.contains("Bump");
					if (!allowBump)
					{
						autoBumpOnInsertion.setValue(false);
						arrayList.add("Bump");
					}
					boolean allowDatalogdownload = operations.contains("DatalogDownload");
					if (!allowDatalogdownload)
					{
						autoDownloadDatalog.setValue(false);
						arrayList.add("DatalogDownload");
					}
					boolean allowUSBAccess = operations.contains("USBAccess");
					if (!allowUSBAccess)
					{
						arrayList.add("USBAccess");
					}
					// Enabling is set after the clears, so a checkbox for a disallowed operation
					// ends up both unchecked and disabled. Allowing the operation again re-enables
					// the checkbox without checking it.
					autoCalOnDueSensors.setEnable(allowCal);
					autoCalOnFailedBump.setEnable(allowCal);
					autoBumpOnInsertion.setEnable(allowBump);
					autoDownloadDatalog.setEnable(allowDatalogdownload);
					dockOperations.removePasscodeLockedItems(arrayList);
				}
		 });
		 
		 // The passcode button is enabled only while at least one operation is passcode locked; an
		 // empty locked list disables it.
		 dockOperations.addPasscodeLockedSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
					String [] items = dockOperations.getPasscodeLockedItems();
					passcodeButton.setEnable(items.length!=0, "");
			}
		 });
		 
		 // Shared by the four automatic checkboxes, it recomputes from scratch which names to drop
		 // from the passcode-locked items. The list holds every disallowed operation among
		 // Calibration, Bump and DatalogDownload, plus each operation a checked automatic checkbox
		 // needs. For example, with everything allowed and only auto bump checked, the list is
		 // [Bump]. A name can appear twice, such as Bump when it is disallowed and its checkbox is
		 // still checked.
		 SelectionAdapter adapter = new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
					
					String [] items = dockOperations.getAllowedItems();
					ArrayList<String> arrayList = new ArrayList<String>();
					List<String> operations = Arrays.asList(items);
					boolean allowCal = operations.contains("Calibration");
					if (!allowCal)
					{
						arrayList.add("Calibration");
					}
					boolean allowBump = operations.contains("Bump");
					if (!allowBump)
					{
						arrayList.add("Bump");
					}
					boolean allowDatalogdownload = operations.contains("DatalogDownload");
					if (!allowDatalogdownload)
					{
						arrayList.add("DatalogDownload");
					}
					if (autoBumpOnInsertion.isSelected())
					{
						arrayList.add("Bump");
					}
					// Either calibration checkbox is enough to take Calibration out of the
					// passcode-locked items.
					if (autoCalOnDueSensors.isSelected() || autoCalOnFailedBump.isSelected())
					{
						arrayList.add("Calibration");
					}
					if (autoDownloadDatalog.isSelected())
					{
						arrayList.add("DatalogDownload");
					}
					dockOperations.removePasscodeLockedItems(arrayList);
					
				}
			};
			
			autoBumpOnInsertion.addSelectionListener(adapter);
			autoCalOnDueSensors.addSelectionListener(adapter);
			autoCalOnFailedBump.addSelectionListener(adapter);
			autoDownloadDatalog.addSelectionListener(adapter);
			
		 Group bumpTestLimitGroup = new Group(profile1Comp, SWT.NONE);
		 GridLayout bumpLimitLayout = new GridLayout(); 
		 bumpLimitLayout.numColumns = 2;
		 bumpTestLimitGroup.setLayout(bumpLimitLayout);
		 bumpTestLimitGroup.setText(guiMsgResource.getMessage("IntelliDoXBumpTestThreshold")); 
		 bumpTestLimitGroup.setFont(FMGUIFactory.getIXHeadingFont(bumpTestLimitGroup));
		 // The last two arguments are the lower and upper limits, as in the calibration widgets.
		 // H2S, CO and SO2 accept 40 to 95, while O2 starts at 80.
		 factory.createSmallLabeledTextBox("H2S_BumpThreshold", bumpTestLimitGroup, "H2S_Full_Name","%", 0, 40, 95);
		 factory.createSmallLabeledTextBox("CO_BumpThreshold", bumpTestLimitGroup, "CO_Full_Name","%", 0, 40, 95);
		 factory.createSmallLabeledTextBox("SO2_BumpThreshold", bumpTestLimitGroup, "SO2_Full_Name","%", 0, 40, 95);
		 factory.createSmallLabeledTextBox("O2_BumpThreshold", bumpTestLimitGroup, "O2_Full_Name","%", 0, 80, 95);
		 
		 // Built only when SecurityModel.getSystemConfigSetting() returns 1. Both boxes are
		 // disabled right after creation, so the user cannot edit them.
		 if (SecurityModel.getSystemConfigSetting() == 1)
		 {
			 Composite orificeComposite = new Composite(profile1Comp,SWT.NONE);
			 GridLayout orificeLayout = new GridLayout(); 
			 orificeLayout.numColumns = 2;
			 orificeComposite.setLayout(orificeLayout);
			 LabeledNumberTextBoxWidget OrificeCalibrationValueTextBox = factory.createSmallLabeledTextBox("OrificeCalibrationValue",orificeComposite,"OrificeCalibrationValue",	"",0,0,0);
			 OrificeCalibrationValueTextBox.setEnable(false);
			 LabeledNumberTextBoxWidget pumpVoltageTextBox = factory.createSmallLabeledTextBox("PumpVoltage",orificeComposite,"PumpVoltage",	"",0,0,0);
			 pumpVoltageTextBox.setEnable(false);
		 }
	}
	
	/**
	 * Adds the third group of the three-column dock row. Its drop-down lists five languages read
	 * from message keys in the order English, French, German, Spanish, Portuguese.
	 */
	private void createLanguageGroup(Composite profile1Comp)
	{
		Group group = new Group(profile1Comp, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("LanguageSettings"));  
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Composite composite = new Composite(group,SWT.NONE);
		GridLayout layout = new GridLayout(); 
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.verticalIndent = 15;
		composite.setLayoutData(gridData);
		String[] itemList = new String[5];
		itemList[0] = guiMsgResource.getMessage("language_english"); 
		itemList[1] = guiMsgResource.getMessage("language_french");  
		itemList[2] = guiMsgResource.getMessage("language_german");  
		itemList[3] = guiMsgResource.getMessage("language_spanish");  
		itemList[4] = guiMsgResource.getMessage("language_portuguese");  
		
		factory.createLabeledDropDown("Language", composite,guiMsgResource.getMessage("deviceConf_language"), itemList, 88);
		
	}
	/**
	 * Returns whatever the shared factory collects; a ParseException from it reaches the caller
	 * unchanged.
	 */
	public Map<String,String>getValues() throws ParseException
	{
	 	return factory.getValues();
	}
	 /**
	  * Pushes the map into the factory's widgets; any exception it throws reaches the caller
	  * unchanged.
	  */
	 public void setValues(Map<String,String> values) throws Exception
	 {
		 factory.setDeviceValues(values);
	 }
}
