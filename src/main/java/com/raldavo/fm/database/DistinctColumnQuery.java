/*
 * Rewrites the parent's select statement so it returns only distinct values of one column, keeping
 * the bound values.
 */
package com.raldavo.fm.database;

import java.util.HashMap;

public class DistinctColumnQuery extends SqlSelectQuery 
{
	String distinctCol = null;
	
	public DistinctColumnQuery(String table, String column) 
	{
		super(table);
		this.distinctCol = column;
	}
	
	@Override
	public HashMap<String, String[]> toSql(){
        HashMap<String, String[]> sql = super.toSql();
        
        // Only the first key is read, so the parent is expected to return one statement; an empty
        // map makes next() throw.
        String query = sql.keySet().iterator().next();
        String[] values = sql.get(query);
        if(query.matches("^SELECT [*] .*"))
        {
        	// The dot matches the asterisk, so "SELECT * FROM t" with column "name" becomes
        	// "SELECT DISTINCT(name) FROM t".
        	query = query.replaceFirst("SELECT . ", "SELECT DISTINCT("+this.distinctCol+") ");
        	sql.clear();
        	sql.put(query, values);
        	
        	return sql;
        }
        // Statements not starting with "SELECT * " yield null.
        return null;
    }

	public String getDistinctCol() {
		return distinctCol;
	}

	public void setDistinctCol(String distinctCol) {
		this.distinctCol = distinctCol;
	}
}
