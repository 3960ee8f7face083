/*
 * Builds SQL text for creating tables, indexes and INSERT statements from arrays of column names
 * and types, and runs it through a Database that is either passed in or taken from
 * Database.getInstance(). The prepare overloads create the table if it is missing, then compile a
 * parameterized insert into the shared statement field. insertPrepared binds one row at a time to
 * that statement, so a prepare call must come first. Each prepare closes the previous statement
 * and resets the insert counter, while insert builds, runs and closes its own one-off statement.
 */
package com.raldavo.fm.database;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DatabaseInserter implements IDatabaseInserter {
	Logger log = Logger.getLogger("DatabaseInserter") ;
	Database db ;
	/**
	 * The parameterized insert compiled by the latest prepare call and reused by every
	 * insertPrepared call until the next prepare.
	 */
	protected PreparedStatement statement ;
	/**
	 * Counts insertPrepared calls since the last prepare; it is used only to number log messages.
	 */
	int insertCount = 0 ;
	String preparedTableName = "" ;
	
	public DatabaseInserter(Database db ) {
		this.db = db ;
	}
	
	public DatabaseInserter() throws SQLException {
		db = Database.getInstance() ;
	}
	
	public static String getQueryString(String tableName, String []colNames, String []colValues ) {
		String columns ="" ;
		String values  = "" ;
		String query = "" ;
		if ( colNames.length != colValues.length )
			throw new RuntimeException("Name/value pair array size mismatch.") ;
		
		
		
		// Values are copied verbatim, so anything other than "?" must already be a valid SQL
		// literal; for example, names {"a","b"} with values {"?","?"} and table t give "INSERT
		// INTO t (a, b) VALUES (?, ?);".
		query += "INSERT INTO " + tableName ;
		for ( int i = 0 ; i < colNames.length ; i++ ) {
			if ( colNames[i] != null ) {
				columns = columns + colNames[i] ;
				if ( colValues[i].equals("?"))
					values  = values  + "?" ;
				else 
					values  = values  + colValues[i] ;
			}
			
			if ( i < colNames.length -1 ) {
				columns += ", " ; 
				values  += ", " ;
			}
		}
		
		query += " (" + columns + ") VALUES (" + values + ");" ;
		
		return query ;
	}
	
	public boolean doesTableExist(String tableName) throws SQLException {
		return db.doesTableExist(tableName) ;
		
	}
	
	public void createTable(String tableName, String []columnNamesAndTypes, String tableConstraints ) throws SQLException {
		String createStatement = "" ;
		log.info("Creating Table " + tableName) ;
		
		createStatement += "CREATE TABLE " + tableName  + " (" ;
		
		// Every created table gets an id identity column ahead of the caller's columns.
		createStatement += "id INTEGER IDENTITY, " ;
		
		// columnNamesAndTypes alternates name and type, so a trailing odd element is ignored; for
		// example, {"sn","VARCHAR(20)","v","INT"} with no constraints gives "CREATE TABLE t (id
		// INTEGER IDENTITY, sn VARCHAR(20), v INT);".
		for ( int i = 0 ; i < columnNamesAndTypes.length/2 ; i++ ) {
			createStatement += columnNamesAndTypes[i*2]  
					+ " " 
					+ columnNamesAndTypes[i*2+1] ;
			if ( i < columnNamesAndTypes.length/2-1)
				createStatement += ", " ;
		}
		
		if ( tableConstraints != null )
			createStatement += ", " + tableConstraints + " );" ;
		else 
			createStatement += ");" ;

		db.update( createStatement ) ; 
	}
	
	@Override
	public void prepare(String tableName, String []columnNameAndTypes, String tableConstraints ) throws SQLException {
		String []colNames = new String[columnNameAndTypes.length/2] ;
		String []colValues = new String[columnNameAndTypes.length/2] ;
		
		if ( doesTableExist(tableName )) {
			log.debug("Table " + tableName + " exists.") ;
		}
		else {
			log.debug("Table " + tableName + " does not exist.  Creating.") ;
			createTable(tableName, columnNameAndTypes, tableConstraints) ;
		}
	    
		// Only the even-indexed names are taken, and each gets a "?" placeholder, so the statement
		// has one parameter per column in definition order.
		for ( int i = 0 ; i < columnNameAndTypes.length/2 ; i++ ) {
			colNames[i] = columnNameAndTypes[i*2] ;
			colValues[i] = "?" ;
		}
		
		if ( statement != null )
			statement.close() ;
		statement = db.prepareStatement(getQueryString(tableName, colNames, colValues)) ;
		insertCount = 0 ;
		preparedTableName = tableName ;
	}
	
	@Override
	public void insertPrepared(String []values ) throws SQLException {
		// The counter is incremented before validation, so a call that throws still advances the
		// numbering.
		insertCount ++ ;
		int index = 1 ;
		
		ParameterMetaData paramData = statement.getParameterMetaData() ;
		int parameterCount = paramData.getParameterCount() ;
		if ( values.length > parameterCount ) 
			throw new SQLException("Number of expected parameters for insert (" + parameterCount + ") does not match supplied count (" + String.valueOf(values.length) + ")") ;
		
		// Missing trailing values are bound as empty strings; for example, 2 values for 3
		// parameters bind the third as "".
		for ( int i = 0 ; i < parameterCount ; i++ ) {
			if ( values.length > i ) 
				statement.setString(index++, values[i]) ;
			else
				statement.setString(index++, "") ;
		}
		
		// Just log something if it returns true and eat constraint violations; any other failure is thrown.
		try {
			// execute returns true only when the statement yields a result set, which an insert is
			// not expected to do.
			if ( statement.execute())
				log.error("Statement failed on insert " + insertCount) ;
		} catch ( SQLIntegrityConstraintViolationException e ) { 
			// does nothing. 
		} catch ( Exception e ) {
			throw e ;
		}
		
		log.debug("Inserting prepared (#" + insertCount + ") " + statement.toString() ) ;
		// Clearing the parameters keeps values from this row from carrying over into the next
		// call.
		statement.clearParameters();

	}
	
	@Override
	public void insert(String tableName, HashMap<String, String> nameValuePairs)
			throws SQLException {
		String []colValues = new String[nameValuePairs.keySet().size()] ;
		String []colNames  = new String[nameValuePairs.keySet().size()] ;
		
		int i = 0 ;
		for ( String column : nameValuePairs.keySet() ) {
			colValues[i] = "?" ;
			colNames[i]  = column ;
			i++ ;
		}
		
		String query = getQueryString(tableName, colNames, colValues) ;
		PreparedStatement insertStatement = db.prepareStatement(query) ;
		try {
			int index = 1 ;
			// Binding iterates colNames, the same array used to build the query, so placeholder
			// positions match the column order even though HashMap key order is unspecified.
			for ( String column : colNames ) {
				insertStatement.setString(index++, nameValuePairs.get(column)) ;
			}
			insertStatement.executeUpdate() ;
		} finally {
			insertStatement.close() ;
		}
		log.info("inserting data: " + query + " " + nameValuePairs) ;
	}

	@Override
	public void prepareFromResource(File tableDescriptorFile)
			throws SQLException {
		throw new RuntimeException("UNIMPLEMENTED!") ;
	}
	
	@Override
	public void prepareFromResource(URL tableDescriptorResource)
			throws SQLException {
			throw new RuntimeException("UNIMPLEMENTED!") ;
	}
	
	public void createIndex(String tableName, String indexName, String []indexingColumns) throws SQLException {
		// For example, indexName "idx", table "log" and columns {"sn","day"} produce "CREATE INDEX
		// idx_log ON log (sn,day)".
		StringBuffer createStatement = new StringBuffer() ;
		createStatement.append( "CREATE INDEX ") ;
		createStatement.append( indexName ) ;
		createStatement.append( "_" ) ;
		createStatement.append( tableName ) ;
		createStatement.append( " ON ");
		createStatement.append( tableName ) ;
		createStatement.append( " (" );
	
		for ( int i = 0 ; i < indexingColumns.length ; i++ ) {
			createStatement.append( indexingColumns[i] );
			if ( i < indexingColumns.length-1)
				createStatement.append( "," );
		}
		
		createStatement.append( ")") ;
		
		db.update(createStatement.toString()) ;
		
	}
	
	public void prepare(String tableName, String []columnNameAndTypes, String tableConstraints, String indexName, String []indexingColumns ) throws SQLException {
		String []colNames = new String[columnNameAndTypes.length/2] ;
		String []colValues = new String[columnNameAndTypes.length/2] ;
		
		if ( doesTableExist(tableName )) {
			log.debug("Table " + tableName + " exists.") ;
		}
		else {
			log.debug("Table " + tableName + " does not exist.  Creating.") ;
			createTable(tableName, columnNameAndTypes, tableConstraints) ;
			// The index is created only together with a new table; an existing table is never
			// given one here.
			createIndex(tableName, indexName, indexingColumns) ;
		}
	    
		for ( int i = 0 ; i < columnNameAndTypes.length/2 ; i++ ) {
			colNames[i] = columnNameAndTypes[i*2] ;
			colValues[i] = "?" ;
		}
		
		if ( statement != null )
			statement.close() ;
		statement = db.prepareStatement(getQueryString(tableName, colNames, colValues)) ;
		insertCount = 0 ;
		preparedTableName = tableName ;
	}
	
	public void prepare(String tableName, String indexName, String []indexColumns) throws SQLException {
		try {
			// Column definitions and constraints come from DBTableMgr by table name; an
			// IOException is logged and leaves the previous statement in place.
			String []tableColumnDefinitions = DBTableMgr.getTableColumnDefinitions(tableName) ;
			this.prepare(tableName, tableColumnDefinitions, DBTableMgr.getConstraints(tableName), indexName, indexColumns) ;
		} catch (IOException e) {
			log.error("Error: ", e) ;
		}
	}
	
}
