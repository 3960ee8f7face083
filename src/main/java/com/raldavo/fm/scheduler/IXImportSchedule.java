/*
 * Import schedule that adds a set of cradle serial numbers and a list of integer log entries to
 * the base timing, and registers under the type "IXimport".
 */
package com.raldavo.fm.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class IXImportSchedule extends BaseSchedule implements Serializable{
	private static final long serialVersionUID = 1L;
	private Set cradleSNs;
	private ArrayList<Integer> logs;

	public IXImportSchedule()
	{
		cradleSNs = new HashSet();
		logs = new ArrayList<Integer>();
	}
	
	/**
	 * Returns the stored set itself, so changes made by the caller alter this schedule.
	 */
	public Set getCradleSNs()
	{
		return cradleSNs;
	}

	
	public  ArrayList<Integer> getLogs(){
	    return logs;
	}
	
	public void setLogs(ArrayList<Integer> logs){
	    this.logs = logs;
	}
	
	public void setCradleSNs(Set cradleSNs)
	{
		this.cradleSNs = cradleSNs;
	}

	public String toString()
	{
		return super.toString()+" number of MDs:"+cradleSNs.size();
	}
	   /**
	    * Stores the given set and list directly, not copies.
	    */
	   public IXImportSchedule(Set<String> dockSNs, Date date, int hour, int recurs, int recursDays, ArrayList<Integer> logs)
	    {
	        super(date, hour, recurs, recursDays);
	        this.cradleSNs = dockSNs;
	        this.logs = logs;
	    }

	 public String getType(){
	     return "IXimport";
	 }
}
