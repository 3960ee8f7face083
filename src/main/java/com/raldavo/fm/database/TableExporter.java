package com.raldavo.fm.database;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * Export database tables to an ftp site. Each table can be exported as:<ul>
 * <li>one file containing all rows of the table</li>
 * <li>multiple files, one for each distinct value in some column of the table</li></ul>
 * <p>
 * This class is constructed with a Database and a node from an XML document that identifies a table to be exported
 * and how to export the table.  XML attributes identify the table, columns to be exported, multi or single file for export, 
 * if multiple, which table column for file naming, a file format (only csv) and the ftp location.
 * <p>
 * Each instance is used for only one table. Calling getError() will indicate if any configuration error occurred
 * when preparing for export.
 * <p>
 * Sample table node (shortened):<br>
 * 
 * <pre>
	&lt;table name="tableName1"&gt;
		&lt;columns&gt;a,b,c&lt;/columns&gt;
		&lt;output ... /&gt;
	&lt;/table&gt;
</pre>
 */
public class TableExporter {

	Logger log = Logger.getLogger("TableExporter");

	Database db;

	/**
	 * Must stay sorted in String.compareTo order, because the constructor checks names with
	 * Arrays.binarySearch. An entry out of order can make a valid table name be rejected.
	 */
	String[] exportableTables = { "ACEvents", "AXEvents", "DeviceUsers", "MCEvents",
			"MicroDocks", "Results" };
	String name;
	List<String> columns;
	String format;
	String type;
	String fileOrColumn;
	String location;
	String locationHost;
	String locationUser;
	String locationPassword;
	String locationDir;
	int locationPort;

	String error = "";	
	String status = "";
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Formatted with four arguments: the attribute, the rejected value, the table name and the
	 * allowed values.
	 */
	static final String cfgErrorTemplate = " "
			+ dialogMsgResource.getMessage("ExportDBDialog.ConfigError");
	static final String settings = "table:%s, ftp host:%s, user:%s, directory:%s";

	DatabaseContentProvider dcp;
	SqlSelectQuery query;

	/**
	 * Construct a TableExporter to perform a database export operation of a single table. The
	 * XML node is used to extract configuration information so that the export can be done. This
	 * constructor does not load or perform queries. Rather, the export command does this once 
	 * the exporter is constructed.
	 */
	public TableExporter(Database db, Node tableNode) {
		this.db = db;

		dcp = new DatabaseContentProvider(db);
		try {
			XPath xp = XPathFactory.newInstance().newXPath();

			name = getAttributeValue(tableNode, "name");
			// The match is exact and case-sensitive, so "results" is rejected while "Results" is
			// accepted.
			if (Arrays.binarySearch(exportableTables, name) < 0) {
				error = String.format(
						dialogMsgResource.getMessage("ExportDBDialog.InvalidTable"), name);
				return;
			}

			Node columnNode = (Node) xp.evaluate("columns", tableNode,
					XPathConstants.NODE);
			// All whitespace and line breaks are removed before splitting, so "a, b,\n c" becomes
			// the list [a, b, c].
			String cols = columnNode.getTextContent().trim().replace("\n", "")
					.replace("\r", "").replace(" ", "").replace("\t", "");

			columns = Arrays.asList(cols.split(","));

			Node output = (Node) xp.evaluate("output", tableNode, XPathConstants.NODE);
			type = getAttributeValue(output, "type");
			
			if (!type.toLowerCase(Locale.US).equals("multi") && !type.equals("single")) {
				error = String.format(cfgErrorTemplate, "type", type, name,
						"'single' or 'multi'");
				return;				
			}
			
			format = getAttributeValue(output, "format");
			if (!format.equals("csv")) {
				error = String.format(cfgErrorTemplate, "format", format, name,
						"'csv'");
				return;
			}
			
			fileOrColumn = getAttributeValue(output, "fileOrColumn");
			location = getAttributeValue(output, "location");
			
		} catch (XPathExpressionException parseException) {
			// report the position of an XML parse problem, if there is one
		    SAXParseException saxE = (SAXParseException) parseException.getCause();
		    if (saxE != null) {
		    	error = dialogMsgResource.getMessage("ExportDBDialog.XMLFileError") +
		    	" " + saxE.getLineNumber() + ", " +
		    	saxE.getMessage();
		    }
		}

		try {
            URL url = new URL(location);        
	        String protocol = url.getProtocol();

	        if (!protocol.toLowerCase(Locale.US).equals("ftp")) {
	        	error = dialogMsgResource.getMessage("ExportDBDialog.InvalidProtocol");
				error = String.format(cfgErrorTemplate, "protocol in location url",
	        			protocol, name, "'ftp'");
				return;
	        }
	        locationDir = url.getFile();

	        locationPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	        // no user info in the URL means an anonymous login
	        String[] userInfo = (url.getUserInfo() == null ? "anonymous:" : url.getUserInfo() + ":").split(":", -1);
	        locationUser = userInfo[0];
	        locationPassword = userInfo[1];

	        // strip anything up to an '@' that may remain in the host
	        locationHost = url.getHost();
	        // If there is no '@', indexOf returns -1 and substring(0) keeps the whole host.
	        locationHost = locationHost.substring(locationHost.indexOf("@") + 1);
            log.debug("host:" + locationHost + " dir:" + locationDir + " user:"
            		+ locationUser);
        }
        catch (MalformedURLException mue)
        {
        	error = dialogMsgResource.getMessage("ExportDBDialog.InvalidURL") + location;
        }

        // This runs even when error was set above; export() checks error before doing anything
        // else.
        query = new SqlSelectQuery(name, columns);
	}

	/**
	 * Export the database table to a local file, then transfer to an ftp site.
	 * @return an empty string on success, otherwise an error message
	 */
	public String export() {
		if (!error.equals(""))
			 return error;

		log.debug("exporting for table:" + name);
		String result = "";
		String[] fileNames;

		if (type.toLowerCase(Locale.US).equals("multi")) {
			/*
			 * Query must be run. Get list of unique values in output field fileOrColumn.
			 * For each of the unique values, get all rows from database and export to file.
			 */
			SqlSelectQuery query = new DistinctColumnQuery(name, fileOrColumn);
			log.debug("query for unique column entries:"
							+ ((DistinctColumnQuery) query).toString());

			// get unique values in fileOrColumn
			result = performQuery(query);
			if (!result.equals("")) {
				return result;
			}
			int numNames = dcp.getRowCount();
			if (numNames == 0)
				return dialogMsgResource.getMessage("ExportDBDialog.NothingToExport") +
				" table:" + name + ", column:" + fileOrColumn + " type:multi";
			
			// Each distinct value from column 0 of the result names one local file, which is
			// uploaded as value + ".csv".
			fileNames = new String[numNames];
			for (int i = 0; i < fileNames.length; i++) {
				fileNames[i] = dcp.getContentAt(0, i);
				log.debug("unique column value:" + fileNames[i]);
			}

			int written = 0;
			for (String fileName : fileNames) {
				// now get rows for all table entries with column value = fileName; rows without a
				// value (null or empty) go to the file "null". SqlSelectQuery binds the quoted value as
				// a parameter, so it is passed as it is.
				String whereClause = fileOrColumn + "='" + fileName + "'";
				if (fileName.equals("")) {
					whereClause = "(" + fileOrColumn + " IS NULL OR " + whereClause + ")";
					fileName = fileNames[written] = "null";
				}
				try {
					query = new SqlSelectQuery(name, columns, new String[] {whereClause});
				}
				catch (SQLException sqe) {
					deleteLocalFiles(fileNames, written);
					return "coding problem";
				}
				log.debug("fileName:" + fileName + ", query:" + query.toString());
				result = performQuery(query);
				if (!result.equals("")) {
					deleteLocalFiles(fileNames, written);
					return result;
				}

				// dcp holds only the result of the latest query, so each file must be written
				// before the next query runs.
				result = writeLocalFile(dcp, fileName);
				if (!result.equals("")) {
					deleteLocalFiles(fileNames, written);
					return result;
				}
				written++;
			}
		} else {
			// single file
			SqlSelectQuery query = new SqlSelectQuery(name, columns);
			log.debug("query:" + query.toString());
			result = performQuery(query);
			if (!result.equals("")) {
				return result;
			}
			
			if (dcp.getRowCount() == 0)
				return dialogMsgResource.getMessage("ExportDBDialog.NothingToExport") + " table:" + name;
			
			// In single mode, fileOrColumn is the local file name, so a write failure is reported
			// as an invalid fileOrColumn.
			result = writeLocalFile(dcp, fileOrColumn);
			if (!result.equals("")) {
				log.debug(result);
				result = "for table:" + name + ", output.fileOrColumn:" + fileOrColumn + 
				" " + dialogMsgResource.getMessage("ExportDBDialog.notValid");
				return result;
			}
			fileNames = new String[1];
			fileNames[0] = fileOrColumn;
		}

		// The order matters: connect, check the reply code, log in, change directory, then upload.
		// Each step depends on the one before it.
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(locationHost, locationPort);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				ftp.disconnect();
				return dialogMsgResource.getMessage("ExportDBDialog.FTPConnectionRefused")
						+ locationHost;
			}

			log.info("Connected to " + locationHost + ".");
			if (!ftp.login(locationUser, locationPassword)) {
				return dialogMsgResource.getMessage("ExportDBDialog.loginProblem")
						+ " host:" + locationHost + ", user:" + locationUser 
						+ ", response:" + ftp.getReplyString();
			}
			if (!ftp.changeWorkingDirectory(locationDir)) {
				return dialogMsgResource.getMessage("ExportDBDialog.InvalidDirectory")
						+ locationDir + ", on host:" + locationHost;
			}

			for (String fileName : fileNames) {
				// Local files have no extension, and ".csv" is added only to the remote name.
				FileInputStream fis = new FileInputStream(fileName);
				try {
					if (!ftp.storeFile(fileName + ".csv", fis)) {
						return dialogMsgResource.getMessage("ExportDBDialog.fileUploadProblem")
								+ fileName + " " + ftp.getReplyString();
					}
				} finally {
					fis.close();
				}
				log.info("uploaded file:" + fileName + " " + ftp.getReplyString());
			}
			ftp.logout();
		}
		catch (SocketException e) {
			result = dialogMsgResource.getMessage("ExportDBDialog.FTPProblem") + "->  " + e.getClass().getName() +
			":" + e.getMessage();
		}
		catch (IOException e) {
			result = dialogMsgResource.getMessage("ExportDBDialog.FTPProblem") + "->  " + e.getClass().getName() +
					":" + e.getMessage();
		} finally {
			// This runs on success, on failure and on every early return inside the try, so the
			// local files are always removed afterwards.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}

			// fileNames is always set by this point, because both branches assign it before the
			// FTP step.
			for (String fileName : fileNames)
			{
				File file = new File(fileName);
				log.debug("delete local file:" + fileName);
				if (file.exists())
					file.delete();
				if (file.exists())
					log.info("Unable to remove file:" + fileName);
			}
		}
		return result;
	}							

	public String getError()
	{
		return error;	
	}
	
	public String getSettings()
	{
		return String.format(settings, name, locationHost, locationUser, locationDir);	
		
	}

	@Override
	public String toString() {
		return "Exporter for table:" + name + "\ncolumns:" + columns + "\nfmt:"
				+ format + " type:" + type + " location:" + location + " file:"
				+ fileOrColumn;
	}

	/**
	 * Returns "" rather than null when the node has no attributes or lacks the named one.
	 */
	private String getAttributeValue(Node node, String attributeName) {
		String result = "";
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			Node attribute = attributes.getNamedItem(attributeName);
			if (attribute != null)
				result = attribute.getNodeValue();
		}
		return result;
	}

	private String writeLocalFile(DatabaseContentProvider dcp, String fileName) {
		String result = "";
		File outFile = new File(fileName);
		// File names come from column values, so any name that resolves outside the current
		// working directory is refused, such as "../x" or an absolute path elsewhere.
		if (!isInWorkingDirectory(outFile)) {
			return "Invalid local database export file name:" + fileName;
		}
		// Removes any earlier export with the same name so that no stale rows remain.
		if (outFile.exists()) outFile.delete();

		PrintWriter outPW;
		try {
			outPW = new PrintWriter(outFile);
		} catch (FileNotFoundException e1) {
			return "Unable to write local database export file:" + outFile.getAbsolutePath();
		}
		String line;
		for (int row = 0; row < dcp.getRowCount(); row++) {
			line = "";
			// Values are written in the order of columns, which assumes dcp returns its columns in
			// that same order.
			for (int col = 0; col < columns.size(); col++) {
				if (line.equals(""))
					line = "\"" + String.valueOf(dcp.getContentAt(col, row)).replace("\"", "\"\"") + "\"";
				else
					line = line + ",\"" + String.valueOf(dcp.getContentAt(col, row)).replace("\"", "\"\"") + "\"";
			}
			outPW.println(line);
		}
		outPW.close();
		return result;
	}

	private void deleteLocalFiles(String[] fileNames, int count) {
		for (int i = 0; i < count; i++) {
			File file = new File(fileNames[i]);
			if (file.exists())
				file.delete();
		}
	}

	private boolean isInWorkingDirectory(File file) {
		try {
			// new File("") resolves to the current working directory once it is made canonical.
			File base = new File("").getCanonicalFile();
			// Path.startsWith compares whole name elements, so "/work2/f" does not count as inside
			// "/work".
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	private String performQuery(SqlSelectQuery query) {
		String result = "";
		try {
			dcp.query(query);
		} catch (SQLException sqe) {
			result = "query exception:" + sqe.getMessage();
			log.debug(result);
			return result;
		}
		log.debug("rows to export:" +  dcp.getRowCount());		
		return result;
	}

}
