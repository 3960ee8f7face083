/*
 * Reads an XML export configuration from the working directory, builds one TableExporter per table
 * element and runs them in document order. The constructors parse the configuration and record any
 * problem in the error string. export() returns that stored error without exporting anything;
 * otherwise it stops at the first table exporter that reports an error. An empty string means
 * success throughout, and getStatus and getSettings summarize the outcome.
 */
package com.raldavo.fm.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DatabaseExporter {
	Logger log = Logger.getLogger("DatabaseExporter");
	Database db;
	String cfgFile = "exportDB.xml";
	/**
	 * Empty means no error; readConfiguration fills it at construction and export overwrites it
	 * with each table's result.
	 */
	String error = "";
	/**
	 * Filled in document order; stays unset when reading stops before the XPath query.
	 */
	private TableExporter [] tableExporters;
	
	static final String STATUSfailure = "Failed Export";
	static final String STATUSgood = "Successful Export of %d Tables";
	
	public DatabaseExporter(Database db) {
		this.db = db;
		initialize();
	}
	
	public DatabaseExporter() throws SQLException {
		this.db = com.raldavo.fm.database.Database.getInstance();
		initialize();				
	}
		
	private void initialize() {
		error = readConfiguration();
	}
	
	private String readConfiguration() {
		// An empty path made absolute resolves to the working directory, which is used only in the
		// missing-file message.
		File curDir = new File("");

		File f = new File(cfgFile);
		if (!f.exists())
			return "export configuration file " + cfgFile + " doesn't exist in " + curDir.getAbsolutePath();
		
		try {			
			XPath xp = XPathFactory.newInstance().newXPath();
			InputStream is = new FileInputStream(cfgFile);
			if (is == null)
				return cfgFile + " cannot be found!";
			
			InputSource insrc = new InputSource(is);
			if (insrc == null)
				return "InputSource is null!";
			
			// parse without doctypes or external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Rejecting any DOCTYPE makes parse throw instead of processing entity declarations.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(insrc);
			
			// The absolute path means only table elements directly under the root
			// exportConfiguration element count; no matches gives an empty array.
			NodeList tables = (NodeList) xp.evaluate("/exportConfiguration/table", doc, XPathConstants.NODESET);
			tableExporters = new TableExporter[tables.getLength()];
			log.debug("number of tables:" + tables.getLength());
			for (int i = 0; i < tables.getLength(); ++i) {
				tableExporters[i] = new TableExporter(db, tables.item(i));
				log.debug(tableExporters[i].toString());
				// check for error condition
				if (!tableExporters[i].getError().equals("")) {
					// Returning here leaves the later array slots null.
					return "export config file error:" + tableExporters[i].getError();
				}
			}
			return "";
		}
		catch( XPathExpressionException parseException) {			
			SAXParseException saxE = (SAXParseException) parseException.getCause();
			if (saxE != null)
				return "Error in xml config file at line: " + saxE.getLineNumber() + ", " + saxE.getMessage();
			else
				return "";
		} catch (SAXParseException saxE) {
			return "Error in xml config file at line: " + saxE.getLineNumber() + ", " + saxE.getMessage();
		} catch (FileNotFoundException e) {
			return "file not found:" + cfgFile;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			return "";
		}
	}	
	
	// export config file driven
	public String export()
	{
		// each table exporter, the string contains table name and error
		if (!error.equals(""))
			return error;

		for (TableExporter curExporter:tableExporters) {
			// Because each result overwrites error, after three successful tables getStatus
			// reports "Successful Export of 3 Tables".
			error = curExporter.export();
			if (!error.equals(""))
				return error;
		}
		
		return ""; 
	}	
	
	public String getError() {
		return error;
	}
	
	public String getStatus()
	{
		if (!error.equals(""))
			return STATUSfailure;

		return String.format(STATUSgood, tableExporters.length);
	}
	
	public String getSettings()
	{
		// The first entry is added without a separator, so two tables with settings A and B yield
		// "A\nB".
		String result = tableExporters[0].getSettings();
		for (int i = 1; i < tableExporters.length; ++i )	{
			result += "\n" + tableExporters[i].getSettings();
		}
		return result;
	}

}
