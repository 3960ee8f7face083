/*
 * Shows a modal dialog for one device serial that lists archived datalog days and unarchives the
 * records in a chosen date range. The constructor builds the shell. open() calls init() to add the
 * widgets, centres the shell over its parent and blocks in an event loop until the shell is
 * disposed. It then returns whether the unarchive succeeded. In init(), the nested year, month and
 * day map fills a sorted tree. Clicking day nodes fills the start and end pickers, and OK runs the
 * unarchive and refreshes the device's contents file.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.swtdesigner.SWTResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;


public class DatalogUnarchiveDialog extends BaseDialog {
	private String sn;
	private CDateTime startDate;
	private CDateTime endDate;
	/**
	 * Nested map of year to month to day to record count, going by how init() casts and reads it.
	 */
	private Map archivedLogs;
	private String deviceType;
	/**
	 * Set to true only after OK has unarchived and updated the contents file, so cancelling,
	 * closing the window or a failed OK all return false.
	 */
	private	boolean  successful;
	/**
	 * Counts day-node clicks; its parity decides which date picker the next click fills.
	 */
	private int numSelections = 0;
	
	public DatalogUnarchiveDialog(Shell parent,int style,String deviceType, String sn, Map archivedLogs) {
		super(parent,style);
		this.sn = sn;
		this.deviceType = deviceType;
		this.archivedLogs = archivedLogs;

		// The shell is created here, so init() depends on it existing before open() runs;
		// APPLICATION_MODAL blocks input to the application's other windows.
		selectSH = new Shell(getParent().getShell(), 
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("DatalogUnarchiveDialog.title"));
	}
	

    @Override
    public Object open() {
    	// display must be assigned before the event loop below uses it.
    	display = getParent().getDisplay();
        init();
        selectSH.layout();
        
        // Bounds are read after init() has packed the shell, so mySize is the dialog's preferred
        // size.
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = selectSH.getBounds();
 
        int locationX, locationY;
        // Centres on the parent; for example, a parent 800 wide at x=100 and a dialog 300 wide
        // gives (800-300)/2+100 = 350.
        locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
        locationY = (parentSize.height - mySize.height)/2 + parentSize.y;   
 
        selectSH.setLocation(new Point(locationX, locationY));
            
        selectSH.open();
        // Keeps open() from returning until OK, Cancel or the window frame disposes the shell.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return successful;
    }
    


	@Override
	protected void init() {
		
		Label label = new Label(selectSH,SWT.NONE);
		label.setText(dialogMsgResource.getMessage("RetrieveArchivedDatalogs"));
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		label.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));

		
		Label snLabel = new Label(selectSH,SWT.NONE);
		snLabel.setText(sn);
		snLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		snLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		
		Label seperator = new  Label(selectSH, SWT.SEPARATOR | SWT.HORIZONTAL); 
		seperator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		
		Group treeGroup = new Group(selectSH,SWT.NONE);
		treeGroup.setLayout(new GridLayout());

		treeGroup.setText(dialogMsgResource.getMessage("AvailableDatalogArchives"));
		
		
		final Tree tree = new Tree(treeGroup, SWT.V_SCROLL);

		GridData gridData = new GridData(200,300);
		gridData.horizontalAlignment = 64;
		tree.setLayoutData(gridData);
		// Copying into TreeMap sorts the years in ascending order; each nested level is copied the
		// same way, so months and days also appear in ascending order.
		Map<Integer, Map<Integer,Map<Integer,Integer>>> sortedMap = new TreeMap(archivedLogs);
		Iterator yearsIter = sortedMap.keySet().iterator();
		while(yearsIter.hasNext()) {
			Integer year = (Integer) yearsIter.next();
			TreeItem yearItem = new TreeItem(tree, SWT.NULL);
			yearItem.setText(String.valueOf(year));
			
			Map<Integer,Map<Integer,Integer>> monthAndDays = new TreeMap(sortedMap.get(year));
						
			 Iterator monthsIter =  monthAndDays.keySet().iterator();
			 while(monthsIter.hasNext()) {
				 Integer month = (Integer)monthsIter.next();
				 TreeItem monthItem = new TreeItem(yearItem,SWT.NULL);
				 // The month number itself is used as the message key for the month's display
				 // name.
				 monthItem.setText(dialogMsgResource.getMessage(String.valueOf(month)));
				 Map<Integer,Integer> daysAndNumberOfRecords = new TreeMap(monthAndDays.get(month));
				 Iterator days = daysAndNumberOfRecords.keySet().iterator();
				 while(days.hasNext()) {
					 Integer day = (Integer)days.next();
					 TreeItem dayItem = new TreeItem(monthItem,SWT.NULL);
					 // A day with 12 records shows its day number, then 12 and the localized
					 // Records word in brackets.
					 dayItem.setText(String.valueOf(day) + " (" + daysAndNumberOfRecords.get(day) + " " + dialogMsgResource.getMessage("Records") +")");
					 
					 // Only day nodes carry this data; the selection listener uses the "day" entry
					 // to tell them apart from year and month nodes.
					 dayItem.setData("day", day);
					 dayItem.setData("month", month);
					 dayItem.setData("year", year);

				 }
			 }

			// Expanded only after its month children exist, so each year opens showing its months.
			yearItem.setExpanded(true);
		}
		

		Label seperator2 = new  Label(selectSH, SWT.SEPARATOR | SWT.HORIZONTAL); 
		seperator2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		
		Composite dateRangeComposite = new Composite(selectSH,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		dateRangeComposite.setLayout(gridLayout);

		GridData dateRangeCompositeGD = new GridData();
		dateRangeCompositeGD.horizontalAlignment = GridData.FILL;
		dateRangeCompositeGD.grabExcessHorizontalSpace = true;
		dateRangeComposite.setLayoutData(dateRangeCompositeGD);

		Label rangeLabel = new Label(dateRangeComposite,SWT.NONE);
		rangeLabel.setText(dialogMsgResource.getMessage("RetrieveDatalogsWithinTheRange") + ":"); 
		
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		rangeLabel.setLayoutData(gridData2);
		


		Label fromDateLable = new Label(dateRangeComposite,SWT.NONE);
		fromDateLable.setText(dialogMsgResource.getMessage("StartDate"));
		fromDateLable.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));


		startDate = new CDateTime(dateRangeComposite, 4194305);
		
		startDate.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent me) {
				// Re-packs the picker so its width fits the newly set date text.
				startDate.pack(); 
			}
	  	});



		Label toDateLable = new Label(dateRangeComposite,SWT.NONE);
		toDateLable.setText(dialogMsgResource.getMessage("EndDate"));
		toDateLable.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		endDate = new CDateTime(dateRangeComposite, 4194305);
		
		endDate.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent me) {
				endDate.pack(); 
			}
	  	});




		// add an event listener for the tree 
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				TreeItem selection[] = tree.getSelection();
				// GTK's type-ahead search in the tree can leave no item selected
				if (selection.length == 0)
					return;

				// Clicks on year or month nodes are ignored and do not advance numSelections.
				if(selection[0].getData("day") !=null) {
					// getInstance() starts at the current moment, so only the date fields are
					// replaced and the time of day stays the current one.
					Calendar instance = Calendar.getInstance();
					instance.set(Calendar.YEAR, (Integer)selection[0].getData("year"));
					// Calendar.MONTH is zero-based while the tree stores 1-based months, so month
					// 3 becomes 2 (March).
					instance.set(Calendar.MONTH, ((Integer)selection[0].getData("month"))-1);
					instance.set(Calendar.DATE, (Integer)selection[0].getData("day"));
					Date  time = instance.getTime();
		    		// Trace: the first click sets both pickers to one day, the second (count 1)
		    		// sets the end, the third (count 2) sets the start, and so on alternately.
		    		if(numSelections==0) {
		    			startDate.setSelection(time);
		    			endDate.setSelection(time);
		    		}
		    		else if(numSelections % 2 ==0) {
		    			startDate.setSelection(time);
					}
		    		else {
		    			endDate.setSelection(time);
		    		}
		    		
		    		numSelections ++;
				}
			}
		});
		
		
		Composite buttonsComp = new Composite(selectSH,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		buttonsComp.setLayout(layout);
		buttonsComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button okButton = new Button(buttonsComp, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("Ok"));	
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				
				// showWhile runs the task on the UI thread with a busy cursor, so the dialog does
				// not respond until the unarchive returns.
				BusyIndicator.showWhile( selectSH.getDisplay(), new Runnable () {
					@Override
					public void run()   {
						try {
								
								Database impl = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(deviceType, sn);
								DatalogDao dao = new DatalogDao(impl);
								dao.unarchiveForDeviceTypeAndSNAndDateRange(deviceType,sn,startDate.getSelection(),endDate.getSelection());
								// Runs after the unarchive so the contents file reflects the
								// restored records.
								DeviceDatalogDatabaseImpl.updateContentsFile(impl,deviceType,sn);
								// Set before closing so open() returns true once the loop ends.
								successful = true;

								selectSH.close();
							}
							catch(FMApplicationException e) {
								// On failure the error is reported and the shell stays open with
								// successful unchanged, so the user can adjust the range and
								// retry.
								ApplicationExceptionHandler.handle(selectSH, e);
							}
						}
				});
			}
		});	
		Button cancelButton = new Button(buttonsComp, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Closing disposes the shell and ends open()'s loop with successful still false.
				selectSH.close();	
			}
		});
		
		
		// Packing sizes the shell to its contents; open() reads this size when it centres the
		// dialog.
		selectSH.pack(); 

	}
}
