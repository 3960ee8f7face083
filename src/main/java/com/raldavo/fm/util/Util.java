/*
 * Static helpers used across the application for configuration files, file and zip handling,
 * dates, number formatting and the byte-level encodings used to talk to instruments and docks.
 * Most configuration getters first read the data directory ("database.application.definition.dir")
 * from the file named by propertyFileName. They then load one or more property files in order, and
 * a key in a later file replaces the same key from an earlier one. Save methods rewrite only the
 * copy inside the data directory, so that copy wins on the next read. The protocol helpers convert
 * between hex text, byte arrays and C-style integers and floats, some with fixed scale factors
 * that are undone by a matching helper. Apart from the logger and the static file-name fields, no
 * state is kept, and setPropertyFileName changes the root file for every later lookup.
 */
package com.raldavo.fm.util;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.fm.database.AbstractTableUpdater;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.SavedFilterUpdater;
import com.raldavo.fm.database.SavedViewUpdater;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.QuattroCommunicationLink;
import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Base64;

/**
 * Holds only static members and no instance state; the mutable static propertyFileName is the
 * starting point of every configuration lookup below.
 */
public class Util {

	public static final String RELEASE_VERSION = "4.5.60"; 

	/**
	 * Not final because initLog reassigns it.
	 */
	static Logger log = Logger.getLogger("Util");
	

	/**
	 * Relative path, so it resolves against the working directory; replaced through
	 * setPropertyFileName, after which every getter reads the new file.
	 */
	public static String propertyFileName = "application.properties";
	public static String dbConnectionPropertyFileName = "dbConnection.properties";
	
	/**
	 * Read from both the working directory and the data directory, with the data-directory copy
	 * taking precedence; saveMemoryProperty writes only the data-directory copy.
	 */
	private static String memoryPropertyFileName = "memory.properties";
	
	private static String customizationPropertyFileName = "customization.properties";
	private static String customizationPropertyKey = "CUSTOMER";
	
	/**
	 * Layered over the main property file by getApplicationProperties(String), and deleted by
	 * resetToDefaultDB so that only the main file's values remain.
	 */
	private static String dbPropertyFileName = "db_settings.properties";
	
	private static String datalogPropertyFileName = "dl_settings.properties";

	public static final String YearMonthFormat="yyyy-MM";
	
	public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
	public static final String BT_DATE_FORMAT = "dd/MM/yyyy";
	public static final String BT_TIME_FORMAT = "HH:mm:ss";
	public static final String TIMESTAMP_FORMAT = DATE_FORMAT_YYYY_MM_DD + " " + BT_TIME_FORMAT;
	public static final String DATE_FORMAT_YYMM = "yyMM";
	
	/**
	 * Resolved once when the class loads; getPeriodStartEnd compares its localized labels against
	 * the caller's selection text.
	 */
	public final static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Returned by getBuildTime in place of a real build stamp when the build file is missing or
	 * unreadable.
	 */
	private final static String NO_BUILD = "--.--.--.--.--";
	/**
	 * Prepended to sensor and inlet value names in getTranslatedCertificateValue to form their
	 * message keys.
	 */
	private final static String CertificateTablePrefix = "CT_";	
	/**
	 * Memory-property key whose value "1" tells isDriverUpdateNeeded that the check already passed
	 * on an earlier run.
	 */
	private final static String driverUpdatedProperty = "driverUpdatedProperty";
	
	
	/**
	 * Reads the first line of the file "bld" in the data directory; the directory value is
	 * concatenated directly, so it must end with a separator. An empty file yields null rather
	 * than NO_BUILD.
	 */
	public static String getBuildTime(){

		String bldFileName = "";

		bldFileName = Util.getApplicationProperties("database.application.definition.dir")+"bld";
		

		File bldFile = new File(bldFileName);
		if(!bldFile.exists()){
			log.warn("build time file does not exist:" + bldFileName);
			return NO_BUILD;
		}
			
		try {
			BufferedReader in = new BufferedReader(new FileReader(bldFileName));
			// just read the first line
			String result = in.readLine();
			in.close();
			return result;
		}
		catch (IOException ioe) {
			log.warn("IOException trying to read build time file:" + bldFileName);
			return NO_BUILD;
		}
		

		
	}
	
	public static String getReleaseVersion(){
		return RELEASE_VERSION;
	}
	
	/**
	 * Streams src into dst in 1 KB chunks until read returns -1, then copies the source's
	 * modification time onto dst; both streams are closed in the finally block even when a read or
	 * write throws.
	 */
	public static void copy(File src, File dst) throws IOException {
		

		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try{
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			dst.setLastModified(src.lastModified());
		} 
		finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Returns the Base64 text of the SHA message digest of the UTF-8 bytes. The result is one-way:
	 * equal inputs give equal output, and decrypt cannot reverse it. A SHA digest is 20 bytes, so
	 * the output is always 28 Base64 characters.
	 */
	public static synchronized String encrypt(String plaintext) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			log.error("Unavailable message digest", e);
		}
		try {
			md.update(plaintext.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error("Unsupported encoding", e);
		}
		byte raw[] = md.digest();
		String hash = Base64.getEncoder().encodeToString(raw);
		return hash;
	}
	

	/**
	 * Hex-decodes the text, then runs TEA decryption with FMConstants.TEA_KEY over each full
	 * 8-byte block. Any bytes after the last full block stay zero in the output. The bytes are
	 * read as US-ASCII and trimmed, which strips trailing NUL padding and whitespace. For example,
	 * 32 hex characters become 16 bytes, which is two blocks.
	 */
	public static String decrypt(String value) throws DecoderException {
		
		String result = "";
		byte decode[] = new Hex().decode(value.getBytes());
		TEAEngine teaEngine = new TEAEngine();
		teaEngine.init(false,new KeyParameter(FMConstants.TEA_KEY));
		byte []outBytes = new byte[decode.length];
		int num = decode.length / 8;
		for(int i=0; i < num; i++){
			teaEngine.processBlock(decode, i * 8, outBytes, i * 8);
		}
		try {
			result = new String(outBytes,"US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		return result.trim();
	}
	
	/**
	 * Clips a datalog archive month to a caller's range. The start is the later of the month's
	 * first day and startDate. The exclusive end is the earlier of the next month's first day and
	 * the day after endDate. yearMonth must be "year-month" with a numeric month, and endDate must
	 * not be null. Only year, month and day are set on the calendar, so both results keep the
	 * current time of day.
	 */
	public static Date[] getStartAndEndDateForDatalogArchive(String yearMonth, Date startDate, Date endDate){
		Date[] startAndEndDate = new Date[2];
		String[] yearAndMonth = yearMonth.split("-");
		Calendar startDayCalendar = Calendar.getInstance();
		startDayCalendar.set(Calendar.YEAR, Integer.valueOf(yearAndMonth[0]));
		// Calendar months are zero-based, so the text month 1 becomes Calendar.JANUARY (0).
		startDayCalendar.set(Calendar.MONTH, Integer.valueOf(yearAndMonth[1]) - 1);
		startDayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		long startTime = startDayCalendar.getTimeInMillis();
		if((startDate != null) && (startDate.getTime() > startTime)){
			startTime = startDate.getTime();
		}
		
		// After this add the calendar holds the first day of the next month, which serves as the
		// exclusive upper bound of the archive month.
		startDayCalendar.add(Calendar.MONTH, 1);
		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTime(endDate);
		// One day is added so that the whole of endDate falls before the exclusive bound.
		endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
		long endTime = startDayCalendar.getTimeInMillis();
		
		if(endDateCalendar.getTimeInMillis() < endTime)
			endTime = endDateCalendar.getTimeInMillis();
		
		startAndEndDate[0] = new Date(startTime);
		startAndEndDate[1] = new Date(endTime);
		
		return startAndEndDate;
	}
	
	/**
	 * Plain Base64 of the platform-default-charset bytes, which decryptEmailPassword reverses.
	 */
	public static String encryptEmailPassword(String plaintext) {
		String hash = Base64.getEncoder().encodeToString(plaintext.getBytes());
		return hash;
	}

	/**
	 * Appends pad until the length is reached and never truncates; for example, ("ab", 4, '.')
	 * gives "ab..", while ("abcdef", 4, '.') stays "abcdef".
	 */
	public static String RightPadder(String originalString, int length, char pad) {

		StringBuilder sb = new StringBuilder(originalString);
		while (sb.length() < length) {

			sb.append(pad);
		}
		return sb.toString();
	}

	/**
	 * Parses the number between the last '[' and the final character, so "Fault [42]" gives 42.
	 * The text is assumed to end with ']'. Without any '[', the result is 0.
	 */
	public static long getQuattroInstrumentErrorNumber(String unitStatus) {
		int index = unitStatus.lastIndexOf("[");
		if(index >= 0){
			return Long.valueOf(unitStatus.substring(index+1,unitStatus.length()-1)).longValue();	
		}else{
			return 0L;
		}
			
	}

	/**
	 * Reads bytes until a 0 byte or the end of the stream (-1), consuming the terminator. Each
	 * byte 1–255 becomes the char with that code.
	 */
	public static String getNULLTerminatedString(ByteArrayInputStream inputStream) {

		StringBuffer stringBuffer = new StringBuffer();
		int read = 0;
		while ((read = inputStream.read()) > 0) {
			stringBuffer.append((char) read);
		}
		return stringBuffer.toString();

	}

	/**
	 * Same termination rules as getNULLTerminatedString, but each byte is appended as two
	 * upper-case hex digits, so the bytes 0x1A 0x05 give "1A05".
	 */
	public static String getNULLTerminatedStringAsByteEncode(ByteArrayInputStream inputStream) {

		StringBuffer stringBuffer = new StringBuffer();
		int read = 0;
		while ((read = inputStream.read()) > 0) {
			try {
				String upperCase = new String(new Hex().encode(new byte[] { (byte) read }), "US-ASCII").toUpperCase();
				stringBuffer.append(upperCase);
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}

		}
		return stringBuffer.toString();

	}
	
	/**
	 * A missing setting, or one equal to 0, becomes 10000. This keeps unset alarms from ever being
	 * picked as the lowest set point when the values are sorted. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int getAlarm(String settings) {
		int alarm = 10000;
		if(settings != null){
			alarm = Integer.valueOf(settings);
			if(alarm == 0){
				alarm = 10000;
			}
		}
		
		return alarm;
		
	}
	/**
	 * Cuts the value at ".000000000", so "12:00:00.000000000" becomes "12:00:00". That suffix must
	 * be present, because indexOf returns -1 otherwise and substring throws. Null passes through
	 * as null.
	 */
	public static String stripOffNanoSeconds(String value) {
		
		String result = null;
		if(value != null){
			
			result = value.substring(0, value.indexOf(".000000000"));
		}
		return result;
	}

	/**
	 * Writes H2S_deadzone_max from the lowest H2S alarm set point, with a ceiling of 14 here
	 * rather than the 15 used for MaxXT.
	 */
	public static void adjustQuattroBaselineBlankingMax(Map<String,String> settings){
		
		int lowestSetAlarm = getLowestAlarmSetPoint(settings);
		int blanking = 14;
		 
		// Examples: a lowest alarm of 20 leaves 14, 12 gives 7, and 8 gives 3, which the check
		// below raises to 5.
		if (lowestSetAlarm < (blanking + 5)) {
			blanking = (lowestSetAlarm - 5);
		}            
        if (blanking < 5) {
            blanking = 5;
        }
		settings.put("H2S_deadzone_max", String.valueOf(blanking));
		
}
	public static void adjustMaxXTBaselineBlankingMax(Map<String,String> settings) {
//      Determine the lowest alarm setpoint; when it is below 15, set the H2S
//      deadzone max to 5 units (ppm) below it, but never under 5.
//      Otherwise the deadzone max stays at 15.
        int lowestSetAlarm = getLowestAlarmSetPoint(settings);
 
        Integer blanking = 15;
 
        // Calculate H2SDeadZoneMax
        if (lowestSetAlarm < blanking) {
            // Examples: a lowest alarm of 12 gives 7, and 9 gives 4, which is then raised to 5.
            blanking = lowestSetAlarm - 5;
        }
 
        if (blanking < 5) {               
            blanking = 5;
        }
 
        settings.put("H2S_deadzone_max", String.valueOf(blanking));

}
	
	/**
	 * Applies the MaxXT rule unchanged to the settings map.
	 */
	public static void adjustMicroClipXTBaselineBlankingMax(Map<String,String> settings){
		adjustMaxXTBaselineBlankingMax(settings);
		
	}
	
	/**
	 * Applies the same 15/5 rule as the MaxXT variant, but reads the four alarms from the sensor
	 * data page through getAlarm on their text form. It writes the result back into that page's
	 * dead-zone maximum rather than into a settings map.
	 */
	public static void adjustMicroClipXTBaselineBlankingMaxThroughIRLink(SensorDataPage h2sData) {
		int h2sLowAlarm = getAlarm(h2sData.getAlarmLow().toString());
        int h2sHighAlarm = getAlarm(h2sData.getAlarmHigh().toString());  
        int h2sTWAAlarm = getAlarm(h2sData.getAlarmTwa().toString());
        int h2sSTELAlarm = getAlarm(h2sData.getAlarmStel().toString());
        
        int[] alarms ={h2sLowAlarm, h2sHighAlarm, h2sTWAAlarm, h2sSTELAlarm};
        Arrays.sort(alarms);
        int lowestSetAlarm = alarms[0];
        
        Integer blanking=15;
        if(lowestSetAlarm < blanking)
        {
        	blanking = lowestSetAlarm-5;
        	// The floor of 5 is only needed inside this branch, because when the lowest alarm is
        	// 15 or more the value stays at 15.
        	if(blanking <5)
        		blanking=5;
        }
        UnsignedShort h2sBlank= new UnsignedShort(blanking.longValue());
        h2sData.setDeadZoneMax(h2sBlank);
	}

	/**
	 * Sorts the four H2S alarm values and returns the smallest. Keys that are absent or zero count
	 * as 10000 through getAlarm, so they never win unless all four are unset.
	 */
	private static int getLowestAlarmSetPoint(Map<String, String> settings){
		
		int h2sLowAlarm = getAlarm(settings.get("H2S_low_alarm"));
		int h2sHighAlarm = getAlarm(settings.get("H2S_high_alarm"));
		int h2sTWAAlarm = getAlarm(settings.get("H2S_twa_alarm"));
		int h2sSTELAlarm = getAlarm(settings.get("H2S_stel_alarm"));
		
		int[] alarms ={h2sLowAlarm, h2sHighAlarm, h2sTWAAlarm, h2sSTELAlarm};
		Arrays.sort(alarms);
		int lowestSetAlarm = alarms[0];
		return lowestSetAlarm;
		
	}

	/**
	 * Parses the date as yyyy-MM-dd, adds the days through Calendar (negative values go back), and
	 * formats it the same way. Calendar.add carries into months and years, so the last day of a
	 * month plus 1 gives the first day of the next month.
	 */
	public static String addDateByNumberofDays(String dateString, int numberOfDays) {
		
		Date date =null;
		try {
			date = parseDateString(dateString,DATE_FORMAT_YYYY_MM_DD);
		} catch (ParseException e) {
			log.error("Error: ", e);
		}
		 Calendar instance = Calendar.getInstance();
		 instance.setTime(date);
		 instance.add(Calendar.DATE, numberOfDays);
		 
		return formateDate(instance.getTime(),DATE_FORMAT_YYYY_MM_DD);
		
		
	}

	/**
	 * Deletes the entries of dir whose names fully match the regex pattern, or all entries when
	 * pattern is null. A directory that does not exist is ignored. Failed deletions are only
	 * logged.
	 */
	public static void removeFilesUnderDir(String dir, boolean recursively, String pattern) {
		File fileDir = new File(dir);
		if(fileDir.exists()){
			File [] files= fileDir.listFiles();
			for (File file : files) {
				// Recursing first empties a subfolder, so the delete below can succeed;
				// File.delete removes a directory only when it is empty.
				if(recursively && file.isDirectory()){
					removeFilesUnderDir(file.getAbsolutePath(), true, pattern);
				}
				if(pattern == null || Pattern.matches(pattern, file.getName())){
					boolean deleted = file.delete();
					if(!deleted){
						log.info("can not delete file:"+file.getName());
					}
				}

			}
			// In recursive mode the folder itself, including the top-level dir passed in, is
			// removed once nothing is left in it.
			if(recursively && (fileDir.list().length == 0)){
				fileDir.delete();
			}
		}
		
	}

	/**
	 * Returns the absolute millisecond gap between scheduledDate and SystemClock's time rather
	 * than the host clock, so past and future dates give the same positive value.
	 */
	public static long getTimeDifferenceFromNow(Date scheduledDate) {

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(SystemClock.getInstance()
				.getTime());
        
   
        Calendar scheduledDateCalendar = Calendar.getInstance();
        scheduledDateCalendar.setTime(scheduledDate);
		final long timeDifference = Math.abs(scheduledDate.getTime() - SystemClock.getInstance().getTime());
		return timeDifference ;
	}


	/**
	 * Builds a WHERE filter that keeps rows whose time column is at or after the moment daysAgo
	 * days before now. The time column is chosen by the first table in the FROM text. The literal
	 * comparison uses the yyyy-MM-dd HH:mm:ss format in the default time zone.
	 */
	public static SqlSelectQueryFilter getDaysAgoWhereFilter(String tableName, String daysAgo) {
		
		HashMap<String,String> tableTimeColMap = new HashMap<String, String>();
		tableTimeColMap.put("IXBumpLog", "IXBumpLog.TestTime");
		tableTimeColMap.put("IXCalibrationLog", "IXCalibrationLog.TestTime");
		tableTimeColMap.put("IXEventLog", "IXEventLog.StartTime");
		tableTimeColMap.put("IXGasAlarmLog", "IXGasAlarmLog.StartTime");
		tableTimeColMap.put("IXGasReadingLog", "IXGasReadingLog.LogTime");
		tableTimeColMap.put("IXMessageLog", "IXMessageLog.DateTime");
		tableTimeColMap.put("IntellidoXTestResults", "TestDateTime");
		
		String timeColumnName = "";
		// For "A, B" the first name is "A". Text containing "join" is split on spaces instead, so
		// "IXBumpLog join X on ..." gives "IXBumpLog" and then "IXBumpLog.TestTime".
		String firstTableName = tableName.split(",")[0].trim();
		if(tableName.indexOf("join")>=0){
			firstTableName = tableName.split(" ")[0].trim();
		}
		if(firstTableName.equalsIgnoreCase("IntellidoXTestResults")){
			timeColumnName = "TestDateTime";
		} else if(firstTableName.endsWith("Events")){
		    timeColumnName = firstTableName +".StartTime";
	    } else if(firstTableName.endsWith("DataLog")){
		    timeColumnName = "LogTime";
	    } else{
	    	// Names not in the map, and not ending in "Events" or "DataLog", leave the column
	    	// null, and null is concatenated into the condition text.
	    	timeColumnName = tableTimeColMap.get(firstTableName);
		}
		Calendar instance = Calendar.getInstance();
		// daysAgo must be integer text; a negative value moves the cutoff into the future.
		instance.add(Calendar.DAY_OF_MONTH, -Integer.valueOf(daysAgo));
		String timeString = formateDate(instance.getTime());
		
		return new SqlSelectQueryFilter(tableName, Arrays.asList( new SqlSelectQuery.WhereCondition("AND ", timeColumnName + ">='" +timeString+"'")));
	}

	/**
	 * Big-endian four-byte form of num; 300 gives 00 00 01 2C.
	 */
	public static byte[] getLongInC(int num) {
		ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
		lengthBuffer.putInt(num);
		return lengthBuffer.array();
	}

	/**
	 * Applies removeFilesUnderDir recursively, but only inside subfolders whose names are known
	 * device names from Devices. Loose files and other folders at the top level are left
	 * untouched.
	 */
	public static void removeDatalogArchiveFilesUnderDir(String dir, String pattern) {
		File fileDir = new File(dir);
		if(fileDir.exists()){
			File [] files= fileDir.listFiles();
			for (File file : files) {
				if(file.isDirectory()){
			         if(Devices.getDeviceNames().contains(file.getName())){
			        	 removeFilesUnderDir(file.getAbsolutePath(), true, pattern);
			         }
						
				}
			}
		
		}
		
	}
	/**
	 * The MIME decoder skips line breaks and other non-alphabet characters. Input that still fails
	 * to decode is logged and yields an empty string.
	 */
	public static String decryptEmailPassword(String encrypedText) {
		byte[] bytes = new byte[0];
		try {
			bytes = Base64.getMimeDecoder().decode(encrypedText);
		} catch (IllegalArgumentException e) {
			log.error("Error: ", e);
		}
		return new String(bytes);
	}


	public static boolean isValidEmailAddress(String emailAddress) {
		 
        if (emailAddress == null) {
        	return false;
        }
        
        return java.util.regex.Pattern.matches(
                ".+@.+", 
                emailAddress);	
	}


	public static boolean isValidSubnetMask(String subnetMask) {
		try {
			Inet4Address address = (Inet4Address) InetAddress.getByName(subnetMask);
			byte[] addressBytes = address.getAddress();
			Integer maskInt = (addressBytes[0] & 0xFF) << 24 | (addressBytes[1] & 0xFF) << 16 | (addressBytes[2] & 0xFF) << 8 | (addressBytes[3] & 0xFF) << 0;
			
			Integer[] set = new Integer[32];
			// set[31] is only the top bit; each lower index adds bit i, so set[i] has bits 31 down
			// to i set and set[0] is 0xFFFFFFFF.
			set[31] = Integer.MIN_VALUE;
			for(int i= 30; i>=0; i--){
				set[i] = 1<<i | set[i+1];
			}
			return Arrays.asList(set).contains(maskInt);
		} catch (UnknownHostException e) {
				return false;
		}
		
	}

	/**
	 * Runs the update check for the Saved_Views or Saved_Filters table; any other table name does
	 * nothing.
	 */
	public static void populateData(String tableName) {
		AbstractTableUpdater updater = null;
		if(tableName.equals("Saved_Views")){
			updater = new SavedViewUpdater();
		}
		if(tableName.equals("Saved_Filters")){
			updater = new SavedFilterUpdater();
		}
		if(updater != null){
			updater.checkForUpdate();
		}
		
		
	}
	

	/**
	 * Returns {start, end} dates for a localized period label, moving nowCalendar in place, so the
	 * caller's calendar is changed. Only the day fields move, so both dates keep the calendar's
	 * time of day. A label that matches none of the four messages returns both entries null.
	 */
	public static Date[] getPeriodStartEnd(Calendar nowCalendar, String periodSelection) {
		int startEnd[] = new int[2];
		//		start/end entry in int array for week and date selections
		final int PERIOD_START = 0;
		final int PERIOD_END = 1;
		startEnd[PERIOD_START] = 0;
		startEnd[PERIOD_END] = 0;
		
		Date[] startEndDate = new Date[2];
				
			// In a Brazilian default locale the week is forced to start on Sunday before the week
			// offsets are computed.
			if (java.util.Locale.getDefault().getCountry().equals ("BR")) {
				nowCalendar.setFirstDayOfWeek (Calendar.SUNDAY);
				}
			
			int dayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);
			int firstDayOfWeek = nowCalendar.getFirstDayOfWeek();
			if(periodSelection.equals(dialogMsgResource.getMessage("ThisWeek"))){
				// Current week; end date is today,
				// start date is the first day of the week.
				startEndDate[PERIOD_END] = nowCalendar.getTime();
				// With Sunday first (1) and today Wednesday (4), this moves back 3 days to Sunday.
				nowCalendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - (firstDayOfWeek)));
				startEndDate[PERIOD_START] = nowCalendar.getTime();
			
				startEnd[PERIOD_START] = (dayOfWeek - 1);
				startEnd[PERIOD_END] = 0;
				
			}else if(periodSelection.equals(dialogMsgResource.getMessage("LastWeek"))){
				// Last week; end date is the day before this week's first day,
				// start date is six days before that.
				nowCalendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - (firstDayOfWeek) +1));
				// In the same example (first day 1, today 4), the step above moves back 4 days to
				// Saturday, and the step below moves back 6 more to the Sunday before it.
				startEndDate[PERIOD_END] = nowCalendar.getTime();
				nowCalendar.add(Calendar.DAY_OF_MONTH, -6);
				startEndDate[PERIOD_START] = nowCalendar.getTime();
				
				startEnd[PERIOD_START] = (dayOfWeek + 6);
				startEnd[PERIOD_END] = + (dayOfWeek);
				
			}else if(periodSelection.equals(dialogMsgResource.getMessage("ThisMonth"))){
				startEndDate[PERIOD_END] = nowCalendar.getTime();
				// Keeps the current month and time of day and only resets the day to the 1st.
				nowCalendar.set(Calendar.DAY_OF_MONTH, 1);
				startEndDate[PERIOD_START] = nowCalendar.getTime();
				
			}else if(periodSelection.equals(dialogMsgResource.getMessage("LastMonth"))){
				// Calendar.add clamps the day when the earlier month is shorter, but the day is
				// reset to 1 right after, so the start is always that month's first day; the end
				// then takes getActualMaximum for that month.
				nowCalendar.add(Calendar.MONTH, -1);
				nowCalendar.set(Calendar.DAY_OF_MONTH, 1);
				startEndDate[PERIOD_START] = nowCalendar.getTime();
				nowCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.getActualMaximum(Calendar.DATE));
				startEndDate[PERIOD_END] = nowCalendar.getTime();
				
			}
			
			return startEndDate;
	}
	/**
	 * Compares the first three dot-separated numeric parts in order, with missing parts counted as
	 * 0. A null second version counts as older. Non-numeric parts throw NumberFormatException.
	 */
	public static boolean firstVersionGreaterThanSecond(String first, String second){

		if(second == null){
			return true;
		}
		
		
		int []firstInt = new int[3];
		String[] firstString = first.split("\\.");
		int firstStringLength = firstString.length > 3 ? 3 :firstString.length;
		for (int i = 0; i < firstStringLength; i++) {
			firstInt[i]=Integer.valueOf(firstString[i]);
		}
		int []secondInt = new int[3];
		String[] secondString = second.split("\\.");
		int secondStringLength = secondString.length > 3 ? 3 :secondString.length;

		for (int i = 0; i < secondStringLength; i++) {
			secondInt[i]=Integer.valueOf(secondString[i]);
		}
		boolean result = false;
		// For example, "4.5.60" against "4.5.59" returns true at the third part, and "4.5" against
		// "4.5.0" ties and falls through.
		for (int index = 0; index < firstInt.length; index++) {
			if(firstInt[index]  > secondInt[index]){
				return true;
			}
			if(firstInt[index]  < secondInt[index]){
				return false;
			}
		}
		// When the first three parts tie, the result is true whenever the fourth parts differ as
		// text, with a missing fourth part treated as empty, and false when they are equal.
		if(!result && ((firstString.length > 3) || (secondString.length > 3))){
			
			String fourthDigitFirstString ="";
			if(firstString.length > 3){
				fourthDigitFirstString = firstString[3];
			}
			String fourthDigitSecondString ="";
			if(secondString.length > 3){
				fourthDigitSecondString = secondString[3];
			}
			if(!fourthDigitFirstString.equals(fourthDigitSecondString))
			return true;
		}
		return result;
		
	}
	
	/**
	 * Returns true when the major part of the os.version property is at least 6. If that part
	 * cannot be parsed, the default of 6 applies and the result is true.
	 */
	public static boolean isAtleastVista(){
		String osVersion = System.getProperty("os.version");
		String[] split = osVersion.split("\\.");
		int version = 6;
		try{
			version = Integer.valueOf(split[0]);
		}catch(Exception e){
			
		}
	
		return version >= 6;
	}
	
	/**
	 * Streams src into dst in 1 KB chunks; the source file is left in place and its modification
	 * time is not copied. The streams are closed only after the loop completes normally.
	 */
	public static void move(File src, File dst) throws IOException {
		
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Tries the database message bundle first; when the lookup gives back the column name itself,
	 * the table-specific name from DBTableMgr is used instead.
	 */
	public static String getCustomReportColumnName(String table, String col) {
		
		String translatedCol = null;
		translatedCol = MessageResourceFactory.getDatabaseMessageResource().getMessage(col);
		if(col.equals(translatedCol)){
			translatedCol = DBTableMgr.translateColumnName(table, col);
		}
		return translatedCol;

	}

	/**
	 * Translates a certificate value. "blank" becomes the localized blank text in angle brackets.
	 * Names starting with Sensor1 or Inlet1 are looked up under the CT_ prefix. Everything else
	 * uses the column translation of IntellidoXTestResults.
	 */
	public static String getTranslatedCertificateValue(String value) {
		
		 String sensor_SQL_name_start = "Sensor1";
		 String inlet_SQL_name_start = "Inlet1";
		 
		String translatedValue = null;
		if(value.equals("blank")){
			return "<"+MessageResourceFactory.getDialogMessageResource().getMessage("blank")+">";
		}
		translatedValue = DBTableMgr.translateColumnName("IntellidoXTestResults", value);
		if(value.startsWith(sensor_SQL_name_start) || value.startsWith(inlet_SQL_name_start)){
			translatedValue = MessageResourceFactory.getDatabaseMessageResource().getMessage(CertificateTablePrefix + value);

		}
		
		return translatedValue;

	}

    /**
     * Zips the direct children of dir only. A subfolder cannot be opened as a FileInputStream, so
     * its presence makes compressFiles return false.
     */
    public static boolean compressDir(File dir, String zipFileName){
		File[] files = dir.listFiles();
		String []fileNames = new String[files.length];
		for(int idx = 0; idx < files.length; idx++) {
			fileNames[idx] = files[idx].getAbsolutePath();
		}
		return compressFiles(fileNames, zipFileName);
    }

    /**
     * Writes each input file as one zip entry named by its last path segment. Any open or write
     * failure logs and returns false at once. Two inputs with the same base name make putNextEntry
     * throw, which also returns false.
     */
    public static boolean compressFiles(String []inFileNames, String outFileName){

		byte[] buf = new byte[1024];
		File outFile = new File(outFileName);
		ZipOutputStream out;
		try {
			out = new ZipOutputStream(new FileOutputStream(outFile.getAbsolutePath()));
		}
		catch (FileNotFoundException e) {
			log.warn("unable to find compress target:"+outFileName);
			return false;
		}
		for(String inFileName : inFileNames){
	        FileInputStream in;
			try {
				in = new FileInputStream(inFileName);
			}
			catch (FileNotFoundException e) {
				log.warn("unable open compress source:" + inFileName);
				return false;
		}

	        // Only the part after the last File.separator is kept, so the archive is flat and
	        // holds no folder structure.
	        ZipEntry entry = new ZipEntry(getName(inFileName));
	        try {
				out.putNextEntry(entry);

		        // Transfer bytes from the file to the ZIP file
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		        // Complete the entry
		        out.closeEntry();
		        in.close();
			}
			catch (IOException e) {
				log.warn("unable to write compress source:" + inFileName +" to:" + outFileName);
				return false;
			}
		}
        // Complete the ZIP file
        try {
			out.close();
		}
		catch (IOException e) {
			log.warn("unable to finalize compress target:" + outFileName);
			return false;
		}
        return true;
    }
    
    /**
     * Extracts every entry into outDir and returns true on success. With checkDBFiles set, it
     * returns true only if all three database file names were among the entries. outDir is
     * concatenated directly with entry names, so it must end with a separator.
     */
    public static boolean decompressFiles(String zipFileName, String outDir, boolean checkDBFiles){
		ZipInputStream in = null;
		File file = null;
		
		file = new File(zipFileName);
		
        try {
    	    // Open the ZIP file
    		in = new ZipInputStream(new FileInputStream(file.getAbsolutePath()));

    	} catch (IOException e) {
			log.warn("decompressFiles: Unable to find zip file:" + zipFileName);
    		return false;
    	}

		try {
			File dir = new File(outDir);
	        if(!dir.exists()){
	        	dir.mkdir();
	        }
	        // The canonical base gains a trailing separator so that a sibling folder such as
	        // "out2" cannot pass the prefix test for "out".
	        String basePath = dir.getCanonicalPath();
	        if(!basePath.endsWith(File.separator)){
	        	basePath += File.separator;
	        }
	        // Without the database check, the existing files directly in outDir are deleted first,
	        // with no recursion; with the check, files not in the archive are kept.
	        if(!checkDBFiles){// only clear the target folder when DB files are not checked
	        	removeFilesUnderDir(outDir, false, null);
	        }
	        ArrayList<String> DBFiles = new ArrayList<String>();
			DBFiles.add("fmdb.log");
			DBFiles.add("fmdb.properties");
			DBFiles.add("fmdb.script");
	        ZipEntry entry;
	        // Enumerate each entry
			while ((entry = in.getNextEntry()) != null) {
	        	
			String name = entry.getName();
			String outFileName = outDir + name;
			// An entry whose resolved path lies outside outDir, for example one containing "../",
			// is skipped and nothing is written for it.
			if(!new File(outFileName).getCanonicalPath().startsWith(basePath)){
				log.warn("decompressFiles: skipping entry outside target folder:" + name);
				continue;
			}
			// Each expected database file seen is crossed off the list; an empty list at the end
			// means all three were present.
			if(DBFiles.contains(name)){
				DBFiles.remove(name);
			}
			// Any existing file of the same name is removed before the entry is written over it.
			File curDBFile = new File(outFileName);
			if(curDBFile.exists()){
				curDBFile.delete();
			}
	        OutputStream out =new FileOutputStream(outFileName);
            // Write the contents to a file
            byte[] buf = new byte[1024];

			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
	
			out.close();
			// An extracted .script file is rewritten in place by migrateToNewDBVersion before the
			// next entry is read.
			if(outFileName.endsWith(".script")){
				migrateToNewDBVersion(outFileName);
			}
			
			}
			// Equivalent to: not checking, or checking with every expected database file found.
			if(!checkDBFiles || (checkDBFiles && DBFiles.isEmpty()))
				return true;
			else
				return false;
			
			
		} catch (IOException ioe) {
			log.warn("decompressFiles: Unable to extract and write files from:" + zipFileName);
			return false;
		}
		finally{
			if(in != null){
				try {
					in.close();
				}
				catch (IOException e) {
					log.error("Error: ", e);
				}
			}

		}

		
    }

	/**
	 * Copies dbFile to dbFile + ".backup", overwriting any earlier backup, and then rewrites
	 * dbFile with migrateToNewDBVersion.
	 */
	public static void migrateToNewDB(String dbFile) throws IOException {

		String backupFileName = dbFile + ".backup";
		File backupDBFile = new File(backupFileName);
		if(!backupDBFile.exists()){
			backupDBFile.createNewFile();
		}
		FileUtils.copyFile(new File(dbFile), backupDBFile);
		migrateToNewDBVersion(dbFile);
		
	}

	/**
	 * Rewrites a database script line by line into a ".temp" file, then deletes the original and
	 * renames the temp file to the original name.
	 */
	private static void migrateToNewDBVersion(String outFileName) throws IOException,
			FileNotFoundException {
		String outTempFile = outFileName + ".temp";
		File tempFile = new File(outTempFile);
		if(tempFile.exists()){
			tempFile.delete();
		}
		tempFile.createNewFile();
		BufferedReader br = null;
		BufferedWriter bw = null;
			try{
			br = new BufferedReader(new FileReader(new File(outFileName)));
			bw = new BufferedWriter(new FileWriter(tempFile));
			String line = null;
			// Removes ",CONSTRAINT SYS_CT_nn UNIQUE(ID)" clauses, where nn is exactly two digits,
			// from CREATE statements only.
			String pattern = ",CONSTRAINT SYS_CT_[0-9]{2} UNIQUE\\(ID\\)";
			String pattern1 = ",UNIQUE\\(SERIALNUMBER\\)";
			System.out.println(System.currentTimeMillis());
			while((line = br.readLine()) != null){
				if(line.startsWith("CREATE")){
					line = line.replaceAll(pattern, "");
				}
				// The NETWORKPASSCODE column is inserted only when it is missing, so running the
				// rewrite again over a migrated script leaves that line unchanged.
				if(line.startsWith("CREATE MEMORY TABLE PUBLIC.NGDOCKS") && (!line.contains("NETWORKPASSCODE"))){
					line = line.replaceAll(pattern1, ",NETWORKPASSCODE VARCHAR(20),UNIQUE(SERIALNUMBER)");
				}
				bw.write(line);
				bw.newLine();
			}
			System.out.println(System.currentTimeMillis());
			}finally{
				if(br != null)
					br.close();
				if(bw != null)
					bw.close();
				new File(outFileName).delete();
				tempFile.renameTo(new File(outFileName));
			}
	}
	
	/**
	 * Cuts at the last dot anywhere in the string, so "a.tar.gz" gives "a.tar"; a dot in a folder
	 * name counts too.
	 */
	public static String getBaseName(String fileName) {
		int end = fileName.lastIndexOf(".");
        if (end == -1) {
            return fileName;
        }
        return fileName.substring(0, end);
	}

	/**
	 * Returns the text after the last dot. A name without a dot is returned whole, not as an empty
	 * string.
	 */
	public static String getExtension(String fileName) {
		int start = fileName.lastIndexOf(".");
        if (start == -1) {
            return fileName;
        }
        return fileName.substring(start+1);
	}
	/**
	 * Splits only on File.separator, so on Windows a path written with '/' comes back unchanged.
	 */
	public static String getName(String fileName) {
		int start = fileName.lastIndexOf(File.separator);
        if (start == -1) {
            return fileName;
        }
        return fileName.substring(start+1);
	}


	/**
	 * Reads the data directory from the main file, then looks the key up in the main file overlaid
	 * by the data directory's db_settings file, so a key there overrides the main file.
	 */
	public static String getApplicationProperties(String property) {
	
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		String propertyString = getApplicationProperties(new String[]{propertyFileName,dataDir+dbPropertyFileName},property);
		
		return propertyString;
	}
	
	/**
	 * Looks the key up only in IXICAPAndDestination.properties inside the data directory.
	 */
	public static String getIXProperty(String property) {
		
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		String propertyString = getApplicationProperties(new String[]{dataDir+"IXICAPAndDestination.properties"},property);
		
		return propertyString;
	}
	
	/**
	 * Takes the second comma-separated field of the IX property as hex and returns its first byte;
	 * for example, a value ending in ",1F" gives 0x1F. Hex errors are logged and give 0.
	 */
	public static byte getIXICAPDestination(String property) {
		
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		String propertyString = getApplicationProperties(new String[]{dataDir+"IXICAPAndDestination.properties"},property);
		byte destination = 0;
		try {
			byte[] bytes = propertyString.split(",")[1].getBytes("US-ASCII");
			destination = new org.apache.commons.codec.binary.Hex().decode(bytes)[0];
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
		}
		return destination;
	}

	/**
	 * Loads every existing file in array order into one Properties object, so a later file's key
	 * replaces an earlier one's. Missing files are skipped and read errors are logged. The result
	 * is null when no file defines the key.
	 */
	public static String getApplicationProperties(String [] filenames, String property) {

		Properties result = new Properties();
		for (int i = 0; i < filenames.length; i++) {
			File file = new File(filenames[i]);
			if (file.exists()) {	
				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					result.load(fileInputStream);
					fileInputStream.close();
				} catch (FileNotFoundException e) {
					log.warn(e);
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
		String value = result.getProperty(property);
		// On a system where isAtleastVista is true, values starting with "data" are made absolute
		// under the application-data folder from WinRegistryUtil plus two fixed folder names.
		if(value !=null && isAtleastVista() && value.startsWith("data")){
			value = WinRegistryUtil.getAppdataForVista()+"/"+"Northwind Instruments"+"/"+"Fleet Manager II"+"/"+value;
		}
		return value;
	}
	/**
	 * Reads the key from production/QA/config.txt below the data directory. The result is "" when
	 * the file cannot be opened and null when the file lacks the key.
	 */
	public static String getQAProductionProperty(String key) {
		
		
		String value = "";
		String configDir = getApplicationProperties("database.application.definition.dir")+"/production/QA";
		FileInputStream file = null;
		try {
				file = new FileInputStream(new File(configDir, "config.txt"));
				Properties property = new Properties();
				property.load(file);
				value = property.getProperty(key);
			} catch (FileNotFoundException e) {
				log.error("Error: ", e);
			} catch (IOException e) {
				log.error("Error: ", e);
			}
			finally{
				try{
				if(file != null){
					file.close();
				}
				} catch (IOException e) {
					log.error("Error: ", e);
				}
				
			}
		
		return value ;
	}

	/**
	 * Applies the same "data"-prefix rule as getApplicationProperties to any location string;
	 * other values and null pass through unchanged.
	 */
	public static String getOSDependentLocation(String location) {
		
		String osLocation = location;
		if(location !=null && isAtleastVista() && location.startsWith("data")){
			osLocation = WinRegistryUtil.getAppdataForVista()+"/"+"Northwind Instruments"+"/"+"Fleet Manager II"+"/"+location;
		}
		return osLocation;
	}
	
	/**
	 * Returns true only when the device cannot be enumerated through AtmelUSBJNI, the OS is
	 * "Windows XP", the patch number is below 3, and the registry shows no updated driver. A
	 * stored memory property of "1" skips the whole check.
	 */
	public static boolean isDriverUpdateNeeded() {
		
		String alreadyUpdated = Util.getMemoryProperty(driverUpdatedProperty);
		if(alreadyUpdated != null && alreadyUpdated.equals("1")){
			return false;
		}
		 boolean isDriverUpdateNeeded = false;
		 QuattroCommunicationLink link = null;
		try {
			try
			{
				final AtmelUSBJNI atmelUSBJNI = new AtmelUSBJNI();
				// A successful call leaves link null, which rules out an update and also skips the
				// memory-property save below.
				atmelUSBJNI.attemptObtainDeviceID(1000);
				
			}
			catch (final DeviceNotEnumerable e)
			{
				// Only the DeviceNotEnumerable path opens a QuattroCommunicationLink; the finally
				// block closes it.
				link = new QuattroCommunicationLink();
			}
			
			final String os = System.getProperty("os.name");
			final String patch = System.getProperty("sun.os.patch.level");
			// Only the last character of the patch level is parsed, so "Service Pack 2" gives 2
			// and an empty string leaves 0.
			final int length = patch.length();
			int patchNumber = 0;
			if(length >0)
				patchNumber = Integer.valueOf(patch.substring(length-1, length));
			if(link != null && os.equals("Windows XP") && patchNumber < 3 && !WinRegistryUtil.updatedDriverExistsInRegistry()){
				isDriverUpdateNeeded = true;
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		finally{
			if(link != null)
				link.close();
			
		}
		

		// Records "1" only when the fallback link was opened and no update was found, so later
		// calls return false immediately.
		if(link != null && !isDriverUpdateNeeded){
			Util.saveMemoryProperty(driverUpdatedProperty, "1");
		}
		
		return isDriverUpdateNeeded;
	}

	/**
	 * Returns dflt when the property is missing (the NullPointerException case), not an integer,
	 * or above max, while surrounding spaces are ignored. For example, " 12 " with max 10 gives
	 * dflt. There is no lower bound.
	 */
	public static int getMemoryIntegerProperty(String property, int dflt, int max) {
		int value;
		try {
			value = Integer.parseInt(getMemoryProperty(property).trim());
		} catch (NumberFormatException nfe) {
			value = dflt;
		} catch (NullPointerException e) {
			value = dflt;
		}
		if (value > max)
			value = dflt;
		return value;
	}

	/**
	 * Looks in memory.properties in the working directory and then in the data directory, so the
	 * data-directory value wins.
	 */
	public static String getMemoryProperty(String property) {
		String propertyString = null;
		log.info("get memory property:"+property);
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		log.info("dataDir:"+dataDir);
		propertyString = getApplicationProperties(new String[]{memoryPropertyFileName,dataDir+memoryPropertyFileName},property);		
		
		log.info("get dynamic property,value:"+property+","+propertyString);
		return propertyString;
	}
	/**
	 * Returns the CUSTOMER key from customization.properties in the data directory, or null if the
	 * file or key is absent.
	 */
	public static String getCustomization() {
		String propertyString = null;
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		propertyString = getApplicationProperties(new String[]{dataDir+customizationPropertyFileName},customizationPropertyKey);		
		log.info("CUSTOMER:"+propertyString);
		return propertyString;
	}
	
	/**
	 * Runs the CRC helper over the whole file starting from 0xFFFF (65535). A read error is logged
	 * and leaves the result at 65535.
	 */
	public static int getCRCFromFile(File file){
		BufferedInputStream fileInputStream = null;
		int crc = 65535;
		try {
			byte[] fileBody = new byte[(int) file.length()];
			fileInputStream = new BufferedInputStream(new FileInputStream(file));
			fileInputStream.read(fileBody);
			crc = calculateCRC(crc, fileBody);
		} catch (IOException e) {
			log.error("Error: ", e);
					
		} finally {
			if(fileInputStream!= null){
			
					try {
						fileInputStream.close();
						} 
					catch (IOException e) {
						log.error("Error: ", e);
					}
			}

		}
		return crc;
	}

	/**
	 * Writes data to <dataDir>/temp/<serialNumber>.tmp, replacing any earlier file. The temp
	 * folder must already exist, or the open fails and is only logged.
	 */
	public static void saveTempFileForSN(String serialNumber, byte[] data) {
		
		String dir = getApplicationProperties("database.application.definition.dir")+"temp/";
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(dir, serialNumber + ".tmp");
			fileOutputStream = new FileOutputStream(file);
	      fileOutputStream.write(data);
			
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
			if(fileOutputStream != null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}

	/**
	 * Stored only in the data directory's memory.properties, where getMemoryProperty gives it
	 * precedence.
	 */
	public static void saveMemoryProperty(String key, String value){
		log.info("save memory property,value:"+key+","+value);
		saveProperty(memoryPropertyFileName,key,value);
	}
	/**
	 * Same parsing and bounds rules as getMemoryIntegerProperty, applied to the datalog settings.
	 */
	public static int getDatalogIntegerProperty(String property, int dflt, int max) {
		int value;
		try {
			value = Integer.parseInt(getDatalogProperty(property).trim());
		} catch (NumberFormatException nfe) {
			value = dflt;
		} catch (NullPointerException e) {
			value = dflt;
		}
		if (value > max)
			value = dflt;
		return value;
	}

	/**
	 * Reads dl_settings.properties from the working directory and then from the data directory,
	 * with the data-directory value winning.
	 */
	public static String getDatalogProperty(String property) {
		String propertyString = null;
		log.info("get datalog property:"+property);
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		log.info("dataDir:"+dataDir);
		propertyString = getApplicationProperties(new String[]{datalogPropertyFileName,
																	dataDir+datalogPropertyFileName}
																		,property);		
		
		log.info("get dynamic property,value:"+property+","+propertyString);
		return propertyString;
	}

	public static void saveDatalogProperty(String key, String value){
		log.info("save datalog property,value:"+key+","+value);
		saveProperty(datalogPropertyFileName,key,value);
	}
	/**
	 * Sums the bytes as signed values and returns the low 16 bits, high byte first. For example,
	 * {0x01, 0xFF} adds 1 and -1 to give {0x00, 0x00}, and {0x7F, 0x7F} gives {0x00, 0xFE}.
	 */
	public static byte[] calculateChecksum(byte[] byteArray) {

		ByteBuffer workingBuffer = ByteBuffer.allocate(4);
		int sum = 0x00;

        for (int i=0; i < byteArray.length; i++) {
        	sum += byteArray[i];

        }

        workingBuffer.putInt(sum);

        return new byte[]{workingBuffer.array()[2], workingBuffer.array()[3]};
	}

	/**
	 * Loads the data directory's copy of fileName if it exists, sets the key, and writes the whole
	 * file back with an empty header comment. Other keys are kept, and a new file is created when
	 * none exists yet.
	 */
	private static void saveProperty(String fileName, String key, String value) {
		FileInputStream fileInputStream = null;
		FileOutputStream f_out = null;
		try {
			String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
			Properties result = new Properties();
			File file = new File(dataDir+fileName);
			if (file.exists()) {	
				fileInputStream = new FileInputStream(file);
				result.load(fileInputStream);			
			}
			result.put(key, value);
			 f_out = new FileOutputStream(file);
			result.store(f_out,"");
		}
		catch (FileNotFoundException e) {
			log.error("Error: ", e);
		}
		catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
			if(fileInputStream != null){
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}	
			}
			if(f_out != null){
				try {
					f_out.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}	
				
			}
		}
	}
	
	/**
	 * Current time as yyyy-MM-dd HH:mm:ss in the default time zone.
	 */
	public static String getCurrentDateString() {
		Calendar cal = Calendar.getInstance( TimeZone.getDefault() );
		return getDateString(cal.getTime());
	}

	public static String getDateString(Date date) {

		return formateDate(date);
	}
	
	/**
	 * Expects the full yyyy-MM-dd HH:mm:ss form and throws ParseException otherwise; sortByColumns
	 * relies on that failure to fall through to other comparisons.
	 */
	public static Date parseDateString(String date) throws ParseException {

		return parseDateString(date,"yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * A new SimpleDateFormat is created for each call, so callers on different threads never share
	 * one; it parses in the default time zone.
	 */
	public static Date parseDateString(String date,String format) throws ParseException {

		  SimpleDateFormat sdf = new SimpleDateFormat(format);
		  sdf.setTimeZone(TimeZone.getDefault());
		  return sdf.parse(date);
	}

	/**
	 * Returns the DATA_TYPE value that JDBC metadata reports for the column, which is a
	 * java.sql.Types code, as text. A "T.C" column uses its own table part T and ignores the table
	 * argument. Names are upper-cased with Locale.US so that locale-specific case rules cannot
	 * alter them. Any SQLException, including a column that does not exist, gives null.
	 */
	public static String getDataTypeByTableAndColumnName(Database db,String table, String column) {
		ResultSet columns = null;
		try {
			if(column.indexOf(".")>0){
				String [] split = column.split("\\.");
				
				columns = db.getConnection().getMetaData()
						.getColumns(null,"%",split[0].toUpperCase(Locale.US),split[1].toUpperCase(Locale.US));
			
			}else{
				columns = db.getConnection().getMetaData()
						.getColumns(null,"%",table.toUpperCase(Locale.US),column.toUpperCase(Locale.US));
			}
	
			columns.next();
			String dataType = columns.getString("DATA_TYPE");
			return dataType;
		} catch (SQLException e) {
		}
		finally{
			if(columns!=null){
				try {
					columns.close();
				} catch (SQLException e) {
					log.error("Error: ", e);
				}
			}
		}
		
		return null;
	}
		

	
	/**
	 * Parses yyyy-MM-dd with Joda and returns the start of that day as "yyyy-MM-dd 00:00:00"; any
	 * parse failure gives null.
	 */
	public static  String formatDate(String date){
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		try{
		DateTime parseDateTime = formatter.parseDateTime(date);
		return parseDateTime.withTimeAtStartOfDay().toString("yyyy-MM-dd HH:mm:ss");
		}catch(Exception e){
			return null;
		}
	}

	public static String formateDate(Date date) {
		return formateDate(date,"yyyy-MM-dd HH:mm:ss");
	}
	
	public static String formateDate(Date date, TimeZone timezone) {
		return formateDate(date,"yyyy-MM-dd HH:mm:ss",timezone);
	}
	
	public static String formateDateWithoutSeconds(Date date, TimeZone timezone) {
		return formateDate(date,"yyyy-MM-dd HH:mm",timezone);
	}
	
	public static String formateDate(Date date, String format) {

		return formateDate(date,format, TimeZone.getDefault());
	}
	
	/**
	 * All formateDate overloads end here with a fresh SimpleDateFormat. The overloads without a
	 * zone use the default time zone, and those without a pattern use yyyy-MM-dd HH:mm:ss.
	 */
	public static String formateDate(Date date,String format, TimeZone timezone) {

	  SimpleDateFormat sdf = new SimpleDateFormat(format);
	  sdf.setTimeZone(timezone);
	  return sdf.format(date);
	}
	
	/**
	 * Formats the date in the default zone, then reparses that text with Joda in its default zone
	 * to add the offset, giving text such as "... 12:00:00+02:00".
	 */
	public static String formatDateWithUTCOffset(Date date){
		String formateDate = formateDate(date,"yyyy-MM-dd HH:mm:ss");
		return formatDateWithUTCOffset(formateDate, "yyyy-MM-dd HH:mm:ss");
	}
	/**
	 * Shifts the current instant into the given zone ID before applying the Joda pattern; an
	 * unknown ID makes DateTimeZone.forID throw IllegalArgumentException.
	 */
	public static String currentTime(String timezone, String format) {

		return new DateTime(new DateTime(), DateTimeZone.forID(timezone)).toString(format);
		
		
	}

	public static String currentTimeWithUTC(String timezone) {

		return new DateTime(new DateTime(), DateTimeZone.forID(timezone)).toString("yyyy-MM-dd HH:mm:ssZZ");
		
		
	}
	
	/**
	 * The text is parsed in Joda's default zone, so the appended offset is that zone's offset at
	 * that moment, not one taken from the input.
	 */
	public static String formatDateWithUTCOffset(String dateString, String format){
		DateTimeFormatter sdf = DateTimeFormat.forPattern(format);
		return sdf.parseDateTime(dateString).toString("yyyy-MM-dd HH:mm:ssZZ");
		
		
	}

	/**
	 * Drops everything from the last ':', so "12:34:56" gives "12:34". Text without ':' makes
	 * substring throw.
	 */
	public static String getDateAndHour(String time) {
		
		int i = time.lastIndexOf(":");
		return time.substring(0, i);
	}

	/**
	 * Copies the whole stream into dst and closes the stream even on failure. Errors are logged
	 * rather than thrown, so the caller cannot tell whether dst is complete.
	 */
	public static void copy(InputStream inputStream, File dst) {
		
		
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			inputStream.close();
			out.close();
		} catch (FileNotFoundException e) {
			log.error("can not find file:"+dst,e);
		} catch (IOException e) {
			log.error("io error in copy",e);
		}
		finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
			
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}

	public static void setPropertyFileName(String propertyFileName){
		Util.propertyFileName = propertyFileName;
	}
	/**
	 * Reads remote.dock.folder from remote_dock_folder.properties in the data directory, falling
	 * back to "c:/Microdocks" when it is not set.
	 */
	public static String getRemoteDockFolder() {
		String dataDir = getApplicationProperties("database.application.definition.dir");
		String folder = getApplicationProperties(new String[]{dataDir+"remote_dock_folder.properties"},"remote.dock.folder");
		if(folder == null){
			folder = "c:/Microdocks";
		}
		return folder;
	}
	/**
	 * Returns errorString when the file is missing or unreadable. An empty file yields null.
	 */
	public static String getFirstLineOfFile(File file, String errorString) {
		
		String result=null;
		
		if(! file.exists())
			return errorString;
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			// just read the first line
			result = in.readLine();
			in.close();
			return result;
		}
		catch (IOException ioe) {
			log.warn("IOException trying to read file:" + file + " error:" + ioe.getMessage());
			return errorString;
		}
			
	}
	

    public static void writeNVFile(Map<String,String> values,String outFile) throws IOException {
    	writeNVFile(values, outFile, ":");
    }
    /**
     * Writes one "name" + separator + "value" line per key, with keys sorted alphabetically, after
     * deleting any existing file.
     */
    public static void writeNVFile(Map<String,String> values, String outFile,String separator) throws IOException {
    	PrintWriter oFile=null;
    	try {
    		ArrayList<String> names = new ArrayList<String>(values.keySet());
    		
    		Collections.sort(names);
    		
    		// Make sure an existing file gets overwritten
    		File of;
    		of=new File(outFile);
    		if (of.exists())
    			of.delete();
    		
    		oFile=new PrintWriter(of);
    		
    		for (String item : names) 
    			oFile.println(item+separator+values.get(item));
    		
    	}
    	finally {
    		if (oFile!=null)
    			oFile.close();
    	}
	}
    /**
     * The separator is a regular expression, because String.split takes one. Only the first two
     * fields of a line are kept, and lines without the separator are skipped.
     */
    public static Map<String, String> readNVFileWithSeparator(String inputFile,String separator) throws IOException {
    	Map<String,String> map =new LinkedHashMap<String, String>();
    	BufferedReader reader = null;
    	try{
	    	reader = new BufferedReader(new FileReader(inputFile));
	    	String line = reader.readLine();
			while(line != null){
				String []split = line.split(separator);
				if(split.length > 1){
					map.put(split[0], split[1]);
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
	    	if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return map;
    }
    
    /**
     * Splits each line on '='. With a non-empty configId, keys are stored as configId_name with
     * the full value. With an empty configId, only the text before the first comma is kept as the
     * value. Lines without '=' are skipped, and a later duplicate key replaces the earlier value.
     */
    public static Map<String, String> readNVFile(String inputFile, String configId){
    	Map<String,String> map =new LinkedHashMap<String, String>();
    	BufferedReader reader = null;
    	try{
	    	reader = new BufferedReader(new FileReader(inputFile));
	    	String line = reader.readLine();
			while(line != null){
				String []split = line.split("=");
				if(split.length > 1){
					if(configId.length() > 0 )
						map.put(configId+"_"+split[0], split[1]);
					else
						map.put(split[0], split[1].split(",")[0]);
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
	    	if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
		return map;
    }
    
    public static Map<String, String> readIXNVFile(String inputFile){
    	Map<String,String> map =new LinkedHashMap<String, String>();
    	BufferedReader reader = null;
    	try{
	    	reader = new BufferedReader(new FileReader(inputFile));
	    	String line = reader.readLine();
			while(line != null){
				String []split = line.split("=");
				if(split.length > 1){
					String name = split[0];
					// A name with an underscore after its first character that is not already
					// profile-prefixed is stored twice, under Profile1_ and Profile2_, with its
					// full value; all other names keep only the value before the first comma.
					if(name.indexOf("_") > 0 && !name.startsWith("Profile1") && !name.startsWith("Profile2")){
						map.put("Profile1_"+split[0], split[1]);
						map.put("Profile2_"+split[0], split[1]);
					}else{
						map.put(split[0], split[1].split(",")[0]);
					}
					
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
	    	if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
		return map;
    }
    /**
     * Builds the path of the regional alarm default file from config.data.device. Regions 0–9 pick
     * a fixed two-letter suffix, and any other value gives "IXAlarms_.BWT".
     */
    public static String getIXRegionalDefaultFile(int region){
    	String dataDir = getApplicationProperties("config.data.device");
    	String defaultFile = dataDir+"/IXAlarms_";
    	switch(region){
    		case 0:
    			defaultFile += "US";
    			break;
    		case 1:
    			defaultFile += "UK";
    			break;
    		case 2:
    			defaultFile += "FR";
    			break;
    		case 3:
    			defaultFile += "DE";
    			break;
    		case 4:
    			defaultFile += "IT";
    			break;
    		case 5:
    			defaultFile += "ES";
    			break;
    		case 6:
    			defaultFile += "DU";
    			break;
    		case 7:
    			defaultFile += "EU";
    			break;
    		case 8:
    			defaultFile += "CN";
    			break;
    		case 9:
    			defaultFile += "AU";
    			break;    			
    			
    			
    	}
    	defaultFile += ".BWT";
    	return defaultFile;
    }
    /**
     * Plain name=value reader. Text after a second '=' is dropped, because only split[1] is used,
     * and later duplicates replace earlier ones.
     */
    public static Map<String, String> readNVFile(String inputFile){
    	Map<String,String> map =new LinkedHashMap<String, String>();
    	BufferedReader reader = null;
    	try{
	    	reader = new BufferedReader(new FileReader(inputFile));
	    	String line = reader.readLine();
			while(line != null){
				String []split = line.split("=");
				if(split.length > 1)
					map.put(split[0], split[1]);

				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
	    	if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return map;
    }
    /**
     * Like readNVFile, but the value is split on commas, so "k=a,b" maps k to {"a", "b"}.
     */
    public static Map<String, String[]> readNVFileWithMultipleValues(String inputFile){
    	Map<String,String[]> map =new LinkedHashMap<String, String[]>();
    	BufferedReader reader = null;
    	try{
	    	reader = new BufferedReader(new FileReader(inputFile));
	    	String line = reader.readLine();
			while(line != null){
				String []split = line.split("=");
				if(split.length > 1){
					String[] values = split[1].split(",");
					map.put(split[0], values);
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
	    	if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
		return map;
    }
    
	/**
	 * Reads db_settings.properties from the working directory and then from the data directory,
	 * with the data-directory value winning.
	 */
	public static String getDBProperty(String property) {
		String propertyString = null;
		log.info("get db property:"+property);
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		propertyString = getApplicationProperties(new String[]{dbPropertyFileName,dataDir+dbPropertyFileName},property);
		log.info("get db property,value:"+property+","+propertyString);
		return propertyString;
	}
	
	/**
	 * Writes only the data directory's db_settings.properties.
	 */
	public static void saveDBProperty(String key, String value){
		saveProperty(dbPropertyFileName,key,value);
	}
	
	/**
	 * Copies every file in sourceFolder whose name fully matches the regex into destination. The
	 * first IOException stops the loop and returns false. A missing source folder makes
	 * getMatchingFiles return null, and the length check then throws.
	 */
	public static boolean copy(String sourceFolder, String pattern, String destination) {
		
		File []files = getMatchingFiles(sourceFolder, pattern);
		boolean success=true;
		try{
			for(int i=0;i < files.length; i++){
				copy(files[i],new File(destination, files[i].getName()));
			}
			
		}
		catch(IOException e){
			log.error("Error: ", e);
			success=false;
		}
		return success;
		
	}
	
	
	public static boolean copyDatalogArchives(String sourceFolder, String destination) {
		boolean success = true;
		
		Collection<String> internalDeviceNames = Devices.getDeviceNames();
		boolean result = AppUtil.isDestinationWithinKnownSource(sourceFolder, internalDeviceNames, destination);
		if(result){
			return false;
		}
		
		File file = new File(sourceFolder);
		if(!file.exists()){
			return false;
		}
		File [] deviceTypes = file.listFiles();
		for (int i=0; i< deviceTypes.length; i++){
			if(deviceTypes[i].isDirectory() && internalDeviceNames.contains(deviceTypes[i].getName())){
				File newDeviceTypeDestination = new File(destination,deviceTypes[i].getName());
				if(!newDeviceTypeDestination.exists()){
					newDeviceTypeDestination.mkdir();
				}
				File[] serialNumbers = deviceTypes[i].listFiles();
				for(int j=0; j < serialNumbers.length; j++){
				    File newSerialNumberDestination = new File(newDeviceTypeDestination, serialNumbers[j].getName());
					if(!newSerialNumberDestination.exists()){
						newSerialNumberDestination.mkdir();
					}
					// success is overwritten for each serial folder, so the returned value
					// reflects the last folder copied.
					success = copy(serialNumbers[j].getAbsolutePath(), ".*\\.fmdl", newSerialNumberDestination.getAbsolutePath());
				}
				
			}
		}
		
		return success;
		
	}
	
	/**
	 * Reads the language code from the first line of language_code and maps it through
	 * language_code_map.properties. The result is "en" when either file cannot be read, and null
	 * when the code has no mapping.
	 */
	public static String getLanguageString(){
		BufferedReader reader = null;
		InputStream fileInputStream = null;
		String langString = "en";
		try {
			String langDir = getApplicationProperties("database.application.definition.dir");
			reader = new BufferedReader(new FileReader(new File(langDir, "language_code")));
			String langCode=reader.readLine();
			
			Properties result = new Properties();
			fileInputStream = new FileInputStream(new File(langDir, "language_code_map.properties"));
			result.load(fileInputStream);
			langString = result.getProperty(langCode);
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
				if(fileInputStream != null){
					try {
						fileInputStream.close();
					} catch (IOException e) {
						log.error("Error: ", e);
					}
				}
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						log.error("Error: ", e);
					}
				}
			
		}

		return langString;
	
		
		
	}

	/**
	 * Overwrites language_code in the data directory with the code only, without a newline;
	 * getLanguageString reads it back as the first line.
	 */
	public static void setLanguageCode(String langCode) {
		BufferedWriter writer = null;
		try{
			String langDir = getApplicationProperties("database.application.definition.dir");
			writer = new BufferedWriter(new FileWriter(new File(langDir, "language_code")));
			writer.write(langCode);
			writer.flush();
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		finally{
				try {
					if(writer != null){
						writer.close();
					}
					
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			
		}
		
	}

	/**
	 * Renames each matching file into destination and logs whether each rename succeeded; a failed
	 * rename leaves the file in place.
	 */
	public static void move(String sourceFolder, String pattern, String destination) {
		
		File []files = getMatchingFiles(sourceFolder, pattern);

		for(int i=0;i < files.length; i++){
			boolean moved = files[i].renameTo(new File(destination, files[i].getName()));
			log.info("file " + files[i]  +" moved="+moved);
			
		}
		
	}

	/**
	 * The pattern must match the whole file name, so ".*\\.fmdl" is needed rather than "\\.fmdl".
	 * The result is null when folder does not exist or is not a directory.
	 */
	public static File[] getMatchingFiles(String folder,final String pattern) {
		
		File file = new File(folder);
		File[] files = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return Pattern.matches(pattern, name);
			}
		});

		
		return files;
	}
	/**
	 * Reads one serialized object from <dataDir>/<objName>.obj. A missing file is only logged at
	 * info level, and it and any read or class error give null.
	 */
	public static Object getObject(String objName){
		
		ObjectInputStream obj_in = null;
		Object obj =null;
		String objDir =null;

		try {
			objDir = getApplicationProperties("database.application.definition.dir");
			FileInputStream f_in = new FileInputStream(new File(objDir, objName + ".obj"));
			obj_in = new ObjectInputStream (f_in);
			obj = obj_in.readObject();
		} catch (FileNotFoundException e) {
			log.info(objDir+objName+".obj not found");
		} catch (IOException e) {
			log.error("Error: ", e);
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
		finally{
			try {
				if(obj_in != null){
					obj_in.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		
		return obj;
	}
	/**
	 * Serializes obj to <dataDir>/<objName>.obj, replacing the previous file. Closing the object
	 * stream also closes the file stream under it.
	 */
	public static void saveObject(String objName, Object obj){
		
		ObjectOutputStream obj_out = null;
		String objDir =null;
		FileOutputStream f_out = null;

		try {
			objDir = getApplicationProperties("database.application.definition.dir");
			f_out = new FileOutputStream(new File(objDir, objName + ".obj"));
			obj_out = new ObjectOutputStream (f_out);
			obj_out.writeObject(obj);

		} catch (IOException e) {
			log.error("Error: ", e);
		} 
		finally{
			try {
				if(obj_out != null){
					obj_out.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}	
		
	}
	
	public static void removeObject(String objName){
		File file= new File(Util.getApplicationProperties("database.application.definition.dir"), objName + ".obj");
		file.delete();
	}
	
	/**
	 * Returns the data attached to the first selected row, or null when nothing is selected.
	 */
	public static Object getTableSelection(Table table) {
		TableItem[] items = table.getSelection();
		if(items.length > 0){
			return items[0].getData();
		}
		
		return null;
	}



	/**
	 * Deleting the data directory's db_settings.properties makes later lookups fall back to the
	 * main property file.
	 */
	public static void resetToDefaultDB() {
		String dataDir = getApplicationProperties(new String[] {propertyFileName},"database.application.definition.dir");
		File file = new File(dataDir+dbPropertyFileName);
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * Formats numeric text with as many decimals as it shows, capped at 3, using the default
	 * locale. For example, "2.34567" becomes "2.346" and "12" stays "12". Text that is not a
	 * number is returned unchanged, and null stays null.
	 */
	public static String getI18NNumber(String originalStringValue) {
		String value = originalStringValue;
		try{
			if(originalStringValue != null){
				if (originalStringValue.contains("E")){
					Integer extraDigits = Integer.valueOf(originalStringValue.substring(originalStringValue.indexOf("E")+1));
					originalStringValue = originalStringValue.substring(0, originalStringValue.indexOf("E"));
					if(extraDigits > 1){
						for (int i = 0; i < extraDigits; i++) {
							originalStringValue = originalStringValue.concat("0");
						}
					}
				}
				Double doubleValue = Double.valueOf(originalStringValue);
				int dotPosition = originalStringValue.indexOf(".");
				int precision = 0;
				if(dotPosition >= 0){
					precision = originalStringValue.length() - dotPosition - 1;
				}
				if(precision > 3){
					precision=3;
				}
				Formatter formatter = new Formatter();
				try{
					StringBuffer buffer = new StringBuffer();
					buffer.append("%.");
					buffer.append(precision);
					buffer.append("f");
					value = formatter.format(buffer.toString(),doubleValue).toString();
				}
				finally{
					formatter.close();
				}
			}
		}catch(java.lang.NumberFormatException e){
			
		}
		
		return value;
	}
	
	/**
	 * Parses locale-formatted text with the default locale's NumberFormat and returns the Java
	 * form; in a US locale, "1,234.5" gives "1234.5".
	 */
	public static String getNumber(String originalStringValue) throws ParseException {
		String value = originalStringValue;
		if(originalStringValue != null){
			NumberFormat numberFormat = NumberFormat.getInstance();
			value = String.valueOf(numberFormat.parse(originalStringValue));
		}
		
		return value;
	}
	
	public static Double getRealNumber(String originalStringValue) throws ParseException {
		Number value = null;
		if(originalStringValue != null){
			NumberFormat numberFormat = NumberFormat.getInstance();
			value = numberFormat.parse(originalStringValue);
		}
		
		return new Double(value.doubleValue());
	}

	/**
	 * Sorts rows in place, comparing the listed columns in order so that later columns only break
	 * ties. For each column, the values are tried as full timestamps, then as yyyy-MM-dd dates,
	 * then as locale numbers, and finally as strings. Collections.sort is stable, so fully tied
	 * rows keep their order.
	 */
	public static void sortByColumns(List<String[]> all, final List<Integer> columns) {
		if(!columns.isEmpty()){
			Collections.sort(all,new Comparator() {

				public int compare(Object o1, Object o2) {
					String[] row1 = (String[]) o1;
					String[] row2 = (String[]) o2;
					int result = 0;
					for(Iterator<Integer> index = columns.iterator(); result == 0 && index.hasNext();) {
						
						int col = index.next().intValue();
							// Each parse failure falls through to the next interpretation, so "10"
							// and "9" compare as numbers (9 first) rather than as text.
							try{
								result =  parseDateString(row1[col]).compareTo(
										  parseDateString(row2[col]));
							}catch(Exception e1){
								try{
									result =  parseDateString(row1[col],DATE_FORMAT_YYYY_MM_DD).compareTo(
											  parseDateString(row2[col],DATE_FORMAT_YYYY_MM_DD));
								}catch(Exception e2){
									try{
										result =  getRealNumber(row1[col]).compareTo(
												  getRealNumber(row2[col]));
									}catch(Exception e){
										try{
											result =  row1[col].compareTo(row2[col]);
										}catch(Exception e3){
											// Only reached when the string compare itself throws,
											// which happens for a null in row1. A null in row2
											// sorts row1 after it, because that check runs last.
											if(row1[col]==null)
												result = -1;
											if(row2[col]==null)
												result = 1;
										}
									}
									
								 }
		
								
							}
							
					}
					return result;
				}
			});// sort the results
		}
		
	}

	/**
	 * Scales the value up by 10^precision and truncates it to an int, so "1.25" with precision 2
	 * gives "125"; parsing uses the default locale.
	 */
	public static String getStringWithoutPrecision(String originalStringValue, int precision) throws ParseException {
	
		NumberFormat instance = NumberFormat.getInstance();
		double parsedValue = instance.parse(originalStringValue).doubleValue();
		int value = (int) (parsedValue * Math.pow(10, precision));
		
		
		return String.valueOf(value);
	}

	/**
	 * Reverses getStringWithoutPrecision for display. The input is truncated to an integer and
	 * divided by 10^precision, so "125" with precision 2 gives "1.25" and "125.9" also gives
	 * "1.25". Empty text is returned as is.
	 */
	public static String showPrecision(String value, int precision) {
		
		if(value.length() == 0)
			return value;
		
		int originalValue = Double.valueOf(value).intValue();
		if(precision ==0 ){
			return String.valueOf(originalValue);
		}
		
		float precisionPowerBy10 = (float) Math.pow(10, precision);
		
		float result = originalValue / precisionPowerBy10;
		Formatter formatter = new Formatter();
		StringBuffer buffer = new StringBuffer();
		buffer.append("%.");
		buffer.append(precision);
		buffer.append("f");
		return formatter.format(buffer.toString(),result).toString();
	}

	/**
	 * Uses Locale.US, so the decimal separator is always a dot; "1.5" with precision 2 gives
	 * "1.50".
	 */
	public static String showPrecisionForUSLocal(String value, int precision) {
		
		Formatter formatter = new Formatter(java.util.Locale.US);
		StringBuffer buffer = new StringBuffer();
		buffer.append("%.");
		buffer.append(precision);
		buffer.append("f");
		return formatter.format(buffer.toString(),Float.valueOf(value)).toString();
	}

	/**
	 * Keeps the low 16 bits, high byte first; 300 gives 01 2C and 70000 gives 11 70.
	 */
	public static byte[] getShortInC(int num) {
		ByteBuffer lengthBuffer = ByteBuffer.allocate(2);
		lengthBuffer.putShort((short)num);
		return lengthBuffer.array();
	}

	/**
	 * The cast keeps the low 8 bits, so 200 becomes the byte 0xC8, which Java reads as -56.
	 */
	public static byte getUnsignedByteFromValue(int num) {
      return (byte)num;
	}

	/**
	 * Reads the first two bytes of the hex text as a signed big-endian short. Text longer than 4
	 * characters first drops its first 4, so "FFFF0010" gives "16". A bad hex value is ignored and
	 * gives "0".
	 */
	public static String getSignedShortInC(String hex) {
		
		if(hex.length() > 4){
			hex = hex.substring(4);
		}
		byte[] bs=null;
		ByteBuffer workingBuffer = ByteBuffer.allocate(2);
		try {
			bs = new Hex().decode(hex.getBytes("US-ASCII"));
			workingBuffer.put(0, bs[0]);
			workingBuffer.put(1, bs[1]);
		} catch (DecoderException e) {
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		
		
		
		
		return new BigInteger(new Integer(workingBuffer.asShortBuffer().get(0)).toString()).toString();
	}
	/**
	 * Signed big-endian short from the first two bytes; {0xFF, 0xFE} gives -2.
	 */
	public static int getSignedShortInC(byte[] bs) {
		
		ByteBuffer workingBuffer = ByteBuffer.allocate(2);
		workingBuffer.put(0, bs[0]);
		workingBuffer.put(1, bs[1]);
		
		return new BigInteger(new Integer(workingBuffer.asShortBuffer().get(0)).toString()).intValue();
	}
	/**
	 * Two's-complement big-endian value of any length, cut to the low 32 bits; {0xFF} gives -1 and
	 * {0x00, 0xFF} gives 255.
	 */
	public static int getSignedLongInC(byte[] bs) {
		
		return new BigInteger(bs).intValue();
	}

	/**
	 * Odd-length text is left-padded with '0' before decoding; "FF" gives -1 while "FFF" becomes
	 * "0FFF" and gives 4095.
	 */
	public static int getSignedLongInC(String data) throws UnsupportedEncodingException, DecoderException {
		
		if(data.length()%2 > 0){
			data="0"+data;
		}
		byte[] decode = new Hex().decode(data.getBytes("US-ASCII"));
		
		return new BigInteger(decode).intValue();
	}

	/**
	 * Returns the hex digits as ASCII bytes, so "A" becomes the two bytes '4' and '1'.
	 */
	public static byte[] fromStringToASCIIHex(String text) {
		
		byte[] bs=null;
		try {
			byte[] bytes = text.getBytes("US-ASCII");
			bs = new Hex().encode(bytes);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} 
		return bs;
	}

	/**
	 * Decodes hex text into raw bytes; invalid hex is logged and gives null.
	 */
	public static byte[] fromASCIIHexToString(String hex) {

		byte[] bs=null;
		try {
			byte[] bytes = hex.getBytes("US-ASCII");
			bs = new Hex().decode(bytes);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
		} 
		return bs;
	}

	/**
	 * Returns the bytes from index 5 up to, but not including, the first comma, which is the first
	 * field of the comma-separated message read by getCRC and getFileBody.
	 */
	public static byte[] getSize(byte[] receiveMessage) {

		ByteArrayOutputStream sizeByte = new ByteArrayOutputStream();
		for(int i=5;i<receiveMessage.length;i++){
			if(receiveMessage[i]==','){
				break;
			}else{
				sizeByte.write(receiveMessage[i]);
			}
		}

			return sizeByte.toByteArray();

	}

	/**
	 * Treats the bytes as hex digits, pads an odd count with a leading '0' (0x30), and reads the
	 * result as unsigned; "ABC" becomes "0ABC", which is 2748.
	 */
	public static int getIntFromHexText(byte[] lengthByte) throws DecoderException, IOException {
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(lengthByte.length%2 !=0){
			stream.write(0x30);
			stream.write(lengthByte);

		}else{
			stream.write(lengthByte);
		}
		byte[] bs = new Hex().decode(stream.toByteArray());
		return new BigInteger(1,bs).intValue();

	}

	/**
	 * Skips from index 5 past two commas and returns everything after the second one. Commas
	 * inside that body are kept, because the last loop no longer checks for them.
	 */
	public static byte[] getFileBody(byte[] receiveMessage) {
		
		ByteArrayOutputStream filbodyByte = new ByteArrayOutputStream();
		int i = 5;
		for(;i<receiveMessage.length;i++){

			if(receiveMessage[i]==','){
				i++;
				break;
			}
		}
		for(;i<receiveMessage.length;i++){

			if(receiveMessage[i]==','){
				i++;
				break;
			}
		}
		for(;i<receiveMessage.length;i++){
				filbodyByte.write(receiveMessage[i]);	
		}
		return filbodyByte.toByteArray();
	}

	/**
	 * Returns the second field: the bytes after the first comma up to the next comma or the end.
	 */
	public static byte[] getCRC(byte[] receiveMessage) {
		
		ByteArrayOutputStream crcByte = new ByteArrayOutputStream();
		int i=5;
		for(;i<receiveMessage.length;i++){

			if(receiveMessage[i]==','){
				i++;
				break;
			}
		}
		for(;i<receiveMessage.length;i++){

			if(receiveMessage[i]==','){
				break;
			}else{
				crcByte.write(receiveMessage[i]);	
			}
		}

		return crcByte.toByteArray();
	}

	/**
	 * Replaces every NUL character with CR LF; convertWindowsNewLineToNul does the reverse.
	 */
	public static String convertNulToWindowsNewLine(String value){
		
		 return value.replaceAll("\0", String.valueOf('\r') + "\n");
	}

	public static String convertWindowsNewLineToNul(String value){

		return value.replaceAll(String.valueOf('\r') +"\n", "\0");
	}
	
	
	/**
	 * Reads the first four bytes as a little-endian IEEE float; 00 00 C0 3F gives "1.5".
	 */
	public static String convertCFloatToStringWithLittelEndian(byte[] data){
		
		ByteBuffer wrap = ByteBuffer.wrap(data);
		wrap.order(ByteOrder.LITTLE_ENDIAN);
		
		return String.valueOf(wrap.getFloat());

	}
	public static String convertCFloatToStringWithBigEndian(byte[] data){
		
		ByteBuffer wrap = ByteBuffer.wrap(data);
		wrap.order(ByteOrder.BIG_ENDIAN);
		return String.valueOf(wrap.getFloat());

	}
	
	/**
	 * Little-endian float formatted in Locale.US with decimalPoint digits after the dot, so "2"
	 * gives "%.2f"; a null or empty decimalPoint falls back to the raw float text.
	 */
	public static String convertCFloatToStringWithResolution(byte[] data,String decimalPoint){
		
		ByteBuffer wrap = ByteBuffer.wrap(data);
		wrap.order(ByteOrder.LITTLE_ENDIAN);
		
		Formatter formatter = new Formatter(java.util.Locale.US);
		StringBuffer buffer = new StringBuffer();
		buffer.append("%.");
		buffer.append(decimalPoint);
		buffer.append("f");
		if(decimalPoint != null && decimalPoint.length() != 0){
			return formatter.format(buffer.toString(),wrap.getFloat()).toString();
		}else{
			
			return String.valueOf(wrap.getFloat());
		}
	}

	/**
	 * Hex text read as a big-endian float after odd-length padding; "3FC00000" gives "1.5". Fewer
	 * than 4 bytes make getFloat throw.
	 */
	public static String convertHexEncodedCFloatToString(String data) throws UnsupportedEncodingException, DecoderException{
		
		if(data.length()%2 > 0){

			data="0"+data;
		}
		ByteBuffer wrap = ByteBuffer.wrap(new Hex().decode(data.getBytes("US-ASCII")));
		return String.valueOf(wrap.getFloat());

	}

	/**
	 * Signed big-endian int divided by 256; "00000180" is 384, which gives "1.5".
	 * convertStringToCInt is the inverse.
	 */
	public static String convertHexEncodedCIntToString(String data) throws UnsupportedEncodingException, DecoderException{
		
		if(data.length()%2 > 0){
			data="0"+data;
		}
		ByteBuffer wrap = ByteBuffer.wrap(new Hex().decode(data.getBytes("US-ASCII")));
		return String.valueOf(wrap.getInt()/256.0);

	}
	
	/**
	 * Signed int divided by 2,560,000, so 2560000 gives "1.0"; convertStringToCIntForOxygen is the
	 * inverse.
	 */
	public static String convertHexEncodedCIntToStringForOxygen(String data) throws UnsupportedEncodingException, DecoderException{
		
		if(data.length()%2 > 0){
			data="0"+data;
		}
		ByteBuffer wrap = ByteBuffer.wrap(new Hex().decode(data.getBytes("US-ASCII")));
		return String.valueOf(wrap.getInt()/2560000.0);

	}
	
	/**
	 * Raw values up to 1036 use (v*10 - 128) / 2560, so 1036 gives 3.996875. Larger values are
	 * divided by 256 and floored, so 2560 gives "10.0".
	 */
	public static String convertHexEncodedCIntToStringForH2S(String data) throws UnsupportedEncodingException, DecoderException{
		
		if(data.length()%2 > 0){
			data="0"+data;
		}
		ByteBuffer wrap = ByteBuffer.wrap(new Hex().decode(data.getBytes("US-ASCII")));
		double valueFromDock = wrap.getInt();
		if(valueFromDock <= 1036.0){
			double d = ((valueFromDock*10)-128)/2560;
			return String.valueOf(d);
		}else{
			return String.valueOf(Math.floor(valueFromDock/256.0));
		}
	}
	
	
	
	/**
	 * Encodes the value as a big-endian IEEE float in lower-case hex; "1.5" gives "3fc00000".
	 */
	public static String convertStringToCFloat(String data) throws ParseException {
		
		ByteBuffer wrap = ByteBuffer.allocate(4);
		wrap.putFloat(Float.valueOf(data).floatValue());
		return new String(Hex.encodeHex(wrap.array()));

	}

	
	/**
	 * Multiplies by 256 and truncates toward zero; "1.5" gives 384, which is "00000180". Negative
	 * values come out in two's complement, for example "ffffff00" for -1.
	 */
	public static String convertStringToCInt(String data) throws ParseException {
		Double doubleValue = Double.valueOf(data) * 256;
		Integer intValue = doubleValue.intValue();
		
		ByteBuffer wrap = ByteBuffer.allocate(4);
		wrap.putInt(intValue);
		return new String(Hex.encodeHex(wrap.array()));

	}
	/**
	 * Multiplies by 2,560,000 and truncates, so "1" gives "00271000".
	 */
	public static String convertStringToCIntForOxygen(String data) throws ParseException {
		Double doubleValue = Double.valueOf(data) * 2560000.0;
		Integer intValue = doubleValue.intValue();
		
		ByteBuffer wrap = ByteBuffer.allocate(4);
		wrap.putInt(intValue);
		return new String(Hex.encodeHex(wrap.array()));

	}
	
	/**
	 * Inverse of the low branch of the H2S decoder: (d*2560 + 128) / 10, truncated. For example, 4
	 * gives 1036.8, then 1036, which is "0000040c".
	 */
	public static String convertStringToCIntForH2S(String data) throws ParseException {
		
		Double doubleValue =(Double.valueOf(data)*2560 + 128)/10;
		Integer intValue = doubleValue.intValue();
		
		ByteBuffer wrap = ByteBuffer.allocate(4);
		wrap.putInt(intValue);
		return new String(Hex.encodeHex(wrap.array()));

	}
	
	
	
	public static String getInfoFromBitmap(byte[] data,
			Map<Integer,String> bitMap){
		
		StringBuffer stringBuffer = new StringBuffer();
		for (Iterator<Integer> iterator = bitMap.keySet().iterator(); iterator.hasNext();) {

			Integer bitPosition = iterator.next();
			if(getBitMask(data, bitPosition)){
				stringBuffer.append(bitMap.get(bitPosition));
				if(iterator.hasNext()){
					stringBuffer.append(",");
				}
			}
			
		}

		for (Integer bitPosition : bitMap.keySet()){

			if(getBitMask(data, bitPosition)){

				stringBuffer.append(bitMap.get(bitPosition));
				
			}
			
		}
		ByteBuffer wrap = ByteBuffer.wrap(data);
		wrap.order(ByteOrder.BIG_ENDIAN);
		
		return String.valueOf(wrap.getFloat());

	}

	/**
	 * Removes a leading zero from the month part, so a month "04" becomes "4" while "11" stays.
	 * Only the first two dash-separated parts are kept.
	 */
	public static String toDBFormat(String yearMonth){
		StringBuffer dbDate = new StringBuffer();
		String []parts = yearMonth.split("-");
		dbDate.append(parts[0]);
		dbDate.append("-");
		if(parts[1].startsWith("0")){

			dbDate.append(parts[1].charAt(1));		
		}else{
			dbDate.append(parts[1]);		
		}
			
		return dbDate.toString();
	}
	/**
	 * Reads up to four bytes as a little-endian int, with missing high bytes as zero, and tests
	 * one bit; {0x00, 0x01} with position 8 is true. More than four bytes make buffer.put throw.
	 */
	public static boolean getBitMask(byte[] data, int position) {
		int temp = 1<<position;
		ByteBuffer buffer = ByteBuffer.allocate(4);
		for(int i=0;i<data.length;i++){
			buffer.put(i,data[i]);
		}
		for(int i=data.length;i<4;i++){
			buffer.put(i,(byte)0x00);
		}
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int value = buffer.getInt();
		return ((value & temp) != 0);

	}

	/**
	 * Lists the set bit positions below positionLimit, comma-separated; 5 with limit 3 gives
	 * "0,2", and no set bits give "".
	 */
	public static String getBitMask(int data, int positionLimit) {
		
		StringBuffer stringBuffer= new StringBuffer();
		for(int i=0;i<positionLimit;i++){
			int temp = 1<<i;
			if((data & temp)!=0){
				stringBuffer.append(i);
				stringBuffer.append(",");
			}
		}
		String string = stringBuffer.toString();
		if(string.length() >0){
			string = string.substring(0, string.length()-1);
		}else{
			string="";
		}
		return string;
	}

	/**
	 * ORs one bit per index, so {0, 2} gives 5; a repeated index has no extra effect.
	 */
	public static int setBitMask(Integer[] indexes) {
		
		int value=0;
		for (int i = 0; i < indexes.length; i++) {
			int temp = 1<<indexes[i];
			value=value|temp;
		}
		return value;
	}

	

	/**
	 * Unsigned value of one byte as text; 0xFF gives "255", while getSignedIntFromByte gives "-1".
	 */
	public static String getUnsignedIntFromByte(byte data) {
		
		return String.valueOf(new BigInteger(1,new byte[]{data}).intValue());
	}

	/**
	 * Feeds each byte through CalcCRC16.crc_16_fast starting from init. Chunks can be chained by
	 * passing the previous result as init.
	 */
	public static int calculateCRC(int init,byte[] byteArray){

		int crc = init;

        for (int i=0; i < byteArray.length; i++) {
        	crc = CalcCRC16.crc_16_fast(crc, byteArray[i]);



        }

        return crc ;
	}


	/**
	 * Unsigned big-endian value; more than 8 bytes keep only the low 64 bits.
	 */
	public static long getUnsignedIntFromBigendianBytes( byte[] data) {
		return new BigInteger(1,data).longValue();
	}
	/**
	 * Reverses the bytes first, so {0x01, 0x02} gives 0x0201, which is 513.
	 */
	public static long getUnsignedIntFromLittleendianBytes( byte[] data) {
		return new BigInteger(1,reverse(data)).longValue();
	}

	private static byte[] reverse(byte[] data) {
		
		int length = data.length;
		byte[] result = new byte[length];
		for (int i = 0; i <length; i++) {

			result[i]=data[length-i-1];
		}
		return result;
	}

	/**
	 * Hex text as an unsigned value after odd-length padding, so "FF" gives 255. Text starting
	 * with '-' returns 0 without decoding.
	 */
	public static long getUnsignedIntFromByte(String data) throws UnsupportedEncodingException, DecoderException {
		if(data.startsWith("-"))
			return 0L;
		if(data.length()%2 >0){
			data="0"+data;
		}
		byte[] decode = new Hex().decode(data.getBytes("US-ASCII"));
		
	
		return new BigInteger(1,decode).longValue();
	}
	
	/**
	 * Same decoding and '-' rule as getUnsignedIntFromByte(String).
	 */
	public static long getLongFromHexString(String data) throws UnsupportedEncodingException, DecoderException {
		if(data.startsWith("-"))
			return 0L;
		if(data.length()%2 >0){
			data="0"+data;
		}
		byte[] decode = new Hex().decode(data.getBytes("US-ASCII"));
		
	
		return new BigInteger(1,decode).longValue();
	}

	public static String getSignedIntFromByte(byte data) {
		
		return String.valueOf(data);
	}

	/**
	 * Decodes hex text and reads the bytes as US-ASCII; "4142" gives "AB".
	 */
	public static String getDecodedString(String data) throws Exception{
			
		return new String(new  Hex().decode(data.getBytes()),"US-ASCII");

	}

	/**
	 * Turns each pair of hex digits into its decimal value and joins the values with dots;
	 * "010203" gives "1.2.3", and a trailing single digit is dropped.
	 */
	public static String convertHexToFirmwareRevision(String value) {

		String firmwareRevision="";
		try {
			while(value.length()>=2){
				firmwareRevision+=String.valueOf(getUnsignedIntFromByte(value.substring(0, 2)));
				value=value.substring(2);
				if(value.length()>=2){
					firmwareRevision+=".";
				}
			}
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
		}

		return firmwareRevision;

	}

	/**
	 * Each decimal part becomes hex padded to an even length, so part 10 becomes "0a" and 255
	 * becomes "ff". A non-numeric part is logged and left out.
	 */
	public static String convertIPToHex(String value){

		String []split = value.split("\\.");

		StringBuffer hex = new StringBuffer();
		
		for (int i = 0; i < split.length; i++) {
			

			try{
				String hexString = Integer.toHexString(Integer.valueOf(split[i]));
				if(hexString.length()%2 >0){
					hexString="0"+hexString;
				}
				hex.append(hexString);
			}catch(NumberFormatException e){
				log.error("Error: ", e);
			}
			

		}

		return hex.toString();
	}

	/**
	 * Left-pads every part after the first to two digits; a month "4" becomes "04", reversing
	 * toDBFormat.
	 */
	public static String toDatalogFormat(String dbFormat) {
		
		StringBuffer datalogDate = new StringBuffer();
		String []parts = dbFormat.split("-");
		datalogDate.append(parts[0]);
		datalogDate.append("-");
		for (int i = 1; i < parts.length; i++) {
			datalogDate.append(leftPadToTwo(parts[i]));
			if(i<parts.length-1)
			datalogDate.append("-");
			
		}

		return datalogDate.toString();
	}
	private static String leftPadToTwo(String value){
		String result = value;
		if(value.length() < 2){
			result = "0"+value;
		}
		return result;
	}

	/**
	 * Accepts exactly 26 characters that all decode as hex and throws the "WEPKeyWrong" error
	 * otherwise.
	 */
	public static void WEPKeyValidate(String securityKey) throws FMApplicationException {
		

		if(securityKey.length() != 26)
			throw new FMApplicationException("WEPKeyWrong");
		try{
			new Hex().decode(securityKey.getBytes("US-ASCII"));
		}catch(Exception e){
			throw new FMApplicationException("WEPKeyWrong");
		}
	}

	/**
	 * Only checks that the length is between 8 and 64 characters, inclusive.
	 */
	public static void WPAKeyValidate(String securityKey)throws FMApplicationException {
		
		if((securityKey.length() < 8) || (securityKey.length() > 64)){
			throw new FMApplicationException("WPAKeyWrong");
		}
	}

	
	//Java supports Unicode Basic Multilingual Plane, and ASCII Printable is a subset of it(start from code 32, and goes to 126).
	public static boolean isAsciiPrintable(char ch) {
	    return ch >= 32 && ch < 127;
	}

	
	/**
	 * Runs the system ping with two echo requests and a one-second wait per reply, blocking until
	 * the process exits. Empty input or any exception gives false.
	 */
	public static boolean isHostReachable(String ipstr){
		
		boolean retv=false;
		
		try
		{
			if(ipstr.length()>0){
				// Windows ping counts with -n and waits in ms; Linux counts with -c and waits in s.
				Process process = Runtime.getRuntime().exec(System.getProperty("os.name").startsWith("Windows")
						? new String[] {"ping", "-n", "2", "-w", "1000", ipstr} : new String[] {"ping", "-c", "2", "-W", "1", ipstr});
				process.waitFor();
				InputStream ins=process.getInputStream();
				// Only the output already buffered after exit is read, through available().
				byte[] prsbuf=new byte[ins.available()];
				ins.read(prsbuf);
				String string=new String(prsbuf);
				// Everything before the first '%' is examined: a loss figure ending in 100 counts
				// as unreachable; otherwise a "TTL" mark from a reply line is required.
				String parsstr=new StringTokenizer(string,"%").nextToken().trim();
				if(!parsstr.endsWith("100")){
					if(parsstr.toUpperCase().indexOf("TTL")>=0)
						retv=true;
				}
			}
			else{
				retv=false;
			}
		}
		catch (Exception e) { retv=false;  }
		
		return retv;	
	}

	/**
	 * Rejects empty text and any character outside ASCII 32–126. The label is passed into the
	 * error message arguments.
	 */
	public static void validateSSID(String str, String label) throws FMApplicationException{
		int i, sz;
		
		sz = str.length();
		
		if (sz == 0) {
			throw new FMApplicationException("NoneEmpty", new String[] {label});
		}
		for(i = 0;i < sz; i++){
	    	if(!isAsciiPrintable(str.charAt(i))) {
	    		throw new FMApplicationException("NoneAsciiCharacter", new String[] {label});
	    	}
		}
	}
	
	/**
	 * Finds the session row for a device whose [start, end] range contains logTime; a later
	 * matching row replaces an earlier one. The result is 47 empty strings when nothing matches,
	 * the device is unknown, or any date fails to parse.
	 */
	public static String[] getSessionInfoForDeviceIdAndLogtime(Map<String, List<String[]>> sessionInfo, String deviceSessionId, String logTime) {
		
		String[] result = new String[47];
		for(int i=0; i<result.length; i++){
			result[i] = "";
		}
		try{
			long logDate = parseDateString(logTime).getTime();
			List<String[]> list = sessionInfo.get(deviceSessionId);
			if(list != null){
				for(String[] values:list){
						long startDate = parseDateString(values[0]).getTime();
						long endDate = parseDateString(values[1]).getTime();
						// A row whose end date parses to a negative time value counts as
						// open-ended and matches any log time after its start.
						if(((logDate >= startDate) && (logDate <= endDate)) || ((logDate >= startDate) && (endDate < 0))){
							result = values;
						}
				}
			}
		}catch(Exception e){
			log.error("Error: ", e);
		}
		return result;
	}

	/**
	 * Builds a 15-byte DST record for a zone given as "<label>  <zone id>", with two spaces before
	 * the ID, and returns it as ConversionUtil.toHex output. Bytes 0–6 hold the fall transition
	 * and bytes 7–13 the spring transition. Each half holds the year of century, month, day,
	 * adjusted hour, whole UTC offset hours, leftover minutes and a flag that is 1 for a
	 * non-negative offset. Byte 14 holds enableDST. "None" gives "".
	 */
	public static String getUTCDST(String timeZone, boolean enableDST){
		if(!"None".equals(timeZone)){
		final byte[] byteArray = new byte[15];
		final String timeZoneID = timeZone.split("  ")[1];
		final DateTimeZone datetimezone = DateTimeZone.forID(timeZoneID);		
		final DateTime[] dstTransitions = new DateTime[2]; 
		dstTransitions[0] = new DateTime(datetimezone.nextTransition(Instant.now().getMillis()),datetimezone);
		// The second transition is the one after the first, so together they cover both directions
		// of the next DST cycle.
		dstTransitions[1] = new DateTime(datetimezone.nextTransition(dstTransitions[0].getMillis()),datetimezone);
		
		DateTime springDST = null;
		DateTime fallDST = null;
		// While standard time is in effect, the next transition starts DST and so is the spring
		// one; otherwise the next transition is the fall one.
		if (datetimezone.isStandardOffset(Instant.now().getMillis()))
		{
			springDST = dstTransitions[0];
			fallDST = dstTransitions[1];
		}
		else
		{
			springDST = dstTransitions[1];
			fallDST = dstTransitions[0];
		}		

		// Fall DST Information
		int utcOffsetFall = datetimezone.getOffset(fallDST.getMillis());
		// Sign from the text of the offset in milliseconds; for example, -18000000 gives "-", 5
		// hours, 0 minutes and flag 0.
		String fallOffsetSign = String.valueOf(utcOffsetFall).substring(0, 1);
		if (!fallOffsetSign.equals("-"))
		{
			fallOffsetSign = "+";
		}
		utcOffsetFall=Math.abs(utcOffsetFall);
		// For +19800000 ms the hours are 5 and the remainder of 1800000 ms becomes 30 minutes in
		// byte 5.
		int utcHourOffsetFall = utcOffsetFall/3600000;
		utcOffsetFall=utcOffsetFall-(utcHourOffsetFall*1000*60*60);
		byteArray[0]= (byte)fallDST.getYearOfCentury();
		byteArray[1]= (byte)fallDST.getMonthOfYear();
		
		// Fall transition hour is sent one hour later, rolling over to the next day at 24
		int expectedFallHour = fallDST.getHourOfDay() + 1;
		if (expectedFallHour < 0)
		{
			fallDST = fallDST.minusDays(1);
		}
		else if (expectedFallHour >= 24)
		{
			// An hour of 23 becomes 24 after the shift; this sets it to 0 and moves the day
			// forward, so the transition is sent as hour 0 of the next day.
			expectedFallHour = (24 - expectedFallHour);
			fallDST = fallDST.plusDays(1);
		}
		byteArray[2]= (byte)fallDST.getDayOfMonth();
		byteArray[3]= (byte)expectedFallHour;
		byteArray[4]= (byte)(utcHourOffsetFall);
		byteArray[5] = (byte)(utcOffsetFall/60000);
		byteArray[6] = ("+".equals(fallOffsetSign))?(byte)1:(byte)0;
				
		// Spring DST Information
		int utcOffsetSpring = datetimezone.getOffset(springDST.getMillis());
		String springOffsetSign = String.valueOf(utcOffsetSpring).substring(0, 1);
		if (!springOffsetSign.equals("-"))
		{
			springOffsetSign = "+";
		}
		utcOffsetSpring=Math.abs(utcOffsetSpring);
		int utcHourOffsetSpring = utcOffsetSpring/3600000;
		utcOffsetSpring=utcOffsetSpring-(utcHourOffsetSpring*1000*60*60);
		byteArray[7] = (byte) springDST.getYearOfCentury();
		byteArray[8] = (byte)springDST.getMonthOfYear();
		// Spring transition hour is sent one hour earlier
		int expectedSpringHour =  springDST.getHourOfDay() - 1;
		// A spring transition at hour 0 becomes -1 after the shift; the day moves back one, but
		// the hour byte is still written as -1.
		if (expectedSpringHour < 0)
		{
			springDST = springDST.minusDays(1);
		}
		byteArray[9] = (byte)springDST.getDayOfMonth();
		byteArray[10] = (byte)expectedSpringHour;
		byteArray[11] = (byte)(utcHourOffsetSpring);
		byteArray[12] = (byte)(utcOffsetSpring/60000);
		byteArray[13] = ("+".equals(springOffsetSign))?(byte)1:(byte)0;
		
		// Enable/Disable DST deactivation
		byteArray[14] = enableDST ? (byte)1 : (byte)0;

		
		return ConversionUtil.toHex(byteArray);
		}
		else{
			return "";
		}
	}


	/**
	 * Decodes hex text into bytes, left-padding odd lengths with '0'; "ABC" gives {0x0A, 0xBC}.
	 */
	public static byte[] getByteFromHexString(String hex) throws UnsupportedEncodingException, DecoderException {
		if(hex.length()%2 >0){
			hex="0"+hex;
		}
		byte[] decode = new Hex().decode(hex.getBytes("US-ASCII"));
	
		return decode;
	}
	
	/**
	 * Unsigned value cut to the low 32 bits, so four 0xFF bytes give -1 as an int.
	 */
	public static int getUnsignendLong(byte[] bs) {
		  return new BigInteger(1,bs).intValue();

	}

	/**
	 * Takes the last length*2 upper-case hex digits of the four-byte big-endian form; 300 with
	 * length 2 gives "012C". A length above 4 makes substring throw, which is logged and gives
	 * null.
	 */
	public static String encodeIntToHexString(int value, int length) {
		
		try {
			String string = new String(new Hex().encode(getLongInC(value)),"US-ASCII");
			String result = string.substring(string.length()-(length*2));
			
			return result.toUpperCase();
		} catch (Exception e) {
			log.error("Error: ", e);
		} 
		return null;
	}

	/**
	 * Returns a new array with the bytes in reverse order; the input is left unchanged.
	 */
	public static byte[] reserve(byte[] content) {
		byte[] ret = new byte[content.length];
		for(int i = 0;i < content.length;i ++){
			ret[i] = content[content.length - 1 - i];
		}
		return ret;
	}
	/**
	 * One line per stack frame, as class:file:method:line, each starting with a newline; the
	 * exception message itself is not included.
	 */
	public static String getExceptionStackMessagee(Exception e) {
		String msg = "";
		StackTraceElement[] stackTrace = e.getStackTrace();
		for(StackTraceElement ele:stackTrace) {
			msg += "\n" + ele.getClassName() + ":" + ele.getFileName() + ":" + ele.getMethodName()+":"+ele.getLineNumber();
		}
		return msg;
	}
	/**
	 * Bitwise 16-bit CRC over the first lengthCrc bytes. Each data bit, most significant first, is
	 * shifted into the low end of the sum, and the polynomial is XORed in whenever a 1 bit is
	 * shifted out of the top. The char type keeps the sum at 16 bits after each shift.
	 */
	public static int CRC16_CCITT_FFFF(int INIT_VALUE,int POLYNOMIAL, byte[] pu8_Buf, int lengthCrc)
	{
		char u16_Sum = (char) (INIT_VALUE & 0xffff);
		char polynomial = (char) (POLYNOMIAL & 0xffff);
		for(int i = 0; i < lengthCrc; i++)
		{
			byte u8_Byte = pu8_Buf[i];

			for(int uf8_Index=0; uf8_Index < 8; uf8_Index++)
			{
				int u32_oSum = (u16_Sum & 0xffff);
				u16_Sum <<= 1;

				if(((u8_Byte & 0x80) != 0))
				{
					u16_Sum |= 0x01;
				}

				if(((u32_oSum & 0x8000) != 0))
				{
					u16_Sum ^= polynomial;
				}

				u8_Byte <<= 1;
			}
		}
		return u16_Sum & 0xfffff;// use 16 bits only
	}
	 /**
	  * Returns the byte position of the first regex match at or after offset, or -1 when no line
	  * matches or an I/O error occurs. The position is worked back from the file pointer after
	  * readLine: the pointer minus the line length, plus the match start. The file pointer is left
	  * just after the matched line.
	  */
	 public static long getFilePositionForSpecificString(String searchFor,RandomAccessFile fileReader, long offset){

			
			try {
				fileReader.seek(offset);
				String line = fileReader.readLine();
				Pattern pattern = Pattern.compile(searchFor);
					while(line != null){
						Matcher match = pattern.matcher(line);
						if(match.find()){
							long  curPos   = fileReader.getFilePointer();
							long length = line.getBytes("US-ASCII").length;
							long retPoint = curPos - length +match.start();
							fileReader.seek(curPos - 1);
							int c = fileReader.read();
							// readLine consumes the line terminator without counting it in the
							// line, so when the byte before the pointer is a line feed, two bytes
							// are subtracted for a CR LF ending. A final line without a terminator
							// needs no adjustment.
							if(c == 0x0A){
								retPoint -= 2;
							}
							
							return retPoint;
						}else{
							line = fileReader.readLine();
						}
					
					}
					}  
				catch (UnsupportedEncodingException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			}
		return -1;
	}
	/**
	 * Current UTC offset of the zone in minutes, as hex of its low 16 bits; -300 gives "fed4" and
	 * +60 gives "3c". "None" gives "0", and enableDST is not used.
	 */
	public static String addUTCOffsetInMins(String timezone,boolean enableDST) throws IOException{
		
		int UTCOffsetInMins = 0;
		if(!"None".equals(timezone)){
		final String timeZone = timezone.split("  ")[1];
		final DateTimeZone datetimezone = DateTimeZone.forID(timeZone);
		int offset = datetimezone.getOffset(DateTime.now().getMillis());
		UTCOffsetInMins = offset/(60*1000);
		}
		
		return Integer.toHexString(UTCOffsetInMins & 0xFFFF);
	}
	 /**
	  * Reassigns the shared logger, so later calls pick up the logger under the name "Util" as it
	  * is set up at that moment.
	  */
	 public static void initLog(){
		 log = Logger.getLogger("Util") ;
	 }
	/**
	 * Prints the Base64 form produced by encryptEmailPassword for a fixed string.
	 */
	public static void main(String[] args) {
	 
	 String value = encryptEmailPassword("PASSWORD_PLACEHOLDER");
	 System.out.println(value);
		
	}

}
