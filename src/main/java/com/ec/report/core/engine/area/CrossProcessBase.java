/*
 * Abstract base for CrossProcess implementations. It holds a Collator, two int counters, two
 * String-to-Integer maps and a DataNode, and all of them are package-private fields that
 * subclasses in this package share. The public methods are remake and baseRemake, which take a
 * handler, a template, a result set and a TargetSupport; doProcess and doClear, which take a
 * handler and an area-type byte; baseRebuild; and getMaxRownum and getMaxColnum. The inner
 * CrossCellNode pairs a row and column with a CellDataMetaable.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.cross.CrossProcess;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;

import java.text.Collator;
import java.util.Map;

import com.ec.report.core.engine.jsonreport.CrossCell;

public abstract class CrossProcessBase implements CrossProcess {
	/**
	 * Non-static inner class, so each instance is bound to an enclosing CrossProcessBase and can
	 * only be created through one.
	 */
	class CrossCellNode {
		CellDataMetaable cdm;

		/**
		 * Row and column ints declared together, with a getter and setter for each.
		 */
		int r, c;

		public CrossCellNode(int r, int c, CellDataMetaable cdm) {
			throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.jsonreport.CrossCell cannot be resolved\n\tThe import com.ec.report.core.engine.jsonreport.CrossNode cannot be resolved\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n");
		}

		public CellDataMetaable getCellDataMetaable() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public int getRow() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public int getCol() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public void setCellDataMetaable(CellDataMetaable cdm) {
			throw new Error("Unresolved compilation problem: \n");
		}

		public void setRow(int r) {
			throw new Error("Unresolved compilation problem: \n");
		}

		public void setCol(int c) {
			throw new Error("Unresolved compilation problem: \n");
		}

	}

	/**
	 * A java.text.Collator compares strings by locale rules rather than by raw char codes.
	 */
	Collator collator;

	int mrow;

	int mcol;

	/**
	 * Maps a String key to an Integer, and colCellmap below has the same shape for columns.
	 */
	Map<String, Integer> rowCellmap;

	Map<String, Integer> colCellmap;

	/**
	 * A single DataNode reference, and DataNode itself keeps a String-keyed map of child DataNode
	 * objects.
	 */
	DataNode dataNode;

	public CrossProcessBase() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.jsonreport.CrossCell cannot be resolved\n\tThe import com.ec.report.core.engine.jsonreport.CrossNode cannot be resolved\n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n");
	}

	/**
	 * Unlike baseRemake, this version returns an int.
	 */
	public int remake(FormulaItemHandler fih, DataMetaable template,
			DataResultSet resultSet, TargetSupport ts) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void doProcess(FormulaItemHandler fih,
			byte areaType) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getMaxRownum() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getMaxColnum() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void doClear(FormulaItemHandler fih,
			byte areaType) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void baseRemake(FormulaItemHandler fih, DataMetaable template,
			DataResultSet resultSet, TargetSupport ts) {
		throw new Error("Unresolved compilation problems: \n\tCrossNode cannot be resolved to a type\n\tThe method getCrossNode() from the type CrossProcess refers to the missing type CrossNode\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n\tCrossCell cannot be resolved to a type\n");
	}

	public void baseRebuild() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Package-private and returns the inner CrossCellNode type for a given CrossCell.
	 */
	CrossCellNode copyCell(FormulaItemHandler fih, CrossCell cross) {
		throw new Error("Unresolved compilation problem: \n\tCrossCell cannot be resolved to a type\n");
	}
}
