/*
 * Builds SELECT statements from a table, a column list, fixed where conditions and filter
 * conditions, and renders them as parameterized SQL. Each quoted literal in a condition becomes
 * "?" and its text is collected as a bind value. toSql puts filter conditions after the where
 * conditions, wrapped in "AND (...)" when both exist, then appends the ORDER BY and join clauses.
 * WhereCondition pairs a connector prefix with condition text and round-trips through a
 * "type:condition" string.
 */
package com.raldavo.fm.database;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SqlSelectQuery {
	
	static Logger log = Logger.getLogger("SqlSelectQuery");
	
	/**
	 * The serial number is wrapped in quotes so toSql turns it into a bind value instead of
	 * leaving it in the SQL text.
	 */
	public static SqlSelectQuery getTableQueryBySerialNumber(String tablename, String sn) {
		SqlSelectQuery query = new SqlSelectQuery(tablename);
		query.addWhereCondition( new WhereCondition("", "SERIALNUMBER='" + sn + "'") );
		return query;
	}

	/**
	 * Example: ("T", "NAME", "x") yields "SELECT * FROM T WHERE NAME=?" with values ["x"].
	 */
	public static SqlSelectQuery getTableQueryByColumnValue(String tablename, String column, String val) {
		SqlSelectQuery query = new SqlSelectQuery(tablename);
		query.addWhereCondition( new WhereCondition("", column + "='" + val + "'") );
		return query;
	}

	/**
	 * condType is prepended verbatim by toString, so AND and OR carry their trailing space and
	 * NONE adds nothing.
	 */
	public static class WhereCondition implements Serializable {
		public static final String NONE = "";
		public static final String AND = "AND ";
		public static final String OR = "OR ";

		protected String condType;
		protected String condition;

		public WhereCondition(String type, String condition) {
			condType = type;
			this.condition = condition;
		}

		public WhereCondition(String condition) {
			condType = NONE;
			this.condition = condition;
		}
		
		/**
		 * True only when both the condition text and the connector match.
		 */
		public boolean equals(WhereCondition cond){
			return this.condition.equals(cond.condition) && this.condType.equals(cond.condType);
		}

		@Override
		public String toString() {
			return condType + condition;
		}

		public String getCondType() {
			return condType;
		}

		public String getCondition() {
			return condition;
		}

		/**
		 * Example: connector "AND " with "A>1" gives "AND :A>1"; deserialize splits on the first
		 * colon only, so colons inside the condition survive.
		 */
		public String serialize() {
			return condType + ":" + condition;
		}

		/**
		 * Returns null unless the prefix is one of the three connectors and the text holds "=",
		 * "<", ">" or "like". Example: "OR :B='2'" gives connector "OR " and condition "B='2'".
		 */
		public static WhereCondition deserialize(String inputString) {
			WhereCondition newCond = null;
			String[] parts = inputString.split(":", 2);

			if (parts[0].equals(NONE) || parts[0].equals(AND) || parts[0].equals(OR)) {
				if (parts[1].contains("=") || parts[1].contains("<") || parts[1].contains(">") || parts[1].contains("like")) {
					return new WhereCondition(parts[0], parts[1]);
				}
			} else {
				return null;
			}
			return null;
		}

	}

	protected String tableName;
	/**
	 * Fixed conditions given at construction or through addWhereCondition.
	 */
	protected List<WhereCondition> whereConditions;
	/**
	 * Accumulated from filters passed to addFilters; only these count for isFiltered.
	 */
	protected List<WhereCondition> filterConditions;
	protected List<String> columns;
	protected String OrderByClause = "";
	protected String JoinClause = "";
	/**
	 * The last element of the most recent addFilters array.
	 */
	protected SqlSelectQueryFilter filter = null;

	/**
	 * Using this constructor the select statement will select all columns with where
	 * statement.
	 */
	public SqlSelectQuery(String table) {
		whereConditions = new ArrayList<WhereCondition>();
		filterConditions = new ArrayList<WhereCondition>();
		columns = new ArrayList<String>();
		this.tableName = table;
		this.columns.add("*");
	}

	/**
	 * Using this constructor the select statement will select specific columns with
	 * where statement.
	 */
	public SqlSelectQuery(String table, List<String> columns) {
		whereConditions = new ArrayList<WhereCondition>();
		filterConditions = new ArrayList<WhereCondition>();
		this.columns = new ArrayList<String>();
		this.tableName = table;
		// The caller's list is kept by reference, replacing the empty list made just above, so
		// later edits to it change the query.
		this.columns = columns;
	}

	/**
	 * Using this constructor the select statement will select specific columns with a array of where
	 * conditions.
	 * @throws SQLException if a where condition contains ORDER BY
	 */
	public SqlSelectQuery(String table, List<String> columns, String[] whereCondition) throws SQLException {
		whereConditions = new ArrayList<WhereCondition>();
		filterConditions = new ArrayList<WhereCondition>();
		this.columns = new ArrayList<String>();
		this.tableName = table;
		this.columns = columns;
		for (int i = 0; i < whereCondition.length; i++) {
			// Ordering belongs in OrderByClause, which toSql appends after all conditions.
			if (whereCondition[i].contains("ORDER BY")) {
				throw new SQLException("Where clause string contains ORDER BY");
			}
			// Stored with no connector, so every string after the first must hold its own "AND
			// "/"OR " in the text.
			this.whereConditions.add(new WhereCondition(WhereCondition.NONE, whereCondition[i]));
		}
	}

	/**
	 * return sql statement based on parameters
	 * @return map of the parameterized sql statement to its values
	 */
	public HashMap<String, String[]> toSql() {
		List<WhereCondition> whereConditions = getWhereConditions();
		List<WhereCondition> filterConditions = getFilterConditions();
		HashMap<String, String[]> sqlAndValue = new HashMap<String, String[]>();
		int allConditions = whereConditions.size() + filterConditions.size();
		ArrayList<String> values = new ArrayList<String>();
		String result = "SELECT " + arrayJoin(", ", this.columns) + " FROM " + this.tableName;

		for (int i = 0; i < whereConditions.size(); i++) {
			WhereCondition whereCondition = whereConditions.get(i);
			// The first condition follows WHERE without its connector; later ones keep it through
			// toString.
			if (i == 0)
				result += " WHERE " + getColumnFromCondition(whereCondition.condition);
			else
				result += " " + getColumnFromCondition(whereCondition.toString());
			String valueFromCondition = getValueFromCondition(whereCondition.toString());
			if (valueFromCondition != null) {
				values.add(valueFromCondition);
			}
		}

		// Both lists non-empty, so filters are grouped as one conjunct.
		if (whereConditions.size() > 0  && filterConditions.size() > 0 ) {
			result += " AND (";
		}

		// i continues past the where count. It is 0 only when there are no where conditions, so
		// the first filter opens WHERE, and it equals the where count at the first filter after
		// "(". Example: where "A='1'" and filters "B='2'", "OR C='3'" give "WHERE A=? AND (B=? OR
		// C=?)" with values 1, 2, 3.
		for (int i = whereConditions.size(); i < allConditions; i++) {
			WhereCondition whereCondition = filterConditions.get(i - whereConditions.size());
			if (i == 0) {
				result += " WHERE " + getColumnFromCondition(whereCondition.condition);
			} else if (i == whereConditions.size()) {
				result += getColumnFromCondition(whereCondition.condition);
			} else {
				result += " " + getColumnFromCondition(whereCondition.toString());
			}
			String valueFromCondition = getValueFromCondition(whereCondition.toString());
			if (valueFromCondition != null) {
				values.add(valueFromCondition);
			}
		}

		if (whereConditions.size() > 0  && filterConditions.size() > 0 ) {
			result += ")";
		}

		if (this.OrderByClause.length() > 0) {
			result += " " + this.OrderByClause;
		}
		if (this.JoinClause.length() > 0) {
			result += " " + this.JoinClause;
		}
		// A single entry maps the SQL text to its values in placeholder order.
		sqlAndValue.put(result, values.toArray(new String[0]));
		return sqlAndValue;
	}

	/**
	 * Takes the text between the first and last single quote, so a condition should carry one
	 * quoted literal. It returns null when there is no quote or the quote is at index 0. Example:
	 * "A='1'" gives "1".
	 */
	private String getValueFromCondition(String condition) {
		String value = null;
		int i = condition.indexOf("'");
		int j = condition.lastIndexOf("'");
		if (i > 0) {
			value = condition.substring(i + 1, j);
		}
		return value;
	}

	/**
	 * Replaces the span from the first to the last quote with "?" and keeps the text on both
	 * sides. Example: "UPPER(N)=UPPER('x')" gives "UPPER(N)=UPPER(?)". Text with no quote, or a
	 * quote only at index 0, is returned unchanged.
	 */
	private String getColumnFromCondition(String condition) {
		String column = null;
		int i = condition.indexOf("'");
		if (i > 0) {
			column = condition.substring(0, i) + "?";
		} else {
			column = condition;
		}
		// Trailing text is appended only when at least one character follows the last quote.
		if (i > 0 && condition.length() - condition.lastIndexOf("'") > 1) {
			try {
				column += condition.substring(condition.lastIndexOf("'") + 1, condition.length());
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}

		return column;
	}

	/**
	 * Join array elements with join param.
	 * @param seperator
	 * @param list
	 * @return
	 */
	public String arrayJoin(String seperator, List list) {
		String result = "";
		for (int i = 0; i < list.size(); i++) {
			result += list.get(i).toString();
			if (i + 1 < list.size()) {
				result += seperator;
			}
		}
		return result;
	}

	/**
	 * @return the columns
	 */
	public List<String> getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	/**
	 * @return the joinClause
	 */
	public String getJoinClause() {
		return JoinClause;
	}

	/**
	 * @return the orderByClause
	 */
	public String getOrderByClause() {
		return OrderByClause;
	}

	/**
	 * @param orderByColumn the column to ORDER the result Set by after Select
	 */
	public void setOrderByClause(String orderByColumn, boolean sortAscending) {
		// A null or empty column leaves any earlier clause in place; otherwise the clause is
		// rebuilt, e.g. ("NAME", false) gives "ORDER BY NAME DESC".
		if (orderByColumn != null && orderByColumn.length() > 0) {
			OrderByClause = "ORDER BY " + orderByColumn;
			if (!sortAscending) {
				OrderByClause += " DESC";
			} else {
				OrderByClause += " ASC";
			}

		}
	}

	/**
	 * Remove the ORDER BY clause.
	 */
	public void removeOrderByClause() {
		OrderByClause = "";
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<WhereCondition> getWhereConditions() {
		return whereConditions;
	}

	public List<WhereCondition> getFilterConditions() {
		return filterConditions;
	}
	
	/**
	 * A new list, where conditions before filter conditions; editing it does not change the query.
	 */
	public List<WhereCondition> getAllConditions() {
		List<WhereCondition> AllConditions = new ArrayList<WhereCondition>();
		AllConditions.addAll(getWhereConditions());
		AllConditions.addAll(getFilterConditions());
		return AllConditions;
	}


	public void setWhereConditions(List<WhereCondition> whereConditions) {
		this.whereConditions = whereConditions;
	}

	public void addWhereCondition(WhereCondition whereCondition) {
		this.whereConditions.add(whereCondition);
	}

	/**
	 * Appends to existing filter conditions rather than replacing them, and skips null entries.
	 * The stored filter is the last element even when that one is null.
	 */
	public void addFilters(SqlSelectQueryFilter[] filters) {
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null) {
				filterConditions.addAll(filters[i].getWhereConditions());	
			}
		}
		filter = filters[filters.length-1];
	}

	/**
	 * The filter field keeps its last value.
	 */
	public void clearFilterConditions() {
		filterConditions = new ArrayList<WhereCondition>();
	}

	public SqlSelectQueryFilter getFilter() {
		return filter;
	}

	/**
	 * Return a select statement without the filter condition. Filters will be ignored.
	 */
	
	public HashMap<String, String[]> toSqlWithoutFilters() {
		// Same where-clause building as toSql; filter conditions add neither SQL text nor bind
		// values.
		List<WhereCondition> whereConditions = getWhereConditions();
		HashMap<String, String[]> sqlAndValue = new HashMap<String, String[]>();
		ArrayList<String> values = new ArrayList<String>();
		String result = "SELECT " + arrayJoin(", ", this.columns) + " FROM " + this.tableName;

		for (int i = 0; i < whereConditions.size(); i++) {
			WhereCondition whereCondition = whereConditions.get(i);
			if (i == 0)
				result += " WHERE " + getColumnFromCondition(whereCondition.condition);
			else
				result += " " + getColumnFromCondition(whereCondition.toString());
			String valueFromCondition = getValueFromCondition(whereCondition.toString());
			if (valueFromCondition != null) {
				values.add(valueFromCondition);
			}
		}

		if (this.OrderByClause.length() > 0) {
			result += " " + this.OrderByClause;
		}
		if (this.JoinClause.length() > 0) {
			result += " " + this.JoinClause;
		}
		sqlAndValue.put(result, values.toArray(new String[0]));
		return sqlAndValue;
	}
	
	/**
	 * return true if the query has a filter condition.
	 * @return
	 */
	public boolean isFiltered(){
	    // Looks only at filterConditions, so it turns false after clearFilterConditions even
	    // though getFilter still returns the last filter.
	    return this.getFilterConditions().size()>0;
	}
	
}
