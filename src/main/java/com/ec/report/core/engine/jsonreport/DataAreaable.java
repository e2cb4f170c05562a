/*
 * A report data area, identified by an integer area type.
 */
package com.ec.report.core.engine.jsonreport;

public interface DataAreaable {

	public int getAreaType();
}
