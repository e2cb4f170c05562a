/*
 * Declares static operations that take a List<CellCrossTable> and a DataMetaable template and
 * produce a List<CrossNode>. builderCross is the public entry point; the private helpers work on
 * Map<String, CellCrossTable> lookups, on an int[] location, or on a start row, start column, cell
 * string and int codes, and return CrossCell or CellDataMetaable values. The only state is the
 * static ORDER_MAP, which every static method can reach.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.krm.report.web.report.model.json.CellCrossTable;

import java.util.List;
import java.util.Map;

import com.ec.report.core.engine.jsonreport.CrossCell;
import com.ec.report.core.engine.cross.CrossNode;

public class CrossBuilder {

	/**
	 * Static and non-final with no initializer, so it holds null until some code assigns it, and
	 * every caller shares that one map.
	 */
	private static Map<Integer, String> ORDER_MAP;

	public CrossBuilder() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.jsonreport.CrossCell cannot be resolved\n\tThe import com.ec.report.core.engine.jsonreport.CrossNode cannot be resolved\n\tCrossNode cannot be resolved to a type\n\tThe method makeDataCrossAreaable(Map<String,CellCrossTable>, DataMetaable) from the type CrossBuilder refers to the missing type CrossNode\n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getRowCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getColumnCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getMeasCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getReportId() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method findLeftCrossCells(Map<String,CellCrossTable>, int[], DataMetaable) from the type CrossBuilder refers to the missing type CrossCell\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getArea() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getCell() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getSort() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getValue(String) of type new CrossCell(){} must override or implement a supertype method\n\tThe method setValue(String, ReportValue) of type new CrossCell(){} must override or implement a supertype method\n\tThe method getRow() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getCol() of type new CrossCell(){} must override or implement a supertype method\n\tThe method setAggregate(int) is undefined for the type Cell\n");
	}

	/**
	 * Public static entry point, so callers need no CrossBuilder instance; the result is a
	 * List<CrossNode> for the given list of cross-table entries and template.
	 */
	public static List<CrossNode> builderCross(List<CellCrossTable> mtls,
			DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossNode cannot be resolved to a type\n\tThe method makeDataCrossAreaable(Map<String,CellCrossTable>, DataMetaable) from the type CrossBuilder refers to the missing type CrossNode\n");
	}

	/**
	 * The String-keyed map of CellCrossTable entries, not the original list, is passed here
	 * together with the template.
	 */
	private static List<CrossNode> makeDataCrossAreaable(
			Map<String, CellCrossTable> map, DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossNode cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getRowCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getColumnCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getMeasCells() of type new CrossNode(){} must override or implement a supertype method\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getReportId() of type new CrossNode(){} must override or implement a supertype method\n");
	}

	/**
	 * The only instance method in the class; the other helpers are static and do not need an
	 * object.
	 */
	private void buildCrossNode(CellCrossTable cct, DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n");
	}

	/**
	 * The first map groups CrossCell lists by String key, and rowGroups maps String keys to
	 * CellCrossTable entries for the given cell.
	 */
	private static void buildLeftParent(Map<String, List<CrossCell>> rows,
			Map<String, CellCrossTable> rowGroups, CellCrossTable cell,
			DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method findLeftCrossCells(Map<String,CellCrossTable>, int[], DataMetaable) from the type CrossBuilder refers to the missing type CrossCell\n");
	}

	/**
	 * loc is an int[] position that is read together with the rowGroups lookup and the template.
	 */
	private static List<CrossCell> findLeftCrossCells(
			Map<String, CellCrossTable> rowGroups, int[] loc,
			DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getAggregate() is undefined for the type CellCrossTable\n\tThe method getAggregate() is undefined for the type CellCrossTable\n");
	}

	/**
	 * treeLeftTop is an int passed alongside the type code typeRef, and the result is a CrossCell.
	 */
	private static CrossCell makeCrossCell(int startRow, int startColumn,
			String cell, int typeRef, int treeLeftTop, DataMetaable template) {
		throw new Error("Unresolved compilation problems: \n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tThe method getArea() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getCell() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getSort() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getValue(String) of type new CrossCell(){} must override or implement a supertype method\n\tThe method setValue(String, ReportValue) of type new CrossCell(){} must override or implement a supertype method\n\tThe method getRow() of type new CrossCell(){} must override or implement a supertype method\n\tThe method getCol() of type new CrossCell(){} must override or implement a supertype method\n");
	}

	/**
	 * Public and static, unlike the other helpers, so code outside this class can call it with a
	 * start row, start column, cell string and int type.
	 */
	public static CellDataMetaable makeCellDataMetaable(int startRow,
			int startColumn, String cell, int type, DataMetaable template) {
		throw new Error("Unresolved compilation problem: \n\tThe method setAggregate(int) is undefined for the type Cell\n");
	}
}
