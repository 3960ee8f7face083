package com.raldavo.fm.gui.interfaces;

/**
 * Base for tasks run under a progress display. Progress is getCurrentNumber() out of
 * getMaxNumber().
 */
public abstract class LongExecutionProcess {
	/**
	 * This method defines all kinds of long execution process
	 */
	public  abstract Object process();

	public  abstract int getMaxNumber();
	
	public  abstract int getCurrentNumber();
	
	/**
	 * Whether the execution process is still preparing; false by default.
	 */
	public  boolean isPreparing(){
		return false;
	}
	
	/**
	 * Whether the execution process succeeded
	 */
	public  abstract boolean getResults();
	
	/**
	 * Whether the execution process went wrong
	 */
	public  abstract boolean isWrong();
	
	/**
	 * Get notes from execution
	 * Not wrong but notes from execution process
	 */
	public  abstract String getNotes();
	
	/** 
	 * Get display message from LongExcutionProcedure that in every execution process
	 */
	public  abstract String getDisplay();
	
	/**
	 * Requests or withdraws cancellation of the process
	 */
	public  abstract void setCancel(boolean cancel);

	/**
	 * get percentage of finished work , getCurrentNumber()/getMaxNumber()
	 */
	public String getPercentageFinishedString(){
		float percentage = 0f;
		// A max of 0 reports "0%" instead of dividing by zero. The ratio is capped at 1, so
		// overshoot shows "100%". For example, 3 of 4 gives "75%".
		if (getMaxNumber() != 0){
			percentage = ((float)getCurrentNumber()) / getMaxNumber();
			if (percentage >= 1.0f){
				percentage = 1f;
			}
		}
		return String.format("%.0f", percentage * 100f) + "%";
		
	}
}
