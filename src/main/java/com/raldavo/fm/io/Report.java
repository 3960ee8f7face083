package com.raldavo.fm.io;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

public abstract class Report 
{
	protected static final Map<String, Rectangle> pageTypeMap = initPageTypeMap();

	//Selection types
	
	//no date selections
	public static final int SELECT_NONE=0;
	
	//bump or cal (not both)
	public static final int SELECT_BUMP_OR_CAL=1;
	
	//bump interval or cal (radio buttons)
	public static final int SELECT_BUMP_AND_OR_CAL=2;
	
	protected boolean addPagination = true;

	//Output types
	public static final int OUT_PDF=0;
	public static final int OUT_EXCEL=1;

	
	protected SqlSelectQuery sqlQuery;
	protected Map<String, Integer> builtInColumnPositions; //each one is in addition to what is in SqlSelectQuery
	protected String tableName;
	
	private Map<String, File> fileGroupMap;
	
	private String[] sortByColumns;
		
	protected ReportSettings settings;
	protected static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	protected static final ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	public static final String ST_ACTIVE=databaseMessageResource.getMessage("Active");
	static final String TST_BUMP=databaseMessageResource.getMessage("BumpTest");
	static final String TST_CAL=databaseMessageResource.getMessage("Calibration");

	/**
	 * This is the two-character sequence backslash-n that a user types into a settings field. It
	 * is turned into a real line break when output is written.
	 */
	static final String enteredNewLine="\\n";
	static final String newLine="\n";
	
	int numCols;
	int[] colSizePcts;
		
	List<String[]> values;
	
	public boolean populate(ReportSettings settings,int outType)
	{
		try {
			this.settings=settings;
			fileGroupMap = new HashMap<String, File>();
			values=assemble(settings);
			
			HashMap<String, List<String[]>> groupByMap = getGroupByMap(values);
			
			for (String name : groupByMap.keySet()) {
				// Each group file is written before the full report, and outFile is read right
				// after each call because every generateOutputFile call overwrites it. The
				// full-report call on the last line runs last, so getOutFile() ends up pointing at
				// the complete report. A group file for key "A" with output name "rpt" is named
				// "rpt_A".
				generateOutputFile(settings, groupByMap.get(name), outType, outputName + "_" + name);
				fileGroupMap.put(name, outType == OUT_PDF ? outFile : htmlFile);
			}

		} catch (SQLException e) {
			// A database failure here returns false before the full report is written, so outFile
			// keeps whatever an earlier run left.
			return false;
		}
		return generateOutputFile(settings,values,outType, outputName);
	}

	/**
	 * Rows are grouped by the value in the group-by column and keep their original order within
	 * each group. With no group-by column set, the map is empty and populate writes only the full
	 * report.
	 */
	public HashMap<String, List<String[]>> getGroupByMap(final List<String[]> results)
	{
		HashMap<String, List<String[]>> groupByMap = new HashMap<String, List<String[]>>();
		if (groupByColumnName != null) {
			// The index is looked up in the PDF column names, which assemble sets after the ID
			// column is removed and the built-in columns are inserted, so it matches the positions
			// in the assembled rows.
			int groupByNameIndex = Arrays.asList(pdfSettings.getColumnNames()).indexOf(groupByColumnName);
			for (String[] row : results) {
				final String key = row[groupByNameIndex];
				if (!groupByMap.keySet().contains(key)) {
					ArrayList<String[]> arrayList = new ArrayList<String[]>();
					arrayList.add(row);
					groupByMap.put(key, arrayList );
				} else {
					groupByMap.get(key).add(row);
				}
			}
		}
		return groupByMap;
	}
	
	abstract public String getName();

	abstract public String getDescription();
	
	abstract public int numberOfDates();

	abstract public int bumpCalSelection();
	
	abstract public boolean intervalsDisplayed();
	
	abstract public boolean deviceTypeDisplayed();

	ReportPDFSettings pdfSettings=new ReportPDFSettings();

	Logger log=Logger.getLogger("Report");
	File outFile;
	File htmlFile;
	String configDirName;
	String[] headers;
	
	protected String dir;
	protected String outputName;
	
	private String groupByColumnName;

	//HTML building blocks
	private static final String TBsE="<TABLE border=1>";
	private static final String TBs="<TABLE>";
	private static final String TBe="</TABLE>";
	private static final String TRs="<TR>";
	private static final String TRHs="<TR bgcolor=\"#00FF7F\">";
	private static final String TRe="</TR>";
	private static final String THs="<TH>";
	private static final String THe="</TH>";
	private static final String TDs="<TD>";
	private static final String TDe="</TD>";
	private static final String Hs="<H3>";
	private static final String He="</H3>";
	
	public File getOutFile()
	{
		return outFile;
	}
	
	public File getHTMLOutFile()
	{
		return htmlFile;
	}

	Report()
	{
		tableName="IntellidoXTestResults";
		log.debug("Report constructor");
		configDirName=Util.getApplicationProperties("config.data.reports");
		// The directory value is joined directly to the file name, so it must end with a path
		// separator.
		pdfSettings.setLogoFile(configDirName+"reportlogo-"+Util.getApplicationProperties("product.brand")+".jpg");
	}
	
	public void setPDFsettings(ReportPDFSettings pdfSettings)
	{
		this.pdfSettings=pdfSettings;
	}
	
	public void addSqlQuery(SqlSelectQuery sqlQuery)
	{
		this.sqlQuery=sqlQuery;
	}
	
	public void addBuiltInColumnPositions(Map<String, Integer> positions)
	{
		this.builtInColumnPositions=positions;		
	}
	
	public ReportPDFSettings getPDFsettings()
	{
		return pdfSettings;
	}
	
	public void display(int type)
	{
		File displayedFile;
		if (type==OUT_PDF)
		{
			displayedFile=outFile;
		}
		else
		{
			displayedFile=htmlFile;
		}
		// the desktop's program for the file type opens it; the file stays where it was written
		if (!Program.launch(displayedFile.getPath())) {
			log.warn("unable to open report:"+displayedFile);
		}
	}

	/**
	 * Returns the SQL query necessary to fill the table
	 * @return an SQL query
	 */
	abstract String getSqlQuery(ReportSettings settings);
	
	/**
	 * The ID column index is needed to help the two query results line up
	 * @return index
	 */
	abstract int getIdIndex();

	/**
	 * The builtin columns are all from one other sql statement and are inserted into the sql select query
	 * @return the map of built-in column name to position
	 */
	abstract Map<String, Integer> getBuiltinColumnIndex();
	
	/**
	 * Get the names of the built in columns
	 * @return the built-in column names
	 */
	abstract String[] getBuiltinColumnHeader();
	/**
	 * Joins the main query rows with a second query's built-in columns by ID. A main row whose ID
	 * has no match in the second query is left out of the result.
	 */
	public List<String[]> assemble(ReportSettings settings) throws SQLException
	{
		List<String[]> finalRows=new ArrayList<String[]>();
		if (sqlQuery!=null)
		
		{
			try
			{
				List<String> columns = new ArrayList<String>(sqlQuery.getColumns());
				// The ID is only used for matching; the same column is removed from every data row
				// below so headers and cells stay aligned.
				columns.remove(0); // remove ID column
				HashMap<String,String[]> map=new HashMap<String,String[]>();
	
				// Fetch the built-in column values.
				List<String[]> values=getValues(getSqlQuery(settings), settings);
				
				DatabaseContentProvider databaseContentProvider=new DatabaseContentProvider(Database.getInstance());
				databaseContentProvider.query(sqlQuery);
	
				for (String[] row : values) { // For each row in builtInColumn sql query values
					map.put(row[getIdIndex()], row);
				}
				
				int rowCount=databaseContentProvider.getRowCount();
				
				Map<String, Integer> builtinColumnIndex=getBuiltinColumnIndex();
	
				// Insert built in columns into columns.
				for (String colName : builtInColumnPositions.keySet()) {
					// Positions are applied one at a time in key-set order, so each position is an
					// index into the list as it stands after earlier insertions. The same order is
					// used for the data rows below, which keeps headers and values in line.
					columns.add(builtInColumnPositions.get(colName), colName);
				}
				
				numCols = columns.size();
				pdfSettings.setColumnNames(columns.toArray(new String[0]));
				// Clearing the widths gives the PDF table equal column widths for the new column
				// count.
				colSizePcts = null;
				
				for(int i=0;i<rowCount;i++)
				{
					ArrayList<String> row=databaseContentProvider.getContentAt(i);
					String key=row.get(0); //id
					row.remove(0); //remove id
					stripOffNanoSeconds(row);
	
					if(map.keySet().contains(key))  // if there is a map for this row
					{
						for (String colName : builtInColumnPositions.keySet()) {
							row.add(builtInColumnPositions.get(colName), map.get(key)[builtinColumnIndex.get(colName)]);
						}
						finalRows.add(row.toArray(new String[0]));
					}
				}
				
				sortByColumns(finalRows, columns);
			}
			catch(SQLException e)
			{
				throw e;
			}
		}
		else
		{
			finalRows= getValues(getSqlQuery(settings),settings);
		}
		return finalRows;
	}
	
	protected void sortByColumns(List<String[]> finalRows, List<String> columns) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		if (sortByColumns != null) {
			for (int i = 0; i < sortByColumns.length; i++) {
					int index = columns.indexOf(sortByColumns[i]);
					if (index >= 0) {
						indexes.add(columns.indexOf(sortByColumns[i]));
					}
			}
		}
		Util.sortByColumns(finalRows, indexes);

	}

	/**
	 * Only an all-zero fraction is removed. For example, "10:15:00.000000000" becomes "10:15:00",
	 * while "10:15:00.500000000" and null values stay as they are.
	 */
	protected void stripOffNanoSeconds(ArrayList<String> row) {
		for (int j=0;j<row.size();j++)
		{
			String value=row.get(j);
			if (value != null && value.endsWith(".000000000"))
			{
				value=value.substring(0,value.indexOf(".000000000"));
				row.set(j, value);
			}
		}
	}

	/**
	 * Returns null if no database instance is available, and an empty list if the query fails.
	 * Null cells become "". If reading fails partway through, the rows read so far are returned.
	 */
	public List<String[]> getValues(String query,ReportSettings settings) {
		Database db;
		ResultSet rs;
		Statement st = null;

		try {
			db = Database.getInstance();
			rs = null;
		} catch (SQLException e1) {
			log.error(e1.getStackTrace());
			return null;
		}

		try {
			st = db.getStatement();
			rs = db.queryOnStatement(query, st);
		} catch (SQLException e) {
			log.warn("Query problem:" + e.getMessage() + " for query:" + query);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e2) {
					log.error("Error: ", e2);
				}
			}
			return new ArrayList<String[]>();
		}

		List<String[]> tableVals = new ArrayList<String[]>(); // first dimension
																// will be row,
																// second will
																// be col
		int numRows = 0;

		try {
			// The row count comes from moving to the last row, so the statement must give a
			// scrollable result set.
			rs.last();
			numRows = rs.getRow();

			final int columnCount = rs.getMetaData().getColumnCount();
			rs.first();

			for (int row = 1; row <= numRows; row++) {
				String[] rowVals = new String[columnCount];

				for (int col = 1; col <= columnCount; col++) {
					String val = rs.getString(col);
					if (val == null)
						val = "";

					if (val.endsWith(".000000000"))
						val = val.substring(0, val.indexOf(".000000000"));

					rowVals[col - 1] = val;
				}

				tableVals.add(rowVals);
				rs.next();
			}
		} catch (SQLException e) {
			log.warn("problem reading result set:" + e.getMessage());
		}
		finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					log.error("Error: ", e);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error("Error: ", e);
				}
			}
		}
		if (numRows == 0)
			log.info("no rows in result set");

		return tableVals;
	}

	/**
	 * Produces SQL fragment for features common to many reports
	 * It will make decisions based on the flags set for the current
	 * report. It is relies on state that is set by derived classes.
	 * Current state is start date, end date, device types selected,
	 * and test selection.  This does not include date related
	 * final sql clauses, only "other" clauses.
	 * @return SQL fragment
	 */
	String getOtherFiltersSQL(ReportSettings settings)
	{
		// Test type BUMP filters on bump tests and CALIBRATION on calibrations. Any other value adds
		// no test clause. An empty device type list adds no device clause.
		String other="";
		
		if (settings.getTestType()==ReportSettings.BUMP)
		{
			other+="and test='"+TST_BUMP+"' ";
		}
		else if (settings.getTestType()==ReportSettings.CALIBRATION)
		{
			other+="and test='"+TST_CAL+"' ";
		}
	
		List<String> types=settings.getDeviceTypes();
		int numTypes=types.size();
	
		// With one type the clause is "and devicetype='X' ". With two types it is "and
		// (devicetype='A' or devicetype='B' ) ".
		if (!intervalsDisplayed())
		{
			for (int idx=0;idx < numTypes;idx++)
			{
				if (idx==0)
				{
					if (numTypes==1)
					other+="and ";
					else
					other+="and (";
				}
				else
				{
					other+="or ";
				}			
				other+="devicetype='"+escapeLiteral(types.get(idx))+"' ";
			}
			
			if (numTypes > 1)
			{
				other+= ") ";
			}
		}
		else
		{
			// Each type gets its own group: "(devicetype='X' and dateDiff(...) >N ) ". With more
			// than one type, the groups are joined by "or" and wrapped in one more pair of
			// parentheses.
			for (int idx=0;idx < numTypes;idx++)
			{
				int devTypeID=Devices.getID(types.get(idx));
				String interval;
				//note interval days is returned to be readable (5) rather than for sql use (5days)	
				if (settings.getTestType()==ReportSettings.BUMP)
				{
					interval=DeviceSettings.getBumpInterval(devTypeID);
				}
				else
				{
					//device type AC uses a fixed calibration interval of 1000
					if (devTypeID==Devices.AC)
					{
						interval="1000";
					}
					else
					{
						interval=DeviceSettings.getCalInterval(devTypeID);
					}
				}
				log.debug("interval:"+interval);
	
				if (idx==0)
				{
					if (numTypes==1)
					other+="and (";
					else
					other+="and ( (";
				}
				else
				{
					other+="or (";
				}			
				other+="devicetype='"+escapeLiteral(types.get(idx));
				// The interval is added without quotes, so it must be a plain number of days.
				other +="' and dateDiff('dd',testdatetime2,CAST('"+escapeLiteral(settings.getEndDate())+"' as TIMESTAMP)) >"+interval+" ) ";
			}
			
			if (numTypes > 1)
			{
				other+= ") ";
			}			
		}
		
		return other;
	}

	private static String escapeLiteral(String value)
	{
		// Doubles single quotes so the value stays inside an SQL string literal: "a'b" becomes
		// "a''b".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Generates an output file in either PDF (default)or HTML/Excel
	 * The file is saved either in a user selected area or a temp dir
	 * @param settings
	 * @param tableVals   Values to be displayed in the output file
	 * @param type        Type of output (HTML or PDF)
	 * @param fileName    Base name of the PDF file
	 * @return false if problems; true otherwise
	 */
	boolean generateOutputFile(ReportSettings settings,List<String[]> tableVals,int type, String fileName)
	{
		String title=this.generateTitle(pdfSettings.getTitle(),settings);
		if(type==OUT_PDF)
		{
			return generatePDF(title,tableVals, fileName);
		}
		else
		{
			return generateExcel(title,tableVals);
		}
	}	


	boolean generatePDF(String title,List<String[]> tableVals, String fileName)
	{
		try {
			if(dir==null || dir.length() ==0) {
				outFile=File.createTempFile("report", ".pdf");
			}
			else {
				// The file name is only used when an output directory is set. Otherwise a new
				// temporary file is created on every call.
				outFile=new File(dir, fileName+".pdf");
			}
		} catch (IOException e1) {
			log.warn("Could not create a temporary output file");
		}

		setHeaders();

		int numRows=tableVals.size();

		//for header font, title font, other text then table font

		Rectangle paperTypeRectangle=pageTypeMap.get(pdfSettings.getPaperType());
		// LANDSCAPE orientation rotates the page. The paper type must be one of the keys in
		// pageTypeMap.
		if (pdfSettings.getOrientation() == ReportPDFSettings.LANDSCAPE) {
			paperTypeRectangle = paperTypeRectangle.rotate();
		}
		Document doc=new Document(paperTypeRectangle,50,50,50,50);
		FileOutputStream itOS=null;
		try {
			itOS = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			log.warn("unable to open output file:"+outFile);
			return false;
		}
		try {
			PdfWriter writer=PdfWriter.getInstance(doc, itOS);
			if (addPagination) {
				writer.setPageEvent(new OurItextPdfPageEventHelper());
			}
			doc.open();

			//Insert company logo
			com.itextpdf.text.Image logo=null;
			boolean foundLogo=true;
			try {
				logo=com.itextpdf.text.Image.getInstance(pdfSettings.getLogoFile());
			} catch (IOException e) {
				foundLogo=false;
				//could be relative path
				log.info ("unable to find/read logo file:"+pdfSettings.getLogoFile());
			}
			// A missing or unreadable logo is skipped, and the report is still generated.
			if (foundLogo)
			{
				logo.setAlignment(Image.LEFT);
				logo.scalePercent(pdfSettings.getLogoSizing());
				doc.add(logo);
			}

			Font headingFont=FontFactory.getFont(FontFactory.HELVETICA_BOLD,18, Font.BOLD);

			String heading=pdfSettings.getHeading();
			heading=heading.replace(enteredNewLine,newLine);
			Paragraph rptHeading=new Paragraph(heading,headingFont);
			rptHeading.setAlignment(Paragraph.ALIGN_CENTER);
			doc.add(rptHeading);

			Font titleFont=FontFactory.getFont(FontFactory.HELVETICA,14);
			Paragraph rptTitle=new Paragraph(title,titleFont);
			rptTitle.setAlignment(Paragraph.ALIGN_CENTER);
			doc.add(rptTitle);

			Font tableFont=FontFactory.getFont(FontFactory.HELVETICA,8);
			Paragraph tableP=new Paragraph("",tableFont);
			doc.add(tableP);

			// numCols comes from assemble, and every row and the headers array must have at least
			// that many entries.
			PdfPTable table=new PdfPTable(numCols);
			if (colSizePcts != null) {
				//fixed relative widths for six-column tables
				if (colSizePcts.length==6)
				{
					// Relative widths 36, 33, 33, 31, 32, 33 are used, totalling 198. The first
					// column is widest and the fourth narrowest.
					int totalWidth=33;
					colSizePcts=new int[6];
					colSizePcts[0]=totalWidth+3;
					colSizePcts[1]=totalWidth;
					colSizePcts[2]=totalWidth;
					colSizePcts[3]=totalWidth-2;
					colSizePcts[4]=totalWidth-1;
					colSizePcts[5]=totalWidth;
				}
				table.setWidths(colSizePcts);
					
			}
			// The default cell settings are copied when a cell is added, so the grey fill and
			// thick border apply only to the header cells added next.
			table.getDefaultCell().setPadding(3f);
			table.getDefaultCell().setBorderWidth(2);
			table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			table.setWidthPercentage(100);
			table.getDefaultCell().setGrayFill(0.9f);

			//need if more than one page, we setup the headers
			for(int col=0;col<numCols;col++)
				table.addCell(headers[col]);

			// Marks the first row as the header, so it is repeated on every page.
			table.setHeaderRows(1);  //number of header rows

			// Body cells added after this use a white fill and a thin border.
			table.getDefaultCell().setGrayFill(1.0f);
			table.getDefaultCell().setBorderWidth(1);

			for(int rowNum=0;rowNum<numRows;rowNum++)
			{
				String[] row=tableVals.get(rowNum);
				for(int colNum=0;colNum<numCols;colNum++)
				{
					Phrase value=new Phrase(row[colNum],tableFont);
					table.addCell(value);
				}
			}

			table.setSpacingBefore(25);        // Space before table

			doc.add(table);

			table.setSpacingBefore(10); 
			
			// A literal "\n" typed into the count text becomes a line break, as in the heading and
			// title.
			String count=pdfSettings.getCountText()+" "+numRows;
			count=count.replace(enteredNewLine,newLine);
			Font countFont=FontFactory.getFont(FontFactory.HELVETICA_BOLD,8, Font.BOLD);
			Paragraph countP=new Paragraph(count,countFont);
			doc.add(countP);

			// The document is closed before the stream so the PDF is complete when the stream is
			// closed in the finally block.
			doc.close();
		}
		catch (DocumentException e) {
			log.warn("Unable to generate PDF file:"+e.getMessage());
			return false;
		}
		finally {
			try {
				itOS.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		return true;
	}

	/* 
	 * Generates an HTML table saved as an Excel file.
	 */
	public boolean generateExcel(String title,List<String[]> tableVals)
	{
		try {
			htmlFile=File.createTempFile("report", ".xls");
			generateHTML(htmlFile.getAbsolutePath(),title,tableVals,true);
		} catch (IOException e1) {
			log.warn("unable to create html report file:"+e1.getMessage());
			return false;
		}

		return true;
	}

	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	void generateHTML(String fileName, String title,List<String[]> tableVals,boolean forExcel) throws IOException
	{
		File of=new File(fileName);
		// Any existing file is deleted so the report is always written fresh.
		if (of.exists())
		{
			of.delete();
		}
		PrintWriter oFile=new PrintWriter(of);
		int numRows=tableVals.size();

		String line;
		line=Hs+pdfSettings.getHeading()+He;
		oFile.println(line);

		line=Hs+title+He;
		oFile.println(line);

		// Headers are rebuilt from the current column names using any custom display names set for
		// this table.
		setHeaders();

		if (forExcel)
		{
			oFile.println(TBsE);
		}
		else
		{
			oFile.println(TBs);

		}
		
		line=TRHs;
		for (int col=0;col < numCols;col++)
			line+=THs+escapeHtml(String.valueOf(headers[col]))+THe;
		line+=TRe;
		log.debug("header line:"+line);
		oFile.println(line);

		for(int rowNum=0;rowNum<numRows;rowNum++)
		{
			String[] row=tableVals.get(rowNum);
			line=TRs;
			for(int colNum=0;colNum<numCols;colNum++)
			{
				line+=TDs+escapeHtml(String.valueOf(row[colNum]))+TDe;
			}
			line+=TRe;
			oFile.println(line);
		}

		oFile.println(TBe);
		oFile.close();
	}
	
	private void setHeaders() {
		String[] columnNames=pdfSettings.getColumnNames();
		headers=new String[columnNames.length];
		for (int idx = 0; idx < columnNames.length; idx++) {
			headers[idx] = Util.getCustomReportColumnName(tableName, columnNames[idx]);
		}
	}

	static final String startDatePlaceHolder="%sd";
	static final String endDatePlaceHolder="%ed";
	static final String testTypePlaceHolder="%tt";
	/**
	 * Replaces %sd and %ed with the start and end dates, and %tt with the localized test type
	 * name. A test type other than BUMP, CALIBRATION or BOTH replaces %tt with an empty string.
	 */
	private String generateTitle(String titleTemplate,ReportSettings settings)
	{
		String title=titleTemplate;
		if (title.contains(startDatePlaceHolder))
		{
			title=title.replace(startDatePlaceHolder, settings.getStartDate());
		}
		if (title.contains(endDatePlaceHolder))
		{
			title=title.replace(endDatePlaceHolder, settings.getEndDate());
		}
		if (title.contains(testTypePlaceHolder))
		{
			String testType="";
			int testTypeID=settings.getTestType();
			switch (testTypeID)
			{
			case ReportSettings.BUMP:
				testType=dialogMessageResource.getMessage("BumpTests");
				break;
			case ReportSettings.CALIBRATION:
				testType=dialogMessageResource.getMessage("Calibrations");
				break;
			case ReportSettings.BOTH:
				testType=dialogMessageResource.getMessage("DeviceTests");
				break;	
			}
			title=title.replace(testTypePlaceHolder,testType );
		}
		title=title.replace(enteredNewLine,newLine);
		return title;
	}

	public static String[] getPageTypes()
	{
		// The backing map is a HashMap, so the order of the page types is not fixed.
		return pageTypeMap.keySet().toArray(new String[0]);
	}

	/**
	 * Returns a map of paper type names to page sizes
	 * @return Map of <String, Rectangle>
	 */
	public static Map<String, Rectangle> initPageTypeMap() {

		Map<String, Rectangle> map = new HashMap<String, Rectangle>();
		map.put("US letter",PageSize.LETTER);
		map.put("US legal", PageSize.LEGAL);
		map.put("11x17", PageSize.LEDGER);
		map.put("A3",PageSize.A3);
		map.put("A4",PageSize.A4);
		return map;
	}
	
	public String getTableName()
	{
		return tableName;
	}
	
	public SqlSelectQuery getSqlQuery()
	{
		return sqlQuery;
	}
	
	public void setDirAndName(String directory, String name)
	{
		this.dir = directory;
		this.outputName = name;
	}
	
	public void setGroupByColumnName(final String groupByColumnName) {
		this.groupByColumnName = groupByColumnName;
	}

	public Map<String, File> getFileGroupMap() {
		return fileGroupMap;
	}
	
	public void addSortByColumn(final String[] sortColumns) {
		this.sortByColumns = sortColumns;
	}
}
