/*
 * Specializes the external-channel item widget for temperature. It adds alarm set point boxes for
 * both profiles, given the bounds -40 and 120 and a °C unit label. On refresh, it relabels both
 * boxes with the unit currently chosen in the TemperatureUnit drop-down.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TemperatureWidget extends ExternalChannelItemWidget {

    public TemperatureWidget(FMGUIFactory factory, Composite parent) {
        super(factory,parent);
        profile1AlarmSetPointTextBox = factory.createSmallLabeledTextBox(
                "Profile1_ExternalChannel_AlarmSetPoint", group,
                "AlarmSetPoint", "\u00B0C",SWT.NONE, -40d,120d, true);
        profile2AlarmSetPointTextBox = factory.createSmallLabeledTextBox(
                "Profile2_ExternalChannel_AlarmSetPoint", group,
                "AlarmSetPoint", "\u00B0C",SWT.NONE, -40d,120d, false);
        applySpecialSettings();
    }
    /**
     * 
     * @param factory the factory instance
     */
    @Override
    public void refresh(FMGUIFactory factory) {
        // The parent refresh runs first. The unit text is then read from the control registered as
        // TemperatureUnit, which must be a LabeledDropDownWidget or the cast fails.
        super.refresh(factory);
        LabeledDropDownWidget unitControl = (LabeledDropDownWidget)factory.getControl("TemperatureUnit");
        profile1AlarmSetPointTextBox.resetUnit(unitControl.getSelectedText());         
        profile2AlarmSetPointTextBox.resetUnit(unitControl.getSelectedText());
    }

}
