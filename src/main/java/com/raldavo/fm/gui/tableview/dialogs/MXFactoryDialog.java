package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.MXDataRetrieverImpl;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.AGasSpecificCommand;
import com.raldavo.fm.device.communication.bwir.commands.CalibrateGas;
import com.raldavo.fm.device.communication.interfaces.MXDataRetriever;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.device.MXVerifyDialog;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Factory setup dialog for an MX device. It calibrates the checked gas sensors, writes the
 * settings for an order and serial number to the device, and opens the verification dialog.
 */
public class MXFactoryDialog extends BaseDialog{

	
	Logger log = Logger.getLogger("MXFactoryDialog");
	
	private static final String H2S_DEFAULT = "250";
	private static final String CO_DEFAULT = "1000";
	private static final String O2_DEFAULT = "180";
	private static final String LEL_DEFAULT = "500";
	public static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	
	
	/** The checkbox to determine whether the H2S sensor should be calibrated or not*/
	private Button h2sSelection;
	/** The checkbox to determine whether the CO sensor should be calibrated or not  */
	private Button coSelection;
	/** The checkbox to determine whether the O2 sensor should be calibrated or not*/
	private Button o2selection;
	/** The checkbox to determine whether the LEL sensor should be calibrated or not*/	
	private Button lelSelection;
	
	/** The H2S sensor value to calibrate the device to, in ppm*/
	private MCLabelledSpinnerWUnit h2s;
	/** The CO sensor value to calibrate the device to, in ppm*/
	private MCLabelledSpinnerWUnit co;
	/** The O2 sesor value to calibrate the device to, in %O2*/
	private MCLabelledSpinnerWUnit o2;
	/** The LEL sensor vlue to calibrate the device to, in %LEL*/	
	private MCLabelledSpinnerWUnit lel;
	
	/**
	 * Filled only by the Enter handler on the serial number field, and replaced on each successful
	 * lookup. The save step refuses to run while it is empty.
	 */
	protected Map<String,String> deviceValues = new HashMap<String,String>();
	
	/**
	 * Instantiates a new MX factory configuration dialog.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public MXFactoryDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.tableview.dialogs.BaseDialog#init()
	 */
	@Override
	protected void init()
	{
		selectSH = new Shell(getParent().getShell(),SWT.DIALOG_TRIM 
				| SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(220, 350);
		selectSH.setText("MAX XT CONFIG");
		
		final Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(
					GridData.FILL, GridData.FILL, true, true));
		
		// H2S info label 
		h2s = new MCLabelledSpinnerWUnit(
				composite,
				SWT.NONE,
				guiMessageResource.getMessage("H2S_name"),
				"ppm",
				100,2000,1);
		// set the default H2S value, in ppm
		h2s.setNVPValue(H2S_DEFAULT);
		h2s.addFocusListener(H2S_DEFAULT);
		// widths of the elements need to be set to match the proportions on the panel
		h2s.setControlWidths(new Integer[]{60, 40});

		//checkbox
		h2sSelection=new Button(composite,SWT.CHECK);
		h2sSelection.setSelection(true);
		h2sSelection.setToolTipText("Include H2S Sensor for Calibration");
		
		// CO info label
		co = new MCLabelledSpinnerWUnit(
				composite,
				SWT.NONE,
				guiMessageResource.getMessage("CO_name"),
				"ppm",
				350,10000,1);		
		// set the default co value
		co.setNVPValue(CO_DEFAULT);
		co.addFocusListener(CO_DEFAULT);
		// proportion
		co.setControlWidths(new Integer[]{60, 40});
		// check box
		coSelection=new Button(composite,SWT.CHECK);
		coSelection.setSelection(true);
		coSelection.setToolTipText("Include CO Sensor for Calibration");

		// O2 info label
		o2 = new MCLabelledSpinnerWUnit(
				composite,
				SWT.NONE,
				guiMessageResource.getMessage("O2_name"),
				"%O2",
				180,300,1);
		// set the default calibration value for the O2 sensor
		o2.setNVPValue(O2_DEFAULT);
		o2.addFocusListener(O2_DEFAULT, FMConstants.O2LIMIT_MIN, FMConstants.O2LIMIT_MAX, FMConstants.O2LIMIT_EXCLUDE_MIN, FMConstants.O2LIMIT_EXCLUDE_MAX);
		//proportions 
		o2.setControlWidths(new Integer[]{60, 40});
		// check box
		o2selection=new Button(composite,SWT.CHECK);
		o2selection.setSelection(true);
		o2selection.setToolTipText("Include O2 Sensor for Calibration");
		
		// LEL info label
		lel = new MCLabelledSpinnerWUnit(
				composite,
				SWT.NONE,
				guiMessageResource.getMessage("LEL_name"),
				"%LEL",
				100,1000,1);
		//set the default calibration value 
		lel.setNVPValue(LEL_DEFAULT);
		lel.addFocusListener(LEL_DEFAULT);
		// correct proportions
		lel.setControlWidths(new Integer[]{60, 40});
		// checkbox
		lelSelection=new Button(composite,SWT.CHECK);
		lelSelection.setSelection(true);
		lelSelection.setToolTipText("Include LEL Sensor for Calibration");
		
		Composite snComposite = new Composite(composite, SWT.NONE);
		// Reuses the parent's two-column layout object, so each label sits beside its text field.
		snComposite.setLayout(layout);
		// Spans both columns of the parent so the order and serial rows run across the whole
		// dialog.
		snComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,2,1));
		
		Label orderNumberLabel = new Label(snComposite, SWT.NONE);
		orderNumberLabel.setText("Order Number:");
		final Text orderNumberText = new Text(snComposite, SWT.BORDER);
		orderNumberText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Label snLabel = new Label(snComposite, SWT.NONE);
		snLabel.setText("Serial Number:");
		final Text snText = new Text(snComposite, SWT.BORDER);
		snText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				
		final Button saveButton = new Button(composite, SWT.NONE);
		saveButton.setText("Save to Device");
		saveButton.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER, true, false, 2, 1));
		
		
		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		buttons.setLayout(gridLayout);
		
		//OK-Button 
		Button okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("calibrate"));
		okButton.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER,true,false));
		okButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					calibrate();
				}
				catch (FMApplicationException e) 
				{
					ApplicationExceptionHandler.handle(selectSH,e);
				}
			}
		});
		Button verifyB = new Button(buttons, SWT.NONE);
		verifyB.setText("Verify Device");
		verifyB.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER,true,false));
		verifyB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new MXVerifyDialog(selectSH, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();				
			}
		});
		
		final Label statusLabel = new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		
		
		saveButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				// The save is queued on the UI thread with asyncExec and runs after this selection
				// event returns. Because it still runs on the UI thread, the dialog does not
				// respond until the device read and write finish.
				selectSH.getDisplay().asyncExec(new Runnable()
				{
					
					@Override
					public void run() {
						try {
							String sn = snText.getText().trim();
							SerialNumberCheck snChecker = new SerialNumberCheck(sn);
							if (!snChecker.checkMX(false)) {
								throw new FMApplicationException("SerailNumberInvalid");
							}
							
							// An empty map means no settings were loaded for an order and serial
							// number. This happens when Save is clicked directly instead of
							// pressing Enter in the serial field.
							if (deviceValues.isEmpty()) {
								throw new FMApplicationException(
										 "InvalidConfigFile",
										 new String[] {Devices.getText(Devices.MX)});
							}
							// The trimmed serial number from the field is what gets written to the
							// device.
							deviceValues.put("serial_number",sn);
							
							MXDataRetrieverImpl retriever = new MXDataRetrieverImpl(new com.raldavo.fm.device.communication.GAMECommunicationLogic(new AtmelUSBJNI()));
							MXDataRetriever mxDataRetrieverProxy = AOPFactory.getMXProxy(retriever);
							
							String memoryVersionFromFile = deviceValues.get("memory_version");
							String memoryVersionFromDevice = mxDataRetrieverProxy.retrieveDataFromDevice().get("memory_version");
							
							// The device's memory version must equal the one in the loaded
							// settings; otherwise nothing is written.
							if (!memoryVersionFromFile.equals(memoryVersionFromDevice)) {
								throw new FMApplicationException("WrongMemoryVersion");
							}
							
							ConfigFileManager fileManager = new ConfigFileManager();
							// The settings go into the temporary config file under the "NV2MXCD"
							// section, and that file is what gets sent to the device next.
							fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, 
									"NV2MXCD", deviceValues);
							// The write uses a fresh GAMECommunicationLogic instead of the one
							// used for the memory version read above.
							retriever.setCommunicationLogic(new GAMECommunicationLogic(new AtmelUSBJNI()));
							mxDataRetrieverProxy.sendDataToMXDeviceAndSetDeviceDateAndTime(ConfigFileManager.tmpCFGfile, false);
							
							// Green status means the write finished without an
							// FMApplicationException; red means it failed.
							statusLabel.setBackground(FMConstants.Color_Green);
							
						} catch (FMApplicationException e) {
							ApplicationExceptionHandler.handle(selectSH, e);
							statusLabel.setBackground(FMConstants.Color_Red);
						} finally {
							orderNumberText.setFocus();
							snText.setText("");
							orderNumberText.setText("");
						}
					}
				});
			}
		});;
		
		snText.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent event) {
				// Enter with both fields filled loads the settings and then fires the save
				// listeners as if Save had been clicked. If the lookup throws, the error is shown,
				// deviceValues is cleared and no save is triggered.
				if (event.character == SWT.CR) {
					String orderNumber = orderNumberText.getText();
					String sn = snText.getText();
					if (orderNumber.length() >0 && sn.length() > 0 ) {
						String dir = Util.getApplicationProperties("database.application.definition.dir");
						
						try {
							DeviceVerifierFacade dvf = new DeviceVerifierFacade();
							// The path is joined with slashes.
							deviceValues = dvf.getMXSettingsByOrderNumberAndSN(dir+"/production/XT", orderNumber.trim(), sn.trim());
							// trigger the save button as if it had been clicked
							saveButton.notifyListeners(SWT.Selection, new Event());
						} catch (Exception e) {
							log.error("Error: ", e);
							deviceValues = new HashMap<String,String>();
							ApplicationExceptionHandler.handle(selectSH, new FMApplicationException(
									 "InvalidConfigFile",
									 new String[] {Devices.getText(Devices.MX)}));
						}	
					
					} 
					
				}
			}
		});
		
		orderNumberText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				// Enter in a non-empty order number field only moves focus to the serial field; an
				// empty field keeps focus.
				if (event.character == SWT.CR && orderNumberText.getText().length()>0) {
					snText.setFocus();
				}
			}
		});
		
		orderNumberText.setFocus();
		selectSH.pack(); // the fixed size cuts off the serial field and buttons with larger (GTK) fonts
	}

	/**
	 * Performs the actual calibration of the gases reported from the MX to match those whose check boxes have been set true.
	 */
	protected void calibrate()  throws FMApplicationException {
		
		// prepare the gases to be calibrated
		ArrayList<CalibrateGas> gases=new ArrayList<CalibrateGas>();
		
		try{
			
			if (h2sSelection.getSelection()){
				// The spinner value is held as a string and parsed here; a NumberFormatException
				// is caught below.
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_H2S, Integer.valueOf(h2s.getNVPValue()).intValue()));			  
			}
			if (coSelection.getSelection())
			{
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_CO, Integer.valueOf(co.getNVPValue()).intValue()));	
			}
			if (o2selection.getSelection())
			{
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_O2,Integer.valueOf(o2.getNVPValue()).intValue()));
			}
			if (lelSelection.getSelection())
			{
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_LEL, Integer.valueOf(lel.getNVPValue()).intValue()));
			}	
			// Each calibration opens its own communication logic instead of reusing one.
			MXDataRetrieverImpl retriever = new MXDataRetrieverImpl(new com.raldavo.fm.device.communication.GAMECommunicationLogic(new AtmelUSBJNI()));
			MXDataRetriever mxDataRetrieverProxy = AOPFactory.getMXProxy(retriever);
			mxDataRetrieverProxy.calibrateGas(gases);
		}
		catch (NumberFormatException nfe){
			log.error("Error: ",nfe);
		}catch (ACommand.CommandParameterException cpe){
			log.error("Error: ",cpe);
			throw new FMApplicationException("DeviceCommunicationError", new String[] {Devices.getText(Devices.MX)});
		}
	}
}
