/*
 * Timer task that runs a long network scan for docks on each run, reusing one discovery process
 * built at construction.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.ngfm.service.DockDiscoveryProcess;

import java.util.TimerTask;

public class AutoDetectScanTask extends TimerTask{
    DockDiscoveryProcess discoveryProcess; 
	public AutoDetectScanTask(){
	    discoveryProcess = new DockDiscoveryProcess("");
	}
	public void run(){
		discoveryProcess.scanNetworkLong();
	}

}
