/*
 * Chart definition with lists of row, column and sort fields. Each list starts empty, so when Gson
 * binds a template that leaves one out, that getter returns an empty list rather than null.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonbi.Graphable;
import com.ec.report.core.engine.jsonbi.GroupFieldable;
import com.ec.report.core.engine.jsonbi.SortFieldable;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表：行、列字段与排序
 */
public class Graph implements Graphable {
	private List<GroupField> rows = new ArrayList<GroupField>();
	private List<GroupField> cols = new ArrayList<GroupField>();
	private List<SortField> sorts = new ArrayList<SortField>();

	/**
	 * The raw cast returns the same list object under the interface type, without copying it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<GroupFieldable> getRows() {
		return (List) rows;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<GroupFieldable> getCols() {
		return (List) cols;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<SortFieldable> getSorts() {
		return (List) sorts;
	}
}
