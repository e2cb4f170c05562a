package com.ec.report.core.engine.cross;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EntryProcess;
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

public class JSONCrossEngine {

	public int getAreaType() {
		return 0;
	}

	public void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		throw new Error("Unresolved compilation problem: \n\tThe method getCrossTable() is undefined for the type ReportFormateEntityable\n");
	}

	/**
	 * 主要进行交叉表格绘制工作
	 */
	private void mainPaint(CrossCollect cc, ReportFormateEntityable rf, DataMetaable dm, FormulaItemHandler fih) {
		ReportContext rc = null;
		String reportid = cc.getColumns().get(0);
		reportid = reportid.substring(0, reportid.indexOf("."));
		Queryable query = rf.getQueryables().get(reportid);

		rc.lookup(reportid, new EntryProcess() {

			@Override
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
				baseRemake(cc, fih, dm, resultSet, ts);
				return null;
			}
		}, cc.getColumns(), query, cc.getGroups(), cc.getOrders());
	}

	private void baseRemake(CrossCollect cc, final FormulaItemHandler fih, DataMetaable dm, DataResultSet resultSet, TargetSupport ts) {
		for (CrossNode cn : cc.getCrossNodes()) {
			if (cn.getExtendDirection() == 1) {
				copyCell(fih, cn);
			}
		}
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
