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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONCrossEngine {
	/** CellCrossTableable: 0 左，1 右，2 上，3 下 */
	private static final Integer EXTEND_RIGHT = 1;
	private static final Integer EXTEND_DOWN = 3;

	public int getAreaType() {
		return 0;
	}

	public void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		for (CrossCollect cc : new CrossBuilder(rf.getCrossTable(), dm).getCrosss()) {
			mainPaint(cc, rf, dm, fih);
		}
	}

	/**
	 * 主要进行交叉表格绘制工作
	 */
	private void mainPaint(final CrossCollect cc, ReportFormateEntityable rf, final DataMetaable dm, final FormulaItemHandler fih) {
		ReportContext rc = fih.getReportContext();
		String reportid = cc.getCrossNodes().get(0).getGenerateFormat();
		reportid = reportid.substring(0, reportid.indexOf("."));
		Queryable query = rf.getQueryables().get(reportid);

		final Map<String, Integer> rowKeys = new HashMap<String, Integer>();
		final Map<String, Integer> colKeys = new HashMap<String, Integer>();
		rc.lookup(reportid, new EntryProcess() {

			@Override
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
				FormulaItemHandler rowHandler = makeFormulaListHandler(fih, resultSet, ts);
				while (resultSet.next()) {
					baseRemake(cc, rowHandler, dm, rowKeys, colKeys);
				}
				return null;
			}
		}, cc.getColumns(), query, cc.getGroups(), cc.getOrders());
	}

	/**
	 * 一条结果：维度单元格按其不同取值向下(3)或向右(1)扩展，度量单元格放在所在行列取值的交叉处
	 */
	private void baseRemake(CrossCollect cc, final FormulaItemHandler fih, DataMetaable dm, Map<String, Integer> rowKeys, Map<String, Integer> colKeys) {
		Map<CrossNode, CellDataMetaable> cells = new LinkedHashMap<CrossNode, CellDataMetaable>();
		StringBuilder rowKey = new StringBuilder();
		StringBuilder colKey = new StringBuilder();
		for (CrossNode cn : cc.getCrossNodes()) {
			CellDataMetaable c = copyCell(fih, cn);
			cells.put(cn, c);
			if (cn.getAggregate() == 0 && EXTEND_DOWN.equals(cn.getExtendDirection())) {
				rowKey.append(c.getData()).append("^");
			}
			if (cn.getAggregate() == 0 && EXTEND_RIGHT.equals(cn.getExtendDirection())) {
				colKey.append(c.getData()).append("^");
			}
		}
		int r = index(rowKeys, rowKey.toString());
		int c = index(colKeys, colKey.toString());
		for (Map.Entry<CrossNode, CellDataMetaable> entry : cells.entrySet()) {
			CrossNode cn = entry.getKey();
			boolean down = cn.getAggregate() > 0 || EXTEND_DOWN.equals(cn.getExtendDirection());
			boolean right = cn.getAggregate() > 0 || EXTEND_RIGHT.equals(cn.getExtendDirection());
			dm.set(cn.getRow() + (down ? r : 0), cn.getCol() + (right ? c : 0), entry.getValue());
		}
	}

	private static int index(Map<String, Integer> keys, String key) {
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
				String filed = ReportDAOUtil.getFormulaFiled(str);
				if (ts.getFiledMap().containsKey(filed)) {
					return resultSet.getValue(ts.getTableColumnName(filed), ts.getFiledColumnType(filed));
				}
				return fih.getValue(str);
			}
		};
	}

	private CellDataMetaable copyCell(FormulaItemHandler fih, CrossNode node) {
		CellDataMetaable c = node.getCell().cloneCell();
		String rowformula = c.getGenerateFormat();
		if (StringUtil.isNotBlank(rowformula)) {
			ReportValue value = ComputeEngine.calc(rowformula, fih);
			c.setData(value);
		}
		return c;
	}

}
