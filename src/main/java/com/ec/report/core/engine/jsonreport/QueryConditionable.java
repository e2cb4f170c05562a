/*
 * One query condition: a field name, an operator and up to two values.
 */
package com.ec.report.core.engine.jsonreport;

public interface QueryConditionable {

	public String getFiledname();

	public String getOperator();

	public String getFiledValue();

	public String getFiledValue1();
}
