package com.raldavo.fm.device.mdoc;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.internal.win32.OS;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class MicroDockManager {
	private final static String cfgFileName = "BWCONFIG.BWT";	
	private static final String remoteDockFolderName = Util.getRemoteDockFolder();
	/**
	 * Milliseconds for which getMicroDocks returns the previous list instead of rescanning.
	 */
	private static final long SCAN_RESULTS_STALE_TIME = 2000;  // we will rescan the MD list only this often
	
	protected static Logger log = Logger.getLogger("MicroDockManager");
	private static MicroDockManager instance = null;
	private long lastMDScan = 0L;
	private boolean lastValidDockOnly = false;
	/**
	 * The same list object is handed to every caller until the next rescan replaces it.
	 */
	private LinkedList<MicroDock> MDScanResults = null;
	private LinkedList<MicroDock> MDRemoteScanResults = null;
	
	private MicroDockManager(){
		log = Logger.getLogger("MicroDockManager");
	}
	
	public static MicroDockManager getInstance(){
		if(instance==null){
			instance = new MicroDockManager(); 
		}
		return instance;
	}

	/**
	 * Rebuilt on every call, with no cache. The serial number is taken from each entry's file
	 * name. A missing or unreadable folder gives an empty list.
	 */
	public LinkedList<MicroDock> getRemoteMicroDocks(){
		MDRemoteScanResults = new LinkedList<MicroDock>();		

		File dockFolder = new File(remoteDockFolderName); 
		File[] files = dockFolder.listFiles();
		if(files!=null){
			for(File f: files){
				MicroDock md = new MicroDock(f);
				md.setSN(f.getName());
				MDRemoteScanResults.addLast(md);
			}
		}
	    return MDRemoteScanResults;		
	}
	
	/**
	 * Returns a list of connected MicroDocks.
	 */
	public LinkedList<MicroDock> getMicroDocks(boolean validDockOnly){
		
		//disables windows error messages such as the one when you access 
		//a drive without CD/DVD in it (1 = SEM_FAILCRITICALERRORS)
		int oldErrorMode = OS.SetErrorMode(OS.SEM_FAILCRITICALERRORS);
		// The validDockOnly flag is applied only when a scan runs. A call within 2000 ms with the
		// same flag gets the list built by the earlier scan.
		if(MDScanResults==null || validDockOnly != lastValidDockOnly || (System.currentTimeMillis() - lastMDScan) > SCAN_RESULTS_STALE_TIME) {
			MDScanResults = new LinkedList<MicroDock>();
		    File[] roots = File.listRoots();
		    
		    for(File root : roots){
		    	String rootName = root.toString();
		    	log.info("checking root:" + rootName);
		    	
		    	//we skip the floppy drives and C:
		    	if(rootName.startsWith("A:") || rootName.startsWith("B:") || rootName.startsWith("C:"))
		    		continue;
		    	
		    	// A drive counts as a dock only if the config file sits at its top level.
		    	File cfgFile = new File(root, cfgFileName);
		    	if(cfgFile.exists()){
		    		log.debug("found a MicroDock");
		    		MicroDock md = null;
		    		md = new MicroDock(root);
		    		if(validDockOnly) {
					   if (md.isEnabled() == true) {
						   MDScanResults.addLast(md);
					   }
		    		}
		    		else {
		    			MDScanResults.addLast(md);
		    		}
		    	}
		    }
			
			// Remote dock entries are appended after the local drives and filtered the same way.
			File dockFolder = new File(remoteDockFolderName); 
			File[] files = dockFolder.listFiles();
			if(files!=null){
				for(File f: files){
					MicroDock md = new MicroDock(f);
					md.setSN(f.getName());
					if(validDockOnly) {
					   if (md.isEnabled() == true) {
						   MDScanResults.addLast(md);
					   }
					}
					else {
						MDScanResults.addLast(md);
					}
				}							
			}		    
	    	// Stamped after the scan, so the 2000 ms window starts when scanning ends.
	    	lastMDScan = System.currentTimeMillis();
	    	lastValidDockOnly = validDockOnly;
		}
	    
	    // Restores the previous error mode before returning.
	    OS.SetErrorMode(oldErrorMode);
	    return MDScanResults;
	}
	
	// returns a string containing the location given to the MicroDock
	// by the user, looked up in the MicroDocks database table.
	public static String getLocationForSN(String SN) {
		// Returned unchanged for non-Z serials, no match, several matches or a database error.
		String location = "";
		

		//only Z units have locations
		if(!SN.startsWith("Z"))
			return location;
		
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(Database
					.getInstance().getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
	
			String sql = "select Location from MicroDocks where SERIALNUMBER=?";
			
			List rows = template.query(sql, new String[] { SN },
				new RowMapper(){
					public Object mapRow(ResultSet rs, int index) throws SQLException{
						return rs.getString(1); 
					}
				});
			// Exactly one matching row is required; zero or several leave the location empty.
			if (rows.size() == 1)
				location = (String) rows.get(0);
			
		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (java.sql.SQLException e) {
			log.error("Error: ", e);
		} catch (org.springframework.dao.DataAccessException e) {
			log.error("Error: ", e);
		}
			
		return location;
	}
}
