package com.raldavo.fm.gui.listener;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;

/**
 * Same check as IXO2AlarmSetpointListener, triggered by a change of alarm type.
 */
public class IXO2AlarmTypeDropDownListener implements SelectionListener{
	private FMGUIFactory factory;
	public IXO2AlarmTypeDropDownListener(FMGUIFactory factory){
		this.factory = factory;
	}
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	public void widgetSelected(SelectionEvent event) {
		// Selection events that carry data are skipped, so they never trigger validation.
		if (event.data != null) {
			return;
		}
		
		Combo AlarmTypeDropDown = (Combo) event.getSource();
		
		String id = (String) AlarmTypeDropDown.getData();
		// Same "a_b_rest" id scheme. A rest of "NormalAlarm1Type" pairs with set point 1, and
		// anything else pairs with set point 2.
		String[] split = id.split("_", 3);
		
		LabeledDropDownWidget AlarmTypeDD = (LabeledDropDownWidget) factory.getControl(id);
		LabeledNumberTextBoxWidget SetPointTextBox;
		
		//getting set point values
		if ( split[2].equals("NormalAlarm1Type") ) {											
			 SetPointTextBox = (LabeledNumberTextBoxWidget) factory.getControl(split[0] + "_" + split[1] + "_" + "NormalAlarm1SetPoint"); //To get NVP for Set Point of Alarm1 
		} else{
			 SetPointTextBox = (LabeledNumberTextBoxWidget) factory.getControl(split[0] + "_" + split[1] + "_" + "NormalAlarm2SetPoint"); //To get NVP for Set Point of Alarm2			
		}
		
			double SetPoint = SetPointTextBox.getDoubleValue();
			int selectionIndex = AlarmTypeDD.getSelectionIndex();
			try {
				validate(SetPoint, selectionIndex);
			} catch (FMApplicationException e) {
				ApplicationExceptionHandler.handle(AlarmTypeDropDown.getShell(), e);
			}

	}
	
	/**
	 * Must stay identical to IXO2AlarmSetpointListener.validate, or the two triggers will
	 * disagree.
	 */
	protected void validate(double SetPoint, int selectionIndex) throws FMApplicationException{
		if ( selectionIndex == 1 && (SetPoint < 20.8) ){	//if Alarm is Low Alarm type and SetPoing is in the shadow range
			double resetValue = 20.9;
			throw new FMApplicationException(Double.toString(resetValue), "InvalidO2Setpoints");
		} else if ( selectionIndex == 2 && (SetPoint > 20.9) ){ //if Alarm is High Alarm type and SetPoint is in the shadow range
	        double resetValue = 20.9;
			throw new FMApplicationException(Double.toString(resetValue), "InvalidO2Setpoints");
		}
		
	}
}
