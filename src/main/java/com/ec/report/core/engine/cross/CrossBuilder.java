/*
 * Turns the cross-table cell settings into CrossCollect groups, one per data source. Each setting
 * becomes a CrossNode that carries the cell found at its row and column in the metadata. Nodes are
 * grouped by the part of their generate formula before the '.', so "rpt1.amount" and "rpt1.region"
 * land in the same collect.
 */
package com.ec.report.core.engine.cross;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.krm.report.web.report.model.json.CellCrossTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CrossBuilder {
	HashMap<String, CrossCollect> crossMap = new HashMap<String, CrossCollect>();

	public CrossBuilder(List<CellCrossTable> table, DataMetaable datameta) {
		for (CellCrossTable t : table) {
			int r = t.getRow();
			int c = t.getCol();
			CrossNode cn = new CrossNode(r, c, datameta.getRowColumn(r, c));
			// A missing aggregate becomes 0, meaning a plain dimension. A missing order becomes
			// -1, which CrossCollect treats as unsorted.
			cn.setAggregate(t.getAggregate() == null ? 0 : t.getAggregate());
			cn.setOrder(t.getOrder() == null ? -1 : t.getOrder());
			cn.setExtendDirection(t.getExtendDirection());
			addNode(cn);
		}
	}

	private void addNode(CrossNode node) {
		// The key is the formula text before the '.', so every node drawn from one data source
		// shares a single CrossCollect and is queried together.
		String formula = StringUtil.substringBefore(node.getGenerateFormat(), ".");
		if (crossMap.containsKey(formula)) {
			crossMap.get(formula).add(node);
		} else {
			CrossCollect collect = new CrossCollect();
			collect.add(node);
			crossMap.put(formula, collect);
		}
	}

	/**
	 * Returns the map's live values view, and because the backing map is a HashMap the iteration
	 * order of the collects is unspecified.
	 */
	public Collection<CrossCollect> getCrosss() {
		return crossMap.values();
	}
}
