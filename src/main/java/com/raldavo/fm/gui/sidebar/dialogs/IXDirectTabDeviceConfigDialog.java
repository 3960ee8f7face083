/*
 * Builds and runs a modal SWT dialog for editing one device configuration, with a General tab,
 * profile tabs and a sensor table, plus a bottom row of buttons that open the device operation
 * dialogs. The form controls come from one FMGUIFactory instance, and later code reads and writes
 * them through that factory by string key, so the keys used here must match those used by the
 * factory. After the form is built, createContents fills it in a fixed order: from a file, then
 * from regional defaults, then from a map, so a later source overwrites an earlier one. The values
 * can be saved to the device, saved to a file, or reloaded through a file selection dialog that
 * calls back into this object. A daemon thread refreshes the shown clock every second until the
 * shell is disposed.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.IXConfigConverter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.device.IX.dialog.CopyOfIXBootloaderDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXBootloaderDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceClearLogDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceConfigUploadDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceRANDDOptionsDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceSendCommandDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceSetDatetimeDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXRadioFiledownloadSelectionDialog;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.widgets.IXProfileNameWidget;
import com.raldavo.fm.gui.widgets.LabeledCheckBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledDateTimeWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWithButtonWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.PIDAlarmSetpointsWidget;
import com.raldavo.fm.gui.widgets.PasswordSettingWidget;
import com.raldavo.fm.gui.widgets.ProfileTabWidget;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Each of the ten region constants, 0 through 9, can be passed as the standard and is handed on
 * unchanged to the regional default file lookup in setValueByRegion.
 */
public class IXDirectTabDeviceConfigDialog{
	public static final int REGION_US = 0;
	public static final int REGION_UK = 1;
	public static final int REGION_FR = 2;
	public static final int REGION_DE = 3;
	public static final int REGION_IT = 4;
	public static final int REGION_ES = 5;
	public static final int REGION_DU = 6;
	public static final int REGION_EU = 7;
	public static final int REGION_CN = 8;
	public static final int REGION_AU = 9;	
	/**
	 * Name of the base configuration file that setValueByRegion loads from the configured device
	 * data folder before it applies the regional values.
	 */
	public static final String DEFAULT_CONFIG_FILE = "defaultIXCFG.BWT";
	private Shell shell;
	private FMGUIFactory factory;
	private Shell parent;
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	Logger log = Logger.getLogger("IXDirectTabDeviceConfigDialog");	
    private Composite topComp;
    private ScrolledComposite scrolledComp;
    private Button GetRANDDLogB;
    private LabeledDateTimeWidget dateTimeWidget;
    /**
     * The tab to go back to when a tab change is refused because IXUIFlag.hasError is set; it
     * starts as the General tab.
     */
    protected CTabItem lastTabItemSelection;
    /**
     * Region index; a negative value (the constructors use -1) means no regional defaults are
     * applied when the dialog opens.
     */
    private int standard;
    /**
     * Optional file to load when the dialog opens; null skips the file load.
     */
    private String fileNameField;
    /**
     * Optional values applied last on open, after any file or regional load; null skips this step.
     */
    private Map<String,String> map;
    private ProfileTabWidget profile1Tab;
    private CTabFolder profileFolder;
    
    public IXDirectTabDeviceConfigDialog(Shell parent, int standard){
    	this(parent, standard, null, null);
    }
    
    public IXDirectTabDeviceConfigDialog(Shell parent){
    	this(parent, -1, null, null);
    }
    
    public IXDirectTabDeviceConfigDialog(Shell parent, String fileName){
    	this(parent, -1, fileName, null);
    }
    
	/**
	 * Only stores the arguments; no widgets exist until open() calls createContents, so the
	 * loaders that touch widgets must not run before then.
	 */
	public IXDirectTabDeviceConfigDialog(Shell parent, int standard, String fileName, Map<String,String> map) {
		this.standard=standard;
		this.fileNameField=fileName;
		this.map = map;
		this.parent=parent;
    }

	public IXDirectTabDeviceConfigDialog(Shell parent,Map<String,String> map){
		this(parent, -1, null, map);
	}
	
    

    /**
     * Builds the widgets, centres the shell over the parent, then runs a local event loop and
     * blocks until the shell is disposed; it always returns null. Example: for a parent 1000x800
     * at (100,50) and this 800x720 shell, the shell goes to x = (1000-800)/2+100 = 200 and y =
     * (800-720)/2+50 = 90.
     */
    public Object open() throws FMApplicationException {
    	createContents();
        shell.layout();
        //set where to show
        Rectangle parentSize = parent.getBounds();        
        Rectangle mySize = shell.getBounds();

        int locationX, locationY;
        locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
        locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

        shell.setLocation(new Point(locationX, locationY));
        shell.open();
        Display display = parent.getDisplay();
        // SWT widgets are served only by this event loop, so the method does not return until the
        // user closes the dialog.
        while (!shell.isDisposed()){
            if (!display.readAndDispatch()) display.sleep();
        }
        return null;
    }

    /**
     * Creates the whole widget tree and then loads the optional file, region and map, in that
     * order. Any FMApplicationException from those loaders propagates out through open().
     */
    protected void createContents() throws FMApplicationException {
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.numColumns = 1;
        shell.setLayout(gridLayout);
        shell.setSize(800, 720);
        shell.layout();
        shell.setText(Devices.getText(Devices.IX)+" "+dialogMsgResource.getMessage("Configuration"));        
        
        factory = new FMGUIFactory();
        // The scrolled composite shows topComp at its own packed size and adds scroll bars when
        // the 800x720 shell is smaller than that size.
        scrolledComp = new ScrolledComposite(shell,SWT.H_SCROLL | SWT.V_SCROLL);
        final ScrollBar verticalBar = scrolledComp.getVerticalBar();
        verticalBar.setIncrement(10);     
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalAlignment = GridData.CENTER;
        GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData1.verticalAlignment = GridData.CENTER;
        gridData1.horizontalAlignment = GridData.CENTER;
        scrolledComp.setLayoutData(gridData);
        topComp = new Composite(scrolledComp, SWT.NONE);
        topComp.setLayout(new GridLayout());
        topComp.setLayoutData(gridData1);
        scrolledComp.setContent(topComp);           
                
		// All tabs share this folder: General is created first at index 0, and the profile tab and
		// sensor table are added later by the factory.
		profileFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);  
		
		//Create the general composite 
		CTabItem generalTab = new CTabItem(profileFolder,SWT.NONE);
		generalTab.setText("General");
		Composite generalComp = new Composite(profileFolder, SWT.NONE);
		generalTab.setControl(generalComp);		
		generalComp.setLayout(new GridLayout());
		generalComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite generalSplitComp = new Composite(generalComp, SWT.NONE);
		GridLayout splitLayout = new GridLayout();
		splitLayout.numColumns = 2;
		generalSplitComp.setLayout(splitLayout);
		
		Composite leftColumnComp = new Composite(generalSplitComp, SWT.NONE);
		leftColumnComp.setLayout(new GridLayout());
		leftColumnComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	    
		Composite identityComp = new Composite(leftColumnComp, SWT.NONE);
		GridLayout identityLayout = new GridLayout();
		identityLayout.numColumns = 2;
		identityComp.setLayout(identityLayout);
		identityComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		       
	    //Serial number
		factory.createLabeledTextBox("SerialNumber", identityComp, "SerialNumber", false, "US-ASCII");
	    
		//Device Owner
		factory.createLabeledTextBox("OwnerName", identityComp, "OwnerName", 16, "UTF-16BE");    
	    
	    //Distributor  
		factory.createLabeledTextBox("DistributorName", identityComp, "DistributorName", 20,"UTF-16BE");  
	    
	    //Distributor Contact Info
		factory.createLabeledTextBox("DistributorContactInfo", identityComp, "DistributorContactInfo", 30, "UTF-16BE");

		
		// Profiles Section
		Composite locationComp = new Composite(leftColumnComp, SWT.NONE);
		GridLayout locationLayout = new GridLayout();
		locationLayout.numColumns = 3;
		locationComp.setLayout(locationLayout);
		locationComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		
		//Profiles
		LabeledDropDownWithButtonWidget changeProfileWidget = factory.createLabeledDropDownWithButton("Profiles", locationComp, "ProfilesNameAndDefault", new String[]{"Profile1","Profile2"}, 16, "UTF-16BE");
		
		//Operator
		String[] operators = new String[10];		
		for (int i=0; i<10;i++) {
			operators[i] = "Operator"+String.valueOf(i+1);
		}		
		factory.createLabeledDropDownWithButton("OperatorsName", locationComp, "OperatorsNameAndDefault", operators, 12, "UTF-16BE"); 
		
	    //Location    
		String[] locations = new String[49];    
		for (int i=0; i<49; i++) {
			locations[i] = "Location"+String.valueOf(i+1);
		}
		factory.createLabeledDropDownWithButton("Locations", locationComp, "LocationsAndDefault", locations, 12, "UTF-16BE");  
		
		
	    //Language,  Confidence Beep Interval, Backlight Timeout
		Composite languageComp = new Composite(leftColumnComp, SWT.NONE);
		GridLayout languageLayout = new GridLayout();
		languageLayout.numColumns = 2;
		languageComp.setLayout(languageLayout);
		languageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		factory.createLabeledDropDown("Language", languageComp, "Language", 
				new String[]{"English","French","German","Italian","Spanish","Dutch", "Portuguese"}, 
				new int[]{0,1,2,3,4,5,6});
		
		factory.createLabeledTextBox("ConfidenceBeepFlashInterval", languageComp,
				"ConfidenceBeepFlashInterval", "seconds", 0, 5.0, 255.0);
		
		factory.createLabeledTextBox("BacklightTimeout", languageComp,
				"BacklightTimeout", "seconds", 0, 10.0, 255.0);
		
	    //Data Log Interval, Log Capture Threshold
		factory.createLabeledTextBox("datalogInterval", languageComp, "datalogInterval", "seconds", 0, 1.0, 600.0);
		
		factory.createLabeledTextBox("LogThreshold", languageComp, "LogThreshold", "%FS", 1, 0.0, 5.0);
		
		Group deviceTimeGroup = new Group(leftColumnComp, SWT.NONE);
		deviceTimeGroup.setText("Device Time");
		deviceTimeGroup.setFont(FMGUIFactory.getIXHeadingFont(deviceTimeGroup));
		GridLayout deviceTimeLayout = new GridLayout();
		deviceTimeLayout.numColumns = 2;
		deviceTimeGroup.setLayout(deviceTimeLayout);
		deviceTimeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		//Date & Time
		dateTimeWidget = factory.createDateTime("DateTime", deviceTimeGroup, "DateTime");			
		//Time Format
		factory.createLabeledDropDown("TimeFormat", deviceTimeGroup, "TimeFormat", 
				new String[]{"12","24"});		  
		//Date Format
		factory.createLabeledDropDown("DateFormat", deviceTimeGroup, "DateFormat", 
				new String[]{"mm/dd/yyyy","dd/mm/yyyy"});
		//Set Time
		new Label(deviceTimeGroup, SWT.NONE);
		Button setTimeB = new Button(deviceTimeGroup,SWT.NONE);
		setTimeB.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		setTimeB.setText(dialogMsgResource.getMessage("set_device_time"));
		setTimeB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any FMApplicationException from the date check or the set-time dialog is shown
				// to the user and not rethrown, so the event loop keeps running.
				try {
					setDeviceDateTime();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		
		//Right Column
		Composite rightColumnComp= new Composite(generalSplitComp,SWT.NONE);
		rightColumnComp.setLayout(new GridLayout());
		rightColumnComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		Group deviceOperationGroup = new Group(rightColumnComp, SWT.NONE);
		deviceOperationGroup.setText("Device Operations Configuration");
		deviceOperationGroup.setFont(FMGUIFactory.getIXHeadingFont(deviceOperationGroup));
		GridLayout operationLayout = new GridLayout();
		operationLayout.numColumns = 2;
		deviceOperationGroup.setLayout(operationLayout);
		deviceOperationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		factory.createLabeledCheckBox("EnableCalibrationLock", deviceOperationGroup, "EnableCalibrationLock");
		factory.createLabeledCheckBox("EnableFaultProtectionLock", deviceOperationGroup, "EnableFaultProtectionLock");
		factory.createLabeledCheckBox("EnableForceCalibration", deviceOperationGroup, "EnableForceCalibration");
		factory.createLabeledCheckBox("EnableForceBump", deviceOperationGroup, "EnableForceBump");
		factory.createLabeledCheckBox("EnableFlammableMenu", deviceOperationGroup, "EnableFlammableMenu");
		factory.createLabeledCheckBox("EnablePIDMenu", deviceOperationGroup, "EnablePIDMenu");
		factory.createLabeledCheckBox("EnableWirelessModeSelection", deviceOperationGroup, "EnableWirelessModeSelection");
		factory.createLabeledCheckBox("ShowEnvironmentalValues", deviceOperationGroup, "ShowEnvironmentalValues");
		factory.createLabeledCheckBox("ShowTime", deviceOperationGroup, "ShowTime");
						
				
	    //Safe Link Configuration
		Group safeLinkGroup = new Group(rightColumnComp, SWT.NONE);
		safeLinkGroup.setText(guiMsgResource.getMessage("MessageConfiguration"));
		safeLinkGroup.setLayout(new GridLayout());
		safeLinkGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		safeLinkGroup.setFont(FMGUIFactory.getIXHeadingFont(safeLinkGroup));
		
		Composite messageComposite= new Composite(safeLinkGroup, SWT.NONE);
		GridLayout messageLayout = new GridLayout();
		messageLayout.numColumns = 3;
		messageComposite.setLayout(messageLayout);
		messageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		String[] messages = new String[10];
		String[] responses = new String[10];
		for (int i=0; i<10; i++) {
			messages[i] = "Message"+String.valueOf(i+1);
			responses[i] = "Response"+String.valueOf(i+1);
		}
		
		//Attendant Messages
		factory.createLabeledDropDownWithButton("AttendantMessages", messageComposite, "AttendantMessages", messages, 20, "UTF-16BE");   
		
	    //Entrant Responses
		factory.createLabeledDropDownWithButton("EntrantMessages", messageComposite, "EntrantMessages", responses, 20, "UTF-16BE");
		
		Composite timeComposite = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout timeLayout = new GridLayout();
		timeLayout.numColumns = 2;
		timeComposite.setLayout(timeLayout);
		timeComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	    //Startup Message
		Composite enableStartupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout enableStartupLayout = new GridLayout();
		enableStartupLayout.numColumns = 2;
		enableStartupMessageComp.setLayout(enableStartupLayout);
		enableStartupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// The startup message box is enabled or disabled only when this check box is clicked;
		// nothing here matches its state to a value loaded from a file or map.
		final LabeledCheckBoxWidget enableStartupMessageCheckBox = factory.createLabeledCheckBox("EnableStartupMessage", enableStartupMessageComp, "EnableStartupMessage");
	    
		Composite startupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout startupLayout = new GridLayout();
		startupLayout.numColumns = 2;
		startupMessageComp.setLayout(startupLayout);
		startupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final LabeledStringTextBoxWidget startupMessageTextBox = factory.createLabeledTextBox("StartupMessage", startupMessageComp, "StartupMessage", 150, 35,25, "UTF-16BE");
		  
		enableStartupMessageCheckBox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				startupMessageTextBox.setEnable(enableStartupMessageCheckBox.isSelected());
			}
		});
		
		//Password Configuration
		Group passwordGroup = new Group(rightColumnComp, SWT.NONE);
		passwordGroup.setText(guiMsgResource.getMessage("Configuration Password"));
		passwordGroup.setLayout(new GridLayout());
		passwordGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		passwordGroup.setFont(FMGUIFactory.getIXHeadingFont(passwordGroup));
		
		Composite passwordComposite = new Composite(passwordGroup, SWT.NONE);
		GridLayout passwordLayout = new GridLayout();
		passwordLayout.numColumns = 2;
		passwordComposite.setLayout(passwordLayout);
		passwordComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		//4 digit numeric password
		final LabeledCheckBoxWidget enableConfigPasswordCheckBox = factory.createLabeledCheckBox("EnableConfigPassword", passwordComposite, "EnableConfigPassword");		
		final LabeledCheckBoxWidget enableSwitchOffPasswordCheckBox = factory.createLabeledCheckBox("EnableSwitchOffPassword", passwordComposite, "EnableSwitchOffPassword");	
		
		Composite passwordButtonComp = new Composite(passwordGroup, SWT.NONE);
		passwordButtonComp.setLayout(passwordLayout);
		passwordButtonComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		  
		// The password button is usable when either password check box is selected. Both listeners
		// below compute the same OR, so clicking either box updates it.
		final PasswordSettingWidget passwordButton = factory.createPasswordSettingWithButton("Password", passwordButtonComp, "Password", false, 4);
		enableConfigPasswordCheckBox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				passwordButton.setEnable(
						enableConfigPasswordCheckBox.isSelected() || enableSwitchOffPasswordCheckBox.isSelected());
				}
			});
		enableSwitchOffPasswordCheckBox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				passwordButton.setEnable(
						enableConfigPasswordCheckBox.isSelected() || enableSwitchOffPasswordCheckBox.isSelected());
				}
			});
		    
		// These two composites hold no controls and only take up rows at the bottom of the right
		// column.
		Composite spacerComp = new Composite(rightColumnComp, SWT.NONE);
		GridLayout spacerLayout = new GridLayout();
		spacerLayout.numColumns = 2;
		spacerComp.setLayout(spacerLayout);
		spacerComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		  
		
		Composite spacer2Comp = new Composite(rightColumnComp, SWT.NONE);
		GridLayout spacer2Layout = new GridLayout();
		spacer2Layout.numColumns = 2;
		spacer2Comp.setLayout(spacer2Layout);
		spacer2Comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); 
		  
		// Refreshes the displayed time once a second while the dialog is open
		Thread thread = new Thread(new Runnable(){  
			@Override
			public void run(){    		
				while (!shell.isDisposed()){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.error("Error: ",e);
					}
					// If the shell is disposed between the loop check and this call, the resulting
					// error is caught and logged, and the loop then ends on its next check.
					try{
						shell.getDisplay().asyncExec(new Runnable(){                    
							@Override
							public void run(){
								try{
									dateTimeWidget.setTime();
								}catch(Throwable e){
									log.error("Error: ",e);}
							}
						});
					}catch(Throwable e){
						log.error("Error: ",e);
					}
				}
			}
		});
		
		thread.setDaemon(true);
		thread.start();
		
		profile1Tab = factory.createProfileTab(profileFolder);   
		factory.createSensorInfoTable(profileFolder);
        // Refuses a tab change while IXUIFlag.hasError is set by switching back to the last
        // accepted tab. The flag is cleared after every selection event, so only the one change
        // that finds it set is refused.
        profileFolder.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                if(IXUIFlag.hasError)
                {
                    profileFolder.setSelection(lastTabItemSelection);
                }
                else
                {
                    lastTabItemSelection = (CTabItem)event.item;
                }
                IXUIFlag.hasError = false;
            }
        });     
        lastTabItemSelection = generalTab; 			
	 	       
		// The event data is taken to be a String array with at least two entries: index 0 goes to
		// profile 1 and index 1 to profile 2.
		changeProfileWidget.addEventListener(new EventListener(){
			@Override
			public void notify(Object data) {
				String[] values = (String[])data;
				IXProfileNameWidget control1 = (IXProfileNameWidget)factory.getControl("Profile1_ProfileName");
				IXProfileNameWidget control2 = (IXProfileNameWidget)factory.getControl("Profile2_ProfileName");
				control1.setValue(values[0]);
				control2.setValue(values[1]);
				profile1Tab.layout();
			}		
		});	        
		// Shows the General tab first, which matches lastTabItemSelection set above.
		profileFolder.setSelection(0);		
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,FMConstants.colorPercentage, true); 
		
        // Packing runs only after every tab has been added, so the scrolled content is sized to
        // its largest contents.
        topComp.pack(); 
        profileFolder.pack();
        scrolledComp.pack();

 				
		//Button
		Composite bottomComp = new Composite(shell, SWT.BORDER);
		GridLayout buttonLayout = new GridLayout();
		// Ten columns fit the buttons on one row: eight always appear, and the Old Bootload and
		// R&D Options buttons are added only when the system configuration setting is 1.
		buttonLayout.numColumns = 10;
		bottomComp.setLayout(buttonLayout);
		bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Button saveB = new Button(bottomComp, SWT.NONE);
		saveB.setText(dialogMsgResource.getMessage("save_to_device"));
		saveB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
					// Nothing is uploaded unless all O2 set points pass; when one fails,
					// validateO2SetPoints has already shown the error and moved focus to it.
					if (validateO2SetPoints()){
						try{							
						Map<String,String> values  =  factory.getValues();
						for (String key: values.keySet()){
							System.err.println(key+"="+values.get(key));
						}				
						// The UseStandard entry is dropped so that it is not part of the uploaded
						// configuration.
						values.remove("UseStandard");
						new IXDeviceConfigUploadDialog(shell, true, true, values).open();
						}catch(ParseException e){
							ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInIXSetting"));
						}					
					}
			}	
		});
		
		Button retrieveB = new Button(bottomComp, SWT.NONE);
		retrieveB.setText(dialogMsgResource.getMessage("LoadDeviceConfiguration"));
		retrieveB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The selection dialog gets this dialog as an argument so that it can call back
				// into it.
				new IXConfigFileSelectionDialog(shell, IXDirectTabDeviceConfigDialog.this).open();				
			}
		});
		
		final Button saveToFileB = new Button(bottomComp, SWT.NONE);
		saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
		saveToFileB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Reads the form values, asks for a target path, converts the values with
				// IXConfigConverter and writes them as text. If the user cancels, the path is null
				// and nothing is written. Any error is logged and shown as ErrorInIXSetting, and
				// the writer is closed in the finally block whether or not writing succeeded.
				FileWriter fileWriter = null;
				try{
					Map<String,String> values  =  factory.getValues();
					values.remove("UseStandard");
					for (String key: values.keySet()){
						System.err.println(key+"="+values.get(key));
					}				
					FileDialog fd = new FileDialog(shell, SWT.SAVE);
					fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));
					fd.setFilterExtensions(new String[] { "*.IX.bwt", "*" });
					String fileName = fd.open();
					if (fileName!=null){
						IXConfigConverter converter = new IXConfigConverter();
						String icapString = converter.convertMapToConfigString(values);						
						fileWriter = new FileWriter(fileName);
						fileWriter.write(icapString);
						fileWriter.flush();
					}
				}catch(Exception e){
					log.error("Error: ",e);
					ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInIXSetting"));
				}finally{
					if (fileWriter != null){
						try {
							fileWriter.close();
						} catch (IOException e) {
							log.error("Error: ",e);
						}
					}
				}
			}
		});
		
		//Network Button
		final Button networkB = new Button(bottomComp, SWT.NONE);
		networkB.setText("Network Configure");
		networkB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				new IXNetworkConfigDialog(shell, SWT.APPLICATION_MODAL).open();				
			}
		});
		
		//Bootload Button
		final Button bootloadB = new Button(bottomComp, SWT.NONE);
		bootloadB.setText("Bootload");
		bootloadB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
					new IXBootloaderDialog(shell).open();
			}
		});
		
		// Only when the system configuration setting is 1 is this extra bootload button added.
		if (SecurityModel.getSystemConfigSetting()==1) {
			//Old Bootload Button
			final Button oldBootloadB = new Button(bottomComp, SWT.NONE);
			oldBootloadB.setText("Old Bootload");
			oldBootloadB.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
						new CopyOfIXBootloaderDialog(shell).open();
				}
			});		
		}
		
		//Radio Files Button
		this.GetRANDDLogB = new Button(bottomComp, SWT.NONE);
		this.GetRANDDLogB.setText("Radio Files");
		this.GetRANDDLogB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					new IXRadioFiledownloadSelectionDialog(shell).open();
			}
		});
		
		//Clear Log Button
		final Button clearLogB = new Button(bottomComp, SWT.NONE);
		clearLogB.setText("Clear Logs");
		clearLogB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					new IXDeviceClearLogDialog(shell, true, true).open();				
			}
		});
		
		//Send Command
		final Button commandB = new Button(bottomComp, SWT.NONE);
		commandB.setText("Send Command");
		commandB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new IXDeviceSendCommandDialog(shell, true, true).open();				
			}
		});
		
		//R&D Options
		if (SecurityModel.getSystemConfigSetting()==1) {
			final Button RAndDOptionB = new Button(bottomComp, SWT.NONE);
			RAndDOptionB.setText("R&&D Options");
			RAndDOptionB.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					new IXDeviceRANDDOptionsDialog(shell, true, true).open();				
				}
			});
		}
		
		// Order matters: the region load below reloads the base default file and so overwrites
		// file values, and the map, applied last, overwrites both.
		if (fileNameField!=null){
			loadFromFile(fileNameField);
		}
		
		if (standard >=0){
	    	setValueByRegion(standard);	    	 
	    }
	    
	    if (map != null){
	    	loadFromMap(map);
	    }
    }
    
	

	/**
	 * Checks both O2 normal alarms of both profiles, four pairs in all, and reads keys like
	 * Profile1_O2_NormalAlarm1SetPoint and its matching Type. A pair with a missing control is
	 * skipped. On the first failure it selects the profile tab and its O2 sub-tab, focuses the set
	 * point field, shows the error and returns false. It returns true only if every present pair
	 * passes.
	 */
	private boolean validateO2SetPoints() {
		for (int profile = 1; profile <= 2; profile++)
		{
			for (int alarmType = 1; alarmType <= 2; alarmType++)
			{
				LabeledNumberTextBoxWidget SetPointTextBox = (LabeledNumberTextBoxWidget) factory.getControl("Profile"+profile+"_O2_NormalAlarm"+alarmType+"SetPoint");
				LabeledDropDownWidget AlarmTypeDropDown = (LabeledDropDownWidget)factory.getControl("Profile"+profile+"_O2_NormalAlarm"+alarmType+"Type");
				if (SetPointTextBox != null && AlarmTypeDropDown != null)
				{
					double SetPoint = SetPointTextBox.getDoubleValue();
					int selectionIndex = AlarmTypeDropDown.getSelectionIndex();
					try
					{
						validate(SetPoint, selectionIndex);
					}
					catch ( FMApplicationException e)
					{
						profileFolder.setSelection(profile1Tab.getProfile1Tab());
						profile1Tab.setO2GasTab();
						SetPointTextBox.setFocus();
						ApplicationExceptionHandler.handle(shell, e);
						return false;
					}
				}
			}
		}
		return true;
	}

    /**
     * Only alarm type indexes 1 and 2 are checked; any other index never throws. Index 1 rejects
     * set points below 20.8 and index 2 rejects those above 20.9, and both errors carry 20.9 as
     * their message argument. Examples: index 1 with 19.5 throws, index 1 with 20.85 passes, index
     * 2 with 21.0 throws, index 0 with any value passes.
     */
    protected void validate(double setPoint, int selectionIndex) throws FMApplicationException {
		
			if (selectionIndex == 1 && setPoint < 20.8) {
				double resetValue = 20.9;	
				throw new FMApplicationException(Double.toString(resetValue), "InvalidO2Setpoints");
				}
			if (selectionIndex == 2 && setPoint > 20.9) {
				double resetValue = 20.9;	
				throw new FMApplicationException(Double.toString(resetValue), "InvalidO2Setpoints");
			}
			
		}



	/**
	 * Builds a lower and an upper calendar bound in local time. Only when the PC clock lies
	 * between them, bounds included, does it ask for confirmation and, on Yes, open the dialog
	 * that sets the device time. Otherwise it only shows an out-of-range message.
	 */
	protected void setDeviceDateTime() throws FMApplicationException {
    	Calendar calendar2010 = Calendar.getInstance();
    	calendar2010.set(Calendar.YEAR, 2010);
    	calendar2010.set(Calendar.MONTH, 0);
    	calendar2010.set(Calendar.DAY_OF_MONTH, 1);
    	calendar2010.set(Calendar.HOUR_OF_DAY, 0);
    	calendar2010.set(Calendar.MINUTE, 0);
    	calendar2010.set(Calendar.SECOND, 0);
    	Calendar calendar2035 = Calendar.getInstance();
    	calendar2035.set(Calendar.YEAR, 2035);
    	calendar2035.set(Calendar.MONTH, Calendar.DECEMBER);
    	calendar2035.set(Calendar.DAY_OF_MONTH, 31);
    	calendar2035.set(Calendar.HOUR_OF_DAY, 0);
    	calendar2035.set(Calendar.MINUTE, 0);
    	calendar2035.set(Calendar.SECOND, 0);
    	Calendar now = Calendar.getInstance();
    	if ((now.getTimeInMillis() >= calendar2010.getTimeInMillis() &&
    		 now.getTimeInMillis() <= calendar2035.getTimeInMillis())){
    		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
    		mb.setMessage(dialogMsgResource.getMessage("set_device_time_message"));
    		int result = mb.open();
    		if (result==SWT.YES){
    			new IXDeviceSetDatetimeDialog(shell, true, true).open();
    		}
    	}else{
    		MessageBox mb = new MessageBox(shell, SWT.OK);
    		mb.setMessage(dialogMsgResource.getMessage("DatetimeOutofRange"));
    		mb.open();
    	}
    }
    
    /**
     * A null name is ignored. Any failure while parsing or applying the values becomes an
     * IXFileParseError. On success the date-time widget is hidden; loadFromMap shows it again.
     */
    public void loadFromFile(String fileName) throws FMApplicationException {
    	if (fileName != null){
			try {
				IXConfigConverter ixConfigConverter = new IXConfigConverter();
				Map<String,String> map = ixConfigConverter.parseConfig(fileName);
				for (String key: map.keySet()){
					System.err.println(key +"="+map.get(key));
				}
				// Device-specific fields are blanked so loading a file does not overwrite them
				map.put("SerialNumber", "");
				map.put("GasMCUFirmwareVersion", "");
				map.put("SensorMCUFirmwareVersion", "");
				map.put("RadioApplicationFirmwareVersion", "");
				map.put("DeviceType", "");
				map.put("WirelessType", "");
				map.put("ManufactureDate", "");
				map.put("SelectedProfile", "");
				map.put("SelectedOperator", "");
				map.put("SelectedLocation", "");				
				factory.setValues(map);
				dateTimeWidget.setVisible(false);
			}catch(Exception e){
				throw new FMApplicationException("IXFileParseError");
			}
    	}
    }
    
    /**
     * Loads the base default file from the folder named by the config.data.device property, then
     * reads the regional file as name/value pairs and passes them to the factory as defaults. It
     * loads the profile alarms from that same regional file and finally resets the PID set points
     * of both profiles. A failure in the base file load propagates as IXFileParseError.
     */
    public void setValueByRegion(int region) throws FMApplicationException{    	
    	String dataDir = Util.getApplicationProperties("config.data.device");
		// The path is joined with a slash.
		String defaultFile = dataDir+"/"+DEFAULT_CONFIG_FILE;
		loadFromFile(defaultFile);    	
    	
    	defaultFile = Util.getIXRegionalDefaultFile(region);  
    	Map<String,String> values = Util.readNVFile(defaultFile, "");
    	factory.setDefaultValues(values);  
    	
    	//Load the default alarms
    	profile1Tab.setAlarms(defaultFile);
    	
    	PIDAlarmSetpointsWidget control1 = (PIDAlarmSetpointsWidget)factory.getControl("Profile1_PID_AlarmSetPointForSelectedGases");
		PIDAlarmSetpointsWidget control2 = (PIDAlarmSetpointsWidget)factory.getControl("Profile2_PID_AlarmSetPointForSelectedGases");
		control1.resetToDefault();
		control2.resetToDefault();
    }
    
    
    /**
     * Acts only when the external channel selection is at index 2. It then gives both profiles'
     * external channel set points the unit selected in the given drop-down, switches to tab index
     * 1, asks the user to adjust the temperature set point, and notifies listeners of both fields.
     */
    private void resetTempAlarmUnitForProfile(LabeledDropDownWidget tempUnitDropDown)
    {
    	LabeledNumberTextBoxWidget control1 = (LabeledNumberTextBoxWidget)factory.getControl("Profile1_ExternalChannel_AlarmSetPoint");
    	LabeledNumberTextBoxWidget control2 = (LabeledNumberTextBoxWidget)factory.getControl("Profile2_ExternalChannel_AlarmSetPoint");
    	LabeledDropDownWidget selectionControl = (LabeledDropDownWidget)factory.getControl("ExternalChannel_ChannelSelection");    	
    	if (selectionControl.getSelectionIndex() ==  2)
    	{
	    	control1.resetUnit(tempUnitDropDown.getSelectedText());
	    	control2.resetUnit(tempUnitDropDown.getSelectedText());	    	
	    	profileFolder.setSelection(1);
	    	MessageBox mb = new MessageBox(shell, SWT.OK);
			mb.setMessage("Please adjust the alarm set point for temperature on \nthe 6th channel based on the new unit");
			mb.open();	    	
	    	control1.notifyListener();
	    	control2.notifyListener();
    	}	
    }
	
	/**
	 * Applies the values as they are, without blanking device-specific fields as loadFromFile
	 * does, and shows the date-time widget. Errors are only logged, so a bad map leaves the form
	 * partly filled without telling the user.
	 */
	public void loadFromMap(Map<String, String> results) {		
		try {
			factory.setValues(results);
			dateTimeWidget.setVisible(true);
		} catch (Exception e) {
			log.error("Error: ",e);
		}
	}   
}
