/*
 * Shared constants for the application: platform and installation labels, SWT colors, date
 * patterns, database type codes, schedule and import names, numeric limits and charset names.
 * Every field is public static final and is read directly by other classes, such as
 * CyberSecurityUtil, FMGlobals and HttpConnectionUtil.
 */
package com.raldavo.fm.util;

import org.eclipse.swt.graphics.Color;

/**
 * Application-wide constants.
 */
public class FMConstants {

	public static final String WINDOWS_XP = "Windows XP"; //$NON-NLS-1$

	public static final String WINDOWS_VISTA = "Windows Vista"; //$NON-NLS-1$

	/* The vendor name for installation. */
	public static final String VENDOR = "BW Technologies"; //$NON-NLS-1$

	/* The short name of for installation and application. */
	public static final String SHORTNAME = "Fleet Manager II"; //$NON-NLS-1$

	/* Blank serial number. */
	public static final String BLANK_SN = "MA107-000000"; //$NON-NLS-1$
	
	public static final String CUSTOMIZATION_BT = "1"; //$NON-NLS-1$
	
	/*Color Constants*/
	public static final Color Color_Green = new Color(null,0,255,0);
	/**
	 * These Color objects are created when the class is initialized. The literal String and int
	 * constants are instead copied into callers by the compiler, so changing one of those literals
	 * means recompiling every class that uses it.
	 */
	public static final Color Color_Yellow = new Color(null,255,255,0);
	public static final Color Color_Red = new Color(null,255,0,0);
	public static final Color Color_White = new Color(null,255,255,255);
	public static final String CustomReportName = "CustomReports"; //$NON-NLS-1$
	public static final String EmailSetupName = "EmailSetup"; //$NON-NLS-1$

	/**
	 * 24-hour pattern down to seconds for SimpleDateFormat; the next constant drops the seconds.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
	
	public static final String DATE_FORMAT_YYYYMMdd_HHmm = "yyyy-MM-dd HH:mm"; //$NON-NLS-1$
	
	/** The date format with UTC offset. */
	public static final String DATE_FORMAT_WITH_UTC_OFFSET = "yyyy-MM-dd HH:mm:ssZZ";
	
	/**
	 * Gives full weekday and month names with a 12-hour clock and an AM/PM marker.
	 */
	public static final String DATE_FORMAT_WINDOWS = "EEEE, MMMM dd, yyyy, h:mm aaaa"; //$NON-NLS-1$
	public static final int DeviceConfigCheckBoxwidth=17;
	public static final Color DeviceConfigTextChangedColor=new Color(null,192, 0, 0);
	public static final Color DeviceConfigTextOriginalForegroundColor=new Color(null, 0, 0, 0);
	public static final int FILTER_DROPDOWNLIST_MAX = 30;

	/**
	 * Kept as strings; the codes match java.sql.Types TIMESTAMP, DATE and VARCHAR.
	 */
	public static final String HSQLDB_DATA_TYPE_DATETIME = "93"; // 93 for datetime //$NON-NLS-1$
	
	public static final String HSQLDB_DATA_TYPE_DATE = "91"; // 91 for date //$NON-NLS-1$
	
	public static final String HSQLDB_DATA_TYPE_STRING = "12"; // 12 for String //$NON-NLS-1$

	public static final String ImportScheduleName = "ImportSchedule"; //$NON-NLS-1$

	public static final String IXImportScheduleName = "IXImportSchedule";
	public static final String IntellidoXImportType = "IntellidoXimport";

	/* ImportType. */
	public static final String ImportType = "import"; //$NON-NLS-1$	
	
	public static final String IXImportType = "IXimport";

	
	/**
	 * Charset name passed to String constructors, as CyberSecurityUtil does when turning
	 * hex-encoded bytes into text.
	 */
	public static final String US_ASCII = "US-ASCII";
	
	/** The Constant ArchiveType. */
	public static final String ArchiveType = "archive"; //$NON-NLS-1$
	
	/**
	 * Also the starting value of FMGlobals.MaxNumberOfRows, which is the copy that can change at
	 * run time.
	 */
	public static final int MaxNumberOfRows = 50000;
	
	public static final int MXCONFIGPAGENUMBER = 5;
	public static final int MXPAGESIZE = 264;
	
	/**
	 * The excluded band from 205 to 213 lies inside the range from 50 to 299 and contains
	 * O2_BASELINE.
	 */
	public static final int O2LIMIT_EXCLUDE_MAX = 213;

	public static final int O2LIMIT_EXCLUDE_MIN = 205;
	

	public static final int O2LIMIT_MAX = 299; 
	public static final int O2LIMIT_MIN = 50; 

	/**
	 * Thirty seconds in milliseconds; HttpConnectionUtil uses it as both the connect and the
	 * socket timeout of its default client.
	 */
	public static final int INTELLIDOX_CONNECTION_TIMEOUT = 30 * 1000;
	
	public static final String ReportType = "report";

	public static final long SCHEDULER_MAX_OFFSET = 30 * 60 * 1000; //ms  30 minutes

	public static final String SMTP_DEFALT_PORT = "25"; //$NON-NLS-1$

	public static final String userManualFileName = "user_manual";

	public static final String REMOTE_DOCK_FOLDER_FILE = "remote_dock_folder.properties"; // $NON-NLS-1$

	public static final String remoteDockFolderName = "c:/Microdocks";

	public static final String MicroDockName = "MicroDock2";

	/**
	 * Written as yyyy-MM-dd text, matching the date part of DATE_FORMAT.
	 */
	public static final String DEVICE_USER_BEGINNING_TIME="2000-01-01";
	public static final String DEVICE_USER_DISPLAY_END_TIME="2099-12-31";
	public static final String DEVICE_USER_REAL_END_TIME="2100-01-01";
	
	public static final int O2_BASELINE = 208;
	
	public static final String MC2SN = "KA4";

	public static final String ConneX1_MIN_RADIOVERSION = "2.32";
	
	public static final Color[] IXUIBackgroupColor = {new Color(null,255, 250, 240),new Color(null,164,211,238),new Color(null,135,206,250)};

	public static final int[] colorPercentage = {25,50};
	
	public static final String UTF16_BE = "UTF-16BE";

	public static final String UTF16_LE = "UTF-16LE";

	public static final String INTELLIDOXIMPORTSCHEDULE = "IntellidoXImportSchedule";

	public static final String IXRadioPowerOn = "1"; //$NON-NLS-1$

	public static final String IXRadioPowerOff = "0"; //$NON-NLS-1$
	
	public static final String FilterZero = "FilterZero";
	public static final String FilterOn = "1"; //$NON-NLS-1$

	public static final String FilterOff = "0"; //$NON-NLS-1$

	public static final String IPMODE_DHCP = "DHCP"; //$NON-NLS-1$
	
	public static final String IPMODE_STATIC = "Static"; //$NON-NLS-1$

	/**
	 * A final array field fixes only the reference; its 16 elements can still be written by any
	 * code.
	 */
	public static final byte[] TEA_KEY = new byte[]{(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00}; 

	public static final String ConneX1ConfigFileExtension = "*.Connex1.bwt"; //$NON-NLS-1$
	
	public static final String INTELLIDOXCONFIGFILENAME = "ICF_00_000.cof"; //$NON-NLS-1$
	
	public static final double InvalidOriginalValue = -404;
}
