/*
 * Grid of Cell rows backing the table metadata. Reads go straight to the lists and throw
 * IndexOutOfBoundsException outside them. set grows rows and columns with empty cells as needed,
 * so rows can be ragged: each row is only as long as its highest written column.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格：单元格的行列表，写入区域外时自动扩展
 */
public class DataMeta implements DataMetaable {
	private List<List<Cell>> rows = new ArrayList<List<Cell>>();

	public int size() {
		return rows.size();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<CellDataMetaable> getRow(int r) {
		return (List) rows.get(r);
	}

	public CellDataMetaable getRowColumn(int r, int c) {
		return rows.get(r).get(c);
	}

	public void set(int r, int c, CellDataMetaable cell) {
		// Example: set(2, 1, x) on an empty grid adds rows 0 to 2, then cells 0 and 1 on row 2,
		// before replacing cell 1.
		while (rows.size() <= r) {
			rows.add(new ArrayList<Cell>());
		}
		List<Cell> row = rows.get(r);
		while (row.size() <= c) {
			row.add(new Cell());
		}
		// Only Cell instances can be stored; any other CellDataMetaable throws ClassCastException.
		row.set(c, (Cell) cell);
	}

	/**
	 * Blanks the single cell at (r, c) by storing a new empty Cell, growing the grid if needed.
	 */
	public void removeOtherColumn(int r, int c) {
		set(r, c, new Cell());
	}

	public List<List<CellDataMetaable>> cloneCells(int r1, int c1, int r2, int c2) {
		List<List<CellDataMetaable>> cells = new ArrayList<List<CellDataMetaable>>();
		// Corners are inclusive, so (0,0,1,2) copies 2 rows of 3 cells. Each cell is cloned, so
		// replacing cells in the copy leaves the grid unchanged.
		for (int r = r1; r <= r2; r++) {
			List<CellDataMetaable> row = new ArrayList<CellDataMetaable>();
			for (int c = c1; c <= c2; c++) {
				row.add(getRowColumn(r, c).cloneCell());
			}
			cells.add(row);
		}
		return cells;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (List<Cell> row : rows) {
			sb.append(row).append("\n");
		}
		return sb.toString();
	}
}
