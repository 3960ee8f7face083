package com.raldavo.fm.io;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class representing certification settings for a certain device type and 
 * certain test type (bump or calibration). These settings are read from a
 * certificate definition file. Read/write splits the lines according to
 * various keywords and data needed to render the various parts of the 
 * certificate.
 */
public class CertificateSettings {

	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	Logger log = Logger.getLogger("CertificateSettings");
	
	/**
	 * Constants for different attributes of this class.
	 * Devices and test types (bump and cal) are provided in the
	 * Devices class and below, respectively.
	 */
	public static final int DEFAULT = 0;
	public static final int CUSTOM = 1;
	/**
	 * The codes are appended to the device short text in definition file names and to the device
	 * id in getID.
	 */
	public static final String BUMP = "B";
	public static final String CAL = "C";
	/**
	 * colSizes lines are written with exactly this many values; on read fewer throw
	 * ArrayIndexOutOfBoundsException and extras are ignored.
	 */
	public static final int NUM_COLUMNS = 6;
	
	// specifies the percentages of the width allotted to each column
	int[] columnPercentages;

	/**
	 * class attributes, read/written to/from the definition files
	 */
	// specifies the device to which this applies
	private int device;
	// specifies the test type (bump or cal) to which this applies
	private String testType;
	// looked up in the dialog message resources when read
	private String title;				
	private PaperAndLogoSettings paperAndLogoSettings;
	private CertificateAutoGenerateSettings generateSettings; // generate=
	private List<CertificateSectionSettings> sections;	

	/**
	 * parameter names as contained in the .ctf file
	 */
	private static final String TITLE = "title";				
	private static final String PAPER_TYPE = "paper_type";
	private static final String PAPER_ORIENT = "paper_orientation";
	private static final String LOGO_SIZE = "logo_size";
	private static final String LOGO_FILE = "logo_file";
	private static final String COLUMN_SIZES = "colSizes";
	static final String GENERATE = "generate";
	private static final String TYPE = "type";
	private static final String TRIGGERS = "triggers";
	private static final String DEST_DIR = "destDir";
	private static final String DEST_SUB_DIR = "destSubDir";
	
	private static final String SECTION = "section";
	private static final String LINE = "Line";
	private static final String SENSOR_TABLE = "SensorTable";
	private static final String INLET_TABLE = "InletTable";
	
	private static final String SENSOR_PREFIX = "Sensor1";
	private static final String INLET_PREFIX = "Inlet1";
	
	/** 
	 * Full constructor.
	 * 
	 * @param device the device to which the settings apply
	 * @param testType the test type (bump or calibration) to which the settings apply
	 * @param title the title to be printed on the certificate
	 * @param paperAndLogoSettings specifies the paper type/orientation and the logo sizing settings and the path to the logo file
	 * @param sections a list representing as much of the certificate as details the device data/settings
	 */
	public CertificateSettings(int device, String testType, String title,
			PaperAndLogoSettings paperAndLogoSettings, int[] columnPercentages, 
			List<CertificateSectionSettings> sections, CertificateAutoGenerateSettings generateSettings) {
		this.device = device;
		this.testType = testType;
		this.title = title;
		this.paperAndLogoSettings = paperAndLogoSettings;
		this.columnPercentages = columnPercentages;
		this.sections = sections;
		this.generateSettings = generateSettings;
	}
	
	public CertificateSettings(int device, String testType) {
		// Default widths add up to 100: 20+15+20+15+15+15.
		this(device, testType, new int[] { 20, 15, 20, 15, 15, 15 });
	}
	
	/**
	 * Partial constructor.
	 * 
	 * @param device the device to which the settings apply
	 * @param testType the test type (either bump or calibration) to which the settings apply
	 */
	public CertificateSettings(int device, String testType, int[] columnPercentages) {
		this.device = device;
		this.testType = testType;
		// Any code other than BUMP gets the calibration title.
		if(testType.equals(BUMP)) {
			title = dialogMsgResource.getMessage("BumpTestTitle");
		} else {
			title = dialogMsgResource.getMessage("CalibrationTestTitle");
		}
		// Defaults that a definition file may override key by key; generate settings stay null
		// unless a generate line is read.
		paperAndLogoSettings = new PaperAndLogoSettings();
		paperAndLogoSettings.setLogoSizing(0);
		paperAndLogoSettings.setLogoFile("");
		paperAndLogoSettings.setOrientation(PaperAndLogoSettings.PORTRAIT);
		paperAndLogoSettings.setPaperType(Report.getPageTypes()[0]);
		sections = new ArrayList<CertificateSectionSettings>();
		// The array is kept, not copied, so a colSizes line overwrites the caller's elements in
		// place.
		this.columnPercentages = columnPercentages;
	}
	
	/**
	 * read the settings from the custom certificate definition file, if any,
	 * otherwise from the default one.
	 */
	public boolean read() {
		return read(false);
	}
	
	/**
	 * Read the certificate settings from a previously-saved certificate
	 * definition file, if it exists. If there is no previously-saved 
	 * customized file, or only defaults are requested, read the default
	 * certificate definition file.
	 */
	public boolean read(boolean defaultsOnly) {
		
		log.info("read settings for device:" + Devices.getShortText(device) + " test:" + testType);
		
		// Names are built by plain concatenation, so the configured directory must end with a
		// separator; for short text "XX" and BUMP the files are XXB.ctf and XXBdefault.ctf.
		String dirName = Util.getApplicationProperties("config.data.certificates");
		String baseFileName = Devices.getShortText(device) + testType;
		File customFile = new File(dirName + baseFileName + ".ctf");
		File defaultFile = new File(dirName + baseFileName + "default.ctf");
		
		// we will read the specified file (either the default or the
		// customized, as needed)
		BufferedReader in;
		try {
			// defaultsOnly ignores an existing custom file.
			if(defaultsOnly || !customFile.exists()) {
				in = new BufferedReader(new FileReader(defaultFile));
				log.info("using default certificate definition");
				log.info("read definition from:" + defaultFile);
			} else {
				in = new BufferedReader(new FileReader(customFile));
				log.info("using custom certificate definition");
				log.info("read definition from:" + customFile);
			}
		} catch (FileNotFoundException e) {
			log.warn("could not open certificate definition file");
			return false;
		}
		
		// we will loop until the end of the file or a read (IO) exception
		String line;
		try {
			while((line = in.readLine()) != null) {
				line = line.trim();

				// blank lines and lines starting with "#" are skipped
				if(line.length() < 1 || line.startsWith("#"))
					continue;

				log.debug("line:" + line);
				
				/* the line must contain a name[value] entry, 
				 * so split the name from the value
				 */
				String[] nameValue = line.split("=", 2);
				// Every line kept past this point must contain "="; without it the value lookup
				// throws ArrayIndexOutOfBoundsException, which is not caught here. The limit of 2
				// keeps later "=" signs in the value, which section lines need.
				String name = nameValue[0];
				String value = nameValue[1];
				// Unrecognized names are ignored; a repeated name overrides the earlier value,
				// except sections, which accumulate.
				if(name.equals(TITLE)) {
					// The title is stored as the resolved message text, not the key.
					this.title = dialogMsgResource.getMessage(value);
				}
				else if(name.equals(PAPER_TYPE)) {
					this.paperAndLogoSettings.setPaperType(value);
				}
				else if(name.equals(PAPER_ORIENT)) {
					// Orientation and logo size must be integer text, otherwise
					// NumberFormatException leaves this method.
					this.paperAndLogoSettings.setOrientation(new Integer(value));
				}
				else if(name.equals(LOGO_SIZE)) {
					this.paperAndLogoSettings.setLogoSizing(new Integer(value));
				}
				else if(name.equals(LOGO_FILE)) {
					this.paperAndLogoSettings.setLogoFile(value);
				}
				else if(name.equals(COLUMN_SIZES)) {
					String[] columnSizes = value.split(",");
					for(int c=0; c < NUM_COLUMNS; c++) {
						columnPercentages[c] = new Integer(columnSizes[c]);
					}
				}
				else if(name.equals(GENERATE)) {
					generateSettings = new CertificateAutoGenerateSettings(nameValue[1]);
				}
				else if(name.equals(SECTION)) {
					// Section value layout is "<name key>, <Type>=<v1>:<v2>, <Type>"; the limit of
					// 2 separates the name key from all segment definitions.
					String[] nameSegment = nameValue[1].split(",", 2);
					String[] segmentDefns = new String[0];
					if(nameSegment.length > 1)
						segmentDefns = nameSegment[1].split(",");
					List<CertificateSegmentSettings> segments = new ArrayList<CertificateSegmentSettings>(segmentDefns.length);
					for(int i = 0;i < segmentDefns.length;i++) {
						String[] typeValues = segmentDefns[i].split("=");
						int type;
						// Trimming accepts the space that write puts after each comma.
						String typeStr = typeValues[0].trim();
						if(typeStr.equals(LINE)) {
							type = CertificateSegmentSettings.LINE;
						} else if(typeStr.equals(SENSOR_TABLE)) {
							type = CertificateSegmentSettings.SENSOR_TABLE;
						} else if(typeStr.equals(INLET_TABLE)) {
							type = CertificateSegmentSettings.INLET_TABLE;
						} else {
							log.warn("invalid segment type:" + typeValues[0] + " line:" + line);
							// An unknown type ends the whole read with false; sections added from
							// earlier lines stay in the list.
							return false;
						}
						String[] segmentValues = new String[0];
						if(typeValues.length > 1) {
							segmentValues = typeValues[1].split(":");
							String prefix = "";
							// generate the prefix to add, if any, by
							// checking the type of the segment
							if(type == CertificateSegmentSettings.INLET_TABLE) {
								// Table values are stored with a prefix, e.g. "X" in a SensorTable
								// becomes "Sensor1X"; write strips it again. Line segments get
								// none.
								prefix = INLET_PREFIX;
							} else if(type == CertificateSegmentSettings.SENSOR_TABLE) {
								prefix = SENSOR_PREFIX;
							}
							// if any prefix has been specified, add it
							// to all values in the segment
							if(prefix.length() > 0) {
								for(int idx = 0; idx < segmentValues.length; idx++) {
									segmentValues[idx] = prefix + segmentValues[idx];
								}
							}
						}
						// A type with no "=" part gets an empty value array.
						segments.add(new CertificateSegmentSettings(type, segmentValues));
					}
					
					String segmentName = dialogMsgResource.getMessage(nameSegment[0]);
					this.sections.add(new CertificateSectionSettings(segmentName, segments));
				}
			}
			in.close();
		} catch (IOException e) {
			log.warn("error reading certificate definition file");
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				log.warn("error closing certificate definition file");
			}
		}
		// True even when no recognized line was found.
		return true;
	}

	/**
	 * Write all of the certificate customization details to a new certificate settings 
	 * file for the appropriate device and test type.
	 * 
	 * @return true iff all of the information was written successfully
	 */
	public boolean write() {
		String dirName = Util.getApplicationProperties("config.data.certificates");
		File customFile = new File(dirName + Devices.getShortText(device) + testType + ".ctf");
		
		log.info("write custom certificate to:" + customFile);
		
		PrintWriter out;
		try {
			// PrintWriter truncates an existing custom file.
			out = new PrintWriter(customFile);
		} catch (FileNotFoundException e) {
			log.warn("unable to create custom certificate defn file:" + customFile);
			return false;
		}
		
		log.info("write custom certificate settings for " + Devices.getShortText(device) + " " + testType);
		// write out all of the general settings
		out.println(TITLE + "=" + title);
		out.println(PAPER_TYPE + "=" + this.paperAndLogoSettings.getPaperType());
		out.println(PAPER_ORIENT + "=" + paperAndLogoSettings.getOrientation());
		out.println(LOGO_SIZE + "=" + this.paperAndLogoSettings.getLogoSizing());
		out.println(LOGO_FILE + "=" + this.paperAndLogoSettings.getLogoFile());
		String columnLine = COLUMN_SIZES + "=" + this.columnPercentages[0];
		for(int idx=1; idx < NUM_COLUMNS; idx++) {
			columnLine = columnLine + "," + this.columnPercentages[idx];
		}
		out.println(columnLine);
		// Without auto-generate settings no generate line is written, so a later read leaves
		// generateSettings null.
		if(this.generateSettings != null) {
			out.println(GENERATE + "=" + this.generateSettings.writtenLine());
		}
		// write out all of the section information
		for(CertificateSectionSettings section: sections) {
			String line = SECTION + "=" + section.name;
			for(CertificateSegmentSettings segment: section.getSegments()) {
				String prefix = "----";
				String typeStr = "";
				if(segment.type == CertificateSegmentSettings.LINE) {
					typeStr = LINE;
				} else if(segment.type == CertificateSegmentSettings.SENSOR_TABLE) {
					typeStr = SENSOR_TABLE;
					prefix = SENSOR_PREFIX;
				} else if(segment.type == CertificateSegmentSettings.INLET_TABLE) {
					typeStr = INLET_TABLE;
					prefix = INLET_PREFIX;
				}
				
				// Each segment follows ", ", its first value follows "=" and later ones ":", the
				// layout read splits; e.g. "Sensor1A" and "Sensor1B" in a SensorTable give ",
				// SensorTable=A:B".
				line = line + ", " + typeStr;
				boolean firstValue = true;
				for(String value: segment.values) {
					if(value.startsWith(prefix))
						value = value.replace(prefix, "");
					if(!firstValue) {
						value = ":" + value;
					} else {
						value = "=" + value;
					}
					line = line + value;
					firstValue = false;
				}
			}
			out.println(line);
		}
		out.close();
		return true;
	}
	
	/**
	 * @return an unique identifier for this particular certificate settings combination
	 */
	public String getID() {
		// Matches the cache key built in CertificateAutoGenerator, e.g. device 9 with CAL gives
		// "9C".
		return device + testType;
	}
	
	/**
	 * Methods for accessing/modifying private attributes/elements.
	 * 
	 * @return the specified private attribute
	 */
	public int getDevice() {
		return device;
	}

	public String getTestType() {
		return testType;
	}
	
	public String getTitle() {
		return title;
	}

	public PaperAndLogoSettings getPaperAndLogoSettings() {
		return paperAndLogoSettings;
	}

	public List<CertificateSectionSettings> getSections() {
		return sections;
	}
	
	/**
	 * Methods for accessing/modifying private attributes/elements.
	 * 
	 * Only the title, the auto-generate settings and the column
	 * percentages can be replaced.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	public CertificateAutoGenerateSettings getGenerateSettings() {
		return generateSettings;
	}

	public void setGenerateSettings(CertificateAutoGenerateSettings generateSettings) {
		this.generateSettings = generateSettings;
	}
			
	/**
	 * Returns the live array; changing its elements changes these settings.
	 */
	public int[] getColumnPercentages() {
		return columnPercentages;
	}
	
	public void setColumnPercentages(int[] columnPercentages) {
		this.columnPercentages = columnPercentages;
	}

	/**
	 * @return a detailed string describing this settings object
	 */
	@Override
	public String toString() {
		String result = "  device:" + Devices.getText(device) + ", test type:" + testType + 
				" title:" + this.title + "\n" + this.paperAndLogoSettings.toString();
		for(CertificateSectionSettings section: this.sections) {
			result += "\n   section " + section.toString();
		}

		return result;
	}
	
}
