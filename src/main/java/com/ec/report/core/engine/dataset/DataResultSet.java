/*
 * Row source read with next; getValue returns a column as a typed report value.
 */
package com.ec.report.core.engine.dataset;

import com.ec.report.core.engine.ReportValue;

/**
 * 报表数据集
 */
public interface DataResultSet {

	boolean next();

	/** 当前行的快照 */
	DataResultSet copy();

	ReportValue getValue(String column, byte type);

	String getString(String column);
}
