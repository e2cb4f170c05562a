/*
 * Cell contract: display data, unit, area type, generate and persist formulas, and a copy used by
 * cloneCells.
 */
package com.ec.report.core.engine.jsonreport;

/**
 * 单元格元数据
 */
public interface CellDataMetaable {

	public Object getData();

	public void setData(Object data);

	public String getUnit();

	public void setUnit(String unit);

	/** -1 固定单元格 */
	public String getDataAreaType();

	public String getGenerateFormat();

	public String getPersistFormat();

	public void setPersistFormat(String persistFormat);

	public CellDataMetaable cloneCell();
}
