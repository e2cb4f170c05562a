/*
 * Report template bound from JSON and handed to the report service. The service reads from it the
 * table grid, the grouped areas, the cross-table cells, the print settings and one Query per
 * report id.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.json.Entryable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.Printable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表模板：表格、分组区域、交叉单元格、打印参数与按报表登记的查询
 */
public class ReportFormateEntity implements ReportFormateEntityable {
	private DataMeta dataMeta = new DataMeta();
	private List<DataGroupArea> dataArea = new ArrayList<DataGroupArea>();
	private List<CellCrossTable> crossTable = new ArrayList<CellCrossTable>();
	/**
	 * Keyed by report id, such as R in the tests; LinkedHashMap keeps the JSON order.
	 */
	private LinkedHashMap<String, Query> queryables = new LinkedHashMap<String, Query>();
	/**
	 * Left uninitialised, so a template without print settings returns null from getPrint.
	 */
	private Print print;

	/**
	 * The entity serves as its own entry, and getType marks that entry as a table.
	 */
	public Object getEntry() {
		return this;
	}

	public byte getType() {
		return Entryable.ENTRY_TYPE_TABLE;
	}

	public DataMetaable getDataMeta() {
		return dataMeta;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<DataAreaable> getDataArea() {
		return (List) dataArea;
	}

	public List<CellCrossTable> getCrossTable() {
		return crossTable;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Queryable> getQueryables() {
		return (Map) queryables;
	}

	public Printable getPrint() {
		return print;
	}
}
