package com.raldavo.fm.database;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * copies devices datalog data from the database into flat files 
 * also allows devices datalog data to be removed from the database
 * and provides lists of the archived datalog data.
 * 
 * Supports running in a separate thread if indicated.
 * 
 * Supports operation on all devices for a given date range.
 */
public class DatalogArchiveManager extends LongExecutionProcess {

	public final static String autoArchiveEnabledProperty = "datalogAutoArchiveEnable";
	public final static String autoArchiveAgeProperty = "datalogAutoArchiveAge";
	
	public final static String archiveLocationProperty = "datalogArchiveLocation";
	public final static String lastAutoArchiveDateProperty = "datalogArchiveLastAutoDate";
	
	public final static int defaultArchiveAge = 7; // 1 week in days
	public final static int maxArchiveAge = 5000; // days
	public final static int defaultArchiveEnabled = 1; // true
	public final static int maxArchiveEnabled = 1; // true

	protected Logger log;
	
	public static final String dlArchiveDir = "dl_archives/";
	public static String archiveDirName = "data/database/datalogs/" + DatalogArchiveManager.dlArchiveDir;
	
	String SN;
	
	private List<String> deviceTypes;
	private boolean isWrong;
	private boolean results;
	private Date startDate;
	private Date endDate;
	
	private int maxNumber;
	private int currentNumber;
	private String message;
	private boolean applyToAllDeviceTypes;
	private boolean isCancelled;
	private boolean isAuto = false;

	private final static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	
	// map to data structure representing dates and counts archived
	// year --> month --> archive contents info
	HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> archivedLogs = null;

	private DatalogArchive archive;

	public DatalogArchiveManager(List<String> deviceTypes, String SN, boolean getInfo) {
		this(deviceTypes,SN,getInfo,null,null,false);
	}

	public DatalogArchiveManager(List<String> deviceTypes, String SN, boolean getInfo, Date startDate, Date endDate, boolean applyToAllDeviceType) {
		log = Logger.getLogger("DatalogArchiveManager");
		this.deviceTypes = deviceTypes;
		this.SN = SN;
		this.startDate = startDate;
		this.endDate = endDate;
		this.applyToAllDeviceTypes = applyToAllDeviceType;
		this.message = "";
		if(getInfo){
			archivedLogs = new HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>>();
			obtainLogInfo();
		}
	}

	/**
	 * writes the datalogs in the range startDate to endDate to flat files in the archive
	 * folder and removes them from the database.
	 * @param startDate
	 * @param endDate
	 * @throws FMApplicationException 
	 */
	public void archive(Date startDate, Date endDate) throws FMApplicationException {
		// startCal and endCal hold the range in ascending order whatever order the caller passed
		// it in.
		Date endCal = null;
		Date startCal = null;
		
		log.info("archive for " + SN + " from:" + startDate + " to:" + endDate);
		
		// A non-null startDate needs a non-null endDate for the comparison. With no startDate,
		// startCal stays null and is passed on as is.
		if(startDate != null){
			if(endDate.before(startDate)){
				startCal = endDate;
				endCal = startDate;			
			}
			else{
				startCal = startDate;
				endCal = endDate;
			}
		}else{
			endCal = endDate;
		}

		// Maps device type to the serial numbers to process: every datalog database of each type,
		// or just SN under the first type.
		HashMap<String,Set<String>> serialNumbers = new HashMap<String,Set<String>>();

		// map of query results by SN
		HashMap<String,List<String>> map = new HashMap<String,List<String>>();

		// are we operating on one SN and one device type or multiple SNs and 
		// multiple device types?
		if(applyToAllDeviceTypes){
			for (String deviceType : this.deviceTypes) {
				serialNumbers.put(deviceType,
						new HashSet<String>(DeviceDatalogDatabaseImpl.getAvailableDatalogDBs(deviceType)));
			}
		}else{
			HashSet<String> set = new HashSet<String>();
			set.add(SN);
			serialNumbers.put(deviceTypes.get(0), set);
		}
		
		// compute scaling of progress
		message = dialogMessageResource.getMessage("DatalogsArchiveDialog.ProgressBar.prepareMessage");
		// Progress runs 0..100: the survey pass takes the first 10 and the archiving pass the
		// other 90. For example, 4 SNs give 2.5 per SN, and 30 months found afterwards give 3 per
		// month.
		maxNumber = 100;
		int actionNumber = 0;
		int queryNumber = 0;
		for (Set sns : serialNumbers.values()) {
			queryNumber += sns.size();
		}
		float j = (float) (10.0 / queryNumber);
		float totalNumber = 0;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// iterate over device types, SNs, polling the database to determine the necessary work
			for (String deviceType : serialNumbers.keySet()) {
				Set<String> sns = serialNumbers.get(deviceType);
				for (String serialNumber : sns) {
					if (this.isCancelled) {
						throw new FMApplicationException("throw");
					}

					/*
					 *  if this is automatic, check to make sure that this SN has stuff in the 
					 *  date range of intetest in the database. Can save a LOT of time.
					 *  if it doesn't, then skip opening the database completely. Store an empty
					 *  list of months so that the loop below won't do anything.
					 */

					if (this.isAuto) {
						// Null means there is no directory, no contents file or a read failure. An
						// empty list means there are no dates, so that SN is skipped.
						List<String> dates = DeviceDatalogDatabaseImpl.getAvailableDays(deviceType,serialNumber);
						// without a contents file the database has to be opened
						if (dates != null) {
							boolean foundADate = false;
							for (String dateStr : dates) {
								try {
									Date date = df.parse(dateStr);
									// if the date we are thinking about is in the range we want,
									// go and read it
									if (date.compareTo(endCal) <= 0) {										
										foundADate = true;
									} 
								} catch (ParseException e) {
									// couldn't parse the date, just move it along
									log.info("For " + serialNumber + " couldn't parse stored date:" + dateStr);
								}
							}
							if (!foundADate) {
								log.info("avoided opening db for:" + serialNumber);
								// Every SN gets an entry in map, empty or not, so the second pass
								// can always look it up.
								map.put(serialNumber, new ArrayList<String>());
								continue;
							}
						}
					}
					
					long startTime = System.currentTimeMillis();
					// The repository hands back the shared instance for this type/SN. After
					// cleanShutdown, a later getConnection reconnects it, so the second pass can
					// reuse it.
					Database impl = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(deviceType, serialNumber);
					long gotDBTime = System.currentTimeMillis();
					List<String> yearAndMonth = new DatalogDao(impl).getYearMonthInRange(deviceType, startCal, endCal);
					long gotDaoTime = System.currentTimeMillis();

					log.debug("for " + serialNumber + " getting db:" + (gotDBTime - startTime)
							+ " getting dao:" + (gotDaoTime - gotDBTime));

					map.put(serialNumber, yearAndMonth);
					actionNumber += yearAndMonth.size();
					
					// rescale cumulative progress.
					totalNumber += j;
					this.currentNumber = Math.round(totalNumber);
					
					// clean up as we go.
					impl.cleanShutdown();
				}
			}
			// compute re-scaling of work.
			// doesn't handle re-scaling of GUI cleanly if 0 work is needed or a zero months are read.
			j = (float) (90.0 / actionNumber);

			// iterate over device types, SNs, polling the database to determine 
			// the necessary work on months and doing the work.
			for (String deviceType : serialNumbers.keySet()) {
				Set<String> sns = serialNumbers.get(deviceType);
				for (String serialNumber : sns) {

					// Months are taken from the first pass rather than queried again.
					List<String> yearAndMonth = map.get(serialNumber);
					if (yearAndMonth.size() == 0) {
						continue;
					}

					Database impl = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(deviceType, serialNumber);
					for (String yearMonth : yearAndMonth) {
						// Cancelling here throws before removeRowsFromDB, so database rows are
						// only removed for an SN whose months were all written.
						if (this.isCancelled) {
							throw new FMApplicationException("throw");
						}
						String baseDirName = getDataLogArchiveRootDirName() + deviceType + "/" + serialNumber + "/";
						// Each entry must contain a "-" between year and month, or ym[1] throws.
						String[] ym = yearMonth.split("-");
						String fileName = DatalogArchive.makeFileName(serialNumber, ym[0], ym[1]);
						// Kept in a field so setCancel can reach the archive being written.
						archive = new DatalogArchive(deviceType, baseDirName + fileName, true);
						message = dialogMessageResource.getMessage("DatalogsArchiveDialog.ProgressBar.message",new String[]{serialNumber,yearMonth});
						archive.update(yearMonth, startCal, endCal);
						totalNumber += j;
						this.currentNumber = Math.round(totalNumber);
					}
					// Rows are removed only after the archive files for the range are written. The
					// contents file is then rebuilt so the auto check sees the remaining days.
					if (!yearAndMonth.isEmpty()) {
						DatalogDao datalogDao = new DatalogDao(impl);
						datalogDao.removeRowsFromDB(deviceType, startCal, endCal);
						log.debug("update datalog contents file for " + serialNumber);
						DeviceDatalogDatabaseImpl.updateContentsFile(impl, deviceType, serialNumber);
					}
					impl.cleanShutdown();
				}
			}
		} catch (SQLException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("DatalogArchiveError");
		}
	}

	/**
	 * Fills archivedLogs (year -> month -> contents info) from the valid .fmdl files under the
	 * first device type and SN. A missing or unreadable folder leaves the map empty.
	 */
	private void obtainLogInfo() {
		// make the base dir name
		String baseDirName = getDataLogArchiveRootDirName() + deviceTypes.get(0) +"/"+ SN;
		
		File baseDir = new File(baseDirName);
		if(!baseDir.exists()){
			log.info("No base archive dir:" + baseDir);
		}
		else if(!baseDir.canRead()){
			log.warn("base archive dir exists but is unreadable:" + baseDir);
		}else{
			// if we have an archive directory for this device, iterate over the archive files in it
			File[] files = baseDir.listFiles();
			for (File file : files) {
				if(file.getName().endsWith(".fmdl")){
					// if this is one of our archive flat files, extract the info from it
					DatalogArchive archive = new DatalogArchive(deviceTypes.get(0),file.getAbsolutePath(),false);
					if(archive.isValid()){
						int year = archive.getYear();
						int month = archive.getMonth();
						if(!archivedLogs.containsKey(year)){
							HashMap<Integer,HashMap<Integer,Integer>> newEmptyYear = new HashMap<Integer,HashMap<Integer,Integer>>();
							archivedLogs.put(year, newEmptyYear);
						}
						// put the (unsorted) contents in the map
						archivedLogs.get(year).put(month, archive.extractContentsInfo());
					}
				}					
			}
		}
	}
	
	/**
	 * The configured archive location wins, and the default under the datalog root is used only if
	 * it is unset.
	 */
	public static String getDataLogArchiveRootDirName() {
		String archiveDir = Util.getDatalogProperty(archiveLocationProperty);
		if(archiveDir == null){
			archiveDir = getDefaultRootDirName();
		}
		return archiveDir;
	}	

	public static String getDefaultRootDirName() {
		// dlArchiveDir ends in a separator, so callers can append deviceType straight onto the
		// result.
		return Util.getApplicationProperties("database.datalogs.location.url") + "/" + DatalogArchiveManager.dlArchiveDir;
	}


	public HashMap<Integer,HashMap<Integer,HashMap<Integer,Integer>>> getArchivedLogs(){
		return archivedLogs;
	}

	@Override
	public int getCurrentNumber() {
		return this.currentNumber;
	}

	@Override
	public String getDisplay() {
		return this.message;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public int getMaxNumber() {
		return this.maxNumber;
	}

	@Override
	public boolean getResults() {
		return this.results;
	}
	
	@Override
	public boolean isWrong() {
		return this.isWrong;
	}

	@Override
	public Object process() {
		// results stays false unless archive completes. Any exception, including the one thrown on
		// cancel, sets isWrong.
		this.results = false;
		try {
			this.archive(this.startDate, this.endDate);
			this.results = true;
		}catch (Exception e) {
			this.isWrong = true;
			log.error("Error: ", e);
		}
			
		return this.results;
	}

	@Override
	public void setCancel(boolean cancel) {
		this.isCancelled = cancel;
		if (this.archive != null) {
			this.archive.setCancel();
		}
	}
	
	/**
	 * The database is shut down and dropped from the repository before its files go, so the cached
	 * instance is not handed out again.
	 */
	private void removeDatalogFolder(String SN, String devType, Database impl) {

		// shutdown the connection to this database
		try {
			impl.shutdown();
			DatalogDatabaseRepository.remove(impl.getDatabaseLocation());
		} catch (SQLException e1) {
			log.warn("unable to obtain log database");
			return;
		}
		
		File logsDir = new File(Util.getApplicationProperties("database.datalogs.location.url"));

		File deviceTypeDir = new File(logsDir,devType);
		File SNdir = new File(deviceTypeDir,SN);
		log.debug("dir:" + SNdir + " exists:" + SNdir.exists());
		// Only direct children are deleted. SNdir.delete succeeds only once the directory is
		// empty, and a failure is logged.
		File[] files = SNdir.listFiles();
		for (File file : files) {
			boolean success = file.delete();
			if(!success){
				this.log.info("unable to remove:"+file);
			}
		}
		boolean success = SNdir.delete();
		if(!success){
			this.log.info("unable to remove:"+SNdir);
		}
	}
	
	/**
	 * iterate over the database type / sn pairs and remove either all of the data, or
	 * the data from a date range, depending on the flag. 
	 * @param removeAll
	 * @throws FMApplicationException 
	 */
	public void removeDatalogs(boolean removeAll) throws FMApplicationException{

		HashMap<String,Set<String>> serialNumbers = new HashMap<String,Set<String>>();
		
		if(this.applyToAllDeviceTypes){
			for (String deviceType : this.deviceTypes) {
				serialNumbers.put(deviceType,
						new HashSet<String>(DeviceDatalogDatabaseImpl.getAvailableDatalogDBs(deviceType)));
			}
		}else{
			HashSet<String> set = new HashSet<String>();
			set.add(SN);
			serialNumbers.put(deviceTypes.get(0), set);
		}

		for (String deviceType : serialNumbers.keySet()) {
			Set<String> sns = serialNumbers.get(deviceType);
			for (String serialNumber : sns) {
				Database impl = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(deviceType, serialNumber);

				DatalogDao datalogDao;
				try {
					datalogDao = new DatalogDao(impl);
				
					// remove all datalogs; 
					if(removeAll) {
						// if there are archives for this device - just remove the table rows
						ArrayList<String> list = new ArrayList<>();
						list.add(deviceType);
						// getInfo=true makes this manager scan the archive folder for this SN. An
						// empty map means there are no valid archive files.
						DatalogArchiveManager manager = new DatalogArchiveManager(list,serialNumber,true);
						Map archivedLogs = manager.getArchivedLogs();

						if(archivedLogs.isEmpty()){
							// if there are no archives for this serial number
							// remove the whole folder from filesystem;
							removeDatalogFolder(serialNumber, deviceType, impl);
						}else{
							datalogDao.removeAllRowsFromDB(deviceType);
						}
					}else{
						// remove a range of datalogs
						datalogDao.removeRowsFromDB(deviceType,this.startDate, this.endDate);
						DeviceDatalogDatabaseImpl.updateContentsFile(impl, deviceType, serialNumber);
					}
					log.debug("update datalog contents file for " + serialNumber);
				} catch (SQLException e) {
					// The first SQL failure stops the remaining device types and SNs.
					throw new FMApplicationException("DatalogRemoveError");
				}
			}
		}
	}

	public void setAuto(boolean b) {
		this.isAuto  = b;
	}

	public boolean isCancelled(){
		return this.isCancelled;
	}
}
