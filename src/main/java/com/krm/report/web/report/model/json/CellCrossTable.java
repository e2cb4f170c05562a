/*
 * Bean for a cross-table cell definition: its row and column, aggregate, extend direction, order
 * and drill codes, and its left and top parent positions. The class has no setters; wrapper and
 * array fields default to null, and row and col to 0.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.CellCrossTableable;

/**
 * 交叉表单元格定义
 */
public class CellCrossTable implements CellCrossTableable {
	private Integer aggregate;
	private int row;
	private int col;
	/**
	 * Parent arrays are returned without copying, so a caller's changes alter this cell.
	 */
	private int[] leftParent;
	private int[] topParent;
	private Integer extendDirection;
	private Integer order;
	private Integer drill;

	public Integer getAggregate() {
		return aggregate;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int[] getLeftParent() {
		return leftParent;
	}

	public int[] getTopParent() {
		return topParent;
	}

	public Integer getExtendDirection() {
		return extendDirection;
	}

	public Integer getOrder() {
		return order;
	}

	public Integer getDrill() {
		return drill;
	}
}
