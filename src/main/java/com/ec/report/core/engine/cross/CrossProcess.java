/*
 * Marks an EntryProcess used for cross-table processing without adding any methods.
 */
package com.ec.report.core.engine.cross;

import com.ec.report.core.engine.EntryProcess;

public interface CrossProcess extends EntryProcess {

}
