/*
 * A node that pairs a CellDataMetaable with a CrossCell and a byte type, and keeps a String-keyed
 * map of child DataNode objects. Children are attached with add. The static putDataNode takes a
 * parent node, and getDataNodeKey builds the String key from an int[] and a cell string.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;

import java.util.Map;

import com.ec.report.core.engine.jsonreport.CrossCell;

public class DataNode {

	/**
	 * Static non-final bytes with no initializer, so CROSS_ROW, CROSS_COL and CROSS_MEAS all start
	 * as 0 until assigned.
	 */
	public static byte CROSS_ROW;

	public static byte CROSS_COL;

	public static byte CROSS_MEAS;

	private Map<String, DataNode> nodeMap;

	private CrossCell crossCell;

	private CellDataMetaable cdm;

	private byte type;

	public DataNode(CellDataMetaable cdm, CrossCell crossCell, byte type) {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.jsonreport.CrossCell cannot be resolved\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n");
	}

	public CellDataMetaable getCellDataMetaable() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void add(DataNode node) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static DataNode putDataNode(FormulaItemHandler fih,
			CrossCell crossCell, byte type, DataNode parent) {
		throw new Error("Unresolved compilation problem: \n\tCrossCell cannot be resolved to a type\n");
	}

	/**
	 * Private and static: it forms the child-map key from an int[] and a cell string.
	 */
	private static String getDataNodeKey(int[] ds, String cell) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Package-private static counterpart of putDataNode that takes no parent node.
	 */
	static DataNode copyCell(FormulaItemHandler fih, CrossCell crossCell,
			byte type) {
		throw new Error("Unresolved compilation problem: \n\tCrossCell cannot be resolved to a type\n");
	}

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
