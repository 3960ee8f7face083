package com.raldavo.fm.database;

import java.util.ArrayList;

/**
 * ContentProviderFilter is a class providing standard operators for filtering results.
 * 
 * 
 */
public class ContentProviderFilter {
    public final static int GREATER_THAN = 0;
    public final static int LESS_THAN = 1;
    public final static int EQUALS = 2;
    public final static int LIKE = 3;

    /**
     * Empty until setFilter is called.
     */
    String sqlCondition = "";

    public boolean passes(ArrayList<String> sqlColumnNames, ArrayList<String> values) {
        return false;
    }

    /**
     * Gets a representation of the filter that can be used as a SQL condition
     * 
     * @return a conditional argument to a SQL statement
     */
    public String getFilter() {
        return sqlCondition;
    }

    /**
     * Replaces any earlier condition, e.g. ("name", LIKE, "it's") gives name LIKE 'it''s'. An
     * unknown condition adds no operator, and a null value becomes 'null'.
     */
    public void setFilter(String column, int condition, String value) {
        String strCondition = "";

        switch (condition) {
        case GREATER_THAN:
            strCondition = " > ";
            break;
        case LESS_THAN:
            strCondition = " < ";
            break;
        case EQUALS:
            strCondition = " = ";
            break;
        case LIKE:
            strCondition = " LIKE ";
            break;
        }
        // escape quotes so the value stays a single SQL string literal
        String escapedValue = value == null ? null : value.replace("'", "''");
        sqlCondition = column + strCondition + "'" + escapedValue + "'";
    }

}
