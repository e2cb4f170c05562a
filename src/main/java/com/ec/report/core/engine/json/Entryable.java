/*
 * Generic contract for a report entry: T is the payload type, and getType returns one of the three
 * byte codes declared here.
 */
package com.ec.report.core.engine.json;

import com.ec.report.core.engine.jsonreport.Queryable;

import java.util.Map;

public interface Entryable<T>{
	
	public static final byte ENTRY_TYPE_TABLE = 1;
	public static final byte ENTRY_TYPE_GRAPH_D2 = 2;
	public static final byte ENTRY_TYPE_GRAPH_D1 = 3;

	public T getEntry();
	
	public byte getType();
	
	public Map<String ,Queryable> getQueryables();

}
