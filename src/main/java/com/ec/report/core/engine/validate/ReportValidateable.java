/*
 * Supplies the list of validation rules for a report.
 */
package com.ec.report.core.engine.validate;

import java.util.List;

public interface ReportValidateable {
	
	List<Ruleable> getRuleables();
	
}
