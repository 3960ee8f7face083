/*
 * Shows a modal dialog with one check box per sensor reading column and charts the checked
 * columns. `open()` builds the widgets, centres the dialog over the parent and blocks in its own
 * event loop until the dialog is disposed. When Open Chart is pressed, the handler picks the rows
 * whose LogType equals the localised "Readings" text. It then collects their LogTime values and
 * the values of every checked column into parallel arrays and hands them to `ChartDialog`.
 * `graphColumns` and `graphColumnButtons` are paired by index, so entry i of one always belongs to
 * entry i of the other.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ChartSelectionDialog 
{
	public static final int startX=20;
	public static final int startY=100;
	public static final int width=200;
	protected static final ResourceLocator dialogMsgResource=MessageResourceFactory.getDialogMessageResource();	
	protected static final ResourceLocator databaseMsgResource=MessageResourceFactory.getDatabaseMessageResource();
	
	protected Shell parent;
	protected Shell selectShell;
	protected DatabaseTableModel model;
	protected String deviceType,SN;

	/**
	 * Database column names offered for charting; `createContents` creates one check box per entry
	 * in this order, and both listeners rely on that order.
	 */
	protected String[] graphColumns={"H2S_Reading","H2S_TWA","H2S_STEL","CO_Reading","CO_TWA","CO_STEL","LEL_Reading","O2_Reading"};
	protected Button[] graphColumnButtons;
	
	public ChartSelectionDialog(Shell parent,DatabaseTableModel model,String deviceType,String SN) 
	{
		this.parent=parent;
		this.model=model;
		this.deviceType=deviceType;
		this.SN=SN;
	}

	/**
	 * Blocks the caller until the dialog is closed. The shell is packed before its bounds are read
	 * so the centring uses the laid-out size; e.g. a parent of 800x600 at (100,50) and a dialog of
	 * 200x300 give x=(800-200)/2+100=400 and y=(600-300)/2+50=200.
	 */
	public void open() 
	{
		createContents();
		selectShell.layout();
		selectShell.pack();
        
        Rectangle parentSize = parent.getBounds();
        Rectangle mySize= selectShell.getBounds();
        int locationX, locationY;
        locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
        locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
        selectShell.setLocation(new Point(locationX,locationY));
	
		selectShell.open();
		// Keeps pumping UI events, including those of any chart dialog opened from here, until the
		// shell is disposed; sleeping when no event is pending avoids a busy loop.
		while (!selectShell.isDisposed()) 
		{
			Display display=selectShell.getDisplay();
			if (!display.readAndDispatch()) 
				display.sleep();
		}
	}

	protected void createContents()
	{
		// Allocated before any widget exists so both listeners below can walk it; each call
		// replaces the previous array.
		graphColumnButtons=new Button[graphColumns.length];
		
		selectShell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectShell.setText(dialogMsgResource.getMessage("ChartSelection"));
		selectShell.setLayout(new GridLayout());
		
		//composite to add all the readings and buttons
		Composite composite=new Composite(selectShell,SWT.NONE);
		GridLayout gridLayout=new GridLayout();
		// Two grid columns: every row is a check box followed by its label, while the title and
		// the Open Chart button span both columns.
		gridLayout.numColumns=2;
		GridData compData=new GridData();
		compData.grabExcessHorizontalSpace=true;
		compData.horizontalAlignment=GridData.CENTER;
		composite.setLayoutData(compData);
		composite.setLayout(gridLayout);
		
		//add label with text Items to graph
		Label title=new Label(composite,SWT.NONE);
		title.setText(dialogMsgResource.getMessage("ItemsToGraph"));
		title.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		GridData data=new GridData();
		data.horizontalSpan=2;
		data.horizontalAlignment=GridData.CENTER;
		title.setLayoutData(data);
		
		//button to "select all/none"
		Button allButton=new Button(composite,SWT.CHECK);
		GridData allButtonGD=new GridData(SWT.CENTER,SWT.CENTER, false, false);
		allButton.setLayoutData(allButtonGD);
		Label allLabel=new Label(composite,SWT.NONE);
		allLabel.setText("Select All/None");
		
		allButton.addSelectionListener(new SelectionAdapter(){

			// Copies the select-all box's state to every reading box; ticking the reading boxes
			// one by one does not update the select-all box.
			public void widgetSelected(SelectionEvent arg0) {
			
				Button source=(Button)arg0.getSource();
				for (Button columnButton:graphColumnButtons)
					columnButton.setSelection(source.getSelection());
			}
		});
		
		//add buttons and labels for each reading
		String tableName=model.getContentProvider().getTableName();	
		int idx=0; 
		for (String column: graphColumns)
		{
			graphColumnButtons[idx]=new Button(composite,SWT.CHECK);
			GridData graphButtonGD=new GridData(SWT.CENTER,SWT.CENTER, false, false);
			graphColumnButtons[idx].setLayoutData(graphButtonGD);
			Label label=new Label(composite,SWT.NONE);
			// The label uses the same translation that `putValues` uses for map keys, so a chart
			// series carries the same name as its check box.
			label.setText(DBTableMgr.translateColumnName(tableName,column));
			idx++;
		}
		
		//button to open chart
		Button button=new Button(composite,SWT.NONE);
		button.setText(dialogMsgResource.getMessage("Open Chart"));
		GridData data2=new GridData();
		data2.horizontalSpan=2;
		data2.horizontalAlignment=GridData.CENTER;
		button.setLayoutData(data2);
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0) 
			{
				// Each click re-reads the content provider, so the chart reflects the table's
				// current contents.
				DatabaseContentProvider contentProvider=model.getContentProvider();
				ArrayList<Integer> rowNumbers=getValidRowNumbers(contentProvider);
				
				// `times` is index-aligned with `rowNumbers` and with every value array that
				// `putValues` stores.
				ArrayList<String>times=new ArrayList<String>();
				for (Integer rowNumber:rowNumbers)
					times.add(contentProvider.getContentAt("LogTime",rowNumber));
				
				//store the values of each selected reading in a map keyed by its translated column name
				Map<String,String[]> map=new HashMap<String,String[]>();	
				boolean somethingSelected=false;
				for (int idx=0;idx<graphColumns.length;idx++)			
					if (graphColumnButtons[idx].getSelection()) 
					{
						putValues(map,contentProvider,rowNumbers,graphColumns[idx]);
						somethingSelected=true;
					}
				
				// Warns and stops without opening a chart if no reading is checked.
				if (!somethingSelected) 
				{
					MessageBox mb=new MessageBox(selectShell,SWT.ICON_WARNING | SWT.OK);
					mb.setMessage("Please select at least one reading to graph");
					mb.open();
					return;
				}
				new ChartDialog(selectShell,times.toArray(new String[0]),map,deviceType,SN).open();
			}
		});
	}

	/**
	 * Scans at most the first 50000 rows, not the first 50000 matching rows: with 60000 rows, rows
	 * 50000 to 59999 are never examined. Only rows whose LogType equals the localised "Readings"
	 * message are returned, in ascending row order.
	 */
	protected ArrayList<Integer> getValidRowNumbers(DatabaseContentProvider contentProvider) 
	{
		ArrayList<Integer> rowNumbers=new ArrayList<Integer>();
		int rowCount=contentProvider.getRowCount();
		rowCount=(rowCount>50000)?50000:rowCount;
		for (int i=0;i<rowCount;i++)
			if (databaseMsgResource.getMessage("Readings").equals(contentProvider.getContentAt("LogType",i)))
				rowNumbers.add(i);
		return rowNumbers;
	}

	protected void putValues(Map<String,String[]> map,DatabaseContentProvider contentProvider,ArrayList<Integer> rowNumbers,String colName)
	{
		ArrayList<String> readings=new ArrayList<String>();
		for (Integer rowNum:rowNumbers)
			readings.add(contentProvider.getContentAt(colName,rowNum));
		// Keys by translated name, so two columns that translate to the same text would overwrite
		// each other's values in the map.
		map.put(DBTableMgr.translateColumnName(contentProvider.getTableName(),colName),readings.toArray(new String[0]));
	}
}
