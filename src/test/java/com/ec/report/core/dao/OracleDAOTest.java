/*
 * Exercises the Oracle DAO, data-source type 1, end to end. It covers fixed, grouped and aggregate
 * loads, every where operator, save, sub-organ sums, and rule validation with line and view reads.
 * It also checks the read-only refusal and how a table condition is inserted into select
 * statements. The static helpers build formula handlers, Query objects, rules and rule maps, and
 * the other DAO tests reuse them. setUp refills T_DATA before each test.
 */
package com.ec.report.core.dao;

import static com.ec.report.core.Db.fill;
import static com.ec.report.core.Db.json;
import static com.ec.report.core.Db.rows;
import static com.ec.report.core.Db.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.report.core.Db;
import com.ec.report.core.engine.FormulaExecHandler;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportContext;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.engine.sql.FromSqlParser;
import com.ec.report.core.engine.sql.SelectSqlBuilder;
import com.ec.report.core.engine.sql.SelectTableHandler;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.engine.validate.Ruleable;
import com.ec.report.core.service.ReportDataDAOFactory;
import com.krm.report.web.report.model.json.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Oracle DAO, run on H2 in MODE=Oracle. */
public class OracleDAOTest {
	protected DataSource ds;
	protected TargetSupportbase ts;
	protected ReportDataDAO dao;

	/**
	 * Protected hook: target passes this type into DataSourceConfig, so it and dataSource together
	 * decide which DAO the factory returns.
	 */
	protected int type() {
		return 1;
	}

	protected DataSource dataSource() {
		return Db.h2("oracle", "Oracle");
	}

	@BeforeEach
	void setUp() throws Exception {
		ds = dataSource();
		fill(ds);
		ts = target(type(), ds, "T_DATA");
		dao = ReportDataDAOFactory.getReportDataDAO(ts);
	}

	public static FormulaItemHandler fih() {
		// Builds a new handler on every call, for organ 0001 and the seeded date, with an empty
		// context and an empty parameter map.
		return new FormulaExecHandler("0001", "20240100", new ReportContext(), new HashMap<String, Object>());
	}

	protected static Query query(String conditions) {
		// conditions is the inside of conditionMap, with entries such as
		// AMT:{filedname:'AMT',operator:'>',filedValue:'15'}.
		return json("{organid:'0001',reportDate:'20240100',conditionMap:{" + conditions + "}}", Query.class);
	}

	public static Ruleable rule(final int type, final String sql) {
		// getFormula always returns ${AMT}, the key ruleMap files its rules under, and getSQL
		// ignores the database type.
		return new Ruleable() {
			public int getType() {
				return type;
			}

			public String getFormula() {
				return "${AMT}";
			}

			public String getSQL(int dbType) {
				return sql;
			}
		};
	}

	public static Map<String, ReportValidateable> ruleMap(Ruleable... rules) {
		final List<Ruleable> list = Arrays.asList(rules);
		Map<String, ReportValidateable> ruleMap = new HashMap<String, ReportValidateable>();
		ruleMap.put("${AMT}", new ReportValidateable() {
			public List<Ruleable> getRuleables() {
				return list;
			}
		});
		return ruleMap;
	}

	protected Map<String, String> loadFixed(TargetSupport target) throws Exception {
		final Map<String, String> bound = new TreeMap<String, String>();
		// A null target means the fixture's ts. The TreeMap sorts the bound keys, such as
		// R.I1.AMT, so two loads compare equal whatever their bind order.
		target = target == null ? ts : target;
		ReportDataDAOFactory.getReportDataDAO(target).loadReportData("R", "0001", "20240100", target, new ReportDataBinding() {
			public void bindData(String reportid, String itemid, Map<String, ReportValue> values) {
				bound.put(reportid + "." + itemid + ".AMT", values.get("AMT").toString());
			}

			public void bindTargetSupport(TargetSupport t) {
			}
		}, fih());
		return bound;
	}

	protected List<String> grouped(String conditions) throws Exception {
		Db.Rows rows = new Db.Rows("ITEM_ID");
		dao.loadReportData(ts, rows, query(conditions), null, Collections.singletonList(new String[] { "{ITEM_ID}", "asc" }), fih(), false);
		return rows.values;
	}

	@Test
	void fixedLoadBindsEveryItemOfATableAndOfASelect() throws Exception {
		// AMT's text carries six decimals, and all five seeded items bind.
		assertEquals("10.000000", loadFixed(null).get("R.I1.AMT"));
		assertEquals(5, loadFixed(null).size());
		// A select source with a ${REPORTDATE} placeholder must bind the same five values as the
		// plain table.
		TargetSupportbase select = target(type(), ds, "select * from T_DATA where REPORT_DATE='${REPORTDATE}'");
		assertEquals(loadFixed(null), loadFixed(select));
	}

	@Test
	void groupedLoadCountsRowsAndGroups() throws Exception {
		Db.Rows rows = new Db.Rows("ITEM_ID");
		String[][] groups = { { "{ORGAN_ID}" } };
		// AMT > 15 keeps I2 to I5, and AMT descending orders them I5, I4, I3, I2. A single organ
		// gives one group.
		dao.loadReportData(ts, rows, query("AMT:{filedname:'AMT',operator:'>',filedValue:'15'}"), groups,
				Collections.singletonList(new String[] { "{AMT}", "desc" }), fih(), true);
		assertEquals(Arrays.asList("I5", "I4", "I3", "I2"), rows.values);
		assertEquals(4, rows.total);
		assertEquals(1, rows.groups);
	}

	@Test
	void aggregateLoadGroupsAndOrders() throws Exception {
		// Organ 0002 adds one row of 5. Grouping by ORGAN_ID in descending order gives 0002 with
		// 5, then 0001 with 10 + 20 + 30 + 40 + 50 = 150.
		exec("insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0002','20240100','I1',5)");
		Db.Aggregates agg = new Db.Aggregates("ORGAN_ID", "AMT");
		dao.loadReportData(ts, agg, Arrays.asList("sum(R.{AMT})"), null, Arrays.asList("R.{ORGAN_ID}"),
				Collections.singletonList(new String[] { "R.{ORGAN_ID}", "desc" }), fih());
		assertEquals(Arrays.asList("ORGAN_ID=2.0,AMT=5.0", "ORGAN_ID=1.0,AMT=150.0"), agg.rows);
	}

	@Test
	void whereOperatorsQuoteStringsAndLeaveNumbersBare() throws Exception {
		// Each case is the operator, first value, second value and expected row count over AMT 10
		// to 50, and the operator doubles as the failure message. For example, (a,b] with 20 and
		// 40 keeps 30 and 40, giving 2. between and [a,b] include both ends, giving 3.
		String[][] cases = { { "=", "30", "", "1" }, { "!=", "30", "", "4" }, { "<", "30", "", "2" }, { "<=", "30", "", "3" }, { ">", "30", "", "2" },
				{ ">=", "30", "", "3" }, { "between", "20", "40", "3" }, { "(a,b)", "20", "40", "1" }, { "[a,b]", "20", "40", "3" },
				{ "(a,b]", "20", "40", "2" }, { "[a,b)", "20", "40", "2" }, { "in", "10,50", "", "2" }, { "not in", "10,50", "", "3" } };
		for (String[] c : cases) {
			assertEquals(Integer.parseInt(c[3]), grouped("AMT:{filedname:'AMT',operator:'" + c[0] + "',filedValue:'" + c[1] + "',filedValue1:'" + c[2] + "'}").size(), c[0]);
		}
		assertEquals(Arrays.asList("I1"), grouped("NAME:{filedname:'NAME',operator:'like',filedValue:'a%'}"));
		assertEquals(4, grouped("NAME:{filedname:'NAME',operator:'not like',filedValue:'a%'}").size());
		assertEquals(Arrays.asList("I2", "I3", "I4"), grouped("NAME:{filedname:'NAME',operator:'between',filedValue:'b',filedValue1:'d'}"));
		// Both conditions must hold: NAME = c and AMT > 20 leave only I3.
		assertEquals(Arrays.asList("I3"), grouped("NAME:{filedname:'NAME',operator:'=',filedValue:'c'},AMT:{filedname:'AMT',operator:'>',filedValue:'20'}"));
		StringBuilder many = new StringBuilder("1");
		for (int i = 2; i <= 1000; i++) {
			many.append(",").append(i);
		}
		Db.Rows rows = new Db.Rows("ITEM_ID");
		String sql = dao.loadReportData(ts, rows, query("AMT:{filedname:'AMT',operator:'in',filedValue:'" + many + "'}"), null, null, fih(), false);
		assertEquals(5, rows.values.size());
		// The returned SQL binds every value as a parameter. It splits the 1000 values into an in
		// list of 990 placeholders or-ed with a second list for the rest.
		assertTrue(sql.contains("(AMT in (" + String.join(",", Collections.nCopies(990, "?")) + ") or AMT in (?,"), sql);
		assertEquals(0, grouped("AMT:{filedname:'AMT',operator:'not in',filedValue:'" + many + "'}").size());
		// The doubled quote stores O'Brien, and the next three loads show that an apostrophe still
		// matches under =, in and a closed range.
		exec("update T_DATA set NAME='O''Brien' where ITEM_ID='I5'");
		assertEquals(Arrays.asList("I5"), grouped("NAME:{filedname:'NAME',operator:'=',filedValue:\"O'Brien\"}"));
		assertEquals(Arrays.asList("I2", "I5"), grouped("NAME:{filedname:'NAME',operator:'in',filedValue:\"'b','O'Brien'\"}"));
		assertEquals(Arrays.asList("I5"), grouped("NAME:{filedname:'NAME',operator:'[a,b]',filedValue:\"O'Brien\",filedValue1:\"O'Brien\"}"));
	}

	@Test
	void saveInsertsThenUpdates() throws Exception {
		// The first save inserts I9 and the second updates it; numeric(18,2) reads back with two
		// decimals.
		save("I9", 12.5);
		assertEquals(Arrays.asList("12.50"), rows(ds, "select AMT from T_DATA where ITEM_ID='I9'"));
		save("I9", 7);
		assertEquals(Arrays.asList("7.00"), rows(ds, "select AMT from T_DATA where ITEM_ID='I9'"));
		ReportData rd = new ReportData();
		rd.bind(ts);
		// The key is report R, then the four key values joined by ^, then the target. Setting only
		// NAME keeps AMT at 7.00.
		rd.updateState("R.R^0001^20240100^I9.NAME", new ReportValue((byte) 0, "O'Brien"));
		dao.saveReportData(rd, fih());
		assertEquals(Arrays.asList("7.00|O'Brien"), rows(ds, "select AMT, NAME from T_DATA where ITEM_ID='I9'"));
	}

	protected void save(String item, double amt) throws Exception {
		ReportData rd = new ReportData();
		rd.bind(ts);
		rd.updateState("R.R^0001^20240100^" + item + ".AMT", new ReportValue((byte) 1, amt));
		dao.saveReportData(rd, fih());
	}

	@Test
	void sumAddsSubOrganisationsIntoTheParent() throws Exception {
		// Sub-organs 0002 and 0003 hold I1 values 1 and 2, plus an I7 of 4 that the parent lacks.
		exec("insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0002','20240100','I1',1)",
				"insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0003','20240100','I1',2)",
				"insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0003','20240100','I7',4)");
		Map<String, String> colMap = new HashMap<String, String>();
		colMap.put("AMT", "'I1','I7'");
		dao.sumReportData("R", "0001", "'0002','0003'", "20240100", ts, colMap, fih());
		// Parent I1 becomes 3 in place of 10, I7 is added with 4, and I2, outside colMap, keeps
		// 20. The int cast hides the column's scale.
		assertEquals(Arrays.asList("I1|3", "I2|20", "I7|4"), rows(ds, "select ITEM_ID, cast(AMT as int) from T_DATA where ORGAN_ID='0001' and ITEM_ID in ('I1','I2','I7') order by ITEM_ID"));
	}

	@Test
	void validateKeepsTheProductOfRuleTypesThenDeletes() throws Exception {
		exec("drop table if exists T_DATA2", Db.DATA_TABLE.replace("T_DATA", "T_DATA2"), "insert into T_DATA2 (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240100','I6',60)");
		ts.addTarget("AMT2", "Amount two", (byte) 1, "T_DATA2", "AMT", (byte) 2, 0);
		// AMT > 25 stores 2 for I3, I4, I5 and T_DATA2's I6, and AMT > 35 multiplies I4 to I6 up
		// to 6. Running type 2 again leaves 6, so each type counts once.
		dao.reportValidate(ts, "20240100", rule(2, "AMT > 25"), fih());
		dao.reportValidate(ts, "20240100", rule(3, "AMT > 35"), fih());
		dao.reportValidate(ts, "20240100", rule(2, "AMT > 25"), fih());
		assertEquals(Arrays.asList("I3|2", "I4|6", "I5|6", "I6|6"), rows(ds, "select ITEM_ID, AMT from T_VALID order by ITEM_ID"));
		dao.deleteValidateResult(ts, "20240100", fih());
		assertEquals(0, rows(ds, "select * from T_VALID").size());
	}

	@Test
	void validateLineAndViewReadEachKey() throws Exception {
		// Only type 3 runs, so T_VALID holds 3 for I4 and I5; I5's VALIDATE_STATE is then set to
		// AMT:T.
		dao.reportValidate(ts, "20240100", rule(3, "AMT > 35"), fih());
		exec("update T_DATA set VALIDATE_STATE='AMT:T' where ITEM_ID='I5'");
		Map<String, ReportValidateable> ruleMap = ruleMap(rule(2, "AMT > 25"), rule(3, "AMT < 15"));
		List<String> keys = Arrays.asList("R^0001^20240100^I1", "R^0001^20240100^I2", "R^0001^20240100^I4", "R^0001^20240100^I5", "R^0001^20240100^O'B");
		// The line result is T where a rule holds: I1 by AMT < 15, and I4 and I5 by AMT > 25. It
		// is F for I2 at 20. The O'B key has no row and yields no entry.
		assertEquals("[{KEYS=R^0001^20240100^I1, ${AMT}=T}, {KEYS=R^0001^20240100^I2, ${AMT}=F}, {KEYS=R^0001^20240100^I4, ${AMT}=T}, {KEYS=R^0001^20240100^I5, ${AMT}=T}]",
				sorted(dao.reportValidateLine(ts, ruleMap, keys, fih())));
		// The view gives null where no result is stored, 3 for I4, and for I5 the state's T in
		// place of its 3.
		assertEquals("[{KEYS=R^0001^20240100^I1, ${AMT}=null}, {KEYS=R^0001^20240100^I2, ${AMT}=null}, {KEYS=R^0001^20240100^I4, ${AMT}=3}, {KEYS=R^0001^20240100^I5, ${AMT}=T}]",
				sorted(dao.viewReportValidateResult(ts, ruleMap, keys, fih())));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String sorted(List list) {
		List<String> rows = new ArrayList<String>();
		for (Object m : list) {
			// Reverse key order prints KEYS before ${AMT}, and sorting the rows as strings makes
			// the result independent of the DAO's list order.
			Map sorted = new TreeMap(Collections.reverseOrder());
			sorted.putAll((Map) m);
			rows.add(sorted.toString());
		}
		Collections.sort(rows);
		return rows.toString();
	}

	@Test
	void readOnlyStoreRefusesWrites() throws Exception {
		// A DAO is fetched from the factory after ts is switched to read-only, and both of its
		// writing calls must throw RuntimeException.
		ts.setStoreOperateType(ReportDataDAO.STORE_OPERATE_TYPE_READ);
		ReportDataDAO readOnly = ReportDataDAOFactory.getReportDataDAO(ts);
		assertThrows(RuntimeException.class, () -> readOnly.sumReportData("R", "0001", "'0002'", "20240100", ts, new HashMap<String, String>(), fih()));
		assertThrows(RuntimeException.class, () -> readOnly.deleteValidateResult(ts, "20240100", fih()));
	}

	protected void exec(String... sqls) throws Exception {
		Db.exec(ds, sqls);
	}

	@Test
	void tableConditionIsInsertedIntoASelect() throws Exception {
		String built = tableCondition("select * from T_DATA where AMT > 15 order by ITEM_ID");
		assertTrue(built.contains("T_DATA.AMT < 45"), built);
		// AMT > 15 together with the inserted AMT < 45 leaves I2, I3 and I4; the star is swapped
		// for ITEM_ID to read a single column.
		assertEquals(Arrays.asList("I2", "I3", "I4"), rows(ds, built.replace("*", "ITEM_ID")));
		built = tableCondition("select a.ITEM_ID from T_DATA a, (select ITEM_ID, AMT from T_DATA where AMT > 15) b where a.ITEM_ID = b.ITEM_ID order by a.ITEM_ID");
		// In a nested select, the condition goes into both where clauses. The ${tablename} flag is
		// replaced by T_DATA inside and by alias a outside.
		assertTrue(built.contains("where T_DATA.AMT < 45 and  AMT > 15) b where a.AMT < 45 and  a.ITEM_ID"), built);
		assertEquals(Arrays.asList("I2", "I3", "I4"), rows(ds, built));
		assertEquals(Arrays.asList("I2", "I3", "I4"), rows(ds, tableCondition("select person.ITEM_ID from T_DATA person where AMT > 15 order by ITEM_ID")));
	}

	private static String tableCondition(String sql) {
		// The handler claims only T_DATA and supplies a condition written with the flag that
		// getFlag returns.
		SelectSqlBuilder ssb = new SelectSqlBuilder(sql, new SelectTableHandler() {
			public boolean containsKey(String tablename) {
				return tablename.equals("T_DATA");
			}

			public String getFlag() {
				return "${tablename}";
			}

			public String getSql(String tableName) {
				return "${tablename}.AMT < 45";
			}
		});
		// parseTable must walk the SQL into the builder before buildSqL assembles the result.
		FromSqlParser.parseTable(sql, ssb);
		return ssb.buildSqL();
	}
}
