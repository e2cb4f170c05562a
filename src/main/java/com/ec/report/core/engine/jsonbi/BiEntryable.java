/*
 * Entryable subtype for BI entries that redeclares getQueryables with the Queryable map return
 * type.
 */
package com.ec.report.core.engine.jsonbi;

import com.ec.report.core.engine.json.Entryable;
import com.ec.report.core.engine.jsonreport.Queryable;

import java.util.Map;

public interface BiEntryable extends Entryable {

	@Override
	public Map<String, Queryable> getQueryables();

}
