/*
 * Callback a formula evaluator uses to resolve tokens, run named functions, read and write
 * per-evaluation properties, and change the report date.
 */
package com.ec.report.core.engine;

import java.util.Map;

/**
 * 公式取值处理接口
 */
public interface FormulaItemHandler {

	ReportValue getValue(String token);

	boolean checkFunction(String name);

	ReportValue execFunction(String name, String args);

	ReportContext getReportContext();

	void put(String key, Object value);

	Object get(String key);

	boolean containsKey(String key);

	Map getProps();

	void changeNewReportDate(String newdate);

	void originalReportDate();
}
