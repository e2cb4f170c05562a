/*
 * Targetbase subclass that answers the service's metadata lookups with fixed maps. Every table
 * gets the same seven column mappings and one rule id per table. The lookups also return two item
 * names, two target names and one shared data source.
 */
package com.ec.report.core;

import com.ec.report.core.service.DataSourceConfig;
import com.ec.report.core.service.Targetbase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A caller's report metadata: report R kept in tables laid out as Db's T_DATA, one table per rule. */
public class ReportTargets extends Targetbase {
	private final DataSourceConfig dsc;
	private final String[] tables;
	/** the column that stores a field, where it is named otherwise */
	public final Map<String, String> srccols = new HashMap<String, String>();
	/**
	 * Public and mutable, so a test can change the store operate type written into every later
	 * mapping.
	 */
	public String storeOperateType = "2";

	public ReportTargets(int type, Object dataSource, String... tables) {
		this.dsc = new DataSourceConfig(type, dataSource);
		this.tables = tables;
	}

	private Map<String, Object> mapping(String column, boolean metric, String type, String table, int pk, int rule) {
		Map<String, Object> m = new HashMap<String, Object>();
		// A metric column is stored under mappingcolnum and any other under mappingcol; the
		// remaining keys are the same for both.
		m.put(metric ? "mappingcolnum" : "mappingcol", column);
		m.put("mappingname", column);
		m.put("mappingcoltype", type);
		m.put("storetype", "2");
		m.put("storecontent", table);
		m.put("srccol", srccols.containsKey(column) ? srccols.get(column) : column);
		// Key columns carry their position 1 to 4 as a BigDecimal and other columns carry null;
		// ruleid is a BigDecimal as well.
		m.put("primarykeynum", pk > 0 ? new BigDecimal(pk) : null);
		m.put("validateresulttable", "T_VALID");
		m.put("storeoperatetype", storeOperateType);
		m.put("ruleid", new BigDecimal(rule));
		return m;
	}

	private List<Map<String, Object>> mappings(String table, int rule) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] keys = { "REPORT_ID", "ORGAN_ID", "REPORT_DATE", "ITEM_ID" };
		for (int i = 0; i < keys.length; i++) {
			list.add(mapping(keys[i], false, "0", table, i + 1, rule));
		}
		list.add(mapping("AMT", true, "1", table, 0, rule));
		list.add(mapping("NAME", true, "0", table, 0, rule));
		list.add(mapping("VALIDATE_STATE", false, "0", table, 0, rule));
		return list;
	}

	public List<Map<String, Object>> getTargetMapping(String reportid, String reportdate) {
		// The single-date lookup ignores its arguments and maps only the first table, under rule
		// 1.
		return mappings(tables[0], 1);
	}

	public List<Map<String, Object>> getTargetMapping(String reportid, String startDate, String endDate) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Tables are numbered from 1, so for T_DATA and T_DATA2 this returns 14 mappings, seven
		// under rule 1 and seven under rule 2.
		for (int i = 0; i < tables.length; i++) {
			list.addAll(mappings(tables[i], i + 1));
		}
		return list;
	}

	public Map<String, String> getItemMapping(String reportid, String reportdate) {
		// LinkedHashMap keeps I1 ahead of I2.
		Map<String, String> items = new LinkedHashMap<String, String>();
		items.put("I1", "Cash");
		items.put("I2", "Loans");
		return items;
	}

	public Map<String, String> getTargetName(String reportid, String reportdate) {
		Map<String, String> names = new HashMap<String, String>();
		names.put("AMT", "Amount");
		names.put("NAME", "Name");
		return names;
	}

	public Map<String, String> getTargetName(String reportid, String startDate, String endDate) {
		// The range form reuses the single-date names and passes startDate as the date.
		return getTargetName(reportid, startDate);
	}

	public DataSourceConfig getDataSource(String reportid, String reportdate) {
		return dsc;
	}

	public String getReportName(String reportid, String reportdate) {
		return "Report " + reportid;
	}

	public String getTableRuleStr(String ruleId) {
		return null;
	}

	public String getDataRuleResult(String column, String ruleBeanName) {
		return null;
	}
}
