/*
 * One field to sort chart data by, with an order code.
 */
package com.ec.report.core.engine.jsonbi;

public interface SortFieldable {

	public String getField();

	/** 1 asc, 2 desc */
	public int getOrder();
}
