package com.raldavo.fm.database;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMGlobals;
import com.raldavo.fm.util.Util;

import de.kupzog.ktable.KTableSortComparator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Holds the rows of the most recent query in memory, keyed by 1-based row number, while callers
 * pass 0-based row indexes. Each query replaces the previous model and column lists, and the
 * result set and statement are closed once the rows are copied.
 */
public class DatabaseContentProvider {

	public static final String N_SECS = ".000000000"; 
	public static final String EXPONENT_0_EXTN = "E0";
	public static final String EXPONENT_1_EXTN = "E1";
	public static final String EXPONENT_2_EXTN = "E2";

	Logger log = Logger.getLogger("DatabaseContentProvider"); //$NON-NLS-1$

	Database database;

	private static ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();
	
	ResultSet rs = null;
	PreparedStatement st = null;
	//TODO Use for TableCache
	HashMap<Integer, ArrayList<String>> resultCache; 
	ArrayList<Integer> presentationColumns2sqlColumnsMap;
	int numPresentationColumns;
	ArrayList<String> translatedColumnNames; 
	ArrayList<String> sqlColumnNames;
	List<String> suppressedColumns = new ArrayList<String>();

	private SqlSelectQuery lastSqlSelectQuery; 
	
	String tableName;
	private int rowCount;
	private int unfilteredRowCount;
	private boolean lastTranslateColNames = true;
	private Map<Integer, ArrayList<String>> DatabaseContentModel;
	private Map<String, String[]> sqlQuery;
	 
	/**
	 * DatabaseContentProvider
	 */
	public DatabaseContentProvider(Database db) {
		this.database = db;
		DatabaseContentModel = new HashMap<Integer, ArrayList<String>>();
	}
	
	/**
	 * Moves to the last row and reads its number, so an empty result gives 0. The whole result is
	 * traversed only to count it.
	 */
	public int getNumMatchingRows(String sqlQuery) throws SQLException {
		int tmpRowCount = 0;
		Statement tmpStatement = this.database.getStatement();
		try {
			ResultSet tmpResultSet = this.database.queryOnStatement(sqlQuery, tmpStatement);
			tmpResultSet.last();
			tmpRowCount = tmpResultSet.getRow();
			tmpResultSet.close();
		} finally {
			tmpStatement.close();
		}
		return tmpRowCount;
	}
	
	protected void query(String tableName, String sqlQuery) throws Database.DatabaseBusyException, SQLException {
		// make sure sqlQuery is of correct type
		if (!sqlQuery.toLowerCase(Locale.US).contains(tableName.toLowerCase(Locale.US)) ) {
			throw new SQLException("Tablename " + tableName + " was not specified in the query " + sqlQuery);
		}
		
		//clear any old model
		DatabaseContentModel = new HashMap<Integer, ArrayList<String>>();
		this.tableName = tableName;
		if (this.database.getConnection().isClosed()) {
			log.info("database connection has closed - reconnecting");
			this.database.reconnect();
		}
		Statement st = this.database.getStatement();
		long start = System.currentTimeMillis();
		rs = this.database.queryOnStatement(sqlQuery, st);
		long total = System.currentTimeMillis() - start;
		log.debug("query took: " + total);
		
		ResultSetMetaData metaData = rs.getMetaData();
		int sqlColCount = metaData.getColumnCount();
		
		// Calculate rows.
		int numSkippedColumns = 0;
		presentationColumns2sqlColumnsMap = new ArrayList<Integer>();
		int presentationColIndex = 1;
		numPresentationColumns = 0; // Cant calculate this. presentationColumns2sqlColumnsMap.size();
		translatedColumnNames = new ArrayList<String>();
		sqlColumnNames = new ArrayList<String>();
		for ( int i =0 ; i<sqlColCount ;i++ ) {
			String colName = metaData.getColumnName(i+1); // colname is 1 indexed in metadata
			if (suppressedColumns.contains(colName)) {
				numSkippedColumns++;
			}
			else {
				presentationColumns2sqlColumnsMap.add(i+1);
				sqlColumnNames.add(colName.toUpperCase(Locale.US));
				translatedColumnNames.add(colName);
			}
		}
		//Get rows
		rs.last();
		rowCount = rs.getRow();
		rs.beforeFirst();
		int rowNum = 0;
		String showLogError = Util.getApplicationProperties("show.datalog.error");
		while (rs.next()) {
			// Keeps only the last MaxNumberOfRows rows. For example, with 1200 rows and a maximum
			// of 1000, rows 1 to 200 are skipped and rows 201 to 1200 are kept.
			if (rs.getRow() <= rowCount - FMGlobals.MaxNumberOfRows) {
				// only get the last MaxNumberOfRows
				// NB:  We have to do this since moving the cursor to an index, eg rs.absolute(rowNum),
				//      is not used here.
				//      TEMPORARY HACK FIX!!!!!!!!!!!!!
				continue;
			}
			else if (tableName.equals("AQDataLog") 
					&& rs.getString("UnitStatus") != null
					&& rs.getString("UnitStatus").indexOf(msgResource.getMessage("InstrumentError")) >= 0
					&& showLogError.equals("0")) {
				continue; // hide instrument error rows of AQDataLog
			}
			ArrayList<String> row = new ArrayList<String>();
			Iterator<Integer> iter= presentationColumns2sqlColumnsMap.iterator();
			for (String columnName : sqlColumnNames) {
				// Values are read by the upper-cased column name. The iterator moves in step with
				// this list because both were filled in the same loop, and it supplies the SQL
				// column index for the type check.
				String value = rs.getString(columnName);
				if (metaData.getColumnType(iter.next()) == Types.DOUBLE ) {
					value = Util.getI18NNumber(value);
				}
				row.add(value);
			}
			// rowNum advances only for kept rows, so keys run from 1 to n with no gaps. rowCount
			// still counts the skipped rows, and those indexes read back as "".
			DatabaseContentModel.put(++rowNum, row);
		
		}
		
		this.numPresentationColumns = this.presentationColumns2sqlColumnsMap.size();
				
		close();
		st.close();
	}
	
	/**
	 * This is the protected query method that actually performs the query, executes
	 * it, and then caches the content 
	 * @param tableName the table the query is being performed on
	 * @param sqlQuery The sql query string mapped to the values to replace
	 * @param translateColNames whether the column names are translated
	 * 
	 * @throws SQLException if there is a problem with the SQL query
	 */
	protected void query(String tableName, Map<String, String[]> sqlQuery, boolean translateColNames) throws SQLException {
		// get query string and values
		this.sqlQuery = sqlQuery;
		this.lastTranslateColNames = translateColNames;
		String sql = "";
		String[] values = null;
		// The map is expected to hold one SQL string mapped to its positional values. With more
		// than one entry, the last one iterated is used.
		for (String sqlQ : sqlQuery.keySet()) {
			sql = sqlQ;
			values = sqlQuery.get(sqlQ);
		}		
		
		// make sure sqlQuery is of correct type
		if (!sql.toLowerCase(Locale.US).contains(tableName.toLowerCase(Locale.US)) ) {
			throw new SQLException("Tablename " + tableName + " was not specified in the query " + sqlQuery);
		}
		
		//clear any old model
		DatabaseContentModel = new HashMap<Integer, ArrayList<String>>();
		this.tableName = tableName;
		if (this.database.getConnection().isClosed()) {
			log.info("database connection has closed - reconnecting");
			this.database.reconnect();
		}
		
		// get the row count
		this.rowCount = getRowCountFromQuery(tableName, sql, values);
		
		// get the unfiltered row count
		this.unfilteredRowCount = getUnfilteredFromQuery();
		
		close();
		this.st = this.database.prepareStatement(sql);
		
		// load values if needed
		for(int i=0; i<values.length; i++) {
			// JDBC parameters are 1-based, and every value is bound as a string.
			this.st.setString(i+1, values[i]);
		}
		long start = System.currentTimeMillis();
		this.st.setMaxRows(FMGlobals.MaxNumberOfRows);  
		this.rs = st.executeQuery();
		long total = System.currentTimeMillis() - start;
		log.debug("query took: " + total);
		
		ResultSetMetaData metaData = rs.getMetaData();
		int sqlColCount = metaData.getColumnCount();
		
		// Calculate rows.
		this.presentationColumns2sqlColumnsMap = new ArrayList<Integer>();
		// getColumnsFromSQL also fills presentationColumns2sqlColumnsMap, so that list must be
		// reset beforehand.
		this.sqlColumnNames = new ArrayList<String>(getColumnsFromSQL(sql, metaData));
		int presentationColIndex = 1;
		this.numPresentationColumns = 0; // Cant calculate this. presentationColumns2sqlColumnsMap.size();
		this.translatedColumnNames = new ArrayList<String>();
		//map sql columns to presentational ones
		for ( int i =0 ; i<sqlColumnNames.size() ;i++ ) {
			// TODO add apostrophe to clean up string for case where column contains properties file 
			String colName = sqlColumnNames.get(i);
			if (translateColNames) {
				String translatedName = DBTableMgr.translateColumnName(tableName, colName);
				translatedColumnNames.add(translatedName);
				log.debug("Mapped the column " + colName + " (" + translatedName + ") to location " + String.valueOf(i));
			}
			else { // dont translate column names
				translatedColumnNames.add(colName);
			}
		}
		//Get rows
		int rowNum = 0;
		String showLogError = Util.getApplicationProperties("show.datalog.error");
		while (rs.next()) {
			if (tableName.equals("AQDataLog") ) { 
				String unitStatus = rs.getString("UnitStatus");
				if (unitStatus != null 
					 && unitStatus.indexOf(msgResource.getMessage("InstrumentError")) >= 0
					 && showLogError.equals("0")) {
					long quattroInstrumentErrorNumber = Util.getQuattroInstrumentErrorNumber(unitStatus);
					// Hidden only when error display is off and the instrument error number is 128
					// or higher. Lower-numbered errors stay visible.
					if (quattroInstrumentErrorNumber >= 128 ){
						continue; // skip instrument errors numbered 128 and above
					}
				}
			}
			ArrayList<String> row = new ArrayList<String>();
			Iterator<Integer> iter= presentationColumns2sqlColumnsMap.iterator();
			// Reset for each row. It is set when EVENTTYPE matches one of the listed events, so
			// only peak columns that come after EVENTTYPE in column order are blanked.
			boolean peakingUnshownWREvent = false;
			while (iter.hasNext()) {
				Integer index = iter.next();
				String value = rs.getString(index);
				if (metaData.getColumnType(index) == Types.DOUBLE ) {
					value = Util.getI18NNumber(value);
				}
				// Strips the exact nine-zero fraction, e.g. "12:30:00.000000000" becomes
				// "12:30:00".
				if ( value != null && value.endsWith(N_SECS) ) {
					// remove .00000.., from numerics
					value = value.substring(0, value.indexOf(N_SECS));
				}
				if ( tableName.equals("WREvents")  ) {
					String colName = metaData.getColumnName(index); // colname is 1 indexed in metadata
					if (colName.equals("EVENTTYPE")
							&& (value.equals(msgResource.getMessage("Calibration")) || value.equals(msgResource.getMessage("ZeroCal")) || value.equals(msgResource.getMessage("CalibrationFail")) ||
							    value.equals(msgResource.getMessage("ZeroFail")) || value.equals(msgResource.getMessage("FWUpdateFail")) || value.equals(msgResource.getMessage("ConfigurationUpdateFail")))) {
						peakingUnshownWREvent = true;
					} 
					if ( peakingUnshownWREvent == true && 
							(colName.equals("H2SPEAK") || colName.equals("COPEAK") || colName.equals("O2PEAK") || colName.equals("LELPEAK"))) 
					{
						value = "";
					}
				}
				row.add(value);
			}
			DatabaseContentModel.put(++rowNum, row);
		}
		
		this.numPresentationColumns = this.presentationColumns2sqlColumnsMap.size();
				
		close();
	}

	/**
	 * Gets the upper case column names selected by the sql and maps them to result set columns.
	 */
	private ArrayList<String> getColumnsFromSQL(String sql, ResultSetMetaData metaData) throws SQLException {
		// Takes the text between the first six characters and the first "FROM" (any case) as the
		// column list, e.g. "SELECT a, b FROM T" gives "a, b".
		int fromIndex = sql.toUpperCase().indexOf("FROM");
		String columnString = sql.substring(6, fromIndex).trim().replaceFirst("(?i)^DISTINCT\\s+", "");
		ArrayList<String> columns = new ArrayList<String>();
		// * option - get all columns from meta data
		if (columnString.equals("*")) {
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				String columnName = metaData.getColumnName(i+1); //metadata uses col names from 1..colcount!
				if (!suppressedColumns.contains(columnName)) {
					columns.add(metaData.getColumnName(i+1).toUpperCase(Locale.US));
					this.presentationColumns2sqlColumnsMap.add(i+1); // columns+1 since sql counts from 1
				}
			}
		}
		else {
			// get columns listed after select, separated by ","
			String[] split = columnString.split(",");
			for (int i = 0; i < split.length; i++) {
				String columnName = split[i].trim(); 
				// NB!!! The column names in path config are not neccesarily the same case as column names inside database
				// We need to get the string as it is written in the database, so that we can query on the column by calls to the resultset
				if (!suppressedColumns.contains(columnName.toUpperCase(Locale.US))) {
					columns.add(split[i].trim().toUpperCase(Locale.US));
					// The mapped index is the position in the select list, counted before
					// suppression, so it lines up with result set columns only for plain
					// comma-separated names.
					this.presentationColumns2sqlColumnsMap.add(i+1);
				}
			}
		}
		return columns;
	}
	
	public SqlSelectQuery getSqlQuery() {
		return lastSqlSelectQuery;
	}

	/**
	 * Gets the row count of the last query without its filters.
	 */
	private int getUnfilteredFromQuery() throws SQLException{
		int count = 0;
		
		if (this.lastSqlSelectQuery != null) {
			// get the unfiltered sql string and do a count to get total number of rows
			HashMap<String, String[]> map = this.lastSqlSelectQuery.toSqlWithoutFilters();
			
			String sql = "";
			String[] values = null;
			
			for (String sqlQ : map.keySet()) {
				sql = sqlQ;
				values = map.get(sqlQ);
			}
			
			// get that count
			count = getRowCountFromQuery(this.lastSqlSelectQuery.getTableName(), sql, values);
		}
		else {
			count = this.rowCount;
		}
		
		return count;
	}
	
	/**
	 * Gets the row count for a table with optional filter conditions 
	 */
	private int getRowCountFromQuery(String tableName, String originalSql, String[] values) throws SQLException {
		
		// parse the where statements from the sql
		String[] queryParts = originalSql.split("WHERE");
		
		// flag for if where statements exist or not
		String whereStatements = "";
		
		if (queryParts.length > 1) {
			// get the where statements broken out
			whereStatements = 
					" WHERE " + queryParts[1];
		}
		
		// create a jdbc template on the database connection
		SingleConnectionDataSource singleDs = 
						new SingleConnectionDataSource(this.database.getConnection(), false);
		JdbcTemplate template = 
							new JdbcTemplate(singleDs);
		
		// build a new 'select count(*)' query with the where statements (a DISTINCT query counts its own rows)
		String sql = originalSql.startsWith("SELECT DISTINCT") ? "select count(*) from (" + originalSql + ")"
				: "select count(*) from " + tableName + whereStatements.split("ORDER BY")[0];
		
		// The values fill the placeholders of the WHERE part, so every placeholder must sit there
		// for the count query to bind correctly.
		return template.queryForObject(sql, Integer.class, (Object[]) values);
	}
	
	/**
	 * Queries using a query select object, translating columns
	 */
	public void query(SqlSelectQuery query, boolean translateColumnNames) throws SQLException {
		this.lastSqlSelectQuery = query;
		query(query.getTableName(), query.toSql(),translateColumnNames);
	}
	
	protected void query(String tableName, Map<String, String[]> sqlQuery) throws SQLException {
		// by default translate column names
		query(tableName, sqlQuery,true);
	}
	
	public void query(SqlSelectQuery sqlQuery) throws SQLException{
		this.lastSqlSelectQuery = sqlQuery;
		query(sqlQuery.getTableName(), sqlQuery.toSql());
	}
	
	protected void query(String tableName, Map<String, String[]> sqlQuery, String[] columnNamesToSuppress) throws SQLException {
		suppressedColumns = new ArrayList<String>();
		for ( int i=0 ; i < columnNamesToSuppress.length ;i++ )	{
			suppressedColumns.add(columnNamesToSuppress[i].toUpperCase(Locale.US));
		}
		query(tableName, sqlQuery);
	}
	
	protected void query(String tableName, Map<String, String[]> sqlQuery, List<String> columnNamesToSuppress) throws SQLException {
		suppressedColumns = new ArrayList<String>();
		//XCXC TODO Not case independent. Not a problem...
		suppressedColumns.addAll(columnNamesToSuppress);
		query(tableName, sqlQuery);
	}

	public void query(SqlSelectQuery sqlQuery, String[] columnNamesToSuppress) throws SQLException{
		this.lastSqlSelectQuery = sqlQuery;
		query(sqlQuery.getTableName(), sqlQuery.toSql(), columnNamesToSuppress);
	}

	public void query(SqlSelectQuery sqlQuery, List<String> columnNamesToSuppress) throws SQLException{
		this.lastSqlSelectQuery = sqlQuery;
		query(sqlQuery.getTableName(), sqlQuery.toSql(), columnNamesToSuppress);
	}
	
	public int getRowCount() {
		return rowCount;
	}

	public int getDisplayRowCount() {
		return getRowCount() + getBlankRows();
	}
	
	/**
	 * Two blank rows follow the data in the display count. Content requests for them return "".
	 */
	public int getBlankRows() {
		return 2;
	}
	
	public int getColumnCount() {
        return numPresentationColumns;
	}


	/**
	 * row is 0-based. Rows at or beyond getRowCount, and counted rows that were never loaded, read
	 * as "". null values also read as "".
	 */
	public String getContentAt(int col, int row) {
		if (row < this.getRowCount()) {
			log.debug("Database Cache content retreived for " + String.valueOf(row) + ", " + String.valueOf(col));
			String result = null;
			ArrayList<String> row_value = DatabaseContentModel.get(row+1);
			if ( row_value != null ) {
				result = row_value.get(col);
			}
        	if (result == null) { 
        		return "";
        	}
        	
			// If value has .000..n seconds display, remove them
			if ( result.endsWith(N_SECS) ) { 
				result = result.substring(0, result.indexOf(N_SECS));
			}
			return result;
		}
		else {
			log.debug("Blank row content retreived for " + String.valueOf(row) + ", " + String.valueOf(col));
			return "";
		}
	}

	/**
	* getContentAt
	* @param colName column name in SQL
	 */
	public String getContentAt(String colName, int row) {
		String content = null;
		ArrayList<String> row_value = DatabaseContentModel.get(row+1);
		// Case-insensitive lookup. Returns null for an unknown column or an unloaded row.
		int indexOf = sqlColumnNames.indexOf(colName.toUpperCase(Locale.US));
		if (  indexOf >= 0 ) {
			if ( row_value != null ) {
				content = row_value.get(indexOf);
			}
	  	}
		return content;
	}

	public ArrayList<String> getContentAt(int row) {
		if (row < this.getRowCount()) {
			log.debug("Database Cache content retreived for " + String.valueOf(row));
			ArrayList<String> result = DatabaseContentModel.get(row+1);
        	if (result == null) { 
        		return new ArrayList<String>();
        	}
        	return result;
		} else {
			ArrayList<String> result = new ArrayList<String>();
			// A blank row is sized to the current column count.
			for (int i = 0; i < this.getColumnCount(); i++) {
				result.add("");
			}
			log.debug("Blank row content retreived for " + String.valueOf(row));
			return result;
		}
	}
	
	public HashMap<String, String> getRowAsStringHashMap(int row) {
		HashMap<String, String> result = new HashMap<String,String> ();
		for( int i = 0; i < this.getColumnCount(); i++ ) {
			String columnName = sqlColumnNames.get(i);
			String content = this.getContentAt(i, row);
			result.put(columnName, content);
		}
		return result;
	}

	/**
	 * Get the translated column name
	 */
	public String getColumnName( int col) {
		return translatedColumnNames.get(col);
	}
		
	public void applyFilter(SqlSelectQueryFilter filter) {
		// if we have a valid filter
		if ( filter != null ) {
			// get the unfiltered row count
			this.getUnfilteredRowCount();
		}
		
		// Replaces all existing filter conditions with this one filter, then reloads.
		this.lastSqlSelectQuery.clearFilterConditions();
		this.lastSqlSelectQuery.addFilters(new SqlSelectQueryFilter[]{filter});
		requery();	
	}

	public int getUnfilteredRowCount() {
		return unfilteredRowCount;
	}

	public boolean isFiltered() {
		if ( this.lastSqlSelectQuery == null )
			return false;
		return (this.lastSqlSelectQuery.getFilterConditions().size() > 0 );
	}

	public void clearFilter() {
		this.lastSqlSelectQuery.clearFilterConditions();
		requery();
	} 
	
	protected void requery() {
		try {
			// Column translation takes precedence over suppression when choosing the overload.
			// SQLExceptions are logged and not rethrown, so callers get no failure signal.
			if ( this.translatedColumnNames.size() != 0 ){ // Display column translation exists retain it.
				query(this.lastSqlSelectQuery, this.lastTranslateColNames);
			}
			else if ( this.suppressedColumns.size() != 0 ) {
				query(this.lastSqlSelectQuery, this.suppressedColumns);
			}
			else {
				query(this.lastSqlSelectQuery);
			}
		} catch (SQLException e) {
			log.error("Error requerying the database " + this.lastSqlSelectQuery.toString(), e);
		}	
	}

	/**
	 * Gets the name of the table that the current SQL Query is accessing
	 * @return String representing the name of the table
	 */
	public String getSqlQueryTableName() {
		if  (this.lastSqlSelectQuery == null) {
			return null;
		}
		return this.lastSqlSelectQuery.getTableName();
	}


	public ArrayList<String> getTranslatedColumnNames() {
		return translatedColumnNames;
	}

	public ArrayList<String> getSqlColumnNames() {
		return sqlColumnNames;
	}

	public String getSqlColumnName(String translatedColumnName) {
		// An unknown name gives index -1, which makes get throw IndexOutOfBoundsException.
		return sqlColumnNames.get(translatedColumnNames.indexOf(translatedColumnName));
	}

	public String getDatabaseURL() {
		 return this.database.getDatabaseLocation();
	}


	public void _query(String tableName, String query) throws SQLException{
		query(tableName, query);
	}

	public SqlSelectQueryFilter getFilter() {
		return this.lastSqlSelectQuery.getFilter();
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Sorts in the database; SORT_NONE removes the sort, SORT_UP is ascending.
	 */
	public void addSortCriteria(KTableSortComparator comparator) {
		// SORT_NONE removes the ORDER BY, SORT_UP sorts ascending and any other value sorts
		// descending. A negative column is ignored.
		if (KTableSortComparator.SORT_NONE == comparator.getSortDirection() ) {
			this.lastSqlSelectQuery.removeOrderByClause();
			requery();
		} else {
			boolean sortAscending = ( comparator.getSortDirection() == KTableSortComparator.SORT_UP );
			int columnToSortOn = comparator.getColumnToSortOn();
			if ( columnToSortOn >= 0 )
			{
				this.lastSqlSelectQuery.setOrderByClause(sqlColumnNames.get(columnToSortOn), sortAscending);
				requery();
			}
		}
	}
	
	/**
	 * Sorts the cached rows; SORT_NONE leaves them unsorted, SORT_UP is ascending.
	 */
	public void addSortCriteriaNoneDB(KTableSortComparator comparator) {
		if (KTableSortComparator.SORT_NONE == comparator.getSortDirection() ) {		
			return;	
		} else {
			boolean sortAscending = ( comparator.getSortDirection() == KTableSortComparator.SORT_UP );
			int columnToSortOn = comparator.getColumnToSortOn();
			if ( columnToSortOn >= 0 )
			{
				// Sorts only the cached rows. The next query or requery replaces them.
				this.DatabaseContentModel = AppUtil.sortMapListByColumn(DatabaseContentModel, columnToSortOn, sortAscending);
			}
		}

	}

	public void close() {
		try {
			// Fields are nulled after closing so repeated calls do nothing.
			if ( this.rs != null ) {
				rs.close();
				rs = null;
			}
			if ( st != null ) {
				st.close();
				st = null;
			}
		}
		catch( SQLException sqle) {
			log.warn("unable to closd result set and/or statement");
		}
	}

	public void setDB(Database databaseImpl) {
		this.database = databaseImpl;
	}

	public Database getDatabase() {
		return database;
	}

	public void setContentAt(String columnName, int row, String value) {
		// row is 0-based. This changes only the cached value, never the database. An unloaded row
		// or unknown column throws.
		ArrayList<String> arrayList = DatabaseContentModel.get(row+1);
		arrayList.set(sqlColumnNames.indexOf(columnName.toUpperCase(Locale.US)), value);
	}
}
