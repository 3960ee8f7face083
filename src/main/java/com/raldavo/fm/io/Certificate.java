/*
 * Renders one test result as a PDF certificate and opens it. A result arrives either as a raw
 * value array, which the array constructor reorders into results-table column order, or as a table
 * row. generatePDF keys either source by the Results column names in intName2val and loads
 * settings from the Test and DeviceType values when none were given. It then writes the logo,
 * title, date and one six-column table per configured section. addRow and addSensorRow append to
 * the shared sectionTable and read intName2val, so they only work during generatePDF, and display
 * must follow a successful generatePDF, which sets outFile.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

/**
 * Certificate displays a report for a particular calibration/bump/collection
 * etc. This class generates a PDF which is saved and presented to the user for
 * viewing.
 */
public class Certificate {

    private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
    private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
    /**
     * The Results table supplies both the column names read in generatePDF and the label
     * translations in addRow.
     */
    private static final String tableName = "Results";
    Logger log = Logger.getLogger("Certificate");
    CertificateSettings settings;
    /**
     * Sensor value names, after the seven-character "Sensor1" prefix, whose cells get the
     * per-sensor unit appended.
     */
    Set<String> sensorValuesWithUnits = new HashSet<String>(Arrays.asList("FinalReading", "HighAlarm", "LowAlarm", "STELAlarm", "TWAAlarm"));
    /**
     * Line-segment item names whose values are shown with a Minutes unit; the next set does the
     * same for Seconds.
     */
    Set<String> valuesInMinutes = new HashSet<String>(Arrays.asList("H2SSTELPeriod", "COSSTELPeriod", "STELPeriod"));
    Set<String> valuesInSeconds = new HashSet<String>(Arrays.asList("DataLogInterval"));
    /**
     * Assigned only by generatePDF; display reads it.
     */
    File outFile;
    DatabaseTableModel model;
    /**
     * Each constructor sets either row or values; generatePDF reads values when it is non-null and
     * row otherwise.
     */
    List<String> row;
    String[] values;

    /**
     * Constructor for single device
     * 
     * @param values
     * @param settings
     */
    public Certificate(String[] values, CertificateSettings settings) {
        // convert MicroDock2 values to something we can deal with in the
        // database
        this.values = new String[95];

        // The input must hold at least 133 entries, since index 132 is read; output slot n becomes
        // the value of the n-th Results column in generatePDF.
        this.values[0] = values[0];
        this.values[1] = values[1];
        this.values[2] = values[2];
        this.values[3] = values[3];
        this.values[4] = values[4];
        this.values[5] = values[5];
        this.values[6] = values[6];
        // Inputs 7 and 8 are skipped, so from here the output index is the input index minus two.
        this.values[7] = values[9];
        this.values[8] = values[10];
        this.values[9] = values[11];
        this.values[10] = values[12];
        this.values[11] = values[13];
        // Inputs 17 and 18 come before 15 and 16 in the output, and input 14 is skipped; after
        // this, 19 to 25 land at 16 to 22.
        this.values[12] = values[17];
        this.values[13] = values[18];
        this.values[14] = values[15];
        this.values[15] = values[16];
        this.values[16] = values[19];
        this.values[17] = values[20];
        this.values[18] = values[21];
        this.values[19] = values[22];
        this.values[20] = values[23];
        this.values[21] = values[24];
        this.values[22] = values[25];
        // Five sensor blocks: input block i starts at 28 + 13i and output block i at 23 + 9i,
        // keeping offsets 0-3, 6-9 and 12 of each 13. For sensor 2 (i = 1), inputs 41, 42, 43, 44,
        // 47, 48, 49, 50 and 53 fill outputs 32 through 40.
        for (int i = 0; i < 5; i++) {
            // Sensor values:
            this.values[i * 9 + 23] = values[28 + i * 13];
            this.values[i * 9 + 24] = values[29 + i * 13];
            this.values[i * 9 + 25] = values[30 + i * 13];
            this.values[i * 9 + 26] = values[31 + i * 13];
            this.values[i * 9 + 27] = values[34 + i * 13];
            this.values[i * 9 + 28] = values[35 + i * 13];
            this.values[i * 9 + 29] = values[36 + i * 13];
            this.values[i * 9 + 30] = values[37 + i * 13];
            this.values[i * 9 + 31] = values[40 + i * 13];
        }
        // Inlet Values:
        for (int i = 0; i < 5; i++) {
            // Five inlets of four consecutive fields each: inputs 106 to 125 land in outputs 68 to
            // 87 without gaps.
            this.values[i * 4 + 68] = values[106 + i * 4];
            this.values[i * 4 + 69] = values[107 + i * 4];
            this.values[i * 4 + 70] = values[108 + i * 4];
            this.values[i * 4 + 71] = values[109 + i * 4];
        }
        // The last seven inputs, 126 to 132, fill outputs 88 to 94, the end of the 95-slot array.
        this.values[88] = values[126];
        this.values[89] = values[127];
        this.values[90] = values[128];
        this.values[91] = values[129];
        this.values[92] = values[130];
        this.values[93] = values[131];
        this.values[94] = values[132];

        this.settings = settings;
    }

    /**
     * With settings given, generatePDF does not read any stored settings.
     */
    public Certificate(List<String> row, CertificateSettings settings) {
        this.row = row;
        this.settings = settings;
    }

    /**
     * Without settings, generatePDF derives them from the row's Test and DeviceType values.
     */
    public Certificate(List<String> row) {
        this.row = row;
        log.debug("Certificate for row:" + row);
    }

    /**
     * display the certificate PDF file
     * 
     */
    public void display() {
        // outFile is set only by generatePDF, so this must run after it or getPath throws
        // NullPointerException. The desktop's PDF program opens it; the file stays.
        if (!Program.launch(outFile.getPath())) {
            log.warn("unable to open certificate:" + outFile);
        }
    }

    /**
     * Title and date use 14 points, section headers 12 bold, labels 10, and values 10 bold.
     */
    Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14, Font.BOLD);
    Font dateFont = FontFactory.getFont(FontFactory.HELVETICA, 14);
    Font sectionFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
    Font itemFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
    Font valueFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
    /**
     * Set to 6 by generatePDF before any section is started; startNewSection sizes its table from
     * it, and all row-filling arithmetic assumes it.
     */
    int numSectionCols;
    /**
     * Maps a column name to its display string; rebuilt on each generatePDF call and read by every
     * addRow and addSensorRow lookup.
     */
    Map<String, String> intName2val;
    Document doc;
    /**
     * Table of the section being built; replaced by startNewSection and added to the document once
     * that section's segments are done.
     */
    PdfPTable sectionTable;

    /**
     * generate the PDF file and save it to the output file.
     * 
     * @return true if the file is generated. false on error
     */
    public boolean generatePDF() {
        // An empty file name makes generatePDF write to a new temporary file.
        return generatePDF("");
    }

    public boolean generatePDF(String outFileName) {

        // first - take the internal names from the results table and put them
        // into an internal hashmap
        // for easy look-up
        intName2val = new HashMap<String, String>();
        int numTblCols;
        String[] columns;
        try {
            // Definitions come as two entries per column with the column name at even indexes,
            // hence the halving and the idx*2 lookup.
            columns = DBTableMgr.getTableColumnDefinitions(tableName);
        } catch (IOException e) {
            log.warn("unable to read table columns");
            return false;
        }
        numTblCols = columns.length / 2;

        for (int idx = 0; idx < numTblCols; idx++) {

            String sqlColumnName = columns[idx * 2];

            String value;
            // if we're passing in a model row then use that to get the db data,
            // otherwise use the values array
            if (this.values != null) {
                // A values array shorter than the column list yields empty strings for the
                // remaining columns.
                if(this.values.length <= idx) {
                    value = "";
                } else {
                    // Column idx maps straight to values[idx], which is why the array constructor
                    // reorders the raw input.
                    value = this.values[idx];
                    // strip the fractional seconds from TestDateTime
                    if (sqlColumnName.equals("TestDateTime") && value.contains(".") ) {
                        // Only the text from the last dot onward is dropped, e.g. "10:15:30.250"
                        // becomes "10:15:30".
                        value = value.substring(0, value.lastIndexOf("."));
                    }                
                }
            } else {
                // The row must have at least as many entries as the table has columns, or get
                // throws.
                value = row.get(idx);
                if (value == null) {
                    value = "";
                }

            }
            // Also covers null entries in the values array.
            if (value == null) {
                value = "";
            }

            intName2val.put(sqlColumnName, value);
            log.debug(sqlColumnName + ":" + value);
        }

        // get the manufacturer text
        intName2val.put("Manufacturer", dialogMessageResource.getMessage("Manufacture." + Util.getApplicationProperties("product.brand")));
        intName2val.put("blank", "");
        intName2val.put("DockType", "MicroDock2");

        // test type
        // now try to read the stored settings if none were passed in
        if (settings == null) {

            String testType = intName2val.get("Test");
            int devTypeID = Devices.getID(intName2val.get("DeviceType"));

            // The Test value is matched against the localized names: bump maps to "B", calibration
            // to "C", and anything else stops generation with false.
            if (testType.equals(databaseMessageResource.getMessage("BumpTest"))) { 
                testType = "B";

            } else if (testType.equals(databaseMessageResource.getMessage("Calibration"))) {
                
                testType = "C";
            } else {
                // else invalid test type
                log.warn("invalid certificate test type:" + testType);
                return (false);
            }

            settings = new CertificateSettings(devTypeID, testType);
            // read loads the stored settings; if it fails, no output file is created.
            if(!settings.read())
                return false;
            log.info("settings:"+settings);
        }

        try {
            if (outFileName.equals("")) {
                // The serial number becomes part of the temp file prefix, and createTempFile adds
                // a unique middle part so repeated certificates do not collide.
                outFile = File.createTempFile("certificate" + intName2val.get("SerialNumber"), ".pdf");
            } else {
                outFile = new File(outFileName);
            }

        } catch (IOException e1) {
            log.warn("Could not create the temporary output file");
            return false;
        }

        // Looks up the page rectangle for the configured paper type name.
        Map<String, Rectangle> pageTypeMap = Report.initPageTypeMap();
        Rectangle r1 = pageTypeMap.get(settings.getPaperAndLogoSettings().getPaperType());

        // rotate non-ledger pages for LANDSCAPE orientation and ledger pages for PORTRAIT
        if ((PageSize.LEDGER.equals(r1) && settings.getPaperAndLogoSettings()
                .getOrientation() == PaperAndLogoSettings.PORTRAIT)
                || (!PageSize.LEDGER.equals(r1) && settings
                        .getPaperAndLogoSettings().getOrientation() == PaperAndLogoSettings.LANDSCAPE)) {
            // rotate swaps width and height. iText defines LEDGER in landscape shape and the other
            // sizes in portrait, so rotation is needed exactly when the wanted orientation differs
            // from that shape.
            r1 = r1.rotate();
        }

        // create the document
        Document doc = new Document(r1, 50, 50, 40, 40);
        FileOutputStream itOS = null;
        try {
            // An existing file with that name is overwritten.
            itOS = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            log.warn("unable to open output file:" + outFile);
            return false;
        }

        try {
            // write the PDF into the output file
            PdfWriter.getInstance(doc, itOS);
            // The writer must be attached and the document opened before any element is added.
            doc.open();

            Image logo = null;
            // Cleared when no logo path is configured or the image cannot be read, so logo is
            // non-null whenever this stays true.
            boolean foundLogo = true;
            String logoFile = settings.getPaperAndLogoSettings().getLogoFile();
            try {
                if (!logoFile.equals("")) {
                    logo = Image.getInstance(logoFile);
                } else {
                    foundLogo = false;
                }
            } catch (IOException e) {
                foundLogo = false;
                log.info("unable to find/read logo file:" + settings.getPaperAndLogoSettings().getLogoFile());
            }
            if (foundLogo) {
                logo.setAlignment(Image.LEFT);
                // The logo sizing is used as a percentage scale, so 50 halves the image.
                logo.scalePercent(settings.getPaperAndLogoSettings().getLogoSizing());
                doc.add(logo);
            }

            // Build and add the header with the date

            // Report Title
            String title = dialogMessageResource.getMessage(settings.getTitle());
            Paragraph rptTitle = new Paragraph(title, titleFont);
            // Title and date are centred only when a logo is shown; without one they keep the
            // default alignment.
            if (foundLogo) {
                rptTitle.setAlignment(Element.ALIGN_CENTER);
            }
            doc.add(rptTitle);

            Paragraph certDate = new Paragraph(intName2val.get("TestDateTime"), dateFont);
            if (foundLogo) {
                certDate.setAlignment(Element.ALIGN_CENTER);
            }
            doc.add(certDate);

            // Every section table gets six columns: a label column plus up to five sensor or inlet
            // columns.
            numSectionCols = 6;

            // add sections to the document
            int[] colSizePcts = settings.getColumnPercentages();

            for (CertificateSectionSettings section : settings.getSections()) {

                startNewSection(section.name);
                // iText rejects a width array whose length differs from the column count with a
                // DocumentException, which ends generation below, so the settings must give six
                // percentages.
                sectionTable.setWidths(colSizePcts);
                sectionTable.setSpacingBefore(10f);

                // now go through and add each "segment"
                for (CertificateSegmentSettings segment : section.getSegments()) {

                    // LINE segments list item names that addRow lays out as label-value pairs.
                    if (segment.getType() == CertificateSegmentSettings.LINE) {
                        log.debug("add value line");
                        String[] values = segment.getValues();
                        String[] units = new String[values.length];
                        boolean rowContainsNoUnits = true;
                        // Units line up by position with the item names, e.g. {"STELPeriod",
                        // "DataLogInterval"} yields {"Minutes", "Seconds"}.
                        for (int i=0; i<values.length; i++) {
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
                        log.debug("add sensor table");

                        // determine # of sensors
                        int numSensors = 4;
                        // Device IDs AC, AX and BC get one sensor column, M5 gets five, and all
                        // others four. More than five would not fit the six-column row.
                        if (settings.getDevice() == Devices.AC
                                || settings.getDevice() == Devices.AX
                                || settings.getDevice() == Devices.BC) {
                            numSensors = 1;
                        } else if (settings.getDevice() == Devices.M5) {
                            numSensors = 5;
                        }

                        // Generate the sensor units as needed
                        String[] sensorUnits = new String[numSensors + 1];
                        // Slot 0 belongs to the label column, so units are indexed by sensor
                        // number 1 to numSensors.
                        sensorUnits[0] = "";
                        String SENSOR_TYPE = "Sensor1Type";
                        for (int sensorNum = 1; sensorNum <= numSensors; sensorNum++) {
                            // Builds each sensor's type column name, e.g. sensor 3 reads
                            // "Sensor3Type".
                            String sensorType = intName2val.get(SENSOR_TYPE.replace("1", "" + sensorNum));
                            log.debug("sensorNum:"+sensorNum+"sensorType:"+sensorType);
                            // O2 and LEL sensors, compared by their localized names, read in
                            // percent; every other type, including a missing one, gets the
                            // localized ppm unit.
                            if (sensorType != null && (sensorType.equals(databaseMessageResource.getMessage("O2")) || sensorType.equals(databaseMessageResource.getMessage("LEL")) ) ) {
                                sensorUnits[sensorNum] = "%";
                            } else {
                                sensorUnits[sensorNum] = databaseMessageResource.getMessage("ppm");
                            }
                        }

                        // add the sensor rows; the name follows the 7 character "Sensor1" prefix
                        for (String value : segment.getValues()) {
                            // Value names must be at least seven characters long;
                            // "Sensor1HighAlarm" gives "HighAlarm", which is in the unit set, so
                            // its cells get units.
                            if (sensorValuesWithUnits.contains(value
                                    .substring(7))) {
                                addSensorRow(value,
                                        value.substring(7), numSensors,
                                        sensorUnits);
                            } else {
                                addSensorRow(value, value.substring(7),
                                        numSensors);
                            }
                        }

                    } else if (segment.getType() == CertificateSegmentSettings.INLET_TABLE) {
                        // Add the INLET rows...
                        String inletText = "Inlet";
                        // Header row: a blank label cell, then Inlet1 to Inlet5, one per value
                        // column.
                        addRow(new String[] { " ", inletText + 1, inletText + 2,
                                inletText + 3, inletText + 4, inletText + 5 },
                                false);

                        for (String value : segment.getValues()) {
                            // "Inlet" plus the digit is six characters, so "Inlet1" followed by a
                            // name leaves just the name as the label key; all five inlets are
                            // always listed.
                            addSensorRow(value,
                                    value.substring(inletText.length() + 1), 5);
                        }
                    }
                }

                // Added only after all of its segments, so the section's cells stay together in
                // one table.
                doc.add(sectionTable);
            }

            // close out the PDF document
            doc.close();

        } catch (DocumentException e) {
            // The output stream is closed and false is returned; the partly written file is left
            // in place.
            log.warn("Unable to generate PDF file:" + e.getMessage());
            try {
                itOS.close();
            } catch (IOException e2) {
                log.warn("unable to close output file:" + outFile);
            }
            return false;
        }

        return true;

    }

    /**
     * add numCells number of empty cells to the current sectionTable.
     * 
     * @param numCells
     */
    private void addEmptyCells(int numCells) {
        // Pads rows to six cells; the default cell style set in startNewSection applies because
        // these are added as plain strings.
        log.debug("adding empty cells:" + numCells);
        for (int idx = 0; idx < numCells; idx++) {
            sectionTable.addCell("");
        }
    }

    /**
     * create a new Section with "sectionName" as the header item under the
     * summary table.
     * 
     * @param sectionName
     *            the name of the section
     */
    private void startNewSection(String sectionName) {

        // build the sensor information table
        sectionTable = new PdfPTable(numSectionCols);
        // These defaults apply only to cells added as strings, i.e. the padding cells; PdfPCell
        // objects set their own fill and border.
        sectionTable.getDefaultCell().setPadding(3);
        sectionTable.getDefaultCell().setBorderWidth(2);
        sectionTable.getDefaultCell().setHorizontalAlignment(
                PdfPTable.ALIGN_CENTER);
        sectionTable.setWidthPercentage(100);
        sectionTable.getDefaultCell().setGrayFill(0.90f);
        sectionTable.getDefaultCell().setBorder(0);
        // The header is a one-item row with sectionStart set, so the name uses the section font
        // and the rest of the row is padded.
        addRow(new String[] { sectionName }, true);

    }

    /**
     * add a sensor row to the current section
     * 
     * @param name
     * @param numSensors
     */
    private void addSensorRow(String item, String name, int numSensors) {
        // Without units, values are printed exactly as stored.
        addSensorRow(item, name, numSensors, null);
    }

    /**
     * Fills one full row: a label cell from the localized name, numSensors value cells, and
     * padding up to six. With numSensors 1 the row is the label, one value and four empty cells;
     * with 5 no padding is added.
     */
    private void addSensorRow(String item, String name, int numSensors,
            String[] units) {

        // add the sensor name
        PdfPCell cell = new PdfPCell(new Phrase(
                dialogMessageResource.getMessage(name) + ":", itemFont));
        cell.setGrayFill(0.90f);
        cell.setBorder(0);
        sectionTable.addCell(cell);

        // now add in the individual sensor values
        for (int sensorNum = 1; sensorNum <= numSensors; sensorNum++) {
            // Every "1" in the item name is replaced by the sensor number, e.g. "Sensor1LowAlarm"
            // becomes "Sensor4LowAlarm" for sensor 4, so the template must contain no other "1".
            String value = intName2val.get(item.replace("1", "" + sensorNum));
            if (units != null && !units[sensorNum].equals("") && !"".equals(value)) {
                // Units are skipped for empty values so that unset readings stay blank.
                value = value +" " + databaseMessageResource.getMessage(units[sensorNum]);
            }

            cell = new PdfPCell(new Phrase(value, valueFont));
            cell.setGrayFill(0.90f);
            cell.setBorder(0);
            sectionTable.addCell(cell);
        }

        // add enough empty cells to fill out the row
        addEmptyCells(numSectionCols - numSensors - 1);

    }

    /**
     * add a row to the current section...add empty cells to fill out
     * the row.
     * 
     * @param items
     * @param sectionStart
     */
    private void addRow(String[] items, boolean sectionStart) {
        addRow(items, sectionStart, null);
    }
    /**
     * Lays items across six-column rows. Each item gives a label cell, plus a value cell when it
     * is an intName2val key, plus one empty cell after SerialNumber, MDSerialNumber and
     * Manufacturer values. colNum tracks the position in the current row, and the end pads the
     * last row to six cells. When units is given, it must be at least as long as items and aligned
     * with them.
     */
    private void addRow(String[] items, boolean sectionStart, String[] units) {
        // add the current columns to the item
        int colNum = 0;
        for (int idx = 0; idx < items.length; idx++) {

            // check if item exists in hashmap of values
            boolean inResultsTable;
            // Being a key in intName2val, which also holds the three added keys, decides whether a
            // value cell follows the label.
            if (intName2val.containsKey(items[idx])) {
                inResultsTable = true;
            } else {
                inResultsTable = false;
            }
            String itemName = items[idx];

            // no column span for any cells except certain colspan
            boolean snColspan = false;
            boolean manufacturerColspan = false;
            if (itemName.equals("SerialNumber")
                    || itemName.equals("MDSerialNumber")) {
                snColspan = true;
            }
            if (itemName.equals("Manufacturer")) {
                manufacturerColspan = true;
            }

            PdfPCell cell;
            // make rows start and first col bold and set bg color to light gray
            if (colNum == 0 && sectionStart) {
                // Results columns are translated by the table manager and other names by the
                // dialog messages, while a single space is kept as a literal spacer.
                if (inResultsTable) {
                    itemName = DBTableMgr.translateColumnName(tableName,
                            items[idx]);
                } else if (!itemName.equals(" ")) {
                    itemName = dialogMessageResource.getMessage(items[idx]);
                }
                // These display texts are replaced by other message keys after translation.
                if ("Device Type".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("DetectorType");
                }
                if ("Audio Sensors".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("AcousticAlarm");
                }
                if ("Visual Sensors".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("VisualAlarm");
                }
                cell = new PdfPCell(new Phrase(itemName, sectionFont));
            } else {
                if (inResultsTable) {
                    itemName = DBTableMgr.translateColumnName(tableName,
                            items[idx]);
                } else if (!itemName.equals(" ")) {
                    itemName = dialogMessageResource.getMessage(items[idx]);
                }
                if ("Device Type".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("DetectorType");
                }
                if ("Audio Sensors".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("AcousticAlarm");
                }
                if ("Visual Sensors".equals(itemName)) {
                    itemName = dialogMessageResource.getMessage("VisualAlarm");
                }
                if (!itemName.equals(" ")) {
                    itemName = itemName + ":";
                }
                // "blank" ends up as a bare space label, so it and its empty value cell leave a
                // gap.
                if(items[idx].equals("blank"))
                    itemName = " ";
                cell = new PdfPCell(new Phrase(itemName, itemFont));
            }

            cell.setGrayFill(0.90f);
            cell.setBorder(0);

            // Wraps the counter back into the current row once it has passed the row's end.
            if (colNum >= numSectionCols) {
                colNum -= numSectionCols;
            }
            // A label landing in the last column would be split from its value, so an empty cell
            // fills that column and the pair starts the next row.
            if (inResultsTable && colNum == 5) {
                sectionTable.addCell("");
                colNum = 0;
            }

            sectionTable.addCell(cell);

            colNum++;

            // now add the cells for the values passed in for the item
            if (inResultsTable) {
                String value = intName2val.get(items[idx]);
                if (units != null && !units[idx].equals("")) {
                    value = value +" " + dialogMessageResource.getMessage(units[idx]);
                }

                cell = new PdfPCell(new Phrase(value, valueFont));
                cell.setGrayFill(0.90f);
                cell.setBorder(0);
                cell.setNoWrap(true);
                sectionTable.addCell(cell);
                colNum++;
                // The empty cell after these values leaves the following column free, and colNum
                // counts it.
                if (snColspan || manufacturerColspan) {
                    addEmptyCells(1);
                    colNum++;
                }
            }
        }

        // Example: SerialNumber alone gives a label, a value and an empty cell, so colNum is 3 and
        // three empty cells follow; a row ending at 7 cells wraps to 1 and gets five.
        if (colNum > numSectionCols) {
            colNum -= numSectionCols;
        }
        if (colNum < numSectionCols) {
            addEmptyCells(numSectionCols - colNum);
        }

    }
}
