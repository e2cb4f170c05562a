/*
 * Grid of cells addressed by row and column. In DataMeta these are zero-based, and cloneCells
 * treats its corners as inclusive.
 */
package com.ec.report.core.engine.jsonreport;

import java.util.List;

/**
 * 表格元数据
 */
public interface DataMetaable {

	public int size();

	public List<CellDataMetaable> getRow(int r);

	public CellDataMetaable getRowColumn(int r, int c);

	public void set(int r, int c, CellDataMetaable cell);

	public void removeOtherColumn(int r, int c);

	public List<List<CellDataMetaable>> cloneCells(int r1, int c1, int r2, int c2);
}
