/*
 * Describes where a report's data lives and how its fields map onto it. This covers field and
 * column lookups to RepportTarget, item names, the main table name, the data source, the
 * primary-key columns, the store settings and table rules. ReportData.updateState uses the field
 * map and table name to turn a formula into a table and column to update.
 */
package com.ec.report.core.engine;

import com.ec.report.core.service.DataSourceConfig;

import java.util.List;
import java.util.Map;

public interface TargetSupport {

	/**
	 * Standard column names that a report storage table carries alongside its field columns.
	 */
	public static final String TARGET_COLUMN_REPORT_ID = "REPORT_ID";

	public static final String TARGET_COLUMN_ORGAN_ID = "ORGAN_ID";

	public static final String TARGET_COLUMN_REPORT_DATE = "REPORT_DATE";

	public static final String TARGET_COLUMN_ITEM_ID = "ITEM_ID";

	public static final String TARGET_COLUMN_CURRENCY = "CURRENCY";

	public static final String TARGET_COLUMN_CREATE_DATE = "CREATE_DATE";

	public static final String TARGET_COLUMN_EDIT_DATE = "EDIT_DATE";

	public static final String TARGET_COLUMN_OPERATOR = "OPERATOR";

	public static final String TARGET_COLUMN_STATE = "STATE";

	public static final String TARGET_COLUMN_DATASTATE = "DATA_STATE";

	public static final String TARGET_COLUMN_VALIDATE_STATE = "VALIDATE_STATE";

	public String getValidateResultTable();

	public Map<String, RepportTarget> getFiledMap();

	public Map<String, RepportTarget> getColumnMap();

	public String getItemName(String itemcode);

	public String getTableColumnName(String filed);

	public byte getFiledColumnType(String filed);

	public Map<String, Map<String, RepportTarget>> getTableNnameMap();

	public String getTableName();

	public String getReportName();

	public DataSourceConfig getDataSourceConfig();

	public String getReportid();

	public String getStoreType();

	public List<RepportTarget> getPrimaryKeys();

	public int getStoreOperateType();

	public String getTableRule();

	public String getRuleResult(String column, String ruleBeanName);
}
