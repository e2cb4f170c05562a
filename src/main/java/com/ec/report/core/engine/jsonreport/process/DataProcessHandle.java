/*
 * Entry process that also carries the row counts of the detail and group-trailer sections.
 */
package com.ec.report.core.engine.jsonreport.process;

import com.ec.report.core.engine.EntryProcess;

public interface DataProcessHandle extends EntryProcess {

	public void setDetailTotalRow(int count);

	public int getDetailTotalRow();

	public void setTrailerGroupRow(int count);

	public int getTrailerGroupRow();
}
