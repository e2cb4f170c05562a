/*
 * Builds a query string from one condition and target metadata, using a parameter list.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.jsonreport.QueryConditionable;

import java.util.List;

public interface QueryBuilde {
	String build(QueryConditionable q, TargetSupport ts, List<Object> params);
}
