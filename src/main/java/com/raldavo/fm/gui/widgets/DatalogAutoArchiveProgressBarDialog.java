/*
 * Shows a small shell while a LongExecutionProcess runs on a background thread, and returns the
 * process results once the shell is gone. open builds the contents, starts ProcessThread and
 * queues a loop on the UI thread through updateProgressBar. That loop polls the process for its
 * maximum, current count and status text, and pumps events itself between polls. It stops when
 * getResults, isWrong or the cancel flag turns true, then joins the worker and closes the shell,
 * which ends the event loop in open. Cancel only sets the flag and passes it to the process; OK
 * only minimizes the window.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * DatalogAutoArchiveProgressBarDialog is used by automatic archiving.
 * 
 */
public class DatalogAutoArchiveProgressBarDialog {
	/**
	 * Runs the process off the UI thread so the display can keep painting and handling clicks; the
	 * return value is stored in results.
	 */
	class ProcessThread extends Thread {
		public void run() {
			results = longExecutionProcess.process();
		}
	}

	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	private LongExecutionProcess longExecutionProcess;

	private ProcessThread processThread;

	private ProgressBar progressBar;
	
	/**
	 * Set on the UI thread by the Cancel button and read by the polling loop; open resets it
	 * before each run.
	 */
	private boolean isCanceled;
	
	private Label progressL;
	
	private Object results;
	
	private Shell shell;

	private String title;

	private boolean addCancelButton = false;

	private Composite progressComp;
	Logger log = Logger.getLogger("DatalogAutoArchiveProgressBarDialog");
	
	public DatalogAutoArchiveProgressBarDialog(Shell parent, String title,
			LongExecutionProcess longExecutionProcess,
			boolean addCancelButton) {
		this.longExecutionProcess = longExecutionProcess;
		this.title = title;
		this.addCancelButton = addCancelButton;
		// The shell gets a title bar with a minimize box and no close style, so in this code it is
		// closed only by updateProgressBar.
		shell = new Shell(parent, SWT.MIN | SWT.TITLE);
	}

	private void createContents() {
			// ageSetting is used only to fill the placeholder in the label message.
			int ageSetting = Util.getDatalogIntegerProperty(
					"datalogAutoArchiveAge", 
					7,
					5000);
		shell.setLayout(new GridLayout());
		shell.setText(title);
		
		// Label
		Label label = new Label(shell, SWT.NONE);
		label.setText(dialogMsgResource.getMessage("AutomaticDatalogArchiving", new String[]{""+ageSetting}));
		GridData labelData = new GridData();
		labelData.horizontalAlignment = GridData.CENTER;
		labelData.grabExcessHorizontalSpace = true;
		label.setLayoutData(labelData);
			
		Composite buttonComp = new Composite(shell, SWT.NONE);
		GridData buttonCompData = new GridData();
		buttonCompData.horizontalAlignment = GridData.END;
		buttonCompData.grabExcessHorizontalSpace = true;
		buttonComp.setLayoutData(buttonCompData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		buttonComp.setLayout(layout);
		Button okButton = new Button(buttonComp, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("OK"));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {						
						shell.setMinimized(true);			
					}
				});
			}
		});
		Button cancelButton = new Button(buttonComp, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		// The Cancel button is always created but is disabled and hidden when addCancelButton is
		// false; GridLayout still reserves its cell in the two-column row.
		cancelButton.setEnabled(addCancelButton);
		cancelButton.setVisible(addCancelButton);
		cancelButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						isCanceled = true;
						longExecutionProcess.setCancel(isCanceled);
					}
				});
			}
		});
		
		progressComp = new Composite(shell, SWT.NONE);
		progressComp.setLayout(new GridLayout());
		GridData progressCompData = new GridData();
		progressCompData.horizontalAlignment = GridData.FILL;
		progressCompData.grabExcessHorizontalSpace = true;
		progressComp.setLayoutData(progressCompData);
		
		progressBar = new ProgressBar(progressComp, SWT.SMOOTH);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.widthHint = 400;
		progressBar.setLayoutData(gridData);
		progressL = new Label(progressComp, SWT.NONE);
		GridData progressLGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		progressLGridData.widthHint = 400;
		progressL.setLayoutData(progressLGridData);
		
		// The shell is sized to its preferred size here, and open lays it out and packs it again
		// after it is shown.
		shell.layout();
		shell.pack();
	}
	
	public Object open() {
		createContents();
		shell.open();
		shell.layout();	
		shell.pack();
		// The flag is cleared before the thread starts so that a cancel from an earlier run cannot
		// stop the new polling loop at once.
		isCanceled = false;
		processThread = new ProcessThread();
		processThread.start();
		// This only queues the runnable; it first runs when the loop below dispatches events.
		updateProgressBar();

		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The value comes from the process's getResults, read after the shell has been disposed.
		return longExecutionProcess.getResults();
	}
	
	private void updateProgressBar() {
		Display display = shell.getDisplay();
		if (display.isDisposed())
			return;
		// The runnable blocks the UI thread in its own loop, so it calls readAndDispatch on each
		// pass to keep Cancel and OK working, and polls about every 5 ms.
		display.asyncExec(new Runnable() {
			public void run() {		
				// progress is refreshed until the process finishes, fails or is canceled; then the shell is closed
				while (!longExecutionProcess.getResults()
						&& !longExecutionProcess.isWrong() && !isCanceled ) {
					shell.getDisplay().readAndDispatch();
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						log.error("Error: ", e);
					}
					// If the shell was torn down while events were being dispatched, the loop
					// stops without touching the widgets.
					if (progressBar.isDisposed()){
						return;
					}
					// The maximum is set before the selection on each pass, so with a maximum of
					// 100 and a current number of 40 the bar shows 40 percent.
					progressBar.setMaximum(longExecutionProcess.getMaxNumber());
					progressL.setText(longExecutionProcess.getDisplay());
					progressBar.setSelection(longExecutionProcess.getCurrentNumber());
				}
				try {
					// Waits for the worker to return; after a cancel this blocks the UI thread
					// until the process notices the flag.
					processThread.join();
				} catch (InterruptedException e) {
					log.error("Error: ", e);
				}
				// Closing disposes the shell, which ends the event loop in open.
				shell.close();
			}
		});
	}
	
	public boolean isCanceled(){
		return this.isCanceled;
	}
}
