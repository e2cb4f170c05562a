/*
 * One bound condition: filedValue1 carries the second value used by the range operators, and any
 * member absent from the JSON stays null.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.QueryConditionable;

/**
 * 查询条件：字段、操作符（见 QueryConverter）与一个或两个值
 */
public class QueryCondition implements QueryConditionable {
	private String filedname;
	private String operator;
	private String filedValue;
	private String filedValue1;

	public String getFiledname() {
		return filedname;
	}

	public String getOperator() {
		return operator;
	}

	public String getFiledValue() {
		return filedValue;
	}

	public String getFiledValue1() {
		return filedValue1;
	}
}
