package com.raldavo.fm.gui.listener;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Text;

/**
 * On focus loss, checks a set point against the alarm type chosen in its sibling dropdown.
 */
public class IXO2AlarmSetpointListener implements FocusListener{

	private FMGUIFactory factory;
	public IXO2AlarmSetpointListener(FMGUIFactory factory){
		this.factory = factory;
	}
	
	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent event) {
		Text SetPointTextText = (Text) event.getSource();
		// The data must be an id of the form "a_b_rest". A rest of "NormalAlarm1SetPoint" pairs
		// with alarm 1, and anything else pairs with alarm 2. Limit 3 keeps further underscores
		// inside the third part.
		String id = (String)SetPointTextText.getData();
		
		//getting ControlIDs
		String[] split = id.split("_", 3);
		
		//getting corresponding Widget to the SetPoint
		LabeledNumberTextBoxWidget SetPointTextBox = (LabeledNumberTextBoxWidget) factory.getControl(id);	//id is the ID of the SetPoint
		
		LabeledDropDownWidget AlarmTypeDropDown;
		//getting alarm types
		if ( split[2].equals("NormalAlarm1SetPoint") ) {												
			 AlarmTypeDropDown = (LabeledDropDownWidget) factory.getControl(split[0] + "_" + split[1] + "_" + "NormalAlarm1Type"); //To get NVP for Alarm1 Type
		} else{
			 AlarmTypeDropDown = (LabeledDropDownWidget) factory.getControl(split[0] + "_" + split[1] + "_" + "NormalAlarm2Type"); //To get NVP for Alarm2 Type			
		}
		
			double SetPoint = SetPointTextBox.getDoubleValue();
			int selectionIndex = AlarmTypeDropDown.getSelectionIndex();
			try {
				validate(SetPoint, selectionIndex);
			} catch (FMApplicationException e) {
				// The error is only shown. The text is not reset here, and 20.9 travels in the
				// exception.
				ApplicationExceptionHandler.handle(SetPointTextText.getShell(), e);
			}

		}
	
	/**
	 * Index 1 rejects values below 20.8, and index 2 rejects values above 20.9. For example, 20.5
	 * fails for index 1 and 21.0 fails for index 2. Values from 20.8 to 20.9 pass both.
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
