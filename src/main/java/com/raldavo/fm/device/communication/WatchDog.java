/*
 * A thread that waits up to timeOut milliseconds on its own monitor and then sets a volatile flag.
 * An interrupt or a notify on the instance ends the wait early, and the flag is still set either
 * way.
 */
package com.raldavo.fm.device.communication;

import org.apache.log4j.Logger;

public class WatchDog extends Thread{
	
	private long timeOut;
	
	private volatile boolean isTimeOut=false;
	
	Logger log=Logger.getLogger("WatchDog");
	
	public WatchDog(long timeOut){
		this.timeOut=timeOut;
	}
	
	public boolean isTimeOut(){
		return isTimeOut;
	}
	
	@Override
	public void run(){
		try {
			synchronized (this) {
				wait(timeOut);
			}
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}
		isTimeOut=true;
	}

}
