package com.raldavo.fm.device;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class used as a facade to read in the initial values from config file and
 * write out values to a config file, using the file converter tools.
 * 
 */
public class ConfigFileManager
{
	/** The devices. */
	private String[] devices = {"MI", "AX", "M5", "MC", "MX", "AQ"};

	/** The data dir. */
	private String dataDir;

	/** The nv2cfg type map. */
	private Map<String, String> nv2cfgTypeMap;

	/** The cfg2nv type map. */
	private Map<String, String> cfg2nvTypeMap;

	/** The log. */
	protected Logger log;

	/** The fc. */
	private FileConverter fc;

	/** nv file which gets created by converter */
	private String tmpNVfile = CvtProcRunner.outDir + "/nvFile.tmp";

	/** temporary config file */
	public static String tmpCFGfile = CvtProcRunner.outDir + "/cfgFile.tmp";

	/**
	 * Instantiates a new config file manager.
	 */
	public ConfigFileManager()
	{
		this.log = Logger.getLogger("ConfigFileManager");

		initNV2CFileMap();
		initCVT2NVFileMap();
		this.fc = new FileConverter();
	}

	/**
	 * Get values from a config file and return by device.
	 * 
	 * @param fileName
	 *            the source file
	 * 
	 * @return map
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * 
	 */
	public Map<String, Map<String, String>> getValues(String fileName) throws IOException
	{
		this.log.info("ConfigFileManager about to get values fom:" + fileName);

		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();

		// convert the file to an nv (name:value) pair file
		File tmpFile = new File(this.tmpNVfile);

		// Sections are read in this fixed order: MI, AX, M5, MC, MX, AQ. putValues writes them in
		// the same order, so a full file is 5*512 + 1536 = 4096 bytes, with AQ starting at offset
		// 2560.
		for (String device : this.devices)
		{
			// remove any old temp file
			if (tmpFile.exists())
			{
				// Every device converts into the same temp file, so removing it keeps one device's
				// output from being read back as the next device's values.
				tmpFile.delete();
			}

			// convert one device at a time
			String status = this.fc.convert(this.cfg2nvTypeMap.get(device), fileName, this.tmpNVfile);
			if (!status.equals("good"))
			{
				this.log.warn("problem for device:" + device + ", " + status);
			}
			else
			{
				// Only devices whose conversion reports "good" get an entry; the others are only
				// logged.
				values.put(device, readNVFile(this.tmpNVfile));
			}
		}

		// invert the ATEX performance compliance values of the AQ device
		Map<String, String> newAQMap = values.get("AQ"); //get the AQ device map
		if (newAQMap == null) return values; // the AQ section failed to convert
		for (String key : newAQMap.keySet())
		{
			// Only keys containing ATEX_performance_compliance but not "_E" are flipped: "0"
			// becomes "1", and any other value, including "1", becomes "0".
			if (key.contains("ATEX_performance_compliance") && key.contains("_E") == false) 
			{
				String newValue = newAQMap.get(key).equals("0") ? "1": "0";
				newAQMap.put(key, newValue);
			}
		}
		values.put("AQ", newAQMap); //put the AQ device back in map with corrected State  
		
		return values;
	}

	/**
	 * Gets the values from nvpFile.
	 * 
	 * @param fileName
	 *            the file name
	 * @param device
	 *            the device
	 * 
	 * @return the device values
	 * 
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws IOException
	 *             the IO exception
	 */
	public Map<String, String> getValues(String fileName, String device) throws IOException
	{
		this.log.info("ConfigFileManager about to get values fom:" + fileName);

		// convert the file to an nv (name:value) pair file
		File tmpFile = new File(this.tmpNVfile);

		String status = "";
		
		// remove any old temp file
		if (tmpFile.exists())
		{
			tmpFile.delete();
		}
		
		//MX device with a file other than the default config file uses the MXCX converter
		if(device.equals(Devices.getShortText(Devices.MX)) && !(fileName.contains("defaultCFG"))){
			status = this.fc.convert("MXCX2NV", fileName, this.tmpNVfile);
		}
		else{			
			// convert one device at a time
			status = this.fc.convert(this.cfg2nvTypeMap.get(device), fileName, this.tmpNVfile);
		}
		if (!status.equals("good"))
		{
			this.log.warn("problem for device:" + device + ", " + status);
		}

		// The temp file is read even when the status was not "good"; the warning above is the only
		// sign of a failed conversion.
		return readNVFile(this.tmpNVfile);
	}

	/**
	 * Gets the device values.
	 * 
	 * @param content
	 *            the content
	 * @param deviceType
	 *            the instrument type
	 * 
	 * @return the device values
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	public Map<String, String> getDeviceValues(byte[] content, int deviceType) throws FMApplicationException
	{
		// The device bytes go into the shared tmpCFGfile, which getConfigBytes and putValues also
		// overwrite.
		String fileName = ConfigFileManager.tmpCFGfile;

		File tempFile = new File(fileName);

		if (tempFile.exists())
		{
			boolean success = tempFile.delete();
			if (!success)
			{
				this.log.error("unable to remove the " + fileName);
			}
		}

		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
			fileOutputStream.write(content);
			fileOutputStream.close();
		}
		catch (IOException e)
		{
			this.log.error("unable to write the file:" + fileName);
		}

		Map<String, String> values = null;
		try
		{
			// Flags "0" are passed to the converter for bytes read from the instrument.
			values = getDeviceValuesFromFile(fileName, deviceType, "0");
		}
		catch (FMApplicationException e)
		{
			// Any load failure, whatever its key, is reported to callers as
			// RetrieveFromInstrumentFailed.
			throw new FMApplicationException("RetrieveFromInstrumentFailed");
		}
		
		return values;
	}

	/**
	 * Gets the device values based on the passed flag.
	 * 
	 * @param fileName
	 *            the fileName
	 * @param deviceType
	 *            the instrument type
	 * @param flags
	 *            the converter flags
	 * 
	 * @return the device values
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	public Map<String, String> getDeviceValuesFromFile(String fileName, int deviceType, String flags)
			throws FMApplicationException
	{
		this.log.info("ConfigFileManager about to get values fom:" + fileName);

		Map<String, String> values = new HashMap<String, String>();

		// convert the file to an nv (name:value) pair file
		File tmpFile = new File(this.tmpNVfile);
		// used to check the size of the config file
		File binaryFile = new File(fileName);
		String convertType = "";

		// switch to differentiate the MX/AQ device
		switch (deviceType)
		{
			case Devices.MX:
			{
				convertType = "MXCD2NV";
				// An MX config file is accepted only when it is exactly 1320 bytes; the check runs
				// before any conversion.
				if (binaryFile.length() != 1320)
				{
					throw new FMApplicationException("InvalidConfigFile", new String[]{Devices
							.getText(Devices.MX)});
				}
				break;
			}
			case Devices.AQ:
			{
				convertType = "AQCD2NV";
				break;
			}
		}

		// remove any old temp file
		if (tmpFile.exists())
		{
			tmpFile.delete();
		}

		// convert with appropriate flags set
		this.fc.setFlags(flags);

		// convert one device at a time
		String status = this.fc.convert(convertType, fileName, this.tmpNVfile);
		if (!status.equals("good"))
		{
			this.log.warn("problem for MX device:" + status);
			// A failed conversion throws here, but a failed read of the nv file below only logs
			// and returns an empty map.
			throw new FMApplicationException("LoadFromFileFailed");
		}

		try
		{
			// copy values to returned map
			values.putAll(readNVFile(this.tmpNVfile));
		}
		catch (IOException e)
		{
			this.log.warn("problem reading the temp nvp file:" + this.tmpNVfile);
		}

		return values;
	}

	/**
	 * Gets all values from the default config file in the configured device data directory.
	 * 
	 * @return map
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * 
	 */
	public Map<String, Map<String, String>> getValues() throws IOException
	{
		// The data directory is looked up again from the application properties on every call.
		this.dataDir = Util.getApplicationProperties("config.data.device");

		String defaultFile = this.dataDir + "/" + "defaultCFG.bwt";

		return getValues(defaultFile);
	}

	/**
	 * Save values to a config file, one device section after another.
	 * 
	 * @param fileName
	 *            the config file
	 * @param values
	 *            the values
	 * @param isMDock
	 *            whether it is called for MDOCK or not
	 * 
	 * @throws IOException
	 */

	public void putValues(String fileName, Map<String, Map<String, String>> values, boolean isMDock)
			throws IOException
	{
		this.dataDir = Util.getApplicationProperties("config.data.device");

		// clear the target file before creating
		File fCfg = new File(fileName);
		boolean append = false;

		if (fCfg.exists())
		{
			// need to change file permissions to be able to overwrite
			if (isMDock)
			{
				// On Windows, attrib clears the system, hidden and read-only attributes so the
				// file can be overwritten. waitFor makes sure this finishes before the first
				// section is written.
				if (File.separatorChar == '/')
					fCfg.setWritable(true); // no attrib outside Windows: only read-only applies
				else
				{
				Process exec = Runtime.getRuntime().exec(new String[]{"attrib", "-S", "-H", "-R", fileName});
				try
				{
					exec.waitFor();
				}
				catch (InterruptedException e)
				{
					this.log.error("Error: ", e);
				}
				}
			}
			else
			{
				// Outside MDock the file is deleted. For MDock it is kept, and the first section,
				// written with append false, truncates it instead.
				fCfg.delete();
			}
		}

		// must 'put' values starting with MI
		try
		{
		for (String device : this.devices)
		{
			Map<String, String> settings = values.get(device);
			//adjust the baseline blanking maximum value for the MX device
			if(device.equals(Devices.getShortText(Devices.MX))){				
				// The baseline blanking adjustment runs on the caller's settings map for MX and MC
				// before the nv file is written.
				Util.adjustMaxXTBaselineBlankingMax(settings);
			}
			if(device.equals(Devices.getShortText(Devices.MC))){				
				Util.adjustMicroClipXTBaselineBlankingMax(settings);
			}
			// first write name value pair file
			Util.writeNVFile(settings, this.tmpNVfile);

			// A per-device copy, such as nvFile.tmpMX, is kept next to the file that is actually
			// converted.
			Util.writeNVFile(settings, this.tmpNVfile + device);
			// convert nv file values to config format
			String status = this.fc.convert(this.nv2cfgTypeMap.get(device), this.tmpNVfile, ConfigFileManager.tmpCFGfile);
			if (!status.equals("good"))
			{
				this.log.error("couldn't convert (nvp to cfg) for:" + device + ", " + status);
				// Throwing stops the loop, so sections already written stay in the target file.
				throw new IOException();
			}

			// add converted values to appropriate device block
			int sectionSize = 512;
			if (device.equals("AQ"))
			{
				sectionSize = 1536;
			}
			// Each section is exactly sectionSize bytes: 512, or 1536 for AQ. If the converted
			// file is shorter, the rest of the section is left as zero bytes.
			addToFile(fileName, ConfigFileManager.tmpCFGfile, 0, sectionSize, append);
			append = true;
		}
		}
		finally
		{
		if (isMDock)
		{
			// revert to set original read-only permission
			if (File.separatorChar == '/')
				fCfg.setReadOnly();
			else
			{
			Process exec = Runtime.getRuntime().exec(new String[]{"attrib", "+S", "+H", "+R", fileName});
			try
			{
				exec.waitFor();
			}
			catch (InterruptedException e)
			{
				this.log.error("Error: ", e);
			}
			}
		}
		}
	}

	/**
	 * get values for passed device.
	 * 
	 * @param settings
	 *            the device settings
	 * @param device
	 *            the device
	 * @return byte array of configurationBytes
	 * @throws IOException
	 *             signals that an I/O exception has occurred.
	 */
	public byte[] getConfigBytes(Map<String, String> settings, String device) throws IOException
	{
		//baseBlankingMaxValue adjustment needs to specifically handle for MXC series as below		
		if(device.equals(Devices.getShortText(Devices.MX))){				
			Util.adjustMaxXTBaselineBlankingMax(settings);
		}
		if(device.equals(Devices.getShortText(Devices.MC))){				
			Util.adjustMicroClipXTBaselineBlankingMax(settings);
		}
		
		// first write name value pair file
		Util.writeNVFile(settings, this.tmpNVfile);

		Util.writeNVFile(settings, this.tmpNVfile + device);

		// convert nv file values to config format
		String status = this.fc.convert(this.nv2cfgTypeMap.get(device), this.tmpNVfile, ConfigFileManager.tmpCFGfile);
		if (!status.equals("good"))
		{
			this.log.error("couldn't convert (nvp to cfg) for:" + device + ", " + status);
			throw new IOException();
		}
		// get converted values to appropriate block size.
		int sectionSize = 512;
		if (device.equals("AQ"))
		{
			sectionSize = 1536;
		}

		// add converted values to appropriate device block
		InputStream is = new FileInputStream(ConfigFileManager.tmpCFGfile);
		is.skip(0);
		// The returned array is always 512 or 1536 bytes long, the same section size putValues
		// writes. Unread bytes stay zero.
		byte[] bytes = new byte[sectionSize];
		is.read(bytes);
		is.close();

		return bytes;

	}

	/**
	 * get values for passed device.
	 * 
	 * @param settings
	 *            the device settings
	 * @param device
	 *            the device
	 * @return byte array of configurationBytes
	 * @throws IOException
	 *             signals that an I/O exception has occurred.
	 */
	public byte[] getConfigBytesForIdoxConfig(Map<String, String> settings, String device) throws IOException
	{
		//baseBlankingMaxValue adjustment is only needed for the micro clip device here
		
		if(device.equals(Devices.getShortText(Devices.MC))){				
			Util.adjustMicroClipXTBaselineBlankingMax(settings);
		}
		
		// first write name value pair file
		Util.writeNVFile(settings, this.tmpNVfile);

		Util.writeNVFile(settings, this.tmpNVfile + device);

		String status = "";
		if (device.equals(Devices.getShortText(Devices.MX)))
		{
			// MX uses the NV2MXCX converter here instead of the NV2MXC entry in the map.
			status = this.fc.convert("NV2MXCX", this.tmpNVfile, ConfigFileManager.tmpCFGfile);
		}
		else
		{
			status = this.fc.convert(this.nv2cfgTypeMap.get(device), this.tmpNVfile, ConfigFileManager.tmpCFGfile);
		}
		if (!status.equals("good"))
		{
			this.log.error("couldn't convert (nvp to cfg) for:" + device + ", " + status);
			throw new IOException();
		}
		// get converted values to appropriate block size.
		int sectionSize = 0;		
		// MC yields 111 bytes and every other device 218. Bytes past the converted data stay
		// zero.
		if(device.equals(Devices.getShortText(Devices.MC))){
			sectionSize = 111;	
		}else{
			sectionSize = 218;
		}
		// add converted values to appropriate device block
		InputStream is = new FileInputStream(ConfigFileManager.tmpCFGfile);
		is.skip(0);
		byte[] bytes = new byte[sectionSize];
		is.read(bytes);
		is.close();

		return bytes;
	}

	/**
	 * Method used to read a name:value pair with a ':' delimiter.
	 * 
	 * @param nvFileName
	 *            the nv file name
	 * 
	 * @return the map
	 * 
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws IOException
	 *             the IO exception
	 */
	public Map<String, String> readNVFile(String nvFileName) throws IOException
	{
		Map<String, String> nameVals = new HashMap<String, String>();
		File fd = new File(nvFileName);
		BufferedReader in = new BufferedReader(new FileReader(fd));
		String line, name, value;
		String[] nameVal = new String[2];

		while ((line = in.readLine()) != null)
		{
			// The limit of 2 keeps later colons in the value, so "a:b:c" gives name "a" and value
			// "b:c". A repeated name keeps its last value.
			nameVal = line.split(":", 2);
			if (nameVal.length == 2)
			{
				name = nameVal[0];
				value = nameVal[1];

				nameVals.put(name, value);

				this.log.debug("read name:val " + name + ":" + value);
			}
			else
			{
				// A line with no colon is stored with an empty value, and a blank line adds the
				// key "".
				name = nameVal[0];
				nameVals.put(name, "");
				this.log.debug("read empty name " + name);
			}
		}

		in.close();

		return nameVals;
	}

	/**
	 * Adds a byte range from one file to the specified file.
	 * 
	 * @param origFile
	 *            the orig file
	 * @param addedFile
	 *            the added file
	 * @param startByte
	 *            the start byte
	 * @param numBytes
	 *            the num bytes
	 * @param append
	 *            the append
	 * 
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws IOException
	 *             the IO exception
	 */
	private void addToFile(String origFile, String addedFile, int startByte, int numBytes, boolean append)
			throws IOException
	{
		InputStream is = new FileInputStream(addedFile);
		is.skip(startByte);
		byte[] bytes = new byte[numBytes];
		is.read(bytes);
		is.close();

		// create a file output stream
		FileOutputStream oFile = new FileOutputStream(origFile, append);

		oFile.write(bytes);

		oFile.close();
	}

	/**
	 * Initializes the names of the converters needed for each device to a map for easy look up.
	 */
	private void initNV2CFileMap()
	{
		this.nv2cfgTypeMap = new HashMap<String, String>();
		this.nv2cfgTypeMap.put("AQ", "NV2AQC");
		this.nv2cfgTypeMap.put("MX", "NV2MXC");
		this.nv2cfgTypeMap.put("MC", "NV2MCC");
		this.nv2cfgTypeMap.put("M5", "NV2M5C");
		this.nv2cfgTypeMap.put("MI", "NV2MIC");
		this.nv2cfgTypeMap.put("AX", "NV2AXC");
	}

	/**
	 * Initializes the names of the converters needed for each device to a map for easy look up.
	 */
	private void initCVT2NVFileMap()
	{
		this.cfg2nvTypeMap = new HashMap<String, String>();
		this.cfg2nvTypeMap.put("AQ", "AQC2NV");
		this.cfg2nvTypeMap.put("MX", "MXC2NV");
		this.cfg2nvTypeMap.put("MC", "MCC2NV");
		this.cfg2nvTypeMap.put("M5", "M5C2NV");
		this.cfg2nvTypeMap.put("MI", "MIC2NV");
		this.cfg2nvTypeMap.put("AX", "AXC2NV");
	}

	/**
	 * Put direct values.
	 * 
	 * @param fileName
	 *            the file name
	 * @param conversionType
	 *            the conversion type
	 * @param nvps
	 *            the nvps
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	public void putDirectValues(String fileName, String conversionType, Map<String, String> nvps)
			throws FMApplicationException
	{
		try
		{
			Util.writeNVFile(nvps, this.tmpNVfile);

			// convert nv file values to config format
			String status = this.fc.convert(conversionType, this.tmpNVfile, fileName);
			if (!status.equals("good"))
			{
				this.log.error("couldn't convert (nvp to cfg) for:" + status);
				throw new FMApplicationException("SaveToFileFailed");
			}
		}
		catch (IOException e)
		{
			throw new FMApplicationException("SaveToFileFailed");
		}
	}

	/**
	 * Put direct config nvp values.
	 * 
	 * @param fileName
	 *            the file name
	 * @param nvps
	 *            the nvps
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	public void putDirectValues(String fileName, Map<String, String> nvps) throws FMApplicationException
	{
		try
		{
			// write name value pair file
			Util.writeNVFile(nvps, fileName, "=");
		}
		catch (IOException e)
		{
			throw new FMApplicationException("SaveToFileFailed");
		}
	}

	/**
	 * Gets the direct values.
	 * 
	 * @param fileName
	 *            the file name
	 * 
	 * @return the direct values
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	public Map<String, String> getDirectValues(String fileName) throws FMApplicationException
	{
		try
		{
			// read name value pair file
			return Util.readNVFileWithSeparator(fileName, "=");
		}
		catch (IOException e)
		{
			// Read failures are also reported under the SaveToFileFailed key.
			throw new FMApplicationException("SaveToFileFailed");
		}
	}
}
