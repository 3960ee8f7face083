package com.raldavo.fm.database;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 *
 * A single archive zip file containing datalog data for
 * one device for one month.
 *
 */

public class DatalogArchive {
	public static final String EXT = ".fmdl" ;
    protected Logger log = Logger.getLogger("DatalogArchive") ;

    private ZipFile zipFile ;

    private File file ;
    //map of contents info file. maps date to #records
    private HashMap<Integer, Integer> archivedLogInfo = new HashMap<Integer, Integer>() ;

    private boolean isValid = true ;
    private boolean isNew = false ;
    private String deviceType ;
    private String SN ;
    private int year ;
    private int month ;
    private String version = "" ;
    
    private DatalogDao datalogDao;    

    private static final String VERSION_NAME 			= "V" ;
    private static final String CONTENTS_FILE_NAME 		= "contents.txt" ;


    /**
     * Constructs a datalog archive object.  If createIfNew is set and the file
     * does not exist, its parent directories are created; otherwise the file is
     * opened as a zip file and deleted if it is not a valid one.
     *
     * @param fileName - a full path to a datalog archive zip file.
     */
    public DatalogArchive(String deviceType, String fileName, boolean createIfNew ) {
    	// On both the new-file and broken-file paths zipFile stays null, so extractContentsInfo
    	// needs an archive that opened; a broken file is also marked invalid.
    	this.deviceType = deviceType ;
    	file = new File(fileName);
        if (createIfNew && !file.exists()) {
        	file.getParentFile().mkdirs();
        	isNew = true ;
        } else {
			//open up the file to continue.
			try {
				zipFile = new ZipFile(file);
			} catch (IOException ioe) {
				zipFile = null;
	            log.info("not a valid zip file:" + file);
	            file.delete();//if it already exists but is broken then delete
	            isNew = true ;
	            isValid = false ;
	        }
        }
        
        // The name is parsed on every path, even after a broken file was deleted.
        extractInfoFromFileName(file.getName());
    }

    /**
     * Get whether the given object is a valid datalog archive.
     * @return false if the file name or contents file was invalid
     */
    public boolean isValid() {
        return isValid;
    }

    public int getYear() {
    	return year ;
    }
    
    public int getMonth() {
    	return month ;
    }
    
    public String getSN() {
    	return SN ;
    }
    
    public HashMap<Integer, Integer> getArchiveInfo() {
    	return archivedLogInfo ;
    }
    
    @Override
    public String toString() {
    	return "Datalog Archive:" + SN + " " + year + " " + month ;
    	
    }
    /**
     * Finalizes and creates the zip file that will store this files data.
     * @return always true
     * @throws SQLException 
     * @throws FMApplicationException 
     */
    public boolean update(String yearMonth, Date startDate, Date endDate) throws FMApplicationException, SQLException {
    	
    	log.info("start update " +  toString() + " time:" + System.currentTimeMillis()) ;
    	// The rows for the period are merged into a temporary database and the per-day counts are
    	// taken from it. contents.txt is then written into that directory before it is zipped over
    	// the archive file, so the zip contains it. A failed zip is only logged, and true is
    	// returned either way.
    	Database impl = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(deviceType, SN);
    	// This is kept in a field so that setCancel can reach a merge that is running.
    	datalogDao = new DatalogDao(impl) ;
    	long startTime = System.currentTimeMillis();
    	log.info("start merge:" + startTime);
    	
    	ArchiveDatabase archiveDB = datalogDao.merge(deviceType, file, yearMonth, startDate, endDate); 
    	
    	long mergedTime = System.currentTimeMillis();
    	log.info(	
    			"merge done: " + mergedTime +
    			" (" + (mergedTime - startTime) + ")") ;
    	// The fresh counts replace the whole map.
    	archivedLogInfo = new DatalogDao(archiveDB).getContentsInfo(deviceType);
    	long infoTime = System.currentTimeMillis();
    	log.info(
    			"got contents info: " + infoTime +
    			" (" + (infoTime - mergedTime) + ")") ;
    	
    	File tmpDBDir = new File(archiveDB.getTempDir()) ;
    	
    	createContentsInfoFile(tmpDBDir);
    	
    	closeZipFile() ;
    	boolean result = Util.compressDir(tmpDBDir, file.getAbsolutePath()) ;
    	if (!result) {
    		log.info("unable to zip:" + tmpDBDir + " to:" + file);
    	}
    	else {
    		log.info("created/updated:" + file);
    	}
    	
    	return true ;
    }
    
    /**
     * This produces the SN_YEAR_MONTH form that extractInfoFromFileName reads back.
     */
    protected static String makeFileName(String sn, String year, String month) {
    	return sn + "_" + year + "_" + month + EXT ;
    }

    /**
     *
     * @param fileName should be in the format of SN_YEAR_MONTH.fmdl
     */
    private void extractInfoFromFileName(String fileName) {
    	// Everything from the first dot on is dropped, and exactly three underscore parts are
    	// required. For example, "A7_2019_3.fmdl" gives SN "A7", year 2019 and month 3. A
    	// non-numeric year or month throws NumberFormatException out of the constructor.
    	String baseFile = fileName.split("\\.")[0];

        String []sn_year_month = baseFile.split("_") ;
        
        //TODO should throw an exception here maybe?
        if ( sn_year_month.length != 3 ) {
        	log.info("invalid file name:" + fileName) ;
        	isValid = false ;
        }
        else {
        	SN = sn_year_month[0] ;
        	year = Integer.parseInt(sn_year_month[1]);
        	month = Integer.parseInt(sn_year_month[2]);
        }
    }

    private boolean createContentsInfoFile(File tmpDirectory) {
        File contentsFile = new File(tmpDirectory, CONTENTS_FILE_NAME );

        if ( contentsFile.exists() )
            contentsFile.delete() ;

        try {
            PrintWriter writer = new PrintWriter(contentsFile) ;
            //version header line
            writer.println("V:4.5.60") ;
            // Each entry is written as one "day:count" line in map iteration order, after the
            // header line.
            for( int day : archivedLogInfo.keySet() ) {
                writer.println(day + ":" + archivedLogInfo.get(day)) ;
            }
            writer.close();
        }  catch (FileNotFoundException e ) {
            log.info ("Unable to create contents file") ;
            return false ;
        }
        log.debug("created contents file:" + contentsFile ) ;
        return true ;
    }

    public HashMap<Integer, Integer> extractContentsInfo() {
        ZipEntry contentsEntry = zipFile.getEntry(CONTENTS_FILE_NAME) ;
        // A missing or unreadable contents entry marks the archive invalid and returns null.
        if ( contentsEntry == null ) {
            log.info("contents file not in archive:" + file);
            isValid = false ;
            closeZipFile() ;
            return null ;
        }
        InputStream contentsIS ;
        try {
        	contentsIS = zipFile.getInputStream(contentsEntry) ;
        } catch (IOException ioe) {
            log.info("IOException extracting contents file from:" + file);
            isValid = false ;
            closeZipFile() ;
        	return null ;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(contentsIS)) ;

        String line = null ;
        try {
            int numLines = 0 ;
            while ( (line = reader.readLine()) != null ) {
                String [] nameValue = line.split(":") ;
                // The first two-part line, or any line keyed "V", is read as the version. Other
                // two-part lines must be integer day:count or parseInt throws, and lines without
                // exactly one colon are skipped.
                if ( nameValue.length == 2 
                		//ignore version line when trying to extract date:numLogs info
                		&& ( numLines == 0 || nameValue[0].equals(VERSION_NAME) )
                		) {
                	version = nameValue[1] ;
                } else if ( nameValue.length == 2 ) {
                    int date = Integer.parseInt(nameValue[0]) ;
                    int numLogs = Integer.parseInt(nameValue[1]) ;
                    archivedLogInfo.put(date, numLogs) ;
                }

                numLines ++ ;
            }
        } catch ( IOException ioe ) {
        	log.error("Error: ", ioe);
        } finally {
            try {
				contentsIS.close();
			} catch (IOException ioe) {
				log.error("Error: ", ioe);
			}
            closeZipFile() ;
        }

        // Entries are added to the map that getArchiveInfo returns, without clearing what is
        // already there.
        return archivedLogInfo ;
    }

    /**
     * The archive file is open from the constructor until its contents are read or it is
     * rewritten, whichever comes first.
     */
    private void closeZipFile() {
    	if ( zipFile != null ) {
    		try {
    			zipFile.close();
    		} catch (IOException ioe) {
    			log.error("Error: ", ioe);
    		}
    	}
    }

    /**
     * Run a cancel of any operation on the database(s) for this archive.
     */
    public void setCancel() {
    	// This is null until update has run, and then there is nothing to cancel.
    	if ( datalogDao != null ) {
    		datalogDao.setCancel() ;
    	}
    }
    
}
