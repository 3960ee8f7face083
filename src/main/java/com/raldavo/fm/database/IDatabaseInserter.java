/*
 * Rows go in either through one prepare call, given column definitions or a descriptor file or
 * URL, followed by insertPrepared for each row, or through insert with a map of column names to
 * values; insertPrepared names no table, so it needs that prepare first.
 */
package com.raldavo.fm.database;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Creates a table if needed and inserts rows into it.
 */
public interface IDatabaseInserter {

	void prepare(String tableName, String[] columnNameAndTypes, String tableConstraints) throws SQLException;

	void insertPrepared(String[] values) throws SQLException;

	void insert(String tableName, HashMap<String, String> nameValuePairs) throws SQLException;

	void prepareFromResource(File tableDescriptorFile) throws SQLException;

	void prepareFromResource(URL tableDescriptorResource) throws SQLException;
}
