/*
 * Mutable cell bean. Every field starts as an empty string, so getters return null only after a
 * setter stores it.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;

/**
 * 单元格：显示值、单位、区域类型（-1 固定单元格）、生成公式与存储公式
 */
public class Cell implements CellDataMetaable {
	private Object data = "";
	private String unit = "";
	/**
	 * Area type and generate format have no setters in this class.
	 */
	private String dataAreaType = "";
	private String generateFormat = "";
	private String persistFormat = "";

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDataAreaType() {
		return dataAreaType;
	}

	public String getGenerateFormat() {
		return generateFormat;
	}

	public String getPersistFormat() {
		return persistFormat;
	}

	public void setPersistFormat(String persistFormat) {
		this.persistFormat = persistFormat;
	}

	/**
	 * Shallow copy: the data object is shared by reference, so changes to a mutable data value
	 * show in both cells.
	 */
	public CellDataMetaable cloneCell() {
		Cell cell = new Cell();
		cell.data = data;
		cell.unit = unit;
		cell.dataAreaType = dataAreaType;
		cell.generateFormat = generateFormat;
		cell.persistFormat = persistFormat;
		return cell;
	}

	@Override
	public String toString() {
		// Prints only the display data, which is what DataMeta.toString shows for each cell; null
		// prints as null.
		return String.valueOf(data);
	}
}
