/*
 * Looks up the sensor serial numbers for one FGSN by calling the SN_GetSensorsOnFG stored
 * procedure through an FMSqlServerDataSource connection.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.FMSqlServerDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ERPDao {
	static Logger log = Logger.getLogger("ERPDao");
	
	public static ArrayList<String> getSensorSNByFGSN(String FGSN){
		ArrayList<String> data = new ArrayList<String>();
		Connection connection = null;
		CallableStatement cs = null;
		try {

			connection = FMSqlServerDataSource.getInstance().getConnection();

			// Collects column 1 of each returned row. On an SQLException it logs the error and
			// returns the rows read so far, possibly none, after closing the statement and
			// connection.
			cs = connection.prepareCall("{call SN_GetSensorsOnFG(?)}");
			cs.setString(1, FGSN);
			ResultSet resultSet = cs.executeQuery();

			while (resultSet.next()) {
				data.add(resultSet.getString(1));
			}
		} catch (SQLException e) {
			log.error("Error: ", e);
		} finally {
			try {
				if (cs != null)
					cs.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		}
			
		return data;
	}
}
