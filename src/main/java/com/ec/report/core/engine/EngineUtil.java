/*
 * Evaluates a cell formula with ComputeEngine and stores the result: a blank cell takes the value
 * itself, otherwise each ":v" in its data is replaced by the value's text. A non-numeric unit is
 * computed as a formula too. Also splits a formula on dots and joins a collection through a Hook.
 */
package com.ec.report.core.engine;

import com.ec.core.util.NumberUtils;
import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;

import java.util.Collection;

public class EngineUtil {

	private static final void cellValueBuild(CellDataMetaable cell, ReportValue value) {
		String celldate = cell.getData().toString();
		if (StringUtil.isBlank(celldate)) {
			cell.setData(value);
		} else {
			cell.setData(celldate.replace(":v", value.toString()));
		}
	}

	private static final void cellUnitBuild(CellDataMetaable cell, FormulaItemHandler fih) {
		String cellUnit = cell.getUnit();
		// A numeric unit stays as it is; other unit text is replaced by its computed string.
		if (!NumberUtils.isNumber(cellUnit)) {
			ReportValue value = ComputeEngine.calc(cellUnit, fih);
			cell.setUnit(value.toString());
		}
	}

	public static final void build(String formula, CellDataMetaable cell, FormulaItemHandler fih) {
		ReportValue rv = ComputeEngine.calc(formula, fih);
		cellValueBuild(cell, rv);
		cellUnitBuild(cell, fih);
	}
	
	public static final String[] decomposeFormula(String formula) {
		return StringUtil.split(formula, ".");
	}
	
	
    public static String join(Collection primaryKyes, String separator, Hook hook) {
        StringBuffer sb = new StringBuffer();
        for (Object rt : primaryKyes) {
            if (sb.length() > 0)
                sb.append(separator);
            Object t = hook.process(rt);
            sb.append(t);
        }
        return sb.toString();
    }
}
