/*
 * Implements the report data service. Each call gets a fresh ReportContext that points back to
 * this service and to the caller's target metadata. Work then goes to the JSON report or chart
 * engine, or to a DAO that the factory picks for each TargetSupport. Most DAO calls rethrow any
 * failure as a RuntimeException with the cause attached. Generation runs in two stages:
 * generateReportData computes each generate formula through a recalculate hook, then
 * saveReportDataForGenerate reshapes the results into the two-element arrays that saveReportData
 * stores.
 */
package com.ec.report.core.service.impl;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineUtil;
import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.Formula;
import com.ec.report.core.engine.FormulaExecHandler;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.JSONBiEngine;
import com.ec.report.core.engine.JSONReportEngine;
import com.ec.report.core.engine.ReportChange;
import com.ec.report.core.engine.ReportContext;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonbi.BiEntryable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.engine.validate.Ruleable;
import com.ec.report.core.service.DataSourceService;
import com.ec.report.core.service.ReportDataDAOFactory;
import com.ec.report.core.service.ReportDataService;
import com.ec.report.core.service.Targetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表数据服务：为每次调用建立 ReportContext，交给引擎或按数据源选出的 DAO
 */
public class ReportDataServiceImpl implements ReportDataService {

	/**
	 * Key under which the report date travels in params; reportDate reads it and with writes it.
	 */
	private static final String REPORTDATE = "REPORTDATE";

	/**
	 * Has a default instance that the setter can replace.
	 */
	private ReportDataDAOFactory reportDataDAOFactory = new ReportDataDAOFactory();

	private DataSourceService dataSourceService;

	/**
	 * One report engine instance is shared by every call on this service; the chart engine is
	 * created per call.
	 */
	private final JSONReportEngine reportEngine = new JSONReportEngine();

	public void setReportDataDAOFactory(ReportDataDAOFactory df) {
		this.reportDataDAOFactory = df;
	}

	public ReportDataDAOFactory getReportDataDAOFactory() {
		return reportDataDAOFactory;
	}

	public void setDataSourceService(DataSourceService dss) {
		this.dataSourceService = dss;
	}

	public DataSourceService getDataSourceService() {
		return dataSourceService;
	}

	private ReportContext newContext(Targetable target) {
		// Each call gets a new context pointing to this service and to the given target metadata,
		// which may be null.
		ReportContext rc = new ReportContext();
		rc.setReportDataService(this);
		rc.setTargetable(target);
		return rc;
	}

	private FormulaItemHandler newHandler(String organid, String reportdate, Map<String, Object> params) {
		// The context has no target metadata. A null params map is replaced by an empty one, so
		// the handler always has a map.
		return new FormulaExecHandler(organid, reportdate, newContext(null), params == null ? new HashMap<String, Object>() : params);
	}

	private static String reportDate(Map<String, Object> params) {
		// Returns null when params has no date; params itself must not be null.
		Object date = params.get(REPORTDATE);
		return date == null ? null : date.toString();
	}

	public Object getReportBody(Targetable target, Object query, Map<String, Object> params) {
		return reportEngine.getReportBody(query, newContext(target), params);
	}

	public Object getBiBody(Targetable target, Object query, Map<String, Object> params) {
		// The query must be a BiEntryable, or the cast throws ClassCastException.
		return new JSONBiEngine().getBody((BiEntryable) query, newContext(target), params);
	}

	public void saveReportData(Targetable target, String reportId, String organId, String reportDate, Map<String, Object> data, Map<String, Object> params,
			ReportChange change) {
		ReportContext rc = newContext(target);
		// Metadata is resolved once and then used to fill the context, to choose the DAO and to
		// read back the data to save.
		TargetSupport ts = target.getTargetSupport(reportId, organId, reportDate);
		// The context must be filled first; only then does getReportData, keyed through
		// buildReportkey, hold the values to store.
		reportEngine.doFillContext(reportId, organId, reportDate, rc, data, params, change, ts);
		try {
			// The save gets its own handler over the same filled context and params.
			reportDataDAOFactory.getReportDataDAO(ts).saveReportData(rc.getReportData(ReportContext.buildReportkey(reportId, organId, reportDate), ts),
					new FormulaExecHandler(organId, reportDate, rc, params));
		} catch (Exception e) {
			// Any failure, checked or unchecked, is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * data: 存储公式 -> 生成的值
	 */
	public void saveReportDataForGenerate(Targetable target, String reportId, String organId, String reportDate, Map<String, Object> data,
			Map<String, Object> params, ReportChange change) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// Each value becomes {"", value text}. For example, 12.5 becomes {"", "12.5"}, and
			// null becomes {"", "null"} because String.valueOf renders null that way.
			values.put(entry.getKey(), new String[] { "", String.valueOf(entry.getValue()) });
		}
		saveReportData(target, reportId, organId, reportDate, values, params, change);
	}

	public void loadReportData(EntryProcess process, List<String> columns, Queryable query, List<String> groups, List<String[]> orders, TargetSupport[] target,
			FormulaItemHandler fih) {
		try {
			// Targets load one after another into the same process, and a failure on one skips the
			// rest.
			for (TargetSupport ts : target) {
				reportDataDAOFactory.getReportDataDAO(ts).loadReportData(ts, process, columns, query, groups, orders, fih);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void loadReportData(DataProcessHandle dph, Queryable query, String[][] groupss, List<String[]> orders, TargetSupport[] target, FormulaItemHandler fih) {
		try {
			for (int i = 0; i < target.length; i++) {
				// The last flag is true for every target except the final one; with three targets
				// it is true, true, false.
				reportDataDAOFactory.getReportDataDAO(target[i]).loadReportData(target[i], dph, query, groupss, orders, fih, i < target.length - 1);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void loadReportData(String reportId, String organId, String reportDate, TargetSupport target, ReportDataBinding binding, FormulaItemHandler fih) {
		try {
			reportDataDAOFactory.getReportDataDAO(target).loadReportData(reportId, organId, reportDate, target, binding, fih);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getFormulaExplain(Targetable target, String reportId, String organId, Map<String, Object> params, String formula) {
		// The report date is read from params, so params must not be null.
		return reportEngine.formulaExplain(organId, reportDate(params), newContext(target), params, formula);
	}

	/**
	 * grid: 每行 {存储公式, 生成公式}，生成公式的计算结果存入存储公式
	 */
	public void generateReportData(Targetable target, String reportId, String organId, String[][] grid, String reportDate, ReportChange change) {
		// params starts empty and only receives REPORTDATE; the save later gets this same map.
		Map<String, Object> params = new HashMap<String, Object>();
		// One hook, and so one context, serves every row of the grid.
		Hook<ReportValue, String> recalculate = makeRecalculateHook(reportId, organId, target, with(params, reportDate));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		// Rows keep grid order. A repeated storage formula keeps its first position but takes the
		// later value.
		for (String[] row : grid) {
			// row[0] is the storage formula and row[1] the generate formula; a row with fewer than
			// two entries throws.
			data.put(row[0], recalculate.process(row[1]));
		}
		saveReportDataForGenerate(target, reportId, organId, reportDate, data, params, change);
	}

	private static Map<String, Object> with(Map<String, Object> params, String reportDate) {
		// Writes into and returns the same map, not a copy.
		params.put(REPORTDATE, reportDate);
		return params;
	}

	public void sumReportData(String reportId, String organId, String subOrganIds, String reportDate, TargetSupport ts, Map<String, String> colMap) {
		try {
			// The handler gets an empty params map and no target metadata.
			reportDataDAOFactory.getReportDataDAO(ts).sumReportData(reportId, organId, subOrganIds, reportDate, ts, colMap, newHandler(organId, reportDate, null));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 公式中引用的报表数据（报表.项目.字段） */
	public Set<String> explainExpression(String formula) {
		// Each reference appears once, in the order it is first seen.
		Set<String> set = new LinkedHashSet<String>();
		for (Formula f : analyze(formula)) {
			// Only formula tokens that decompose into more than two parts count as data
			// references.
			if (f.getType() == Formula.F_TYPE_FORMULA && EngineUtil.decomposeFormula(f.getDesc()).length > 2) {
				set.add(f.getDesc());
			}
		}
		return set;
	}

	/** 公式中由参数取值的项及其值 */
	public List<String> explainParams(String formula, String reportId, String organId, Map<String, Object> params) {
		List<String> list = new ArrayList<String>();
		for (Formula f : analyze(formula)) {
			// Tokens match params keys by exact text and are reported as key=value; a repeated
			// token is listed each time.
			if (f.getType() == Formula.F_TYPE_FORMULA && params.containsKey(f.getDesc())) {
				list.add(f.getDesc() + "=" + params.get(f.getDesc()));
			}
		}
		return list;
	}

	public List<String> decompose(String formula) {
		// Fixed-size list view over the array, so add and remove throw.
		return Arrays.asList(EngineUtil.decomposeFormula(formula));
	}

	public Hook<ReportValue, String> makeReportValueHook(final String reportId, final String organId, Targetable target, final Map<String, Object> params) {
		// The handler and its context are built once, when the hook is made, and reused on every
		// call.
		final FormulaItemHandler fih = new FormulaExecHandler(organId, reportDate(params), newContext(target), params);
		return new Hook<ReportValue, String>() {
			public ReportValue process(String formula) {
				// The date is re-read from params on each call, so changing REPORTDATE in the map
				// affects later lookups.
				return fih.getReportContext().lookup(reportId, organId, reportDate(params), formula);
			}
		};
	}

	public List<Formula> analyze(String formula) {
		// Parsing uses a handler with no organ, date, params or target metadata.
		return ComputeEngine.analyze(formula, newHandler(null, null, null));
	}

	public Hook<ReportValue, String> makeRecalculateHook(String reportId, final String organId, Targetable target, final Map<String, Object> params) {
		// One context per hook, reused for each formula the hook computes.
		final ReportContext rc = newContext(target);
		return new Hook<ReportValue, String>() {
			public ReportValue process(String formula) {
				// As with the value hook, the date is re-read from params on each call.
				return reportEngine.buildReportValue(organId, reportDate(params), formula, rc, params);
			}
		};
	}

	/**
	 * reportDate: 审核的报表日期
	 */
	public void reportValidate(TargetSupport target, String reportDate, ReportValidateable rv) {
		try {
			// Each rule runs in turn against the same target and date with a new handler; the
			// first failure stops the remaining rules.
			for (Ruleable rule : rv.getRuleables()) {
				reportDataDAOFactory.getReportDataDAO(target).reportValidate(target, reportDate, rule, newHandler(null, reportDate, null));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * reportId: 报表，keys: 行主键（以^分隔）
	 */
	public List<Map<String, String>> reportValidateLine(Targetable target, String reportId, Map<String, ReportValidateable> mrv, List<String> keys) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The null is cast to Queryable to select the array overload. Results from all targets are
		// joined in target order.
		for (TargetSupport ts : target.getTargetSupport(reportId, (Queryable) null)) {
			// Exceptions here propagate as thrown, without the RuntimeException wrapping used
			// above.
			list.addAll(reportDataDAOFactory.getReportDataDAO(ts).reportValidateLine(ts, mrv, keys, newHandler(null, null, null)));
		}
		return list;
	}

	/**
	 * reportId: 报表，keys: 行主键（以^分隔）
	 */
	public List<Map<String, String>> viewReportValidateResult(Targetable target, String reportId, Map<String, ReportValidateable> mrv, List<String> keys) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Same per-target gathering as reportValidateLine, but calling the DAO's view method.
		for (TargetSupport ts : target.getTargetSupport(reportId, (Queryable) null)) {
			list.addAll(reportDataDAOFactory.getReportDataDAO(ts).viewReportValidateResult(ts, mrv, keys, newHandler(null, null, null)));
		}
		return list;
	}
}
