/*
 * Builder for one kind of report area. AreaEngine registers each builder under its getAreaType
 * value and then calls buildReport with the format entity, formula handler, area and table.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

public interface BaseAreaBuild {

	int getAreaType();

	void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm);
}
