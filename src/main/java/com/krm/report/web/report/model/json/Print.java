/*
 * Table print settings: printType and both ranges have getters only, while point starts as an
 * empty list and grows through addPoint.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.Printable;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格打印参数，分页点由分组引擎登记
 */
public class Print implements Printable {
	private int printType;
	private List<Integer> headerRange;
	private List<Integer> printArea;
	private List<Integer> point = new ArrayList<Integer>();

	public int getPrintType() {
		return printType;
	}

	public List<Integer> getHeaderRange() {
		return headerRange;
	}

	public List<Integer> getPrintArea() {
		return printArea;
	}

	public List<Integer> getPoint() {
		return point;
	}

	/**
	 * Appends in call order and keeps duplicates.
	 */
	public void addPoint(Integer p) {
		point.add(p);
	}
}
