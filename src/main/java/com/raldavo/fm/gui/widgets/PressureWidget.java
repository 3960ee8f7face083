/*
 * Specializes the external-channel alarm-point panel for pressure by adding Profile 1 and Profile
 * 2 alarm set-point boxes in hPa, created with the values 300.0 and 1100.0, and by resetting both
 * to 1100.0 whenever the panel is refreshed.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.widgets.Composite;

public class PressureWidget extends ExternalChannelItemWidget {

    public PressureWidget(FMGUIFactory factory, Composite parent) 
    {
        super(factory, parent);
        this.profile1AlarmSetPointTextBox = factory.createSmallLabeledTextBox(
                "Profile1_ExternalChannel_AlarmSetPoint", group, "AlarmSetPoint",
                "hPa", 0, 300.0, 1100.0, true);
        this.profile2AlarmSetPointTextBox = factory.createSmallLabeledTextBox(
                "Profile2_ExternalChannel_AlarmSetPoint", group, "AlarmSetPoint",
                "hPa", 0, 300.0, 1100.0, false);
        
        applySpecialSettings();
    }
    
    /**
     * Runs after the base refresh, so these two set points end at 1100.0 whatever the base class
     * did.
     */
    @Override
    public void refresh(FMGUIFactory factory) 
    {
        super.refresh(factory);
        profile1AlarmSetPointTextBox.setValue(1100.0);
        profile2AlarmSetPointTextBox.setValue(1100.0);
    }

}
