/*
 * Shows a modal dialog with one progress row for each group of LongExecutionProcess, runs the
 * groups in parallel, and returns how many succeeded plus the indexes of those that failed. open()
 * builds the rows, centres the shell over its parent and starts every ProgressBarWidget. It then
 * posts a UI-thread runnable that polls all rows about every 5 ms until they are done or canceled,
 * tallies the results and closes the shell. The isCanceled flag is shared by the cancel button,
 * the polling loop and every row, and cancelProgress is also called when the window is closed
 * early.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressBarDialog {
	Logger log=Logger.getLogger("ProgressBarDialog");
	private static ResourceLocator dialogMsgResource=MessageResourceFactory.getDialogMessageResource();
	/**
	 * Each entry is one group of processes run in order by a single ProgressBarWidget; its list
	 * index is the index reported in failIndexes.
	 */
	private List<LongExecutionProcess[]> longExecutionProcesses;
	private ProgressBarWidget[] progressBarWidget;
	private boolean isCanceled;
	private Shell shell;
	private String title;
	private int numberOfSuccess;
	/**
	 * Reset when the polling runnable starts; until then open() returns 0 and null for these two
	 * values.
	 */
	private ArrayList<Integer> failIndexes;
	private boolean addCancelButton; 
	private Shell parent;
	private Display display;
	

	/**
	 * Wraps the single array in a one-element list, so the dialog shows exactly one progress row.
	 */
	public ProgressBarDialog(Shell parent,String title,LongExecutionProcess[] longExecutionProcess,boolean addCancelButton) {
		ArrayList<LongExecutionProcess[]> arrayList=new ArrayList<LongExecutionProcess[]>();
		arrayList.add(longExecutionProcess);
		this.longExecutionProcesses=arrayList;
		this.title=title;
		this.addCancelButton=addCancelButton;		
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell=new Shell(parent,SWT.NO_FOCUS|SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
		this.parent=parent;
	}
	
	public ProgressBarDialog(Shell parent,String title,List<LongExecutionProcess[]> longExecutionProcess,boolean addCancelButton) {
		this.longExecutionProcesses=longExecutionProcess;
		this.title=title;
		this.addCancelButton=addCancelButton;		
		shell=new Shell(parent,SWT.NO_FOCUS|SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
		this.parent=parent;

	}
	/**
	 * Create contents of the window.
	 */
	private void createContents() {
		
		shell.setLayout(new GridLayout());
		shell.setSize(600, 600);
		shell.setText(title);
		
		final ScrolledComposite scrolledComposite=new ScrolledComposite(shell, SWT.V_SCROLL);
		final ScrollBar verticalBar=scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(10);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		final Composite composite = new Composite(scrolledComposite, SWT.NULL);
		scrolledComposite.setContent(composite);
		composite.setLayout(new GridLayout());
		// This first size is taken before any rows exist; each ProgressBarWidget resizes the
		// composite again after adding its controls.
		composite.setSize(composite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		display=shell.getDisplay();
		// Row i is built from list entry i, so array and list indexes match.
		progressBarWidget=new ProgressBarWidget[longExecutionProcesses.size()];
		
		for (int i=0;i<longExecutionProcesses.size();i++){
			progressBarWidget[i]=new ProgressBarWidget(composite, longExecutionProcesses.get(i));
		}

		composite.layout();
		// The button is always created, but it is hidden and disabled when addCancelButton is
		// false.
		final Button cancelButton=new Button(shell, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.CENTER,SWT.BEGINNING,false,false));
		cancelButton.setEnabled(addCancelButton);
		cancelButton.setVisible(addCancelButton);


		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				cancelProgress();					
			}
		});
	}
	
	/**
	 * Blocks in its own event loop until the shell is disposed, then returns {numberOfSuccess,
	 * failIndexes}.
	 */
	public Object[] open() {
		createContents();
		shell.open();
		shell.layout();
		// With fewer than 8 rows the shell shrinks to its preferred size; otherwise it keeps
		// 600x600 and the rows scroll.
		if (longExecutionProcesses.size()<8){
			shell.pack();
		}
		Rectangle parentSize=parent.getBounds();
		Rectangle mySize=shell.getBounds();
		
		// Centres the dialog, e.g. parent x=100, width=1000, dialog width=600 gives
		// (1000-600)/2+100 = 300.
		int locationX=(parentSize.width-mySize.width)/2+parentSize.x;
		int locationY=(parentSize.height-mySize.height)/2+parentSize.y;
		
		shell.setLocation(new Point(locationX,locationY));
		for (int i=0;i<progressBarWidget.length;i++){
			progressBarWidget[i].start();
		}
		// Called after the rows have started; the posted runnable first runs from the event loop
		// below.
		updateProgressBar();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Reached when the user closed the window before every row finished, so the rows still
		// running are told to cancel.
		if (!isDone()){
			cancelProgress();
		}
		return new Object[] {numberOfSuccess,failIndexes};
	}
	/**
	 * Logical AND over all rows, so it is true only when every row reports done.
	 */
	private boolean isDone(){
		boolean isDone=true;
		for (int i=0;i<progressBarWidget.length;i++){
			isDone=isDone&&progressBarWidget[i].isDone();
		}
		return isDone;
	}

	private void updateProgressBar(){
		Display display=shell.getDisplay();
		if (display.isDisposed()){
			return;
		}
		// Runs on the UI thread and pumps events itself with readAndDispatch, so bars repaint and
		// cancel clicks still set isCanceled while it loops.
		display.asyncExec(new Runnable(){
			public void run(){
				numberOfSuccess=0;
				failIndexes=new ArrayList<Integer>();
				while(!isDone()&&!isCanceled){
					shell.getDisplay().readAndDispatch();
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						log.error("Error: ", e);
					}
					// Closing the window disposes the shell; the runnable then stops without
					// tallying results.
					if (shell.isDisposed()){
						return;
					}
					for (int i=0;i<progressBarWidget.length;i++){
						progressBarWidget[i].updateProgressBar();
					}					
				}
				// Example: rows with results true, false, true give numberOfSuccess 2 and
				// failIndexes [1].
				for (int i=0;i<progressBarWidget.length;i++){
					Boolean successful=progressBarWidget[i].getResults();
					if (successful){
						numberOfSuccess++;
					} else {
						failIndexes.add(i);	
					}					
				}
				// Disposing the shell ends the event loop in open().
				shell.close();
			}
		});
	}
	public boolean isCanceled(){
		return isCanceled;
	}
	private void cancelProgress(){
		// syncExec sets the flag on the UI thread and waits until every row has received it.
		display.syncExec(new Runnable(){
			public void run(){
				isCanceled = true;
				for (int i=0;i<progressBarWidget.length;i++){
					progressBarWidget[i].setCanceled(isCanceled);
				}
			}
		});
	}
}
