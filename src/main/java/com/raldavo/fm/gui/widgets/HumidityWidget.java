/*
 * Adds two percentage alarm set-point boxes, one per profile, to the inherited group, each with no
 * decimals and a range of 0 to 100, then applies the shared special settings.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.widgets.Composite;

public class HumidityWidget extends ExternalChannelItemWidget {

	public HumidityWidget(FMGUIFactory factory, Composite parent) {
		super(factory, parent);
		profile1AlarmSetPointTextBox = factory.createSmallLabeledTextBox("Profile1_ExternalChannel_AlarmSetPoint", group, "AlarmSetPoint", "%", 0, 0, 100, true);
		profile2AlarmSetPointTextBox = factory.createSmallLabeledTextBox("Profile2_ExternalChannel_AlarmSetPoint", group, "AlarmSetPoint", "%", 0, 0, 100, false);
		applySpecialSettings();
	}
}
