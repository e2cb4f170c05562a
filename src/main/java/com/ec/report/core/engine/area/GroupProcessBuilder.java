/*
 * Shared base for group painting: constants, static helpers and a per-group formula handler, with
 * repaint left to subclasses. Areas are int[] {top, left, bottom, right} with inclusive bounds.
 * formulaPreprocess registers aggregate formulas found in an area with a Machine under an area
 * flag, cloneRowDescribe and removeCell copy or clear that rectangle, and makeFormulaListHandler
 * wraps a handler so single-field references read from a GroupRule row. defaultPrintable supplies
 * a Printable with no ranges.
 */
package com.ec.report.core.engine.area;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportContext;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.fun.FunctionEngine;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataGroupAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.Printable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.List;
import java.util.Map;

public abstract class GroupProcessBuilder {

	public static final String PARAMS_REPORT_SEQ = "REPORT_SEQ";

	public static final String PARAMS_PAGE_SEQ = "PAGE_SEQ";

	public static final String PARAMS_TRAILER_GROUP_SEQ = "GROUP_SEQ";

	public static final String PARAMS_REPORT_ROW_NUMBER = "ROWNUMBER";

	protected final static Byte PAINT_PROCESS_TRAILERGROUP = (byte) 3;

	/** 总结区域 */
	protected final static Byte PAINT_PROCESS_SUMMARY = (byte) 4;

	/** 底部 */
	protected final static Byte PAINT_PROCESS_FOOTER = (byte) 5;

	/** 分页 */
	protected final static Byte PAINT_PROCESS_PAGINATION = (byte) 6;

	/**
	 * 公式预处理
	 * @param template 模板对象
	 * @param area 处理的区域
	 * @param prs 容器
	 * @param b 区域标志
	 */
	protected static void formulaPreprocess(DataMetaable template, int[] area,
			Machine prs, byte b) {
		for (int r = area[0]; r <= area[2]; r++) {
			for (int c = area[1]; c <= area[3]; c++) {
				String formula = template.getRowColumn(r, c)
						.getGenerateFormat();
				// A formula qualifies only if it is non-blank, has "(" after index 0, and starts
				// with one of five lowercase prefixes. For example, "sum({A1})" is registered, but
				// "SUM({A1})" and "(sum)" are not.
				if (StringUtil.isNotBlank(formula)
						&& formula.indexOf('(') > 0
						&& (formula.startsWith("sum")
								|| formula.startsWith("max")
								|| formula.startsWith("min")
								|| formula.startsWith("count") || formula
								.startsWith("avg"))) {
					// Every matching cell adds its formula, so the same text found in several
					// cells is passed to the Machine several times.
					prs.add(b, formula);
				}
			}
		}
	}

	/**
	 * 从模板中复制区域内的单元格
	 * @param area 范围
	 * @param template 模板对象
	 * @return 行
	 */
	protected static List<List<CellDataMetaable>> cloneRowDescribe(int[] area,
			DataMetaable template) {
		// The corners are passed in the order top, left, bottom, right.
		return template.cloneCells(area[0], area[1], area[2], area[3]);
	}

	/**
	 * 从模板中删除数据
	 * @param template 模板对象
	 * @param area 区域
	 */
	protected static void removeCell(DataMetaable template, int[] area) {
		for (int r = area[0]; r <= area[2]; r++) {
			for (int c = area[1]; c <= area[3]; c++) {
				// Every cell in the inclusive rectangle is passed to removeOtherColumn, including
				// both edge rows and both edge columns.
				template.removeOtherColumn(r, c);
			}
		}
	}

	/**
	 * 获得一个公式处理器
	 * @param fih 解析工具
	 * @param dgl 实体工具
	 * @param ts 目标数据工具
	 * @return 返回新的公式处理器
	 */
	protected FormulaItemHandler makeFormulaListHandler(
			final FormulaItemHandler fih, final GroupRule dgl,
			final TargetSupport ts) {
		FormulaItemHandler newHandler = new FormulaItemHandler() {

			public ReportValue getValue(String str) {
				// Only strings with exactly one "{" and one "}" are resolved locally. For example,
				// "{AMT}" yields cell "AMT".
				if (StringUtil.countMatches(str, "{") == 1
						&& StringUtil.countMatches(str, "}") == 1) {
					int b = str.indexOf("{") + 1;
					int e = str.indexOf("}");
					String cell = str.substring(b, e);
					// A name found in the field map is translated to its table column and read
					// from the group row with the field's column type. Any other name returns the
					// whole original string, braces included, as a string value.
					if (ts.getFiledMap().containsKey(cell)) {
						// 这个物理列属于一个字段.
						String c = ts.getTableColumnName(cell);
						return dgl.getValue(c, ts.getFiledColumnType(cell));
					} else {
						return new ReportValue(ReportValue.REPORT_VALUE_STRING, str);
					}
				}
				// Strings with no braces or several references fall through to the parent handler.
				return fih.getValue(str);
			}

			public boolean checkFunction(String str) {
				return fih.checkFunction(str);
			}

			public ReportValue execFunction(String className, String formulaStr) {
				// Passing this, not fih, makes field references inside function arguments resolve
				// against the group row too.
				return FunctionEngine.execFunction(className, formulaStr, this);
			}

			public ReportContext getReportContext() {
				return fih.getReportContext();
			}

			public void put(String key, Object value) {
				fih.put(key, value);
			}

			public Object get(String key) {
				return fih.get(key);
			}

			public String toString() {
				return "is group engine ...";
			}

			@Override
			public boolean containsKey(String key) {
				return fih.containsKey(key);
			}

			@Override
			public Map getProps() {
				return fih.getProps();
			}

			@Override
			public void changeNewReportDate(String date) {
				fih.changeNewReportDate(date);
			}

			@Override
			public void originalReportDate() {
				fih.originalReportDate();
			}

		};
		// getReportContext returns the parent's context, so this line registers the group handler
		// on the context shared with fih.
		newHandler.getReportContext().setFormulaItemHandler(newHandler);
		return newHandler;
	}

	/**
	 * 分组编辑
	 * @param rf 报表定义
	 * @param fih 公式解析器
	 * @param da 分组定义数据
	 * @param dm 模板数据
	 */
	public abstract void repaint(ReportFormateEntityable rf,
			FormulaItemHandler fih, DataGroupAreaable da,
			DataMetaable dm);

	protected Printable defaultPrintable() {
		// Print type is 0, all three range getters return null, and addPoint discards its
		// argument, so callers must handle null lists.
		return new Printable() {
			public int getPrintType() {
				return 0;
			}

			public List<Integer> getHeaderRange() {
				return null;
			}

			public List<Integer> getPrintArea() {
				return null;
			}

			@Override
			public List<Integer> getPoint() {
				return null;
			}

			@Override
			public void addPoint(Integer point) {

			}

		};
	}

	/**
	 * Every object already has toString from Object, so an implementing class needs to declare no
	 * extra method.
	 */
	protected interface StringProcess {
		public String toString();
	}

}
