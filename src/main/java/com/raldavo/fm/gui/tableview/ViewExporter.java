/*
 * Writes an ExportModel to a file as quoted CSV or as an HTML table. Both forms walk rows 0 to
 * getNumberOfExportRows() - 1 and columns 0 to getNumberOfExportColumns() - 1, and they skip
 * columns the model reports as not displayed. In the HTML form, row 0 becomes a highlighted header
 * row. exportToExcel writes that HTML into a temporary .xls file, capped at excelLimit rows, and
 * hands it to the desktop's program for that file type.
 */
package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.io.ExportModel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

public class ViewExporter 
{
	protected static Logger log = Logger.getLogger("ViewExporter");
	
	/**
	 * The cap counts the header row, so an Excel export holds at most 49999 data rows.
	 */
	public static final int excelLimit = 50000;
	
	private static final String TBsE = "<TABLE border=1>";
	private static final String TBs = "<TABLE>";
	private static final String TBe = "</TABLE>";
	private static final String TRs = "<TR>";
	private static final String TRHs = "<TR bgcolor=\"#00FF7F\">";
	private static final String TRe  = "</TR>";
	private static final String THs  = "<TH>";
	private static final String THe  = "</TH>";
	private static final String TDs  = "<TD>";
	private static final String TDe  = "</TD>";
	
	public static void generateCSV(String fileName, ExportModel model) throws IOException
	{
		File of = new File(fileName);
		if (of.exists())
			of.delete();
		PrintWriter oFile = new PrintWriter(of);
		String line;
		int nCols = model.getNumberOfExportColumns();
		// Row 0 is written like any other row, so the header becomes the first CSV line.
		for (int row=0; row < model.getNumberOfExportRows(); row++)
		{
			line = "";
			
			for (int col=0; col<nCols; col++)
			{			
					if (model.isColumnDisplayed(col))
					{
						Object content = model.getContentAt(col, row);
						String value;
						
						if (content == null)
							value = "";
						else if (content.toString().equalsIgnoreCase("-OL") || content.toString().equalsIgnoreCase("+OL"))
							value = "'"+content.toString();
						else
							value = content.toString();
						
						// Quotes are doubled inside the quoted field: a"b is written as "a""b".
						value = value.replace("\"", "\"\"");
						// Hidden columns add no empty field, so the remaining fields close up.
						if (line.equals(""))
							line = "\""+value+"\"";
						else
							line += ",\""+value+"\"";
					}
				}
			
			log.debug("line:" + line);
			oFile.println(line);		
		}
		
		oFile.close();
	}
	
	public static void generateHTML(String fileName, ExportModel model, boolean forExcel) throws IOException
	{
		File of = new File(fileName);
		if (of.exists())
			of.delete();
		PrintWriter oFile = new PrintWriter(of);
		int nCols = model.getNumberOfExportColumns();
		int nRows = model.getNumberOfExportRows();
		
		// For example, 60000 export rows are cut to 50000, header included; output not meant for
		// Excel is never capped.
		if (forExcel && nRows>excelLimit)
			nRows = excelLimit;
		
		log.info("writing "+ nRows+ " rows");
		
		String line;

		// Excel output gets table borders; the plain table has none.
		if (forExcel)
		{
			oFile.println(TBsE);
		}
		else
		{
			oFile.println(TBs);
		}
		
		//output column header data by looping through the column model;
		line = TRHs;
		for (int col=0; col<nCols; col++)
		{
			if (model.isColumnDisplayed(col))
			{
				line += THs+escapeHtml(String.valueOf(model.getContentAt(col, 0)))+THe;
			}
		}
		line += TRe;
		log.debug("header line:" + line);
		oFile.println(line);
		
		// Starts at 1 because row 0 was already written as the header.
		for (int row=1; row < nRows; row++)
		{
			line = TRs;
						
			for (int col=0; col<nCols; col++)
			{
			
					if (model.isColumnDisplayed(col))
					{
						Object content = model.getContentAt(col, row);
						
						String value;
				
						if (content == null)
							value = "";
						else
							value = content.toString();
				
						line += TDs+escapeHtml(value)+TDe;
					}
				}
			line += TRe;
			oFile.println(line);		
		}
		
		oFile.println(TBe);
		oFile.close();
	}
	
	public static void exportToExcel(ExportModel model) throws IOException
	{
		// The HTML is given an .xls name so the program registered for that extension opens it.
		File tmpExcelFile = File.createTempFile("FMexport", ".xls");
		
		generateHTML(tmpExcelFile.getAbsolutePath(), model, true);
		
		startExec(tmpExcelFile.getAbsolutePath());
	}
	
	public static void startExec(String fileName) throws IOException
	{
		// The desktop's program for the file type opens it, without waiting; the file stays.
		if (!Program.launch(fileName)) {
			throw new IOException("no program opens " + fileName);
		}
	}
	
	private static String escapeHtml(String s)
	{
		// Ampersands are replaced first so the entities added after them are not escaped again;
		// "<a&b>" becomes "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public static void startExec(String programName, String fileName) throws IOException
	{
		startExec(fileName);
	}
}
