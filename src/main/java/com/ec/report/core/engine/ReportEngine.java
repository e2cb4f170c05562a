/*
 * Declares what a report engine provides: building a report body and filling a ReportContext or
 * result object for a report, organ and date. It also explains and evaluates formula strings into
 * ReportValue results, and applies a changed value to the context.
 */
package com.ec.report.core.engine;

import java.util.Map;

public interface ReportEngine {
	public Object getReportBody(Object reportObject, ReportContext context, Map<String, Object> params);

	public ReportContext doFillContext(String reportid, String organid, String reportdate, ReportContext context, Object body, Map<String, Object> params, ReportChange change, TargetSupport ts);

	public Object doFillObject(String reportid, String organid, String reportdate, ReportContext context, Object body, Map<String, Object> params);

	public String formulaExplain(String organid, String reportdate, ReportContext ctx, Map<String, Object> params, String formula);

	public ReportValue buildReportValue(String organid, String reportdate, String formula, ReportContext ctx, Map<String, Object> params);

	public void changeReportContextValue(String reportid, String organid, String reportdate, ReportContext context, String formula, String saveformula, String oldvalue, String newvalue, ReportChange change, TargetSupport ts);
}
