/*
 * Entryable for table reports that adds data meta, data areas, print settings and cross-table
 * cells, and redeclares getQueryables with the Queryable map type.
 */
package com.ec.report.core.engine.jsonreport;

import com.ec.report.core.engine.json.Entryable;
import com.krm.report.web.report.model.json.CellCrossTable;

import java.util.List;
import java.util.Map;

public interface ReportFormateEntityable extends Entryable {

	public DataMetaable getDataMeta();

	public List<DataAreaable> getDataArea();

	@Override
	public Map<String, Queryable> getQueryables();
	
	/**
	 * 表格打印参数
	 * */
	public Printable getPrint();

	/**
	 * 交叉表单元格
	 * */
	public List<CellCrossTable> getCrossTable();

}
