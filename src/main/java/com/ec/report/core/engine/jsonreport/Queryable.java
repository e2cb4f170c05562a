/*
 * Query for report data: organ, report date, the field holding the date, and keyed conditions.
 */
package com.ec.report.core.engine.jsonreport;

import java.util.Map;

public interface Queryable {

	public String getOrganid();

	public String getReportDate();

	public String getReportDateFiled();

	public Map<String, QueryConditionable> getConditionMap();
}
