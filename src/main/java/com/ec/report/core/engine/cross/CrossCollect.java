/*
 * Gathers the nodes of one data source and derives the query parts from them. Each node adds one
 * select column, and each non-aggregated node also adds a group-by column. Each node with an order
 * adds a sort pair. The lists grow in the order nodes are added, and the getters return those same
 * lists rather than copies.
 */
package com.ec.report.core.engine.cross;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossCollect {
	public static final Map<Integer, String> AggregateMap = new HashMap<Integer, String>();
	public static final Map<Integer, String> OrderMap;
	static {
		AggregateMap.put(1, "count");
		AggregateMap.put(2, "sum");
		AggregateMap.put(3, "avg");
		AggregateMap.put(4, "max");
		AggregateMap.put(5, "min");

		OrderMap = new HashMap<Integer, String>();
		OrderMap.put(1, "asc");
		OrderMap.put(2, "desc");
	};
	private List<String> columns = new ArrayList<String>();
	private List<CrossNode> crossNodes = new ArrayList<CrossNode>();
	private List<String> groups = new ArrayList<String>();

	private List<String[]> orders = new ArrayList<String[]>();;

	public void add(CrossNode node) {
		crossNodes.add(node);
		if (node.getAggregate() > 0) {
			// Aggregate 2 turns "rpt1.amount" into "sum(rpt1.amount)". The raw formula, without
			// the aggregate, is kept only in crossNodes.
			columns.add(AggregateMap.get(node.getAggregate()) + "(" + node.getGenerateFormat() + ")");
		} else {
			columns.add(node.getGenerateFormat());
			groups.add(node.getGenerateFormat());
		}
		// CrossBuilder uses -1 for "no order". An order of 0 passes this check but OrderMap has no
		// key 0, so its direction is stored as null.
		if (node.getOrder() > -1) {
			orders.add(new String[] { node.getGenerateFormat(), OrderMap.get(node.getOrder()) });
		}
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<String> getGroups() {
		return groups;
	}

	public List<String[]> getOrders() {
		return orders;
	}

	public List<CrossNode> getCrossNodes() {
		return crossNodes;
	}
}
