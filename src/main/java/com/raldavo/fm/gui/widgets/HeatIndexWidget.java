/*
 * Heat-index version of the external channel row: after the base constructor builds the headers
 * and alarm-type dropdowns, it adds one °C set-point box per profile to the shared group and then
 * attaches the dropdown listeners.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.widgets.Composite;

public class HeatIndexWidget extends ExternalChannelItemWidget {

	public HeatIndexWidget(FMGUIFactory factory, Composite parent) {
		super(factory, parent);
		profile1AlarmSetPointTextBox = factory.createSmallLabeledTextBox("Profile1_ExternalChannel_AlarmSetPoint",
			group, "AlarmSetPoint", "°C", 0, 27.0, 60.0, true);
		profile2AlarmSetPointTextBox = factory.createSmallLabeledTextBox("Profile2_ExternalChannel_AlarmSetPoint",
			group, "AlarmSetPoint", "°C", 0, 27.0, 60.0, false);
		applySpecialSettings();
	}
}
