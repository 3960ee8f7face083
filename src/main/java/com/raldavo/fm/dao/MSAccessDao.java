/*
 * Reads and inserts device user rows in the tblDeviceUser table of an Access file through an
 * ODBC-backed data source. All instances share one static data source. The file path given to the
 * constructor picks which file each connection opens, and each method opens its own connection.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.FMJdbcOdbcDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MSAccessDao {
    private static  FMJdbcOdbcDataSource dataSource = FMJdbcOdbcDataSource.getInstance();
    private String accessFileLocation;
    Logger log = Logger.getLogger("MSAccessDao.class");

    public MSAccessDao(String accessFileLocation) {
        this.accessFileLocation = accessFileLocation;
    }

    /**
     * Turns each row into an array whose length is half the DeviceUsers column definition count.
     * Indices 0 to 13 are written, so that count must be at least 28. Columns are reordered:
     * DeviceUser goes to slot 3 and DetectorType to slot 4, slots 1 and 2 get fixed literal
     * strings, and slots 12 and 13 are empty. On an SQL or IO error the error is logged and the
     * rows read so far are returned.
     */
    public ArrayList<String[]> findAllDeviceUsers() {
        ArrayList<String[]> data = new ArrayList<>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            String[] columns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
            connection = dataSource.getConnection(accessFileLocation);
            String sql = "select SerialNumber, DetectorType, DeviceUser, DetectorStatus, Supervisor, Location, " +
                    "Field1, Field2, Field3, Field4 from tblDeviceUser";
            statement = connection.prepareStatement(sql);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String[] value = new String[columns.length / 2];
                value[0] = resultSet.getString(1);
                value[1] = "2000-01-01";
                value[2] = "2099-12-31";
                value[3] = resultSet.getString(3);
                value[4] = resultSet.getString(2);
                value[5] = resultSet.getString(4);
                value[6] = resultSet.getString(5);
                value[7] = resultSet.getString(6);
                value[8] = resultSet.getString(7);
                value[9] = resultSet.getString(8);
                value[10] = resultSet.getString(9);
                value[11] = resultSet.getString(10);
                value[12] = "";
                value[13] = "";
                data.add(value);
            }
        } catch (SQLException e) {
            log.error("can not connect to the access file:" + accessFileLocation, e);
        } catch (IOException e) {
            log.error("Error: ", e);
        } finally {
            // Each resource is closed in its own try, so a failure while closing one does not stop
            // the others from being closed.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                log.error("can not close connection to access file:" + accessFileLocation, e);
            }
        }
        return data;
    }

    /**
     * Binds content to the ten insert columns by position, so content[0] is SerialNumber and
     * content[1] is DetectorType, unlike the slot order findAllDeviceUsers returns. More than ten
     * values fail in setString, and fewer leave parameters unbound. The insert is committed
     * explicitly before closing, and any SQLException goes to the caller.
     */
    public void newDeviceUser(String[] content) throws SQLException {
        Connection connection = dataSource.getConnection(accessFileLocation);
        String sql = "insert into tblDeviceUser(SerialNumber, DetectorType, DeviceUser, DetectorStatus, Supervisor, " +
                "Location, Field1, Field2, Field3, Field4) values(?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < content.length; i++) {
            statement.setString(i + 1, content[i]);
        }
        statement.executeUpdate();
        connection.commit();
        statement.close();
        connection.close();
    }
}
