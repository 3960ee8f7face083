/*
 * Tests how WhereCondition and SqlSelectQueryFilter turn into strings and back. A condition
 * serializes as its type word, a space, a colon and the condition text, or as a colon and the text
 * alone for NONE; a filter joins the table name and its conditions with "+". The tests cover round
 * trips, a NULL:NULL part, a timestamp that holds colons and a "+" inside a quoted value. JUnit 3
 * runs setUp before each test method, so every test gets fresh fields.
 */
package com.raldavo.fm.database;

import java.util.Arrays;
import java.util.List;

import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;

import junit.framework.TestCase;

public class SqlSelectQueryFilterTest extends TestCase {
	/**
	 * The fields form three groups, each a condition paired with its expected serialized string;
	 * group 1 covers AND, OR and NONE, and groups 2 and 3 use AND with >, < and =.
	 */
	private WhereCondition whereCond11;
	private String whereCond11String;
	private WhereCondition whereCond12;
	private String whereCond12String;
	private WhereCondition whereCond13;
	private String whereCond13String;
	
	private WhereCondition whereCond21;
	private String whereCond21String;
	private WhereCondition whereCond22;
	private String whereCond22String;
	private WhereCondition whereCond23;
	private String whereCond23String;

	private WhereCondition whereCond31;
	private String whereCond31String;
	private WhereCondition whereCond32;
	private String whereCond32String;
	private WhereCondition whereCond33;
	private String whereCond33String;

	/**
	 * The table name becomes the first "+"-separated part of a filter's string.
	 */
	private String tableName;

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		tableName = "testTable";
		whereCond11 = new WhereCondition(WhereCondition.AND, "TESTCOL>'1'");
		// AND with "TESTCOL>'1'" gives "AND :TESTCOL>'1'", the type word, a space, then a colon in
		// front of the condition text.
		whereCond11String = "AND :TESTCOL>'1'";

		whereCond12 = new WhereCondition(WhereCondition.OR, "TESTCOL<'1'");
		whereCond12String = "OR :TESTCOL<'1'";

		whereCond13 = new WhereCondition(WhereCondition.NONE, "TESTCOL='1'");
		// NONE writes no type word and no space, only the colon and the condition.
		whereCond13String = ":TESTCOL='1'";

		whereCond21 = new WhereCondition(WhereCondition.AND, "TESTCOL>'1'");
		whereCond21String = "AND :TESTCOL>'1'";

		whereCond22 = new WhereCondition(WhereCondition.AND, "TESTCOL<'1'");
		whereCond22String = "AND :TESTCOL<'1'";

		whereCond23 = new WhereCondition(WhereCondition.AND, "TESTCOL='1'");
		whereCond23String = "AND :TESTCOL='1'";

		whereCond31 = new WhereCondition(WhereCondition.AND, "TESTCOL>'1'");
		whereCond31String = "AND :TESTCOL>'1'";

		whereCond32 = new WhereCondition(WhereCondition.AND, "TESTCOL<'1'");
		whereCond32String = "AND :TESTCOL<'1'";

		whereCond33 = new WhereCondition(WhereCondition.AND, "TESTCOL='1'");
		whereCond33String = "AND :TESTCOL='1'";
	}

	/**
	 * Test method for {@link SqlSelectQueryFilter#serialize()}.
	 */
	public void testSerialize() {
		assertEquals(whereCond11String, whereCond11.serialize());
		assertEquals(whereCond12String, whereCond12.serialize());
		assertEquals(whereCond13String, whereCond13.serialize());

		assertEquals(whereCond21String, whereCond21.serialize());
		assertEquals(whereCond22String, whereCond22.serialize());
		assertEquals(whereCond23String, whereCond23.serialize());

		assertEquals(whereCond31String, whereCond31.serialize());
		assertEquals(whereCond32String, whereCond32.serialize());
		assertEquals(whereCond33String, whereCond33.serialize());

		// The two conditions are rebuilt from their getters, so the filter serializes from the
		// type and condition text alone.
		List<WhereCondition> conditions = Arrays.asList(new WhereCondition[] {
				new WhereCondition(whereCond11.getCondType(), whereCond11.getCondition()),
				new WhereCondition(whereCond12.getCondType(), whereCond12.getCondition()) });
		SqlSelectQueryFilter f1 = new SqlSelectQueryFilter(tableName, conditions);
		// This gives "testTable+AND :TESTCOL>'1'+OR :TESTCOL<'1'", the conditions in list order
		// after the table name.
		assertEquals(tableName + "+" + whereCond11String + "+" + whereCond12String, f1.serialize());
	}

	/**
	 * Compares the type and the condition text with equals, so two separate objects with the same
	 * fields pass; a null expected value requires a null actual one.
	 */
	protected void assertWCEquals(WhereCondition wc1, WhereCondition wc2) {
		if (wc1 == null) {
			assertNull(wc2);
		} else {
			assertTrue(wc1.getCondType().equals(wc2.getCondType()));
			assertTrue(wc1.getCondition().equals(wc2.getCondition()));
		}
	}
	public void testDeserialize() {
		assertWCEquals(whereCond11, WhereCondition.deserialize(whereCond11String));
		assertWCEquals(whereCond12, WhereCondition.deserialize(whereCond12String));
		assertWCEquals(whereCond13, WhereCondition.deserialize(whereCond13String));

		assertWCEquals(whereCond21, WhereCondition.deserialize(whereCond21String));
		assertWCEquals(whereCond22, WhereCondition.deserialize(whereCond22String));
		assertWCEquals(whereCond23, WhereCondition.deserialize(whereCond23String));

		assertWCEquals(whereCond31, WhereCondition.deserialize(whereCond31String));
		assertWCEquals(whereCond32, WhereCondition.deserialize(whereCond32String));
		assertWCEquals(whereCond33, WhereCondition.deserialize(whereCond33String));

		// Deserializing splits off the table name and then keeps each condition in its order,
		// which puts them at indices 0 and 1.
		SqlSelectQueryFilter f1 = SqlSelectQueryFilter.deserialize(tableName + "+" + whereCond11String + "+"
				+ whereCond23String);
		assertNotNull(f1);
		assertWCEquals(whereCond11, f1.getWhereCondition(0));
		assertWCEquals(whereCond23, f1.getWhereCondition(1));

		// The "NULL:NULL" part gives no condition, so the condition after it comes back at index
		// 0.
		SqlSelectQueryFilter f2 = SqlSelectQueryFilter.deserialize(tableName + "+NULL:NULL+"
				+ whereCond23String);
		assertNotNull(f2);
		assertWCEquals(whereCond23, f2.getWhereCondition(0));
	}
	public void testDeserialize_DateTime() {
		WhereCondition wc = new WhereCondition(WhereCondition.AND, "TESTCOL>'2006-01-01 12:12:12'");
		// The colons inside "12:12:12" come back as part of the condition text and are not taken
		// as separators.
		assertWCEquals( wc, WhereCondition.deserialize("AND :TESTCOL>'2006-01-01 12:12:12'"));
	}
	public void testDeserialize_PlusInValue() {
		WhereCondition wc = new WhereCondition(WhereCondition.AND, "TESTCOL='A+B'");
		// A "+" inside a quoted value is the same character that separates the parts, yet after
		// the round trip both conditions come back whole at indices 0 and 1.
		SqlSelectQueryFilter f = SqlSelectQueryFilter.deserialize(new SqlSelectQueryFilter(tableName,
				Arrays.asList(new WhereCondition[] { wc, whereCond12 })).serialize());
		assertWCEquals(wc, f.getWhereCondition(0));
		assertWCEquals(whereCond12, f.getWhereCondition(1));
	}

}
