/*
 * Stores named query filters in the SAVED_FILTERS table, keyed by table name and filter name,
 * holding each filter as the string from SqlSelectQueryFilter.serialize and rebuilding it with
 * deserialize. One lazily created instance keeps the Database it was first given, and it lives
 * until destroy clears it. Inserts record the user as "admin" or "default" from SecurityModel.
 * Lookups, renames and deletes match on table and filter name only, so filters saved under either
 * user name are shared.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.SqlSelectQueryFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SavedFiltersModel {
    public static final String SAVED_FILTERS_TABLE = "SAVED_FILTERS";
    private static SavedFiltersModel instance = null;
    private Database db;
    private static Logger log = Logger.getLogger(SavedFiltersModel.class);

    /**
     * The db argument is used only on the first call after startup or after destroy; later calls
     * return the existing instance and ignore it.
     */
    public static SavedFiltersModel getInstance(Database db) {
        if (instance == null) {
            instance = new SavedFiltersModel(db);
        }
        return instance;
    }

    public static SavedFiltersModel getInstance() throws Database.DatabaseBusyException, SQLException {
        return getInstance(Database.getInstance());
    }

    public static void destroy() {
        instance = null;
        log.info("SaveFiltersModel singleton terminated.");
    }


    private SavedFiltersModel(final Database db) {
        this.db = db;
    }

    /**
     * Only wraps the text in single quotes; characters inside the text are left unchanged.
     */
    protected String singleQuoteEscape(String text) {
        return "'" + text + "'";
    }

    protected String doubleQuoteEscape(String text) {
        return "\"" + text + "\"";
    }

    public void saveFilter(String filterName,
                            final String filterTableName,
                            final SqlSelectQueryFilter filter) throws SQLException {
        // Admin sessions store rows under "admin" and all others under "default"; this value is
        // written but never used as a match key in this class.
        String userName = (SecurityModel.getInstance().isAdminAuthenticated()) ? "admin" : "default";

        String stmt = "INSERT INTO " + SAVED_FILTERS_TABLE + " (USERNAME, TABLENAME, FILTERNAME, SERIALIZEDFILTER, ADDED, LASTUSED) ";
        stmt += " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";

        // Runs on a statement from the shared Database, and no db.commit follows here, unlike
        // removeFilter.
        PreparedStatement preparedStatement = db.prepareStatement(stmt);
        try {
            preparedStatement.setString(1, userName);
            preparedStatement.setString(2, filterTableName);
            preparedStatement.setString(3, filterName);
            preparedStatement.setString(4, filter.serialize());
            preparedStatement.execute();
        } finally {
            preparedStatement.close();
        }
    }

   public void updateFilter(String tableName,
                            String oldFilterName,
                            String newFilterName,
                            final SqlSelectQueryFilter filter) throws SQLException {
       // Wraps the Database's connection in a single-connection data source so JdbcTemplate runs
       // its statement on that same connection.
       SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
       JdbcTemplate template = new JdbcTemplate(singleDs);
       String sql = "update SAVED_FILTERS set FILTERNAME=?, SERIALIZEDFILTER=? where TableName=? and FilterName=?";
       // Every row matching the table and old name is renamed and given the new serialized filter;
       // if no row matches, nothing changes and no error is raised.
       template.update(sql, new String[]{newFilterName, filter.serialize(), tableName, oldFilterName});        
    }

    public SqlSelectQueryFilter loadFilter(final String filterTableName, final String filtername) throws SQLException {

        SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        JdbcTemplate template = new JdbcTemplate(singleDs);
        String sql = "select SERIALIZEDFILTER from SAVED_FILTERS where TableName=? and FilterName=?";
        List rows = template.query(sql, new String[]{filterTableName, filtername}, new RowMapper() {
            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                return rs.getString(1);
            }
        });

        // This only logs. With no rows, rows.get(0) below throws IndexOutOfBoundsException; with
        // several rows, the first row returned is used.
        if (rows.size() != 1)
            log.error("No matching filter or too many filters found for Table:" + filterTableName + ",  filter name:" + filtername);

        String filterString = (String) rows.get(0);
        return SqlSelectQueryFilter.deserialize(filterString);
    }

    public List<String> getFilterNamesList(final String filterTableName) throws Database.DatabaseBusyException, SQLException {
        SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        JdbcTemplate template = new JdbcTemplate(singleDs);
        String sql = "select FILTERNAME from SAVED_FILTERS where TableName=?";
        List rows = template.query(sql, new String[]{filterTableName}, new RowMapper() {
            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                return rs.getString(1);
            }
        });        
        // Returns the names in the order the database returns them, or an empty list when the
        // table has no saved filters.
        return rows;
    }

    public void removeFilter(String sqlQueryTableName, String filterName) throws SQLException {
        final String stmt = "DELETE FROM " + SAVED_FILTERS_TABLE + " WHERE TABLENAME=? AND FILTERNAME=?";

        PreparedStatement preparedStatement = db.prepareStatement(stmt);
        try {
            preparedStatement.setString(1, sqlQueryTableName);
            preparedStatement.setString(2, filterName);
            preparedStatement.execute();
        } finally {
            preparedStatement.close();
        }
        // The commit runs after the statement is closed, so the delete becomes permanent only once
        // the finally block has finished.
        db.commit();
    }
}
