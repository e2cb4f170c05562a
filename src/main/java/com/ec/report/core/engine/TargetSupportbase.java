/*
 * Builds a TargetSupport step by step through addTarget and addItem. Each target is indexed three
 * ways: by field, by column name, and by table then column. Targets with a positive key number
 * also go into a primary-key list, which primaryKeysSort puts in key order. The rule methods both
 * return null here.
 */
package com.ec.report.core.engine;

import com.ec.report.core.service.DataSourceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TargetSupportbase implements TargetSupport {
	String validateResultTable;

	public String getValidateResultTable() {
		return validateResultTable;
	}

	public void setValidateResultTable(String validateTable) {
		this.validateResultTable = validateTable;
	}

	/**
	 * LinkedHashMap keeps insertion order, so iterating fields or columns follows the order of the
	 * addTarget calls.
	 */
	Map<String, RepportTarget> filedMap = new LinkedHashMap<String, RepportTarget>();

	Map<String, RepportTarget> columnMap = new LinkedHashMap<String, RepportTarget>();

	Map<String, Map<String, RepportTarget>> tableNameMap = new LinkedHashMap<String, Map<String, RepportTarget>>();

	Map<String, String> itemMap = new LinkedHashMap<String, String>();

	String tableName;

	String reportName;

	String reportid;

	String storeType;

	int storeOperateType;

	private DataSourceConfig dsc;

	List<RepportTarget> keys = new ArrayList<RepportTarget>();

	public static final String TARGET_PUBLIC_FORMULA_COLUMN_ITEM_ID = "{ITEM_ID}";

	/**
	 * A repeated field or column name replaces the earlier entry in its map, yet keys still
	 * appends the new target. tableName ends up as the table of the most recent call.
	 */
	public void addTarget(String field, String fieldname, byte type, String tablename, String columnname, byte usetype, int pkey) {
		RepportTarget tr = new RepportTarget(field, fieldname, type, tablename, columnname, usetype, pkey);
		this.columnMap.put(columnname, tr);
		this.filedMap.put(field, tr);
		Map<String, RepportTarget> tmap = null;
		if (tableNameMap.containsKey(tablename)) {
			tmap = tableNameMap.get(tablename);
		} else {
			// Per-table maps are plain HashMaps, so column order within one table is not kept.
			tmap = new HashMap<String, RepportTarget>();
		}
		// A key number of zero or less leaves the target out of the primary-key list.
		if (pkey > 0) {
			keys.add(tr);
		}
		tmap.put(tr.getTargetColumnName(), tr);
		tableNameMap.put(tablename, tmap);
		this.tableName = tablename;
	}

	public void addItem(String itemcode, String itemname) {
		itemMap.put(itemcode, itemname);
	}

	public Map<String, RepportTarget> getFiledMap() {
		return filedMap;
	}

	public Map<String, RepportTarget> getColumnMap() {
		return columnMap;
	}

	public String getItemName(String itemcode) {
		return getItemMap().get(itemcode);
	}

	public Map<String, String> getItemMap() {
		return itemMap;
	}

	/**
	 * Returns null for an unknown field name instead of throwing.
	 */
	public String getTableColumnName(String name) {
		if (getFiledMap().containsKey(name))
			return getFiledMap().get(name).getTargetColumnName();
		else {
			return null;
		}
	}

	@Override
	public byte getFiledColumnType(String name) {
		// Unlike getTableColumnName, this does not check the field name first.
		return getFiledMap().get(name).getType();
	}

	@Override
	public Map<String, Map<String, RepportTarget>> getTableNnameMap() {
		return tableNameMap;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public String getReportName() {
		return this.reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setDataSourceConfig(DataSourceConfig dsc) {
		this.dsc = dsc;
	}

	public DataSourceConfig getDataSourceConfig() {
		return dsc;
	}

	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}

	@Override
	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public List<RepportTarget> getPrimaryKeys() {
		return keys;
	}

	public void setStoreOperateType(int type) {
		this.storeOperateType = type;
	}

	public int getStoreOperateType() {
		return storeOperateType;
	}

	/**
	 * Sorts ascending by key number, so targets added with numbers 2 then 1 end up ordered 1, 2.
	 * Call it after all addTarget calls, because later additions go to the end of the list.
	 */
	public void primaryKeysSort() {
		Collections.sort(keys, new Comparator<RepportTarget>() {
			public int compare(RepportTarget o1, RepportTarget o2) {
				return o1.keynumber - o2.keynumber;
			}
		});
	}

	@Override
	public String getTableRule() {
		return null;
	}

	@Override
	public String getRuleResult(String column, String ruleBeanName) {
		return null;
	}
}
