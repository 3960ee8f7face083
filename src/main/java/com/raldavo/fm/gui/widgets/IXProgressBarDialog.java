/*
 * Runs a modal dialog with one ProgressBarWidget per group of long-running processes, and returns
 * how many groups succeeded and which ones failed. open() builds the widgets and starts each one.
 * It then launches a background polling thread and runs the SWT event loop until the shell is
 * disposed. The polling thread refreshes the bars on the UI thread through syncExec until all are
 * done or the dialog is canceled. It then tallies the results and either closes the shell or turns
 * the Cancel button into OK. Closing the shell early cancels every widget, and the isCanceled and
 * resultsReady flags link the two threads.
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows progress and the running status of a long-running command.
 *
 */
public class IXProgressBarDialog {
	
	Logger log = Logger.getLogger("IXProgressBarDialog");
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	private List<LongExecutionProcess[]> longExecutionProcesses;
	private ProgressBarWidget[] progressBarWidget;
	private boolean isCanceled;
	private Shell shell;
	private String title;
	private int numberOfSuccess;
	private ArrayList<Integer> failIndexes;
	private boolean addCancelButton;
	private Shell parent;
	private Button cancelButton;
	private Thread pollingThread;
	private volatile boolean resultsReady;

	/**
	 * Wraps the single array as a one-element list, so the whole array is shown by one progress
	 * bar widget.
	 */
	public IXProgressBarDialog(Shell parent, String title, LongExecutionProcess[] longExecutionProcess, boolean addCancelButton) {
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		arrayList.add(longExecutionProcess);
		this.longExecutionProcesses = arrayList;
		this.title = title;
		this.addCancelButton = addCancelButton;
		// The modal shell exists from construction, but its contents are only built when open() is
		// called.
		this.shell = new Shell(parent, SWT.NO_FOCUS | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.parent = parent;
	}

	/**
	 * Each list entry becomes its own progress bar widget, and its list index is what failIndexes
	 * reports.
	 */
	public IXProgressBarDialog(Shell parent, String title, List<LongExecutionProcess[]> longExecutionProcess, boolean addCancelButton) {
		this.longExecutionProcesses = longExecutionProcess;
		this.title = title;
		this.addCancelButton = addCancelButton;
		this.shell = new Shell(parent, SWT.NO_FOCUS | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.parent = parent;
	}

	private void createContents() {
		shell.setLayout(new GridLayout());
		shell.setSize(700, 600);
		shell.setText(title);
		
		ScrolledComposite sc = new ScrolledComposite(shell, SWT.V_SCROLL );
		ScrollBar bar = sc.getVerticalBar();
		bar.setIncrement(10);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite panel = new Composite(sc, SWT.NONE);
		sc.setContent(panel);
		panel.setLayout(new GridLayout());
		panel.setSize(panel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		progressBarWidget = new ProgressBarWidget[longExecutionProcesses.size()];
		
		for (int i=0; i < longExecutionProcesses.size(); i++) {
			progressBarWidget[i] = new ProgressBarWidget(panel, longExecutionProcesses.get(i));
		}
		panel.layout();
		
		cancelButton = new Button(shell, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.CENTER, GridData.BEGINNING, false, false));
		// The button is always created but starts hidden and disabled when addCancelButton is
		// false, so the polling thread can later reveal it as OK.
		cancelButton.setEnabled(addCancelButton);
		cancelButton.setVisible(addCancelButton);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing fires the SWT.Close listener added in open(), which cancels the
				// processes if any are still unfinished.
				shell.close();
			}
		});
		
	}

	/**
	 * Shows the dialog box and wait for the result
	 *
	 */
	public Object[] open() {
		createContents();
		shell.open();
		shell.layout();
		// With fewer than 8 bars the shell shrinks to its preferred size; otherwise it keeps
		// 700x600 and the scrolled panel takes the overflow.
		if(longExecutionProcesses.size()<8) {
			shell.pack();
		}
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event){
				// Closing after every widget is done, for example through the OK button, does not
				// cancel anything.
				if(!isDone()) {
					cancelProgress();
				} 
			}
		});
		
		// Center the dialog box
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// For example, a parent 1000 wide at x=100 and a dialog 700 wide give (1000-700)/2+100 =
		// 250.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		
		for (int i = 0; i < progressBarWidget.length; i++) {
			progressBarWidget[i].start();
		}

		// Starts the polling thread only after every widget has been started.
		updateProgressBar();

		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Keep dispatching until the polling thread has filled the results, since it may still
		// be waiting in syncExec.
		while (!resultsReady && pollingThread.isAlive()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	
		// The first element is the success count; the second is the list of indexes of the groups
		// that failed.
		return new Object[] {numberOfSuccess, failIndexes};
		
	}

	/**
	 * ANDs the done state of every widget, so an empty widget array counts as done.
	 */
	private boolean isDone() {
		boolean isDone = true;
		for(int i = 0; i < progressBarWidget.length; i++) {
			isDone = isDone && progressBarWidget[i].isDone();
		}
		return isDone;
	}

	private void updateProgressBar() {
		pollingThread = new Thread(new Runnable() {
			public void run() {
				numberOfSuccess = 0;
				failIndexes = new ArrayList<Integer>();
				// Each pass runs on the UI thread, dispatches one pending event and refreshes
				// every bar, until all widgets report done or the dialog is canceled.
				while (!isDone() && !isCanceled) {
					parent.getDisplay().syncExec(new Runnable() {
						public void run() {
							if (!shell.isDisposed()) {
								shell.getDisplay().readAndDispatch();
								for (int i = 0; i < progressBarWidget.length; i++) {
									progressBarWidget[i].updateProgressBar();
								}
							}
						}
					});
				}
				
				
				// One more refresh after completion so the bars show their final state; it is
				// skipped after a cancel.
				if (!isCanceled) {
					parent.getDisplay().syncExec(new Runnable() {
						public void run() {
							if (!shell.isDisposed()) {
								shell.getDisplay().readAndDispatch();
								for (int i = 0; i < progressBarWidget.length; i++) {
									progressBarWidget[i].updateProgressBar();
								}
							}
						}
					});
				}

				
				// For example, with three groups where only the second fails, numberOfSuccess
				// becomes 2 and failIndexes becomes [1].
				for (int i = 0; i < progressBarWidget.length; i++) {
					Boolean successful = progressBarWidget[i].getResults(); 
					
					if(successful) {
						numberOfSuccess++;
					} else {
						failIndexes.add(i);
					}
					
				}
				
				try {
					parent.getDisplay().syncExec(new Runnable() {
						public void run() {
							try {
								// With no failures the dialog closes by itself; otherwise it stays
								// open and the button is relabeled OK, shown even when
								// addCancelButton was false.
								if (failIndexes.isEmpty()) {
									shell.close();
								} else {
									cancelButton.setVisible(true);
									cancelButton.setEnabled(true);
									cancelButton.setText(dialogMsgResource.getMessage("OK"));
								}
								
							} catch (Exception error) {
								log.error("Error: " , error);
							}
						}
					});
				} catch (Exception e) {
					log.error("Error: " ,e);
				}
				// Set only after the counts are written; wake() ends display.sleep() in open() so
				// its second loop can see the flag and return.
				resultsReady = true;
				parent.getDisplay().wake();
			}
		});
		pollingThread.start();
	}
	
	public boolean isCanceled() {
		return isCanceled;
	}

	private void cancelProgress() {
		// The polling loop reads this flag to stop, and each widget also gets it.
		isCanceled = true;
		for (int i=0; i<progressBarWidget.length; i++) {
			progressBarWidget[i].setCanceled(isCanceled);
		}
	}

}
