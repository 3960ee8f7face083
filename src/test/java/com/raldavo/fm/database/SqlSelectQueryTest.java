/*
 * Checks how SqlSelectQuery turns quoted literals into ? placeholders, both in its own where
 * conditions and in an attached filter, and puts the literal values into a parameter array. toSql
 * returns this as a map whose first entry is read: the key is the SQL text and the value is the
 * parameters in placeholder order. The first test also shows that a filter taken from one query
 * through getFilter can be added to another, and that toSqlWithoutFilters leaves it out.
 */
package com.raldavo.fm.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The parameterized SQL that SqlSelectQuery builds from its where conditions and a saved filter. */
public class SqlSelectQueryTest {

	@Test
	public void filterConditionsFollowTheWhereClauseInParenthesesWithTheirValuesAsParameters() throws Exception {
		SqlSelectQuery query = new SqlSelectQuery("IntellidoXTestResults", Arrays.asList("id", "SerialNumber"),
				new String[] {"TestDateTime >= '2021-05-01 00:00:00'", "and TestDateTime < '2021-06-01 00:00:00'"});
		// The expected SQL below holds only the second element's two conditions, so the leading
		// null in the filter array adds nothing to the query.
		query.addFilters(new SqlSelectQueryFilter[] {null, new SqlSelectQueryFilter("IntellidoXTestResults",
				Arrays.asList(new WhereCondition("DeviceUser='Ann'"), new WhereCondition(WhereCondition.OR, "Supervisor='Sue'")))});
		query.setOrderByClause("SerialNumber", true);

		// The parameters follow the placeholders from left to right: the two dates from the where
		// clause first, then Ann and Sue from the filter.
		Map.Entry<String, String[]> sql = query.toSql().entrySet().iterator().next();
		// The order by part is compared through getOrderByClause rather than spelled out, so the
		// test does not fix its wording, only that it comes last after a space.
		assertEquals("SELECT id, SerialNumber FROM IntellidoXTestResults WHERE TestDateTime >= ? and TestDateTime < ?"
				+ " AND (DeviceUser=? OR Supervisor=?) " + query.getOrderByClause(), sql.getKey());
		assertArrayEquals(new String[] {"2021-05-01 00:00:00", "2021-06-01 00:00:00", "Ann", "Sue"}, sql.getValue());

		// without where conditions the filter alone makes the WHERE clause; toSqlWithoutFilters drops it
		SqlSelectQuery filtered = new SqlSelectQuery("IntellidoXTestResults");
		// getFilter hands back the filter added to the first query, so its two conditions are
		// reused on a query that has no where conditions of its own.
		filtered.addFilters(new SqlSelectQueryFilter[] {query.getFilter()});
		assertEquals("SELECT * FROM IntellidoXTestResults WHERE DeviceUser=? OR Supervisor=?",
				filtered.toSql().keySet().iterator().next());
		assertEquals("SELECT * FROM IntellidoXTestResults", filtered.toSqlWithoutFilters().keySet().iterator().next());
	}

	@Test
	public void aConditionWithoutAQuotedValueStaysAsWritten() throws Exception {
		// Duration > 5 holds no quoted literal, so nothing becomes a placeholder and the parameter
		// array is empty.
		SqlSelectQuery query = new SqlSelectQuery("AXEvents", Arrays.asList("id"), new String[] {"Duration > 5"});
		Map.Entry<String, String[]> sql = query.toSql().entrySet().iterator().next();
		assertEquals("SELECT id FROM AXEvents WHERE Duration > 5", sql.getKey());
		assertArrayEquals(new String[0], sql.getValue());
	}
}
