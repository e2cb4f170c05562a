/*
 * A validation rule giving a type, a formula and report-specific SQL.
 */
package com.ec.report.core.engine.validate;

public interface Ruleable {
	int getType();
	String getFormula();
	String getSQL(int reportId);

}
