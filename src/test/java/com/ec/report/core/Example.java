/*
 * Runnable demo that seeds an in-memory H2 in Oracle mode and binds a template from JSON. It fills
 * the template through ReportDataServiceImpl, with ReportTargets as the metadata, and prints the
 * resulting grid.
 */
package com.ec.report.core;

import com.ec.report.core.service.impl.ReportDataServiceImpl;
import com.krm.report.web.report.model.json.ReportFormateEntity;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/** Fills a template with fixed cells and one grouped area from an H2 report table, and prints the grid. */
public class Example {
	public static void main(String[] args) throws Exception {
		DataSource ds = Db.h2("example", "Oracle");
		Db.fill(ds);
		// Row 0 holds fixed cells outside any area. Read against the rows above, the area, header,
		// detail and summary bounds cover rows 1 to 3 and columns 0 to 1. queryables asks for
		// organ 0001 for report R.
		ReportFormateEntity template = Db.json("{dataMeta:{rows:["
				+ "[{data:'Cash :v',dataAreaType:'-1',generateFormat:'R.I1.AMT'},{dataAreaType:'-1',generateFormat:'dateformat(REPORTDATE)'}],"
				+ "[{data:'Item'},{data:'Amount'}],[{generateFormat:'{ITEM_ID}'},{generateFormat:'{AMT}'}],[{data:'Total'},{generateFormat:'sum({AMT})'}]]},"
				+ "dataArea:[{reportid:'R',page:2,pagerowsize:100,area:[1,0,3,1],header:[1,0,1,1],detail:[2,0,2,1],summary:[3,0,3,1],sortstr:[['{ITEM_ID}','asc']]}],"
				+ "queryables:{R:{organid:'0001',reportDate:'20240100'}}}", ReportFormateEntity.class);
		Map<String, Object> params = new HashMap<String, Object>();
		ReportFormateEntity filled = (ReportFormateEntity) new ReportDataServiceImpl().getReportBody(new ReportTargets(1, ds, "T_DATA"), template, params);
		System.out.print(filled.getDataMeta());
	}
}
