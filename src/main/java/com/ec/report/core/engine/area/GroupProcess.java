/*
 * Group-area step that derives a new GroupRule from the handler, table metadata, result set,
 * target and the previous rule. It also exposes its area bounds and template cells.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;

import java.util.List;

public interface GroupProcess {

	GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr);

	int[] getArea();

	List<List<CellDataMetaable>> getTemplateArea();
}
