/*
 * Builds and runs an SWT configuration dialog for a four-sensor gas detector (CO, H2S, O2, LEL),
 * made of tabs of spinners, checkboxes, radio buttons and text boxes. Most editable widgets are
 * registered in displayControls under a "<section> <field>" key such as "CO lowAlarm" or
 * "factoryOptions serialNumber". open() creates the MainWinController singleton with the shell and
 * that map, builds the tabs, and then runs its own event loop until the shell is disposed. The
 * button and key handlers pass saving, loading, calibration and reset work to that controller and
 * report the outcome through attemptStatusSet and attemptStatusReset. The factory and R&D widgets
 * are always built and registered, but their tabs are shown only if a mode setter has run before
 * those tabs are created.
 */
package com.raldavo.fm.device.microclip;

import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

public class MCDirectDeviceConfigDialog
{
	/**
	 * Instance logger used by addSensorControls and the load-from-file handler; the other handlers
	 * log through the root logger.
	 */
	Logger log = Logger.getLogger("MCDirectDeviceConfigDialog");
	/**
	 * Both resource locators are resolved once, when the class loads, because the static label
	 * strings below are built from them.
	 */
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	/**
	 * The dialog title is the device's display text followed by the localized word for
	 * "Configuration".
	 */
	private static final String GAS_ALERT_MICRO_CLIP_SOFT_TOOLS_TITLE_STRING = Devices.getText(Devices.MC) + " "+ dialogMsgResource.getMessage("Configuration");
	
	/******* MicroClip Specific Parameter labels *************************************************/

	// Sensor Settings Tab
	public static final String SENSOR_GROUP_LABEL_LEL = guiMsgResource.getMessage("mc_LEL_name"); // LEL
	/**
	 * These localized sensor labels also serve as the Group titles on the Sensors tab.
	 * addSensorControls compares a group's title with SENSOR_GROUP_LABEL_LEL, so the LEL group's
	 * title must be exactly that string.
	 */
	public static final String SENSOR_GROUP_LABEL_O2 = guiMsgResource.getMessage("mc_O2_name"); // O2
	public static final String SENSOR_GROUP_LABEL_H2S = guiMsgResource.getMessage("mc_H2S_name"); // H2S
	public static final String SENSOR_GROUP_LABEL_CO = guiMsgResource.getMessage("mc_CO_name");	// CO

	// Factory Tab
	public static final String FACTORY_GROUP_LABEL_LEL = "LEL Sensor "+dialogMsgResource.getMessage("Configuration");  // LEL
	/**
	 * Factory group titles are a fixed English gas name followed by the localized "Configuration"
	 * text.
	 */
	public static final String FACTORY_GROUP_LABEL_O2 = "O2 Sensor "+dialogMsgResource.getMessage("Configuration");    // O2
	public static final String FACTORY_GROUP_LABEL_H2S = "H2S Sensor "+dialogMsgResource.getMessage("Configuration");  // H2S
	public static final String FACTORY_GROUP_LABEL_CO = "CO Sensor "+dialogMsgResource.getMessage("Configuration");    // CO	

	/**
	 * Localized unit labels. LABEL_PERCENT_LEL also marks which LEL spinners addSensorControls
	 * hands to the controller as unit-switchable.
	 */
	public static final String LABEL_PPM = guiMsgResource.getMessage("ppm");
	public static final String LABEL_PERCENT_O2 = guiMsgResource.getMessage("%O2");
	public static final String LABEL_PERCENT_LEL = guiMsgResource.getMessage("%LEL");
	public static final String LABEL_LEL_BY_VOL = guiMsgResource.getMessage("%CH4");
	
	/**
	 * Fixed English unit strings shown beside the R&D and self-test spinners.
	 */
	public static final String LABEL_COUNTS = "counts";
	public static final String LABEL_MILLIS = "ms";
	public static final String LABEL_OHMS = "ohms";

	/**
	 * Precision codes choose how many decimals a Spinner shows: LOW shows 0, HIGH 1, SUPER_HIGH 2
	 * and RESISTANCE 3. A Spinner keeps an integer selection, so a selection of 125 with 1 digit
	 * shows as 12.5. Only addLabelledSpinnerWithUnits handles RESISTANCE_PRECISION.
	 */
	private static final int LOW_PRECISION = 0;
	private static final int HIGH_PRECISION = 1;
	private static final int SUPER_HIGH_PRECISION = 2;
	private static final int RESISTANCE_PRECISION = 3;
	
	/**
	 * Pixel width hint for the first label column in the R&D parameter groups, so that their
	 * spinners line up in a single column.
	 */
	private static final int RND_FIELD_SPACING = 120;

	/*************************************************************************************/

	protected static final String BOOTLOADER_EXE = "MicroClipBootloader.exe";
	protected static final String DATALOG_DOWNLOADER_EXE = "MicroClipDatalogDownloader.exe";
	protected static final String EVENTLOG_DOWNLOADER_EXE = "MicroClipEventlogDownloader.exe";
	/**
	 * createFactoryTab and createRDOperationTab read these flags once, while open() builds the
	 * tabs. setToFactoryMode or setToRndMode must set them before then, because later changes do
	 * not add tabs.
	 */
	private boolean FACTORY_OPTIONS_TAB_ENABLED = false;
	private boolean RND_OPTIONS_TAB_ENABLED = false;
	/**
	 * Set by addLELSensorGroup, which also sets LELGroup.
	 */
	private Button lel_disabledButton;
	private Group LELGroup;
	/**
	 * Created in open(). The save-to-file dialog, the serial-number Enter handler and the
	 * Bootloader launch all use it, so they need open() to have run.
	 */
	private Shell gasalertMicroclipConfiguratorShell ;

	ArrayList<Label> groupLabels = new ArrayList<>();

	/**
	 * Maps control keys to widgets. It is handed to MainWinController in open() before the tabs
	 * are built, and the tab builders fill it. Examples of keys are "O2 calGas", "unitOptions
	 * Language_fr" and "control SetToDevice".
	 */
	public ControlHashMap displayControls = new ControlHashMap();
	/**
	 * Owner of the dialog shell. open() also uses its bounds to center the dialog.
	 */
	private Shell parent;

	/**
	 * Construct the Dialog class
	 * @param parent
	 * 				the Shell that is the parent of this dialog
	 */
	public MCDirectDeviceConfigDialog(Shell parent){
		// Only stores the parent; no widgets exist until open() runs.
		this.parent = parent;
	}

	/**
	 * Adds three grid cells: a right-aligned field label, a 64-pixel spinner and a unit label. The
	 * parent therefore needs a 3-column GridLayout to keep one field per row. The spinner is
	 * registered under controlName exactly as given, with no gas prefix.
	 */
	private void addLabelledSpinnerWithUnits(
			Composite factoryGroup, String controlName, String fieldLabelText,
			String unitLabelText, int precision, int firstLabelWidthHint)
	{
		Label fieldLabel = new Label(factoryGroup, SWT.NONE);
		GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		// A firstLabelWidthHint of 0 leaves the label at its natural width. The R&D groups pass
		// RND_FIELD_SPACING so that their labels share one column width.
		if (firstLabelWidthHint != 0)
			gridData.widthHint = firstLabelWidthHint;
		fieldLabel.setLayoutData(gridData);
		fieldLabel.setText(fieldLabelText);

		Spinner spinner = new Spinner(factoryGroup, SWT.BORDER);
		spinner.setLayoutData(new GridData(64, SWT.DEFAULT));
		// Raising the maximum from the SWT default of 100 keeps larger values from being clamped.
		// The minimum stays at the Spinner default of 0.
		spinner.setMaximum(Integer.MAX_VALUE);
		if (precision == HIGH_PRECISION)
			spinner.setDigits(1);
		if (precision == SUPER_HIGH_PRECISION)
			spinner.setDigits(2);
		if (precision == RESISTANCE_PRECISION)
			spinner.setDigits(3);
		// The field label, with a leading space, and the unit text are attached to the spinner as
		// keyed data, so any code holding the widget can read them back.
		spinner.setData("alarmName", " " + fieldLabelText);
		spinner.setData("units", unitLabelText);

		displayControls.put(controlName, spinner);

		Label unitLabel = new Label(factoryGroup, SWT.NONE);
		unitLabel.setText(unitLabelText);

	}

	/**
	 * Prefixes controlName with the gas and a space, so ("LEL", "sensorMax") is registered as "LEL
	 * sensorMax". No label width hint is applied.
	 */
	private void addGasFactoryConfigSpinner(Group factoryGroup,
			String gasType, String controlName, String fieldLabelText,
			String unitLabelText, int precision) {
		addLabelledSpinnerWithUnits(factoryGroup, gasType + " " + controlName, fieldLabelText,
				unitLabelText, precision, 0);
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the R&D parameters group of one gas.
	 * 
	 * </DL>
	 *
	 * @param RDGroup
	 * @param gasType
	 */
	private void addGasRDGroup(Group RDGroup, String gasType) {
		// Groups are built in three columns to match the label, spinner and unit cells of each
		// field.
		RDGroup.setText(gasType + " Parameters");
		GridData gridData_6 = new GridData(SWT.FILL, SWT.FILL, false, false);
		RDGroup.setLayoutData(gridData_6);
		GridLayout gridLayout_6 = new GridLayout();
		gridLayout_6.numColumns = 3;
		gridLayout_6.marginLeft = 10;
		RDGroup.setLayout(gridLayout_6);

		// The checkbox fills one cell and the five empty labels fill five more. That is 6 cells,
		// or two full 3-column rows, so the first spinner below starts at column one of a fresh
		// row.
		Button deadzoneDisableButton = new Button(RDGroup, SWT.CHECK);
		deadzoneDisableButton.setText("Dead Zone Disable");
		displayControls.put(gasType + " deadZoneDisable", deadzoneDisableButton);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);
		new Label(RDGroup, SWT.NONE);


		addGasFactoryConfigSpinner(RDGroup, gasType, "calTime", "Time to span sensor:", "seconds", LOW_PRECISION);

		addGasFactoryConfigSpinner(RDGroup, gasType, "spanVariable", "Span Variable", "", LOW_PRECISION);
		// The spinner is looked up by the key just built ("<gas> spanVariable") and disabled, so
		// it can show a value but not be edited.
		displayControls.get(gasType + " spanVariable").setEnabled(false);

		// Each gas gets its own units for the minimum and dead-zone limits. The final else covers
		// H2S, the only other gas that createRDOperationTab passes, and it uses the same ppm units
		// as CO.
		if (gasType.equals("LEL")) {
			addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", LABEL_PERCENT_LEL, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", LABEL_PERCENT_LEL, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", LABEL_PERCENT_LEL, HIGH_PRECISION);
		}
		else if (gasType.equals("CO")) {
			addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", LABEL_PPM, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "+/- ppm", HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "+/- ppm", HIGH_PRECISION);
		}
		else if (gasType.equals("O2")) {
			addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", LABEL_PERCENT_O2, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", LABEL_PERCENT_O2, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", LABEL_PERCENT_O2, HIGH_PRECISION);
		}
		else {
			addGasFactoryConfigSpinner(RDGroup, gasType, "sensorMin", "Sensor Minimum: -", LABEL_PPM, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMax", "Dead Zone Max:", "+/- ppm", HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "deadZoneMin", "Dead Zone Min:", "+/- ppm", HIGH_PRECISION);
		}

		// CO alone gets a cross-sensitivity spinner, in whole percent. The zero level uses the
		// same units as that gas's minimum.
		if (gasType.equals("LEL")) {
			addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", LABEL_PERCENT_LEL, HIGH_PRECISION);
		}
		else if (gasType.equals("CO")) {
			addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", LABEL_PPM, HIGH_PRECISION);
			addGasFactoryConfigSpinner(RDGroup, gasType, "crossSensitivity", "Cross Sensitivity:", "%", LOW_PRECISION);
		}
		else {
			addGasFactoryConfigSpinner(RDGroup, gasType, "zeroLevel", "Zero Level:", LABEL_PPM, HIGH_PRECISION);
		}

		// The dates are shown as raw integer spinners with no unit and no decimals.
		addGasFactoryConfigSpinner(RDGroup, gasType, "lastCalDate", "Last Cal Date:", "", LOW_PRECISION);
		addGasFactoryConfigSpinner(RDGroup, gasType, "lastBumpDate", "Last Bump Date:", "", LOW_PRECISION);

		addGasFactoryConfigSpinner(RDGroup, gasType, "adcSampleModulus", "ADC Sample Modulus", "1/5 seconds", LOW_PRECISION);

	}

	/**
	 * Works like addLabelledSpinnerWithUnits, with three differences: the key is prefixed with the
	 * gas (for example "CO lowAlarm"), the alarmName data includes the gas name, and the raw label
	 * is also stored as "fieldLabel". RESISTANCE_PRECISION has no effect here.
	 */
	private void addSensorControls(Group sensorGroup, String gasType, String controlName, String fieldLabelText, String unitLabelText, int precision)
	{
		Label working = new Label(sensorGroup, SWT.NONE);
		working.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		working.setText(fieldLabelText);

		Spinner spinner = new Spinner(sensorGroup, SWT.BORDER);
		spinner.setLayoutData(new GridData(64, SWT.DEFAULT));
		spinner.setMaximum(Integer.MAX_VALUE);
		if (precision == HIGH_PRECISION)
			spinner.setDigits(1);
		if (precision == SUPER_HIGH_PRECISION)
			spinner.setDigits(2);
		spinner.setData("alarmName", gasType + " " + fieldLabelText);
		spinner.setData("units", unitLabelText);

		spinner.setData("fieldLabel", fieldLabelText);

		displayControls.put(gasType + " " + controlName, spinner);

		// The working variable is reused for the unit label; this is the widget the LEL block
		// below collects.
		working = new Label(sensorGroup, SWT.NONE);
		working.setText(unitLabelText);

		// Track the LEL percent widgets whose units can be switched later
		if (sensorGroup.getText().equals(SENSOR_GROUP_LABEL_LEL) && unitLabelText.equals(LABEL_PERCENT_LEL)){
			try{
				MainWinController.getInstance().getLelMutableLabels().add(working);
				MainWinController.getInstance().getLelMutableGUISpinners().add(spinner);
				
				if (!MainWinController.getInstance().getLelMutableGUIGroups().contains(sensorGroup)){
					MainWinController.getInstance().getLelMutableGUIGroups().add(sensorGroup);
				}
			}catch(Exception e){
				log.error("Error: ",e);
			}
		}

	}

	/**
	 * Adds label, spinner and unit cells and returns them as [label, spinner, unit], so that a
	 * caller can enable or disable all three together. Values in the half-open range
	 * [warningMsgMin, warningMsgMax) raise a warning. With the dataLogInterval arguments 1 and 5,
	 * leaving 1 to 4 warns but 5 does not.
	 */
	private Control[] addSpinner(Composite group, String controlName, 
			String fieldLabelText, String unitLabelText, int precision, 
			int min, int max, int defaultVal, int warningMsgMin, int warningMsgMax, final String warning)
	{
		Label working = new Label(group, SWT.NONE);
		working.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		working.setText(fieldLabelText + ":");

		Spinner spinner = new Spinner(group, SWT.BORDER);
		// These spinners are 30 pixels wide, narrower than the 64 used elsewhere.
		spinner.setLayoutData(new GridData(30, SWT.DEFAULT));
		spinner.setMaximum(max);
		spinner.setMinimum(min);
		if (precision == HIGH_PRECISION)
			spinner.setDigits(1);
		if (precision == SUPER_HIGH_PRECISION)
			spinner.setDigits(2);
		spinner.setData("alarmName", " " + fieldLabelText);
		spinner.setData("units", unitLabelText);
		// The default is set after the range, so Spinner clamps it to the range.
		spinner.setSelection(defaultVal);
		
		spinner.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			
			public void widgetSelected(SelectionEvent arg0) {
				}
		});
		
		// Warn when the value left in the spinner falls inside the warning range
		spinner.addFocusListener(new FocusListener() {
			
			public void focusGained(FocusEvent arg0) {}
			
			// The check runs when focus leaves, so the user is warned once per edit and not on
			// every arrow click. The warning does not change the value.
			public void focusLost(FocusEvent arg0) {
				int val = spinner.getSelection();
				if (val >= warningMsgMin && val < warningMsgMax)
				{
					// The message box is modal, so it blocks until the user presses OK.
					MessageBox mb = new MessageBox(arg0.display.getActiveShell(), SWT.ICON_WARNING | SWT.OK);
					mb.setMessage(warning);
					mb.open();
				}
			}
		});

		displayControls.put(controlName, spinner);

		Label unitLabel = new Label(group, SWT.NONE);
		unitLabel.setText(unitLabelText);
		
		Control[] controls = new Control[3];
		controls[0]=working;
		controls[1]=spinner;
		controls[2]=unitLabel;
		return controls;
	}
	
	/**
	 * Same as the warning overload, but with no focus listener, so any value in [min, max] is
	 * accepted without a message.
	 */
	private Control[] addSpinner(Composite group, String controlName, 
			String fieldLabelText, String unitLabelText, int precision, 
			int min, int max, int defaultVal)
	{
		Label working = new Label(group, SWT.NONE);
		working.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		working.setText(fieldLabelText + ":");

		Spinner spinner = new Spinner(group, SWT.BORDER);
		spinner.setLayoutData(new GridData(30, SWT.DEFAULT));
		spinner.setMaximum(max);
		spinner.setMinimum(min);
		if (precision == HIGH_PRECISION)
			spinner.setDigits(1);
		if (precision == SUPER_HIGH_PRECISION)
			spinner.setDigits(2);
		spinner.setData("alarmName", " " + fieldLabelText);
		spinner.setData("units", unitLabelText);
		spinner.setSelection(defaultVal);

		displayControls.put(controlName, spinner);

		Label unitLabel = new Label(group, SWT.NONE);
		unitLabel.setText(unitLabelText);
		
		Control[] controls = new Control[3];
		controls[0]=working;
		controls[1]=spinner;
		controls[2]=unitLabel;
		return controls;
	}

	/**
	 * Same as above, but with no default, so the spinner starts wherever Spinner puts it once the
	 * range has been set.
	 */
	private Control[] addSpinner(Composite group, String controlName, 
			String fieldLabelText, String unitLabelText, int precision, 
			int min, int max)
	{
		Label working = new Label(group, SWT.NONE);
		working.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		working.setText(fieldLabelText + ":");

		Spinner spinner = new Spinner(group, SWT.BORDER);
		spinner.setLayoutData(new GridData(30, SWT.DEFAULT));
		spinner.setMaximum(max);
		spinner.setMinimum(min);
		if (precision == HIGH_PRECISION)
			spinner.setDigits(1);
		if (precision == SUPER_HIGH_PRECISION)
			spinner.setDigits(2);
		spinner.setData("alarmName", " " + fieldLabelText);
		spinner.setData("units", unitLabelText);

		displayControls.put(controlName, spinner);

		Label unitLabel = new Label(group, SWT.NONE);
		unitLabel.setText(unitLabelText);

		Control[] controls = new Control[3];
		controls[0]=working;
		controls[1]=spinner;
		controls[2]=unitLabel;
		return controls;
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on a toxic (CO or H2S) sensor group.
	 * 
	 * </DL>
	 *
	 * @param toxicGroup
	 * @param gasType
	 */
	private void addToxicSensorGroups(final Group toxicGroup, final String gasType) {
		// The caller sets the group's title before calling this. The layout has 3 columns, and the
		// disable and decimal checkboxes each span the full row, right-aligned.
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.marginTop = 5;
		gridLayout_2.marginLeft = 5;
		gridLayout_2.numColumns = 3;
		toxicGroup.setLayout(gridLayout_2);
		GridData rowData_4 = new GridData(GridData.FILL_VERTICAL);
		toxicGroup.setLayoutData(rowData_4);

		final Button disabledButton = new Button(toxicGroup, SWT.CHECK);
		GridData gridData_5 = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		disabledButton.setLayoutData(gridData_5);
		disabledButton.setText(guiMsgResource.getMessage("mc_deviceConf_DisabledHeader"));

		// open() later looks up "CO disabled" and "H2S disabled" and casts them to Button for the
		// at-most-three-disabled rule, so this key format must stay in step with that code.
		displayControls.put(gasType + " disabled", disabledButton);

		// H2S puts its displayDecimal checkbox here. For every other gas, addGasFactoryConfig
		// registers that key on the Factory tab instead.
		if (gasType.equals("H2S")) {
			final Button displayDecimalButton = new Button(toxicGroup, SWT.CHECK);
			displayDecimalButton.setText(guiMsgResource.getMessage("DisplayDecimal"));
			displayDecimalButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 3, 1));
			displayControls.put(gasType + " displayDecimal", displayDecimalButton);
		}

		// A checked box means the sensor is disabled, so the controller receives the inverse as
		// its enabled flag. The controller exists by the time a click can happen, because open()
		// creates it before building the tabs.
		disabledButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled(gasType, !disabledButton.getSelection());
				}
				catch (Exception e1) {
					Logger.getRootLogger().error("Error encountered disabling widgets.", e1);
				}
			}});

		// CO and H2S share the mc_H2S_* message keys, so both groups show the same label text.
		// Only the key prefix, taken from gasType, keeps their widgets apart.
		addSensorControls(toxicGroup, gasType, "calGas", guiMsgResource.getMessage("mc_H2S_calGas"), LABEL_PPM, HIGH_PRECISION);
		addSensorControls(toxicGroup, gasType, "calInterval", guiMsgResource.getMessage("mc_H2S_calInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(toxicGroup, gasType, "bumpInterval", guiMsgResource.getMessage("mc_H2S_bumpInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(toxicGroup, gasType, "lowAlarm", guiMsgResource.getMessage("mc_H2S_lowAlarm")+":", LABEL_PPM, HIGH_PRECISION);
		addSensorControls(toxicGroup, gasType, "highAlarm", guiMsgResource.getMessage("mc_H2S_highAlarm")+":", LABEL_PPM, HIGH_PRECISION);
		addSensorControls(toxicGroup, gasType, "twaAlarm", guiMsgResource.getMessage("mc_H2S_twaAlarm")+":", LABEL_PPM, HIGH_PRECISION);
		addSensorControls(toxicGroup, gasType, "stelAlarm", guiMsgResource.getMessage("mc_H2S_stelAlarm")+":", LABEL_PPM, HIGH_PRECISION);
		addSensorControls(toxicGroup, gasType, "stelInterval", guiMsgResource.getMessage("mc_H2S_stelInterval")+":", guiMsgResource.getMessage("minutes"), LOW_PRECISION);

		// The auto-zero checkbox is registered as "<gas> autoCalibration" and spans two of the
		// three columns.
		Button toxicAutoZeroButton = new Button(toxicGroup, SWT.CHECK);
		GridData gridData_2 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		displayControls.put(gasType + " autoCalibration", toxicAutoZeroButton);
		toxicAutoZeroButton.setLayoutData(gridData_2);
		toxicAutoZeroButton.setText(guiMsgResource.getMessage("mc_H2S_autoZero"));

	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the O2 sensor group.
	 * 
	 * </DL>
	 *
	 * @param composite
	 */
	private void addO2SensorGroup(Composite composite) {
		// Unlike the toxic groups, this group is created and titled here. Its title is the O2
		// label, so addSensorControls never treats its %O2 fields as LEL-mutable.
		final Group O2Group = new Group(composite, SWT.NONE);
		O2Group.setText(SENSOR_GROUP_LABEL_O2);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 5;
		gridLayout.numColumns = 3;
		O2Group.setLayout(gridLayout);
		GridData rowData_2 = new GridData(GridData.FILL_VERTICAL);
		O2Group.setLayoutData(rowData_2);

		final Button o2_disabledButton = new Button(O2Group, SWT.CHECK);
		displayControls.put("O2 disabled", o2_disabledButton);
		GridData gridData_4 = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		o2_disabledButton.setLayoutData(gridData_4);
		o2_disabledButton.setText(guiMsgResource.getMessage("mc_deviceConf_DisabledHeader"));
		o2_disabledButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled("O2", !o2_disabledButton.getSelection());
				} catch (Exception e1) {
					Logger.getRootLogger().error("Error encountered disabling O2 widgets.", e1);
				}
			}});

		// Each call adds one 3-cell row under an "O2 ..." key, in the order the rows appear on
		// screen.
		addSensorControls(O2Group, "O2", "calGas", guiMsgResource.getMessage("mc_O2_calGas")+":", LABEL_PERCENT_O2, HIGH_PRECISION);
		addSensorControls(O2Group, "O2", "calInterval", guiMsgResource.getMessage("mc_O2_calInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(O2Group, "O2", "bumpInterval", guiMsgResource.getMessage("mc_O2_bumpInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(O2Group, "O2", "lowAlarm", guiMsgResource.getMessage("mc_O2_lowAlarm")+":", LABEL_PERCENT_O2, HIGH_PRECISION);
		addSensorControls(O2Group, "O2", "highAlarm", guiMsgResource.getMessage("mc_O2_highAlarm")+":", LABEL_PERCENT_O2, HIGH_PRECISION);

		Button o2AutomaticCalibrationButton = new Button(O2Group, SWT.CHECK);
		GridData gridData_2 = new GridData(GridData.END, GridData.CENTER, false, false, 2, 1);
		displayControls.put("O2 autoCalibration", o2AutomaticCalibrationButton);
		o2AutomaticCalibrationButton.setLayoutData(gridData_2);
		o2AutomaticCalibrationButton.setText(guiMsgResource.getMessage("mc_O2_autoZero"));
		
		// Packing sizes the group to its rows before the parent row lays it out.
		O2Group.pack();

	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the LEL sensor group.
	 * 
	 * </DL>
	 *
	 * @param composite
	 */
	private void addLELSensorGroup(Composite composite) {
		// The title is set before any addSensorControls call. That call matches on the group text
		// to collect the LEL %LEL widgets, so changing this order would stop the controller from
		// receiving them.
		LELGroup = new Group(composite, SWT.NONE);
		LELGroup.setText(SENSOR_GROUP_LABEL_LEL);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginTop = 5;
		gridLayout_1.numColumns = 3;
		LELGroup.setLayout(gridLayout_1);
		GridData rowData_3 = new GridData(GridData.FILL_VERTICAL);
		LELGroup.setLayoutData(rowData_3);


		lel_disabledButton = new Button(LELGroup, SWT.CHECK);
		displayControls.put("LEL disabled", lel_disabledButton);
		GridData gridData_3 = new GridData(GridData.END, GridData.CENTER, false, false, 3, 1);
		lel_disabledButton.setLayoutData(gridData_3);
		lel_disabledButton.setText(guiMsgResource.getMessage("mc_deviceConf_DisabledHeader"));

		// The same enable/disable path as the other gases, keyed "LEL". The log message mentions
		// O2 but refers only to LEL.
		lel_disabledButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					MainWinController.getInstance().setGasSensorWidgetsEnabledDisabled("LEL", !lel_disabledButton.getSelection());
				}
				catch (Exception e1) {
					Logger.getRootLogger().error("Error encountered disabling LEL/O2 widgets.", e1);
				}
			}});

		addSensorControls(LELGroup, "LEL", "calGas", guiMsgResource.getMessage("mc_LEL_calGas"), LABEL_PERCENT_LEL, HIGH_PRECISION);
		addSensorControls(LELGroup, "LEL", "calInterval", guiMsgResource.getMessage("mc_LEL_calInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(LELGroup, "LEL", "bumpInterval", guiMsgResource.getMessage("mc_LEL_bumpInterval")+":", guiMsgResource.getMessage("days"), LOW_PRECISION);
		addSensorControls(LELGroup, "LEL", "lowAlarm", guiMsgResource.getMessage("mc_LEL_lowAlarm")+":", LABEL_PERCENT_LEL, HIGH_PRECISION);
		addSensorControls(LELGroup, "LEL", "highAlarm", guiMsgResource.getMessage("mc_LEL_highAlarm")+":", LABEL_PERCENT_LEL, HIGH_PRECISION);


		Button lelAutoZeroButton = new Button(LELGroup, SWT.CHECK);
		GridData gridData_2 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1);
		displayControls.put("LEL autoCalibration", lelAutoZeroButton);
		lelAutoZeroButton.setLayoutData(gridData_2);
		lelAutoZeroButton.setText(guiMsgResource.getMessage("mc_LEL_autoZero"));

		// With no layout data, this checkbox takes a single cell on the row after auto-zero, which
		// spans all three columns.
		final Button lelByVolButton = new Button(LELGroup, SWT.CHECK);
		lelByVolButton.setVisible(true);
		lelByVolButton.setText(guiMsgResource.getMessage("LEL_byVolCH4"));
		displayControls.put("LEL byVolCH4", lelByVolButton);
		

		lelByVolButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The checkbox is handed to the controller with LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING. The LEL labels and spinners
					// collected in addSensorControls are the widgets whose units this can switch.
					MainWinController.getInstance().modifyLELGuiElements(lelByVolButton, MainWinController.LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING);
				} catch (Exception e1) {
					Logger.getRootLogger().error("Error toggling LEL byVolCH4",e1);
				}
			}});
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Apply the title and the common layout of an R&D parameters group.
	 * 
	 * </DL>
	 *
	 * @param lelParamGroup
	 * @param groupTitleText
	 */
	private void setUpParamGroupLayout(Group lelParamGroup, String groupTitleText) {
		// Only the explicit top, left and bottom margins apply, because marginHeight and
		// marginWidth are zero. The three columns match the label, spinner and unit cells of
		// addLabelledSpinnerWithUnits.
		lelParamGroup.setText(groupTitleText);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		lelParamGroup.setLayoutData(gridData);
		GridLayout gridDataLayout = new GridLayout();
		gridDataLayout.marginTop = 5;
		gridDataLayout.marginLeft = 5;
		gridDataLayout.marginBottom = 5;
		gridDataLayout.marginHeight = 0;
		gridDataLayout.marginWidth = 0;
		gridDataLayout.numColumns = 3;
		lelParamGroup.setLayout(gridDataLayout);
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the self test parameters group.
	 * 
	 * </DL>
	 *
	 * @param selfTestGroup
	 */
	private void addRnDSelfTestParameters(Group selfTestGroup) {
		// All self-test fields are keyed with the "RnD" prefix and aligned by RND_FIELD_SPACING.
		setUpParamGroupLayout(selfTestGroup, "Self Test Parameters");
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcRange", "ADC Range:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcO2", "ADC O2:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcLELMax", "ADC LEL Max:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD adcLELMin", "ADC LEL Min:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD kickTimeH2S", "Kick Time H2S:", LABEL_MILLIS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(selfTestGroup, "RnD kickTimeCO", "Kick Time CO:", LABEL_MILLIS, LOW_PRECISION, RND_FIELD_SPACING);
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the LEL config parameters group.
	 * 
	 * </DL>
	 *
	 * @param lelParamGroup
	 */
	private void addRnDLELParameters(Group lelParamGroup) {
		// These spinners sit on the R&D tab but are keyed with the "LEL" prefix, so they share a
		// namespace with the LEL sensor controls.
		setUpParamGroupLayout(lelParamGroup, "LEL Protection");
		addLabelledSpinnerWithUnits(lelParamGroup, "LEL lelEnrichmentCutoff", "LEL Enrichment Cutoff:", LABEL_PERCENT_LEL, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(lelParamGroup, "LEL o2LimitForLel", "O2 Limit for LEL:", LABEL_PERCENT_O2, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(lelParamGroup, "LEL o2AutoRecovery", "O2 Auto-recovery:", LABEL_PERCENT_O2, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(lelParamGroup, "LEL lelSlope", "LEL Slope:", "counts/50 ms", LOW_PRECISION, RND_FIELD_SPACING);
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the weak counts parameters group.
	 * 
	 * </DL>
	 *
	 * @param weakCountsParamGroup
	 */
	private void addRnDWeakCountsConfig(Group weakCountsParamGroup) {
		setUpParamGroupLayout(weakCountsParamGroup, "Weak Counts");
		// The keys mix "RnD" and "factoryOptions" prefixes inside one group. RESISTANCE_PRECISION
		// shows a selection of 4700 as 4.700.
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD h2sWeakCountsPerPPM", "H2S Weak Counts/PPM:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD coWeakCountsPerPPM", "CO Weak Counts/PPM:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD lelWeakCountsPerPPM", "LEL Weak Counts/PPM:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD h2sResistor", "H2S Resistance:", LABEL_OHMS, RESISTANCE_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD coResistor", "CO Resistance:", LABEL_OHMS, RESISTANCE_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD o2Gain", "O2 Gain:", LABEL_OHMS, RESISTANCE_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minH2SSensitivity", "Min H2S Sensitivity:", LABEL_PPM, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minCOSensitivity", "Min CO Sensitivity:", LABEL_PPM, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD minLELSensitivity", "Min LEL Sensitivity:", LABEL_PERCENT_LEL, HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "factoryOptions validLELZero", "Valid LEL Zero:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "factoryOptions lelGain", "LEL Gain:", "", HIGH_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD validZeroRange", "CO/H2S Zero Range:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);
		addLabelledSpinnerWithUnits(weakCountsParamGroup, "RnD adcSlack", "ADC Slack:", LABEL_COUNTS, LOW_PRECISION, RND_FIELD_SPACING);

	}


	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the factory parameters group.
	 * 
	 * </DL>
	 *
	 * @param factoryGroup
	 * @param factoryGroupLabel
	 * @param gasType
	 */
	private void addGasFactoryConfig(Group factoryGroup,
			String factoryGroupLabel, String gasType) {
		// The first row is a spacer label, then either the displayDecimal checkbox or a second
		// spacer for H2S, then a hidden checkbox. That is three cells, so the spinners start on
		// row two. The hidden checkbox still takes its grid cell because it is only made
		// invisible.
		factoryGroup.setText(factoryGroupLabel);
		GridData gridData_6 = new GridData(SWT.FILL, SWT.FILL, false, false);
		factoryGroup.setLayoutData(gridData_6);
		GridLayout gridLayout_6 = new GridLayout();
		gridLayout_6.numColumns = 3;
		gridLayout_6.marginLeft = 10;
		factoryGroup.setLayout(gridLayout_6);

		Label spacer = new Label(factoryGroup, SWT.NONE );

		// H2S already has its displayDecimal checkbox on the Sensors tab, so only the other three
		// gases register one here. Each gas therefore ends up with exactly one "<gas>
		// displayDecimal" key.
		if (!gasType.equals("H2S")) {
			final Button displayDecimalButton = new Button(factoryGroup, SWT.CHECK);
			displayDecimalButton.setText("Display Decimal");
			displayControls.put(gasType + " displayDecimal", displayDecimalButton);
		}
		else {
			Label spacer2 = new Label(factoryGroup, SWT.NONE );
		}
		
		Button spacer1 = new Button(factoryGroup, SWT.CHECK);
		spacer1.setVisible(false);
		
		if (gasType.equals("LEL"))
		{
			// With one decimal place, the 200 and 227 named in the label are entered as 200.0 and
			// 227.0, which are selections of 2000 and 2270.
			addGasFactoryConfigSpinner(factoryGroup, gasType, "lelByVolConversion", "LEL/CH4 conversion (NA=200, EU=227):", "", HIGH_PRECISION);
			addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", LABEL_PERCENT_LEL, HIGH_PRECISION);
			// Two decimal places, so a factor of 1.00 is a selection of 100.
			addGasFactoryConfigSpinner(factoryGroup, gasType, "correctionFactor", "Correction Factor:", "", SUPER_HIGH_PRECISION);
		}
		else if (gasType.equals("CO")) {
			addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", LABEL_PPM, HIGH_PRECISION);
		}
		else if (gasType.equals("O2")) {
			addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", LABEL_PERCENT_O2, HIGH_PRECISION);
		}
		else {
			// The final else covers H2S, with a ppm maximum like CO.
			addGasFactoryConfigSpinner(factoryGroup, gasType, "sensorMax", "Sensor Maximum:", LABEL_PPM, HIGH_PRECISION);
		}

	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the calibration controls of one gas.
	 * 
	 * </DL>
	 *
	 * @param opGroup
	 * @param opGroupLabel
	 * @param gasType
	 */
	private void addGasBumpCal(Group opGroup,
			String opGroupLabel, String gasType) {
		// Each gas gets a calibrate checkbox, checked by default and keyed "<gas> calibrate", and
		// a cal-gas spinner keyed "<gas> calGasCalibrateTabControl". That spinner is separate from
		// the Sensors-tab "<gas> calGas" spinner.
		opGroup.setText(opGroupLabel);
		GridData gridData_6 = new GridData(SWT.FILL, SWT.FILL, false, false);
		opGroup.setLayoutData(gridData_6);
		GridLayout gridLayout_6 = new GridLayout();
		gridLayout_6.numColumns = 3;
		gridLayout_6.marginLeft = 10;
		opGroup.setLayout(gridLayout_6);

		final Button sensorCalibrateButton = new Button(opGroup, SWT.CHECK);
		sensorCalibrateButton.setText(dialogMsgResource.getMessage("calibrate"));
		sensorCalibrateButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 3, 1));
		displayControls.put(gasType + " calibrate", sensorCalibrateButton);
		// Selected by default
		sensorCalibrateButton.setSelection(true);
		
		// All four gases use the same mc_H2S_calGas label text, with a colon appended.
		String label = guiMsgResource.getMessage("mc_H2S_calGas") + ":";
		
		if (gasType.equals("LEL"))
		{
			addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", label, LABEL_PERCENT_LEL, HIGH_PRECISION);
		}
		else if (gasType.equals("O2")) {
			addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", label, LABEL_PERCENT_O2, HIGH_PRECISION);
		}
		else {
			addGasFactoryConfigSpinner(opGroup, gasType, "calGasCalibrateTabControl", label, LABEL_PPM, HIGH_PRECISION);
		}

	}

	/**
	 * Adds a titled sub-group holding one row of five spinner-and-label pairs in 10 columns. Keys
	 * join the level and the temperature, so ("Cold") gives "factoryOptions batteryFullCold" and
	 * so on. Each spinner allows 0 to 1024.
	 */
	private void addBatteryTempLimit(
			Group parentGroup, String Temperature,
			String TemperatureText) {
		Group batteryCutoffGroup = new Group(parentGroup, SWT.NONE);
		batteryCutoffGroup.setText("Battery Cutoff "+TemperatureText);
		GridData gridData_2 = new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1);
		// Fixed size hints keep the three temperature rows the same width and height.
		gridData_2.heightHint = 34;
		gridData_2.widthHint = 479;
		batteryCutoffGroup.setLayoutData(gridData_2);
		GridLayout gridLayout_4 = new GridLayout();
		gridLayout_4.numColumns = 10;
		batteryCutoffGroup.setLayout(gridLayout_4);

		Spinner fullSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
		fullSpinner.setMaximum(1024);
		displayControls.put("factoryOptions batteryFull" + Temperature, fullSpinner);
		Label fullLabel = new Label(batteryCutoffGroup, SWT.NONE);
		fullLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		fullLabel.setText("Full");

		Spinner halfSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
		halfSpinner.setMaximum(1024);
		displayControls.put("factoryOptions batteryHalf" + Temperature, halfSpinner);
		Label halfLabel = new Label(batteryCutoffGroup, SWT.NONE);
		halfLabel.setText("Half");

		Spinner lowSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
		lowSpinner.setMaximum(1024);
		displayControls.put("factoryOptions batteryLow" + Temperature, lowSpinner);
		Label lowLabel = new Label(batteryCutoffGroup, SWT.NONE);
		lowLabel.setText("Low");

		Spinner emptySpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
		emptySpinner.setMaximum(1024);
		displayControls.put("factoryOptions batteryEmpty" + Temperature, emptySpinner);
		Label emptyLabel = new Label(batteryCutoffGroup, SWT.NONE);
		emptyLabel.setText("Empty");

		Spinner startupSpinner = new Spinner(batteryCutoffGroup, SWT.BORDER);
		startupSpinner.setMaximum(1024);
		displayControls.put("factoryOptions batteryStartup" + Temperature, startupSpinner);
		Label startupLabel = new Label(batteryCutoffGroup, SWT.NONE);
		startupLabel.setText("Startup");

	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the controls on the language group.
	 * 
	 * </DL>
	 *
	 * @param languageGroup
	 */
	private void addLanguageGroup(Group languageGroup) {
		// Radio buttons that share a parent are mutually exclusive in SWT, so at most one language
		// key reads as selected. English starts selected.
		languageGroup.setText(guiMsgResource.getMessage("deviceConf_language"));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 1;
		languageGroup.setLayout(gridLayout_1);
		languageGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		
		Button englishButton = new Button(languageGroup, SWT.RADIO);
		englishButton.setSelection(true);
		englishButton.setText("English");
		// Keys use the suffixes written here (en, fr, gr, es, pr).
		displayControls.put("unitOptions Language_en", englishButton);
		
		Button frenchButton = new Button(languageGroup, SWT.RADIO);
		frenchButton.setText("Fran\u00e7ais");
		displayControls.put("unitOptions Language_fr", frenchButton);

		Button germanButton = new Button(languageGroup, SWT.RADIO);
		germanButton.setText("Deutsch");
		displayControls.put("unitOptions Language_gr", germanButton);

		Button spanishButton = new Button(languageGroup, SWT.RADIO);
		spanishButton.setText("Espa\u00f1ol");
		displayControls.put("unitOptions Language_es", spanishButton);

		Button portugueseButton = new Button(languageGroup, SWT.RADIO);
		portugueseButton.setText("Portugu\u00eas");
		displayControls.put("unitOptions Language_pr", portugueseButton);
	}
	
	/**
	 * Adds the checkbox and its text as two separate cells, so the parent needs a 2-column grid.
	 * The text sits in its own Label rather than on the Button.
	 */
	private Button addOptionsChkbox(Composite rndOptionsGroup, String buttonLabelText, String buttonControlName) {
		Button btn = new Button(rndOptionsGroup, SWT.CHECK);
		Label label = new Label(rndOptionsGroup, SWT.NONE);
		label.setText(buttonLabelText);
		displayControls.put(buttonControlName, btn);
		return btn;
	}
	
	/**
	 * Same as above, with an initial checked state.
	 */
	private Button addOptionsChkbox(Composite rndOptionsGroup, String buttonLabelText, String buttonControlName, boolean defaultVal) {
		Button btn = new Button(rndOptionsGroup, SWT.CHECK);
		Label label = new Label(rndOptionsGroup, SWT.NONE);
		label.setText(buttonLabelText);
		btn.setSelection(defaultVal);
		displayControls.put(buttonControlName, btn);
		return btn;
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the user options group.
	 * 
	 * </DL>
	 *
	 * @param unitOptionsGroup
	 */
	private void addUserOptionsGroup(Group unitOptionsGroup) {
		// Two stacked composites: a 2-column grid of checkboxes above a 3-column grid of spinner
		// rows.
		unitOptionsGroup.setLayout( new GridLayout());
		unitOptionsGroup.setText(guiMsgResource.getMessage("user_options"));
		unitOptionsGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Composite composite = new Composite( unitOptionsGroup, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_latchingAlarms"), "unitOptions latchingAlarms");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_safeMode"), "unitOptions safeMode");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_stealthMode"), "unitOptions stealthMode");
		addOptionsChkbox(composite, guiMsgResource.getMessage("deviceConf_stealthIRMode"), "unitOptions irStealthMode");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_lowAlarmAck"), "unitOptions lowAlarmAck");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_forceCal"), "unitOptions forceCal");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_calDueLock"), "unitOptions calDueLock");
		addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_forceBump"), "unitOptions forceBump");
		final Button confidenceBeepCheckbox = addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_confidence"), "unitOptions confidenceBeep");
		// IntelliFlash starts checked, so the interval controls below begin in a state consistent
		// with the rule the listeners apply.
		final Button intelliFlashCheckbox = addOptionsChkbox(composite, guiMsgResource.getMessage("mc_deviceConf_IntelliFlash_Device"), "unitOptions IntelliFlash",true);
		
		Composite composite2 = new Composite(unitOptionsGroup, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 3;
		composite2.setLayout(gridLayout2);
		// The data-log interval allows 1 to 120 seconds and defaults to 15. It warns when left at
		// 1 to 4.
		addSpinner(composite2, "factoryOptions dataLogInterval", guiMsgResource.getMessage("DataLogInterval"), guiMsgResource.getMessage("seconds"), LOW_PRECISION, 1, 120, 15, 1, 5, dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
		// Keyed "ConfidenceBeepInterval" with no section prefix. The returned label, spinner and
		// unit are toggled together below.
		final Control[] cfInterval = addSpinner(composite2, "ConfidenceBeepInterval", guiMsgResource.getMessage("mc_deviceConf_ConfidenceBeepIntelliFlashInterval"), guiMsgResource.getMessage("seconds"), LOW_PRECISION, 1, 60);
		// All three controls start enabled. After that, their state is recomputed only by the two
		// checkbox listeners below.
		for(int i= 0;i< cfInterval.length;i++)
		{
			cfInterval[i].setEnabled(true);
		}
		// The interval controls are enabled while either confidence beep or IntelliFlash is on
		confidenceBeepCheckbox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
            	for(int i= 0;i< cfInterval.length;i++)
                {
                	cfInterval[i].setEnabled((confidenceBeepCheckbox.getSelection()||intelliFlashCheckbox.getSelection()));
                }
			}
		});

		intelliFlashCheckbox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
            	for(int i= 0;i< cfInterval.length;i++)
                {
                	cfInterval[i].setEnabled((confidenceBeepCheckbox.getSelection()||intelliFlashCheckbox.getSelection()));
                }
			}
		});
		
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the R&D options group.
	 * 
	 * </DL>
	 *
	 * @param rndOptionsGroup
	 */
	private void addRnDOptions(Group rndOptionsGroup) {
		// This first layout is replaced straight away by gl, so only gl's margins and two columns
		// apply.
		GridLayout layout1 = new GridLayout();
		rndOptionsGroup.setLayout(layout1);

		GridLayout gl = new GridLayout();
		gl.marginTop = 10;
		gl.marginLeft = 10;
		gl.numColumns = 2;
		rndOptionsGroup.setLayout(gl);

		addOptionsChkbox(rndOptionsGroup, "IR Stealth (on=4LED, off=2LED)", "factoryOptions IRStealth2LED");
		addOptionsChkbox(rndOptionsGroup, "Beep Errors", "factoryOptions beepErrors");
		// Beep Errors is shown and registered but cannot be toggled from the dialog.
		displayControls.get("factoryOptions beepErrors").setEnabled(false);
		addOptionsChkbox(rndOptionsGroup, "Show BAM Errors", "factoryOptions showWDTErrors");
		addOptionsChkbox(rndOptionsGroup, "Data Logger Factory Disable", "factoryOptions dataLogDisable");
		addOptionsChkbox(rndOptionsGroup, "Event Logger Factory Disable", "factoryOptions eventLogDisable");
	}
	
	/**
	 * Four spinner rows in a 3-column grid. IR Timeout shows one decimal place, so a selection of
	 * 50 reads 5.0 seconds.
	 */
	private void addRnDParameters(Group rndParamsGroup) {
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.marginTop = 10;
		gridLayout_3.marginLeft = 10;
		gridLayout_3.numColumns = 3;
		rndParamsGroup.setLayout(gridLayout_3);

		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions IRTimeout", "IR Timeout", "seconds", HIGH_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions lastDFlashPage", "Last Dataflash Page", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions dockFlags", "Dock Flags", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndParamsGroup, "factoryOptions dockUpdate", "Dock Update", "", LOW_PRECISION, 0);
	}

	/**
	 * The event log size is keyed under factoryOptions, while the two startup-message spinners are
	 * keyed under unitOptions, even though all three share this group.
	 */
	private void addRnDLoggingParameters(Group rndLoggingParamsGroup) {
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.marginTop = 10;
		gridLayout_3.marginLeft = 10;
		gridLayout_3.numColumns = 3;
		rndLoggingParamsGroup.setLayout(gridLayout_3);

		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "factoryOptions eventLogSize", "Event Log Size", "# of logs", LOW_PRECISION, 0);

		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "unitOptions userMessageSpeed", "Startup Message Speed", "", LOW_PRECISION, 0);
		addLabelledSpinnerWithUnits(rndLoggingParamsGroup, "unitOptions userMessageRepeat", "Startup Message Repeat", "", LOW_PRECISION, 0);
	}	
	
	/**
	 * Adds a label cell and a text box spanning two cells, which fills a 3-column row. A
	 * char_limit of 0 leaves the Text at its default limit. The fixed-pitch font keeps the
	 * characters of codes aligned.
	 */
	private Text addProductLoadingTextBox(Group group, String labelText, String controlName, int char_limit) {
		Label tbLabel = new Label(group, SWT.NONE);
		tbLabel.setText(labelText);
		final Text textBox = new Text(group, SWT.BORDER);
		displayControls.put(controlName, textBox);
		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gridData.widthHint = 235;
		textBox.setLayoutData(gridData);
		textBox.setFont(SWTResourceManager.getFont("Courier New", 10, SWT.NORMAL));

		if (char_limit != 0) {
			textBox.setTextLimit(char_limit);
		}

		return textBox;
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Layout the detector identification group.
	 * 
	 * </DL>
	 *
	 * @param row1
	 */
	private void addProductionLoadingConfigurationGroup(Group row1) {
		// The first GridLayout is replaced a few lines down, so the 3-column layout with 10-pixel
		// margins is the one in effect.
		final Group productionLoadingConfigurationGroup = new Group(row1, SWT.NONE);
		productionLoadingConfigurationGroup.setLayout(new GridLayout());
		productionLoadingConfigurationGroup.setText("Detector Identification");
		productionLoadingConfigurationGroup.setLayoutData(new GridData());
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.marginTop = 10;
		gridLayout_3.marginLeft = 10;
		gridLayout_3.numColumns = 3;
		productionLoadingConfigurationGroup.setLayout(gridLayout_3);

		// Order and serial numbers are each limited to 16 characters.
		final Text orderNumberText = addProductLoadingTextBox(productionLoadingConfigurationGroup, guiMsgResource.getMessage("Order Number:"), "factoryOptions orderNumber", 16);
		final Text serialNumber = addProductLoadingTextBox(productionLoadingConfigurationGroup, guiMsgResource.getMessage("serial_number"), "factoryOptions serialNumber", 16);
		// Pressing Enter in the serial number field saves the values to the device
		serialNumber.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent keyPress) {
				if (keyPress.keyCode == SWT.CR){
					try {
						attemptStatusReset();  // Reset status text
						gasalertMicroclipConfiguratorShell.update();
						if (MainWinController.getInstance().saveValuesToDevice()) {
							attemptStatusSet(true, dialogMsgResource.getMessage("SAVE_TO_DEVICE_SUCCESSFUL")); // Show success
							serialNumber.setFocus();
							serialNumber.selectAll();
						} else {
							attemptStatusSet(false, dialogMsgResource.getMessage("SAVE_TO_DEVICE_FAILED"));   // Show failure
						}
					} catch (Exception e) {
						Logger.getRootLogger().error("Error entering Serial Number by Keypress", e);
					}
				}
			}
		});
		
		// Pressing Enter in the order number field loads the production file of the order's region
		orderNumberText.addKeyListener(new KeyAdapter() {
			// This handler listens for key release, not key press, and acts only on Enter with a
			// non-empty order number. It loads a production file chosen by the region code found
			// in the order number.
			public void keyReleased(KeyEvent arg0) {
				if (arg0.character == '\r' && orderNumberText.getText().length() > 0) {
					String dir = "";
					// The path is built with slashes under the definition directory
					// property.
					dir = Util.getApplicationProperties("database.application.definition.dir") + "/production/MC/";

					String fileToBePicked = null;

					File folder = new File(dir);
					File[] listOfFiles = folder.listFiles();
					// Fewer than 14 trimmed characters fails at once. The region code is read from
					// indexes 12 and 13, which needs at least 14 characters.
					if (orderNumberText.getText().trim().length() < 14) {
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
						return;
					}
					// The two characters at indexes 12–13 become the region. "00" maps to "UK",
					// "BZ" maps to "BR", and any other pair is used as it is. For example, a
					// trimmed order whose characters there are "BZ" selects files named with "BR".
					String region = orderNumberText.getText().trim().substring(12, 14).equals("00") ? "UK": 
						((orderNumberText.getText().trim().substring(12, 14).equals("BZ")) ? "BR" : orderNumberText.getText().trim().substring(12, 14));
	                    
					// The first regular file whose name contains the region wins, and
					// File.listFiles gives no ordering. A missing or unreadable directory returns
					// null, which skips the loop and leaves fileToBePicked null.
					for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
						if (listOfFiles[i].isFile()&&listOfFiles[i].getName().contains(region)) {
							fileToBePicked = listOfFiles[i].getName();
							break;
						}
					}
					String fileName = dir + fileToBePicked;

					try
					{
						// When no file matches, the status shows "cancelled" rather than "failed".
						// Otherwise the four characters at indexes 5–8 of the order are passed to
						// the controller with the file path.
						if (fileToBePicked == null) {
							attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_CANCELLED"));
						} else if (MainWinController.getInstance().loadValuesFromFile(fileName, orderNumberText.getText().trim().substring(5, 9))) {
							// After a successful load, the serial field is cleared and focused,
							// ready for scanning the unit's serial number.
							serialNumber.setText("");
							serialNumber.setFocus();
							attemptStatusSet(true, dialogMsgResource.getMessage("LOAD_FROM_FILE_SUCCEEDED"));
						} else {
							attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
						}
					} catch (IOException e)
					{
						Logger.getRootLogger().error("IO Error occured loading file", e);
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
					} catch (Exception e)
					{
						Logger.getRootLogger().error("Error occured loading file", e);
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
					}
					// In every outcome except the short-order early return, focus moves to the
					// serial field.
					serialNumber.setFocus();
					return;
				}
			}                
		});
		
                // Asks for initial focus on the order number field while the dialog is still being
                // built.
                orderNumberText.setFocus();
                
		// With a limit of 0 the revision box has no explicit cap, and it is disabled, so it only
		// displays a value.
		Text pcbRevision = addProductLoadingTextBox(productionLoadingConfigurationGroup, dialogMsgResource.getMessage("HardwareFirmwareRevision"), "factoryOptions hardwareRevision", 0);
		pcbRevision.setEnabled(false);
		// Both startup message lines are capped at 25 characters.
		addProductLoadingTextBox(productionLoadingConfigurationGroup, guiMsgResource.getMessage("topline_startupMessage"), "unitOptions userMessageTop", 25);
		addProductLoadingTextBox(productionLoadingConfigurationGroup, guiMsgResource.getMessage("bottomline_startupMessage"), "unitOptions userMessageBottom", 25);
	}

	/**
	 * Open the dialog
	 */
	public void open() 
	{
		// A resizable dialog-style shell owned by parent; the remaining setup fills it.
		gasalertMicroclipConfiguratorShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);

		try {
			// The controller is bound to this shell and map before any tab is built. Every later
			// getInstance() call with no arguments relies on this. A failure is only logged, and
			// the dialog still opens.
			MainWinController.getInstance(gasalertMicroclipConfiguratorShell, displayControls);
		} catch (Exception e1) {
			Logger.getRootLogger().error("Couldn't instanciate MainWinController.", e1);
		}
		try {
			// The icon is looked up relative to the working directory, then under lib/. If both
			// attempts fail, the shell simply has no icon.
			Image icon = new Image(gasalertMicroclipConfiguratorShell.getDisplay(), "mclip_w.ico");
			gasalertMicroclipConfiguratorShell.setImage(icon);
		} 
		catch(Exception e)
		{
			
			try{
				Image icon = new Image(gasalertMicroclipConfiguratorShell.getDisplay(), "lib/mclip_w.ico");
				gasalertMicroclipConfiguratorShell.setImage(icon);
			}
			catch(Exception e4){}
		}
		// Whatever image ended up on the shell, possibly none, is disposed with the shell. SWT
		// Images hold OS resources that disposing the shell does not free.
		final Image shellIcon = gasalertMicroclipConfiguratorShell.getImage();
		gasalertMicroclipConfiguratorShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (shellIcon != null && !shellIcon.isDisposed())
					shellIcon.dispose();
			}
		});
		gasalertMicroclipConfiguratorShell.setLayout(new BorderLayout(0, 0));
		Display display = Display.getDefault();
		gasalertMicroclipConfiguratorShell.setText(GAS_ALERT_MICRO_CLIP_SOFT_TOOLS_TITLE_STRING  );

		// Content is attached only near the end, after the tabs and widget limits have been set up
		// and the composite packed.
		ScrolledComposite scrolledComp = new ScrolledComposite(gasalertMicroclipConfiguratorShell, SWT.V_SCROLL | SWT.H_SCROLL);
		ScrollBar verticalBar = scrolledComp.getVerticalBar();
		// Each arrow click on the vertical scrollbar moves 10 pixels.
		verticalBar.setIncrement(10);
        Composite topComposite = new Composite(scrolledComp, SWT.NONE);
        {
			GridLayout gridLayout_6 = new GridLayout();
			topComposite.setLayout(gridLayout_6);
		}
		CTabFolder tabFolder = new CTabFolder(topComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		tabFolder.setSimple(false);
		GridData gridData_2 = new GridData(SWT.FILL, GridData.BEGINNING, true, false);
		tabFolder.setLayoutData(gridData_2);
		
		// The Sensors tab must be built first. It may call setToRndMode, and the two flags it sets
		// are read by createFactoryTab and createRDOperationTab just after.
		createSensorTab(tabFolder);
		createFactoryTab(tabFolder);
		createDeviceOperationTab(tabFolder);
		createRDOperationTab(tabFolder);
		
		{
			topComposite.pack();
		}
		
		// The action buttons and status bar go along the shell's bottom edge, outside the scrolled
		// area.
		createButtons(gasalertMicroclipConfiguratorShell);

		gasalertMicroclipConfiguratorShell.layout();
		
		try{
			// Widget limits are loaded only after every tab and button has been registered in
			// displayControls.
			MainWinController.getInstance().loadWidgetLimits();
		} catch (Exception e1)
		{
			Logger.getRootLogger().error("Couldn't load widget limits.", e1);
		}
		
		// Packing again after the limits are applied fixes the final content size. The shell is
		// then made that wide plus 20 pixels, with a fixed height of 680.
		topComposite.pack();
		scrolledComp.setContent(topComposite);
		Logger.getRootLogger().debug("ST size, x:" + topComposite.getSize().x + " y:" + topComposite.getSize().y);
        gasalertMicroclipConfiguratorShell.setSize(topComposite.getSize().x + 20, 680);
		gasalertMicroclipConfiguratorShell.open();
		
		// Set the location of the dialog to the center of our parent shell
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = gasalertMicroclipConfiguratorShell.getBounds();
		// Centers on the parent. For example, a parent at x=100 with width 1000 and a dialog width
		// of 600 gives (1000−600)/2+100 = 300. This runs after open(), so the shell bounds are
		// already set.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		gasalertMicroclipConfiguratorShell.setLocation(new Point(locationX, locationY));

		
		// allow max of 3 gases disabled at once.
		final String[] gases = { "CO", "H2S", "LEL", "O2" };
		for (int i = 0; i < gases.length; i++) {
			// Every "<gas> disabled" key must exist and hold a Button, or this lookup and cast
			// fails.
			final Button control = (Button) displayControls.get(gases[i] + " disabled");
			control.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					int count = 0;
					for (int i = 0; i < gases.length; i++) {
						Button control = (Button) displayControls.get(gases[i] + " disabled");
						if (control.getSelection()) {
							count++;
						}
					}
					// For example, with CO, H2S and LEL checked, checking O2 counts 4. The O2 box
					// is then unchecked, and a synthetic Selection event reruns its listeners: the
					// first one re-enables O2's widgets, and this one counts 3 and stops.
					if (count > 3) {
						
						control.setSelection(false);
						control.notifyListeners(SWT.Selection, null);
					}
				}
			});
		}
		
		
		// open() blocks here, dispatching events, until the shell is disposed, so it returns only
		// after the dialog closes.
		while (!gasalertMicroclipConfiguratorShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Create the SWT controls on the screen.
	 * 
	 * </DL>
	 *
	 * @param shell
	 */
	private void createButtons(Shell shell) {
		// The bottom strip holds the row of buttons and, below it, the status bar label.
		Composite buttonBorder = new Composite(shell, SWT.NONE);
		buttonBorder.setLayoutData(BorderLayout.SOUTH);
		buttonBorder.setLayout(new BorderLayout(0, 0));
		Composite buttonComposite = new Composite(buttonBorder, SWT.NONE);
		buttonComposite.setBackground(SWTResourceManager.getColor(160, 160, 160));
		buttonComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false, 5, 0));
		// FillLayout makes the four buttons equal width, in the order they are added: save to
		// device, retrieve, save to file, load from file.
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 8;
		fillLayout.marginWidth = 8;
		fillLayout.spacing = 8;
		buttonComposite.setLayout(fillLayout);

		final Button setToDeviceButton = new Button(buttonComposite, SWT.NONE);
		setToDeviceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				attemptStatusReset(); // Reset status text
				try { 
					// An exception here is logged but leaves the status bar cleared, unlike the
					// retrieve handler, which also shows a failure.
					if(MainWinController.getInstance().saveValuesToDevice())
					{
						attemptStatusSet(true, dialogMsgResource.getMessage("SAVE_TO_DEVICE_SUCCESSFUL")); // Show success
					}
					else 
					{
						attemptStatusSet(false, dialogMsgResource.getMessage("SAVE_TO_DEVICE_FAILED"));   // Show failure
					}
				} catch(Exception e1) {
					Logger.getRootLogger().error("Error sending calibration command to MicroClip.", e1);
				} 
			}
		});
		// Save-to-device starts disabled. Its "control SetToDevice" key is how other code can
		// reach the button.
		setToDeviceButton.setEnabled(false);
		setToDeviceButton.setText(dialogMsgResource.getMessage("save_to_device"));
		displayControls.put("control SetToDevice",setToDeviceButton);

		final Button getFromDeviceButton = new Button(buttonComposite, SWT.NONE);
		displayControls.put("control GetFromDevice", getFromDeviceButton);
		getFromDeviceButton.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				attemptStatusReset();  // Reset status text
				try 
				{
					// A false return and an exception both show the "load from device failed"
					// status; only the exception is logged.
					if(MainWinController.getInstance().retriveValuesFromMicroclip())
					{
						attemptStatusSet(true, dialogMsgResource.getMessage("LOAD_FROM_DEVICE_SUCCEEDED"));  // Show success
					}
					else {
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_DEVICE_FAILED"));  	 // Show failure
					}
				} catch(Exception e1)
				{
					Logger.getRootLogger().error("Error retrieving values from MicroClip.", e1);
					attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_DEVICE_FAILED"));    	 // Show Failure
				}

			}
		});
		
		getFromDeviceButton.setText(dialogMsgResource.getMessage("retrieve_from_device"));
		Button saveToFileButton = new Button(buttonComposite, SWT.NONE);
		// Save-to-file also starts disabled and is reachable through "control SetToFile".
		saveToFileButton.setEnabled(false);
		saveToFileButton.setText(dialogMsgResource.getMessage("save_to_file"));
		saveToFileButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * Saves the current values to the file chosen by the user.
			 */
			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				attemptStatusReset();  // Reset status text
				FileDialog fd = new FileDialog(gasalertMicroclipConfiguratorShell, SWT.SAVE);
				fd.setFilterExtensions(new String[] {"*.BWT"});
				// With overwrite on, the dialog asks for confirmation before replacing an existing
				// file.
				fd.setOverwrite(true);
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));

				String savefile;
				try 
				{
					// FileDialog.open returns null when the user cancels, and that value is passed
					// straight on. A false return is reported as cancelled, while an exception
					// counts as failed.
					savefile = fd.open();
					if (!MainWinController.getInstance().saveValuesToFile(savefile)) {
						attemptStatusSet(false, dialogMsgResource.getMessage("SAVE_TO_FILE_CANCELLED")); // Show Failure (Cancelled)
					} else {
						attemptStatusSet(true, dialogMsgResource.getMessage("SAVE_TO_FILE_SUCCEEDED")); // Show Success
					}
				} catch(IOException e1) 
				{
					Logger.getRootLogger().error("IO Error occured saving file", e1);
					attemptStatusSet(false, dialogMsgResource.getMessage("SAVE_TO_FILE_FAILED")); // Show failure
				} catch(Exception e2) 
				{
					Logger.getRootLogger().error("Error occured saving file", e2);
					attemptStatusSet(false, dialogMsgResource.getMessage("SAVE_TO_FILE_FAILED")); // Show failure
				}
			}
		});
		displayControls.put("control SetToFile",saveToFileButton);

		final Button loadFromFileButton = new Button(buttonComposite, SWT.NONE);
		loadFromFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				attemptStatusReset();  // Reset status text
				
				try {
					// The serial-number status is cleared before the file dialog opens, even if
					// the user then cancels.
					MainWinController.getInstance().setSerialNumberStatus(false);
				} catch (Exception e3) {
					log.error(e3.getStackTrace());
				}

				FileDialog fd = new FileDialog(gasalertMicroclipConfiguratorShell );
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.load_from_file_title"));

				fd.setFilterExtensions(new String[] {"*.BWT"});
				String filename = fd.open();
				try {
					if (filename == null) {
						// The file was cancelled
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_CANCELLED"));
					} else if (MainWinController.getInstance().loadValuesFromFile(filename, null)) {
						attemptStatusSet(true, dialogMsgResource.getMessage("LOAD_FROM_FILE_SUCCEEDED"));
					} else {
						attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
					}
				} catch (IOException e1) {
					Logger.getRootLogger().error("IO Error occured loading file", e1);
					attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
				} catch (Exception e2) {
					Logger.getRootLogger().error("Error occured loading file", e2);
					attemptStatusSet(false, dialogMsgResource.getMessage("LOAD_FROM_FILE_FAILED"));
				}
			}                
		});
		loadFromFileButton.setText(dialogMsgResource.getMessage("load_from_file"));
		displayControls.put("control GetFromFile",loadFromFileButton);
		// The status bar is registered as "statusBar".
		Label statusBar = new Label(buttonBorder, SWT.SHADOW_IN | SWT.BORDER);
		statusBar.setLayoutData(BorderLayout.SOUTH);
		displayControls.put("statusBar", statusBar);
	}

	/**
	 * 
	 * <DL>
	 * <DD>
	 *     Create the R&D options tab. The tab is only shown when R&D options are enabled.
	 * 
	 * </DL>
	 *
	 * @param tabFolder
	 */
	private void createRDOperationTab(CTabFolder tabFolder) 
	{
		// The tab item exists only when RND_OPTIONS_TAB_ENABLED is set. The composite and all its
		// widgets are always built and registered, so their keys exist either way; when the flag
		// is off, the composite is hidden and never attached to a tab.
		CTabItem rdOptionsTabItem = null;
		if (RND_OPTIONS_TAB_ENABLED) {
			rdOptionsTabItem = new CTabItem(tabFolder, SWT.NONE);
			// A doubled ampersand shows a single "&", because a lone "&" would be read as a
			// mnemonic marker.
			rdOptionsTabItem.setText("R && D Options");
		}
		Composite composite_4 = new Composite(tabFolder, SWT.NONE);
		GridLayout gridLayout_4 = new GridLayout(2, false);
		composite_4.setLayout(gridLayout_4);
		if (RND_OPTIONS_TAB_ENABLED) {
			rdOptionsTabItem.setControl(composite_4);
		} else {
			composite_4.setVisible(false);
		}

		Group rndOptionsGroup = new Group(composite_4, SWT.NONE);
		// The options group spans both columns; the two parameter groups below take one column
		// each.
		rndOptionsGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 0));
		rndOptionsGroup.setText("R&&D Options");
		addRnDOptions(rndOptionsGroup);
		rndOptionsGroup.pack();
		
		Group rndParametersGroup = new Group(composite_4, SWT.NONE);
		rndParametersGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 0));
		rndParametersGroup.setText("R&&D Parameters");
		addRnDParameters(rndParametersGroup);
		rndParametersGroup.pack();
		
		Group rndLoggingParametersGroup = new Group(composite_4, SWT.NONE);
		rndLoggingParametersGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 0));
		rndLoggingParametersGroup.setText("R&&D Parameters");
		addRnDLoggingParameters(rndLoggingParametersGroup);
		rndLoggingParametersGroup.pack();
		
		// The four gas groups and the three parameter groups flow across the 2-column grid in this
		// order.
		addGasRDGroup(new Group(composite_4, SWT.NONE), "O2");
		addGasRDGroup(new Group(composite_4, SWT.NONE), "H2S");
		addGasRDGroup(new Group(composite_4, SWT.NONE), "CO");
		addGasRDGroup(new Group(composite_4, SWT.NONE), "LEL");
		addRnDSelfTestParameters(new Group(composite_4, SWT.NONE));
		addRnDWeakCountsConfig(new Group(composite_4, SWT.NONE));
		addRnDLELParameters(new Group(composite_4, SWT.NONE));

		Group batteryLimitsGroup = new Group(composite_4, SWT.NONE);
		batteryLimitsGroup.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		batteryLimitsGroup.setText("Battery Limits");
		batteryLimitsGroup.setLayout( new GridLayout());
		// The three temperature bands use the suffixes Normal, Cold and Frozen in their battery
		// keys.
		addBatteryTempLimit(batteryLimitsGroup, "Normal", "Normal (Above +10C)");
		addBatteryTempLimit(batteryLimitsGroup, "Cold", "Cold (-10C to +10C)");
		addBatteryTempLimit(batteryLimitsGroup, "Frozen", "Frozen (Below -10C)");
		batteryLimitsGroup.pack();
		
		composite_4.pack();
	}

	/** 
	 * Creates the Device Operations Tab.
	 */
	private void createDeviceOperationTab(CTabFolder tabFolder) {
		CTabItem OperationsTabItem = new CTabItem(tabFolder, SWT.NONE);
		OperationsTabItem.setText(dialogMsgResource.getMessage("DeviceOperations"));
		Composite bcComp = new Composite(tabFolder, SWT.NONE);
		GridLayout bcGrid = new GridLayout();
		bcGrid.numColumns = 2;
		bcComp.setLayout(bcGrid);
		OperationsTabItem.setControl(bcComp);

		Group calibrateOpGroup = new Group(bcComp, SWT.NONE );
		calibrateOpGroup.setLayoutData(new GridData(GridData.BEGINNING, SWT.FILL, false, false, 1, 2));
		// Two equal columns place the four gas groups two by two. The Calibrate button spans both
		// columns beneath them.
		calibrateOpGroup.setLayout( new GridLayout( 2, true ));
		calibrateOpGroup.setText(dialogMsgResource.getMessage("Calibration"));

		addGasBumpCal(new Group(calibrateOpGroup, SWT.NONE), dialogMsgResource.getMessage("BUMPCAL_GROUP_LABEL_CO"), "CO");
		addGasBumpCal(new Group(calibrateOpGroup, SWT.NONE), dialogMsgResource.getMessage("BUMPCAL_GROUP_LABEL_H2S"), "H2S");
		addGasBumpCal(new Group(calibrateOpGroup, SWT.NONE), dialogMsgResource.getMessage("BUMPCAL_GROUP_LABEL_O2"), "O2");
		addGasBumpCal(new Group(calibrateOpGroup, SWT.NONE), dialogMsgResource.getMessage("BUMPCAL_GROUP_LABEL_LEL"), "LEL");
		
		Button OpCal = new Button(calibrateOpGroup, SWT.NONE);
		OpCal.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
		OpCal.setAlignment(SWT.CENTER);
		OpCal.setText(dialogMsgResource.getMessage("calibrate"));

		OpCal.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				attemptStatusReset();  // Reset status label
				
				try {
					// A false return and any exception both show calibration failed; in this
					// handler exceptions are not logged.
					if(MainWinController.getInstance().calibrateDevice())
					{
						attemptStatusSet(true, dialogMsgResource.getMessage("CALIBRATION_SUCCEEDED")); // Show success
					}
					else 
					{
						attemptStatusSet(false, dialogMsgResource.getMessage("CALIBRATION_FAILED"));   // Show failure
					}
				}  catch(Exception e1) {
					if(e1 instanceof DeviceNotEnumerable)
					{
					}
					
					attemptStatusSet(false, dialogMsgResource.getMessage("CALIBRATION_FAILED"));   // Show failure
				}
				
				}
		});

		// The second column holds launch and reset buttons whose number depends on the system
		// config setting.
		Group otherOpsGroup = new Group(bcComp, SWT.NONE );
		otherOpsGroup.setText(dialogMsgResource.getMessage("OtherOperations"));
		otherOpsGroup.setLayoutData(new GridData(GridData.BEGINNING, SWT.FILL, false, false, 1, 2));
		otherOpsGroup.setLayout( new GridLayout());
		addDeviceOperationLaunchButtons(otherOpsGroup);
		otherOpsGroup.pack();
	}

	private void createSensorTab(CTabFolder tabFolder) {
		CTabItem SensorsTab = new CTabItem(tabFolder, SWT.NONE);
		SensorsTab.setText(dialogMsgResource.getMessage("Sensors"));
		Composite composite = new Composite(tabFolder, SWT.NONE);
		GridLayout rowLayout_3 = new GridLayout();
		composite.setLayout(rowLayout_3);
		composite.setLayoutData(new GridData());
		SensorsTab.setControl(composite);

		// Three stacked rows: detector identification; CO, H2S and user options; then O2, LEL and
		// language. The last two rows use three equal-width columns.
		Group row1 = new Group(composite, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		row1.setLayout(gridLayout_1);
		GridData gridData_1 = new GridData(GridData.FILL_HORIZONTAL);
		row1.setLayoutData(gridData_1);
		addProductionLoadingConfigurationGroup(row1);

		Group row2 = new Group(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, true);
		row2.setLayout(gridLayout);
		GridData gridData_5 = new GridData(GridData.FILL_HORIZONTAL);
		row2.setLayoutData(gridData_5);

		Group Toxic1Group = new Group(row2, SWT.NONE);
		Toxic1Group.setText(SENSOR_GROUP_LABEL_CO);
		addToxicSensorGroups(Toxic1Group, "CO");
		Group Toxic2Group = new Group(row2, SWT.NONE);
		Toxic2Group.setText(SENSOR_GROUP_LABEL_H2S);
		addToxicSensorGroups(Toxic2Group, "H2S");
		addUserOptionsGroup(new Group(row2,SWT.NONE));

		Group row3 = new Group(composite, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout(3,true);
		row3.setLayout(gridLayout2);
		GridData gridData_6 = new GridData(GridData.FILL_HORIZONTAL);
		row3.setLayoutData(gridData_6);
		addO2SensorGroup(row3);
		addLELSensorGroup(row3);
		addLanguageGroup(new Group(row3, SWT.NONE));
		
		// A system config setting of 1 turns on both hidden tabs before they are built.
		if(SecurityModel.getSystemConfigSetting() == 1)
		{
			// In R&D mode the factory and R&D tabs are shown
			setToRndMode();
		}
	}

	private void createFactoryTab(CTabFolder tabFolder) {
		CTabItem factoryOptionsTabItem = null;
		// Same pattern as the R&D tab: the widgets are always built and keyed, and the tab item
		// appears only when the flag is set.
		if (FACTORY_OPTIONS_TAB_ENABLED) {
			factoryOptionsTabItem = new CTabItem(tabFolder, SWT.NONE);
			factoryOptionsTabItem.setText("Factory Options");
		}
		Composite composite_2 = new Composite(tabFolder, SWT.NONE);
		GridLayout gridLayout_5 = new GridLayout();
		gridLayout_5.numColumns = 2;
		composite_2.setLayout(gridLayout_5);
		if (FACTORY_OPTIONS_TAB_ENABLED) {
			factoryOptionsTabItem.setControl(composite_2);
		} else {
			composite_2.setVisible(false);
		}

		// In the 2-column grid, CO and H2S fill the first row and O2 and LEL the second.
		Group COFactoryGroup = new Group(composite_2, SWT.NONE);
		addGasFactoryConfig(COFactoryGroup, FACTORY_GROUP_LABEL_CO, "CO");

		Group H2SFactoryGroup = new Group(composite_2, SWT.NONE);
		addGasFactoryConfig(H2SFactoryGroup, FACTORY_GROUP_LABEL_H2S, "H2S");

		Group O2FactoryGroup = new Group(composite_2, SWT.NONE);
		addGasFactoryConfig(O2FactoryGroup, FACTORY_GROUP_LABEL_O2, "O2");

		Group LELFactoryGroup = new Group(composite_2, SWT.NONE);
		addGasFactoryConfig(LELFactoryGroup, FACTORY_GROUP_LABEL_LEL, "LEL");
	}


	/**
	 * shows a success or failure status, catching possible errors with the MainWinController
	 *
	 */
	private static void attemptStatusSet(boolean passed, String description)
	{
		// Chooses the success or failure style by passed. A controller failure is logged, so
		// status errors never escape into the calling handler.
		try {
			if (passed)
				MainWinController.getInstance().setStatusSucceeded(description);   // Show success
			else
				MainWinController.getInstance().setStatusFailed(description);   // Show failure
		}catch (Exception e1) {
			Logger.getRootLogger().error("Error retrieving MainWinController.", e1);
		}  	 
	}

	/**
	 * clears the status bar, catching possible errors with the MainWinController
	 *
	 */
	private static void attemptStatusReset()
	{
		// Clears the status before each operation, so an earlier result is not mistaken for the
		// new one.
		try
		{
			MainWinController.getInstance().setStatusReset();  // Reset status label
		}catch (Exception e1)
		{
			Logger.getRootLogger().error("Error retrieving MainWinController.", e1);
		}  
	}

	/**
	 * Sets the same two flags as setToRndMode. It only has an effect if called before open().
	 */
	public void setToFactoryMode() {
		FACTORY_OPTIONS_TAB_ENABLED = true;
		RND_OPTIONS_TAB_ENABLED = true;
	}	

	public void setToRndMode()
	{
		FACTORY_OPTIONS_TAB_ENABLED = true;
		RND_OPTIONS_TAB_ENABLED = true;
	}

	/**
	 * Adds a spinner followed by its label, allowing pages 0 to 1023. The spinner is not
	 * registered in displayControls; it is returned so the caller can read it.
	 */
	private Spinner addDumperPageSpinner(Group g, String labelText) {
		Spinner s = new Spinner(g, SWT.BORDER);
		s.setLayoutData(new GridData(64, SWT.DEFAULT));
		s.setMaximum(1023);
		Label l = new Label(g, SWT.NONE);
		l.setText(labelText);
		return s;
	}
	/**
	 * Any non-zero system config setting adds Device Reset. Bootloader is always added. A setting
	 * of exactly 1 also adds Reset Logs and the memory dumper controls. The group uses a
	 * single-column grid, so each widget gets its own row.
	 */
	private void addDeviceOperationLaunchButtons(Group otherOpsGroup) {
		Button b;
		int systemConfigSetting = SecurityModel.getSystemConfigSetting();
		if(systemConfigSetting != 0)
		{
			b = new Button(otherOpsGroup, SWT.NONE);
			b.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
			b.setText("Device Reset");
			b.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e) {
					attemptStatusReset();  // Reset status label
					try
					{
						if(MainWinController.getInstance().sendDeviceReset())
						{
							attemptStatusSet(true, "Device Sucessfully Reset");  	 // Show Success
						}
						else {
							attemptStatusSet(false, "Error Encountered Resetting Device");  	 // Show Error
						}
					} catch(Exception e1) {
						Logger.getRootLogger().error("Problem resetting device", e1);
						attemptStatusSet(false, "Error Encountered Resetting Device");    	 // Show Failure
					}

				}
			});
		}
		b = new Button(otherOpsGroup, SWT.NONE);
		b.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		b.setText(dialogMsgResource.getMessage("Bootloader"));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The Bootloader is opened with the dialog shell; failures are only logged.
					Bootloader.openBL(gasalertMicroclipConfiguratorShell);
				} catch (Exception e1) {
					Logger.getRootLogger().error("Problem launching Bootloader",e1);
				}
			}
		});
		if(SecurityModel.getSystemConfigSetting() == 1)
		{
			Button resetLog = new Button(otherOpsGroup,  SWT.NONE );
			resetLog.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
			resetLog.setText("Reset Logs");
			resetLog.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					attemptStatusReset();  // Reset status label
					try
					{
						if(MainWinController.getInstance().sendResetLogs())
						{
							attemptStatusSet(true, "Logs Sucessfully Reset");  	 // Show Success
						}
						else {
							attemptStatusSet(false, "Error Encountered Resetting Logs");  	 // Show Error
						}
					} catch(Exception e1) {
						Logger.getRootLogger().error("Problem resetting log", e1);
						attemptStatusSet(false, "Error Encountered Resetting Log");    	 // Show Failure
					}
				}
			});
			b = new Button(otherOpsGroup, SWT.NONE);
			b.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
			b.setText(dialogMsgResource.getMessage("Memory Dumper"));
			final Spinner start_page_spinner = addDumperPageSpinner(otherOpsGroup, "Start Page");
			final Spinner end_page_spinner = addDumperPageSpinner(otherOpsGroup, "End Page");
			start_page_spinner.setSelection(0);
			// The default page range is 0 to 511.
			end_page_spinner.setSelection(511);
			Label l = new Label(otherOpsGroup, SWT.NONE);
			l.setText("Progress");
			final Label dumpStatusLabel = new Label(otherOpsGroup, SWT.NONE);
			dumpStatusLabel.setText("--------");
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The page numbers are read when the button is clicked and passed with the
					// progress label, which the controller receives for reporting. No
					// start-before-end check is made here.
					int start_page_value = start_page_spinner.getSelection();
					int end_page_value = end_page_spinner.getSelection();
					try {
						MainWinController.getInstance().dumpMemoryPages(start_page_value, end_page_value, dumpStatusLabel);
					} catch (Exception e1) {
						Logger.getRootLogger().error("Problem launching Memory Dumper", e1);
					}
				}
			});		
		}
	}
}
