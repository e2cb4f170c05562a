/*
 * Read-only chart sort entry: a field name and an integer order code.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonbi.SortFieldable;

public class SortField implements SortFieldable {
	private String field;
	private int order;

	public String getField() {
		return field;
	}

	public int getOrder() {
		return order;
	}
}
