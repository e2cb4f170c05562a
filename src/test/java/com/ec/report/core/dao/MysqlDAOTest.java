/*
 * Runs the MySQL DAO, data-source type 5, against a running MariaDB server. Each test refills
 * T_DATA and adds CURRENCY and CREATE_DATE columns with matching targets. The tests then check a
 * grouped load, insert then update, the sub-organ sum, and rule validation with its line and view
 * reads.
 */
package com.ec.report.core.dao;

import static com.ec.report.core.Db.fill;
import static com.ec.report.core.Db.rows;
import static com.ec.report.core.Db.target;
import static com.ec.report.core.dao.OracleDAOTest.fih;
import static com.ec.report.core.dao.OracleDAOTest.query;
import static com.ec.report.core.dao.OracleDAOTest.rule;
import static com.ec.report.core.dao.OracleDAOTest.ruleMap;
import static com.ec.report.core.dao.OracleDAOTest.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.report.core.Db;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.service.ReportDataDAOFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** The MySQL DAO on the MariaDB server named by -Dmysql.url. */
class MysqlDAOTest {
	private DataSource ds;
	private TargetSupportbase ts;
	private ReportDataDAO dao;

	@BeforeEach
	void setUp() throws Exception {
		// The URL comes from the mysql.url system property, with a local default.
		ds = new MariaDbDataSource(System.getProperty("mysql.url", "jdbc:mariadb://127.0.0.1:3306/test?user=root"));
		fill(ds);
		// fill has just dropped and recreated T_DATA, so adding the two columns on every test does
		// not collide.
		Db.exec(ds, "alter table T_DATA add CURRENCY varchar(3), add CREATE_DATE varchar(8)");
		ts = target(5, ds, "T_DATA");
		ts.addTarget("CURRENCY", "Currency", (byte) 0, "T_DATA", "CURRENCY", (byte) 1, 0);
		ts.addTarget("CREATE_DATE", "Created", (byte) 0, "T_DATA", "CREATE_DATE", (byte) 1, 0);
		dao = ReportDataDAOFactory.getReportDataDAO(ts);
	}

	@Test
	void groupedLoadWithAWhereCondition() throws Exception {
		Db.Rows rows = new Db.Rows("ITEM_ID");
		dao.loadReportData(ts, rows, query("NAME:{filedname:'NAME',operator:'in',filedValue:\"'b','d','e'\"}"), new String[][] { { "{ORGAN_ID}" } },
				Collections.singletonList(new String[] { "{AMT}", "desc" }), fih(), false);
		// NAME in b, d, e keeps I2, I4 and I5, and AMT descending orders them I5, I4, I2. All
		// three share organ 0001, so there is one group.
		assertEquals(Arrays.asList("I5", "I4", "I2"), rows.values);
		assertEquals(3, rows.total);
		assertEquals(1, rows.groups);
	}

	@Test
	void saveInsertsThenUpdates() throws Exception {
		// The first pass inserts I9's AMT and I8's NAME, and the second updates both. In the
		// numeric(18,2) column, 7 reads back as 7.00, and x'7.0 keeps its apostrophe; each row's
		// other column stays null.
		for (double amt : new double[] { 12.5, 7 }) {
			ReportData rd = new ReportData();
			rd.bind(ts);
			rd.updateState("R.R^0001^20240100^I9.AMT", new ReportValue((byte) 1, amt));
			rd.updateState("R.R^0001^20240100^I8.NAME", new ReportValue((byte) 0, "x'" + amt));
			dao.saveReportData(rd, fih());
		}
		assertEquals(Arrays.asList("I8|null|x'7.0", "I9|7.00|null"), rows(ds, "select ITEM_ID, AMT, NAME from T_DATA where ITEM_ID in ('I8','I9') order by ITEM_ID"));
	}

	@Test
	void sumAddsSubOrganisationsIntoTheParent() throws Exception {
		Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0002','20240100','I1',1),('R','0003','20240100','I1',2),('R','0003','20240100','I7',4)");
		Map<String, String> colMap = new HashMap<String, String>();
		colMap.put("AMT", "'I1','I7'");
		// Sub-organs 0002 and 0003 give I1 = 1 + 2 = 3, replacing the parent's 10, and I7 = 4 as a
		// new parent row. I2 is not in colMap and keeps 20.
		dao.sumReportData("R", "0001", "'0002','0003'", "20240100", ts, colMap, fih());
		assertEquals(Arrays.asList("I1|3.00", "I2|20.00", "I7|4.00"), rows(ds, "select ITEM_ID, AMT from T_DATA where ORGAN_ID='0001' and ITEM_ID in ('I1','I2','I7') order by ITEM_ID"));
	}

	@Test
	void validateTwoRulesThenLineViewAndDelete() throws Exception {
		dao.reportValidate(ts, "20240100", rule(2, "AMT > 25"), fih());
		dao.reportValidate(ts, "20240100", rule(3, "AMT > 35"), fih());
		// AMT > 25 stores 2 for I3, I4 and I5, and AMT > 35 multiplies I4 and I5 up to 6.
		assertEquals(Arrays.asList("I3|2", "I4|6", "I5|6"), rows(ds, "select ITEM_ID, AMT from T_VALID order by ITEM_ID"));

		Db.exec(ds, "update T_DATA set VALIDATE_STATE='AMT:F' where ITEM_ID='I5'");
		Map<String, ReportValidateable> ruleMap = ruleMap(rule(2, "AMT > 45"), rule(3, "AMT < 15"));
		List<String> keys = Arrays.asList("R^0001^20240100^I1", "R^0001^20240100^I4", "R^0001^20240100^I5");
		// The line result is T where the row meets one of the rules: I1 through AMT < 15 and I5
		// through AMT > 45. It is F for I4 at 40.
		assertEquals("[{KEYS=R^0001^20240100^I1, ${AMT}=T}, {KEYS=R^0001^20240100^I4, ${AMT}=F}, {KEYS=R^0001^20240100^I5, ${AMT}=T}]",
				sorted(dao.reportValidateLine(ts, ruleMap, keys, fih())));
		// The view shows the stored product: 6 for I4 and null for I1, which has none. For I5 it
		// shows the F from VALIDATE_STATE in place of 6.
		assertEquals("[{KEYS=R^0001^20240100^I1, ${AMT}=null}, {KEYS=R^0001^20240100^I4, ${AMT}=6}, {KEYS=R^0001^20240100^I5, ${AMT}=F}]",
				sorted(dao.viewReportValidateResult(ts, ruleMap, keys, fih())));

		dao.deleteValidateResult(ts, "20240100", fih());
		assertEquals(0, rows(ds, "select * from T_VALID").size());
	}
}
