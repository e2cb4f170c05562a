/*
 * Keeps cursor and counter state for grouped painting. next() walks a DataResultSet one row ahead,
 * holding current, nextrs and a group key for each, and sets isNewGroup when the two keys differ.
 * The same object holds the print row and the page and sequence counters that group processes
 * advance. getValue serves values from current, or from nextrs while resultChooser is set.
 * isNewPage, selectRule and addPrintPoint give fixed answers or do nothing here; the subclass in
 * GroupProcessBuilderRow.repaint overrides them.
 */
package com.ec.report.core.engine.area;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.dataset.DataResultSet;

/**
 * 分组规则
 * 
 */
public class GroupRule {
	int reportRownum; // 报表行号
	int pageRownum; // 页内行号
	int rowPoint; // 打印行
	int pagenum = 0;
	int begin;

	public boolean isReview() {
		return false;
	}

	boolean paginationHand = true;
	int detailBegin;
	int viewReportRowNum = 0;
	int viewPageRowNum = 1;
	int viewTrailerGroupNum = 1;

	public int startstate = 0;

	private DataResultSet drs;
	DataResultSet current = null;
	DataResultSet nextrs;
	boolean resultChooser = false;
	private StringBuffer currentGroupValue = new StringBuffer();
	private StringBuffer nextGroupValue = new StringBuffer();;
	private String[][] groupss;
	boolean isNewGroup;
	int pageSize;

	int rows = 0;
	byte rule = 1;
	int detailRowNum;

	/**
	 * The first call (startstate 0) reads the first row into current and the second, if any, into
	 * nextrs. Later calls shift nextrs into current and read one more. With rows A, B, C, the
	 * calls return true with current A, B, C (nextrs B, C, null), then false with current null.
	 */
	public boolean next(FormulaItemHandler fih) {
		boolean b;
		if (startstate == 0) {
			b = drs.next();
			if (b) {
				current = drs.copy();
				getGroupValues(currentGroupValue, fih);
				if (drs.next()) {
					nextrs = drs.copy();
					resultChooser = true;
					getGroupValues(nextGroupValue, fih);
					resultChooser = false;
				} else {
					nextrs = null;
					drs = null;
				}
				startstate = 1;
				checkGroup();
				return b;
			}
			return b;
		}
		current = nextrs;
		if (drs != null && drs.next()) {
			nextrs = drs.copy();
			currentGroupValue.delete(0, currentGroupValue.length());
			currentGroupValue.append(nextGroupValue);
			// resultChooser is up only while reading the next key, so getValue answers from
			// nextrs.
			resultChooser = true;
			getGroupValues(nextGroupValue, fih);
			resultChooser = false;
		} else {
			currentGroupValue.delete(0, currentGroupValue.length());
			currentGroupValue.append(nextGroupValue);
			nextGroupValue.delete(0, nextGroupValue.length());
			nextrs = null;
			drs = null;
		}
		checkGroup();
		if (current != null) {
			return true;
		} else {
			return false;
		}
	}

	private void checkGroup() {
		isNewGroup = !StringUtil.equals(currentGroupValue.toString(), nextGroupValue.toString());
	}

	/**
	 * The key concatenates each group's first column value; for example, values N and 7 give "N7".
	 * With no group columns, both keys are always equal.
	 */
	private void getGroupValues(StringBuffer sb, FormulaItemHandler fih) {
		sb.delete(0, sb.length());
		for (int i = 0; groupss != null && i < groupss.length; i++)
			sb.append(fih.getValue(groupss[i][0]));
	}

	public GroupRule(String[][] groupss) {
		this.groupss = groupss;
	};

	// 策略
	static final byte first = 1; // 第一行数据
	static final byte middle = 2; // 正常打印
	static final byte summary = 3; // 一页数据结束
	static final byte END = 5;

	int end; // 分页结束行

	public byte doCheck() {
		return current != null ? GroupRule.middle : GroupRule.summary;
	}

	public boolean isNewPage() {
		return false;
	}

	public byte selectRule() {
		return first;
	}

	public void addPrintPoint(int point) {
	}

	/** 一页结束：页内计数重新开始，记下分页打印点 */
	void endPage(int point) {
		pageRownum = 0;
		pagenum++;
		viewPageRowNum = 1;
		addPrintPoint(point);
	}

	/**
	 * When the chosen row is null, such as with resultChooser set on the last row, an empty string
	 * value is returned.
	 */
	public ReportValue getValue(String key, byte type) {
		DataResultSet ds = resultChooser ? nextrs : current;
		return ds != null ? ds.getValue(key, type) : new ReportValue(ReportValue.REPORT_VALUE_STRING, "");
	}

	public void setDataResultSet(DataResultSet drs) {
		this.drs = drs;
	}

}
