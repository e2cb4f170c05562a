/*
 * Receives values loaded per report and item, plus the target metadata.
 */
package com.ec.report.core.engine;

import java.util.Map;

public interface ReportDataBinding {
	void bindData(String reportid, String itemid, Map<String, ReportValue> values);

	void bindTargetSupport(TargetSupport ts);
}
