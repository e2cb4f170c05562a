/*
 * Writes one group's copy of a template area into the output template and runs or resets the
 * aggregate values kept per area type. baseRemake joins the primary-key values of the current
 * group into a key. It then clones every template cell, rewrites the second dotted segment of each
 * persist format with that key, lets EngineUtil.build work on the clone with its generate formula,
 * and places it at the current row offset. doProcess and doClear both find the Machine stored in
 * the handler under "__MACHINE_NAME" and walk its map for one area type. Subclasses supply getArea
 * and getTemplateArea.
 */
package com.ec.report.core.engine.area;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupProcessBase implements GroupProcess {

	private final Logger log = LoggerFactory.getLogger(GroupProcessBase.class);

	/**
	 * The area bounds are inclusive, so area {2, 0, 4, ...} gives 4 - 2 + 1 = 3 rows.
	 */
	public int rowSize() {
		int[] area = getArea();
		return area[2] - area[0] + 1;
	}

	public int beginRowNum() {
		return getArea()[0];
	}

	public int beginColumnNum() {
		return getArea()[1];
	}

	/**
	 * Indices are relative to the template area lists, starting at 0, not absolute sheet
	 * coordinates.
	 */
	public CellDataMetaable getTemplateMataMeta(int row, int column) {
		return getTemplateArea().get(row).get(column);
	}

	public void baseRemake(FormulaItemHandler fih, DataMetaable template,
			DataResultSet resultSet, TargetSupport ts, int currentRownum) {
		// Builds the group key from the primary keys in order, joined by "^". For example, values
		// 01 and X give "01^X", and no primary keys give an empty key.
		StringBuffer groupValue = new StringBuffer();

		for (RepportTarget rt : ts.getPrimaryKeys()) {
			if (groupValue.length() > 0) {
				groupValue.append("^");
			}
			// Each key field is read as a "{field}" reference through the handler, and
			// StringBuffer appends the string form of the returned value.
			groupValue.append(fih.getValue("{" + rt.getTargetField() + "}"));
		}
		int rowsize = rowSize();

		for (int r = 0; r < rowsize; r++) {
			// The column count is read again for each row, so rows of the template area may have
			// different widths.
			int columnsize = getTemplateArea().get(r).size();

			// Each template row must hold at least one cell, because column 0 is read here for
			// logging before the inner loop.
			CellDataMetaable beginCell = getTemplateMataMeta(r, 0);
			log.debug(toString() + "," + beginCell.getData());

			for (int c = 0; c < columnsize; c++) {
				String generateFormat = getTemplateMataMeta(r, c)
						.getGenerateFormat();
				// getPersistFormat must not return null, because its length is read next.
				String persistFormat = getTemplateMataMeta(r, c)
						.getPersistFormat();
				ReportValue reportValue = null;

				if (persistFormat.length() > 0) {
					// Replace the second dotted segment with the group key
					persistFormat = persistFormat.replace("{", "");
					persistFormat = persistFormat.replace("}", "");
					// The braces are stripped before splitting on dots. For example, "{T.K.F}"
					// becomes "T.K.F", splits into [T, K, F], and with key "01^X" becomes
					// "T.01^X.F". A format needs at least two segments, or index 1 is out of
					// range.
					String[] tempList = persistFormat.split("\\.");
					tempList[1] = groupValue.toString();
					persistFormat = StringUtil.join(tempList, ".");
				}
				// The target row comes from currentRownum, not from the area's first row, so each
				// group is written below the rows already produced. The column stays aligned with
				// the area's first column.
				int sr = currentRownum + r;
				int sc = beginColumnNum() + c;
				// The rewritten format is set only on a clone, so the template cell keeps its
				// braced original and every later group rewrites it again.
				CellDataMetaable cloneCell = getTemplateMataMeta(r, c)
						.cloneCell();
				cloneCell.setPersistFormat(persistFormat);
				EngineUtil.build(generateFormat, cloneCell, fih);
				template.set(sr, sc, cloneCell);
			}
		}
	}

	public void doProcess(FormulaItemHandler fih,
			byte areaType) {
		Machine machine = (Machine) fih.get("__MACHINE_NAME");
		Map<String, ReportValue> map = machine.getAreaMap(areaType);
		// Area types with no registered aggregates return null here and are skipped.
		if (map == null) {
			return;
		}
		for (Map.Entry<String, ReportValue> entry : map.entrySet()) {
			// Each aggregate key is evaluated as a formula prefixed with "_". The result is
			// written into the existing ReportValue in place, so any other holder of that object
			// sees the new value.
			String formula = "_" + entry.getKey();
			ReportValue tmp = ComputeEngine.calc(formula, fih);
			entry.getValue().setValue(tmp.toString());
		}
	}

	public void doClear(FormulaItemHandler fih,
			byte areaType) {
		Machine machine = (Machine) fih.get("__MACHINE_NAME");
		Map<String, ReportValue> map = machine.getAreaMap(areaType);
		if (map == null) {
			return;
		}
		for (Map.Entry<String, ReportValue> entry : map.entrySet()) {
			// Unlike doProcess, this replaces the map entry with a new zero value instead of
			// mutating it. ReportValue objects taken from the map earlier keep their old value.
			entry.setValue(ReportValue.zeroDoubleValue());
		}
	}

}
