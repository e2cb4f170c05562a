/*
 * Holds one cross-table template cell, made up of its row and column, the cell metadata, and its
 * formula. It also carries three settings: aggregate, sort order and extend direction. The formula
 * is read from the cell once in the constructor, so a later setGenerateFormat changes only the
 * node and not the cell. The order field stays 0 unless set, and CrossBuilder always sets it,
 * using -1 when no order is given.
 */
package com.ec.report.core.engine.cross;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;

public class CrossNode {
	private int row;
	private int col;
	private String generateFormat;
	private int order;
	private CellDataMetaable cell;
	private Integer extendDirection;
	// 0 不聚合，大于0 为 AggregateMap 中对应的聚合方式
	private int aggregate;

	public Integer getExtendDirection() {
		return extendDirection;
	}

	public CellDataMetaable getCell() {
		return cell;
	}

	public int getAggregate() {
		return aggregate;
	}

	public void setExtendDirection(Integer extendDirection) {
		this.extendDirection = extendDirection;
	}

	public void setAggregate(int aggregate) {
		this.aggregate = aggregate;
	}

	public CrossNode(int row, int col, CellDataMetaable cell) {
		this.row = row;
		this.col = col;
		this.generateFormat = cell.getGenerateFormat();
		this.cell = cell;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public String getGenerateFormat() {
		return generateFormat;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void setGenerateFormat(String generateFormat) {
		this.generateFormat = generateFormat;
	}

	@Override
	public String toString() {
		return generateFormat;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
