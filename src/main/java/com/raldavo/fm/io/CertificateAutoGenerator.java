package com.raldavo.fm.io;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Used to generate a certificate for an asset certificate test result, if appropriate. 
 */
public class CertificateAutoGenerator {

	Logger log = Logger.getLogger("CertificateAutoGenerator");
	
	// these constants are used to access elements of the array of
	// string that represents a row from an asset certificate test result
	static final int TEST_TIME_COLUMN = 0;
	static final int TEST_SN_COLUMN = 1;
	static final int TEST_TYPE_COLUMN = 2;
	static final int TEST_RESULT_COLUMN = 3;
	static final int DEVICE_TYPE_COLUMN = 10;
	
	private static ResourceLocator dbMsgResource = MessageResourceFactory.getDatabaseMessageResource();
	
	// need a class instance of the localized values of bump test, 
	// calibration, pass and fail, in order to determine how the 
	// data returned matches up to the data in the auto-generate settings
	private String bumpTest;
	private String calibration;
	private String pass;
	private String fail;
	
	// maintain a map keyed by a string that consists of a 
	// concatenation of the device id and the test type
	// the map values are actually the certificate settings object
	// that contains the auto-generate settings
	// the map is maintained in order to prevent repetitive reading
	// of the settings or repetitive obtaining of the auto-generate settings
	Map<String, CertificateSettings> certificateSettingsMap;
	
	/**
	 * Each instance keeps its own settings cache, so a new generator reads the definition files
	 * again.
	 */
	public CertificateAutoGenerator() {
		initialize();
	}
	
	/**
	 * Perform initialization, including creation of the certificate
	 * settings map.
	 */
	private void initialize() {
		certificateSettingsMap = new HashMap<String, CertificateSettings>();
		// Localized names are fetched once and compared with the text in each result row, so rows
		// must carry text in the same language as the database message resource.
		bumpTest = dbMsgResource.getMessage("BumpTest");
		calibration = dbMsgResource.getMessage("Calibration");
		pass = dbMsgResource.getMessage("Pass");
		fail = dbMsgResource.getMessage("Fail");
	}
	
	/**
	 * The method that actually generates zero or more certificates, based
	 * on the contents of the passed testResultRows. This
	 * method first checks if the settings indicate that the certificates
	 * should be generated. If so, a certificate file is created in the
	 * appropriate location and with the appropriate name.
	 * @param testResultRows a list of string arrays, each array representing all of the information from a row of certificate test results
	 * @param type whether the test was done manually or via the Auto Test feature
	 */
	public void generate(List<String[]> testResultRows, int type) {
		int numGenerated = 0;
		log.info("GenerateCertification...");
		for(String[] row: testResultRows) {
			log.debug("Device:" + row[DEVICE_TYPE_COLUMN]);
			int deviceID;
			try {
				// A NullPointerException from the device lookup skips the row without any log
				// entry.
				deviceID= Devices.getID(row[DEVICE_TYPE_COLUMN]);
			} catch(NullPointerException e) {
				continue;
			}
			// The localized test type is mapped to the settings code "B" or "C"; any other type is
			// skipped with a warning.
			String testType = row[TEST_TYPE_COLUMN];
			// get the test type
			if(testType.equals(bumpTest)) {
				testType = CertificateSettings.BUMP;
			} 
			else if(testType.equals(calibration)) {
				testType = CertificateSettings.CAL;
			} 
			else {
				log.warn("invalid certificate test type:" + testType + " result time:" + row[TEST_TIME_COLUMN]);
				continue;
			}
				
			// Same form as CertificateSettings.getID, e.g. device 9 with a bump test gives "9B".
			String settingsKey = deviceID + testType;
			// if the settings map does not contain an entry for the device type
			// and test type, then read the certificate settings for the 
			// device and test type
			if(!certificateSettingsMap.containsKey(settingsKey)) {
				CertificateSettings certificateSettings = new CertificateSettings(deviceID, testType);
				// Only settings read successfully are cached, so a failed read is tried again for
				// every later row with the same key.
				if(!certificateSettings.read()) {
					log.warn("unable to obtain settings for " + row[DEVICE_TYPE_COLUMN] + " " + testType);
					continue;
				}
				certificateSettingsMap.put(settingsKey, certificateSettings);
			}
			CertificateSettings certificateSettings = certificateSettingsMap.get(settingsKey);
			
			// get the auto-generate settings from the certificate settings
			CertificateAutoGenerateSettings settings = certificateSettings.getGenerateSettings();
			// initialize a boolean that indicates whether certificate generation should occur
			boolean needToGenerate = false;
			// if the settings indicate that auto=generation should take place and the 
			// way in which the test was done matches the way(s) specified in the settings,
			// certificate generation is required
			if(settings.isEnabled() && settings.isTrigger(type)) {
				// Reached only when auto-generation is enabled and the manual or Auto Test type
				// matches a configured trigger.
				String testResult = row[TEST_RESULT_COLUMN];
				if(testResult.equals(pass) && settings.isResultType(CertificateAutoGenerateSettings.SUCCESSFUL)) {
					needToGenerate = true;
				}
				if(testResult.equals(fail) && settings.isResultType(CertificateAutoGenerateSettings.FAILED)) {
					needToGenerate = true;
				}
			}
			// do nothing if the test did not result in certificate generation
			if(!needToGenerate)
				continue;

			// set up the path to the certificate accordingly
			String dirName = settings.getBaseDir();
			File dir = new File(dirName);
			File subDir = null;
			if(!dir.canWrite()) {
				log.warn("unable to write to the base directory:" + dirName);
				// continue:  we will try to generate the certificate even if we can't write
				// to the directory
			}
			// sub-directory setting: NONE, YEARS (year), MONTHS (year-month), DAYS (year-month-day)
			if(settings.getSubDirs() == CertificateAutoGenerateSettings.NONE) {
				// With no sub-directory the base directory is checked again below, so an
				// unwritable base directory skips the row here.
				subDir = dir;
			} 
			else if(settings.getSubDirs() == CertificateAutoGenerateSettings.YEARS) {
				// The test time must start with a yyyy-MM-dd date; 4, 7 and 10 characters give
				// yyyy, yyyy-MM and yyyy-MM-dd, and a shorter string throws
				// StringIndexOutOfBoundsException.
				String year = row[TEST_TIME_COLUMN].substring(0,4);
				subDir = new File(dir, year);
			}
			else if(settings.getSubDirs() == CertificateAutoGenerateSettings.MONTHS){
				String year_month = row[TEST_TIME_COLUMN].substring(0,7);
				subDir = new File(dir, year_month);
			}
			else if(settings.getSubDirs() == CertificateAutoGenerateSettings.DAYS){
				String year_month_day = row[TEST_TIME_COLUMN].substring(0,10);
				subDir = new File(dir, year_month_day);
			}
			else {
				log.warn("invalid sub-directory setting:" + settings.getSubDirs());
				continue;
			}
			if(!subDir.exists()) {
				// mkdirs also creates a missing base directory; a failure skips only this row.
				boolean result = subDir.mkdirs();
				if(!result) {
					log.warn("unable to create sub-directory:" + subDir);
					continue;
				}
			}
			if(!subDir.canWrite()) {
				log.warn("unable to write to sub-directory:" + subDir);
				continue;
			}
			
			// The separator is always "/", which java.io.File also accepts on Windows.
			String fileName = subDir.getAbsolutePath() + "/" + getFileName(row);
			// now that the directory has been created, actually generate the certificate
			log.info("generating certificate:" + row[DEVICE_TYPE_COLUMN] + " file:" + fileName);
			long start = System.currentTimeMillis();
			// devices C1, BC and WR use the IntellidoX certificate layout
			if(deviceID == Devices.C1 || deviceID == Devices.BC || deviceID == Devices.WR) {
				// This layout receives null instead of the settings read above.
				IntellidoXCertificate certificate = new IntellidoXCertificate(row, null);
				certificate.generatePDF(fileName);
			} else {
				Certificate certificate = new Certificate(row, certificateSettings);
				certificate.generatePDF(fileName);
			}
			log.debug("time to generate certificate:" + (System.currentTimeMillis()-start));
			numGenerated++;
		}
	}
	
	/**
	 * Given a row of certificate result data, return the file name
	 * for the certificate file. The file name is of the following 
	 * form:  <testTime>__<SN>__<testType>Certificate.pdf, where colons
	 * and spaces in the test time are replaced by dashes
	 * @param row a row of certificate test result data
	 * @return the name of the certificate file
	 */
	static String getFileName(String[] row) {
		// copy the date/time string from the row; remove any fractions of a second
		// if any
		String testTime = row[TEST_TIME_COLUMN];
		// Only the part after the last "." is cut, e.g. "hh:mm:ss.123" becomes "hh:mm:ss".
		if(testTime.contains(".")) {
			testTime = testTime.substring(0, testTime.lastIndexOf("."));
		}				
		// now replace any colons and spaces in the date/time string with dashes
		testTime = testTime.replace(":", "-").replace(" ", "-");
		// E.g. "yyyy-MM-dd hh:mm:ss" becomes "yyyy-MM-dd-hh-mm-ss"; the test type is the localized
		// row text, not the "B"/"C" code.
		return testTime + "__" + row[TEST_SN_COLUMN] + "__" +
				row[TEST_TYPE_COLUMN] + "Certificate.pdf";
	}
}
