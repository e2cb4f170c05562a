/*
 * Query for one report: an organ id, a report date, the name of the date field, and a map of
 * conditions keyed by a name such as the field's.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.QueryConditionable;
import com.ec.report.core.engine.jsonreport.Queryable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表查询：机构、报表日期与按字段登记的条件
 */
public class Query implements Queryable {
	private String organid;
	private String reportDate;
	private String reportDateFiled;
	/**
	 * LinkedHashMap keeps the conditions in the order they were bound.
	 */
	private LinkedHashMap<String, QueryCondition> conditionMap = new LinkedHashMap<String, QueryCondition>();

	public String getOrganid() {
		return organid;
	}

	public String getReportDate() {
		return reportDate;
	}

	public String getReportDateFiled() {
		return reportDateFiled;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, QueryConditionable> getConditionMap() {
		return (Map) conditionMap;
	}
}
