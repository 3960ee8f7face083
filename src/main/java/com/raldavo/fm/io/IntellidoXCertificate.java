package com.raldavo.fm.io;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

/**
 * Create a pdf certificate for the intellidox baseline and calibration results.
 *
 */
public class IntellidoXCertificate {
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	private static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	private static final String tableName = "IntellidoXTestResults";
	
	Logger log = Logger.getLogger("IntellidoXCertificate");
	
	/** suffix of the inlet 'used' key in the Map, e.g. Inlet1Used */
	private static final String INLET_USED = "Used";
	
	/** suffix of the inlet concentration key in the Map, value e.g. 200,250 */
	private static final String INLET_CONCENTRATION = "Concentration";
	
	/** suffix of the inlet gas type key in the Map, value e.g. ppm,%LEL */
	private static final String INLET_TYPE = "Type";
	
	/** suffix of the inlet 'notes' key in the Map */
	private static final String INLET_NOTES = "Notes";
	CertificateSettings settings;
	
	Set<String> sensorValuesWithUnits = new HashSet<String>(Arrays.asList(new String[]{
			"FinalReading",
			"HighAlarm",
			"LowAlarm",
			"STELAlarm",
			"TWAAlarm"
	}));

	Set<String> valuesInMinutes = new HashSet<String>(Arrays.asList(new String[]{
			"H2SSTELPeriod",
			"COSSTELPeriod",
			"STELPeriod"
	}));

	Set<String> valuesInHours = new HashSet<String>(Arrays.asList(new String[]{
			"TWAPeriod"
	}));

	Set<String> valuesInSeconds = new HashSet<String>(Arrays.asList(new String[]{
			"DataLogInterval"
	}));
	

	File outFile; //! the generated pdf file
	
	DatabaseTableModel model;

	private Map<String, String> row;
	String[] values;
	
	public IntellidoXCertificate(String[] values,  CertificateSettings settings) {
		this.values = values;
		this.settings = settings;
		populateIntName2ValMap();
	}
	
	public IntellidoXCertificate(Map<String, String> row) {
		this.intName2val = row;
	}
	
	private void populateIntName2ValMap() {
		String [] columns = null;
		intName2val = new HashMap<String, String>();
		try {
			columns = DBTableMgr.getTableColumnDefinitions(tableName);
		} catch (IOException e) {
			log.warn("unable to read table columns");
			return;
		}
		int numTblCols = columns.length / 2;
		for (int idx = 0; idx < numTblCols; ++idx) {
			String sqlColumnName = columns[idx * 2];
			String value;
			if (values != null) {
				if (values.length <= idx) {
					value = "";
				} else {
					value = values[idx];
					if (sqlColumnName.equals("TestDateTime") && value.contains(".")) {
						value = value.substring(0, value.lastIndexOf("."));
					}
				}
			} else {
				value = row != null ? row.get(sqlColumnName) : null;
				if (value == null) {
					value = "";
				}
			}
			if (value == null) {
				value = "";
			}
			intName2val.put(sqlColumnName.toUpperCase(), value);
			log.debug(sqlColumnName + ":" + value);
		}
		
	}

	/**
	 * open the pdf file
	 */
	public void display() {
		if (!Program.launch(outFile.getPath())) {
			log.warn("unable to open certificate:" + outFile);
		}
		
	}
	
	/** Font for title of the document */
	Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14, Font.BOLD);

	/** Font for the date of the document */
	Font dateFont = FontFactory.getFont(FontFactory.HELVETICA, 14);

	/** Font for the sections of the document */
	Font sectionFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);

	/** Font for the items of the document */
	Font itemFont = FontFactory.getFont(FontFactory.HELVETICA, 10);

	/** Font for the values of the document */
	Font valueFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
	
	int numSectionCols;
	
	/**
     * Generates the certificate in a temporary file from the current results.
     * @return true if file successfully generated
     */
	public boolean generatePDF() {
		return generatePDF("");
	}
	
	
	/** Map of values keyed on uppercase column names */
	Map<String,String> intName2val;

	Document doc; //! Adobe Portable Document Format (PDF)
	PdfPTable sectionTable;
	    
    /**
     * Generates a file called outFileName from the current results; a temporary file is used when outFileName is empty.
     * @param outFileName - the name of the to-be-generated pdf file
     * @return true if file successfully generated
     */
	public boolean generatePDF(String outFileName) {
		intName2val.put("MANUFACTURER", dialogMessageResource.getMessage("Manufacture." + Util.getApplicationProperties("product.brand")));
		intName2val.put("BLANK", "");
		int[] columnPercentages = new int[]{18,18,18,13,13,13,7};
		// read the settings for the device type and test type
		if (settings == null) {
			String testType = intName2val.get("TEST");
			int devTypeID = Devices.getID(intName2val.get("DEVICETYPE"));
			if (testType.equals(databaseMessageResource.getMessage("BumpTest"))) {
				testType = "B";
			} else if (testType.equals(databaseMessageResource.getMessage("Calibration"))) {
				testType = "C";
			} else {
				return false;
			}
			settings = new CertificateSettings(devTypeID, testType, columnPercentages);
			if (!settings.read()) {
				return false;
			}
			log.info("settings:" + settings);
		} else {
			settings.setColumnPercentages(columnPercentages);
		}
		
		try {
			if (outFileName.equals("")) {
				outFile = File.createTempFile("certificate" + intName2val.get("SERIALNUMBER"), ".pdf");
			} else {
				outFile = new File(outFileName);
			}
		} catch (IOException e1) {
			log.warn("Could not create the temporary output file");
			return false;
		}
		// create the pdf document
		// determine the paper size selected by the end user
		Map<String,Rectangle> pageTypeMap= Report.initPageTypeMap();
		Rectangle paperTypeRectangle =pageTypeMap.get(settings.getPaperAndLogoSettings().getPaperType()); 
		boolean notLedgerAndLandscape = !PageSize.LEDGER.equals(paperTypeRectangle) && settings.getPaperAndLogoSettings().getOrientation() == PaperAndLogoSettings.LANDSCAPE;
		boolean ledgerAndPortrait = PageSize.LEDGER.equals(paperTypeRectangle) && settings.getPaperAndLogoSettings().getOrientation() == PaperAndLogoSettings.PORTRAIT;
		
		// use landscape if the paper size selected by the end user is not ledger, and landscape is selected or the paper size selected
		// by the end user is ledger and portrait is selected.
		if (notLedgerAndLandscape || ledgerAndPortrait) {
			paperTypeRectangle =paperTypeRectangle.rotate(); 
		}
		
		Document doc = new Document(paperTypeRectangle, 50, 50, 40, 40);
		
		// create the output stream
		FileOutputStream itOS = null;
		try {
			itOS = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			log.warn("unable to open output file:" + outFile);
			return false;
		}
			
		try {
			PdfWriter.getInstance(doc, itOS);
			doc.open();
			
			
			Image logo = null;
			boolean foundLogo = true;
			String logoFile = settings.getPaperAndLogoSettings().getLogoFile();
			try {
				// create the logo image if it is supplied.
				if (!logoFile.equals("")) {
					logo = Image.getInstance(logoFile);
				} else {
					foundLogo = false;
				}
			} catch (IOException e) {
				foundLogo = false;
				log.info("unable to find/read logo file:" + settings.getPaperAndLogoSettings().getLogoFile());
			}
			if(foundLogo) {
				logo.setAlignment(Image.LEFT);
				logo.scalePercent(settings.getPaperAndLogoSettings().getLogoSizing());
				doc.add(logo);
			}
			String title = dialogMessageResource.getMessage(settings.getTitle()); 
			Paragraph rptTitle = new Paragraph(title, titleFont);
			if(foundLogo) {
				rptTitle.setAlignment(Paragraph.ALIGN_CENTER);
			}
			doc.add(rptTitle);
			Paragraph certDate = new Paragraph(intName2val.get("TESTDATETIME"), dateFont);
			if(foundLogo) {
				certDate.setAlignment(Paragraph.ALIGN_CENTER);
			}
			doc.add(certDate);
			numSectionCols = 7;

			int [] colSizePcts = settings.getColumnPercentages();
			// add sections and rows
			for (CertificateSectionSettings section: settings.getSections()) {
				startNewSection(section.name);
				sectionTable.setWidths(colSizePcts);
				sectionTable.setSpacingBefore(10);
				for (CertificateSegmentSettings segment : section.getSegments()) {
					if (segment.getType() == CertificateSegmentSettings.LINE) {
						// check whether item has units
						String[] values = segment.getValues();
						String[] units = new String[values.length];
						boolean rowContainsNoUnits = true;
						for(int i = 0; i < values.length; i ++) {
							if (valuesInMinutes.contains(values[i])) {
								units[i] = "Minutes";
								rowContainsNoUnits = false;
							} else if (valuesInSeconds.contains(values[i])) {
								units[i] = "Seconds";
								rowContainsNoUnits = false;
							} else {
								units[i] = "";
							}
						}
						if (rowContainsNoUnits) {
							addRow(segment.getValues(), false);
						} else {
							addRow(segment.getValues(), false, units);
						}
					} else if (segment.getType() == CertificateSegmentSettings.SENSOR_TABLE) {
						// the number of sensors depends on the device type
						int numSensors = 4;
						if (settings.getDevice() == Devices.C1 || settings.getDevice() == Devices.BC) {
							numSensors = 1;
						} else if (settings.getDevice() == Devices.IX) {
							numSensors = 6;
						} else if (settings.getDevice() == Devices.BR) {
							numSensors = 5;
						}
						String[] sensorUnits = new String[numSensors + 1];
						sensorUnits[0] = "";
						final String SENSOR_TYPE = "Sensor1Type";
						// determine the sensor units
						for (int sensorNum = 1; sensorNum <= numSensors; sensorNum++) {
							String replace = SENSOR_TYPE.replace("1", "" + sensorNum);
							String sensorType = databaseMessageResource.getMessage(intName2val.get(replace.toUpperCase(Locale.US)));
							log.debug("sensorNum:" + sensorNum + "sensorType:" + sensorType);
							if (sensorType != null && (sensorType.equals(databaseMessageResource.getMessage("O2")) || sensorType.equals(databaseMessageResource.getMessage("IRLEL")))) {
								sensorUnits[sensorNum] = "%vol";
							} else if (sensorType != null && (sensorType.equals(databaseMessageResource.getMessage("LEL")) || 
								       sensorType.equals(databaseMessageResource.getMessage("CH4")))) {
								sensorUnits[sensorNum] = databaseMessageResource.getMessage("%LEL");
							} else {
								sensorUnits[sensorNum] = databaseMessageResource.getMessage("ppm");
							}
						}

						// add each type row
						for (String value : segment.getValues()) {
							// the table column name
							String name = value.substring(7);
							if (sensorValuesWithUnits.contains(name)) {
								addSensorRow(value, name, numSensors, sensorUnits);
							} else if (valuesInMinutes.contains(name)) {
								addSensorRow(value, name, numSensors, "Minutes");
							} else if (valuesInHours.contains(name)) {
								addSensorRow(value, name, numSensors, "Hours");
							} else {
								addSensorRow(value, name, numSensors);
							}
						}
					} else if (segment.getType() == CertificateSegmentSettings.INLET_TABLE) {
						String inletText = "Inlet";
						if (settings.getDevice() == Devices.BC && !intName2val.get("SERIALNUMBER").startsWith("C")) {
							addRow(new String[]{" ", INLET_CONCENTRATION, " ", " ", INLET_NOTES}, false);
							for (int i = 1; i <= 4; i++) {
								addInletRow(inletText + i, new String[]{INLET_CONCENTRATION, INLET_NOTES});
							}
						} else {
							addRow(new String[]{" ", inletText + 1, inletText + 2, inletText + 3, inletText + 4}, false);
							for (String value : segment.getValues()) {
								addSensorRow(value, value.substring(inletText.length() + 1), 4);
							}
						}
					}
				} // end of segment for loop
				doc.add(sectionTable);
			} // end of section for loop
			
			doc.close();
			return true;
		} catch (DocumentException e) {
			log.warn("Unable to generate PDF file:" + e.getMessage());
			return false;
		} finally {
			try {
				itOS.close();
			} catch (IOException e) {
				log.warn("unable to close output file:" + outFile);
			}
		}
	}

	/**
	 * Add empty cells to the current row in the report document
	 * @param numCells - the number of empty cells to add to the document
	 */
	private void addEmptyCells(int numCells) {
		log.debug("adding empty cells:" + numCells);
		for(int idx = 0; idx < numCells; ++ idx) {
			sectionTable.addCell("");
		}
		
	}

	/**
	 * Start a new section in the report table
	 * @param sectionName - the name of the new section
	 */
	private void startNewSection(String sectionName) {
		sectionTable = new PdfPTable(numSectionCols);
		sectionTable.getDefaultCell().setPadding(3);
		sectionTable.getDefaultCell().setBorderWidth(2);
		sectionTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		sectionTable.setWidthPercentage(100);
		sectionTable.getDefaultCell().setGrayFill(0.9f);
		sectionTable.getDefaultCell().setBorder(0);
		addRow(new String[] {sectionName}, true);
	}

	  /**
	   * Add a row of sensor results to the current table in the document
	   * @param item - the sensor item to add, e.g. Sensor1FinalReading
	   * @param name - the name of the value, e.g. FinalReading
	   * @param numSensors - the number of sensors applicable to the current device
	   */
	  private void addSensorRow(String item, String name, int numSensors) {
		  addSensorRow(item, name, numSensors, new String[] {});
	}  
	private void addSensorRow(String item, String name, int numSensors, String unit) {
		String[] sensorUnits = new String[numSensors + 1];
		sensorUnits[0] = "";
		for (int i = 1; i <= numSensors; i++) {
			sensorUnits[i] = unit;
		}
		addSensorRow(item, name, numSensors, sensorUnits);
	}
	private void addSensorRow(String item, String name, int numSensors, String[] units) {

		PdfPCell cell = new PdfPCell(new Phrase(dialogMessageResource.getMessage(name) + ":", itemFont));
		cell.setGrayFill(0.9f);
		cell.setBorder(0);
		sectionTable.addCell(cell);
		for (int sensorNum = 1; sensorNum <= numSensors; sensorNum++) {
			String replace = item.replace("1", "" + sensorNum);
			String value = intName2val.get(replace.toUpperCase(Locale.US));
			if (units.length > 0 && !units[sensorNum].equals("") && !"".equals(value)) {
				value = value + " " + guiMessageResource.getMessage(units[sensorNum]);
			}
			cell = new PdfPCell(new Phrase(value, valueFont));
			cell.setGrayFill(0.9f);
			cell.setBorder(0);
			sectionTable.addCell(cell);
		}
		addEmptyCells(numSectionCols - numSensors - 1);
	}

	/**
	 * Add an inlet row to the table in the report document
	 * @param inletName - the internal name of the inlet. e.g. Inlet1
	 * @param items - the array of items to add to the row
	 */
	private void addInletRow(String inletName, String[] items) {
		PdfPCell cell = new PdfPCell(new Phrase(dialogMessageResource.getMessage(inletName) + ":", itemFont));
		cell.setGrayFill(0.9f);
		cell.setBorder(0);
		sectionTable.addCell(cell);
		String value = "";
		
		String used = intName2val.get(inletName.concat(INLET_USED).toUpperCase(Locale.US));
		String concentration = intName2val.get(inletName.concat(INLET_CONCENTRATION).toUpperCase(Locale.US));
		String type = intName2val.get(inletName.concat(INLET_TYPE).toUpperCase(Locale.US));
		for(int idx = 0; idx < items.length; ++ idx) {
			if(INLET_CONCENTRATION.equals(items[idx])){
				value = "";
				if ("Yes".equals(used)) {
					String [] concentrations = concentration.split(",");
					String [] types = type.split(",");
					for (int i = 0; i < concentrations.length; ++i) {
						value += concentrations[i] + " " + types[i];
						if (i != concentrations.length - 1) {
							value += ", ";
						}
					}
				} else {
					value = dialogMessageResource.getMessage("Closed");
				}
			} else {
				value = intName2val.get(inletName.concat(INLET_NOTES).toUpperCase(Locale.US));
			}
			cell = new PdfPCell(new Phrase(value, valueFont));
			cell.setGrayFill(0.9f);
			cell.setBorder(0);
			if(INLET_CONCENTRATION.equals(items[idx])) {
				cell.setColspan(3);
			} 
			sectionTable.addCell(cell);
		}
		
		addEmptyCells(numSectionCols - 5);
	}
	/**
	 * Add a row to the table in the report document
	 * @param items - the array of items to add to the row
	 */
	private void addRow(String[] items, boolean sectionStart) {
		addRow(items, sectionStart, null);
	}
	private void addRow(String[] items, boolean sectionStart, String[] units) {
		int colNum = 0;
		for (int idx = 0; idx < items.length; ++idx) {
			// text description of the item in this column of the row
			String itemName;
			// true if the internal name is in the table in the db
			boolean inResultsTable;
			
			if (intName2val.containsKey(items[idx].toUpperCase(Locale.US))) {
				inResultsTable = true;
			} else {
				inResultsTable = false;
			}
			
			itemName = items[idx];
			boolean snColspan = false;
			boolean manufacturerColspan = false;
			if (itemName.equals("SerialNumber") || itemName.equals("MDSerialNumber")) {
				snColspan = true;
			}
			if (itemName.equals("Manufacturer")) {
				manufacturerColspan = true;
			}
			PdfPCell cell;
			if (colNum == 0 && sectionStart)
			{
				// it is a section header item
				if(inResultsTable) {
					itemName = DBTableMgr.translateColumnName(tableName, items[idx]);
				} else if (!itemName.equals(" ")) {
					itemName = dialogMessageResource.getMessage(items[idx]);
				}
				if ("Device Type".equals(itemName)){
					itemName = dialogMessageResource.getMessage("DetectorType");
				}
				if ("Audio Sensors".equals(itemName)){
					itemName = dialogMessageResource.getMessage("AcousticAlarm");
				}
				if ("Visual Sensors".equals(itemName)){
					itemName = dialogMessageResource.getMessage("VisualAlarm");
				}
				cell = new PdfPCell(new Phrase(itemName, sectionFont));
			} else {
				// it is an item name or value
				if (inResultsTable) {
					itemName = DBTableMgr.translateColumnName(tableName, items[idx]);
				} else if (!itemName.equals(" ")) {
					itemName = dialogMessageResource.getMessage(items[idx]);
				}
				if ("Device Type".equals(itemName)){
					itemName = dialogMessageResource.getMessage("DetectorType");
				}
				if ("Audio Sensors".equals(itemName)){
					itemName = dialogMessageResource.getMessage("AcousticAlarm");
				}
				if ("Visual Sensors".equals(itemName)){
					itemName = dialogMessageResource.getMessage("VisualAlarm");
				}
				if (!itemName.equals(" ")) {
					itemName += ":";
				}
				
				if (items[idx].equals("BLANK")) {
					itemName = " ";
				}
				cell = new PdfPCell(new Phrase(itemName, itemFont));
			}
			cell.setGrayFill(0.9f);
			cell.setBorder(0);
			if (colNum >= numSectionCols) {
				colNum -= numSectionCols;
			}
			if (inResultsTable && colNum == 6) {
				// a serial number width == double width cell, force empty cell
				sectionTable.addCell("");
				colNum = 0;
			}
			sectionTable.addCell(cell);
			++colNum;
			
			if (inResultsTable) {
				// add value
				String value = intName2val.get(items[idx].toUpperCase(Locale.US));
				if (("H2S STEL Period:".equals(itemName)) && "".equals(value)) {
					value = intName2val.get("SENSOR1STELPERIOD");
				}
				if (("CO STEL Period:".equals(itemName)) && "".equals(value)) {
					value = intName2val.get("SENSOR2STELPERIOD");
				}
				if (units != null && !units[idx].equals("")) {
					value += " " + dialogMessageResource.getMessage(units[idx]);
				}
				cell = new PdfPCell(new Phrase(value, valueFont));
				cell.setGrayFill(0.9f);
				cell.setBorder(0);
				if (snColspan || manufacturerColspan) {
					// serial number uses two columns
					cell.setColspan(2);
					colNum += 2;
				} else {
					++colNum;
				}
				cell.setNoWrap(true);
				sectionTable.addCell(cell);
				if (snColspan || manufacturerColspan) {
					addEmptyCells(1);
					++colNum;
				}
			}
		}
		if (colNum > numSectionCols) {
			colNum -= numSectionCols;
		}
		if (colNum < numSectionCols) {
			addEmptyCells(numSectionCols - colNum);
		}
	}
}
