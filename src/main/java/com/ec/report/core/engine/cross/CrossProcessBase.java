/*
 * Gives a cross process that ignores its arguments and always returns null from process.
 */
package com.ec.report.core.engine.cross;

import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;

public class CrossProcessBase implements CrossProcess {
	@Override
	public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
		return null;
	}
}
