/*
 * Formula handler that rewrites data references into readable names instead of fetching their
 * values.
 */
package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;

import java.util.Map;

/**
 * 公式解释：数据引用换成报表名、项目名、字段名，其它内容保持原样
 */
public class FormulaExplainHandler extends FormulaExecHandler {

	public FormulaExplainHandler(String organid, String reportdate, ReportContext rc, Map<String, Object> props) {
		super(organid, reportdate, rc, props);
	}

	@Override
	public ReportValue getValue(String s) {
		// Tokens with fewer than two dots, as counted by countStr, are returned unchanged as
		// string values.
		if (countStr(s, ".") < 2) {
			return new ReportValue(ReportValue.REPORT_VALUE_STRING, s);
		}
		String[] fs = EngineUtil.decomposeFormula(s);
		// The report id from the first part, plus ORGAN and REPORTDATE from the handler's props,
		// select the metadata used for the name lookups.
		TargetSupport ts = rc.getTargetable().getTargetSupport(fs[0], get("ORGAN").toString(), get("REPORTDATE").toString());
		fs[0] = ts.getReportName();
		fs[1] = ts.getItemName(fs[1]);
		// Only the last part is mapped through the field map. An unknown field keeps its original
		// text.
		RepportTarget rt = ts.getFiledMap().get(fs[fs.length - 1]);
		if (rt != null) {
			fs[fs.length - 1] = rt.getFiledname();
		}
		return new ReportValue(ReportValue.REPORT_VALUE_STRING, StringUtil.join(fs, "."));
	}
}
