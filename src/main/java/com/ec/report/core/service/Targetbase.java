/*
 * Builds and caches TargetSupport objects that describe a report's fields, items, data source and
 * name, filling them from abstract lookups that subclasses implement. A single report, organ and
 * date gives one lazily loaded TargetSupport: each part is fetched on first access and marked as
 * loaded. A report and date range from a query gives one TargetSupport per rule id. Its targets
 * are built at once, and its data source and report name are fetched lazily using the first row's
 * begin date. Both kinds are cached by their key strings, so repeated calls return the same
 * objects.
 */
package com.ec.report.core.service;

import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.engine.jsonreport.QueryConditionable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.krm.report.web.report.model.json.QueryConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Targetbase implements Targetable {

	/**
	 * Keyed by the list (reportid, organid, reportdate); Arrays.asList compares element by
	 * element, so equal strings, nulls included, hit the same entry.
	 */
	private Map<List<String>, TargetSupport> targetSupportMap = Collections
			.synchronizedMap(new HashMap<List<String>, TargetSupport>());

	/**
	 * Keyed by (reportid, startDate, endDate) as derived in the query overload.
	 */
	private Map<List<String>, TargetSupport[]> targetSupportsMap = Collections
			.synchronizedMap(new HashMap<List<String>, TargetSupport[]>());

	public TargetSupport getTargetSupport(String reportid, String organid,
			String reportdate) {
		List<String> code = Arrays.asList(reportid, organid, reportdate);
		if (targetSupportMap.containsKey(code)) {
			return targetSupportMap.get(code);
		} else {
			TargetSupport ts = makeTargetSupportable(reportid, organid,
					reportdate);
			targetSupportMap.put(code, ts);
			return ts;
		}
	}

	/**
	 * Reads the report date condition from the query. A missing operator or an operator key of at
	 * most 10 gives only startDate, so key 3 gives (id, value, null). A larger key gives a range,
	 * so key 12 gives (id, value, value1). A null query or condition gives (id, null, null). The
	 * operator key must be a numeric string, or Integer.valueOf throws.
	 */
	public TargetSupport[] getTargetSupport(String reportid, Queryable query) {
		QueryConditionable qc = null;
		String startDate = null;
		String endDate = null;
		if (query != null) {
			qc = query.getConditionMap().get(query.getReportDateFiled());
		}
		if (qc != null
				&& (qc.getOperator() == null || Integer.valueOf(QueryConverter
						.getOperateKey(qc.getOperator())) <= 10)) {
			startDate = qc.getFiledValue();
		} else {
			startDate = qc == null ? null : qc.getFiledValue();
			endDate = qc == null ? null : qc.getFiledValue1();
		}
		List<String> code = Arrays.asList(reportid, startDate, endDate);
		if (targetSupportsMap.containsKey(code)) {
			return targetSupportsMap.get(code);
		} else {
			TargetSupport[] tss = makeMoreTargetSupportTable(reportid,
					startDate, endDate);
			targetSupportsMap.put(code, tss);
			return tss;
		}
	}

	/**
	 * Every getter checks statmap and loads its part once. Synchronizing on the instance makes
	 * concurrent first calls load only once.
	 */
	private TargetSupport makeTargetSupportable(final String reportid,
			final String organid, final String reportdate) {
		final TargetSupportbase ts = new TargetSupportbase() {
			private static final int TARGET_PROCESS = 1;
			private static final int ITEM_PROCESS = 2;
			private static final int DATASOURCE_PROCESS = 3;
			private static final int REPORTNAME_PROCESS = 4;
			// A key present means that part is loaded; the value 0 is never read.
			Map<Integer, Integer> statmap = new HashMap<Integer, Integer>();

			public synchronized Map<String, RepportTarget> getFiledMap() {
				if (statmap.containsKey(TARGET_PROCESS)) {
					return super.getFiledMap();
				} else {
					// The flag is set only after loading returns, so a load that throws is tried
					// again on the next call.
					buildTarget(this, reportid, reportdate);
					statmap.put(TARGET_PROCESS, 0);
					return super.getFiledMap();
				}
			}

			// Fields and columns share TARGET_PROCESS because buildTarget fills both in one pass.
			public synchronized Map<String, RepportTarget> getColumnMap() {
				if (statmap.containsKey(TARGET_PROCESS)) {
					return super.getColumnMap();
				} else {
					buildTarget(this, reportid, reportdate);
					statmap.put(TARGET_PROCESS, 0);
					return super.getColumnMap();
				}
			}

			// Calling getFiledMap first forces the target data to load before the inherited value
			// is read; the getters below follow the same rule.
			public List<RepportTarget> getPrimaryKeys() {
				getFiledMap();
				return super.getPrimaryKeys();
			}

			public String getStoreType() {
				getFiledMap();
				return super.getStoreType();
			}

			public int getStoreOperateType() {
				getFiledMap();
				return super.getStoreOperateType();
			}

			public String getTableName() {
				getFiledMap();
				return super.getTableName();
			}

			public Map<String, Map<String, RepportTarget>> getTableNnameMap() {
				getFiledMap();
				return super.getTableNnameMap();
			}

			public String getValidateResultTable() {
				getFiledMap();
				return super.getValidateResultTable();
			}

			// Items load independently of targets, under their own flag.
			public synchronized Map<String, String> getItemMap() {
				if (statmap.containsKey(ITEM_PROCESS)) {
					return super.getItemMap();
				} else {
					buildItem(this, reportid, reportdate);
					statmap.put(ITEM_PROCESS, 0);
					return super.getItemMap();
				}
			}

			public synchronized DataSourceConfig getDataSourceConfig() {
				if (statmap.containsKey(DATASOURCE_PROCESS)) {
					return super.getDataSourceConfig();
				} else {
					buildDataSource(this, reportid, reportdate);
					statmap.put(DATASOURCE_PROCESS, 0);
					return super.getDataSourceConfig();
				}
			}

			public synchronized String getReportName() {
				if (statmap.containsKey(REPORTNAME_PROCESS)) {
					return super.getReportName();
				} else {
					buildReportName(this, reportid, reportdate);
					statmap.put(REPORTNAME_PROCESS, 0);
					return super.getReportName();
				}
			}

			// Single-date supports have no table rule or rule results.
			public String getTableRule() {
				return null;
			}

			public String getRuleResult(String column, String ruleBeanName) {
				return null;
			}
		};
		ts.setReportid(reportid);
		return ts;
	}

	/**
	 * The range data is grouped by rule id, and each group gets its own support with targets
	 * filled at once. Every group holds at least one row because mappingGroupBy only creates a
	 * group when adding a row, so get(0) below cannot fail.
	 */
	private TargetSupport[] makeMoreTargetSupportTable(final String reportid,
			String startDate, String endDate) {
		List<Map<String, Object>> mappings = getTargetMapping(reportid,
				startDate, endDate);
		Map<String, String> targetMap = getTargetName(reportid, startDate,
				endDate);
		Map<String, List<Map<String, Object>>> ruleMappings = mappingGroupBy(mappings);
		List<TargetSupport> targetSupports = new ArrayList<TargetSupport>();
		for (final String ruleId : ruleMappings.keySet()) {
			final List<Map<String, Object>> ruleMapping = ruleMappings
					.get(ruleId);
			TargetSupportbase ts = new TargetSupportbase() {
				private static final int DATASOURCE_PROCESS = 3;
				private static final int REPORTNAME_PROCESS = 4;
				Map<Integer, Integer> statmap = new HashMap<Integer, Integer>();

				public synchronized DataSourceConfig getDataSourceConfig() {
					if (statmap.containsKey(DATASOURCE_PROCESS)) {
						return super.getDataSourceConfig();
					} else {
						// The group's first row supplies the date passed to the data source
						// lookup.
						buildDataSource(this, reportid, (String) ruleMapping
								.get(0).get("indexsetbegindate"));
						statmap.put(DATASOURCE_PROCESS, 0);
						return super.getDataSourceConfig();
					}
				}

				public synchronized String getReportName() {
					if (statmap.containsKey(REPORTNAME_PROCESS)) {
						return super.getReportName();
					} else {
						buildReportName(this, reportid, (String) ruleMapping
								.get(0).get("indexsetbegindate"));
						statmap.put(REPORTNAME_PROCESS, 0);
						return super.getReportName();
					}
				}

				// Rule text and rule results come from the subclass, keyed by this group's rule
				// id.
				public String getTableRule() {
					return Targetbase.this.getTableRuleStr(ruleId);
				}

				public String getRuleResult(String column, String ruleBeanName) {
					return Targetbase.this.getDataRuleResult(column,
							ruleBeanName);
				}
			};
			buildTargetToTargetSupport(ts, ruleMapping, targetMap);
			ts.setReportid(reportid);
			targetSupports.add(ts);
		}
		return targetSupports
				.toArray(new TargetSupport[targetSupports.size()]);
	}

	private void buildTarget(TargetSupportbase ts, String reportid,
			String reportdate) {
		List<Map<String, Object>> mappings = getTargetMapping(reportid,
				reportdate);
		Map<String, String> targetMap = getTargetName(reportid, reportdate);
		buildTargetToTargetSupport(ts, mappings, targetMap);
	}

	private void buildItem(TargetSupportbase ts, String reportid,
			String reportdate) {
		Map<String, String> itemMap = getItemMapping(reportid, reportdate);
		for (String code : itemMap.keySet()) {
			ts.addItem(code, itemMap.get(code));
		}
	}

	private void buildDataSource(TargetSupportbase ts, String reportid,
			String reportdate) {
		ts.setDataSourceConfig(getDataSource(reportid, reportdate));
	}

	private void buildReportName(TargetSupportbase ts, String reportid,
			String reportdate) {
		ts.setReportName(getReportName(reportid, reportdate));
	}

	/**
	 * Each row becomes one target. A null mappingcolnum marks a public column named by mappingcol
	 * and mappingname; otherwise it is a metric column keyed by mappingcolnum, with its name
	 * looked up in targetMap by that value as a string. For example {mappingcolnum null,
	 * mappingcol "A", mappingname "N", mappingcoltype "1", storetype "2", storecontent "T", srccol
	 * "C"} gives addTarget("A","N",1,"T","C",PUBLIC,0).
	 */
	private void buildTargetToTargetSupport(TargetSupportbase ts,
			List<Map<String, Object>> mappings, Map<String, String> targetMap) {
		for (Map<String, Object> mapping : mappings) {
			boolean isPublicMapping = mapping.get("mappingcolnum") == null;
			String field = isPublicMapping ? (String) mapping.get("mappingcol")
					: (String) mapping.get("mappingcolnum");
			String fieldname = isPublicMapping ? (String) mapping
					.get("mappingname") : targetMap
					.get(mapping.get("mappingcolnum").toString());
			// mappingcoltype must be a numeric string within byte range, or parseByte throws.
			byte type = Byte.parseByte((String) mapping.get("mappingcoltype"));
			// The store type always comes from the first row: "2" takes the table from
			// storecontent, any other value from datarule.
			String storetype = String.valueOf(mappings.get(0).get("storetype"));
			String tablename;
			if (storetype.equals("2"))
				tablename = (String) mapping.get("storecontent");
			else {
				tablename = (String) mapping.get("datarule");
			}
			String columnname = (String) mapping.get("srccol");
			byte usetype = isPublicMapping ? RepportTarget.COLUMN_TYPE_PUBLIC : RepportTarget.COLUMN_TYPE_METRIC;
			// primarykeynum is read as a BigDecimal; a missing value means key position 0.
			int pkey = mapping.get("primarykeynum") == null ? 0
					: ((BigDecimal) mapping.get("primarykeynum")).intValue();
			ts.addTarget(field, fieldname, type, tablename, columnname,
					usetype, pkey);
		}
		// Settings for the whole store are taken from the first row and skipped for an empty list.
		// A null storeoperatetype becomes "null" and fails to parse.
		if (mappings.size() > 0) {
			ts.setStoreType(String.valueOf(mappings.get(0).get("storetype")));
			ts.setValidateResultTable(String.valueOf(mappings.get(0).get(
					"validateresulttable")));
			ts.setStoreOperateType(Integer.valueOf(String
					.valueOf(mappings.get(0).get("storeoperatetype"))));
		}
		ts.primaryKeysSort();
	}

	/**
	 * Groups rows by String.valueOf(ruleid), so a missing ruleid gathers under "null".
	 * LinkedHashMap keeps groups in first-seen order, and a null list gives an empty map.
	 */
	private Map<String, List<Map<String, Object>>> mappingGroupBy(
			List<Map<String, Object>> mapping) {
		Map<String, List<Map<String, Object>>> result = new LinkedHashMap<String, List<Map<String,Object>>>();
		if (mapping == null) {
			return result;
		}
		List<Map<String, Object>> ruleMapping;
		for (Map<String, Object> map : mapping) {
			String key = String.valueOf(map.get("ruleid"));
			ruleMapping = result.get(key);
			if (ruleMapping == null) {
				ruleMapping = new ArrayList<Map<String, Object>>();
				result.put(key, ruleMapping);
			}
			ruleMapping.add(map);
		}
		return result;
	}

	/**
	 * Each returned row must carry the keys read in buildTargetToTargetSupport.
	 */
	public abstract List<Map<String, Object>> getTargetMapping(
			String reportid, String reportdate);

	/**
	 * Range rows also need ruleid and indexsetbegindate for grouping and the lazy lookups.
	 */
	public abstract List<Map<String, Object>> getTargetMapping(
			String reportid, String startDate, String endDate);

	public abstract Map<String, String> getItemMapping(String reportid,
			String reportdate);

	/**
	 * Maps mappingcolnum values, as strings, to display names.
	 */
	public abstract Map<String, String> getTargetName(String reportid,
			String reportdate);

	public abstract Map<String, String> getTargetName(String reportid,
			String startDate, String endDate);

	public abstract DataSourceConfig getDataSource(String reportid,
			String reportdate);

	public abstract String getReportName(String reportid,
			String reportdate);

	public abstract String getTableRuleStr(String ruleId);

	public abstract String getDataRuleResult(String column,
			String ruleBeanName);
}
