/*
 * Base class for service tests. Before each test it rebuilds the shared H2 data and a
 * ReportTargets over T_DATA. report then wraps a template body with the fixed query and fills it.
 */
package com.ec.report.core;

import static com.ec.report.core.Db.json;

import com.ec.report.core.service.ReportDataService;
import com.ec.report.core.service.impl.ReportDataServiceImpl;
import com.krm.report.web.report.model.json.ReportFormateEntity;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;

/** ReportDataServiceImpl on H2 in MODE=Oracle, with a Targetbase subclass as the caller's metadata. */
public abstract class ServiceFixture {
	protected DataSource ds;
	protected ReportTargets targets;
	protected final ReportDataService service = new ReportDataServiceImpl();

	@BeforeEach
	void setUp() throws Exception {
		ds = Db.h2("service", "Oracle");
		Db.fill(ds);
		targets = new ReportTargets(1, ds, "T_DATA");
	}

	protected static Map<String, Object> params() {
		Map<String, Object> params = new HashMap<String, Object>();
		// REPORTDATE matches the date that fill writes.
		params.put("REPORTDATE", "20240100");
		params.put("A", "3");
		return params;
	}

	protected static final String QUERY = "queryables:{R:{organid:'0001',reportDate:'20240100'}}";

	protected ReportFormateEntity report(String json) {
		// The caller passes the template's members without outer braces and without queryables,
		// which QUERY supplies.
		return (ReportFormateEntity) service.getReportBody(targets, json("{" + json + "," + QUERY + "}", ReportFormateEntity.class), params());
	}

	protected static String cell(ReportFormateEntity rf, int r, int c) {
		// The cell must hold data, since a null data value makes toString throw
		// NullPointerException.
		return rf.getDataMeta().getRowColumn(r, c).getData().toString();
	}

}
