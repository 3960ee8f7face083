package com.raldavo.fm.gui.tableview;

import java.util.ArrayList;

/**
 * Holds a single SQL comparison of the form column, operator, quoted value. getFilter returns ""
 * until setFilter is called.
 */
public class ContentProviderFilter {
	
	public static final int GREATER_THAN=0;
	public static final int LESS_THAN=1;
	public static final int EQUALS=2;
	public static final int LIKE=3;
	
	String sqlCondition="";
	
	/**
	 * Always returns false.
	 */
	public boolean passes(ArrayList<String> sqlColumnNames, ArrayList<String> values){
		return false;
	}
	
	public String getFilter(){
		return sqlCondition;
	}

	/**
	 * Result should look like this AreaCode < '400'
	 * 
	 * @param column
	 * @param condition
	 * @param value
	 */
	public void setFilter(String column, int condition, String value){
		String strCondition="";
		// Any other condition leaves the operator empty.
		switch(condition){
		case GREATER_THAN:
			strCondition=" > ";
			break;
		case LESS_THAN:
			strCondition=" < ";
			break;
		case EQUALS:
			strCondition=" = ";
			break;
		case LIKE:
			strCondition=" LIKE ";
			break;
		}
		
		// Single quotes in the value are doubled so it stays one SQL string literal.
		sqlCondition=column+ strCondition+"'"+(value==null?null:value.replace("'", "''"))+"'";
	}
}
