/*
 * Adds one progress row (spacer, wait indicator, progress bar, status label) to a parent composite
 * and runs an array of LongExecutionProcess one after another on a background thread. That thread
 * writes results, isDone and currentLongExecutionProcess. updateProgressBar, called by the owner
 * on the UI thread, reads the current process to show either the wait indicator or the bar with
 * its label. setCanceled passes the cancel flag to the running process, and the thread stops after
 * that process.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.interfaces.LongExecutionProcess;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class ProgressBarWidget {
	Logger log=Logger.getLogger("ProgressBarWidget");
	private LongExecutionProcess[] longExecutionProcesses;
	private LongExecutionProcess currentLongExecutionProcess;
	private ProgressBar progressBar;
	private boolean isCanceled;
	private boolean isDone;
	private Label progressL;
	/**
	 * Null until a run sets it; after a run it is true only if no process reported isWrong().
	 */
	private Boolean results;
	private Composite parent;
	private WaitWidget waitWidget;	
		
	public ProgressBarWidget(Composite parent, LongExecutionProcess[] longExecutionProcess) {
		this.parent=parent;
		this.longExecutionProcesses=longExecutionProcess;
		init();
	}
	
	private void init(){		
		Label spacer=new Label(parent,SWT.NONE);
		GridData gridData2=new GridData();
		gridData2.heightHint=15;
		spacer.setLayoutData(gridData2);
		waitWidget=new WaitWidget(parent);
		progressBar=new ProgressBar(parent, SWT.SMOOTH);
		GridData gridData=new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.widthHint=650;
		progressBar.setLayoutData(gridData);
		progressL=new Label(parent,SWT.NONE);
		GridData progressLGridData=new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		progressLGridData.widthHint=650;
		progressLGridData.heightHint=30;
		progressL.setLayoutData(progressLGridData);
		// Re-measures the parent after adding this row so a scrolling container can see the larger
		// content.
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		parent.layout();
		// Placed after layout() so the spacer's bounds are final; the wait widget is aligned to
		// the spacer's y.
		waitWidget.setY(spacer.getBounds().y);
	}
	/**
	 * The return value is whatever results holds at this moment, not the outcome of this run,
	 * because the processes run on the new thread.
	 */
	public Boolean start() {
		isCanceled=false;
		new ProcessThread().start();
		return results;
	}
	public Boolean getResults() {
		return results;
	}
	class ProcessThread extends Thread {
		 public void run(){
			 results = true;
				for (int i=0;i<longExecutionProcesses.length;i++){
					currentLongExecutionProcess=longExecutionProcesses[i];					
					currentLongExecutionProcess.process();
					// Once any process is wrong, results stays false for the rest of the run.
					results=results&(!currentLongExecutionProcess.isWrong());
					// Example: with three processes where the second is wrong, the loop breaks and
					// the third never runs.
					isDone=currentLongExecutionProcess.isWrong()||isCanceled;
					if (isDone){
						break;
					}
				}
				// Also set when the loop ends without a break, so the owner's polling can finish.
				isDone=true;
		 }
	}	
	class ProcessRunner implements Runnable{
		public void run(){
			results = true;
				for (int i=0;i<longExecutionProcesses.length;i++){
					currentLongExecutionProcess=longExecutionProcesses[i];					
					currentLongExecutionProcess.process();
					results=results&(!currentLongExecutionProcess.isWrong());
					isDone=currentLongExecutionProcess.isWrong()||isCanceled;
					if (isDone){
						break;
					}
				}
				isDone=true;
		}
	}
	public void updateProgressBar(){
		try {
			if (currentLongExecutionProcess!=null){
				// While a process is still preparing, the animated wait widget replaces the bar.
				if (currentLongExecutionProcess.isPreparing()&&!currentLongExecutionProcess.isWrong()){
					waitWidget.update();
					progressBar.setVisible(false);
				} else {
					waitWidget.hide();
					progressBar.setVisible(true);
				}
				progressBar.setMaximum(currentLongExecutionProcess.getMaxNumber());
				progressL.setText(currentLongExecutionProcess.getDisplay());
				progressBar.setSelection(currentLongExecutionProcess.getCurrentNumber());
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}
	public void setCanceled(boolean canceled){
		this.isCanceled=canceled;
		// A local copy makes the null check and the call use the same process even if the thread
		// moves on to the next one.
		LongExecutionProcess current=currentLongExecutionProcess;
		if (current!=null){
			current.setCancel(isCanceled);
		}
	}
	public boolean isDone(){
		return isDone;
	}
	
}
