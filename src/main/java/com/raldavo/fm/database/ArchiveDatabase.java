/*
 * Opens an HSQLDB database held in a zip archive by unpacking it into a temporary folder and
 * connecting to the files there. The constructor unpacks the archive, or prepares an empty folder
 * when no archive exists, then sets the JDBC URL, loads the driver and, if asked, runs
 * SystemConversionDao.checkForUpdate against this object, so url is assigned before that step.
 * getConnection tries three password forms in turn.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.dao.SystemConversionDao;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.PasswordEncrypter;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class ArchiveDatabase  extends FMDatasourceAdaptor
{
	Logger log = Logger.getLogger("ArchiveDatabase");
	private String tempDir;
	private String url;

	public ArchiveDatabase(String zipFileName) throws FMApplicationException
	{
		// The default puts the temp folder under the definition directory, names the database fmdb
		// and enables the database file checks.
		this(zipFileName, Util.getApplicationProperties("database.application.definition.dir")+"temp/", "fmdb", true);
	}
	
	public ArchiveDatabase(String zipFileName, String tempDir, String dbName, boolean checkDBFiles) throws FMApplicationException
	{
		File file = new File(zipFileName);
		
		if(file.exists())
		{
			boolean success = Util.decompressFiles(zipFileName,tempDir, checkDBFiles);

			if (!success)
			{
				throw new FMApplicationException("InvalidDatabaseArchiveFile");
			}
		}
		else //No archive file: create the temp folder, or clear it if it already exists
		{
			File fileFolder = new File(tempDir);
			if(!fileFolder.exists())
			{
				fileFolder.mkdir();
			}
			else
			{
				Util.removeFilesUnderDir(tempDir, false, null);
			}
		}
		
		// tempDir is joined directly to dbName, so it must end with a separator. For example,
		// "temp/" plus "fmdb" gives "jdbc:hsqldb:temp/fmdb".
		url = "jdbc:hsqldb:"+tempDir+dbName;
		this.tempDir = tempDir;
		try {
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {
			log.error("Error: ",e);
		}
		
		if(checkDBFiles)
		{
			SystemConversionDao dao = new SystemConversionDao(this);
			dao.checkForUpdate();
		}
		
	}
	
	public void closeConnection(Connection connection) {
		try 
		{
			Statement st = connection.createStatement();
			// SHUTDOWN closes the HSQLDB database itself, not just this connection, before the
			// connection is closed.
			st.execute("SHUTDOWN");
			connection.close();
		} 
		catch (SQLException e) 
		{
			log.error("Error: ",e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException 
	{
		DriverManager.setLoginTimeout(Database.LOGIN_TIMOUT_SECONDS);
		try
		{
			// Falls back to two hashes of the new password when the stored password fails, and
			// only the last attempt's exception reaches the caller.
			return DriverManager.getConnection(url, Database.properties(Database.DB_PASSWORD));
		}
		catch(SQLException se)
		{
			try
			{
				return DriverManager.getConnection(url, Database.properties(PasswordEncrypter.getHashForHSQLDBUpgradation(Database.DB_NEW_PASSWORD)));
			}
			catch (SQLException e)
			{
				return DriverManager.getConnection(url,Database.properties(PasswordEncrypter.getHashWithoutSalt(Database.DB_NEW_PASSWORD)));
			}
		}
	}

	public String getTempDir() {
		return tempDir;
	}
}
