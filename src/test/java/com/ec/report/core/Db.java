/*
 * Test helpers shared by the DAO and service tests. They provide an in-memory H2 or a MariaDB data
 * source, a seeded T_DATA table, row dumps as strings, and the TargetSupportbase metadata matching
 * that table. They also provide Gson parsing and two handlers that record what a load produced.
 * fill recreates both tables, so it runs before any load that uses the metadata from target.
 */
package com.ec.report.core;

import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.TargetSupportbase;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.service.DataSourceConfig;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/** Test databases: H2 in a compatibility mode, or the MariaDB server, with one report table. */
public class Db {
	public static final Gson GSON = new Gson();

	/**
	 * The four-column primary key matches the four key targets built in target and the key
	 * mappings of ReportTargets.
	 */
	public static final String DATA_TABLE = "create table T_DATA (REPORT_ID varchar(10), ORGAN_ID varchar(10), REPORT_DATE varchar(8), ITEM_ID varchar(10),"
			+ " AMT numeric(18,2), NAME varchar(20), VALIDATE_STATE varchar(100), primary key (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID))";

	public static final String VALIDATE_TABLE = "create table T_VALID (REPORT_ID varchar(10), ORGAN_ID varchar(10), REPORT_DATE varchar(8), ITEM_ID varchar(10),"
			+ " AMT int, primary key (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID))";

	public static DataSource h2(String name, String mode) {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so each helper's fresh connection sees earlier tables; a null mode leaves H2's default.
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1" + (mode == null ? "" : ";MODE=" + mode));
		return ds;
	}

	public static void exec(DataSource ds, String... sqls) throws SQLException {
		// One statement runs every SQL in order; the first failure stops the rest and propagates
		// to the caller.
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/** every row, its columns joined by "|" */
	public static List<String> rows(DataSource ds, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				// JDBC columns are 1-based, and a SQL NULL comes back as a null String that
				// appends as the text null, so a row reads like I8|8|null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/** T_DATA with items I1..I5 of report R, organ 0001, 20240100: AMT 10..50, NAME a..e */
	public static void fill(DataSource ds) throws SQLException {
		// Dropping both tables first lets every test start from the same five rows.
		exec(ds, "drop table if exists T_DATA", "drop table if exists T_VALID", DATA_TABLE, VALIDATE_TABLE);
		for (int i = 1; i <= 5; i++) {
			// For i = 3 this inserts item I3 with AMT 30 and NAME c, leaving VALIDATE_STATE NULL.
			exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT, NAME) values ('R','0001','20240100','I" + i + "'," + i * 10 + ",'"
					+ (char) ('a' + i - 1) + "')");
		}
	}

	/** the metadata of T_DATA, as a caller's Targetbase would build it */
	public static TargetSupportbase target(int type, DataSource ds, String table) {
		TargetSupportbase ts = new TargetSupportbase();
		ts.setReportid("R");
		ts.setReportName("Report R");
		// The store type is "1" when the source text starts with lowercase select, as in
		// OracleDAOTest's select-based target, and "2" otherwise.
		ts.setStoreType(table.startsWith("select") ? "1" : "2");
		ts.setStoreOperateType(2);
		ts.setValidateResultTable("T_VALID");
		ts.setDataSourceConfig(new DataSourceConfig(type, ds));
		String[] keys = { "REPORT_ID", "ORGAN_ID", "REPORT_DATE", "ITEM_ID" };
		for (int i = 0; i < keys.length; i++) {
			// The last argument numbers the key columns 1 to 4 in the order of T_DATA's primary
			// key; the three other targets pass 0.
			ts.addTarget(keys[i], keys[i], (byte) 0, table, keys[i], (byte) 1, i + 1);
		}
		ts.addTarget("AMT", "Amount", (byte) 1, table, "AMT", (byte) 2, 0);
		ts.addTarget("NAME", "Name", (byte) 0, table, "NAME", (byte) 2, 0);
		ts.addTarget("VALIDATE_STATE", "State", (byte) 0, table, "VALIDATE_STATE", (byte) 1, 0);
		ts.addItem("I1", "Item one");
		ts.primaryKeysSort();
		return ts;
	}

	public static <T> T json(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	/** a grouped-load handle that keeps the counts and one column of every row */
	public static class Rows implements DataProcessHandle {
		public final List<String> values = new ArrayList<String>();
		/**
		 * Both counts stay -1 until the engine calls the matching setter, so a test can tell an
		 * unreported count from zero.
		 */
		public int total = -1;
		public int groups = -1;
		private final String column;

		public Rows(String column) {
			this.column = column;
		}

		public Object process(DataResultSet rs, TargetSupport ts, Object columns, boolean pdb) {
			// Drains the whole result set, keeping one column per row in read order; the tests
			// never use the null return.
			while (rs.next()) {
				values.add(rs.getString(column));
			}
			return null;
		}

		public void setDetailTotalRow(int count) {
			total = count;
		}

		public int getDetailTotalRow() {
			return total;
		}

		public void setTrailerGroupRow(int count) {
			groups = count;
		}

		public int getTrailerGroupRow() {
			return groups;
		}
	}

	/** an aggregate-load process that keeps every row as "col=value,..." */
	public static class Aggregates implements EntryProcess {
		public final List<String> rows = new ArrayList<String>();
		private final String[] columns;

		public Aggregates(String... columns) {
			this.columns = columns;
		}

		public Object process(DataResultSet rs, TargetSupport ts, Object cols, boolean pdb) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (String c : columns) {
					// Each column is read as value type 1 and printed as a double, so ORGAN_ID
					// 0002 appears as 2.0 and a row reads ORGAN_ID=2.0,AMT=5.0.
					sb.append(sb.length() > 0 ? "," : "").append(c).append("=").append(rs.getValue(c, (byte) 1).getDoubleValue());
				}
				rows.add(sb.toString());
			}
			return null;
		}
	}
}
