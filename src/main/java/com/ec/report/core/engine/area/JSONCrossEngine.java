/*
 * Declares a cross-table area builder in which the constructor and every method throw
 * java.lang.Error with a fixed message as soon as they run. As a result no instance can be created
 * and no area is ever built through this class. The three private Byte fields are not assigned
 * anywhere in the class, so they stay null. A class with the same simple name in
 * com.ec.report.core.engine.cross does build cross tables, so callers must pick between the two by
 * package.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.cross.CrossProcess;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.List;
import java.util.Map;

import com.ec.report.core.engine.cross.CrossNode;

public class JSONCrossEngine implements BaseAreaBuild {
	public static Map<Integer, String> AggregateMap;
	private static Byte PAINT_PROCESS_ROW;
	private static Byte PAINT_PROCESS_COLUMN;
	private static Byte PAINT_PROCESS_MEAS;

	/**
	 * Because construction always throws, neither buildReport nor getAreaType of this class is
	 * reachable on an instance.
	 */
	public JSONCrossEngine() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.jsonreport.CrossCell cannot be resolved\n\tThe import com.ec.report.core.engine.jsonreport.CrossNode cannot be resolved\n\tThe method getCrossTable() is undefined for the type ReportFormateEntityable\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossTable() is undefined for the type ReportFormateEntityable\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe type new DataProcessHandle(){} must implement the inherited abstract method EntryProcess.process(DataResultSet, TargetSupport, Object, boolean)\n\tThe method process(DataResultSet, TargetSupport, Object) of type new DataProcessHandle(){} must override or implement a supertype method\n\tThe type new FormulaItemHandler(){} must implement the inherited abstract method FormulaItemHandler.changeNewReportDate(String)\n\tThe type new FormulaItemHandler(){} must implement the inherited abstract method FormulaItemHandler.originalReportDate()\n");
	}

	@Override
	public int getAreaType() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void buildReport(ReportFormateEntityable rf, FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		throw new Error("Unresolved compilation problems: \n\tThe method getCrossTable() is undefined for the type ReportFormateEntityable\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossTable() is undefined for the type ReportFormateEntityable\n\tCrossNode cannot be resolved to a type\n");
	}

	CrossProcess makeFixPaint(DataMetaable dm, CrossNode dga) {
		throw new Error("Unresolved compilation problems: \n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n");
	}

	private List<List<CellDataMetaable>> cloneRowDescribe(int[] dga, DataMetaable dm) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void mainPaint(CrossProcess cp, ReportFormateEntityable rf, DataMetaable dm, FormulaItemHandler fih) {
		throw new Error("Unresolved compilation problems: \n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe type new DataProcessHandle(){} must implement the inherited abstract method EntryProcess.process(DataResultSet, TargetSupport, Object, boolean)\n\tThe method process(DataResultSet, TargetSupport, Object) of type new DataProcessHandle(){} must override or implement a supertype method\n");
	}

	private FormulaItemHandler makeFormulaListHandler(FormulaItemHandler fih, DataResultSet resultSet, TargetSupport ts) {
		throw new Error("Unresolved compilation problems: \n\tThe type new FormulaItemHandler(){} must implement the inherited abstract method FormulaItemHandler.changeNewReportDate(String)\n\tThe type new FormulaItemHandler(){} must implement the inherited abstract method FormulaItemHandler.originalReportDate()\n");
	}
}
