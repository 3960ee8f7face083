/*
 * Builds the real-time readings group for one gas tab. It adds an O2-only checkbox, then three
 * small updatable number boxes for calibration gas concentration, calibration interval and
 * calibration reminder, each registered with the factory under the gas id, an underscore, and the
 * setting name. The concentration range depends on the gas id. The interval box asks the user to
 * confirm unusual values when it loses focus, and one IXCalReminderListener watches both the
 * interval box and the reminder box.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;

public class BWClipRealTimeReadingsWidget {

	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	Logger log= Logger.getLogger("BWClipRealTimeReadingsWidget");
	public BWClipRealTimeReadingsWidget(final FMGUIFactory factory, final Composite parent, String configId,String unit, int precision) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("Configuration for devices with Real-Time Readings");
		GridLayout gridLayout=new GridLayout();
		gridLayout.numColumns=1;
		group.setLayout(gridLayout);
		GridData gridData=new GridData();
		gridData.grabExcessHorizontalSpace=true;
		gridData.horizontalAlignment=GridData.FILL;
		gridData.verticalAlignment=GridData.BEGINNING;		
		group.setLayoutData(gridData);
		
		// For example "CO" gives 25.0 to 500.0, while an id other than the four listed keeps -1
		// for both limits, which are then passed to the concentration box.
		double calGasMin = -1, calGasMax = -1;
		String gasName = configId;
		
		if (gasName.equals("CO")) {
			calGasMin = 25.0;
			calGasMax = 500.0;
		}
		if (gasName.equals("H2S")) {
			calGasMin = 5.0;
			calGasMax = 50.0;
		}
		if (gasName.equals("O2")) {
			calGasMin = 5.0;
			calGasMax = 19.0;
		}
		if (gasName.equals("SO2")) {
			calGasMin = 5.0;
			calGasMax = 70.0;
		}
		Composite realTimeComp=new Composite(group, SWT.NONE);
		GridLayout realTimeLayout=new GridLayout();
		realTimeLayout.numColumns=2;
		realTimeComp.setLayout(realTimeLayout);
		GridData realTimeLayoutData= new GridData();
		realTimeLayoutData.widthHint=305;
		realTimeComp.setLayoutData(realTimeLayoutData);
		
		if (configId.equals("O2"))
			factory.createUpdatableCheckBox(configId + "_" + "O2208base", realTimeComp,"O2208base");
		
		/* Cal Gas Concentration and Interval */
		Composite calComposite = new Composite(group, SWT.NONE);
		GridLayout calLayout = new GridLayout();
		calLayout.numColumns = 3;
		calComposite.setLayout(calLayout);
		calComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		
		factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalGasConcentration", calComposite,
				"CalGasConcentration", unit, precision, calGasMin, calGasMax);

		final LabeledNumberTextBoxWidget  calIntervalTextBox =factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalInterval", calComposite,
				"CalInterval", "days", 0, 0.0, 365.0);
		calIntervalTextBox.addfocusLostListener(new FocusListener() {
			// Starts at 180 and is overwritten with the box's value on each focus gain, so
			// answering No restores the value from before that edit.
			double origianlValue=180;
	
			public void focusLost(FocusEvent arg0) {
				if(calIntervalTextBox.isConfirmed()==false)
				{	
					try{
						double value= calIntervalTextBox.getDoubleValue();			
						// For example 0 or 200 prompts, while 100 and 180 do not; values above 365
						// are also skipped here.
						if(value==0 || (value>180&&value<=365))
						{	
							// Deferred with asyncExec so the modal box opens after the focus-lost
							// handling has returned.
							Display.getCurrent().asyncExec(new Runnable() {
										public void run() {
											MessageBox box=new MessageBox(parent.getShell(),SWT.YES|SWT.NO);					
											box.setMessage(dialogMsgResource.getMessage("CalIntervalWarning"));
											int val=box.open();
											if(val==SWT.NO)	
											{	
												// No restores the earlier value and puts focus back;
												// Yes marks the box confirmed, and the check above
												// skips confirmed boxes.
												calIntervalTextBox.setValue(origianlValue);
												calIntervalTextBox.setFocus();
											}
											else
												calIntervalTextBox.setConfirmed(true);
										}
										});
							
						
						}
						
					}catch(Exception e){
						log.error("Error: ",e);
					}
				}
			}
			public void focusGained(FocusEvent arg0) {
				
				origianlValue=calIntervalTextBox.getDoubleValue();
				
			}
		});
		
		LabeledNumberTextBoxWidget calReminderTextBox= factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalReminder", calComposite,
				"CalReminder", "days", 0, 0.0, 365.0);	
		
		
		// A single listener instance is shared by both boxes, so it is given both of them.
		IXCalReminderListener listner = new IXCalReminderListener(calReminderTextBox, calIntervalTextBox);
		calIntervalTextBox.addfocusLostListener(listner);
		calReminderTextBox.addfocusLostListener(listner);
		
		group.layout();
		parent.layout();
	}

}
