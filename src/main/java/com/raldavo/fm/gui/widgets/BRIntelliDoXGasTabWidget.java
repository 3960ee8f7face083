/*
 * Builds one SWT tab that edits the settings of a single gas sensor, chosen by the gas name passed
 * as configId. The constructor first picks per-gas display precision and value ranges. It then
 * creates the setting groups top to bottom, and each input is registered with FMGUIFactory under a
 * "<gas>_<setting>" key. Listeners added here fetch those inputs again by key through
 * factory.getControl when an event fires, rather than holding references to them. When the display
 * unit changes, the unit listener rescales the alarm and calibration values through
 * performUnitConversion, which also changes the shared precision fields used for rounding.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * One instance serves one gas tab, so every instance field below describes that gas only, while
 * unitsMap and guiMsgResource are static and shared by all tabs.
 */
public class BRIntelliDoXGasTabWidget {
    /**
     * Static message source shared by all tabs; every visible label, tab title and drop-down entry
     * text is looked up here by key.
     */
    private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

    /**
     * Tab item created in the constructor and handed out by getTabItem; its control is the
     * composite that holds all groups.
     */
    private CTabItem regulor1Item;
    /**
     * Decimal places for the alarm set-point boxes and for the round call at the end of
     * performUnitConversion; set per gas in the constructor and overwritten by the %LEL/%VOL
     * conversion branches.
     */
    private int precision = 1;
    /**
     * Decimal places for the calibration concentration boxes; gases whose constructor branch never
     * sets it (H2, CO2, NH3, VOC, NO, COH and unknown names) keep the initial 0.
     */
    private int gasConcentrationPrecision = 0;
    private FMGUIFactory factory;
    private String configId;

    private Label alarmSetpointsLimitLabelForHighLow;
    private Label alarmSetpointsLimitLabelForTwaStel;
    private boolean LELByVolumeCH4 = false;

    private LabeledTextBoxWidgetForAlarmSetPoint lowAlarmSetPointForLEL;
    private LabeledTextBoxWidgetForAlarmSetPoint highAlarmSetPointForLEL;
    private LabeledTextBoxWidgetForAlarmSetPoint lowAlarmSetPointForH2S;

    /**
     * Dialog message source, used for the warning shown when the last enabled sensor would be
     * disabled.
     */
    public ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

    // Molecular weights used for the ppm <-> mg/m3 conversion
    public static Map<String, Double> unitsMap = new HashMap<String, Double>();
    static {
        unitsMap.put("H2S", 34.08);
        unitsMap.put("CO", 28.01);
        unitsMap.put("O2", 1.0);
        unitsMap.put("LEL", 1.0);
        unitsMap.put("IRLEL", 1.0);
        unitsMap.put("H2", 1.0);
        unitsMap.put("SO2", 64.06);
        unitsMap.put("CO2", 44.01);
        unitsMap.put("NH3", 17.02);
        unitsMap.put("VOC", 1.0);
        unitsMap.put("CL2", 70.91);
        unitsMap.put("NO2", 46.00);
        unitsMap.put("HCN", 27.00);
        unitsMap.put("NO", 30.0);
        unitsMap.put("COH", 28.01);
    }

    /**
     * Builds the tab for the gas named by configId; because gasName is the same string as
     * configId, keys built from either one match. The first flag puts the tab at position 0 of
     * sensorFolder instead of appending it.
     */
    public BRIntelliDoXGasTabWidget(FMGUIFactory factory, String configId, CTabFolder sensorFolder, boolean first) {

        this.factory = factory;
        this.configId = configId;

        String gasName = configId;

        // These defaults remain for any range a gas branch leaves alone; for example, O2, LEL,
        // IRLEL and H2 keep TWA and STEL at 0–10, but those gases never get TWA or STEL boxes, so
        // the values go unused for them.
        double alarmMinForHighLow = 0.0;
        double alarmMaxForHighLow = 10.0;
        double minForTWA = 0.0;
        double maxForTWA = 10.0;
        double minForSTEL = 0.0;
        double maxForSTEL = 10.0;
        double Min_limit = -1.0;
        double Max_limit = -1.0;

        // CO shows whole numbers: alarms may range from 15 to 2000 ppm, TWA from 20 and STEL from
        // 30, both up to 2000.
        if (gasName.equals("CO")) {
            precision = 0;
            gasConcentrationPrecision = 0;

            alarmMinForHighLow = 15.0;
            alarmMaxForHighLow = 2000.0;

            Min_limit = 35.0;
            Max_limit = 500.0;

            minForTWA = 20.0;
            maxForTWA = 2000.0;

            minForSTEL = 30.0;
            maxForSTEL = 2000.0;
        }

        else if (gasName.equals("H2S")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 0.50;
            alarmMaxForHighLow = 100.0;

            Min_limit = 5.0;
            Max_limit = 100.0;

            minForTWA = 1.0;
            maxForTWA = 100.0;
            minForSTEL = 5.0;
            maxForSTEL = 100.0;
        }

        else if (gasName.equals("O2")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 0.5;
            alarmMaxForHighLow = 25.0;

            Min_limit = 5.0;
            Max_limit = 19.0;
        }

        else if (gasName.equals("LEL")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            Min_limit = 10.0;
            Max_limit = 100.0;
            alarmMinForHighLow = 3.0;
            alarmMaxForHighLow = 60.0;
        }

        else if (gasName.equals("IRLEL")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 0.20;
            alarmMaxForHighLow = 100.0;

            Min_limit = 0.20;
            Max_limit = 05.0;
        }

        else if (gasName.equals("H2")) {
            precision = 0;

            alarmMinForHighLow = 30.0;
            alarmMaxForHighLow = 1000.0;
        }

        else if (gasName.equals("SO2")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 0.20;
            alarmMaxForHighLow = 100.0;
            minForTWA = 0.25;
            maxForTWA = 100.0;
            minForSTEL = 0.25;
            maxForSTEL = 100.0;

            Min_limit = 0.2;
            Max_limit = 100.0;
        }

        else if (gasName.equals("CO2")) {
            precision = 0;

            alarmMinForHighLow = 500.0;
            alarmMaxForHighLow = 50000.0;
            minForTWA = 5000.0;
            maxForTWA = 50000.0;
            minForSTEL = 10000.0;
            maxForSTEL = 50000.0;
        }

        else if (gasName.equals("NH3")) {
            precision = 0;

            alarmMinForHighLow = 6.0;
            alarmMaxForHighLow = 100.0;
            minForTWA = 20.0;
            maxForTWA = 100.0;
            minForSTEL = 20.0;
            maxForSTEL = 100.0;
        }

        else if (gasName.equals("VOC")) {
            precision = 0;

            alarmMinForHighLow = 3.0;
            alarmMaxForHighLow = 1000.0;
            minForTWA = 50.0;
            maxForTWA = 1000.0;
            minForSTEL = 100.0;
            maxForSTEL = 1000.0;

        }

        else if (gasName.equals("CL2")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 0.30;
            alarmMaxForHighLow = 20.0;

            minForTWA = 0.50;
            maxForTWA = 20.0;

            minForSTEL = 0.50;
            maxForSTEL = 20.0;
        }

        else if (gasName.equals("NO2")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 1.50;
            alarmMaxForHighLow = 50.0;

            minForTWA = 0.50;
            maxForTWA = 50.0;

            minForSTEL = 1.00;
            maxForSTEL = 50.0;

            Min_limit = 1.50;
            Max_limit = 50.0;
        }

        else if (gasName.equals("HCN")) {
            precision = 1;
            gasConcentrationPrecision = 1;

            alarmMinForHighLow = 1.50;
            alarmMaxForHighLow = 100.0;

            minForTWA = 0.90;
            maxForTWA = 100.0;

            minForSTEL = 3.80;
            maxForSTEL = 100.0;
        }

        else if (gasName.equals("NO")) {
            precision = 0;

            alarmMinForHighLow = 3.0;
            alarmMaxForHighLow = 200.0;

            minForTWA = 2.0;
            maxForTWA = 200.0;

            minForSTEL = 5.0;
            maxForSTEL = 200.0;
        }

        else if (gasName.equals("COH")) {
            precision = 0;

            alarmMinForHighLow = 15.0;
            alarmMaxForHighLow = 1000.0;

            minForTWA = 25.0;
            maxForTWA = 1000.0;

            minForSTEL = 30.0;
            maxForSTEL = 1000.0;
        }

        else {
            precision = 0;
        }

        // Index 0 places the tab in front of any existing tabs; without it SWT appends the item at
        // the end of the folder.
        if (first) {
            regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
        }
        else {
            regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
        }

        // The tab title comes from the message whose key is the bare gas name, and the bold label
        // below uses "<gas>_Full_Name".
        regulor1Item.setText(guiMsgResource.getMessage(gasName));

        Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
        tabComposite.setLayout(new GridLayout());

        Composite labelComposite = new Composite(tabComposite, SWT.NONE);
        labelComposite.setLayout(new GridLayout());

        Label gasNameLbl = new Label(labelComposite, 1);
        // SWT fonts hold operating-system handles that garbage collection does not free, so the
        // dispose listener releases this font when the label is disposed; final lets the anonymous
        // listener capture it.
        final Font gasNameFont = new Font(labelComposite.getDisplay(), "Arial", 8, SWT.BOLD);
        gasNameLbl.setFont(gasNameFont);
        gasNameLbl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                gasNameFont.dispose();
            }
        });

        gasNameLbl.setText(guiMsgResource.getMessage(gasName + "_Full_Name"));

        Composite regulor1Composite = new Composite(tabComposite, SWT.NONE);
        GridLayout regulor1Layout = new GridLayout();
        regulor1Layout.makeColumnsEqualWidth = true;
        regulor1Composite.setLayout(regulor1Layout);
        // The composite stretches across the width of the tab.
        regulor1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every group created below is a child of tabComposite, so setting it as the item's
        // control makes all of them appear under this tab.
        regulor1Item.setControl(tabComposite);

        // The default GridLayout has one column, so the order of these calls is the top-to-bottom
        // order of the groups on the tab.
        createSensorEnableSetting(tabComposite);
        createOperation(tabComposite, gasName);
        create3Point(tabComposite, gasName);
        createAlarmSettingGroup(tabComposite, alarmMinForHighLow, alarmMaxForHighLow, minForTWA,
                maxForTWA, minForSTEL, maxForSTEL, gasName);
        // createIntervalGroup registers "<gas>_TwaPeriod" for the same eleven gases that are
        // checked next, and that box is what the TWA method listener looks up.
        createIntervalGroup(tabComposite, gasName);
        if (gasName.equals("H2S") || gasName.equals("CO") || gasName.equals("SO2")
                || gasName.equals("CO2") || gasName.equals("NH3") || gasName.equals("VOC")
                || gasName.equals("CL2") || gasName.equals("HCN") || gasName.equals("COH")
                || gasName.equals("NO2") || gasName.equals("NO")) {
            createTWAMethod(tabComposite, gasName);
        }
        createEnableOptionsSetting(tabComposite, gasName);
        // The calibration box takes the high/low alarm range as its own range, for example
        // 15.0–2000.0 for CO.
        createCalibrationGroup(tabComposite, gasName, alarmMinForHighLow, alarmMaxForHighLow);
        // This call runs last but assigns displayUnitDropDown, which the calibration listeners
        // read only when their events fire, after construction has finished.
        createSpecialGroupForLEL(tabComposite, gasName);

    }

    /**
     * Adds the TWA calculation method choice and ties it to the TWA period box created earlier in
     * createIntervalGroup.
     */
    private void createTWAMethod(Composite tabComposite, final String gasName) {
        Group twaMethodGroup = new Group(tabComposite, SWT.NONE);
        twaMethodGroup.setText(guiMsgResource.getMessage("SelectionsSetting"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        twaMethodGroup.setLayout(layout);
        twaMethodGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        twaMethodGroup.setFont(FMGUIFactory.getIXHeadingFont(twaMethodGroup));
        WidgetElements.createLabel(twaMethodGroup, "");
        WidgetElements.createLabel(twaMethodGroup, "", 25, 0, 1);
        WidgetElements.createLabel(twaMethodGroup, "Updatable", 25, 0, 3);
        WidgetElements.drawSpacer(twaMethodGroup, 3);

        String values[] = { guiMsgResource.getMessage("TwaMethod_osha"),
                guiMsgResource.getMessage("TwaMethod_acgih") };

        // Position and code coincide here, so the listener's check of selection index 1 means the
        // ACGIH entry.
        int indexMap[] = { 0, 1 };

        // Registered as "<gas>_TwaMethod"; the true argument and indexMap go to the factory
        // together with the two localized labels.
        final LabeledDropDownWidget twaDropDown = factory.createLabeledUpdatableDropDown(gasName
                + "_" + "TwaMethod", twaMethodGroup, "TWAMethod", 40, values, true, indexMap);

        // This list names the same eleven gases the constructor checks before calling this method,
        // so the listener is attached for every tab that gets this group.
        if (gasName.equalsIgnoreCase("SO2") || gasName.equalsIgnoreCase("VOC")
                || gasName.equalsIgnoreCase("CO2") || gasName.equalsIgnoreCase("NH3")
                || gasName.equalsIgnoreCase("COH") || gasName.equalsIgnoreCase("H2S")
                || gasName.equalsIgnoreCase("CO") || gasName.equalsIgnoreCase("CL2")
                || gasName.equalsIgnoreCase("HCN") || gasName.equalsIgnoreCase("NO2")
                || gasName.equalsIgnoreCase("NO")) {
            // Choosing ACGIH forces the period to 8 and locks the box; choosing OSHA unlocks it
            // again but leaves whatever value it last held, such as 8.
            twaDropDown.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Looked up at event time by key, so the box must have been created under
                    // "<gas>_TwaPeriod"; the cast assumes the factory stored a
                    // LabeledNumberTextBoxWidget there.
                    LabeledNumberTextBoxWidget TwaPeriod = (LabeledNumberTextBoxWidget) factory
                            .getControl(gasName + "_" + "TwaPeriod");
                    // ACGIH uses a fixed 8 hour TWA period
                    boolean isACGIH = (twaDropDown.getSelectionIndex() == 1);
                    if (isACGIH) {
                        TwaPeriod.setValue("8");
                    }
                    TwaPeriod.setEnable(!isACGIH);
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {

                }
            });
        }
    }

    /**
     * Builds the display-unit group, chosen per gas, and wires unit changes so that alarm, TWA,
     * STEL and calibration values are rescaled. It also adds the gas-type and custom-factor inputs
     * for LEL and VOC and the methane percentage choice for LEL and IRLEL.
     */
    private void createSpecialGroupForLEL(Composite tabComposite, final String gasName) {
        Group zeroTypeGroup = new Group(tabComposite, SWT.NONE);
        zeroTypeGroup.setText(guiMsgResource.getMessage("WVR_LELSpecialSetting"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        zeroTypeGroup.setLayout(layout);
        zeroTypeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        zeroTypeGroup.setFont(FMGUIFactory.getIXHeadingFont(zeroTypeGroup));

        WidgetElements.createLabel(zeroTypeGroup, "");
        WidgetElements.createLabel(zeroTypeGroup, "", 25, 0, 1);
        WidgetElements.createLabel(zeroTypeGroup, "Updatable", 25, 0, 3);
        WidgetElements.drawSpacer(zeroTypeGroup, 3);

        // Only the LEL branch and the ppm-family branch store their drop-down in
        // displayUnitDropDown; the IRLEL, O2, H2 and VOC drop-downs are created without it, so
        // they get no conversion listener.
        if (gasName.equals("LEL")) {
            String values[] = { guiMsgResource.getMessage("%LEL"), guiMsgResource.getMessage("%VOL") };

            // The codes are paired by position: %LEL is sent as 2 and %VOL as 1.
            int indexMap[] = { 2, 1 };

            displayUnitDropDown = factory.createLabeledUpdatableDropDown(gasName + "_"
                    + "DisplayUnits", zeroTypeGroup, "DisplayUnits", 65, values, true, indexMap);

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }
        if (gasName.equals("IRLEL")) {
            String values[] = { guiMsgResource.getMessage("%VOL"),
                    guiMsgResource.getMessage("Auto Range") };

            int indexMap[] = { 1, 2 };

            factory.createLabeledUpdatableDropDown(gasName + "_" + "DisplayUnits", zeroTypeGroup,
                    "DisplayUnits", 65, values, true, indexMap);

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }
        if (gasName.equals("O2")) {
            String values[] = { guiMsgResource.getMessage("%VOL") };

            int indexMap[] = { 1 };

            factory.createLabeledUpdatableDropDown(gasName + "_" + "DisplayUnits", zeroTypeGroup,
                    "DisplayUnits", 65, values, true, indexMap);

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }
        if (gasName.equals("H2S") || gasName.equals("CO") || gasName.equals("SO2")
                || gasName.equals("CO2") || gasName.equals("NH3") || gasName.equals("CL2")
                || gasName.equals("NO2") || gasName.equals("HCN") || gasName.equals("NO")
                || gasName.equals("COH")) {
            // The ppm family gets three units; ppm and µmol/mol convert one to one, while mg/m3
            // needs the molecular weight from unitsMap.
            String values[] = { guiMsgResource.getMessage("PPM"), guiMsgResource.getMessage("mg/m3"),
                    guiMsgResource.getMessage("\u00B5mol/mol") };

            // ppm is sent as 0, mg/m3 as 3 and µmol/mol as 4.
            int indexMap[] = { 0, 3, 4 };

            displayUnitDropDown = factory.createLabeledUpdatableDropDown(gasName + "_"
                    + "DisplayUnits", zeroTypeGroup, "DisplayUnits", 65, values, true, indexMap);

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }

        if (gasName.equals("H2") || gasName.equals("VOC")) {
            String values[] = { guiMsgResource.getMessage("PPM"), };

            int indexMap[] = { 0 };

            factory.createLabeledUpdatableDropDown(gasName + "_" + "DisplayUnits", zeroTypeGroup,
                    "DisplayUnits", 65, values, true, indexMap);

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }
        // Reached with a non-null drop-down only for LEL and the ten ppm-family gases, since only
        // those branches assigned the field.
        if (null != displayUnitDropDown) {
            displayUnitDropDown.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The listener acts only when the selected text differs from the stored
                    // originalValue, ignoring case, so picking the unit already in use changes
                    // nothing.
                    if (!displayUnitDropDown.originalValue.toLowerCase().equalsIgnoreCase(
                            displayUnitDropDown.getSelectedText())) {
                        // The Updatable boxes of both alarm set points and the calibration
                        // concentration are ticked whenever their values are converted; the TWA
                        // and STEL ones follow further down.
                        LabeledCheckBoxWidget cb2 = (LabeledCheckBoxWidget) factory
                                .getControl(gasName + "_" + "Alarm1SetPointUpdatable");
                        LabeledCheckBoxWidget cb3 = (LabeledCheckBoxWidget) factory
                                .getControl(gasName + "_" + "Alarm2SetPointUpdatable");
                        LabeledCheckBoxWidget cb5 = (LabeledCheckBoxWidget) factory
                                .getControl(gasName + "_" + "CalGasConcentrationUpdatable");
                        cb2.setValue(true);
                        cb3.setValue(true);
                        cb5.setValue(true);
                        // The selected unit is taken from between the braces of the source's text form
                        String unit = e.getSource().toString()
                                .substring(e.getSource().toString().indexOf("{") + 1,
                                        e.getSource().toString().indexOf("}")).toLowerCase();
                        if (!gasName.equals("O2") && !gasName.equals("IRLEL")) {
                            LabeledTextBoxWidgetForAlarmSetPoint wd1 = (LabeledTextBoxWidgetForAlarmSetPoint) factory
                                    .getControl(gasName + "_" + "Alarm1SetPoint");
                            LabeledTextBoxWidgetForAlarmSetPoint wd2 = (LabeledTextBoxWidgetForAlarmSetPoint) factory
                                    .getControl(gasName + "_" + "Alarm2SetPoint");
                            LabeledNumberTextBoxWidget wd5 = (LabeledNumberTextBoxWidget) factory
                                    .getControl(gasName + "_" + "CalGasConcentration");
                            if (gasName.equals("VOC")) {
                                LabeledNumberTextBoxWidget wd6 = (LabeledNumberTextBoxWidget) factory
                                        .getControl(gasName + "SpanHighGasConcentration");
                                wd6.resetUnit(unit);
                                wd6.min=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd6.min);
                                wd6.max=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd6.max);
                                wd6.setValue(performUnitConversion(
                                        displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName,
                                        wd6.getDoubleValue()));
                                LabeledCheckBoxWidget cb6 = (LabeledCheckBoxWidget) factory
                                        .getControl(gasName + "_"
                                                + "SpanHighGasConcentration");
                                cb6.setValue(true);
                            }
                            // The TWA and STEL boxes are converted only for gases that have them,
                            // matching the exclusion in createAlarmSettingGroup.
                            if (!gasName.equals("LEL") && !gasName.equals("IRLEL")
                                    && !gasName.equals("H2")) {
                                LabeledTextBoxWidgetForAlarmSetPoint wd3 = (LabeledTextBoxWidgetForAlarmSetPoint) factory
                                        .getControl(gasName + "_" + "TwaAlarm");
                                LabeledTextBoxWidgetForAlarmSetPoint wd4 = (LabeledTextBoxWidgetForAlarmSetPoint) factory
                                        .getControl(gasName + "_" + "StelAlarm");
                                wd3.resetUnit(unit);
                                wd4.resetUnit(unit);
                                // Ranges are converted before the values, so the bounds and the
                                // value end up in the same unit; for CO going from ppm to mg/m3, a
                                // TWA max of 2000 becomes 2000 × 28.01 / 24.45 = 2291 after
                                // rounding to 0 places.
                                wd3.min=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd3.min);
                                wd3.max=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd3.max);
                                wd4.min=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd4.min);
                                wd4.max=performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName, wd4.max);
                                wd3.setValue(performUnitConversion(
                                        displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName,
                                        wd3.currentValue));
                                wd4.setValue(performUnitConversion(
                                        displayUnitDropDown.originalValue.toLowerCase(),
                                        displayUnitDropDown.getSelectedText(), gasName,
                                        wd4.currentValue));

                                LabeledCheckBoxWidget cb1 = (LabeledCheckBoxWidget) factory
                                        .getControl(gasName + "_" + "TwaAlarmUpdatable");
                                cb1.setValue(true);
                                LabeledCheckBoxWidget cb4 = (LabeledCheckBoxWidget) factory
                                        .getControl(gasName + "_" + "StelAlarmUpdatable");
                                cb4.setValue(true);
                            }

                            // resetUnit gets the unit text taken from the braces of the source's
                            // toString, while the conversion calls use the drop-down's own
                            // originalValue and getSelectedText.
                            wd1.resetUnit(unit);
                            wd2.resetUnit(unit);
                            wd5.resetUnit(unit);

                            // For LEL the boxes switch decimal places with the unit: %VOL values
                            // such as 0.5 need one decimal, while %LEL values such as 10 are whole
                            // numbers. performUnitConversion also changes the precision fields on
                            // these paths.
                            if (displayUnitDropDown.originalValue.toLowerCase().equalsIgnoreCase(
                                    "%lel")
                                    && displayUnitDropDown.getSelectedText().equalsIgnoreCase(
                                            "%vol")) {
                                wd1.precision = 1;
                                wd2.precision = 1;
                                wd5.precision = 1;
                            }
                            else if (displayUnitDropDown.originalValue.toLowerCase()
                                    .equalsIgnoreCase("%vol")
                                    && displayUnitDropDown.getSelectedText().equalsIgnoreCase(
                                            "%lel")) {
                                wd1.precision = 0;
                                wd2.precision = 0;
                                wd5.precision = 0;
                            }

                            // Worked example for LEL from %LEL to %VOL: the high/low max 60.0
                            // becomes 60 / 20 = 3.0 and a low alarm of 10 becomes 0.5; switching
                            // back multiplies by 20 and restores 60 and 10.
                            wd1.min = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd1.min);
                            wd1.max = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd1.max);
                            wd2.min = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd2.min);
                            wd2.max = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd2.max);

                            wd5.min = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd5.min);
                            wd5.max = performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName, wd5.max);

                            // For CO from ppm to mg/m3, a low alarm of 35 becomes 35 × 28.01 /
                            // 24.45 ≈ 40.1, rounded to 40 at precision 0; switching back gives 40
                            // × 24.45 / 28.01 ≈ 34.9, rounded to 35.
                            wd1.setValue(performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName,
                                    wd1.currentValue));
                            wd2.setValue(performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName,
                                    wd2.currentValue));

                            // The calibration box is read with getDoubleValue while the alarm
                            // boxes use currentValue; all of them go through the same conversion
                            // pair.
                            wd5.setValue(performUnitConversion(
                                    displayUnitDropDown.originalValue.toLowerCase(),
                                    displayUnitDropDown.getSelectedText(), gasName,
                                    wd5.getDoubleValue()));

                            // This must come after every conversion above, since each one uses the
                            // old unit as its source; updating it earlier would ask for a
                            // conversion from the new unit to itself, and performUnitConversion
                            // has no such branch, so it returns 0.0.
                            displayUnitDropDown.setOriginalValue(displayUnitDropDown
                                    .getSelectedText());

                        }
                    }

                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {

                }
            });
        }

        // LEL and VOC both get a gas-type drop-down registered as "<gas>_GasType" and a custom
        // factor box "<gas>_CF"; the lists differ per gas.
        if (gasName.equals("LEL") || gasName.equals("VOC")) {
            if (gasName.equals("LEL")) {
                String values[] = { guiMsgResource.getMessage("m5_lelcf_butane"),
                        guiMsgResource.getMessage("m5_lelcf_hydrogen"),
                        guiMsgResource.getMessage("m5_lelcf_methane"),
                        guiMsgResource.getMessage("m5_lelcf_pentane"),
                        guiMsgResource.getMessage("m5_lelcf_propane"),
                        guiMsgResource.getMessage("m5_lelcf_custom") };

                // Codes equal list positions, so the last entry, custom, is sent as 5.
                int indexMap[] = { 0, 1, 2, 3, 4, 5 };

                factory.createLabeledUpdatableDropDown(gasName + "_" + "GasType", zeroTypeGroup,
                        "LEL_CF", 85, values, true, indexMap);

            }

            else if (gasName.equals("VOC")) {
                String values[] = { guiMsgResource.getMessage("m5_pidcf_Acetone"),
                        guiMsgResource.getMessage("m5_pidcf_Butadiene"),
                        guiMsgResource.getMessage("m5_pidcf_Diesel"),
                        guiMsgResource.getMessage("m5_pidcf_Gasoline"),
                        guiMsgResource.getMessage("m5_pidcf_Isobutylene"),
                        guiMsgResource.getMessage("m5_pidcf_JP8"),
                        guiMsgResource.getMessage("m5_pidcf_MethylEthylKetone"),
                        guiMsgResource.getMessage("m5_pidcf_Styrene"),
                        guiMsgResource.getMessage("m5_pidcf_VinylChloride"),
                        guiMsgResource.getMessage("m5_pidcf_Custom") };

                // Codes equal list positions, so the last entry, custom, is sent as 9.
                int indexMap[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

                factory.createLabeledUpdatableDropDown(gasName + "_" + "GasType", zeroTypeGroup,
                        "LEL_CF", 90, values, true, indexMap);

            }

            WidgetElements.drawSpacer(zeroTypeGroup, 3);
            factory.createLabeledUpdatableTextBox(gasName + "_" + "CF", zeroTypeGroup,
                    "CF_Custom", "", 2, 0.1, 15.0);
            WidgetElements.drawSpacer(zeroTypeGroup, 3);
        }

        if (gasName.equals("LEL") || gasName.equals("IRLEL")) {
            String values[] = { guiMsgResource.getMessage("2.2"), guiMsgResource.getMessage("2.5") };

            // The codes are the shown percentages times 100: 2.2 is sent as 220 and 2.5 as 250.
            int indexMap[] = { 220, 250 };

            factory.createLabeledUpdatableDropDown(gasName + "_" + "PercentageForCH4",
                    zeroTypeGroup, "50%LEL=(%CH4)", 65, values, true, indexMap);
        }
    }

    /**
     * Scales by 10 to the power of precision, rounds half up to a long and divides back; for
     * example, round(13.9386, 1) gives 139.386, then 139, then 13.9, and precision 0 uses scale 1.
     */
    private static double round(double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }

    private static int roundInt(double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (int) Math.round(value * scale) / scale;
    }

    /**
     * Converts value between two display units for one gas, comparing unit names
     * case-insensitively. The result is rounded to the current precision field, so changes made by
     * the %LEL/%VOL branches affect the rounding of this call and of later calls. Any unit pair
     * without a branch leaves convertedValue at 0.0.
     */
    private double performUnitConversion(String unitFrom, String unitTo, String gas, Double value) {

        double convertedValue = 0.0;

        // 24.45 is the molar volume in litres used for ppm <-> mg/m3
        if ((unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("mg/m3"))
                || (unitFrom.equalsIgnoreCase("\u00B5mol/mol") && unitTo.equalsIgnoreCase("mg/m3"))) {
            // Example for H2S: 10 ppm × 34.08 / 24.45 ≈ 13.94, which rounds to 13.9 at H2S
            // precision 1.
            convertedValue = value * (unitsMap.get(gas)) / 24.45;
        }

        else if ((unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("\u00B5mol/mol"))
                || (unitFrom.equalsIgnoreCase("\u00B5mol/mol") && unitTo.equalsIgnoreCase("ppm"))) {
            // ppm and µmol/mol are treated as the same quantity, so the value passes through and
            // is only rounded.
            convertedValue = value;
        }

        // This if starts a second chain that is tested even after the first one matched; its
        // from/to pairs never overlap those above, so at most one branch assigns convertedValue.
        if (unitFrom.equalsIgnoreCase("mg/m3")
                && (unitTo.equalsIgnoreCase("ppm") || unitTo.equalsIgnoreCase("\u00B5mol/mol"))) {
            // Inverse of the mg/m3 formula; for H2S, 13.9 mg/m3 × 24.45 / 34.08 ≈ 9.97, which
            // rounds to 10.0.
            convertedValue = (24.45 * value) / (unitsMap.get(gas));
        }

        else if (unitFrom.equalsIgnoreCase("%vol") && unitTo.equalsIgnoreCase("%lel")) {
            // 0.5 %VOL becomes 10 %LEL; precision drops to 0 before the final round, so the result
            // is a whole number.
            convertedValue = value * 20.0;
            gasConcentrationPrecision = 0;
            precision = 0;
        }

        else if (unitFrom.equalsIgnoreCase("%lel") && unitTo.equalsIgnoreCase("%vol")) {
            // 10 %LEL becomes 0.5 %VOL; precision is raised to 1 first, so the final round keeps
            // the half.
            convertedValue = value / 20;
            gasConcentrationPrecision = 1;
            precision = 1;
        }

        else if (unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%vol")) {
            // Divides by 10000, so 5000 ppm becomes 0.5 %VOL, and by 500 below, so 5000 ppm
            // becomes 10 %LEL.
            convertedValue = value / 10000;
        }

        else if (unitFrom.equalsIgnoreCase("ppm") && unitTo.equalsIgnoreCase("%lel")) {
            convertedValue = value / 500;
        }
        // Uses the precision field as it stands now, including any change made by the branches
        // above.
        return round(convertedValue, precision);
    }

    /**
     * Adds the optional feature check boxes, each keyed "<configId>_<option>", with extra entries
     * only for specific gases.
     */
    private void createEnableOptionsSetting(Composite tabComposite, String gasName) {
        Group Comp = new Group(tabComposite, SWT.NONE);
        Comp.setText(guiMsgResource.getMessage("OptionsToEnable"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        Comp.setLayout(layout);
        Comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Comp.setFont(FMGUIFactory.getIXHeadingFont(Comp));

        WidgetElements.createLabel(Comp, "");
        WidgetElements.createLabel(Comp, "Enabled", 25, 0, 1);
        WidgetElements.createLabel(Comp, "Updatable", 25, 0, 3);

        // O2 gets no low-alarm acknowledgement box; every other gas gets one.
        if (!gasName.equals("O2")) {
            WidgetElements.drawSpacer(Comp, 4);
            WidgetElements.createWrappedLabel(Comp, "LowAlarmAck", 0, 0, 180, 1);
            factory.createUpdatableCheckBox(configId + "_" + "LowAlarmAck", Comp, "", 0, 43, 0);
        }
        WidgetElements.drawSpacer(Comp, 4);
        WidgetElements.createWrappedLabel(Comp, "AutoZero", 0, 0, 180, 1);
        factory.createUpdatableCheckBox(configId + "_" + "AutoZero", Comp, "", 0, 43, 0);

        WidgetElements.drawSpacer(Comp, 4);
        WidgetElements.createWrappedLabel(Comp, "ATEX_performance_compliance", 0, 0, 180, 1);
        factory.createUpdatableCheckBox(configId + "_" + "AtexPerformanceCompliance", Comp, "", 0,
                43, 0);

        // Only CO2 gets the extra resolution option.
        if (gasName.equals("CO2")) {
            WidgetElements.drawSpacer(Comp, 4);
            WidgetElements.createWrappedLabel(Comp, "ExtraRes", 0, 0, 180, 1);
            factory.createUpdatableCheckBox(configId + "_" + "extraRes", Comp, "", 0, 43, 0);
        }

        if (gasName.equals("IRLEL")) {
            WidgetElements.drawSpacer(Comp, 4);
            WidgetElements.createWrappedLabel(Comp, "LEL Over Span", 0, 0, 180, 1);
            // This key has no gas prefix; it is fixed to "LEL_OverSpan" and is created only on the
            // IRLEL tab.
            factory.createUpdatableCheckBox("LEL_OverSpan", Comp, "", 0, 43, 0);
        }
    }

    /**
     * Only the O2 tab gets the normal/inert operation mode choice, stored under the fixed key
     * "O2_OperationMode"; for other gases nothing is created.
     */
    private void createOperation(Composite tabComposite, String gasName) {
        if (gasName.equals("O2")) {
            Group parent = new Group(tabComposite, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.numColumns = 4;
            parent.setLayout(layout);
            parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            WidgetElements.createLabel(parent, "");
            WidgetElements.createLabel(parent, "", 25, 0, 1);
            WidgetElements.createLabel(parent, "Updatable", 25, 0, 3);
            WidgetElements.drawSpacer(parent, 4);
            String values[] = { guiMsgResource.getMessage("Normal Mode"),
                    guiMsgResource.getMessage("Inert Mode") };

            int indexMap[] = { 0, 1 };

            factory.createLabeledUpdatableDropDown("O2_" + "OperationMode", parent, "OperationMode",
                    150, values, true, indexMap);

        }

    }

    /**
     * Only the VOC tab gets the three-point calibration check box, under the fixed key
     * "VOC_3PointCalibration".
     */
    private void create3Point(Composite tabComposite, String gasName) {
        if (gasName.equals("VOC")) {
            Group parent = new Group(tabComposite, SWT.NONE);

            GridLayout layout = new GridLayout();
            layout.numColumns = 3;
            parent.setLayout(layout);
            parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            parent.setFont(FMGUIFactory.getIXHeadingFont(parent));
            WidgetElements.createLabel(parent, "");
            WidgetElements.createLabel(parent, "", 25, 0, 1);
            WidgetElements.createLabel(parent, "Updatable", 25, 0, 3);
            WidgetElements.drawSpacer(parent, 4);
            WidgetElements.createLabel(parent, "VOC3PointCalibration");

            factory.createUpdatableCheckBox("VOC_3PointCalibration", parent, "", 0, 118, 0);
        }
    }

    /**
     * Adds the sensor Disable check box, whose listener stops the user from disabling every listed
     * sensor.
     */
    private void createSensorEnableSetting(Composite tabComposite) {
        Group sensorEnableGroup = new Group(tabComposite, SWT.NONE);

        sensorEnableGroup.setText(guiMsgResource.getMessage("WVR_SensorEnableSetting"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        sensorEnableGroup.setLayout(layout);
        sensorEnableGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sensorEnableGroup.setFont(FMGUIFactory.getIXHeadingFont(sensorEnableGroup));
        WidgetElements.createLabel(sensorEnableGroup, "");
        WidgetElements.createLabel(sensorEnableGroup, "Disabled", 25, 0, 1);
        WidgetElements.createLabel(sensorEnableGroup, "Updatable", 25, 0, 3);
        WidgetElements.drawSpacer(sensorEnableGroup, 4);
        WidgetElements.createWrappedLabel(sensorEnableGroup, "WVR_SensorDisabled", 0, 0, 180, 1);
        final LabeledCheckBoxWidget disableCheckBox = factory.createUpdatableCheckBox(configId + "_"
                + "Disable", sensorEnableGroup, "", 0, 43, 0);
        // Runs after the box's state has changed, so the count below already includes the box just
        // ticked.
        disableCheckBox.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The fixed list names fifteen gases, and each one's "<gas>_Disable" box is
                // fetched from the factory, so every one of them must have been registered for the
                // count to run.
                final String[] gases = { "CO", "H2S", "O2", "LEL", "SO2", "CO2", "NH3", "VOC",
                        "IRLEL", "CL2", "HCN", "H2", "NO2", "NO", "COH" };
                // cnt reaches 15 only when every listed gas is disabled; the tick is then undone
                // and a warning is shown, so at least one sensor stays enabled.
                int cnt = 0;
                for (final String gas : gases) {
                    final LabeledCheckBoxWidget checkBox = (LabeledCheckBoxWidget) factory
                            .getControl(gas + "_" + "Disable");
                    if (checkBox.isSelected())
                        cnt++;
                }

                // At least one sensor has to stay enabled
                if (cnt >= 15) {
                    disableCheckBox.setValue(false);
                    final MessageBox box = new MessageBox(tabComposite.getShell(), SWT.OK
                            | SWT.ICON_WARNING);
                    box.setMessage(dialogMsgResource.getMessage("AtleastOneMustbeEnabled"));
                    box.open();
                }

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

    }

    /**
     * Adds the calibration and bump intervals in days, the STEL and TWA periods for gases that
     * have those alarms, and the bump test threshold in percent.
     */
    private void createIntervalGroup(Composite tabComposite, String gasName) {
        Group intervalGroup = new Group(tabComposite, SWT.NONE);
        intervalGroup.setText(guiMsgResource.getMessage("IntervalSetting"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        intervalGroup.setLayout(layout);
        intervalGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        intervalGroup.setFont(FMGUIFactory.getIXHeadingFont(intervalGroup));
        WidgetElements.createLabel(intervalGroup, "", 0, 0, 0, 2);
        WidgetElements.createLabel(intervalGroup, "Updatable", 0, 0, 3);
        WidgetElements.drawSpacer(intervalGroup, 3);
        factory.createLabeledUpdatableTextBox(gasName + "_" + "CalInterval", intervalGroup,
                "CalInterval", "days", 0, 0.0, 365.0);

        WidgetElements.drawSpacer(intervalGroup, 3);
        factory.createLabeledUpdatableTextBox(gasName + "_" + "BumpInterval", intervalGroup,
                "BumpInterval", "days", 0, 0.0, 365.0);

        // These eleven gases match the ones for which createTWAMethod is called, so its listener
        // always finds "<gas>_TwaPeriod".
        if (gasName.equals("H2S") || gasName.equals("CO") || gasName.equals("SO2")
                || gasName.equals("CO2") || gasName.equals("NH3") || gasName.equals("VOC")
                || gasName.equals("COH") || gasName.equals("CL2") || gasName.equals("HCN")
                || gasName.equals("NO2") || gasName.equals("NO")) {
            WidgetElements.drawSpacer(intervalGroup, 3);
            // STEL is in minutes and TWA in hours; both are passed 5.0 and 15.0, and the fixed
            // ACGIH period of 8 falls between them.
            factory.createLabeledUpdatableTextBox(gasName + "_" + "StelPeriod", intervalGroup,
                    "StelInterval", "minutes", 0, 5.0, 15.0);

            WidgetElements.drawSpacer(intervalGroup, 3);
            factory.createLabeledUpdatableTextBox(gasName + "_" + "TwaPeriod", intervalGroup,
                    "TWAPeriod", "hours", 0, 5.0, 15.0);
        }

        WidgetElements.drawSpacer(intervalGroup, 3);

        // O2 is passed a lower limit of 80 for the bump threshold, while every other gas is passed
        // 40; both share 95 as the upper number.
        if (gasName.equals("O2")) {
            factory.createLabeledUpdatableTextBox(gasName + "_" + "BumpTestThreshold",
                    intervalGroup, "BumpTestThreshold", "%", 0, 80.0, 95.0);
        }

        else

        {
            factory.createLabeledUpdatableTextBox(gasName + "_" + "BumpTestThreshold",
                    intervalGroup, "BumpTestThreshold", "%", 0, 40.0, 95.0);
        }
    }

    /**
     * Adds the calibration gas concentration inputs, ranged by calibrationMin and calibrationMax,
     * which are the gas's high/low alarm range. A read-only companion box is kept in step with the
     * editable value.
     */
    private void createCalibrationGroup(Composite tabComposite, final String gasName,
            double calibrationMin, double calibrationMax) {
        Group calibrationGroup = new Group(tabComposite, SWT.NONE);
        calibrationGroup.setText(guiMsgResource.getMessage("CalibrationLabel"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        calibrationGroup.setLayout(layout);
        calibrationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        calibrationGroup.setFont(FMGUIFactory.getIXHeadingFont(calibrationGroup));
        int labelWidth = 320;
        String rang = "";
        String Min = guiMsgResource.getMessage("Min") + ". ";
        String Max = guiMsgResource.getMessage("Max") + ". ";
        // The range line is built from the doubles directly, so CO shows its 15.0 and 2000.0 with
        // one decimal and a ppm unit; O2 uses "% vol", LEL uses "% LEL", and every other gas,
        // IRLEL included, uses ppm.
        if (gasName.equals("CO")) {
            rang = Min + calibrationMin + " ppm - " + Max + calibrationMax + " ppm";
        }

        else if (gasName.equals("H2S")) {
            rang = Min + calibrationMin + " ppm - " + Max + calibrationMax + " ppm";
        }

        else if (gasName.equals("O2")) {
            rang = Min + calibrationMin + " % vol - " + Max + calibrationMax + " % vol";
        }

        else if (gasName.equals("LEL")) {
            rang = Min + calibrationMin + " % LEL - " + Max + calibrationMax + " % LEL";
        }

        else if (gasName.equals("IRLEL")) {
            rang = Min + calibrationMin + " ppm - " + Max + calibrationMax + " ppm";
        }

        else {
            rang = Min + calibrationMin + " ppm - " + Max + calibrationMax + " ppm";
        }
        WidgetElements.createWrappedLabelWithDirectText(calibrationGroup, rang, 20, 0, labelWidth,
                4);
        WidgetElements.createLabel(calibrationGroup, "", 0, 0, 0, 3);
        WidgetElements.createLabel(calibrationGroup, "Updatable", 0, 0, 3);
        WidgetElements.drawSpacer(calibrationGroup, 4);

        // VOC gets separate low and high span boxes with the same range and no companion box.
        if (gasName.equals("VOC")) {
            WidgetElements.createLabel(calibrationGroup, "LowSpanGas");
            factory.createLabeledUpdatableNumberTextBox(configId + "_" + "CalGasConcentration",
                    calibrationGroup, guiMsgResource.getMessage("LowSpanGas"),
                    guiMsgResource.getMessage(gasName + "_unit"), 40, gasConcentrationPrecision,
                    calibrationMin, calibrationMax, false, 0, 0, 0, true,
                    guiMsgResource.getMessage(gasName + "_unit"), false, "");

            WidgetElements.createLabel(calibrationGroup, "HighSpanGas");
            factory.createLabeledUpdatableNumberTextBox(configId + "_"
                    + "SpanHighGasConcentration", calibrationGroup,
                    guiMsgResource.getMessage("HighSpanGas"),
                    guiMsgResource.getMessage(gasName + "_unit"), 40, gasConcentrationPrecision,
                    calibrationMin, calibrationMax, false, 0, 0, 0, true,
                    guiMsgResource.getMessage(gasName + "_unit"), false, "");

        }

        else {
            WidgetElements.createLabel(calibrationGroup, "WVR_CalGasConcentration");
            // The editable box is registered as "<configId>_CalGasConcentration", the key the unit
            // listener looks up and converts.
            final LabeledNumberTextBoxWidget calGasConcentration1 = factory
                    .createLabeledUpdatableNumberTextBox(configId + "_" + "CalGasConcentration",
                            calibrationGroup,
                            guiMsgResource.getMessage("WVR_CalGasConcentration"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40,
                            gasConcentrationPrecision, calibrationMin, calibrationMax, false, 0, 0,
                            0, true, guiMsgResource.getMessage(gasName + "_unit"), false, "");

            WidgetElements.createLabel(calibrationGroup, "");
            // Read-only companion box showing the concentration in ppm
            final LabeledNumberTextBoxWidget calGasConcentration2 = factory
                    .createLabeledNumberTextBox("_CalGasConcentration", calibrationGroup,
                            guiMsgResource.getMessage("WVR_CalGasConcentration"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40,
                            gasConcentrationPrecision, calibrationMin, calibrationMax, false, 0, 0,
                            0, true, guiMsgResource.getMessage(gasName + "_unit"), true, "");

            // At build time the companion simply copies the editable value without conversion.
            calGasConcentration2.setValue(calGasConcentration1.getDoubleValue().doubleValue());
            // Fires on every text change; text that does not parse as a number, such as an empty
            // box, throws inside the try, the empty catch ignores it, and the companion keeps its
            // last value.
            calGasConcentration1.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent arg0) {
                    try {
                        calGasConcentration2.setValue(toCompanionValue(gasName,
                                ((Text) arg0.getSource()).getText()));
                    } catch (Exception e) {
                    }

                }
            });

            // Repeats the same update on focus loss, so the companion matches the final text even
            // if the last change was not a valid number.
            calGasConcentration1.addfocusLostListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent arg0) {
                    try {
                        calGasConcentration2.setValue(toCompanionValue(gasName,
                                ((Text) arg0.getSource()).getText()));
                    } catch (Exception e) {
                    }

                }

                @Override
                public void focusGained(FocusEvent arg0) {

                }
            });

        }

    }

    /**
     * Returns the ppm figure for the companion box. The value passes through unchanged when no
     * unit drop-down exists or the current unit is ppm or %lel; otherwise it is converted from
     * that unit. For example, H2S at mg/m3 with text "13.9" yields 13.9 × 24.45 / 34.08 ≈ 9.97,
     * shown as 10.0.
     */
    private double toCompanionValue(String gasName, String text) {
        double value = Double.parseDouble(text);
        if (displayUnitDropDown == null
                || displayUnitDropDown.originalValue.equalsIgnoreCase("ppm")
                || displayUnitDropDown.originalValue.equalsIgnoreCase("%lel")) {
            return value;
        }
        return performUnitConversion(displayUnitDropDown.originalValue.toLowerCase(), "ppm",
                gasName, value);
    }

    /**
     * Adds the alarm set-point boxes: O2 gets oxygen-specific low/high boxes plus inert-mode
     * boxes, and other gases get low/high boxes and, where applicable, TWA and STEL boxes with
     * their own ranges.
     */
    private void createAlarmSettingGroup(final Composite tabComposite, final double alarmMin,
            final double alarmMax, final double minForTWA, final double maxForTWA,
            final double minForSTEL, final double maxForSTEL, final String gasName) {
        Group parent = new Group(tabComposite, SWT.NONE);
        parent.setText(guiMsgResource.getMessage("AlarmSettings"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        parent.setLayout(layout);

        GridData d1 = new GridData(GridData.FILL_HORIZONTAL);
        parent.setLayoutData(d1);

        parent.setFont(FMGUIFactory.getIXHeadingFont(parent));
        WidgetElements.createLabel(parent, "", 0, 0, 0, 3);
        WidgetElements.createLabel(parent, "Updatable", 0, 0, 3);
        WidgetElements.drawSpacer(parent, 4);

        // The O2 low and high alarms use the oxygen-specific widget type; the inert-mode alarms
        // below use the general alarm set-point type with the same range.
        if (gasName.equals("O2")) {
            WidgetElements.createLabel(parent, "lowAlarm");
            final LabeledTextBoxWidgetForOxygen lowAlarmSetPointForOxygen = factory
                    .createLabeledUpdatableTextBoxForOxygen(configId + "_" + "Alarm1SetPoint",
                            parent, guiMsgResource.getMessage(gasName + "_Full_Name"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                            alarmMax, false, 0, 0, 0, true,
                            guiMsgResource.getMessage(gasName + "_unit"), false,
                            alarmSetpointsLimitLabelForHighLow, true);

            WidgetElements.drawSpacer(parent, 4);

            WidgetElements.createLabel(parent, "highAlarm");
            final LabeledTextBoxWidgetForOxygen highAlarmSetPointForOxygen = factory
                    .createLabeledUpdatableTextBoxForOxygen(configId + "_" + "Alarm2SetPoint",
                            parent, guiMsgResource.getMessage(gasName + "_Full_Name"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                            alarmMax, false, 0, 0, 0, true,
                            guiMsgResource.getMessage(gasName + "_unit"), false,
                            alarmSetpointsLimitLabelForHighLow, true);

            // setControlMaps is called only after both set-point boxes have been created and
            // registered with the factory.
            lowAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
            highAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());

            WidgetElements.drawSpacer(parent, 4);

            WidgetElements.createLabel(parent, "inertModeLowAlarm");
            final LabeledTextBoxWidgetForAlarmSetPoint inertLowAlarmSetPointForOxygen = factory
                    .createLabeledTextBoxWidgetForAlarmSetPoint(configId + "_"
                            + "InertModeLowAlarm", parent,
                            guiMsgResource.getMessage(gasName + "_Full_Name"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                            alarmMax, false, 0, 0, 0, true,
                            guiMsgResource.getMessage(gasName + "_unit"), false, true);
            WidgetElements.drawSpacer(parent, 4);
            WidgetElements.createLabel(parent, "inertModeHighAlarm");
            final LabeledTextBoxWidgetForAlarmSetPoint inertHighAlarmSetPointForOxygen = factory
                    .createLabeledTextBoxWidgetForAlarmSetPoint(configId + "_"
                            + "InertModeHighAlarm", parent,
                            guiMsgResource.getMessage(gasName + "_Full_Name"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                            alarmMax, false, 0, 0, 0, true,
                            guiMsgResource.getMessage(gasName + "_unit"), false, true);
            // The inert-mode boxes are given the factory's control map once both of them exist.
            inertLowAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
            inertHighAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());

        }
        else {
            WidgetElements.createLabel(parent, "lowAlarm");
            // The low alarm box is also kept in a field, while the high alarm box stays local;
            // both are registered under "<configId>_Alarm1SetPoint" and
            // "<configId>_Alarm2SetPoint".
            this.lowAlarmSetPointForH2S = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                    configId + "_" + "Alarm1SetPoint", parent,
                    guiMsgResource.getMessage(gasName + "_Full_Name"),
                    guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                    alarmMax, false, 0, 0, 0, true,
                    guiMsgResource.getMessage(gasName + "_unit"), false, true);
            WidgetElements.drawSpacer(parent, 4);

            WidgetElements.createLabel(parent, "highAlarm");
            final LabeledTextBoxWidgetForAlarmSetPoint highAlarmSetPointForH2S = factory
                    .createLabeledTextBoxWidgetForAlarmSetPoint(configId + "_" + "Alarm2SetPoint",
                            parent, guiMsgResource.getMessage(gasName + "_Full_Name"),
                            guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin,
                            alarmMax, false, 0, 0, 0, true,
                            guiMsgResource.getMessage(gasName + "_unit"), false, true);

            WidgetElements.drawSpacer(parent, 4);
            lowAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());
            highAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());

            // LEL, IRLEL and H2 get no TWA or STEL boxes; for the others these use their own
            // ranges, for example CO TWA 20–2000 and STEL 30–2000, instead of the high/low range.
            if (!gasName.equals("LEL") && !gasName.equals("IRLEL") && !gasName.equals("H2")) {
                WidgetElements.createLabel(parent, "twaAlarm");
                factory.createLabeledTextBoxWidgetForAlarmSetPoint(configId + "_" + "TwaAlarm",
                        parent, guiMsgResource.getMessage(gasName + "_Full_Name"),
                        guiMsgResource.getMessage(gasName + "_unit"), 40, precision, minForTWA,
                        maxForTWA, false, 0, 0, 0, true,
                        guiMsgResource.getMessage(gasName + "_unit"), false, true);
                WidgetElements.drawSpacer(parent, 4);

                WidgetElements.createLabel(parent, "stelAlarm");
                factory.createLabeledTextBoxWidgetForAlarmSetPoint(configId + "_" + "StelAlarm",
                        parent, guiMsgResource.getMessage(gasName + "_Full_Name"),
                        guiMsgResource.getMessage(gasName + "_unit"), 40, precision, minForSTEL,
                        maxForSTEL, false, 0, 0, 0, true,
                        guiMsgResource.getMessage(gasName + "_unit"), false, true);
            }

        }

    }

    /**
     * Returns the tab item built by the constructor.
     */
    public CTabItem getTabItem() {
        return regulor1Item;
    }

    /**
     * Returns the field passed to the O2 alarm boxes.
     */
    public Label getAlarmSetpointsLimitLabel() {
        return alarmSetpointsLimitLabelForHighLow;
    }

    /**
     * Stays null unless createSpecialGroupForLEL stores the LEL or ppm-family unit drop-down; the
     * null checks in that method and in toCompanionValue depend on this.
     */
    private LabeledDropDownWidget displayUnitDropDown = null;

}
