/*
 * Runs the report service's jobs against an H2 database and the shared targets. The jobs cover
 * filling fixed cells from formulas, saving edited or generated values, validating rules per
 * record and summing organs into one. They also cover building BI chart series, explaining and
 * computing formulas, and loading data from two tables at once. Results are read from the returned
 * objects or, for writes, straight from the tables. Expected values show AMT 10 to 50 for items I1
 * to I5 and parameter A equal to 3.
 */
package com.ec.report.core.service;

import static com.ec.report.core.Db.json;
import static com.ec.report.core.Db.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.report.core.Db;
import com.ec.report.core.ReportTargets;
import com.ec.report.core.ServiceFixture;
import com.ec.report.core.dao.OracleDAOTest;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.krm.report.web.report.model.json.BiEntry;
import com.krm.report.web.report.model.json.Graph;
import com.krm.report.web.report.model.json.Query;
import com.krm.report.web.report.model.json.ReportFormateEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The service jobs: fixed cells, saving, BI series, formulas, queries over several rules. */
public class ReportServiceTest extends ServiceFixture {

	@Test
	void fixedCellsAreFilledFromTheirFormulas() {
		// First cell: R.I1.AMT*2 = 10*2 = 20, and its persist formula expands to a key of report,
		// organ, date and item; second cell: 20+30+A = 53, written into the text at :v.
		ReportFormateEntity rf = report("dataMeta:{rows:[[{dataAreaType:'-1',generateFormat:'R.I1.AMT*2',persistFormat:'R.I1.AMT',unit:'dateformat(REPORTDATE)'},"
				+ "{data:'Total :v',dataAreaType:'-1',generateFormat:'R.I2.AMT+R.I3.AMT+A',unit:'1'}]]}");
		CellDataMetaable cell = rf.getDataMeta().getRowColumn(0, 0);
		assertEquals("20.000000", cell.getData().toString());
		assertEquals("2024年01月", cell.getUnit());
		assertEquals("R.R^0001^20240100^I1.AMT", cell.getPersistFormat());
		assertEquals("Total 53.000000", cell(rf, 0, 1));
	}

	@Test
	void aPersistFormulaCarriesItsKeysOnTheFirstCallWithKeyColumnsNamedOtherwise() {
		// Key columns are mapped to differently named source columns, yet the persist key still
		// carries the report, organ and date values.
		targets.srccols.put("ORGAN_ID", "BRANCH");
		targets.srccols.put("REPORT_DATE", "PERIOD");
		ReportFormateEntity rf = report("dataMeta:{rows:[[{dataAreaType:'-1',persistFormat:'R.I1.AMT'}]]}");
		assertEquals("R.R^0001^20240100^I1.AMT", rf.getDataMeta().getRowColumn(0, 0).getPersistFormat());
	}

	@Test
	void changedValuesAreSaved() throws Exception {
		final List<String> changes = new ArrayList<String>();
		for (String amt : new String[] { "9", "15" }) {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			// The map key is a persist key and the value holds the old and new text; I9 is not
			// among the base items.
			data.put("{R.R^0001^20240100^I9.AMT}", new String[] { "", amt });
			service.saveReportData(targets, "R", "0001", "20240100", data, params(), (f, o, n) -> changes.add(n));
		}
		// The callback receives each new value in turn, and the table keeps one row for I9 with
		// the last value 15, so the second save updates what the first one wrote.
		assertEquals(Arrays.asList("9", "15"), changes);
		assertEquals(Arrays.asList("15"), rows(ds, "select AMT from T_DATA where ITEM_ID='I9'"));
	}

	@Test
	void generatedValuesAreComputedThenSaved() throws Exception {
		// The formula R.I2.AMT*2+1 gives 20*2+1 = 41, which is written into I1's AMT.
		service.generateReportData(targets, "R", "0001", new String[][] { { "{R.R^0001^20240100^I1.AMT}", "R.I2.AMT*2+1" } }, "20240100", (f, o, n) -> {
		});
		assertEquals(Arrays.asList("41"), rows(ds, "select cast(AMT as int) from T_DATA where ITEM_ID='I1'"));
	}

	@Test
	void rulesAreValidatedAndViewedPerKeyWithTheFieldInAColumnNamedOtherwise() throws Exception {
		// AMT is renamed in both the data and result tables and mapped through srccols, so rules
		// are written against AMT_N while still keyed as ${AMT}.
		Db.exec(ds, "alter table T_DATA alter column AMT rename to AMT_N", "alter table T_VALID alter column AMT rename to AMT_N");
		targets.srccols.put("AMT", "AMT_N");
		TargetSupport ts = targets.getTargetSupport("R", "0001", "20240100");
		service.reportValidate(ts, "20240100", OracleDAOTest.ruleMap(OracleDAOTest.rule(2, "AMT_N > 25"), OracleDAOTest.rule(3, "AMT_N > 35")).get("${AMT}"));
		// Only records above 25 get a result row: I3 at 30 clears just the first rule and is
		// stored with 2, while I4 and I5 clear both and are stored with 6.
		assertEquals(Arrays.asList("I3|2", "I4|6", "I5|6"), rows(ds, "select ITEM_ID, AMT_N from T_VALID order by ITEM_ID"));
		List<String> keys = Arrays.asList("R^0001^20240100^I2", "R^0001^20240100^I4");
		Map<String, ReportValidateable> rules = OracleDAOTest.ruleMap(OracleDAOTest.rule(2, "AMT_N > 25"));
		// I2 at 20 fails the rule and I4 at 40 passes; viewing shows the stored result instead,
		// null for I2, which has no result row, and 6 for I4.
		assertEquals("[{KEYS=R^0001^20240100^I2, ${AMT}=F}, {KEYS=R^0001^20240100^I4, ${AMT}=T}]", OracleDAOTest.sorted(service.reportValidateLine(targets, "R", rules, keys)));
		assertEquals("[{KEYS=R^0001^20240100^I2, ${AMT}=null}, {KEYS=R^0001^20240100^I4, ${AMT}=6}]", OracleDAOTest.sorted(service.viewReportValidateResult(targets, "R", rules, keys)));
		String state = service.reportValidateLine(targets, "R", rules, keys.subList(0, 1)).get(0).get("${AMT}");
		assertEquals("F", state);
	}

	@Test
	void eachReportOrganAndDateKeepsItsOwnMetadata() {
		// Organ 0001 with date 20240100 and organ 00012024 with date 0100 join to the same text,
		// yet each pair gets its own target object.
		assertNotSame(targets.getTargetSupport("R", "0001", "20240100"), targets.getTargetSupport("R", "00012024", "0100"));
		assertEquals(1, targets.getTargetSupport("R", (Queryable) null).length);
		assertEquals("Report R", targets.getTargetSupport("R", null, null).getReportName());
	}

	@Test
	void aReadOnlyReportRefusesSumAndValidateOnAFreshTarget() {
		// Store operate type 1 makes the report read-only for both calls below.
		targets.storeOperateType = "1";
		RuntimeException sum = assertThrows(RuntimeException.class,
				() -> service.sumReportData("R", "0001", "'0002'", "20240100", targets.getTargetSupport("R", "0001", "20240100"), Collections.singletonMap("AMT", "'I1'")));
		// Organ 0002 is used so validation runs on a target not fetched before.
		RuntimeException validate = assertThrows(RuntimeException.class, () -> service.reportValidate(targets.getTargetSupport("R", "0002", "20240100"), "20240100",
				OracleDAOTest.ruleMap(OracleDAOTest.rule(2, "AMT > 25")).get("${AMT}")));
		assertTrue(sum.getMessage().contains("只读") && validate.getMessage().contains("只读"), sum.getMessage() + validate.getMessage());
	}

	@Test
	void sumMatchesTheCurrencyOrItsAbsenceOnEveryRun() throws Exception {
		for (String mode : new String[] { "Oracle", "DB2" }) {
			// Each mode gets its own freshly filled database, and DB2 mode is passed type 2 when
			// the target is built.
			DataSource db = Db.h2("currency" + mode, mode);
			Db.fill(db);
			// With the primary key gone, an organ can hold one item in several currencies; I2 has
			// no currency on any row.
			Db.exec(db, "alter table T_DATA drop primary key", "alter table T_DATA add CURRENCY varchar(3)", "update T_DATA set CURRENCY='CNY' where ITEM_ID<>'I2'",
					"insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, CURRENCY, AMT) values ('R','0002','20240100','I1','CNY',1),('R','0002','20240100','I1','USD',2),('R','0003','20240100','I1','USD',4),"
							+ "('R','0002','20240100','I2',null,5),('R','0003','20240100','I2',null,7)");
			TargetSupportbase ts = Db.target(mode.equals("DB2") ? 2 : 1, db, "T_DATA");
			ts.addTarget("CURRENCY", "Currency", (byte) 0, "T_DATA", "CURRENCY", (byte) 1, 0);
			for (int run = 0; run < 2; run++) {
				// Runs twice so the second sum must give the same result as the first.
				service.sumReportData("R", "0001", "'0002','0003'", "20240100", ts, Collections.singletonMap("AMT", "'I1','I2'"));
			}
			// Organ 0001 ends with the sums of 0002 and 0003 per item and currency: I1 CNY 1, I1
			// USD 2+4 = 6 and I2 without currency 5+7 = 12. Its own earlier I1 amount does not
			// remain.
			assertEquals(Arrays.asList("I1|CNY|1", "I1|USD|6", "I2|null|12"),
					rows(db, "select ITEM_ID, CURRENCY, cast(AMT as int) from T_DATA where ORGAN_ID='0001' and ITEM_ID in ('I1','I2') order by ITEM_ID, CURRENCY"), mode);
		}
	}

	@Test
	void biSeriesOfATwoDimensionChart() throws Exception {
		Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT, NAME) values ('R','0002','20240100','I1',7,'a')");
		BiEntry bi = new BiEntry();
		// Rows give two dimensions, name then organ, and cols one summed measure; name sorts
		// ascending and organ descending, which puts 0002 before 0001 under name a.
		bi.setEntry(json("{rows:[{field:'R.{NAME}',property:1},{field:'R.{ORGAN_ID}',property:1}],cols:[{field:'R.{AMT}',property:2,aggregate:2,text:'Amount'}],"
				+ "sorts:[{field:'R.{NAME}',order:1},{field:'R.{ORGAN_ID}',order:2}]}", Graph.class));
		Map<String, Queryable> queries = new HashMap<String, Queryable>();
		queries.put("R", json("{organid:'0001',reportDate:'20240100',conditionMap:{AMT:{filedname:'AMT',operator:'<',filedValue:'25'}}}", Query.class));
		bi.setQueryables(queries);
		bi.setType((byte) 2);
		// In type 2 the second row dimension supplies the legend; in type 3 below, the measure's
		// text Amount does.
		assertEquals("[{'xAxis':'a','legend':'0002','value1':'7'}, {'xAxis':'a','legend':'0001','value1':'10'}, {'xAxis':'b','legend':'0001','value1':'20'}]",
				service.getBiBody(targets, bi, params()).toString());
		bi.setType((byte) 3);
		assertEquals("[{'xAxis':'a','legend':'Amount','value1':'7'}, {'xAxis':'a','legend':'Amount','value1':'10'}, {'xAxis':'b','legend':'Amount','value1':'20'}]",
				service.getBiBody(targets, bi, params()).toString());
		Db.exec(ds, "update T_DATA set NAME='o''k' where ORGAN_ID='0002'");
		// A name holding a quote comes back with the quote escaped and, in ascending order, after
		// b.
		assertEquals("[{'xAxis':'a','legend':'Amount','value1':'10'}, {'xAxis':'b','legend':'Amount','value1':'20'}, {'xAxis':'o\\'k','legend':'Amount','value1':'7'}]",
				service.getBiBody(targets, bi, params()).toString());
		bi.setType((byte) 2);
		assertTrue(service.getBiBody(targets, bi, params()).toString().contains("{'xAxis':'o\\'k','legend':'0002','value1':'7'}"));
	}

	@Test
	void formulasAreExplainedAnalyzedAndComputed() {
		// The data reference is shown as report name, item label and field label, with the
		// parameter kept.
		assertEquals("Report R.Cash.Amount+A", service.getFormulaExplain(targets, "R", "0001", params(), "R.I1.AMT+A"));
		assertEquals(Collections.singleton("R.I1.AMT"), new java.util.HashSet<String>(service.explainExpression("R.I1.AMT+A*2")));
		assertEquals(Arrays.asList("A=3"), service.explainParams("R.I1.AMT+A*2", "R", "0001", params()));
		assertEquals(Arrays.asList("R", "I1", "AMT"), service.decompose("R.I1.AMT"));
		// R.I1.AMT, +, A, * and 2 make five tokens.
		assertEquals(5, service.analyze("R.I1.AMT+A*2").size());
		assertEquals("10.000000", service.makeReportValueHook("R", "0001", targets, params()).process("R.I1.AMT").toString());
		// Recalculation adds the parameter: 10 + A(3) = 13.
		assertEquals("13.000000", service.makeRecalculateHook("R", "0001", targets, params()).process("R.I1.AMT+A").toString());
	}

	@Test
	void aQueryOverTwoRulesReadsBothTables() throws Exception {
		Db.exec(ds, "drop table if exists T_DATA2", Db.DATA_TABLE.replace("T_DATA", "T_DATA2"),
				"insert into T_DATA2 (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240100','I6',60)");
		// One ReportTargets over T_DATA and T_DATA2, so the query yields targets for both tables.
		ReportTargets two = new ReportTargets(1, ds, "T_DATA", "T_DATA2");
		Query query = json("{reportDateFiled:'REPORT_DATE',conditionMap:{REPORT_DATE:{filedname:'REPORT_DATE',operator:'=',filedValue:'20240100'}}}", Query.class);
		Db.Rows rows = new Db.Rows("ITEM_ID");
		service.loadReportData(rows, query, null, Collections.singletonList(new String[] { "{ITEM_ID}", "asc" }), two.getTargetSupport("R", query),
				OracleDAOTest.fih());
		// Items I1 to I5 come from T_DATA and I6 from T_DATA2, merged in ascending ITEM_ID order.
		assertEquals(Arrays.asList("I1", "I2", "I3", "I4", "I5", "I6"), rows.values);
	}
}
