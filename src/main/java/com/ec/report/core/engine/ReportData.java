/*
 * Holds the loaded values of one report for one organ and date. Values are grouped under
 * "reportid.itemid" keys, each mapping a field name to a ReportValue. Edits to values are recorded
 * in updateMap by updateState, grouped by target table, row key and column. Looking up a column
 * name in updateState needs the target support set through bind(TargetSupport) first.
 */
package com.ec.report.core.engine;

import java.util.HashMap;
import java.util.Map;

public class ReportData {
	private Map<String, Map<String, ReportValue>> reportdata = new HashMap<String, Map<String, ReportValue>>();

	private TargetSupport ts;

	/**
	 * Table name, then row key (the second dot-separated part of the formula), then column name,
	 * then new value.
	 */
	private Map<String, Map<String, Map<String, ReportValue>>> updateMap = new HashMap<String, Map<String, Map<String, ReportValue>>>();

	public Map<String, Map<String, Map<String, ReportValue>>> getUpdate() {
		return updateMap;
	}

	public void bind(TargetSupport ts) {
		this.ts = ts;
	}

	public TargetSupport getTargetSupport() {
		return ts;
	}

	/**
	 * The first map bound for a key is stored as given, not copied, so later binds for the same
	 * key putAll into the caller's map.
	 */
	public void bind(String reportid, String itemid, Map<String, ReportValue> value) {
		String key = getKey(reportid, itemid);
		if (reportdata.containsKey(key)) {
			Map<String, ReportValue> m = reportdata.get(key);
			m.putAll(value);
		} else {
			reportdata.put(key, value);
		}
	}

	private String getKey(String reportid, String itemid) {
		return reportid + "." + itemid;
	}

	/**
	 * Splits at the second dot: "R1.I1.VAL" gives key "R1.I1" and field "VAL". The name must
	 * contain at least two dots, otherwise indexOf yields -1 and substring throws.
	 */
	public ReportValue loopup(String name) {
		int index = name.indexOf(".");
		index = name.indexOf(".", index + 1);
		String key = name.substring(0, index);
		String value = name.substring(index + 1, name.length());
		if (reportdata.containsKey(key) && reportdata.get(key).containsKey(value)) {
			return reportdata.get(key).get(value);
		}
		return ReportValue.nullValue();
	}

	public Map<String, ReportValue> getReportItemValueMap(String name) {
		return reportdata.get(name);
	}

	/**
	 * Unlike the one-argument form, a missing key or field gets no nullValue fallback.
	 */
	public ReportValue loopup(String reportid, String itemid, String field) {
		return reportdata.get(getKey(reportid, itemid)).get(field);
	}

	/**
	 * Example: "a.K.F" gives row key "K" and field "F". With four or more parts, the fourth part
	 * is the field, so "a.K.x.F" also gives field "F". The field is mapped to its target column
	 * through the target support's field map. A later update to the same table, row and column
	 * overwrites the earlier one.
	 */
	public void updateState(String formula, ReportValue rv) {
		String[] fs = formula.split("\\.");
		String f = fs.length > 3 ? fs[3] : fs[2];
		RepportTarget rt = ts.getFiledMap().get(f);
		String tablename = ts.getTableName();
		String columnname = rt.getTargetColumnName();
		String key = fs[1];
		if (updateMap.containsKey(tablename)) {
			Map<String, Map<String, ReportValue>> mtable = updateMap.get(tablename);
			if (mtable.containsKey(key)) {
				mtable.get(key).put(columnname, rv);
			} else {
				Map<String, ReportValue> m = new HashMap<String, ReportValue>();
				m.put(columnname, rv);
				mtable.put(key, m);
			}
		} else {
			Map<String, ReportValue> m = new HashMap<String, ReportValue>();
			m.put(columnname, rv);
			Map<String, Map<String, ReportValue>> t = new HashMap<String, Map<String, ReportValue>>();
			t.put(key, m);
			updateMap.put(tablename, t);
		}
	}
}
