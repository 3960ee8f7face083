/*
 * Builds a calibration certificate as a PDF from one results-table row and opens it with the
 * desktop's program for PDF files. The constructor only stores the row. generatePDF writes a temp
 * file with a title, a date, and three gray tables for device, test result and sensors.
 * getPDFTable builds each table, and addLabel, addValueLabel and addNameValuePair fill it cell by
 * cell. display must run after generatePDF, because it opens the outFile that generatePDF sets.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

public class IXCalCertificate {
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	private static final String tableName = "IXCalibrationLog";
	Logger log = Logger.getLogger("IXCalCertificate");
	CertificateSettings settings;
	File outFile;
	DatabaseTableModel model;
	/**
	 * Keys are "Table.Column" names such as "IXCalibrationLog.TestResult"; a key missing from the
	 * map gives null, and string concatenation turns that into the text "null" in the reading and
	 * span gas cells.
	 */
	Map<String,String> row;
	String[] values;
	
	/**
	 * Generate a certificate in PDF format with the given values
	 * @param row map of row data from results table model
	 */	
	public IXCalCertificate(Map<String,String> row){
		this.row = row;
	}

	/**
	 * Display file in appropriate app
	 */
	public void display(){
        // The desktop's program for .pdf opens the file, which stays. outFile is only set by
        // generatePDF; without that call, this line throws a NullPointerException.
        if (!Program.launch(outFile.getPath())) {
        	log.warn("unable to open certificate:" + outFile);
        }
	}

	/**
	 * Section labels use bold 12, item names plain 10 and values bold 10; the title and date are
	 * 14 and sit above the tables.
	 */
	Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14, Font.BOLD);
	Font dateFont = FontFactory.getFont(FontFactory.HELVETICA, 14);
	Font sectionFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
	Font itemFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
	Font valueFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);

	int numSectionCols;
	Document doc;
    
	/**
	 * Generate a PDF file of the calibration certificate
	 * @throws IOException
	 * @return true if successful 
	 */
	public boolean generatePDF() throws IOException{
		// createTempFile needs a prefix of at least three characters, which "certificate" always
		// gives; nothing here deletes the file, so display can still open it later.
		outFile = File.createTempFile("certificate" + row.get("SerialNumber"), ".pdf");
		// Letter page with margins in points, in the order left, right, top, bottom.
		Document doc = new Document(PageSize.LETTER, 50, 50, 40, 40);
		FileOutputStream outputStream = null;
		try {
			// A missing or unwritable file returns false, while an IOException from createTempFile
			// above instead propagates to the caller.
			outputStream = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			log.warn("unable to open output file:" +outFile);
			return false;
		}

		try {
			// The writer is attached before open so that every later add is written into
			// outputStream.
			PdfWriter.getInstance(doc, outputStream);
			doc.open();

			// title
			Paragraph rptTitle = new Paragraph(dialogMessageResource.getMessage("IXCalCertificate"),  titleFont); 
			doc.add(rptTitle);
			Paragraph certDate = new Paragraph(row.get("IXCalibrationLog.TestTime"),  dateFont); 
			doc.add(certDate);
			
			// device section
			PdfPTable sectionTable = getPDFTable(4);
			// The four-column layout is one label plus three blanks in row one; each single-value
			// pair then takes two cells, so SerialNumber/DeviceType fill row two and
			// Manufacturer/CalDue fill row three, twelve cells in all.
			addLabel(sectionTable, "Device");
			sectionTable.addCell (""); // blank cell so value aligns under device
			sectionTable.addCell (""); 
			sectionTable.addCell (""); 
			addNameValuePair(sectionTable, "SerialNumber", new String[]{row.get("IXCalibrationLog.SerialNumber")});
			addNameValuePair(sectionTable, "DeviceType", new String[]{Devices.getText(Devices.IX)});
			addNameValuePair(sectionTable, "Manufacturer", new String[]{"Northwind Instruments"});
			String[] dates = new String[6];
			dates[0] = row.get("IXCalibrationLog.Channel1CalDueDate");
			dates[1] = row.get("IXCalibrationLog.Channel2CalDueDate");
			dates[2] = row.get("IXCalibrationLog.Channel3CalDueDate");
			dates[3] = row.get("IXCalibrationLog.Channel4CalDueDate");
			dates[4] = row.get("IXCalibrationLog.Channel5CalDueDate");
			dates[5] = row.get("IXCalibrationLog.Channel6CalDueDate");
			// sort a copy so the per-channel dates keep their order
			String[] sortedDates = dates.clone();
			// String sort is lexicographic, so empty strings come first; for example {"B", "",
			// "A"} sorts to {"", "A", "B"}, the loop skips "" and picks "A". This matches the
			// earliest date only when the date text sorts chronologically.
			Arrays.sort(sortedDates);
			// Stays empty when every channel's due date is empty.
			String earliestDueDate = "";
			for (int i = 0; i < sortedDates.length; i ++){
				if (sortedDates[i].length() > 0){
					earliestDueDate = sortedDates[i];
					break;
				}
			}
			addNameValuePair(sectionTable, "CalDue", new String[]{earliestDueDate});
			doc.add(sectionTable);

			// test result section
			PdfPTable sectionResultsTable = getPDFTable(2);
			addLabel(sectionResultsTable, "TestResult");
			addValueLabel(sectionResultsTable, row.get("IXCalibrationLog.TestResult"));
			doc.add(sectionResultsTable);
	
			// sensor section
			PdfPTable sensorsSectionTable = getPDFTable( 7);
			addLabel(sensorsSectionTable, "Sensors");
			for (int i = 0; i < 6; i ++){
				sensorsSectionTable.addCell (""); // blank cell so value aligns under device
			}
			addNameValuePair(sensorsSectionTable, "SensorType", 
					new String[]{
					row.get("IXSessionLog.Channel1GasName"),
					row.get("IXSessionLog.Channel2GasName"),
					row.get("IXSessionLog.Channel3GasName"),
					row.get("IXSessionLog.Channel4GasName"),
					row.get("IXSessionLog.Channel5GasName"),
					row.get("IXSessionLog.Channel6GasName")
			});
			addNameValuePair(sensorsSectionTable, "Result", 
					new String[]{
					row.get("IXCalibrationLog.Channel1Result"),
					row.get("IXCalibrationLog.Channel2Result"),
					row.get("IXCalibrationLog.Channel3Result"),
					row.get("IXCalibrationLog.Channel4Result"),
					row.get("IXCalibrationLog.Channel5Result"),
					row.get("IXCalibrationLog.Channel6Result")
			});
			// Each reading is joined with its channel's unit by a space, for example "50" and
			// "ppm" become "50 ppm".
			addNameValuePair(sensorsSectionTable, "FinalReading", 
					new String[]{
					row.get("IXCalibrationLog.Channel1FinalReading") + " " + row.get("IXSessionLog.Channel1MeasurementUnit"),
					row.get("IXCalibrationLog.Channel2FinalReading") + " " + row.get("IXSessionLog.Channel2MeasurementUnit"),
					row.get("IXCalibrationLog.Channel3FinalReading") + " " + row.get("IXSessionLog.Channel3MeasurementUnit"),
					row.get("IXCalibrationLog.Channel4FinalReading") + " " + row.get("IXSessionLog.Channel4MeasurementUnit"),
					row.get("IXCalibrationLog.Channel5FinalReading") + " " + row.get("IXSessionLog.Channel5MeasurementUnit"),
					row.get("IXCalibrationLog.Channel6FinalReading") + " " + row.get("IXSessionLog.Channe6MeasurementUnit")
			});
			addNameValuePair(sensorsSectionTable, "SpanGas", 
					new String[]{
					row.get("IXCalibrationLog.Channel1CalGasConcentration") + " " + row.get("IXSessionLog.Channel1MeasurementUnit"),
					row.get("IXCalibrationLog.Channel2CalGasConcentration") + " " + row.get("IXSessionLog.Channel2MeasurementUnit"),
					row.get("IXCalibrationLog.Channel3CalGasConcentration") + " " + row.get("IXSessionLog.Channel3MeasurementUnit"),
					row.get("IXCalibrationLog.Channel4CalGasConcentration") + " " + row.get("IXSessionLog.Channel4MeasurementUnit"),
					row.get("IXCalibrationLog.Channel5CalGasConcentration") + " " + row.get("IXSessionLog.Channel5MeasurementUnit"),
					row.get("IXCalibrationLog.Channel6CalGasConcentration") + " " + row.get("IXSessionLog.Channel6MeasurementUnit")
			});
			
			// The unsorted array keeps channel 1 to 6 in column order, unlike the sorted copy used
			// for the single CalDue above.
			addNameValuePair(sensorsSectionTable, "CalDue", dates);
			doc.add(sensorsSectionTable);
			
			// Closing finishes the PDF on disk; display should only be called after this returns
			// true.
			doc.close();
		} catch (DocumentException e) {
			log.warn("Unable to generate PDF file:" + e.getMessage());
			return false;
		} 
		return true;
	}

	/**
	 * 
	 * @param sectionTable Table that contains the item and values
	 * @param name Name of the item
	 * @param values value or values of this item, one cell each
	 */
	private void addNameValuePair(PdfPTable sectionTable, String name, String[] values){
		// Emits values.length + 1 cells, so rows stay aligned only when that count is a multiple
		// of the table's column count, for example 1 + 1 = 2 cells twice per 4-column row, or 1 +
		// 6 = 7 cells per 7-column row.
		PdfPCell nameCell = new PdfPCell( new Phrase( name + ":", itemFont));
		// PdfPCell objects ignore the table's default cell, so fill and border are set on each
		// cell to match the blank cells.
		nameCell.setGrayFill( 0.9f);
		nameCell.setBorder(0);
		sectionTable.addCell(nameCell);
		for (int i = 0; i < values.length; i ++){
			PdfPCell valueCell = new PdfPCell( new Phrase(  values[i], valueFont));
			valueCell.setGrayFill( 0.9f);
			valueCell.setBorder(0);
			sectionTable.addCell(valueCell);
		}
	}
	
	/**
	 * Create a Section label for this table
	 * @param sectionTable Table object
	 * @param text Name of section
	 */
	private void addLabel(PdfPTable sectionTable, String text){
		PdfPCell cell = new PdfPCell( new Phrase( text, sectionFont));
		cell.setGrayFill( 0.9f);
		cell.setBorder(0);
		sectionTable.addCell(cell);
	}
	
	/**
	 * Create a value cell for this table
	 * @param sectionTable Table object
	 * @param text Value text
	 */
	private void addValueLabel(PdfPTable sectionTable, String text){
		PdfPCell cell = new PdfPCell( new Phrase( text, valueFont));
		cell.setGrayFill( 0.9f);
		cell.setBorder(0);
		sectionTable.addCell(cell);
	}
	
	/**
	 * Default-cell settings apply to cells added from plain strings, here the blank padding cells,
	 * giving them the same light gray, borderless look as the explicit cells.
	 */
	private PdfPTable getPDFTable(int colCount){
		// Table for section
		PdfPTable sectionTable =  new PdfPTable(colCount); 
		sectionTable.getDefaultCell().setPadding(3);
		sectionTable.getDefaultCell().setBorderWidth(2);
		sectionTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		// Every section spans the full text width, so columns share the page width equally.
		sectionTable.setWidthPercentage(100f);
		sectionTable.getDefaultCell().setGrayFill( 0.9f);
		sectionTable.getDefaultCell().setBorder(0);
		// Ten points of space separate each section from the content above it.
		sectionTable.setSpacingBefore(10f); // Space above table

		return sectionTable;
	}
}
