package com.ec.report.core.engine;

/**
 * Callback for a field's value change; JSONReportEngine calls it before storing the new value.
 */
public interface ReportChange {
	/**
	 * 通知接口
	 * 
	 * @param field
	 *            正在变化的字段
	 * @param oldvalue
	 *            变化前的值
	 * @param newvalue
	 *            变化后的值
	 */
	void change(String field, String oldvalue, String newvalue);
}
