/*
 * Persists key-value settings in SAVED_SETTINGS, keyed by user, table, device path and setting
 * name, and column views in Saved_Views, keyed by table, device type and view name, each view with
 * an integer id. The wrapper methods scope a setting: user settings use "admin" or "default",
 * data-path settings use NOUSER with a real path, and general settings use NOUSER and
 * NODEVICEPATH. Saving a setting deletes any row with the same key and then inserts, so each key
 * normally holds one row. Views carry a hidden-column CSV plus default and main flags. The
 * singleton works as in SavedFiltersModel: the first Database passed is kept until destroy.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.FMApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SavedSettingsModel {
    /**
     * Name of the views table, joined into the SQL of every view method.
     */
    private final static String SAVED_VIEWS = "Saved_Views";

    public static final String SAVED_SETTINGS_TABLE = "SAVED_SETTINGS";
    /**
     * Placeholder stored in USERNAME for settings that belong to no user, so they are still found
     * with plain equality matching.
     */
    public static final String NON_USER_SPECIFIC = "NOUSER";
    public static final String NON_TABLE_SPECIFIC = "NOTABLE";
    /**
     * Placeholder stored in DEVICEPATH for settings tied to no device path.
     */
    public static final String NON_DEVICE_DATAPATH_SPECIFIC = "NODEVICEPATH";
    private static SavedSettingsModel instance = null;
    private Database db;
    private static Logger log = Logger.getLogger(SavedSettingsModel.class);

    /**
     * The db argument is used only on the first call after startup or after destroy; later calls
     * return the existing instance.
     */
    public static SavedSettingsModel getInstance(Database db) {
        if (instance == null) {
            instance = new SavedSettingsModel(db);
        }
        return instance;
    }

    public static SavedSettingsModel getInstance() throws Database.DatabaseBusyException, SQLException {
        return getInstance(Database.getInstance());
    }

    public static void destroy() {
        instance = null;
        log.info("SaveSettingsModel singleton terminated.");
    }


    private SavedSettingsModel(final Database db) {
        this.db = db;
    }
    /**
     * Commits the delete on success. SQL errors are logged and swallowed, so saveSetting still
     * goes on to insert even when this delete fails.
     */
    protected void deleteIfExists(String userName, String SettingTableName, String deviceDataPath, String settingName)
    {
        String query = "DELETE FROM " + SAVED_SETTINGS_TABLE +
        		" WHERE USERNAME=? AND TABLENAME=? AND DEVICEPATH=? AND SETTINGNAME=?";
        try {
            PreparedStatement preparedStatement = db.prepareStatement(query);
            preparedStatement.setString(1, userName);
            preparedStatement.setString(2, SettingTableName);
            preparedStatement.setString(3, deviceDataPath);
            preparedStatement.setString(4, settingName);
            preparedStatement.executeUpdate();
            db.commit();
        } catch (SQLException e) {
            log.error("Error: ", e);
        }
    	
    }

    protected void saveSetting(String userName, String SettingTableName, String deviceDataPath, String settingName, String settingValue) throws SQLException {
    	
        // Deleting first turns the insert into an overwrite: saving "theme" twice for the same
        // user, table and path leaves one row holding the second value.
        deleteIfExists(userName, SettingTableName, deviceDataPath, settingName);

        final String stmt = "INSERT INTO " +
                SAVED_SETTINGS_TABLE +
                " (USERNAME, TABLENAME, DEVICEPATH, SETTINGNAME, SETTINGVALUE, MODIFIED) " +
                " VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

        PreparedStatement preparedStatement = db.prepareStatement(stmt);

        preparedStatement.setString(1, userName);
        preparedStatement.setString(2, SettingTableName);
        preparedStatement.setString(3, deviceDataPath);
        preparedStatement.setString(4, settingName);
        preparedStatement.setString(5, settingValue);
        preparedStatement.execute();
        // The delete and the insert are committed separately, so a failed insert leaves the old
        // value already removed.
        db.commit();
    }

    public void saveUserSetting(String SettingTableName, String deviceDataPath, String settingName, String settingValue) throws SQLException {
        // Settings saved while admin is authenticated are stored under "admin" and are not
        // returned to a "default" session.
        String userName = (SecurityModel.getInstance().isAdminAuthenticated()) ? "admin" : "default";
        saveSetting(userName, SettingTableName, deviceDataPath, settingName, settingValue);
    }

    public void saveDataPathSpecificSetting(String SettingTableName, String deviceDataPath, String settingName, String settingValue) throws SQLException {
         // NOUSER with a real device path makes the setting shared by all users but specific to
         // that path.
         String userName = NON_USER_SPECIFIC;
        saveSetting(userName, SettingTableName, deviceDataPath, settingName, settingValue);
    }

    public void saveGeneralSetting(String SettingTableName, String settingName, String settingValue) throws SQLException {
        String userName = NON_USER_SPECIFIC;
        // Both placeholders make the setting global apart from its table name.
        String deviceDataPath = NON_DEVICE_DATAPATH_SPECIFIC;
        log.debug("saveGeneralSetting user: " + userName + " "
        		+ "tbl:" + SettingTableName + " name:" + settingName + " val:"+settingValue);
        saveSetting(userName, SettingTableName, deviceDataPath, settingName, settingValue);
    }
   /**
    * Parameter order is path before table, the reverse of the save methods. With no match,
    * null is returned after the info log. With several matches, the
    * first wins.
    */
   public String  loadSetting(String userName, String deviceDataPath, String SettingTableName, final String settingname) throws SQLException {

        // Wraps the Database's connection in a single-connection data source so JdbcTemplate
        // queries on that same connection.
        SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        JdbcTemplate template = new JdbcTemplate(singleDs);
        String sql = "select SETTINGVALUE from SAVED_SETTINGS "+
                     "where USERNAME=? and "+
                     "DEVICEPATH=? and "+
                     "TABLENAME=? and "+
                     "SETTINGNAME=?";

         List rows = template.query(sql,new String[]{userName,deviceDataPath, SettingTableName, settingname},new RowMapper(){
            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                return rs.getString(1);

            }
        });

        // Logged at info level, because a missing setting is an expected case; the log covers both
        // the no-row and the several-row case.
        if (rows.size()!=1)
            log.info("No matching setting or too many settings found for userName:" +userName + " table:"+ SettingTableName
                    + ", devicePath:"+deviceDataPath +" setting name:" +settingname);

       return rows.isEmpty() ? null : (String) rows.get(0);
    }

    public String loadUserSetting(String deviceDataPath, String SettingTableName, final String settingname) throws SQLException {
        // Chooses the user the same way as saveUserSetting, so a value is read back under the user
        // who saved it.
        String userName = (SecurityModel.getInstance().isAdminAuthenticated()) ? "admin" : "default";
        return loadSetting(userName, deviceDataPath, SettingTableName, settingname );
    }

    public String loadGeneralSetting(String SettingTableName, final String settingname) throws SQLException {
        String userName = NON_USER_SPECIFIC;
        String deviceDataPath = NON_DEVICE_DATAPATH_SPECIFIC;
        return loadSetting(userName, deviceDataPath, SettingTableName, settingname );
    }

    /**
     * Builds ",3,7,12" for [3, 7, 12] and then drops the first character to give "3,7,12"; an
     * empty list gives "".
     */
    public String integers2csv(ArrayList<Integer> ints) {
        String result = "";

        for (Integer i : ints)
            result += ("," + i.toString());
        // Drops the leading comma that the loop puts before every value.
        if (result.length() > 0) result = result.substring(1);
        return result;
    }

    public ArrayList<Integer> csv2integers(String csv) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        // An empty string gives an empty list, matching integers2csv on an empty list; "3,7,12"
        // gives [3, 7, 12].
        if (csv.length() == 0) return result;

        String[] nums = csv.split(",");
        // Each piece must be a plain decimal integer; a piece with spaces or letters makes this
        // throw NumberFormatException. String.split drops trailing empty pieces, so "3,7," gives
        // [3, 7].
        for (String num : nums)
            result.add(new Integer(num));

        return result;
    }

    /**
     * The deviceTreePath argument is matched against the DeviceType column.
     */
    public List<ViewModel> getViewForTableName(String tableName, final String deviceTreePath) throws SQLException {
        SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        JdbcTemplate template = new JdbcTemplate(singleDs);

        String sql = "select Id, ViewName, is_main, is_default from " + SAVED_VIEWS + " where TABLENAME=? and DeviceType=?";
        List<ViewModel> rows = template.query(sql, new String[]{tableName, deviceTreePath}, new RowMapper() {
            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                // getInt returns 0 for a NULL id.
                final Integer id = rs.getInt(1);
                String isMainString = rs.getString(3);
                boolean isMain = false;
                // Boolean.valueOf is true only for the text "true" in any letter case, so values
                // such as "1", "yes" or NULL all count as false.
                if (isMainString != null && Boolean.valueOf(isMainString)) {
                    isMain = true;
                }

                String isDefaultString = rs.getString(4);
                boolean isDefault = false;
                if (isDefaultString != null && Boolean.valueOf(isDefaultString)) {
                    isDefault = true;
                }
                // The ViewModel constructor takes isDefault before isMain, the reverse of the
                // column order in the query.
                return new ViewModel(id, rs.getString(2), isDefault, isMain);
            }
        });
        return rows;

    }

    /**
     * Order: reject an empty name, drop any view with this name, clear the default flag on every
     * view for this table and device when isDefault is true, then insert. SQL errors are logged
     * and rethrown as FMApplicationException.
     */
    public void saveView(String tableName, String deviceTreePath, String newViewName, String hiddenCSV, boolean isDefault, final boolean isMain)
        throws FMApplicationException {


        if (newViewName.length() == 0) {
            throw new FMApplicationException("EmptyViewName");
        }
        // This runs before the try block, swallows its own errors and commits on its own, so the
        // old view is already gone if the insert below fails.
        deleteViewIfExists(tableName, deviceTreePath, newViewName);
        try {
            if (isDefault) {
                // Clears the flag on every current default view so that the new one becomes the
                // only default for this table and device.
                resetDefaultViewIfExists(tableName, deviceTreePath);
            }

        String stmt = "INSERT INTO " + SAVED_VIEWS + " (TABLENAME, DEVICETYPE, VIEWNAME, value, is_default, is_main) ";
        stmt += " VALUES (?, ?, ?, ?, ?, ?)";

            PreparedStatement preparedStatement = db.prepareStatement(stmt);

            preparedStatement.setString(1, tableName);
            preparedStatement.setString(2, deviceTreePath);
            preparedStatement.setString(3, newViewName);
            preparedStatement.setString(4, hiddenCSV);
            preparedStatement.setBoolean(5, isDefault);
            preparedStatement.setBoolean(6, isMain);
            // No commit follows the insert here, unlike the deletes and the default reset before
            // it.
            preparedStatement.execute();
        } catch (SQLException e) {
           log.error("unable to save the view",e);
           throw new FMApplicationException("DatabaseError");
        }
    }

    /**
     * Plain insert: no delete of a same-named view, no default reset and no empty-name check. SQL
     * errors are logged and rethrown as FMApplicationException.
     */
    public void insertView(String tableName, String deviceTreePath, String newViewName, String hiddenCSV, boolean isDefault, final boolean isMain)
        throws FMApplicationException {

        try {


            // Repeating a name for the same table and device adds another row with its own id.
            String stmt = "INSERT INTO " + SAVED_VIEWS + " (TABLENAME, DEVICETYPE, VIEWNAME, value, is_default, is_main) ";
            stmt += " VALUES (?, ?, ?, ?, ?, ?)";

            PreparedStatement preparedStatement = db.prepareStatement(stmt);

            preparedStatement.setString(1, tableName);
            preparedStatement.setString(2, deviceTreePath);
            preparedStatement.setString(3, newViewName);
            preparedStatement.setString(4, hiddenCSV);
            preparedStatement.setBoolean(5, isDefault);
            preparedStatement.setBoolean(6, isMain);
            preparedStatement.execute();
        } catch (SQLException e) {
            log.error("unable to save the view", e);
            throw new FMApplicationException("DatabaseError");
        }
    }

    /**
     * Each matching view is cleared through removeDefaultView, which commits once per view.
     */
    private void resetDefaultViewIfExists(String tableName, String deviceTreePath) throws SQLException {
        List<ViewModel> viewsForTableName = getViewForTableName(tableName, deviceTreePath);

        for(ViewModel viewModel : viewsForTableName){
            if(viewModel.isDefault()){
                removeDefaultView(viewModel.getId());
            }
          }
    }

    /**
     * Closes both the statement and the connection it got from db.getConnection in finally,
     * logging any close error instead of throwing it.
     */
    private void deleteViewIfExists(String tableName, String deviceTreePath, String newViewName )
    {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try {
            String updateQuery = "DELETE FROM " + SAVED_VIEWS +
              " WHERE TABLENAME=? AND DEVICETYPE=? AND VIEWNAME=?";

            connection = db.getConnection();
            preparedStatement = connection.prepareStatement(updateQuery);

            preparedStatement.setString(1, tableName);
            preparedStatement.setString(2, deviceTreePath);
            preparedStatement.setString(3, newViewName);

            preparedStatement.executeUpdate();
            db.commit();
        } catch (SQLException e) {
            log.error("Error: ", e);
        }finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
        }
    }

    public void removeDefaultView(Integer defaultViewId) throws SQLException {
        // Builds the SQL by joining strings: id 5 gives "update Saved_Views set is_default=false
        // where id =5".
        db.getStatement().execute("update " + SAVED_VIEWS + " set is_default=" + Boolean.FALSE + " where id =" + defaultViewId);   
        db.commit();
    }
    
    /**
     * Sets only this view's flag and does not clear others, so callers must call removeDefaultView
     * first if only one default should remain.
     */
    public void setDefaultView(Integer id) throws SQLException  {
        db.getStatement().execute("update " + SAVED_VIEWS + " set is_default=" + Boolean.TRUE + " where id =" + id);    
        db.commit();
    }

    /**
     * Returns the stored value column, which holds the hidden-column CSV passed to saveView or
     * updateView.
     */
    public String getView(final Integer viewId) throws SQLException {

        SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        JdbcTemplate template = new JdbcTemplate(singleDs);
        String sql = "select value from " + SAVED_VIEWS + " where id=?";
        List row = template.query(sql,new Integer[]{viewId}, new RowMapper() {
            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                return rs.getString(1);
            }
        });

        if (row.size() != 1)
            log.error("No matching setting or too many settings found for id:" + viewId);

        // After the error log, an unknown id makes get(0) throw IndexOutOfBoundsException; with
        // several rows, the first is returned.
        return (String) row.get(0);

    }

    public void removeView(Integer viewId) throws SQLException {
        // The id is joined into the SQL text, for example "DELETE FROM Saved_Views WHERE ID=7".
        String query = "DELETE FROM " + SAVED_VIEWS + " WHERE " + "ID" + "=" + viewId;
        db.getStatement().execute(query);
        db.commit();
    }

    public void updateView(Integer id, String hiddenCol) throws SQLException{
        PreparedStatement preparedStatement = db.prepareStatement("update " + SAVED_VIEWS + " set value=? where id =?");
        preparedStatement.setString(1, hiddenCol);
        // Updates only the value column, and no commit follows, unlike the three-argument
        // overload.
        preparedStatement.setObject(2, id);
        preparedStatement.execute();
    }

    /**
     * Renames the view and replaces its hidden-column CSV, commits, and closes the statement and
     * the connection it got from db.getConnection.
     */
    public void updateView(Integer id, String viewName, String hiddenCol) throws SQLException{

            PreparedStatement preparedStatement = null;
            Connection connection = null;

            try {
                String updateQuery = "update " + SAVED_VIEWS + " set value=?, viewname=? where id =?";

                connection = db.getConnection();
                preparedStatement = connection.prepareStatement(updateQuery);

                preparedStatement.setString(1, hiddenCol);
                preparedStatement.setString(2, viewName);
                preparedStatement.setInt(3, id);

                preparedStatement.executeUpdate();
                db.commit();
                // Closing here and again in finally does no harm, because JDBC makes close on an
                // already closed statement have no effect.
                preparedStatement.close();
            } catch (SQLException e) {
                log.error("Error: ", e);
                // Unlike deleteViewIfExists, the error is rethrown after logging, so callers see
                // failed updates.
                throw e;
            }finally {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException e) {
                        log.error("Error: ", e);
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        log.error("Error: ", e);
                    }
                }
            }
    }
}
