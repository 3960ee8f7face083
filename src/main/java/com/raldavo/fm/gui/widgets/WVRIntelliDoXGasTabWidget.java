/*
 * Builds one SWT tab of sensor settings for a single gas inside a shared tab folder. The
 * constructor picks per-gas limits and decimal places for CO, H2S, LEL or O2, creates the tab item
 * and its content composite, then stacks the settings groups top to bottom by calling the private
 * create methods in a fixed order. Every input control is created through the shared FMGUIFactory
 * under a key made of the gas name, an underscore and a setting name. The sensor-disable listener
 * relies on those keys to read the same setting on the other gas tabs. The precision fields are
 * read by the group builders, and the LEL alarm builder rewrites precision from the by-volume
 * flag.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class WVRIntelliDoXGasTabWidget {
    /**
     * Message lookups for every caption in this class; static, so all gas tabs share one resource
     * locator.
     */
    private final static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
    /**
     * Created in the constructor, at index 0 for the first sensor and appended otherwise; handed
     * out through getTabItem.
     */
    private CTabItem tabItem;
    /**
     * Decimal places for the alarm setpoint boxes; the constructor sets 0 for CO and LEL and 1 for
     * H2S and O2, and the LEL branch of createAlarmSettingGroup overwrites it.
     */
    private int precision = 1;
    /**
     * Decimal places for the calibration gas concentration box only: 0 for CO and LEL, 1 for H2S
     * and O2.
     */
    private int gasConcentrationPrecision = 0;
    private FMGUIFactory factory;
    /**
     * Holds the gas name given to the constructor and prefixes control keys, so "H2S" yields keys
     * such as "H2S_DisableSensor".
     */
    private String configId;
    /**
     * Always assigned by createAlarmSettingGroup, whatever the gas, and returned by
     * getAlarmSetpointsLimitLabel.
     */
    private Label alarmSetpointsLimitLabelForHighLow;
    /**
     * Assigned only on an H2S tab, which shows a second limit text for its TWA and STEL setpoints.
     */
    private Label alarmSetpointsLimitLabelForTwaStel;
    /**
     * Written by the by-volume checkbox listener; still false while the constructor builds the
     * alarm group, because the LEL special group is created afterwards.
     */
    private boolean LELByVolumeCH4 = false; // true when LEL is shown by volume (CH4)
    /**
     * Kept as fields only on an LEL tab; both stay null for the other gases.
     */
    private LabeledTextBoxWidgetForAlarmSetPoint lowAlarmSetPointForLEL;
    private LabeledTextBoxWidgetForAlarmSetPoint highAlarmSetPointForLEL;

    public WVRIntelliDoXGasTabWidget(FMGUIFactory factory, String gasName, CTabFolder sensorFolder, boolean first) {
        this.factory = factory;
        this.configId = gasName;
        // Limits start at -1 and the range text empty; an unrecognised gas name keeps these
        // values, so its groups are built with -1 limits and blank range text.
        double alarmMinForHighLow = -1, alarmMaxForHighLow = -1, calibrationMin = -1, calibrationMax = -1;
        String measuringRang = "";
        int bumpTestThresholdsMin = -1, bumpTestThresholdsMax = -1;

        // Per-gas settings table; for CO, setpoints are whole numbers from 10 to 1000, calibration
        // runs from 35 to 950, and the bump threshold from 40 to 95 percent.
        if (gasName.equals("CO"))
        {
             precision = 0;
             gasConcentrationPrecision = 0;
             alarmMinForHighLow = 10;
             alarmMaxForHighLow = 1000;
             calibrationMin = 35;
             calibrationMax = 950;
            bumpTestThresholdsMin = 40;
            bumpTestThresholdsMax =95;
            measuringRang = guiMsgResource.getMessage("WVR_COMeasuringRang");
        } else if (gasName.equals("H2S"))
        {
            precision = 1;
            gasConcentrationPrecision = 1;
            alarmMinForHighLow = 2.0;
            alarmMaxForHighLow = 100;
            calibrationMin = 5.0;
            calibrationMax = 95;
            bumpTestThresholdsMin = 40;
            bumpTestThresholdsMax =95;
            measuringRang =guiMsgResource.getMessage("WVR_H2SMeasuringRang");
        } else if(gasName.equals("LEL"))
        {
            precision = 0;
            gasConcentrationPrecision = 0;
            calibrationMin = 10;
            calibrationMax = 90;
            alarmMinForHighLow = 5;
            alarmMaxForHighLow = 60;
            bumpTestThresholdsMin = 40;
            bumpTestThresholdsMax =95;
            measuringRang = guiMsgResource.getMessage("WVR_LELMeasuringRang");
        } else if(gasName.equals("O2"))
        {
            precision = 1;
            gasConcentrationPrecision = 1;
            alarmMinForHighLow = 1;
            alarmMaxForHighLow = 25;
            calibrationMin = 10;
            calibrationMax = 19;
            // O2 is the only gas whose bump threshold floor is 80 rather than 40.
            bumpTestThresholdsMin =80;
            bumpTestThresholdsMax =95;
            measuringRang = guiMsgResource.getMessage("WVR_O2MeasuringRang");
        }else{
            precision = 0;
        }

        if (first) { // The first sensor's tab is inserted at index 0.
            tabItem = new CTabItem(sensorFolder, SWT.NONE, 0);
        } else {
            // Without an index, CTabItem appends the new tab after the existing ones.
            tabItem = new CTabItem(sensorFolder, SWT.NONE);
        }

        // The gas name itself is the message key for the tab title.
        tabItem.setText(guiMsgResource.getMessage(gasName)); // The title of the tab CO,H2S, LEL,O2


        // Parented on the folder rather than the tab item, because CTabItem.setControl only
        // accepts a control whose parent is the item's folder.
        Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
        tabComposite.setLayout(new GridLayout());

        Composite labelComposite = new Composite(tabComposite, SWT.NONE);
        labelComposite.setLayout(new GridLayout());

        // First layer of gas's full name text box. e.g.//Carbon Monoxide
        Label gasNameLbl = new Label(labelComposite, 1);
        // SWT fonts are operating-system resources that garbage collection does not free, so each
        // font is disposed from its label's dispose listener.
        final Font gasNameFont = new Font(labelComposite.getDisplay(),"Arial",8,SWT.BOLD);
        gasNameLbl.setFont(gasNameFont);
        gasNameLbl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                gasNameFont.dispose();
            }
        });
        // Message key is the gas name plus "_Full_Name", the same key later passed to the setpoint
        // boxes.
        gasNameLbl.setText(guiMsgResource.getMessage(gasName+ "_Full_Name"));


        // Second layer of the measuring range of the gas.
        Label measuringRangeLbl = new Label(labelComposite, 1);
        final Font measuringRangeFont = new Font(labelComposite.getDisplay(),"Arial",8,SWT.NORMAL);
        measuringRangeLbl.setFont(measuringRangeFont);
        measuringRangeLbl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                measuringRangeFont.dispose();
            }
        });
        // Text came from the per-gas message lookup above; blank for an unrecognised gas.
        measuringRangeLbl.setText(measuringRang);

        Composite regulorComposite = new Composite(tabComposite, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        regulorComposite.setLayout(gridLayout);
        regulorComposite.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));

        // Groups created on tabComposite after this call still show in the tab, because they are
        // children of the tab's control.
        tabItem.setControl(tabComposite);

        // Layer 3. Disable the sensor, Enable or disabe the sensor.
        createSensorEnableSetting(tabComposite);

        // Layer 4.Alarm setting
       createAlarmSettingGroup(tabComposite, alarmMinForHighLow, alarmMaxForHighLow,gasName);


        //Layer 5.Intervals
        createIntervalGroup(tabComposite, gasName);


       // Only H2S gets the display-decimal group, placed between the interval and calibration
       // groups.
       if (gasName.equals("H2S"))
       {
           createDisplayDecimalEnableSetting(tabComposite);
       }

         //Layer 6.Calibration
         createCalibrationGroup(tabComposite, gasName, calibrationMin, calibrationMax);

        //Layer 8.Bump test threshold
        createBumpTestThresholdGroup(tabComposite, gasName, bumpTestThresholdsMin, bumpTestThresholdsMax);


        // Special setting for sensor LEL which has one more substance CH4
        // 1.LEL by Volume enable
        // 2.LEL conversion factor (2.2/2.5)
        // 3.CSA approved over-span
        if(gasName.equals("LEL"))
        {
             // Built last, so the alarm group has already read LELByVolumeCH4 while it was still
             // false.
             createSpecialGroupForLEL(tabComposite, gasName);
        }
    }


        private void createAlarmTriggerForO2(Composite tabComposite, final String gasName) {

            final Group specialGroup = new Group(tabComposite, SWT.NONE);

            specialGroup.setText(guiMsgResource.getMessage("AlarmTrigger"));
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 3;
            specialGroup.setLayout(gridLayout);
            specialGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            specialGroup.setFont(FMGUIFactory.getIXHeadingFont(specialGroup));

            WidgetElements.createLabel(specialGroup, "");
            WidgetElements.createLabel(specialGroup, "", 25, 0, GridData.BEGINNING);
            WidgetElements.createLabel(specialGroup, "Updatable", 25, 0, GridData.END);
            WidgetElements.drawSpacer(specialGroup, 3);

            String[] options = new String[]{
                    guiMsgResource.getMessage("Disable"),
                    guiMsgResource.getMessage("Rising"),
                    guiMsgResource.getMessage("Falling")
            };

            factory.createLabeledUpdatableDropDown( gasName + "_" + "LowAlarmTrigger",
                    specialGroup, "LowAlarmTrigger", 0, options,true, new int[]{0, 1, 2} );

            WidgetElements.drawSpacer(specialGroup, 3);

            factory.createLabeledUpdatableDropDown( gasName + "_" + "HighAlarmTrigger",
                    specialGroup, "HighAlarmTrigger", 0, options, true, new int[]{0, 1, 2} );
    }

 /**
  * Builds the LEL-only group: a header row, a by-volume checkbox whose listener copies its state
  * into LELByVolumeCH4, a CSA over-span checkbox and a conversion factor drop-down. Keys come out
  * as LEL_LELbyVolumeEnable, LEL_CSAOverSpan and LEL_LELByVolumeFactor.
  */
 private void createSpecialGroupForLEL(Composite tabComposite, final String gasName) {

            final Group specialGroup = new Group(tabComposite, SWT.NONE);

            specialGroup.setText(guiMsgResource.getMessage("WVR_LELSpecialSetting"));
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 3;
            specialGroup.setLayout(gridLayout);
            specialGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            specialGroup.setFont(FMGUIFactory.getIXHeadingFont(specialGroup));

            // Header row of the three columns: a blank cell, then the "Enabled" and "Updatable"
            // captions; the spacer closes the row.
            WidgetElements.createLabel(specialGroup, "");
            WidgetElements.createLabel(specialGroup, "Enabled", 25, 0, GridData.BEGINNING);
            WidgetElements.createLabel(specialGroup, "Updatable", 25, 0, GridData.END);
            WidgetElements.drawSpacer(specialGroup, 3);

            // LEL by volume (CH4) option.
            WidgetElements.createWrappedLabel(specialGroup, "WVR_LELbyVolume", 0, 0, 180, 1);

            /*
             * LEL by volume enable.
            */
            final LabeledCheckBoxWidget byVolumeWidget = factory.createUpdatableCheckBox(
                    gasName + "_" + "LELbyVolumeEnable",
                    specialGroup, "", 0, 43, 0);

            byVolumeWidget.addSelectionListener(new SelectionListener()
            {
                // Only widgetSelected reacts; default selection does nothing.
                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {

                }

                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    // The flag mirrors the box state at the moment the selection event arrives,
                    // then updateLELUI is called.
                    if (byVolumeWidget.isSelected())
                    {
                         LELByVolumeCH4 = true;
                    } else {
                         LELByVolumeCH4 = false;
                    }
                    // Update the whole UI everytime it is enabled or disabled.
                    updateLELUI();
                }
            });

            WidgetElements.drawSpacer(specialGroup, 3);

            WidgetElements.createWrappedLabel(specialGroup, "WVR_CSAOverSpan", 0, 0, 180, 1);
            factory.createUpdatableCheckBox(gasName + "_" + "CSAOverSpan",
                    specialGroup, "", 0, 43, 0);

            WidgetElements.drawSpacer(specialGroup, 3);

            // Options are literal numbers rather than message keys, so they appear untranslated.
            factory.createLabeledUpdatableDropDown( gasName + "_" + "LELByVolumeFactor",
                    specialGroup, "LELByVolumeConversionFactor", 0, new String[]{"2.2","2.5"},false,null);
    }

    /*
     * Enable or disable the decimal on the local display. Applies to H2S only.
    */
    private void createDisplayDecimalEnableSetting(Composite tabComposite)
    {
        // One checkbox under the key configId + "_EnableDisplayDecimal", e.g.
        // "H2S_EnableDisplayDecimal", below the same three-column header used by the other
        // checkbox groups.
        Group displayDecimalGroup = new Group(tabComposite, SWT.NONE);
        displayDecimalGroup.setText(guiMsgResource.getMessage("DisplayDecimalEnable"));

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        displayDecimalGroup.setLayout(gridLayout);
        displayDecimalGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        displayDecimalGroup.setFont(FMGUIFactory.getIXHeadingFont(displayDecimalGroup));

        WidgetElements.createLabel(displayDecimalGroup, "");
        WidgetElements.createLabel(displayDecimalGroup, "Enabled", 25, 0, GridData.BEGINNING);
        WidgetElements.createLabel(displayDecimalGroup, "Updatable", 25, 0, GridData.END);
        WidgetElements.drawSpacer(displayDecimalGroup, 4);

        WidgetElements.createWrappedLabel(displayDecimalGroup, "WVR_DisplayDecimal", 0, 0, 180, 1);

        factory.createUpdatableCheckBox( configId + "_" + "EnableDisplayDecimal",
                displayDecimalGroup, "", 0, 43, 0);
    }


    /*
     * Layer 3. Disable the sensor.
     */
    private void createSensorEnableSetting(Composite tabComposite) {
        // Holds the per-sensor disable checkbox; its key ends in "_DisableSensor", the suffix the
        // listener below searches for on every gas.
        Group sensorEnableGroup = new Group(tabComposite, SWT.NONE);

        sensorEnableGroup.setText(guiMsgResource.getMessage("WVR_SensorEnableSetting"));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        sensorEnableGroup.setLayout(gridLayout);
        sensorEnableGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sensorEnableGroup.setFont(FMGUIFactory.getIXHeadingFont(sensorEnableGroup));

        WidgetElements.createLabel(sensorEnableGroup, "");
        WidgetElements.createLabel(sensorEnableGroup, "Disabled", 25, 0, GridData.BEGINNING);
        WidgetElements.createLabel(sensorEnableGroup, "Updatable", 25, 0, GridData.END);
        WidgetElements.drawSpacer(sensorEnableGroup, 4);

        WidgetElements.createWrappedLabel(sensorEnableGroup, "WVR_SensorDisabled",0,0,180,1);

       // Final so the listener can reset this very box.
       final LabeledCheckBoxWidget disableCheckBox = factory.createUpdatableCheckBox(
                configId + "_" + "DisableSensor",
                sensorEnableGroup, "", 0, 43, 0);

       // Keeps at least one of the four sensors enabled by counting disabled sensors across all
       // gas tabs after each click.
       disableCheckBox.addSelectionListener(new SelectionListener()
       {
           @Override
           public void widgetSelected(SelectionEvent e)
           {
               // We have four sensors here, if all four are disabled, this is prohibited.
               String[] gases = {"CO", "H2S", "LEL", "O2"};
               // Example: CO, H2S and LEL are already disabled and the user ticks O2; the count
               // reaches 4 and the O2 box is cleared again.
               int cnt = 0;

               for (String gas : gases)
               {
                   // Looks up each gas's box by key in the shared factory, so it depends on all
                   // four gas tabs having been built with this same factory.
                   LabeledCheckBoxWidget checkBox = (LabeledCheckBoxWidget) factory
                           .getControl(gas + "_" + "DisableSensor");
                   if (checkBox.isSelected())
                   {
                       cnt++;
                   }
               }

               // With only four gas names the count cannot exceed 4, so this fires exactly when
               // every sensor is disabled.
               if (cnt >= 4)
               {
                   // Resets only the box just clicked, leaving the other three disabled and this
                   // sensor enabled.
                   disableCheckBox.setValue(false);
               }
           }

           @Override
           public void widgetDefaultSelected(SelectionEvent e) {
           }
       });
    }

    /*
     * Layer 5.Intervals
     */
    private void createIntervalGroup( Composite tabComposite, String gasName)
    {
        // Interval settings for calibration, bump testing and, for two gases, STEL.
        Group intervalGroup = new Group(tabComposite, SWT.NONE);
        intervalGroup.setText(guiMsgResource.getMessage("IntervalSetting"));

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        intervalGroup.setLayout(gridLayout);
        intervalGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        intervalGroup.setFont(FMGUIFactory.getIXHeadingFont(intervalGroup));

        // A blank label spanning two columns plus the "Updatable" caption aligned right form the
        // three-column header.
        WidgetElements.createLabel(intervalGroup, "", 0, 0, 0, 2);
        WidgetElements.createLabel(intervalGroup, "Updatable", 0, 0, GridData.END);
        WidgetElements.drawSpacer(intervalGroup, 3);

        // Calibration and bump intervals accept 0 to 365 days with no decimals.
        factory.createLabeledUpdatableTextBox( gasName + "_" + "CalInterval",
                intervalGroup, "WVR_CalInterval", "days", 0, 0.0, 365.0);

        WidgetElements.drawSpacer(intervalGroup, 3);
         factory.createLabeledUpdatableTextBox( gasName + "_" + "BumpInterval",
                 intervalGroup, "BumpInterval", "days", 0, 0.0, 365.0);

        // STEL interval is shown only for H2S and CO, the gases that also get STEL alarm
        // setpoints, and is bounded to 5 through 15 minutes.
        if (gasName.equals("H2S") || gasName.equals("CO"))
        {
            WidgetElements.drawSpacer(intervalGroup, 3);
            factory.createLabeledUpdatableTextBox( gasName + "_" + "StelInterval",
                    intervalGroup, "WVR_STELInterval", "minutes", 0,5.0, 15.0);
        }
    }
    /*
     * Layer 8.BumpTestThresholds
     */
    private void createBumpTestThresholdGroup(Composite tabComposite, String gasName, int bumpTestThresholdsMin, int bumpTestThresholdsMax) {
        // Bump test threshold group; four columns so the notes label can span the full width.
        Group thresholdGroup = new Group(tabComposite, SWT.NONE);
        thresholdGroup.setText(guiMsgResource.getMessage("WVR_BumpTestThreshold"));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        thresholdGroup.setLayout(gridLayout);
        thresholdGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        thresholdGroup.setFont(FMGUIFactory.getIXHeadingFont(thresholdGroup));

        int labelWidth = 320;


        // The int limits print without decimals; for O2 the notes text is followed by " ( 80 - 95%
        // )".
        String threshold = guiMsgResource.getMessage("WVR_BumpTestThresholdNotes") + " ( "+ bumpTestThresholdsMin + " - " + bumpTestThresholdsMax +"% )";

        WidgetElements.createWrappedLabelWithDirectText(thresholdGroup, threshold,
                20, 0, labelWidth, 4);

        // Blank label spanning three columns plus the right-aligned "Updatable" caption form the
        // header row.
        WidgetElements.createLabel(thresholdGroup, "", 0, 0, 0, 3);
        WidgetElements.createLabel(thresholdGroup, "Updatable", 0, 0, GridData.END);
        WidgetElements.drawSpacer(thresholdGroup, 4);

        WidgetElements.createLabel(thresholdGroup, "WVR_BumpTestThreshold");

        // Whole-number box bounded by the per-gas bump limits and shown with a " %" suffix.
        factory.createLabeledUpdatableNumberTextBox(
                configId + "_" + "BumpTestThreshold",
                thresholdGroup, "WVR_BumpTestThreshold", "",
                40, 0,
                bumpTestThresholdsMin, bumpTestThresholdsMax,
                false, 0, 0,
                0, true, " %", false, "");
    }


       /*
        * Layer 6: Calibration.
        */
    private void createCalibrationGroup(Composite tabComposite, String gasName, double calibrationMin, double calibrationMax)
    {
        // Calibration group: the allowed concentration range as text, then the concentration
        // input.
        Group calibrationGroup = new Group(tabComposite, SWT.NONE);
        calibrationGroup.setText(guiMsgResource.getMessage("CalibrationLabel"));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        calibrationGroup.setLayout(gridLayout);
        calibrationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        calibrationGroup.setFont(FMGUIFactory.getIXHeadingFont(calibrationGroup));

        int labelWidth = 320;
        // Captions get ". " appended, so the range text reads as the Min caption, a period, then
        // the value.
        String Min = guiMsgResource.getMessage("Min")+". ";
        String Max =guiMsgResource.getMessage("Max") +". ";



        String rang ="";

       // Unit text depends on the gas; the doubles are concatenated in Double form, so CO shows
       // 35.0 and 950.0 ppm and O2 10.0 and 19.0 % vol. An unrecognised gas leaves the text empty.
       if( gasName.equals("CO"))
        {
            rang = Min+ calibrationMin +" ppm - " + Max +calibrationMax +" ppm";
        }else if (gasName.equals("H2S"))
        {
            rang = Min+ calibrationMin +" ppm - " + Max +calibrationMax +" ppm";
        }else if(gasName.equals("O2"))
        {
            rang = Min+ calibrationMin +" % vol - " + Max +calibrationMax +" % vol";
        }else if (gasName.equals("LEL"))
       {
            rang = Min+ calibrationMin +" % LEL - " + Max +calibrationMax +" % LEL";
       }

        WidgetElements.createWrappedLabelWithDirectText(calibrationGroup, rang,
                20, 0, labelWidth, 4);

        WidgetElements.createLabel(calibrationGroup, "", 0, 0, 0, 3);
        WidgetElements.createLabel(calibrationGroup, "Updatable", 0, 0, GridData.END);
        WidgetElements.drawSpacer(calibrationGroup, 4);

        // Calibration
        WidgetElements.createLabel(calibrationGroup, "WVR_CalGasConcentration");

         /*
         * Calibration gas concentration
         */

        factory.createLabeledUpdatableNumberTextBox(
                configId + "_" + "CalGasConcentration",
                calibrationGroup, guiMsgResource.getMessage("WVR_CalGasConcentration"), guiMsgResource.getMessage(gasName+"_unit"),
                40, gasConcentrationPrecision,
                calibrationMin,calibrationMax,
                false, 0, 0,
                0, true, guiMsgResource.getMessage(gasName + "_unit"), false, "");
    }

    /*
     * Layer 4: Alarm settings for each sensor. Common layer.
     */
    private void createAlarmSettingGroup(Composite tabComposite, double alarmMin, double alarmMax, String gasName)
    {
        // Alarm settings group shared by all gases; what goes inside depends on the gas branch
        // below.
        Group parent = new Group(tabComposite, SWT.NONE);
        parent.setText(guiMsgResource.getMessage("AlarmSettings"));

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        parent.setLayout(gridLayout);
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        parent.setFont(FMGUIFactory.getIXHeadingFont( parent ) );

        int labelWidth = 320;

        String Min = guiMsgResource.getMessage("Min")+". ";
        String Max =guiMsgResource.getMessage("Max") +". ";

        String highlowRang = "";

        // H2S and O2 keep decimals via Double.toString (2.0 to 100.0 ppm, 1.0 to 25.0 % vol),
        // while CO and LEL cast to int, so CO reads 10 to 1000 ppm and LEL 5 to 60 % LEL.
        if (gasName.equals("H2S"))
        {

            highlowRang = Min + Double.toString(alarmMin) +" ppm - " + Max + Double.toString(alarmMax) + " ppm";


        }else if (gasName.equals("CO"))
        {

            highlowRang = Min + Integer.toString((int) alarmMin) +" ppm - " + Max + Integer.toString((int) alarmMax) + " ppm";
        }else if (gasName.equals("O2"))
        {
            highlowRang = Min + Double.toString(alarmMin) +" % vol - " + Max + Double.toString(alarmMax) + " % vol";
        }else if (gasName.equals("LEL"))
        {
            highlowRang = Min + Integer.toString((int) alarmMin) +" % LEL - " + Max + Integer.toString((int) alarmMax) + " % LEL";

        }

        // Created for every gas, so getAlarmSetpointsLimitLabel returns a label even when the
        // range text is empty.
        alarmSetpointsLimitLabelForHighLow = WidgetElements.createWrappedLabelWithDirectText(parent, highlowRang,
                20, 0, labelWidth, 4);

          WidgetElements.createLabel(parent, "", 0, 0, 0, 3);
          WidgetElements.createLabel(parent, "Updatable", 0, 0, GridData.END);
          WidgetElements.drawSpacer(parent, 4);



         // Every known gas gets a low box keyed Alarm1SetPoint and a high box keyed Alarm2SetPoint
         // with the same bounds; O2 alone uses the oxygen-specific widget type.
         if("O2".equals(gasName))
          {
              /*
          * Low Alarm 1 setpoints. (Alarm Setting 1)
          */

         WidgetElements.createLabel(parent, "lowAlarm");

        final LabeledTextBoxWidgetForOxygen lowAlarmSetPointForOxygen = factory.createLabeledUpdatableTextBoxForOxygen(
                configId + "_" + "Alarm1SetPoint",
                parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                alarmMin,alarmMax,
                false, 0, 0,
                0, true, guiMsgResource.getMessage(gasName + "_unit"), false, null);

         /*
          * High Alarm 2 setpoints. (Alarm Setting 2)
          */
        WidgetElements.drawSpacer(parent, 4);
        WidgetElements.createLabel(parent, "highAlarm");

        final LabeledTextBoxWidgetForOxygen highAlarmSetPointForOxygen = factory.createLabeledUpdatableTextBoxForOxygen(
                configId + "_" + "Alarm2SetPoint",
                parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
            alarmMin,alarmMax,
            false, 0, 0,
                0, true, guiMsgResource.getMessage(gasName + "_unit"), false, null);

              // Both boxes receive the factory's controls map, and only once both of them have
              // been created.
              lowAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
              highAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
          }
          else if ("H2S".equals(gasName))
          {
              //H2S has two precisions.The threshold and Measuring range are different.

              /*
              * Low Alarm 1 setpoints. (Alarm Setting 1)
              */
              WidgetElements.createLabel(parent, "lowAlarm");

              final LabeledTextBoxWidgetForAlarmSetPoint lowAlarmSetPointForH2S = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "Alarm1SetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                      alarmMin,alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false);

               /*
                * High Alarm 2 setpoints. (Alarm Setting 2)
                */
              WidgetElements.drawSpacer(parent, 4);
              WidgetElements.createLabel(parent, "highAlarm");

              final LabeledTextBoxWidgetForAlarmSetPoint highAlarmSetPointForH2S = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "Alarm2SetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                      alarmMin,alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false);

              WidgetElements.drawSpacer(parent, 4);

              lowAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());
              highAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());

              //TWA STEL has their own setpoints and precisions.Special for H2S.
              //H2S time weighted average

              //Alarm limit message.
              String twastelRang = Min+ "1.0"+" ppm - " + Max +"100" +" ppm\n";
              alarmSetpointsLimitLabelForTwaStel = WidgetElements.createWrappedLabelWithDirectText(parent, twastelRang,
                      20, 0, labelWidth, 4);

              WidgetElements.createLabel(parent, "", 0, 0, 0, 3);
              WidgetElements.createLabel(parent, "Updatable", 0, 0, GridData.END);

               /*
                * TWA STEL Alarm 3 setpoints. (Alarm Setting 3)
                */
               WidgetElements.createLabel(parent, "twaAlarm");

              // Passes an extra trailing true that the low and high setpoint calls leave out; the
              // TWA box is not kept in a variable.
              factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "TWASetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, 1,
                      1.0,100.0,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false, true);

               WidgetElements.drawSpacer(parent, 4);
               WidgetElements.createLabel(parent, "stelAlarm");
               factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "STELSetPoint",
                      parent,  guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, 1,
                      1.0,100.0,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"),  false, true);


          }else if (gasName.equals("LEL"))
          {

              /*
              * Low Alarm 1 setpoints. (Alarm Setting 1)
              */
          WidgetElements.createLabel(parent, "lowAlarm");
          // Bounds are recomputed from LELByVolumeCH4, overriding the constructor's LEL values and
          // writing the precision field: by volume gives 0.2 to 3.0 with one decimal, otherwise
          // 5.0 to 60.0 whole numbers. During construction the flag is false, so the second case
          // applies.
          if (LELByVolumeCH4){
              alarmMin = 0.2;
              alarmMax = 3.0;
              precision = 1;
          }
          else {
              alarmMin = 5.0;
              alarmMax = 60.0;
              precision = 0;
          }

       lowAlarmSetPointForLEL = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
               configId + "_" + "Alarm1SetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                      alarmMin,alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false);

               /*
                * High Alarm 2 setpoints. (Alarm Setting 2)
                */
               WidgetElements.drawSpacer(parent, 4);
               // Same choice repeated before the high box, so low and high always share bounds and
               // precision.
               if (LELByVolumeCH4){
                   alarmMin = 0.2;
                   alarmMax = 3.0;
                    precision = 1;
                 }
                else {
                   alarmMin = 5.0;
                   alarmMax = 60.0;
                   precision = 0;
                  }

               WidgetElements.createLabel(parent, "highAlarm");
                 highAlarmSetPointForLEL = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                        configId + "_" + "Alarm2SetPoint",
                        parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                        alarmMin,alarmMax,
                        false, 0, 0,
                        0, true, guiMsgResource.getMessage(gasName + "_unit"), false);

                 // Both LEL boxes are held in fields and get the controls map after both exist.
                 lowAlarmSetPointForLEL.setControlMaps(factory.getControlsMap());
                 highAlarmSetPointForLEL.setControlMaps(factory.getControlsMap());
          }else if (gasName.equals("CO"))
          {

              /*
              * Low Alarm 1 setpoints. (Alarm Setting 1)
              */
          WidgetElements.createLabel(parent, "lowAlarm");

          // CO low and high boxes use the constructor's CO limits, 10 to 1000, with precision 0.
          final LabeledTextBoxWidgetForAlarmSetPoint lowAlarmSetPoint = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
               configId + "_" + "Alarm1SetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                      alarmMin,alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false);

               /*
                * High Alarm 2 setpoints. (Alarm Setting 2)
                */
               WidgetElements.drawSpacer(parent, 4);
               WidgetElements.createLabel(parent, "highAlarm");

               final LabeledTextBoxWidgetForAlarmSetPoint highAlarmSetPoint = factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                        configId + "_" + "Alarm2SetPoint",
                        parent,  guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                        alarmMin,alarmMax,
                        false, 0, 0,
                        0, true, guiMsgResource.getMessage(gasName + "_unit"),  false);

                 WidgetElements.drawSpacer(parent, 4);

                 lowAlarmSetPoint.setControlMaps(factory.getControlsMap());
                 highAlarmSetPoint.setControlMaps(factory.getControlsMap());

               /*
                * TWA STEL Alarm 3 setpoints. (Alarm Setting 3)
                */
               WidgetElements.createLabel(parent, "twaAlarm");

               // CO TWA and STEL boxes reuse the CO alarm limits and precision, unlike H2S, whose
               // TWA and STEL range is fixed.
               factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "TWASetPoint",
                      parent, guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40,precision,
                      alarmMin, alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false,true);
               WidgetElements.drawSpacer(parent, 4);
               WidgetElements.createLabel(parent, "stelAlarm");
               factory.createLabeledTextBoxWidgetForAlarmSetPoint(
                      configId + "_" + "STELSetPoint",
                      parent,  guiMsgResource.getMessage(gasName + "_Full_Name"),  guiMsgResource.getMessage(gasName+"_unit"), 40, precision,
                      alarmMin, alarmMax,
                      false, 0, 0,
                      0, true, guiMsgResource.getMessage(gasName + "_unit"), false,true);

          }

    }
    private void updateLELUI()
    {

    }

    /**
     * Never null once the constructor has returned.
     */
    public CTabItem getTabItem() {
        return tabItem;
    }

    /**
     * Returns the low/high alarm range label built in createAlarmSettingGroup.
     */
    public Label getAlarmSetpointsLimitLabel() {
        return alarmSetpointsLimitLabelForHighLow;
    }
}
