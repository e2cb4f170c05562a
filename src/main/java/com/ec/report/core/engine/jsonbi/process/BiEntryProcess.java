/*
 * Entry process for chart data that also reports a type code.
 */
package com.ec.report.core.engine.jsonbi.process;

import com.ec.report.core.engine.EntryProcess;

public interface BiEntryProcess extends EntryProcess {

	public byte getType();
}
