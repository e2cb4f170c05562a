/*
 * Processes a data result set against target metadata and requested columns.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.dataset.DataResultSet;

public interface EntryProcess {
	Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb);
}
