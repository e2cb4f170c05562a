/*
 * Supplies report target metadata, either for one report, organ and date, or as an array for a
 * report under a query.
 */
package com.ec.report.core.service;

import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonreport.Queryable;

/**
 * 报表元数据
 */
public interface Targetable {

	public TargetSupport getTargetSupport(String reportid, String organid, String reportdate);

	public TargetSupport[] getTargetSupport(String reportid, Queryable query);
}
