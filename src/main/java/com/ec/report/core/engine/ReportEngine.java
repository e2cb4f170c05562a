package com.ec.report.core.engine;

import java.util.Map;

public interface ReportEngine {
	public Object getReportBody(Object reportObject, ReportContext context, Map<String, Object> params);

	public ReportContext doFillContext(String organid, String reportid, String reportdate, ReportContext context, Object body, Map<String, Object> params, ReportChange change, TargetSupport ts);

	public Object doFillObject(String reportid, String organid, String reportdate, ReportContext context, Object body, Map<String, Object> params);

	public String formulaExplain(String reportcode, String formula, ReportContext ctx, Map<String, Object> params, String userId);

	public ReportValue buildReportValue(String creator, String value, String type, ReportContext ctx, Map<String, Object> params);

	public void changeReportContextValue(String reportid, String organid, String reportdate, ReportContext context, String formula, String value, String type, String userId, ReportChange change, TargetSupport ts);
}
