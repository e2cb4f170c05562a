/*
 * Print settings: a type, header and print ranges as integer lists, and a point list that can
 * grow.
 */
package com.ec.report.core.engine.jsonreport;

import java.util.List;

public interface Printable {

	public int getPrintType();

	public List<Integer> getHeaderRange();

	public List<Integer> getPrintArea();

	public List<Integer> getPoint();

	public void addPoint(Integer point);
}
