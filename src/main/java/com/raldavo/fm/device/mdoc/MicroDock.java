package com.raldavo.fm.device.mdoc;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.FileTyper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

/**
 * One dock, either a drive root or a remote dock folder. It lists datalog file names for each
 * device type code.
 */
public class MicroDock {

    private static final String MC_DLDir = "GAMCLIP";
    private static final String MCMX_DLDir = "MCLP_MXT";
    private static final int MC_SN_SZ = 6;
    private static final int MCMX_FN_SZ = 12;
    private static final int AX_SN_SZ = 7;
    private static final int AX_FN_SZ = 12;
    
    private boolean isEnabled;
    private File location;
    private String SN;
    
    protected Logger log; 
    
    private boolean newVersion = false;
    
    public MicroDock(File location) {
	
	log = Logger.getLogger("MicroDock");
        
	this.location = location;
	// list() returns null when the location is not a readable directory. Such a dock is disabled.
	if (this.location.list() != null) 
	    isEnabled = true;
	else
	    isEnabled = false;
	
	FileSystemView fsv = FileSystemView.getFileSystemView();
	SN = fsv.getSystemDisplayName(location);
	// The display name is cut at its last space, so "Z12345 (E:)" gives "Z12345". A name without a
	// space is kept whole.
	int endSN = SN.lastIndexOf(" "); 
	if (endSN == -1) endSN = SN.length();
	SN = SN.substring(0, endSN);
	log.info("MicroDock, location:" + this.location + ",MD SN:" + SN);
    }
    
    public String getSN() { return SN; }
    public String getPath() { return location.getAbsolutePath(); }
    
    public Set<Integer> getDLogTypes() { 
	Set<Integer> types = new HashSet<Integer>();
	types.add(Devices.MC);
	types.add(Devices.AX);
	types.add(Devices.MX);
	types.add(Devices.AQ);
	return types;
    }

    public boolean isEnabled() { 
	return isEnabled;
    }
    
    public Set<String> getDevSNs(int devType) {
	Set<String> SNs = new HashSet<String>();
	log.debug("getDevSNs for location:" + location + ", dock SN:" + SN +
		", device:" + Devices.getShortText(devType));
	int snSize = MC_SN_SZ;
	// For types AX and AQ the serial is the first 7 characters of the file name; for other types it
	// is the first 6.
	if (devType == Devices.AX || devType == Devices.AQ) snSize = AX_SN_SZ;
	List<String> files = getFiles(devType);
	Iterator<String> fi = files.iterator();
	while (fi.hasNext()) {
	    String file = fi.next();
	    SNs.add(file.substring(0, snSize));
	} 
	log.debug("number of SNs:" + SNs.size());
	return SNs;
    }
    
    // return sorted MDFileInfo list of datalog files
    // for the device type and serial number
    public List<MDFileInfo> getDLfileInfo(int devType, String devSN) {

	List<MDFileInfo> times = new ArrayList<MDFileInfo>();
	int snSize = MC_SN_SZ;
	File logDir;
	List<String> files = getFiles(devType);
	// newVersion is set as a side effect of getFiles for type MC, called just above.
	if (newVersion || devType == Devices.MX) {
	    logDir = new File(location, "MCLP_MXT");
	} else {
	    logDir = new File(location, "GAMCLIP");
	}
	// Logs for types AX and AQ sit directly in the dock root.
	if (devType == Devices.AX || devType == Devices.AQ) {
	    snSize = AX_SN_SZ;
	    logDir = location;
	}
	Iterator<String> fi = files.iterator();
	while (fi.hasNext()) {
	    String file = fi.next();
	    String curSN = file.substring(0, snSize);
	    log.debug("dev:" + Devices.getShortText(devType) + 
		    " sn:" + curSN + " file:" + file);
	    // getFiles upper-cases names, so devSN has to be upper case to match. A null devSN throws.
	    if (devSN.equals(curSN)) {
		File f = onDisk(logDir, file);
		long modTime = f.lastModified();
		times.add(new MDFileInfo(f.getAbsolutePath(), modTime));
	    }
	} 
	// The list is sorted oldest first. lastModified gives 0 for a missing file, which sorts it to
	// the front.
	Collections.sort(times);
	return times;
    }
    
    /**
     * @return list of all known datalog files as a list of strings
     */
    public List<String> getDatalogFileList() {
	ArrayList<String> _list = new ArrayList<String>();
	Iterator<Integer> ti = getDLogTypes().iterator();
	while (ti.hasNext()) {
	    int devType = ti.next();
	    Iterator<String> si = getDevSNs(devType).iterator();
	    while (si.hasNext()) {
		String serial = si.next();
		Iterator<MDFileInfo> fi = getDLfileInfo(devType, serial).iterator();
		while (fi.hasNext()) {
		    _list.add(fi.next().getFileName());
		}
	    }
	}
	return _list;
    }

    /**
     * Returns upper-cased bare names, or an empty list when the folder is missing. For type MC,
     * GAMCLIP takes precedence; MCLP_MXT is used only when GAMCLIP is absent.
     */
    private List<String> getFiles(int devType) {
	List<String> files = new ArrayList<String>();
	if (devType == Devices.MC) {
	    File dlDir = new File(location, MC_DLDir);
	    if (dlDir.exists()) {
		newVersion = false;
	    } else {
		newVersion = true;
		dlDir = new File(location, MCMX_DLDir);
		if (!dlDir.exists()) return files;
	    }
	    String allFiles[] = dlDir.list();
	    for (String file : allFiles) {
		file = file.toUpperCase(Locale.US);
		if (newVersion && file.endsWith(".BWC") && file.length() == MCMX_FN_SZ) {
		    files.add(file);
		    log.debug("MC dlog file:" + file);
		} else if (!newVersion && !file.startsWith("GAMC_") && file.endsWith(".BWT") && file.length() == MCMX_FN_SZ) {
		    files.add(file);    
		    log.debug("MC dlog file (old Dock version):" + file);
		}
	    }
	} else if (devType == Devices.MX) {
	    File dlDir = new File(location, MCMX_DLDir);
	    if (!dlDir.exists()) return files;

	    // find files with .BWX extension 
	    // and with name length 12 characters
	    
	    String allFiles[] = dlDir.list();
	    for (String file : allFiles) {
		file = file.toUpperCase(Locale.US);
		if (file.endsWith(".BWX") && file.length() == MCMX_FN_SZ) {
		    files.add(file);
		    log.debug("MX dlog file:" + file);
		}
	    }
	} else if (devType == Devices.AX) {
	    
	    FileTyper ft = new FileTyper();
	    File dlDir = location;

	    if (!dlDir.exists()) return files;
	    String allFiles[] = dlDir.list();
	    if (allFiles == null) return files;
	    for (String file : allFiles) {
		file = file.toUpperCase(Locale.US);
		if (!file.startsWith("BWCONFIG") &&  
			!file.startsWith("LOGFILE0") &&
			!file.startsWith("GAE_LOG") &&
			file.endsWith(".BWT") && file.length() == AX_FN_SZ) {
		    // A file is kept only when FileTyper reports AXLOG for its path under the dock root.
		    if (ft.getFileType(onDisk(location, file).getPath()) == FileTyper.AXLOG) {
			files.add(file);
			log.debug("found AX log file:" + file);
		    } 
		}
	    }
	} else if (devType == Devices.AQ) {
	    
	    File dlDir = location;

	    if (!dlDir.exists()) return files;
	    String allFiles[] = dlDir.list();
	    if (allFiles == null) return files;
	    for (String file : allFiles) {
		file = file.toUpperCase(Locale.US);
		// Matches the suffix without a dot and with any name length that holds a serial.
		if (!file.endsWith("BWQ") || file.length() < AX_SN_SZ) continue;
		files.add(file);
	    }
	}

	return files;
    }

    /**
     * The file whose name, upper-cased, is the given name (names are listed upper-cased).
     */
    private static File onDisk(File dir, String upperName) {
	for (String name : dir.list())
	    if (name.toUpperCase(Locale.US).equals(upperName)) return new File(dir, name);
	return new File(dir, upperName);
    }

    /**
     * Replaces the serial taken from the display name; remote docks use their folder name.
     */
    public void setSN(String SN) {
       this.SN = SN;
    }
}
