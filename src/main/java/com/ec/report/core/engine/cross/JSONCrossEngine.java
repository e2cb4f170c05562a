/*
 * Fills cross tables into the report's cell metadata. CrossBuilder first groups the configured
 * cells by data source. For each group, a single lookup runs the grouped and sorted query, and the
 * callback evaluates every node's formula against each result row into cloned cells. Row and
 * column headings then give each distinct dimension value an index. Each row's cells are written
 * at their template position shifted by those indices. The results list is shared between the
 * callback and the code after lookup, so it must already be filled when lookup returns.
 */
package com.ec.report.core.engine.cross;

import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.FormulaExecHandler;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportContext;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONCrossEngine {
	/** CellCrossTableable: 0 左，1 右，2 上，3 下 */
	private static final Integer EXTEND_RIGHT = 1;
	private static final Integer EXTEND_DOWN = 3;

	public int getAreaType() {
		return 0;
	}

	public void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		// Each data source is queried and painted on its own, one mainPaint call per CrossCollect.
		for (CrossCollect cc : new CrossBuilder(rf.getCrossTable(), dm).getCrosss()) {
			mainPaint(cc, rf, dm, fih);
		}
	}

	/**
	 * 主要进行交叉表格绘制工作
	 */
	private void mainPaint(final CrossCollect cc, ReportFormateEntityable rf, final DataMetaable dm, final FormulaItemHandler fih) {
		ReportContext rc = fih.getReportContext();
		// The report id is the text before the first '.', so "rpt1.amount" gives "rpt1". A formula
		// with no '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
		String reportid = cc.getCrossNodes().get(0).getGenerateFormat();
		reportid = reportid.substring(0, reportid.indexOf("."));
		Queryable query = rf.getQueryables().get(reportid);

		final List<Map<CrossNode, CellDataMetaable>> results = new ArrayList<Map<CrossNode, CellDataMetaable>>();
		rc.lookup(reportid, new EntryProcess() {

			@Override
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
				// One handler serves the whole result set. It reads fields from the row the cursor
				// is on, so cells must be computed right after each next().
				FormulaItemHandler rowHandler = makeFormulaListHandler(fih, resultSet, ts);
				while (resultSet.next()) {
					// LinkedHashMap keeps the node order of the collect, and key() relies on that
					// order to build the same key for the same values.
					Map<CrossNode, CellDataMetaable> cells = new LinkedHashMap<CrossNode, CellDataMetaable>();
					for (CrossNode cn : cc.getCrossNodes()) {
						cells.put(cn, copyCell(rowHandler, cn));
					}
					results.add(cells);
				}
				return null;
			}
		}, cc.getColumns(), query, cc.getGroups(), cc.getOrders());
		// Both index maps are built from the same results that are iterated below, so every lookup
		// finds its key and unboxing never meets null.
		Map<String, Integer> rowKeys = headings(cc, results, EXTEND_DOWN);
		Map<String, Integer> colKeys = headings(cc, results, EXTEND_RIGHT);
		for (Map<CrossNode, CellDataMetaable> cells : results) {
			// With rows (A, X) and (B, X), where region extends down and year extends right,
			// rowKeys is {A^:0, B^:1} and colKeys is {X^:0}. The second row is therefore painted
			// with r=1 and c=0.
			baseRemake(cells, dm, rowKeys.get(key(cells, EXTEND_DOWN)), colKeys.get(key(cells, EXTEND_RIGHT)));
		}
	}

	/**
	 * 一条结果：维度单元格按其不同取值向下(3)或向右(1)扩展，度量单元格放在所在行列取值的交叉处
	 */
	private void baseRemake(Map<CrossNode, CellDataMetaable> cells, DataMetaable dm, int r, int c) {
		for (Map.Entry<CrossNode, CellDataMetaable> entry : cells.entrySet()) {
			CrossNode cn = entry.getKey();
			// Measures move in both directions to sit at the crossing. Dimensions move only along
			// their own direction, and one set to left, up or null stays on its template cell.
			// Rows that share a dimension value write that header cell again with the same value.
			boolean down = cn.getAggregate() > 0 || EXTEND_DOWN.equals(cn.getExtendDirection());
			boolean right = cn.getAggregate() > 0 || EXTEND_RIGHT.equals(cn.getExtendDirection());
			dm.set(cn.getRow() + (down ? r : 0), cn.getCol() + (right ? c : 0), entry.getValue());
		}
	}

	/** 一个方向上各维度取值拼成的键 */
	private static String key(Map<CrossNode, CellDataMetaable> cells, Integer direction) {
		StringBuilder key = new StringBuilder();
		for (Map.Entry<CrossNode, CellDataMetaable> entry : cells.entrySet()) {
			// Only non-aggregated nodes extending in the given direction take part, each followed
			// by "^", so region A and product P give "A^P^". If no dimension extends that way the
			// key is "", and every row shares index 0.
			if (entry.getKey().getAggregate() == 0 && direction.equals(entry.getKey().getExtendDirection())) {
				key.append(entry.getValue().getData()).append("^");
			}
		}
		return key.toString();
	}

	/**
	 * 一个方向上各键的位置：按该方向每个维度自己的顺序(1 升序，2 降序)排列，未排序的维度保持出现顺序
	 */
	private static Map<String, Integer> headings(final CrossCollect cc, List<Map<CrossNode, CellDataMetaable>> results, final Integer direction) {
		// Sorts a copy so that mainPaint's own list keeps query order. Collections.sort is stable,
		// so rows that tie on every ordered dimension also keep that order.
		List<Map<CrossNode, CellDataMetaable>> sorted = new ArrayList<Map<CrossNode, CellDataMetaable>>(results);
		Collections.sort(sorted, new Comparator<Map<CrossNode, CellDataMetaable>>() {
			public int compare(Map<CrossNode, CellDataMetaable> a, Map<CrossNode, CellDataMetaable> b) {
				for (CrossNode cn : cc.getCrossNodes()) {
					// Ordered dimensions are compared in node order and the first difference
					// decides. Order -1 and 0 are skipped here.
					if (cn.getAggregate() == 0 && direction.equals(cn.getExtendDirection()) && cn.getOrder() > 0) {
						ReportValue va = (ReportValue) a.get(cn).getData();
						ReportValue vb = (ReportValue) b.get(cn).getData();
						// Values compare numerically when the first one is a double and as strings
						// otherwise, and order 2 reverses the result. For example, ascending
						// values B, A, B sort to A, B, B.
						int n = va.getType() == ReportValue.REPORT_VALUE_DOUBLE ? Double.compare(va.getDoubleValue(), vb.getDoubleValue())
								: va.toString().compareTo(vb.toString());
						if (n != 0) {
							return cn.getOrder() == 2 ? -n : n;
						}
					}
				}
				return 0;
			}
		});
		Map<String, Integer> keys = new HashMap<String, Integer>();
		for (Map<CrossNode, CellDataMetaable> cells : sorted) {
			// Positions follow first appearance in the sorted copy, so A, B, B yields {A^:0,
			// B^:1}.
			index(keys, key(cells, direction));
		}
		return keys;
	}

	private static int index(Map<String, Integer> keys, String key) {
		// A new key takes the current map size, which keeps positions contiguous from 0 to n-1.
		if (!keys.containsKey(key)) {
			keys.put(key, keys.size());
		}
		return keys.get(key);
	}

	/**
	 * 读取结果行字段的公式处理器
	 */
	private FormulaItemHandler makeFormulaListHandler(final FormulaItemHandler fih, final DataResultSet resultSet, final TargetSupport ts) {
		return new FormulaExecHandler(fih.getReportContext(), fih.getProps()) {
			@Override
			public ReportValue getValue(String str) {
				// A field known to the target is read from the current row of the result set by
				// its table column name and type. Any other formula item goes to the outer
				// handler.
				String filed = ReportDAOUtil.getFormulaFiled(str);
				if (ts.getFiledMap().containsKey(filed)) {
					return resultSet.getValue(ts.getTableColumnName(filed), ts.getFiledColumnType(filed));
				}
				return fih.getValue(str);
			}
		};
	}

	private CellDataMetaable copyCell(FormulaItemHandler fih, CrossNode node) {
		// The template cell is cloned, so the cell held in the metadata and in the node is left
		// unchanged for later rows.
		CellDataMetaable c = node.getCell().cloneCell();
		String rowformula = c.getGenerateFormat();
		// A blank formula leaves the clone's existing data as it is, and a non-blank one is
		// computed against the current row through the handler passed in.
		if (StringUtil.isNotBlank(rowformula)) {
			ReportValue value = ComputeEngine.calc(rowformula, fih);
			c.setData(value);
		}
		return c;
	}

}
