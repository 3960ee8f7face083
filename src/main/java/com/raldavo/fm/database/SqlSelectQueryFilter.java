/*
 * Holds a table name and a list of where conditions for a select query, and turns them into a
 * '+'-joined string and back. serialize writes the table name, or NULL when there is none,
 * followed by each condition's own serialized form. deserialize splits that string and rebuilds
 * the filter, or returns null for a NULL table. toString renders one condition per line, with
 * column names translated through DBTableMgr for the stored table.
 */
package com.raldavo.fm.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SqlSelectQueryFilter implements Serializable {
	private String tableName;
	private List<SqlSelectQuery.WhereCondition> whereConditions;

	public SqlSelectQueryFilter(String tableName,
			List<SqlSelectQuery.WhereCondition> whereConditions) {
		this.tableName = tableName;
		this.whereConditions = whereConditions;
	}

	/**
	 * A table "T" with two conditions gives "T+" plus the first condition plus "+" plus the
	 * second; with no conditions the result is just "T".
	 */
	public String serialize() {
		String result = "";
		if (tableName == null) {
			result += "NULL";
		} else {
			result += tableName;
		}
		for (SqlSelectQuery.WhereCondition whereCondition : whereConditions) {
			result += "+";
			result += whereCondition.serialize();
		}
		return result;
	}

	private static final String[] ops = { "<", "=", ">" };

	public String toString() {
		String result = "";
		int count = 0;
		for (SqlSelectQuery.WhereCondition whereCondition : whereConditions) {
			String condition = whereCondition.serialize();
			int i = condition.indexOf(":");
			// condition type without its trailing space; empty when there is no type
			String condition0 = i > 0 ? condition.substring(0, i - 1) : "";
			condition = condition.substring(i + 1);
			// The column ends at the earliest '<', '=' or '>' found, or at the end when there is
			// none. For example, in "age>=3" '>' sits at 3 and '=' at 4, so the column is "age".
			int endColIndex = condition.length() - 0;
			for (String op : ops) {
				int pos = condition.indexOf(op);
				if (pos != -1 && pos < endColIndex)
					endColIndex = pos;
			}
			String rawColumn = condition.substring(0, endColIndex);
			// Only conditions after the first get their type prefix, so the first line starts at
			// the column.
			if (count > 0) {
				condition = condition0 + " " + condition;
			}
			String column = DBTableMgr.translateColumnName(tableName, rawColumn);
			condition = condition.replace(rawColumn, column);
			result += condition + "\n";
			count++;
		}
		return result;
	}

	public static SqlSelectQueryFilter deserialize(String inputString) {
		// only a '+' that starts a condition type and its ':' separates, so a '+' in a value stays
		String[] whereCondStrings = inputString.split("[+](?=[A-Z ]*:)");
		// A NULL table part discards every condition and yields no filter at all.
		if (whereCondStrings[0].equals("NULL"))
			return null;
		ArrayList<SqlSelectQuery.WhereCondition> conditions = new ArrayList<SqlSelectQuery.WhereCondition>();
		// Index 0 is the table name, so conditions start at 1, and any that fail to parse (null)
		// are dropped.
		for (int i = 1; i < whereCondStrings.length; i++) {
			SqlSelectQuery.WhereCondition condition = SqlSelectQuery.WhereCondition
					.deserialize(whereCondStrings[i]);
			if (condition != null) {
				conditions.add(condition);
			}
		}
		SqlSelectQueryFilter result = new SqlSelectQueryFilter(
				whereCondStrings[0], conditions);
		return result;
	}

	public SqlSelectQuery.WhereCondition getWhereCondition(int i) {
		// An out-of-range index returns null instead of throwing.
		if (i >= 0 && i < whereConditions.size()) {
			return whereConditions.get(i);
		}
		return null;
	}

	public List<SqlSelectQuery.WhereCondition> getWhereConditions() {
		return whereConditions;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
