/*
 * Chart layout made of row and column grouping fields plus sort fields.
 */
package com.ec.report.core.engine.jsonbi;

import java.util.List;

public interface Graphable {

	public List<GroupFieldable> getRows();

	public List<GroupFieldable> getCols();

	public List<SortFieldable> getSorts();
}
