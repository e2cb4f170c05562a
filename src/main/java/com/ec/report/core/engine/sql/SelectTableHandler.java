/*
 * Callback that picks tables, supplies their condition SQL and its placeholder.
 */
package com.ec.report.core.engine.sql;

public interface SelectTableHandler {

	boolean containsKey(String tablename); 
	
	String getSql(String tableName);
	
	String getFlag();
	
	
}
