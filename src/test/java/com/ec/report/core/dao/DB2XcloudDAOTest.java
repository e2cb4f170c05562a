/*
 * Two end-to-end DAO checks. The DB2 one walks through save, sum, validate and delete on one
 * database. The Xcloud one, data-source type 4, covers grouped loads over one or two tables and a
 * refused write.
 */
package com.ec.report.core.dao;

import static com.ec.report.core.Db.fill;
import static com.ec.report.core.Db.rows;
import static com.ec.report.core.Db.target;
import static com.ec.report.core.dao.OracleDAOTest.fih;
import static com.ec.report.core.dao.OracleDAOTest.query;
import static com.ec.report.core.dao.OracleDAOTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ec.report.core.Db;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.service.ReportDataDAOFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The DB2 DAO on H2 in MODE=DB2, the Xcloud DAO on H2's default mode. */
class DB2XcloudDAOTest {

	@Test
	void db2SavesSumsValidatesByTheRulesOfTheDateAndDeletes() throws Exception {
		DataSource ds = Db.h2("db2", "DB2");
		fill(ds);
		TargetSupportbase ts = target(2, ds, "T_DATA");
		ReportDataDAO dao = ReportDataDAOFactory.getReportDataDAO(ts);

		ReportData rd = new ReportData();
		rd.bind(ts);
		rd.updateState("R.R^0001^20240100^I8.AMT", new ReportValue((byte) 1, 8.0));
		rd.updateState("R.R^0001^20240100^I9.AMT", new ReportValue((byte) 1, 9.0));
		dao.saveReportData(rd, fih());
		// A fresh ReportData sets only I9's NAME. The assertion shows the update touches that
		// column alone: I9 keeps AMT 9 and I8 keeps a null NAME.
		rd = new ReportData();
		rd.bind(ts);
		rd.updateState("R.R^0001^20240100^I9.NAME", new ReportValue((byte) 0, "nine's"));
		dao.saveReportData(rd, fih());
		assertEquals(Arrays.asList("I8|8|null", "I9|9|nine's"), rows(ds, "select ITEM_ID, cast(AMT as int), NAME from T_DATA where ITEM_ID in ('I8','I9') order by ITEM_ID"));

		Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0002','20240100','I1',1)");
		Map<String, String> colMap = new HashMap<String, String>();
		colMap.put("AMT", "'I1'");
		// Organ 0002 is the only sub-organ listed, and colMap limits AMT to item I1. The parent's
		// I1 becomes 1, replacing its seeded 10.
		dao.sumReportData("R", "0001", "'0002'", "20240100", ts, colMap, fih());
		assertEquals(Arrays.asList("1"), rows(ds, "select cast(AMT as int) from T_DATA where ORGAN_ID='0001' and ITEM_ID='I1'"));

		// A row on another date and a second table, T_DATA2, mapped as target AMT2, show which
		// rows validation reaches.
		Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240200','I3',100)",
				"drop table if exists T_DATA2", Db.DATA_TABLE.replace("T_DATA", "T_DATA2"), "insert into T_DATA2 (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240100','I6',60)");
		ts.addTarget("AMT2", "Amount two", (byte) 1, "T_DATA2", "AMT", (byte) 2, 0);
		// On this date AMT > 25 holds for I3, I4, I5 and T_DATA2's I6, storing 2; AMT > 35 holds
		// for I4 to I6, raising them to 6. AMT > 99 holds only for the other date's row, so it
		// adds nothing. Repeating type 2 leaves 6, not 12.
		dao.reportValidate(ts, "20240100", rule(2, "AMT > 25"), fih());
		dao.reportValidate(ts, "20240100", rule(3, "AMT > 35"), fih());
		dao.reportValidate(ts, "20240100", rule(5, "AMT > 99"), fih());
		dao.reportValidate(ts, "20240100", rule(2, "AMT > 25"), fih());
		assertEquals(Arrays.asList("I3|2", "I4|6", "I5|6", "I6|6"), rows(ds, "select ITEM_ID, AMT from T_VALID order by ITEM_ID"));
		dao.deleteValidateResult(ts, "20240100", fih());
		assertEquals(0, rows(ds, "select * from T_VALID").size());
		// There are nine rows: the five seeded, I8, I9, organ 0002's I1 and the other date's I3.
		// Deleting validation results leaves T_DATA untouched.
		assertEquals(9, rows(ds, "select * from T_DATA").size());
	}

	@Test
	void xcloudLoadsGroupedRowsAndRefusesWrites() throws Exception {
		DataSource ds = Db.h2("xcloud", null);
		fill(ds);
		TargetSupportbase ts = target(4, ds, "T_DATA");
		ReportDataDAO dao = ReportDataDAOFactory.getReportDataDAO(ts);
		Db.Rows rows = new Db.Rows("ITEM_ID");
		// AMT from 20 to 30 inclusive keeps I2 and I3, and ITEM_ID descending orders them I3, I2.
		// Their distinct NAMEs, b and c, make two groups.
		dao.loadReportData(ts, rows, query("AMT:{filedname:'AMT',operator:'[a,b]',filedValue:'20',filedValue1:'30'}"), new String[][] { { "{NAME}" } },
				Collections.singletonList(new String[] { "{ITEM_ID}", "desc" }), fih(), false);
		assertEquals(Arrays.asList("I3", "I2"), rows.values);
		assertEquals(2, rows.groups);
		// T_DATA2, holding I6 at 25, is mapped through AMT2 and ITEM2, so the same condition also
		// returns I6 from the second table.
		Db.exec(ds, "drop table if exists T_DATA2", Db.DATA_TABLE.replace("T_DATA", "T_DATA2"), "insert into T_DATA2 (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240100','I6',25)");
		ts.addTarget("AMT2", "Amount two", (byte) 1, "T_DATA2", "AMT", (byte) 2, 0);
		ts.addTarget("ITEM2", "Item two", (byte) 0, "T_DATA2", "ITEM_ID", (byte) 1, 0);
		Db.Rows both = new Db.Rows("ITEM_ID");
		dao.loadReportData(ts, both, query("AMT:{filedname:'AMT',operator:'[a,b]',filedValue:'20',filedValue1:'30'}"), null, null, fih(), false);
		assertEquals(Arrays.asList("I2", "I3", "I6"), both.values);
		// Saving through Xcloud throws a RuntimeException whose message names saveReportData.
		RuntimeException e = assertThrows(RuntimeException.class, () -> dao.saveReportData(new ReportData(), fih()));
		assertEquals("saveReportData: Xcloud 不支持此操作.", e.getMessage());
	}
}
