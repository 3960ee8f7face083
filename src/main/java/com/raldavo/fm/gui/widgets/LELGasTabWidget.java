/*
 * Builds one settings tab for a gas sensor configuration inside a CTabFolder and keeps its
 * controls consistent while the user edits them. The constructor lays out three areas: alarm set
 * points for "Profile1" and "Profile2", general sensor settings, and a calibration and bump group.
 * The layout changes with the configId. "IRLEL" adds an operation-mode drop-down and a %Vol alarm
 * group per profile, and "LEL" adds correction factors and a calibration gas type. Every widget
 * comes from FMGUIFactory under an id built from configId and, for alarms, the profile name.
 * Anonymous listeners share the instance fields. They convert %LEL set points to %Vol and back
 * using the selected standard, copy calibration concentrations into the hidden bump box, and
 * switch controls on and off as the selections change.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * All building happens in the constructor, and getTabItem is the only public method besides it, so
 * a caller can only place or query the finished tab.
 */
public class LELGasTabWidget {
	/**
	 * Receives the exceptions that the set-point conversion listeners catch and log instead of
	 * letting them propagate.
	 */
	Logger log = Logger.getLogger("LELGasTabWidget");

	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();

	/**
	 * The tab that the constructor inserts into sensorFolder; its control is the whole
	 * tabComposite.
	 */
	private CTabItem regulor1Item;
	/**
	 * Correction-factor table that initGasCrossSensitivityLibrary loads from the device data
	 * directory once per tab; only the "LEL" correction widget uses it.
	 */
	private Map<String, String> gasCrossSensitivityLibrary;
	/**
	 * Assigned only for "IRLEL"; it stays null otherwise, and only listeners attached to it read
	 * it.
	 */
	private LabeledDropDownWidget operationModeWidget;
	/**
	 * Assigned only for "LEL"; listeners null-check it because the two profiles' operation-mode
	 * listeners are built for every gas.
	 */
	private LabeledCorrectionFactorDropDownWithButtonWidget correctionFactors;
	/**
	 * Set to 0 before any widget is built and passed to the factory for the %LEL concentration and
	 * alarm boxes.
	 */
	private int precision;
	/* LEL */

	private LabeledNumberTextBoxWidget percentVolCalGasConcentrationTextBox;

	/**
	 * Created only in the non-"LEL" branch, so it is null for "LEL"; the reminder wiring at the
	 * end of the constructor checks this.
	 */
	private LabeledNumberTextBoxWidget percentVolCalReminderTextBox;

	/**
	 * Created only for "LEL"; both the correction-factor listeners and updateControl depend on it
	 * being set in that case.
	 */
	private LabeledDropDownWidget calGasType;
	private FMGUIFactory factory;

	/* General Setting */

	protected LabeledDropDownWidget LELStandard;

	/**
	 * One checkbox shared by both profiles; its selection decides whether the %LEL or the %Vol
	 * set-point boxes are editable.
	 */
	private LabeledCheckBoxWidget LELByVolumeCH4;

	/* Cal and Bump */

	protected LabeledNumberTextBoxWidget calGasConcentrationTextBox;
	protected LabeledNumberTextBoxWidget calReminderTextBox;

	protected LabeledNumberTextBoxWidget bumpGasConcentrationTextBox;

	/**
	 * Its listener, registered near the end of the constructor, also receives the response-time
	 * and interval boxes.
	 */
	protected LabelledSliderWidget BumpThresholdSlider;

	protected LabeledNumberTextBoxWidget bumpResponseTimeTextBox;

	/**
	 * Created in both calibration branches, so every tab has it and it can always be shared with
	 * the reminder listeners.
	 */
	private LabeledNumberTextBoxWidget calIntervalTextBox;

	/**
	 * configId serves as the tab text, as the prefix of the full-name message key and as the
	 * prefix of every widget id. Only "IRLEL" and "LEL" change the layout; any other name gets the
	 * non-"LEL" calibration layout with no operation mode.
	 */
	public LELGasTabWidget(final FMGUIFactory factory, final String configId,
			final CTabFolder sensorFolder, final boolean first) {
		this.factory = factory;

		// Must run before the "LEL" correction-factor widget is created, because that call
		// receives the loaded map.
		initGasCrossSensitivityLibrary();

		// When first is true the tab goes to index 0 ahead of existing tabs; otherwise it is
		// appended at the end.
		if (first) {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		} else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		}
		precision = 0;
		final String gasName = configId;

		regulor1Item.setText(gasName);

		final Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
		GridLayout tabLayout = new GridLayout();
		tabLayout.verticalSpacing = 0;
		tabComposite.setLayout(tabLayout);

		Composite labelComposite = new Composite(tabComposite, SWT.NONE);
		labelComposite.setLayout(new GridLayout());
		// add gas label
		Label fullNameLabel = new Label(labelComposite, SWT.BOLD);
		// One font object is shared by all the bold labels in this tab. It is an operating-system
		// resource, so the dispose listener frees it together with tabComposite.
		final Font boldFont = new Font(labelComposite.getDisplay(), "Arial",
				8, SWT.BOLD);
		tabComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				boldFont.dispose();
			}
		});
		fullNameLabel.setFont(boldFont);
		// The message key is the gas name plus "_Full_Name", for example "LEL_Full_Name".
		fullNameLabel.setText(guiMsgResource.getMessage(gasName + "_Full_Name"));

		final Composite regulor1Composite = new Composite(tabComposite,
				SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;

		regulor1Composite.setLayout(layout);
		// The tab shows tabComposite, which holds the name label and everything else, not only
		// regulor1Composite.
		regulor1Item.setControl(tabComposite);

		regulor1Composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		// alarm settings

		Composite specificProfileComposite = new Composite(regulor1Composite,
				SWT.BORDER);
		specificProfileComposite.setLayout(new GridLayout());
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		specificProfileComposite.setLayoutData(gridData);
		Label specificProfileLabel = new Label(specificProfileComposite,
				SWT.BOLD);
		specificProfileLabel.setFont(boldFont);
		specificProfileLabel.setText(guiMsgResource
				.getMessage("AlarmSettingsbyProfile"));

		Label spacer2 = new Label(specificProfileComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		spacer2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite profileComposite = new Composite(specificProfileComposite,
				SWT.NONE);
		GridLayout profileLayout = new GridLayout();
		profileLayout.numColumns = 2;
		profileComposite.setLayout(profileLayout);
		profileComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// Each returned array holds listener 0 for the standard drop-down, listener 1 for the CH4
		// checkbox and listener 2 for the operation mode. They are built before LELStandard,
		// LELByVolumeCH4 and the calibration boxes exist, which works because they read those
		// fields only when an event fires.
		final SelectionListener[] profile1Listeners = createAlarmForProfile(
				profileComposite, configId, "Profile1");
		final SelectionListener[] profile2Listeners = createAlarmForProfile(
				profileComposite, configId, "Profile2");

		SelectionAdapter profile1IRLRLListeners = null;
		SelectionAdapter profile2IRLRLListeners = null;
		// Only "IRLEL" gets the extra %Vol alarm group per profile; for other gases these
		// listeners stay null and are never registered.
		if (gasName.equals("IRLEL")) {
			profile1IRLRLListeners = createIRLELAlarmForProfile(
					profileComposite, configId, "Profile1");

			profile2IRLRLListeners = createIRLELAlarmForProfile(
					profileComposite, configId, "Profile2");
		}

		Composite generalSettingGroup = new Composite(regulor1Composite,
				SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());
		Label commonProfileLabel = new Label(generalSettingGroup, SWT.BOLD);
		commonProfileLabel.setFont(boldFont);
		commonProfileLabel.setText(guiMsgResource
				.getMessage("CommonProfileSettingsforSmartSensor"));

		Label spacer1 = new Label(generalSettingGroup, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		spacer1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite generalSettingComposite = new Composite(generalSettingGroup,
				SWT.NONE);
		GridLayout generalSettingLayout = new GridLayout();
		generalSettingLayout.numColumns = 2;
		generalSettingComposite.setLayout(generalSettingLayout);

		Group settingsGroup = new Group(generalSettingComposite, SWT.NONE);

		settingsGroup.setText(guiMsgResource.getMessage("sensor_config_group"));

		GridLayout settingsLayout = new GridLayout();
		settingsLayout.numColumns = 2;
		settingsGroup.setLayout(settingsLayout);

		settingsGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		factory.createLabeledCheckBox(configId + "_" + "Enable", settingsGroup,
				"mx_O2_sensorDisabled");
		factory.createLabeledCheckBox(configId + "_" + "AutoZero",
				settingsGroup, "AutoZero");
		factory.createLabeledCheckBox(configId + "_" + "CSABumpCheck",
				settingsGroup, "CSABumpCheck");
		// The id and the label key keep the spelling "LELByVolumnCH4", which the listeners repeat
		// when they build ids, so both must change together.
		LELByVolumeCH4 = factory.createLabeledCheckBox(configId + "_"
				+ "LELByVolumnCH4", settingsGroup, "LELByVolumnCH4");
		// Toggling the checkbox makes the same editable-box switch in both profiles.
		LELByVolumeCH4.addSelectionListener(profile1Listeners[1]);
		LELByVolumeCH4.addSelectionListener(profile2Listeners[1]);
		// The listeners parse the first value of this widget's value map as the conversion factor
		// between %LEL and %Vol.
		LELStandard = factory.createSmallLabeledDropDown(configId + "_"
				+ "LELStandard", settingsGroup, "LELStandard", new String[] {
				"2.5", "2.2" }, false, null);
		// A new standard recomputes both profiles' %Vol displays and resets their allowed ranges.
		LELStandard.addSelectionListener(profile1Listeners[0]);
		LELStandard.addSelectionListener(profile2Listeners[0]);

		if (gasName.equals("IRLEL")) {
			operationModeWidget = factory.createLabeledDropDown(configId + "_"
					+ "OperationMode", settingsGroup, "OperationMode",
					new String[] { "LELPercentLELOption",
							"LELPercentVolOption" });

			// All four mode listeners fire on one selection, so both profiles' %LEL and %Vol
			// groups change their enabled state together.
			operationModeWidget.addSelectionListener(profile1Listeners[2]);
			operationModeWidget.addSelectionListener(profile2Listeners[2]);
			operationModeWidget.addSelectionListener(profile1IRLRLListeners);
			operationModeWidget.addSelectionListener(profile2IRLRLListeners);
			operationModeWidget.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {

					// Index 0 takes the %LEL calibration concentration and any other index takes
					// the %Vol one. The value is copied into the bump box only when it is above
					// 0.0, so an empty or zero box leaves the bump value as it was.
					if (operationModeWidget.getSelectionIndex() == 0) {
						final Double value = calGasConcentrationTextBox
								.getDoubleValue();
						if (value > 0.0) {
							bumpGasConcentrationTextBox.setValue(value);
						}

					} else {
						Double value = percentVolCalGasConcentrationTextBox
								.getDoubleValue();
						if (value > 0.0) {
							bumpGasConcentrationTextBox.setValue(value);
						}
					}
				}
			});
		}
		// Correction factors exist only for "LEL", which leaves correctionFactors null for every
		// other gas.
		if (gasName.equals("LEL")) {
			// correction factors
			Composite correctionComposite = new Composite(settingsGroup,
					SWT.NONE);
			GridLayout correctionLayout = new GridLayout();

			correctionLayout.numColumns = 3;
			correctionComposite.setLayout(correctionLayout);

			final GridData correctionData = new GridData(GridData.FILL_HORIZONTAL);
			correctionData.horizontalSpan = 2;
			correctionComposite.setLayoutData(correctionData);

			correctionFactors = factory
					.createCorrectionFactorDropDownWithButtonWidget(configId
							+ "_" + "CorrectionFactors", correctionComposite,
							"TargetGas", gasCrossSensitivityLibrary, 10);

		}

		/* Calibration Group */
		Group group = new Group(generalSettingComposite, SWT.NONE);
		group.setText(guiMsgResource.getMessage("CalibrationandBumpSetupTitle"));
		GridLayout calGroupLayout = new GridLayout();
		calGroupLayout.numColumns = 2;
		group.setLayout(calGroupLayout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// "LEL" gets a calibration gas type and a single reminder. Other gases get separate %LEL
		// and %Vol concentration and reminder boxes instead.
		if (gasName.equals("LEL")) {
			calGasType = factory.createLabeledDropDownList(configId + "_"
					+ "CalGasType", group, "CalGasType", new String[] {
					"Methane", "Pentane" });
			calGasConcentrationTextBox = factory.createSmallLabeledTextBox(
					configId + "_" + "PercentLELCalGasConcentration", group,
					"NormalCalGasConcentration", "%LEL", precision, 5, 70);
			calReminderTextBox = factory.createSmallLabeledTextBox(configId
					+ "_" + "PercentLELCalReminder", group, "CalReminder",
					"days", 0, 0, 365);

			calIntervalTextBox = factory.createSmallLabeledTextBox(configId
					+ "_" + "CalInterval", group, "CalInterval", "days", 0, 0,
					365);
		} else {
			calGasConcentrationTextBox = factory.createSmallLabeledTextBox(
					configId + "_" + "PercentLELCalGasConcentration", group,
					"NormalCalGasConcentration", "%LEL", precision, 5, 70);
			calReminderTextBox = factory.createSmallLabeledTextBox(configId
					+ "_" + "PercentLELCalReminder", group,
					"PercentLELCalReminder", "days", 0, 0, 365);

			percentVolCalGasConcentrationTextBox = factory
					.createSmallLabeledTextBox(configId + "_"
							+ "PercentVolCalGasConcentration", group,
							"NormalCalGasConcentration", "%VOL", 1, 2, 5);

			// Leaving the %Vol concentration box copies its value into the hidden bump box and
			// notifies that box's listeners.
			percentVolCalGasConcentrationTextBox
					.addfocusLostListener(new FocusAdapter() {

						@Override
						public void focusLost(final FocusEvent e) {
							bumpGasConcentrationTextBox
									.setValue(percentVolCalGasConcentrationTextBox
											.getDoubleValue());
							bumpGasConcentrationTextBox.notifyListener();

						}
					});
			percentVolCalReminderTextBox = factory.createSmallLabeledTextBox(
					configId + "_" + "PercentVolCalReminder", group,
					"PercentVolCalReminder", "days", 0, 0, 365);
			calIntervalTextBox = factory.createSmallLabeledTextBox(configId
					+ "_" + "CalInterval", group, "CalInterval", "days", 0, 0,
					365);
		}

		/* To add Bump Test */
		bumpGasConcentrationTextBox = factory
				.createSmallLabeledTextBox(
						configId + "_" + "PercentLELBumpGasConcentration",
						group, "PercentLELBumpGasConcentration", "%LEL", 1, -1,
						-1);
		// The bump concentration box is hidden but still created and saved. The focus-lost and
		// operation-mode listeners keep it equal to the active calibration concentration.
		bumpGasConcentrationTextBox.hide();
		BumpThresholdSlider = factory.createLabelledSlider(configId + "_"
				+ "BumpThreshold", group, "BumpThreshold", "%", 90, 50, 50);
		bumpResponseTimeTextBox = factory.createSmallLabeledTextBox(configId
				+ "_" + "BumpResponseTime", group, "BumpResponseTime",
				"seconds", 0, 20, 300);
		// Response time starts disabled here; only the slider listener registered below, which
		// receives this box, can change that.
		bumpResponseTimeTextBox.setEnable(false);
		final LabeledNumberTextBoxWidget bumpIntervalTextBox = factory
				.createSmallLabeledTextBox(configId + "_" + "BumpInterval",
						group, "BumpInterval", "days", 0, 0, 365);

		// For every gas, leaving the %LEL calibration box mirrors its value into the bump box.
		// notifyListener follows setValue so the bump box's listeners see the change.
		calGasConcentrationTextBox.addfocusLostListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				bumpGasConcentrationTextBox
						.setValue(calGasConcentrationTextBox.getDoubleValue());
				bumpGasConcentrationTextBox.notifyListener();

			}
		});
		BumpThresholdSlider.addListener(bumpResponseTimeTextBox,
				bumpIntervalTextBox, BumpThresholdSlider, configId);

		final Composite footerComposite = new Composite(regulor1Composite,
				SWT.NONE);
		footerComposite.setLayout(new GridLayout());
		footerComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		/* Add Listener CorrectionFactors */
		if (correctionFactors != null) {
			correctionFactors.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {

					// isCH4 ends up true only when both the correction factor and the calibration
					// gas are "Methane". For example, Methane with Pentane yields false, which
					// disables the standard and the CH4 checkbox and clears the checkbox.
					boolean isCH4 = correctionFactors.getSelectedGas().equals(
							"Methane");

					if (calGasType != null && isCH4) {
						if (calGasType.getSelectedText().equals("Methane")) {
							isCH4 = true;
						} else {
							isCH4 = false;
						}
					}
					String id = configId + "_" + "CorrectionFactors";
					LELStandard.setEnable(isCH4, id);

					LELByVolumeCH4.setEnable(isCH4, id);
					if (!isCH4) {
						LELByVolumeCH4.setValue(false);
					} else {
						LELByVolumeCH4.setValue(true);
					}
				}
			});
			// The correction widget sends its rows as the event data, and the calibration gas list
			// is rebuilt from them.
			correctionFactors.addEventListener(new EventListener() {

				public void notify(final Object data) {
					updateControl(data, calGasType);

				}

			});
		}

		if (calGasType != null) {
			calGasType.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {

					// This mirrors the correction-factor listener with the roles swapped, so the
					// enabled state comes out the same whichever of the two drop-downs changed
					// last.
					boolean isCH4 = calGasType.getSelectedText().equals(
							"Methane");

					if (correctionFactors != null && isCH4) {
						if (correctionFactors.getSelectedGas().equals(
								"Methane")) {
							isCH4 = true;
						} else {
							isCH4 = false;
						}
					}
					String id = configId + "_" + "CorrectionFactors";
					LELStandard.setEnable(isCH4, id);

					LELByVolumeCH4.setEnable(isCH4, id);
					if (!isCH4) {
						LELByVolumeCH4.setValue(false);
					} else {
						LELByVolumeCH4.setValue(true);
					}
				}
			});
		}

		// One listener instance watches both the reminder box and the interval box, so leaving
		// either one runs the same check on the pair.
		final IXCalReminderListener ixCalReminderListener = new IXCalReminderListener(
				calReminderTextBox, calIntervalTextBox);
		calReminderTextBox.addfocusLostListener(ixCalReminderListener);
		calIntervalTextBox.addfocusLostListener(ixCalReminderListener);

		// Tabs that have a %Vol reminder attach a second listener to the interval box, so leaving
		// the interval box fires both listeners.
		if (percentVolCalReminderTextBox != null) {
			IXCalReminderListener percentVolReminderListener = new IXCalReminderListener(
					percentVolCalReminderTextBox, calIntervalTextBox);
			percentVolCalReminderTextBox
					.addfocusLostListener(percentVolReminderListener);
			calIntervalTextBox.addfocusLostListener(percentVolReminderListener);
		}

	}

	/**
	 * Builds the path from the "config.data.device" property with a slash and the fixed name
	 * "LEL_CorrectionFactors.BWT", then reads it with Util.readNVFile.
	 */
	private void initGasCrossSensitivityLibrary() {
		final String dataDir = Util
				.getApplicationProperties("config.data.device");
		// The path is joined with a slash.
		final String file = dataDir + "/" + "LEL_CorrectionFactors.BWT";
		gasCrossSensitivityLibrary = Util.readNVFile(file, "");
	}

	public CTabItem getTabItem() {
		return regulor1Item;
	}

	/**
	 * Builds one profile's %LEL and %Vol set-point rows for the low and high alarms and wires the
	 * focus-lost conversions between them. It returns the three selection listeners the
	 * constructor attaches to the standard, the CH4 checkbox and the operation mode. The set-point
	 * boxes are captured as final locals, so each profile's listeners act only on that profile's
	 * boxes.
	 */
	private SelectionListener[] createAlarmForProfile(
			final Composite percentLELAlarmGroup, final String configId,
			final String profile) {
		Group percentLELlGroup = new Group(percentLELAlarmGroup, SWT.NONE);
		percentLELlGroup
				.setText(guiMsgResource.getMessage("LELPercentLELOption"));

		percentLELlGroup.setLayout(new GridLayout());

		percentLELlGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite percentLELAlarmComposite = new Composite(percentLELlGroup,
				SWT.NONE);
		GridLayout alarmLayout = new GridLayout();
		alarmLayout.numColumns = 4;
		percentLELAlarmComposite.setLayout(alarmLayout);
		percentLELAlarmComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		// add Profile Name
		Label label = new Label(percentLELAlarmComposite, SWT.NONE);
		label.setText(profile);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.horizontalAlignment = GridData.CENTER;
		label.setLayoutData(gridData);

		Label spacer2 = new Label(percentLELAlarmComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		GridData spacerData = new GridData();
		spacerData.horizontalSpan = 4;
		spacerData.horizontalAlignment = SWT.FILL;
		spacer2.setLayoutData(spacerData);

		// The profile-name label is registered with the factory under "<profile>_ProfileName"
		// using the "UTF-16BE" charset argument.
		factory.addProfileControl(profile + "_" + "ProfileName", label,
				"UTF-16BE");

		// An empty label fills the first of the four grid columns, so the unit headers line up
		// over the set-point columns.
		new Label(percentLELAlarmComposite, SWT.NONE);
		Label unitPercentLELLabel = new Label(percentLELAlarmComposite,
				SWT.NONE);
		unitPercentLELLabel.setText(guiMsgResource.getMessage("%LEL"));
		unitPercentLELLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label unitPercentVolLabel = new Label(percentLELAlarmComposite,
				SWT.NONE);
		unitPercentVolLabel.setText(guiMsgResource.getMessage("%Vol"));
		unitPercentVolLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label typeLabel = new Label(percentLELAlarmComposite, SWT.NONE);
		typeLabel.setText(guiMsgResource.getMessage("Type"));
		typeLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label alarm1Label = new Label(percentLELAlarmComposite, SWT.NONE);
		alarm1Label.setText(guiMsgResource.getMessage("lowAlarm"));
		// Widget ids take the form profile_configId_name, for example
		// "Profile1_LEL_PercentLELAlarm1SetPoint", which keeps the two profiles apart.
		final LabeledNumberTextBoxWidget Alarm1SetPointPPMTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentLELAlarm1SetPoint", percentLELAlarmComposite,
						"lowAlarm", "%LEL", precision, 3, 60);
		final LabeledNumberTextBoxWidget Alarm1SetPointPercentVolDisplayTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentLELAlarm1SetPointByVol",
						percentLELAlarmComposite, "lowAlarm", "%Vol", 2, 0.15, 3);
		final LabeledDropDownWidget Alarm1TypeDropDown = factory
				.createAlarmTypeDropdown(profile + "_" + configId + "_"
						+ "PercentLELAlarm1Type", percentLELAlarmComposite);

		Label alarm1Labe2 = new Label(percentLELAlarmComposite, SWT.NONE);
		alarm1Labe2.setText(guiMsgResource.getMessage("highAlarm"));
		final LabeledNumberTextBoxWidget Alarm2SetPointPPMTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentLELAlarm2SetPoint", percentLELAlarmComposite,
						"highAlarm", "%LEL", precision, 3, 60);
		final LabeledNumberTextBoxWidget Alarm2SetPointPercentVolDisplayTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentLELAlarm2SetPointByVol",
						percentLELAlarmComposite, "highAlarm", "%Vol", 2, 0.15, 3);
		final LabeledDropDownWidget Alarm2TypeDropDown = factory
				.createAlarmTypeDropdown(profile + "_" + configId + "_"
						+ "PercentLELAlarm2Type", percentLELAlarmComposite);

		SelectionListener[] listeners = new SelectionListener[3];
		listeners[0] = new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				try {
					// The standard is the first value in the drop-down's value map, parsed as a
					// double. A map with no values or a value that is not a number throws, and the
					// catch below logs it.
					double standard = Double.valueOf(LELStandard.getValue()
							.values().iterator().next());
					double value = Alarm1SetPointPPMTextBox.getDoubleValue();
					// %Vol = %LEL × standard / 50. For example, 10 %LEL with standard 2.5 gives
					// 0.5, and 50 %LEL maps to exactly the standard.
					Alarm1SetPointPercentVolDisplayTextBox.setValue(value
							* standard / 50);
					value = Alarm2SetPointPPMTextBox.getDoubleValue();
					Alarm2SetPointPercentVolDisplayTextBox.setValue(value
							* standard / 50);

					// set range again
					if (LELStandard.getSelectionIndex() == 0) {
						Alarm2SetPointPercentVolDisplayTextBox.setRange(0.15, 3);
						Alarm1SetPointPercentVolDisplayTextBox.setRange(0.15, 3);
					} else {
						Alarm2SetPointPercentVolDisplayTextBox.setRange(0.13, 2.64);
						Alarm1SetPointPercentVolDisplayTextBox.setRange(0.13, 2.64);
					}

				} catch (Exception ex) {
					log.error("Error: ", ex);
				}

			}
		};
		Alarm1SetPointPPMTextBox.addfocusLostListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				try {
					// validate the first
					Alarm1SetPointPPMTextBox.validate();
					double standard = Double.valueOf(LELStandard.getValue()
							.values().iterator().next());
					double value = Alarm1SetPointPPMTextBox.getDoubleValue();
					Alarm1SetPointPercentVolDisplayTextBox.setValue(value
							* standard / 50);

				} catch (Exception ex) {
					log.error("Error: ", ex);
				}
			}
		});
		Alarm2SetPointPPMTextBox.addfocusLostListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				try {
					// validate the first
					Alarm2SetPointPPMTextBox.validate();
					double standard = Double.valueOf(LELStandard.getValue()
							.values().iterator().next());
					double value = Alarm2SetPointPPMTextBox.getDoubleValue();
					Alarm2SetPointPercentVolDisplayTextBox.setValue(value
							* standard / 50);

				} catch (Exception ex) {
					log.error("Error: ", ex);
				}
			}
		});
		Alarm1SetPointPercentVolDisplayTextBox
				.addfocusLostListener(new FocusAdapter() {

					@Override
					public void focusLost(final FocusEvent e) {
						try {
							// validate the first
							Alarm1SetPointPercentVolDisplayTextBox.validate();
							double standard = Double.valueOf(LELStandard
									.getValue().values().iterator().next());
							double value = Alarm1SetPointPercentVolDisplayTextBox
									.getDoubleValue();
							// This is the inverse conversion, %LEL = %Vol × 50 / standard. For
							// example, 0.5 %Vol with standard 2.5 gives 10.
							Alarm1SetPointPPMTextBox.setValue(value * 50
									/ standard);

						} catch (Exception ex) {
							log.error("Error: ", ex);
						}
					}
				});
		Alarm2SetPointPercentVolDisplayTextBox
				.addfocusLostListener(new FocusAdapter() {

					@Override
					public void focusLost(final FocusEvent e) {
						try {
							// validate the first
							Alarm2SetPointPercentVolDisplayTextBox.validate();
							double standard = Double.valueOf(LELStandard
									.getValue().values().iterator().next());
							double value = Alarm2SetPointPercentVolDisplayTextBox
									.getDoubleValue();
							Alarm2SetPointPPMTextBox.setValue(value * 50
									/ standard);

						} catch (Exception ex) {
							log.error("Error: ", ex);
						}
					}
				});

		// When the checkbox is selected, the %Vol boxes and the standard become editable and the
		// %LEL boxes are disabled; when it is cleared, the reverse. Each call carries an id built
		// from configId and "LELByVolumnCH4".
		listeners[1] = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				super.widgetSelected(e);
				boolean selected = LELByVolumeCH4.isSelected();
				String id = configId + "_" + "LELByVolumnCH4";
				Alarm1SetPointPPMTextBox.setEnable(!selected, id);
				Alarm2SetPointPPMTextBox.setEnable(!selected, id);
				Alarm1SetPointPercentVolDisplayTextBox.setEnable(selected, id);
				Alarm2SetPointPercentVolDisplayTextBox.setEnable(selected, id);
				LELStandard.setEnable(selected, id);
			}
		};

		// Index 0 treats the mode as %LEL and index 1 as %Vol. It is attached only for "IRLEL",
		// where operationModeWidget and both %Vol calibration boxes exist; the two final calls
		// depend on that.
		listeners[2] = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final int selectionIndex = operationModeWidget
						.getSelectionIndex();
				boolean isPercentLEL = true;

				// Any index other than 0 or 1 keeps the default of true, so the %LEL controls stay
				// enabled.
				switch (selectionIndex) {
				case 0: // LELPercentLELOption
					isPercentLEL = true;
					break;
				case 1:// LELPercentVolOption
					isPercentLEL = false;
					break;
				}

				if (correctionFactors != null) {
					correctionFactors.setEnable(isPercentLEL);
				}

				String id = configId + "_" + "OperationMode";
				LELStandard.setEnable(isPercentLEL, id);
				LELByVolumeCH4.setEnable(isPercentLEL, id);
				Alarm1SetPointPPMTextBox.setEnable(isPercentLEL, id);
				Alarm1SetPointPercentVolDisplayTextBox
						.setEnable(isPercentLEL, id);
				Alarm1TypeDropDown.setEnable(isPercentLEL);

				Alarm2SetPointPPMTextBox.setEnable(isPercentLEL, id);
				Alarm2SetPointPercentVolDisplayTextBox
						.setEnable(isPercentLEL, id);
				Alarm2TypeDropDown.setEnable(isPercentLEL);
				// In %LEL mode the %LEL calibration and bump boxes are enabled and the %Vol
				// calibration boxes are disabled; in %Vol mode it is the opposite.
				calGasConcentrationTextBox.setEnable(isPercentLEL);
				calReminderTextBox.setEnable(isPercentLEL);
				bumpGasConcentrationTextBox.setEnable(isPercentLEL);
				percentVolCalGasConcentrationTextBox.setEnable(!isPercentLEL);
				percentVolCalReminderTextBox.setEnable(!isPercentLEL);

			}
		};

		return listeners;
	}

	/**
	 * Builds the "IRLEL"-only %Vol alarm rows for one profile, with one set point and one type
	 * drop-down per alarm in a three-column grid. It returns a listener that enables these rows
	 * only in %Vol mode.
	 */
	private SelectionAdapter createIRLELAlarmForProfile(
			final Composite percentVolAlarmGroup, final String configId,
			final String profile) {
		Group percentVollGroup = new Group(percentVolAlarmGroup, SWT.NONE);
		percentVollGroup
				.setText(guiMsgResource.getMessage("LELPercentVolOption"));

		percentVollGroup.setLayout(new GridLayout());
		percentVollGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite percentVolAlarmComposite = new Composite(percentVollGroup,
				SWT.NONE);
		GridLayout alarmLayout = new GridLayout();
		alarmLayout.numColumns = 3;
		percentVolAlarmComposite.setLayout(alarmLayout);
		percentVolAlarmComposite.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		// add Profile Name
		Label label = new Label(percentVolAlarmComposite, SWT.NONE);
		label.setText(profile);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.CENTER;
		label.setLayoutData(gridData);

		Label spacer2 = new Label(percentVolAlarmComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		GridData spacerData = new GridData();
		spacerData.horizontalSpan = 3;
		spacerData.horizontalAlignment = SWT.FILL;
		spacer2.setLayoutData(spacerData);

		factory.addProfileControl(profile + "_" + "ProfileName", label,
				"UTF-16BE");

		// An empty label takes the first column, so the %VOL and Type headers sit over their
		// columns.
		new Label(percentVolAlarmComposite, SWT.NONE);
		Label unitVolLabel = new Label(percentVolAlarmComposite, SWT.NONE);
		unitVolLabel.setText(guiMsgResource.getMessage("%VOL"));
		unitVolLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label typeVolLabel = new Label(percentVolAlarmComposite, SWT.NONE);
		typeVolLabel.setText(guiMsgResource.getMessage("Type"));
		typeVolLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label alarm1VolLabel = new Label(percentVolAlarmComposite, SWT.NONE);
		alarm1VolLabel.setText(guiMsgResource.getMessage("Alarm1"));
		final LabeledNumberTextBoxWidget Alarm1SetPointVolTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentVolAlarm1SetPoint", percentVolAlarmComposite,
						"Alarm1", "%Vol", 1, 1, 95);
		final LabeledDropDownWidget Alarm1VolTypeDropDown = factory
				.createAlarmTypeDropdown(profile + "_" + configId + "_"
						+ "PercentVolAlarm1Type", percentVolAlarmComposite);

		Label alarm2VolLabel = new Label(percentVolAlarmComposite, SWT.NONE);
		alarm2VolLabel.setText(guiMsgResource.getMessage("Alarm2"));
		final LabeledNumberTextBoxWidget Alarm2SetPointVolTextBox = factory
				.createAlarmSetPointTextBox(profile + "_" + configId + "_"
						+ "PercentVolAlarm2SetPoint", percentVolAlarmComposite,
						"Alarm2", "%Vol", 1, 1, 95);
		final LabeledDropDownWidget Alarm2VolTypeDropDown = factory
				.createAlarmTypeDropdown(profile + "_" + configId + "_"
						+ "PercentVolAlarm2Type", percentVolAlarmComposite);

		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final int selectionIndex = operationModeWidget
						.getSelectionIndex();
				boolean isPercentLEL = true;
				switch (selectionIndex) {
				case 0: // LELPercentLELOption
					isPercentLEL = true;
					break;
				case 1:// LELPercentVolOption
					isPercentLEL = false;
					break;
				}

				String id = configId + "_" + "OperationMode";
				// The enabled state is the inverse of the %LEL rows, so only one of the profile's
				// two alarm groups is editable at a time.
				Alarm1SetPointVolTextBox.setEnable(!isPercentLEL, id);
				Alarm1VolTypeDropDown.setEnable(!isPercentLEL);

				Alarm2SetPointVolTextBox.setEnable(!isPercentLEL, id);
				Alarm2VolTypeDropDown.setEnable(!isPercentLEL);
			}
		};
	}

	/**
	 * Replaces the drop-down's items with the first element of each row in data, a list of String
	 * arrays, and then reselects the gas that was chosen before. If that gas is missing, index 0
	 * is selected.
	 */
	private void updateControl(final Object data,
			final LabeledDropDownWidget control2) {

		// The current text is read before refresh replaces the items, because afterwards the old
		// selection is gone.
		final String selectedCalGas = control2.getSelectedText();
		@SuppressWarnings("unchecked")
		final List<String[]> values = (List<String[]>) data;
		final ArrayList<String> list = new ArrayList<String>();
		int calGasIndex = 0;
		for (int j = 0; j < values.size(); j++) {
			final String gasName = values.get(j)[0];
			list.add(gasName);
			// With duplicate names the last matching index wins. For example, rows Methane,
			// Pentane, Methane with Methane selected give index 2.
			if (selectedCalGas.equals(gasName)) {
				calGasIndex = j;
			}
		}
		control2.refresh(list.toArray(new String[0]));

		control2.setSelection(calGasIndex);
	}
}
