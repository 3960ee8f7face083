/*
 * Returns the time in milliseconds, which can be frozen at a set value. setTime shows through
 * getTime only while frozen, and restart goes back to the system clock.
 */
package com.raldavo.fm.scheduler;

public class SystemClock {
	private static SystemClock instance;

	public static SystemClock getInstance() {
		if (instance == null) {
			instance = new SystemClock();
		}

		return instance;
	}
	
	private boolean _frozen = false;
	/**
	 * Starts at 0, so freezing without setTime makes getTime return 0.
	 */
	private long _time = 0;
	
	public void freeze(){
		_frozen = true;
	}
	
	public long getTime(){
		if (_frozen == true){
			return _time;
		} else {
			return System.currentTimeMillis();
		}
	}
	
	public void setTime(long time){
		_time = time;
	}
	
	public void restart(){
		_frozen = false;
	}
	
	private SystemClock(){
	}
}
