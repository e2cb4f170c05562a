/*
 * Builds BI chart data for a Graphable entry by turning its row and column fields into aggregate
 * columns, group-by fields and sort orders. It then asks the ReportContext to look up the report
 * named by the first row field. Before the lookup, a FormulaExecHandler carrying the organ and
 * date of the first non-null queryable is installed on the context. Rows come from the process
 * chosen for the entry's type and are collected into the returned list.
 */
package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonbi.BiEntryable;
import com.ec.report.core.engine.jsonbi.Graphable;
import com.ec.report.core.engine.jsonbi.GroupFieldable;
import com.ec.report.core.engine.jsonbi.SortFieldable;
import com.ec.report.core.engine.jsonbi.process.BiEntryProcess;
import com.ec.report.core.engine.jsonbi.process.BiEntryProcessFactory;
import com.ec.report.core.engine.jsonreport.Queryable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONBiEngine implements Engine<BiEntryable, List<String>> {
	/** 聚合 */
	public static final Map<Integer, String> AggregateMap = new HashMap<Integer, String>();
	static {
		// Aggregate codes map to SQL function names; code 2 with field AMT becomes "sum(AMT)".
		AggregateMap.put(1, "count");
		AggregateMap.put(2, "sum");
		AggregateMap.put(3, "avg");
		AggregateMap.put(4, "max");
		AggregateMap.put(5, "min");
	}
	/** 属性 */
	public static final int FIELD_PROPERTY_DIMENSION = 1;
	public static final int FIELD_PROPERTY_MEASUREMENT = 2;
	/** 排序*/
	public static final Map<Integer, String> OrderMap = new HashMap<Integer, String>();
	static {
		OrderMap.put(1, "asc");
		OrderMap.put(2, "desc");
	}

	@Override
	public List getBody(final BiEntryable body, ReportContext rc, Map props) {
		Graphable g = (Graphable) body.getEntry();
		String reportid = getReportId(g);
		final Object[] obj = buildQueryParam(g);
		final List list = new ArrayList();

		Queryable query = body.getQueryables().get(reportid);
		makeBaseFormulaItemHandler(body, rc, props);

		// The callback gives the process the whole parameter array, including the field-to-text
		// map at index 3, while lookup itself receives only columns, groups and orders.
		rc.lookup(reportid, new BiEntryProcess() {
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
				// The process is chosen by the entry's type on each callback, and its rows are
				// appended to the list getBody returns.
				BiEntryProcess bp = BiEntryProcessFactory.getProcess(body.getType());
				list.addAll((List) bp.process(resultSet, ts, obj, pdb));
				return list;
			}

			public byte getType() {
				return 0;
			}
		}, (List) obj[0], query, (List) obj[1], (List) obj[2]);
		return list;
	}

	private static Object[] buildQueryParam(Graphable graph) {
		List<String> columns = new ArrayList<String>();
		List<String> groups = new ArrayList<String>();
		Map<String, String> textMap = new HashMap<String, String>();
		// Rows are scanned before columns, so that order carries into columns and groups. Fields
		// that are neither dimension nor measurement are skipped, and a repeated measurement field
		// keeps its last text in textMap.
		for (GroupFieldable gf : graph.getRows()) {
			if (gf.getProperty() == FIELD_PROPERTY_MEASUREMENT) {
				String value = AggregateMap.get(gf.getAggregate()) + "(" + gf.getField() + ")";
				columns.add(value);
				textMap.put(gf.getField(), gf.geText());
			} else if (gf.getProperty() == FIELD_PROPERTY_DIMENSION) {
				groups.add(gf.getField());
			}
		}
		for (GroupFieldable gf : graph.getCols()) {
			if (gf.getProperty() == FIELD_PROPERTY_MEASUREMENT) {
				String value = AggregateMap.get(gf.getAggregate()) + "(" + gf.getField() + ")";
				columns.add(value);
				textMap.put(gf.getField(), gf.geText());
			} else if (gf.getProperty() == FIELD_PROPERTY_DIMENSION) {
				groups.add(gf.getField());
			}
		}
		List<String[]> orders = new ArrayList<String[]>();
		for(SortFieldable sf : graph.getSorts()) {
			String field = sf.getField();
			orders.add(new String[] {field, OrderMap.get(sf.getOrder())});
		}
		// getBody relies on this index order: 0 columns, 1 groups, 2 orders, 3 textMap.
		return new Object[] { columns, groups, orders, textMap };
	}

	private static String getFormula(Graphable graph) {
		// Needs at least one row; a first row field "R01.AMT" gives report id "R01".
		return graph.getRows().get(0).getField();
	}

	private static String getReportId(Graphable graph) {
		String formula = getFormula(graph);
		return StringUtil.substringBefore(formula, ".");
	}

	private static FormulaItemHandler makeBaseFormulaItemHandler(BiEntryable body, ReportContext rc, Map<String, Object> props) {
		String organid = null;
		String reportdate = null;
		// Organ and date come from the first non-null queryable in the map's iteration order; with
		// none, both stay null.
		for (Map.Entry<String, Queryable> entry : body.getQueryables().entrySet()) {
			Queryable query = entry.getValue();
			if (query != null) {
				organid = query.getOrganid();
				reportdate = query.getReportDate();
				break;
			}
		}
		FormulaItemHandler fih = new FormulaExecHandler(organid, reportdate, rc, props) {
			public String toString() {
				return "BI engine.";
			}
		};
		fih.put("ORGAN", new ReportValue(ReportValue.REPORT_VALUE_STRING, organid));
		fih.put("REPORTDATE", new ReportValue(ReportValue.REPORT_VALUE_STRING, reportdate));
		rc.setFormulaItemHandler(fih);
		return fih;
	}
}
