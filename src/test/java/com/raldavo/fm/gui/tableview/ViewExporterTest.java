/*
 * Writes an export model of a header row and one data row through the CSV exporter into a
 * temporary folder, then compares the file line by line.
 */
package com.raldavo.fm.gui.tableview;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.model.ExportModelImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Export of a table view to a CSV file (Export -> CSV).
 */
public class ViewExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aQuoteInACellIsDoubledInTheCsvFile() throws Exception {
		File csv = new File(tmp.getRoot(), "view.csv");
		ViewExporter.generateCSV(csv.getPath(), new ExportModelImpl(Arrays.asList(
				new String[] { "SerialNumber", "Location" }, new String[] { "A-1", "Shelf 2\" left" })));
		// Every field is wrapped in double quotes, and the quote inside the location value is
		// written twice.
		assertEquals(Arrays.asList("\"SerialNumber\",\"Location\"", "\"A-1\",\"Shelf 2\"\" left\""),
				Files.readAllLines(csv.toPath()));
	}
}
