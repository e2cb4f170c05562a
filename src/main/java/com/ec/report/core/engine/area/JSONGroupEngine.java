/*
 * Builds a grouped report area by choosing a GroupProcessBuilder from the area's page flag and
 * handing it the format, formula handler, area and cell metadata to repaint. The static map is
 * filled once when the class loads, and flags 1, 2 and 3 map to pagination, row and group
 * builders. Any other flag is rejected with a RuntimeException. The private helpers work on a
 * rectangular cell range given as an int array of start row, start column, end row and end column,
 * with both ends inclusive.
 */
package com.ec.report.core.engine.area;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataGroupAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONGroupEngine implements BaseAreaBuild {
	private final Logger log = LoggerFactory.getLogger(JSONGroupEngine.class);
	static final Byte PAINT_PROCESS_HEADER = Byte.valueOf("0");
	static final Byte PAINT_PROCESS_HEADERGROUP = Byte.valueOf("1");
	static final Byte PAINT_PROCESS_DETAIL = Byte.valueOf("2");// 行明细
	static final Byte PAINT_PROCESS_TRAILERGROUP = Byte.valueOf("3");
	static final Byte PAINT_PROCESS_SUMMARY = Byte.valueOf("4");
	static final Byte PAINT_PROCESS_FOOTER = Byte.valueOf("5");
	static final Byte PAINT_PROCESS_PAGINATION = Byte.valueOf("6");
	private static final Map<Byte, GroupProcessBuilder> GROUP_PROCESS_BUILDER_MAP = new HashMap<Byte, GroupProcessBuilder>();
	private static final int PROCESSCONTRAL_STOP = 3;
	static {
		GROUP_PROCESS_BUILDER_MAP.put(Byte.valueOf("1"), new GroupProcessBuilderPagination());
		GROUP_PROCESS_BUILDER_MAP.put(Byte.valueOf("2"), new GroupProcessBuilderRow());
		GROUP_PROCESS_BUILDER_MAP.put(Byte.valueOf("3"), new GroupProcessBuilderGroup());
	}

	/**
	 * The primitive flag is boxed to a Byte for the map lookup, and Byte.valueOf("2") equals a
	 * boxed 2, so flag 2 reaches GroupProcessBuilderRow.
	 */
	public void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		DataGroupAreaable da = (DataGroupAreaable) das;
		byte pageFlag = da.ispage();
		if (GROUP_PROCESS_BUILDER_MAP.containsKey(pageFlag)) {
			GROUP_PROCESS_BUILDER_MAP.get(pageFlag).repaint(rf, fih, da, dm);
		} else {
			throw new RuntimeException("暂时不支持处理此规则，规则码为" + pageFlag);
		}
	}

	@Override
	public int getAreaType() {
		// Group areas report type 1, and the cross engine in the cross package reports 0.
		return 1;
	}

	/**
	 * 删除区域内所有的单元格
	 */
	private static void removeCell(DataMetaable dm, int[] fa) {
		// Both bounds are inclusive, so fa = {2, 0, 3, 1} removes the four cells (2,0), (2,1),
		// (3,0) and (3,1).
		for (int m = fa[0]; m <= fa[2]; m++) {
			for (int n = fa[1]; n <= fa[3]; n++) {
				dm.removeOtherColumn(m, n);
			}
		}
	}

	private void formulaPreprocess(DataMetaable dm, int[] fa, Machine machine, byte machineKey) {
		String formula;
		for (int m = fa[0]; m <= fa[2]; m++) {
			for (int n = fa[1]; n <= fa[3]; n++) {
				formula = dm.getRowColumn(m, n).getGenerateFormat();
				// A formula is queued only when it is non-blank, has a '(' after at least one
				// character, and begins with sum, max, min, count or avg. The prefix check is
				// case-sensitive, so "Sum(x)" is skipped, while any name that merely starts with
				// "sum", such as "summary(x)", is kept.
				if (StringUtil.isNotBlank(formula) && formula.indexOf('(') > 0
						&& (formula.startsWith("sum") || formula.startsWith("max") || formula.startsWith("min") || formula.startsWith("count") || formula.startsWith("avg"))) {
					machine.add(machineKey, formula);
				}
			}
		}
	}

	/**
	 * Uses the same inclusive start-row, start-column, end-row, end-column layout as the other
	 * range helpers.
	 */
	private List<List<CellDataMetaable>> cloneRowDescribe(int[] fa, DataMetaable dm) {
		return dm.cloneCells(fa[0], fa[1], fa[2], fa[3]);
	}

	private interface StringProcess {
		String toString();
	}
}
