/*
 * Copies rows from an archive database into the main database, one table at a time, adding only
 * rows whose key columns are not already present. process opens one main connection with
 * auto-commit off and calls mergeTable for each table in the fixed map. mergeTable stages every
 * archive row in a scratch table, may translate it, then selects the staged rows whose keys are
 * absent from the target and inserts them. The progress fields are written during process and read
 * through the getters, and setCancel stops the loop between tables.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.ArchiveDatabase;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.io.CertificateAutoGenerateSettings;
import com.raldavo.fm.io.CertificateAutoGenerator;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseMergeDao extends LongExecutionProcess{
	private static final String TEMP = "fmdbTEMP";
	private Database db;
	private ArchiveDatabase archiveDB;
	
	/**
	 * Keys are target tables and values are the columns that identify a row; a staged row is new
	 * when no target row has the same values in all of them. LinkedHashMap keeps the listed order,
	 * so tables merge in that order.
	 */
	private static Map<String,String[]> tableConstraintMap;
	private int currentNumber;
	private boolean results;
	private boolean isWrong;
	private String displayText="";
	private boolean isCancel;
	private static final Logger log = Logger.getLogger("DatabaseMergeDao");
	
	private static ResourceLocator dialogMsgResource =MessageResourceFactory.getDialogMessageResource();
    /**
	 * Initialize the tableconstraintmap.
	 */
	static{
		tableConstraintMap = new LinkedHashMap<String,String[]>();
		tableConstraintMap.put("DeviceUsers",new String[]{"SerialNumber","StartDate"});
		tableConstraintMap.put("MicroDocks",new String[]{"SerialNumber"});
		tableConstraintMap.put("IntellidoXTestResults",new String[]{"SerialNumber","TestDateTime"});
		tableConstraintMap.put("MCEvents",new String[]{"SerialNumber","StartDeviceCount","Event"});
		tableConstraintMap.put("ACEvents",new String[]{"SerialNumber","RemainingMinutes","EventType","Peak","Duration"});
		tableConstraintMap.put("BCEvents",new String[]{"SerialNumber","RemainingMinutes","EventType","Peak","Duration"});
		tableConstraintMap.put("AXEvents",new String[]{"SerialNumber","StartTime","EndTime"});
		tableConstraintMap.put("MXEvents",new String[]{"SerialNumber","StartTime","Duration"});
		tableConstraintMap.put("AQEvents",new String[]{"SerialNumber","StartTime","Duration"});		
		tableConstraintMap.put("IntellidoXDataLog",new String[]{"SerialNumber","LogTime","Event"});
		tableConstraintMap.put("BroncoEvents",new String[]{"SerialNumber","StartTime","EventType","Duration"});
		tableConstraintMap.put("Connex1Events",new String[]{"SerialNumber","SensorType","StartTime","Duration"});
		tableConstraintMap.put("WREvents",new String[]{"SerialNumber","RemainingLifeTime","EventType","EventChannel","H2SPeak","COPeak","O2Peak","LELPeak","Duration"});
	}
	/**
	 * @return the number of tables that are merged.
	 */
	public static int getNumberOfTableToBeMerged(){
		return tableConstraintMap.size();
	}
	public DatabaseMergeDao(Database db,ArchiveDatabase archiveDB){
		this.db = db;
		this.archiveDB = archiveDB;
	}
	
	private void closeStatement(PreparedStatement preparedStatement){
		if(preparedStatement!=null){
			try {
				preparedStatement.close();
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		}
	}
	
	public Object process() {
		// results becomes true only after the commit succeeds; isWrong is set only when an
		// exception escapes the table loop.
		results=false;
		// Starts at 1 so the display reads 1 of 13 while the first of the 13 tables runs; after a
		// full run it is left at 14.
		currentNumber=1;
		Connection connection = null;
		try{
			connection = db.getConnection();
			// With auto-commit off, every table's inserts are committed together at the end, or
			// all rolled back if an exception reaches the outer catch.
			connection.setAutoCommit(false);
			int totalNumber = tableConstraintMap.size();
			SystemConversionDao systemDao = new SystemConversionDao(archiveDB);
			systemDao.checkForUpdate();
			for (String tableName : tableConstraintMap.keySet()){
				// A cancel is seen only before the next table starts, and breaking out still
				// commits the tables already merged.
				if (isCancel) break;				
				displayText = dialogMsgResource.getMessage("MergeTableDisplayText",new Integer[]{currentNumber, totalNumber});
				try {
					mergeTable(tableName, tableConstraintMap
						.get(tableName), connection);
				} catch (SQLException e) {
					// A SQLException from one table is logged and the loop continues, so the
					// commit still covers the other tables. An IOException is not caught here: it
					// reaches the outer catch and rolls back everything.
					log.error("merge for table:" + tableName + " failed:"
						+ e.getMessage());
				}
				currentNumber++;
			}
			connection.commit();
			results=true;
		}catch(Exception e){
			isWrong=true;
			log.error("Error: ", e);
			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException e1) {
					log.error("Error: ", e1);
				}
			}
		}finally{
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.error("Error: ", e);
				}
			}
		}
		return results;
	}
	public void mergeTable(String tableName,String[] constraints,Connection connection) throws SQLException,IOException{
		PreparedStatement preparedStatement = null;
		PreparedStatement pst = null;
		PreparedStatement prepareCall = null;
		Connection archiveConnection = null;
		ResultSet rs =null;
		try{
			String query = "SELECT * from "+tableName;
			archiveConnection=archiveDB.getConnection();
			// Tables absent from the archive are skipped; the name check ignores case.
			if(!doesTableExists(tableName, archiveConnection)) return;
			preparedStatement=archiveConnection.prepareStatement(query);
			rs =  preparedStatement.executeQuery();
			DatabaseInserter databaseInserter=new DatabaseInserter(db);
			// The loop below takes names from even positions, so cols holds name and definition
			// pairs; six entries give three columns.
			String cols[] = DBTableMgr.getTableColumnDefinitions(tableName); 
			// The scratch table is dropped and recreated for each table, so rows staged for an
			// earlier table never reach this comparison.
			if(db.doesTableExist(TEMP)){
				db.dropTable(TEMP);
			}
			databaseInserter.createTable(TEMP, cols, null);
			String colValues[] = new String[cols.length/2];
			String colNames[] = new String[cols.length/2];
			for (int i=0; i<(cols.length/2); i++){ 
				colNames[i]=cols[i*2];
				colValues[i]="?";
			} 
			String insert=DatabaseInserter.getQueryString(TEMP,colNames, colValues);
			// Staging goes through the main connection, inside the same transaction, while reading
			// uses the archive connection; every target column must also exist in the archive,
			// because values are fetched by name.
			pst=connection.prepareStatement(insert);
			while (rs.next()) {
				for (int i=0; i<(cols.length/2); i++){
					pst.setString(i+1,rs.getString(colNames[i]));
				}
				pst.addBatch(); 
			}
			pst.executeBatch(); 
			SystemDao archieveDao=new SystemDao(archiveDB);
			String dbContentsLanguage = archieveDao.getLanguageWithDefault();
			String installedLanguage = Util.getLanguageString();
			// Translation runs on the staged copy before the key comparison, so keys are compared
			// in the installed language.
			if(!dbContentsLanguage.equals(installedLanguage)){
				DBTableMgr.translateTableContents(db,TEMP,tableName,dbContentsLanguage,installedLanguage);
			}
			List<String[]> addedRows = getAddedRows(tableName,colNames,constraints, connection);
			// Certificates are generated from the new test results before they are inserted into
			// the target.
			if(tableName.equals("IntellidoXTestResults")){
				CertificateAutoGenerator cag=new CertificateAutoGenerator();
				cag.generate(addedRows,CertificateAutoGenerateSettings.MERGES);
			}
			String merge = "insert into "+tableName+" (";
			merge=getString(colNames, merge);
			merge+=") values (";
			for(int i=0;i<colNames.length;i++){
				merge+="?";
				if(i<(colNames.length-1))
					merge+=",";
			}
			merge+=")";
			prepareCall = connection.prepareStatement(merge);
			// Each row's values are in colNames order, matching the placeholders built above.
			for (String[] row : addedRows) {
				for(int i=0;i<row.length;i++){
					prepareCall.setString(i+1, row[i]);
				}
				prepareCall.addBatch();
			}
			// Execute batch
			prepareCall.executeBatch();
		}finally{
			closeStatement(preparedStatement);
			closeStatement(pst);
			closeStatement(prepareCall);
			if(rs!=null)
				rs.close();
			if(archiveConnection!=null)
				archiveDB.closeConnection(archiveConnection);
		}
	}
	private boolean doesTableExists(String tableName,Connection archiveConnection) throws SQLException{
		boolean tableExists = false;
		// Scans metadata for all tables of type TABLE, with no catalog, schema or name filter.
		ResultSet tables = archiveConnection.getMetaData().getTables(null, null, null, new String[]{"TABLE"});
		try{
			while(tables.next()){
				if(tables.getString("TABLE_NAME").equalsIgnoreCase(tableName)){
					tableExists=true;
					break;
				}
			}
		}finally{
			tables.close();
		}
		return tableExists;
	}
	
	/**
	 * To get the added rows in the archieve database.
	 * @param tableName
	 * @param colNames
	 * @param constraints
	 * @param connection
	 * @return
	 * @throws SQLException
	 */
	private List<String[]> getAddedRows(String tableName,String[] colNames,String[] constraints,Connection connection) throws SQLException {
		// For DeviceUsers this builds: select A.cols from fmdbTEMP A, (select
		// SerialNumber,StartDate from fmdbTEMP minus select SerialNumber,StartDate from
		// DeviceUsers) B where A.SerialNumber=B.SerialNumber and A.StartDate=B.StartDate. MINUS
		// returns each missing key once, but the join returns every staged row carrying that key.
		String sql = "select ";
		for(int i=0;i<colNames.length;i++){
			sql+="A."+colNames[i];
			if(i<(colNames.length-1))
				sql+=",";
		}
		sql+=" from "+TEMP+" A , (select ";
		sql = getString(constraints, sql);
		sql+=" from "+TEMP+" minus select ";
		sql = getString(constraints, sql);
		sql+=" from "+tableName+") B where ";
		for(int i=0;i<constraints.length;i++){
			sql+="A."+constraints[i]+"=B."+constraints[i];
			if(i<(constraints.length-1))
				sql+=" and ";
		}
		
		List<String[]> addedRows = new ArrayList<String[]>();
		PreparedStatement statement = connection.prepareStatement(sql);
		try{
			ResultSet rs =  statement.executeQuery();
			while(rs.next()){
				String[] row=new String[colNames.length]; 
				for(int i=0;i<row.length;i++){ 
					row[i]=rs.getString(i+1); 
				} 
				addedRows.add(row);
			}
			rs.close();
		}finally{
			statement.close();
		}
		return addedRows;
	}
	/**
	 * Appends the given values, separated by commas, to the given string.
	 */
	private String getString(String[] constraints, String sql) {
		for(int i=0;i<constraints.length;i++){
			sql+=constraints[i];
			if(i<(constraints.length-1))
				sql+=",";
		}
		return sql;
	}
	public int getCurrentNumber() {
		return currentNumber;
	}
	/**
	 * The same count as getNumberOfTableToBeMerged, so a progress display ends at the number of
	 * tables.
	 */
	public int getMaxNumber() {
		return tableConstraintMap.size();
	}
	public boolean getResults() {
		return results;
	}
	public String getNotes() {
		return "";	
	}
	public boolean isWrong() {
		return isWrong;
	}
	public String getDisplay() {
		return displayText;
	}
	
	
	/**
	 * Only read at the top of each loop pass, so a table already merging finishes first.
	 */
	public void setCancel(boolean cancel) {
		this.isCancel = cancel;
	}
	
}
