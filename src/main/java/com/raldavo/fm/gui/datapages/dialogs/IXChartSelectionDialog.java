/*
 * Builds a selection dialog for an instrument with six gas channels, offering a reading, TWA and
 * STEL check box for each and opening a chart of the ticked columns. Each check box carries its
 * column name as widget data and sits beside a label named from the channel's gas type in row 0;
 * the button and label arrays share indexes. The Open Chart button copies every row of each ticked
 * column, keys it by label text and passes it with the LogTime values to ChartDialog. The shell,
 * model and resource fields come from ChartSelectionDialog.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXChartSelectionDialog extends ChartSelectionDialog {
	
	/**
	 * Eighteen slots, three per channel in the order reading, TWA, STEL, so channel c (counting
	 * from 0) uses indexes 3c to 3c + 2.
	 */
	protected  Button[] graphColumnButtons;	
	protected Label[] graphColumnLabels;
	
	public IXChartSelectionDialog(Shell parent, DatabaseTableModel model,
			String deviceType, String SN) {
		super(parent, model, deviceType, SN);
	}
	
	@Override
	protected void createContents(){
		
		graphColumnButtons = new Button[18];
		graphColumnLabels = new Label[18];
		
		selectShell = new Shell(parent, SWT.DIALOG_TRIM);
		selectShell.setText(dialogMsgResource.getMessage("ChartSelection"));
		selectShell.setLayout(new GridLayout());
		
		// Two columns: each check box takes the first cell and its label the second. None and All
		// share one row, and the title and Open Chart span both columns.
		Composite composite = new Composite(selectShell, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		GridData compData = new GridData();
		compData.grabExcessHorizontalSpace = true;
		compData.horizontalAlignment = GridData.CENTER;
		composite.setLayoutData(compData);
		composite.setLayout(gridLayout);
		Label title = new Label(composite, SWT.NONE);
		title.setText(dialogMsgResource.getMessage("ItemsToGraph"));
		title.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		GridData data = new GridData();
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.CENTER;
		title.setLayoutData(data);
		Button noneButton = new Button(composite, SWT.NONE);
		noneButton.setText(dialogMsgResource.getMessage("None"));
		noneButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Clears every check box, and All below does the reverse; both walk all eighteen
				// slots, which the channel loop fills.
				for (Button columnButton: graphColumnButtons) {
					columnButton.setSelection(false);
				}
			}
			
		});
		Button allButton = new Button(composite, SWT.NONE);
		allButton.setText(dialogMsgResource.getMessage("All"));
		allButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for (Button columnButton: graphColumnButtons) {
					columnButton.setSelection(true);
				}
			}
			
		});
		
		DatabaseContentProvider contentProvider = model.getContentProvider();
		for(int i = 0; i < 6; ++i){
			// The gas type comes from row 0 only. Check boxes are made for all six channels even
			// when the type is empty, in which case the label starts with a space, as in "
			// reading".
			String gasType = contentProvider.getContentAt("Channel" + (i + 1) + "GasType", 0);
			//gas reading
			graphColumnButtons[i * 3] = new Button(composite, SWT.CHECK);
			graphColumnButtons[i * 3].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			graphColumnButtons[i * 3].setData("Channel" + (i + 1) + "GasReading");
			graphColumnLabels[i * 3] = new Label(composite, SWT.NONE);
			graphColumnLabels[i * 3].setText(gasType + " reading");
			
			//twa reading
			graphColumnButtons[i * 3 + 1] = new Button(composite, SWT.CHECK);
			graphColumnButtons[i * 3 + 1].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			graphColumnButtons[i * 3 + 1].setData("Channel" + (i + 1) + "TWAReading");
			graphColumnLabels[i * 3 + 1] = new Label(composite, SWT.NONE);
			graphColumnLabels[i * 3 + 1].setText(gasType + " TWA");
			
			//stel reading
			graphColumnButtons[i * 3 + 2] = new Button(composite, SWT.CHECK);
			graphColumnButtons[i * 3 + 2].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			graphColumnButtons[i * 3 + 2].setData("Channel" + (i + 1) + "STELReading");
			graphColumnLabels[i * 3 + 2] = new Label(composite, SWT.NONE);
			graphColumnLabels[i * 3 + 2].setText(gasType + " STEL");
		}
		
		Button button = new Button(composite, SWT.NONE);
		button.setText(dialogMsgResource.getMessage("Open Chart"));
		GridData data2 = new GridData();
		data2.horizontalSpan = 2;
		data2.horizontalAlignment = GridData.CENTER;
		button.setLayoutData(data2);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {

				// Copies every row with no row cap; times and each value array have the same
				// length, so index i pairs across them.
				String[] times = new String[contentProvider.getRowCount()];
				for(int i = 0; i< contentProvider.getRowCount(); i++){
					times[i] = contentProvider.getContentAt("LogTime", i);
				}
				
				Map<String, String[]> map = new HashMap<>();				
				boolean somethingSelected = false;
				
				for(int idx = 0; idx < graphColumnButtons.length; idx++){
					if(graphColumnButtons[idx].getSelection()){
						String columnName = (String)graphColumnButtons[idx].getData();
						String[] value = new String[contentProvider.getRowCount()];
						for(int i = 0; i< value.length; i++){
							value[i] = contentProvider.getContentAt(columnName, i);
						}
						// Series are keyed by label text; an equal label on another channel
						// gets the column name appended so both columns are kept.
						String key = graphColumnLabels[idx].getText();
						if(map.containsKey(key)){
							key = key + " (" + columnName + ")";
						}
						map.put(key, value);
						somethingSelected = true;
					}
				}
				// When nothing is ticked, warns and keeps the dialog open instead of charting
				// nothing.
				if(!somethingSelected){
					MessageBox mb = new MessageBox(selectShell, SWT.ICON_WARNING | SWT.OK);
					mb.setMessage("Please select at least one reading to graph");
					mb.open();
					return;
				}else{
					// Series names are the label texts, such as "CO TWA", each holding one reading
					// per entry of times.
					new ChartDialog(selectShell,
							times, map, deviceType, SN).open();
				}

			}
		});

	}
}
