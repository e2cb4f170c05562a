/*
 * Resolves names used in report formulas to string ReportValues, using a props map that the caller
 * owns and that this handler also writes into. Construction registers the handler on the
 * ReportContext and seeds built-in objects. The four-argument form also stores ORGAN and
 * REPORTDATE, which getValue needs for any name with two or more dots. Function checks and calls
 * go to FunctionEngine with this handler as context.
 */
package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;
import com.ec.core.util.param.FlagAnalyze;
import com.ec.core.util.param.FlagParms;
import com.ec.report.core.engine.fun.FunctionEngine;
import com.ec.report.core.engine.fun.ReportDateBuilder;

import java.util.Map;

/**
 * 对公式数据进行处理
 */
public class FormulaExecHandler implements FormulaItemHandler {
	ReportContext rc;
	Map<String, Object> props;
	FlagAnalyze fl = new FlagAnalyze('{', '}');

	public FormulaExecHandler(ReportContext rc, Map<String, Object> props) {
		this.rc = rc;
		this.props = props;
		rc.setFormulaItemHandler(this);
		put("_ReportDateBuilder", new ReportDateBuilder()); // 公式内置对象
		put("_Report_ProcessCache", new ReportProcessCache()); // 计算周期使用的缓存对象
	}

	public FormulaExecHandler(String organid, String reportdate, ReportContext rc, Map<String, Object> props) {
		this(rc, props);
		put("ORGAN", new ReportValue(ReportValue.REPORT_VALUE_STRING, organid));
		put("REPORTDATE", new ReportValue(ReportValue.REPORT_VALUE_STRING, reportdate));
	}

	public ReportValue getValue(String f) {
		// A name like "R01.A.B" has two dots, so "R01" is taken as the report id and looked up for
		// the current ORGAN and REPORTDATE; "R01.A" has one dot and falls through to props.
		if (countStr(f, ".") >= 2) {
			String rid = f.substring(0, f.indexOf("."));
			return rc.lookup(rid, get("ORGAN").toString(),
					get("REPORTDATE").toString(), f);
		}
		if (containsKey(f)) {
			Object o = get(f);
			String format;
			if (o instanceof ReportValue
					&& StringUtil.isNotBlank((format = ((ReportValue) o)
							.getFormat()))) {
				// A stored ReportValue with a non-blank format is rendered from that format, not
				// from its own text.
				return new ReportValue(ReportValue.REPORT_VALUE_STRING, format(format));
			} else
				return new ReportValue(ReportValue.REPORT_VALUE_STRING, o.toString());
		}
		// Unknown names come back unchanged, so a literal in a formula evaluates to itself.
		return new ReportValue(ReportValue.REPORT_VALUE_STRING, f);
	}

	private String format(String ss) {
		// Each '{'...'}' placeholder name is replaced with the toString of its props entry.
		return (String) fl.parseFlagString(ss, "$", new FlagParms() {
			public Object getParams(String type, String name) {
				return get(name).toString();
			}
		});
	}

	public boolean checkFunction(String s) {
		return FunctionEngine.checkFunction(s);
	}

	public ReportValue execFunction(String name, String s) {
		return FunctionEngine.execFunction(name, s, this);
	}

	public ReportContext getReportContext() {
		return rc;
	}

	public void put(String key, Object value) {
		props.put(key, value);
	}

	public Object get(String key) {
		return props.get(key);
	}

	public boolean containsKey(String key) {
		return props.containsKey(key);
	}

	public Map getProps() {
		return props;
	}

	static int countStr(String string, String target) {
		int number = 0, len = target.length();
		// Counts non-overlapping hits: after a match the search resumes at index plus target
		// length, so "a.b.c" with "." gives 2.
		for (int i = 0, index = 0; i < string.length()
				&& (index = string.indexOf(target, i)) > -1; number++, i = len
				+ index)
			;

		return number;
	}

	public String toString() {
		return "Formula ExecHandler.";
	}

	String reportdateTemp;

	// change to new REPORTDATE
	public void changeNewReportDate(String newdate) {
		// Only one saved date is kept, so a second call before originalReportDate overwrites the
		// value it would restore.
		reportdateTemp = get("REPORTDATE").toString();
		put("REPORTDATE", new ReportValue(ReportValue.REPORT_VALUE_STRING, newdate));
	}

	/**
	 * change to the original reportdate
	 */
	public void originalReportDate() {
		put("REPORTDATE", new ReportValue(ReportValue.REPORT_VALUE_STRING, reportdateTemp));
	}
}
