package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class IXCalAndBumpWidget {
	private FMGUIFactory factory;
	
	public IXCalAndBumpWidget(FMGUIFactory factory, Composite parent, String configId, String unit, int precision){
		this.factory = factory;
		
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Calibration and Bump Setup");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		group.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		group.setLayoutData(gridData);
		
		// Gases with no branch below keep -1 for both cal gas limits and the default 50 to 90
		// threshold range.
		double calGasMin=-1, calGasMax=-1;
		int bumpThresholdMin=50, bumpThresholdMax=90;
		// This compares the whole configId, while the bump listener compares only the part before
		// the first underscore.
		String gasName=configId;
		
		if(gasName.equals("CO"))
	       {
			calGasMin=25;
			calGasMax=500;
			bumpThresholdMin=50;
			bumpThresholdMax=90;
	       }
	       // These are separate ifs, but the names differ, so at most one branch applies.
	       if(gasName.equals("H2S"))
	       {
	    	   calGasMin=5;
				calGasMax=50;
				bumpThresholdMin=50;
				bumpThresholdMax=90;
	             /*limit for H2S bump threshold starts at 50% and ends at 90%*/
	       }
	       if(gasName.equals("LowRangeH2S"))
	       {
	    	   calGasMin=1;
	    	   calGasMax=10;
				bumpThresholdMin=50;
				bumpThresholdMax=80;
	            /*limit for H2S bump threshold starts at 50% and ends at 80%*/
	       }
	       if(gasName.equals("LowRangeSO2"))
	       {
	    	   calGasMin=1;
				calGasMax=10;
				bumpThresholdMin=50;
				bumpThresholdMax=80;
	             /*limit for SO2 bump threshold starts at 50% and ends at 80%*/
	       }
	       if(gasName.equals("SO2"))
	       {
	    	   calGasMin=5;
				calGasMax=70;
				bumpThresholdMin=50;
				bumpThresholdMax=85;
	             /*limit for SO2 bump threshold starts at 50% and ends at 85%*/
	       }
	       if(gasName.equals("PH3"))
	       {
	    	   calGasMin=1;
				calGasMax=5;
				bumpThresholdMin=50;
				bumpThresholdMax=85;
	             /*limit for PH3 bump threshold starts at 50% and ends at 85%*/
	       }
	       if(gasName.equals("PID"))
	       {
	    	   calGasMin=50;
				calGasMax=700;
				bumpThresholdMin=50;
				bumpThresholdMax=90;
	             /*limit for PID bump threshold starts at 50% and ends at 90%*/
	       }
		
		// Create the text box widgets for the Cal Gas Concentration
		final LabeledNumberTextBoxWidget calGasConcentrationTextBox = factory.createSmallLabeledTextBox(configId + "_" + "CalGasConcentration", group, "CalGasConcentration", unit, precision, calGasMin, calGasMax);
		
		// Create the text box widgets for the Cal Reminder
		final LabeledNumberTextBoxWidget calReminderTextBox = factory.createSmallLabeledTextBox(configId + "_" + "CalReminder", group, "CalReminder", "days", 0, 0, 365);
		// Create the text box widgets for the Cal Interval
		final LabeledNumberTextBoxWidget calIntervalTextBox = factory.createSmallLabeledTextBox(configId + "_" + "CalInterval", group, "CalInterval", "days", 0, 0, 365);
		
		// One listener serves both boxes, so the reminder is clamped whichever of them loses
		// focus.
		final IXCalReminderListener listner = new IXCalReminderListener(calReminderTextBox, calIntervalTextBox);
		
		calIntervalTextBox.addfocusLostListener(listner);
		calReminderTextBox.addfocusLostListener(listner);
		
		// This hidden box is never edited directly; it only mirrors the cal gas concentration.
		final LabeledNumberTextBoxWidget bumpGasConcentrationTextBox = factory.createSmallLabeledTextBox(configId + "_" + "BumpGasConcentration", group, "BumpGasConcentration", unit, precision, -1, -1);
		bumpGasConcentrationTextBox.hide();
		
		// Copying and then notifying on every focus loss keeps the bump gas concentration equal to
		// the cal gas concentration.
		calGasConcentrationTextBox.addfocusLostListener(new FocusAdapter(){
			public void focusLost(FocusEvent event){
				bumpGasConcentrationTextBox.setValue(calGasConcentrationTextBox.getDoubleValue());
				bumpGasConcentrationTextBox.notifyListener();
			}
		});
		
		final LabelledSliderWidget BumpThresholdSlider = factory.createLabelledSlider(configId + "_" + "BumpThreshold", group, "BumpThreshold", "%",
				bumpThresholdMax, bumpThresholdMin, bumpThresholdMin);
		final LabeledNumberTextBoxWidget bumpResponseTimeTextBox = factory.createSmallLabeledTextBox(configId + "_" + "BumpResponseTime", group, "BumpResponseTime", "seconds", 0, -1, -1);
		// Only the bump listener fills this box, from the slider position, so it stays read only.
		bumpResponseTimeTextBox.setEnable(false);
		final LabeledNumberTextBoxWidget bumpIntervalTextBox = factory.createSmallLabeledTextBox(configId + "_" + "BumpInterval", group, "BumpInterval", "days", 0, 0, 365);
		
		
		
		
		
		// The listener receives the full configId and splits it itself to choose its response time
		// table.
		BumpThresholdSlider.addListener(bumpResponseTimeTextBox,bumpIntervalTextBox,BumpThresholdSlider, configId);
		

		// The group is laid out before the parent so that the new controls have sizes when the
		// parent arranges them.
		group.layout();
		parent.layout();
	}
}
