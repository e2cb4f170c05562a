/*
 * Keeps a cache of loaded report data, one ReportData per organ, report and date, and fills it
 * lazily from a ReportDataService. On the first lookup of a key, the public bind asks the
 * Targetable for the target support, then has the service load data. The service pushes item
 * values and target support back through a ReportDataBinding whose callbacks route into the
 * private bind methods, and these get or create the cached entry. The two query-style lookups skip
 * the cache: the service delivers results straight to the handler passed in. The service and
 * Targetable must be set before any bind or lookup.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.service.ReportDataService;
import com.ec.report.core.service.Targetable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportContext {
	/**
	 * Keyed by buildReportkey, so entries for the same report under different organs or dates
	 * never collide.
	 */
	private Map<String, ReportData> reportMap = new HashMap<String, ReportData>();

	public ReportDataService getReportDataService() {
		return reportDataService;
	}

	public void setReportDataService(ReportDataService reportDataService) {
		this.reportDataService = reportDataService;
	}

	public void setFormulaItemHandler(FormulaItemHandler fih) {
		this.fih = fih;
	}

	public FormulaItemHandler getFormulaItemHandler() {
		return fih;
	}

	private ReportDataService reportDataService;

	private Targetable targetable;

	private int currentRowNumber;

	private FormulaItemHandler fih;

	/**
	 * @return the targetable
	 */
	public Targetable getTargetable() {
		return targetable;
	}

	/**
	 * @param targetable
	 *            the targetable to set
	 */
	public void setTargetable(Targetable targetable) {
		this.targetable = targetable;
	}

	public int getCurrentRowNumber() {
		return currentRowNumber;
	}

	public void setCurrentRowNumber(int currentRowNumber) {
		this.currentRowNumber = currentRowNumber;
	}

	/**
	 * Gets or creates the cached entry for the key, then merges this item's field map into it
	 * through ReportData.bind.
	 */
	private void bind(String reportid, String organid, String reportdate, String tiemid, Map map) {
		ReportData rd = null;
		String key = buildReportkey(reportid, organid, reportdate);
		if (reportMap.containsKey(key)) {
			rd = reportMap.get(key);
		} else {
			rd = new ReportData();
			reportMap.put(key, rd);
		}
		rd.bind(reportid, tiemid, map);
	}

	/**
	 * Gets or creates the cached entry the same way as the item overload, but only attaches the
	 * target support.
	 */
	private void bind(String reportid, String organid, String reportdate, TargetSupport ts) {
		String key = buildReportkey(reportid, organid, reportdate);
		ReportData rd = null;
		if (reportMap.containsKey(key)) {
			rd = reportMap.get(key);
		} else {
			rd = new ReportData();
			reportMap.put(key, rd);
		}
		rd.bind(ts);
	}

	/**
	 * The anonymous binding captures organid and reportdate, so the service only has to pass
	 * report and item ids back. Everything it binds lands under this organ and date. Calling this
	 * again for a loaded key merges into the existing entry rather than replacing it.
	 */
	public void bind(final String reportid, final String organid, final String reportdate) {
		ReportDataBinding rb = new ReportDataBinding() {

			public void bindData(String reportid, String itemid, Map map) {
				bind(reportid, organid, reportdate, itemid, map);
			}

			public void bindTargetSupport(TargetSupport ts) {
				bind(reportid, organid, reportdate, ts);
			}

		};

		TargetSupport ts = getTargetable().getTargetSupport(reportid, organid, reportdate);
		getReportDataService().loadReportData(reportid, organid, reportdate, ts, rb, fih);
	}

	/**
	 * Organ comes first: report "R1", organ "O1", date "D1" give "O1.R1.D1".
	 */
	public static String buildReportkey(String report, String organid, String reportdate) {
		return organid + "." + report + "." + reportdate;
	}

	/**
	 * Loads the report on a cache miss and then resolves the field through ReportData.loopup. A
	 * field with no value gives ReportValue.nullValue() rather than null.
	 */
	public ReportValue lookup(String reportid, String organid, String reportdate, String filed) {
		String key = buildReportkey(reportid, organid, reportdate);
		if (!reportMap.containsKey(key)) {
			bind(reportid, organid, reportdate);
		}
		return reportMap.get(key).loopup(filed);

	}

	/**
	 * Builds one target support per target that the Targetable returns for the query, then lets
	 * the service feed grouped and ordered rows to dph. reportMap is left unchanged.
	 */
	public void lookup(String reportid, String organid, String reportdate, DataProcessHandle dph, Queryable querys, List<String[]> orders, String[][] groupss) {
		TargetSupport[] ts = getTargetable().getTargetSupport(reportid, querys);
		getReportDataService().loadReportData(dph, querys, groupss, orders, ts, getFormulaItemHandler());
	}

	/**
	 * Same flow as the overload above, with an explicit column list and group-by list, delivering
	 * rows to an EntryProcess.
	 */
	public void lookup(String reportid, EntryProcess dph, List<String> columns, Queryable querys, List<String> group, List<String[]> orderby) {
		TargetSupport[] ts = getTargetable().getTargetSupport(reportid, querys);
		reportDataService.loadReportData(dph, columns, querys, group, orderby, ts, getFormulaItemHandler());
	}

	/**
	 * On a cache hit the ts argument is ignored, and the existing entry keeps whatever target
	 * support it already had.
	 */
	public ReportData getReportData(String key, TargetSupport ts) {
		if (reportMap.containsKey(key)) {
			return reportMap.get(key);
		} else {
			ReportData rd = new ReportData();
			rd.bind(ts);
			reportMap.put(key, rd);
			return rd;
		}
	}
}
