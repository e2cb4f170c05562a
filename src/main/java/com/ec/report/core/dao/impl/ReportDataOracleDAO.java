/*
 * Saves, aggregates and validates report data by sending MERGE statements, each of which updates a
 * matching row or inserts a new one. Each public method first runs the superclass version, then
 * builds SQL text in buffers with values bound as positional parameters, passes the text through
 * ReportDAOUtil.buildSQL with the formula handler, and executes it through JdbcUtil. When the
 * store type is "1", the table text is wrapped in parentheses before use. The primary key columns
 * from TargetSupport drive the ON clauses, and saving maps formula item keys onto those columns
 * through a static table of hooks.
 */
package com.ec.report.core.dao.impl;

import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.validate.Ruleable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataOracleDAO extends ReportDataBaseDAO implements ReportDataDAO {

	private static final Logger logger = LoggerFactory.getLogger(ReportDataBaseDAO.class);

	@Override
	public int getType() {
		// Type code 1 is passed to rule.getSQL in reportValidate, so the rule builds its condition
		// for this type.
		return 1;
	}

	@Override
	public void saveReportData(ReportData rd, FormulaItemHandler fih) throws Exception {
		// The base save runs before the connection is opened; the connection is closed in the
		// finally block even if a statement fails.
		super.saveReportData(rd, fih);
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		TargetSupport ts = rd.getTargetSupport();
		// These buffers are reused for every item, so they are cleared after each execution.
		StringBuffer sql = new StringBuffer();
		StringBuffer selectsql = new StringBuffer();
		StringBuffer insertsql = new StringBuffer();
		StringBuffer updatesql = new StringBuffer();
		StringBuffer valuessql = new StringBuffer();
		StringBuffer wheresql = new StringBuffer();
		try {
			// 按报表存储
			for (String tablestr : rd.getUpdate().keySet()) {
				String tableName = null;
				if (StringUtil.equals(ts.getStoreType(), "1")) {
					tableName = new StringBuilder("(").append(tablestr).append(")").toString();
				} else {
					tableName = tablestr;
				}
				// The update map is keyed by table, then by formula item key, then by column name,
				// ending in the value to store.
				Map<String, Map<String, ReportValue>> updateItmesMap = rd.getUpdate().get(tablestr);

				//得到元数据表的主键信息
				List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
				// The join condition is rebuilt for each table from the same primary key list.
				wheresql.delete(0, wheresql.length());
				for (RepportTarget rt : primaryKyes) {
					if (wheresql.length() > 0) {
						wheresql.append(" and ");
					}
					String columnname = rt.getTargetColumnName();
					// For key columns ORG and ITEM this gives "T1.ORG=T2.ORG and T1.ITEM=T2.ITEM".
					wheresql.append(new StringBuilder("T1.").append(columnname).append("=T2.").append(columnname).toString());
				}

				for (String item : updateItmesMap.keySet()) {
					Map<String, ReportValue> updateMap = updateItmesMap.get(item);
					//把公式的键转换为主键对应的键
					String[] keys = buildItem2Kyes(item, primaryKyes, fih.get("ORGAN").toString(), fih.get("REPORTDATE").toString());
					List<Object> params = new ArrayList<Object>();
					// buildSaveSQL appends to the buffers and adds params in the same order as the
					// '?' placeholders it writes into the select list.
					this.buildSaveSQL(selectsql, insertsql, valuessql, updatesql, updateMap, primaryKyes, keys, params);
					sql.append(new StringBuilder("MERGE INTO ").append(tableName).append(" T1 USING ").toString());
					// Selecting from dual yields a single source row T2 that holds the bound key
					// and field values.
					sql.append(new StringBuilder(" (SELECT ").append(selectsql).append(" from dual) T2 ON ").toString());
					// (T1.KEY1=T2.KEY1 and T1.KEY2=T2.KEY2)
					sql.append(new StringBuilder(" (").append(wheresql).append(") WHEN MATCHED THEN ").toString());
					sql.append(new StringBuilder(" UPDATE SET ").append(updatesql).append("  WHEN NOT MATCHED THEN ").toString());
					sql.append(new StringBuilder(" INSERT(").append(insertsql).append(")").toString());
					sql.append(new StringBuilder(" VALUES(").append(valuessql).append(")").toString());
					JdbcSQL js = JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sql.toString(), fih), params.toArray());
					logger.debug(JdbcUtil.asString(js));
					ju.executeUpdate(js);
					// Clearing is required: buildSaveSQL only appends, so leftover text would be
					// joined onto the next item's statement.
					selectsql.delete(0, selectsql.length());
					insertsql.delete(0, insertsql.length());
					updatesql.delete(0, updatesql.length());
					valuessql.delete(0, valuessql.length());
					sql.delete(0, sql.length());
				}
			}
		} finally {
			ju.close();
		}

	}

	/**
	 * Maps a key field name to a hook that picks its value from {formula key parts, organ id,
	 * report date}. For the key "R1.X.I9.USD", REPORT_ID gives "R1", ITEM_ID gives "I9" and
	 * CURRENCY gives "USD"; no hook reads the second part.
	 */
	static final Map<String, Hook<String, Object[]>> buildPrimaryKyes = new HashMap<String, Hook<String, Object[]>>();
	static {
		buildPrimaryKyes.put("ORGAN_ID", new Hook<String, Object[]>() {
			@Override
			public String process(Object[] obj) {
				return (String) obj[1]; //Object[0]=公式主键,Object[1]=ORGAN_ID,Object[2]=REPORT_DATE
			}
		});
		buildPrimaryKyes.put("REPORT_DATE", new Hook<String, Object[]>() {
			@Override
			public String process(Object[] obj) {
				return (String) obj[2]; //Object[0]=公式主键,Object[1]=ORGAN_ID,Object[2]=REPORT_DATE
			}
		});
		buildPrimaryKyes.put("REPORT_ID", new Hook<String, Object[]>() {
			@Override
			public String process(Object[] obj) {
				return ((String[]) obj[0])[0]; //Object[0]=公式主键,Object[1]=ORGAN_ID,Object[2]=REPORT_DATE
			}
		});
		buildPrimaryKyes.put("ITEM_ID", new Hook<String, Object[]>() {
			@Override
			public String process(Object[] obj) {
				return ((String[]) obj[0])[2]; //Object[0]=公式主键,Object[1]=ORGAN_ID,Object[2]=REPORT_DATE
			}
		});
		buildPrimaryKyes.put("CURRENCY", new Hook<String, Object[]>() {
			@Override
			public String process(Object[] obj) {
				return ((String[]) obj[0])[3]; //Object[0]=公式主键,Object[1]=ORGAN_ID,Object[2]=REPORT_DATE
			}
		});
	}

	/**
	 * Every primary key field must be one of the five registered names, otherwise saving a
	 * '.'-form key fails here.
	 */
	static Hook<String, Object[]> getBuildPrimaryKyesHook(String key) {
		if (buildPrimaryKyes.containsKey(key)) {
			return buildPrimaryKyes.get(key);
		} else {
			throw new RuntimeException(new StringBuilder("主键列:[").append(key).append("]无法解析成固定报表主键.").toString());
		}
	}

	/**
	 * 把^或.分隔的公式主键解析为元数据对应的主键值
	 */
	private String[] buildItem2Kyes(String item, List<RepportTarget> primaryKyes, String organid, String reportdate) {
		// A '^' key already lists the values in primary key order and is checked first, so a key
		// holding both separators is split on '^'; its part count is checked later in
		// buildSaveSQL.
		if (StringUtil.indexOf(item, '^') > -1) {
			return StringUtil.split(item, "\\^");
		} else if (StringUtil.indexOf(item, '.') > -1) {
			// For fields REPORT_ID, ORGAN_ID, ITEM_ID and the key "R1.X.I9", this yields {"R1",
			// organid, "I9"}, one entry per primary key.
			String[] fs = StringUtil.split(item, "\\.");
			String[] keys = new String[primaryKyes.size()];
			for (int i = 0; i < primaryKyes.size(); i++) {
				keys[i] = getBuildPrimaryKyesHook(primaryKyes.get(i).getTargetField()).process(new Object[] { fs, organid, reportdate });
			}
			return keys;
		} else {
			throw new RuntimeException("保存公式不包含引擎指定的[^]或者[.]符号");
		}
	}

	private void buildSaveSQL(StringBuffer selectSql, StringBuffer insertSql, StringBuffer valuesSql, StringBuffer updatesql, Map<String, ReportValue> updateFiledMap,
			List<RepportTarget> pk, String[] keys, List<Object> params) {
		// Only a '^' key can fail here, since the '.' form always builds exactly one value per
		// primary key.
		if (pk.size() != keys.length) {
			throw new RuntimeException(new StringBuilder("元数据定义和公式主键定义不符,元数据主键个数:[").append(pk.size()).append("]!=公式主键个数:[").append(keys.length).append("]").toString());
		}
		//把元数据的主键和值拼进SQL语句
		for (int i = 0; i < pk.size(); i++) {
			String filed = pk.get(i).getTargetColumnName();
			// A key column that is also an updated field is skipped here, so it is bound once,
			// with the value from the update map rather than from keys.
			if (!updateFiledMap.containsKey(filed)) {
				if (selectSql.length() > 0) {
					selectSql.append(",");
					insertSql.append(",");
					valuesSql.append(",");
				}
				// Every value is bound as text cast to varchar(4000), so the T2 columns are all
				// character values.
				selectSql.append(new StringBuilder("cast(? as varchar(4000)) as ").append(filed).toString());
				params.add(keys[i]);
				insertSql.append(filed);
				valuesSql.append(new StringBuilder("T2.").append(filed).toString());
			}
		}
		//把更新的字段放进SQL语句
		for (String filed : updateFiledMap.keySet()) {
			if (selectSql.length() > 0) {
				selectSql.append(",");
				insertSql.append(",");
				valuesSql.append(",");
			}

			if (updatesql.length() > 0) {
				updatesql.append(",");
			}

			selectSql.append(new StringBuilder("cast(? as varchar(4000)) as ").append(filed).toString());
			params.add(updateFiledMap.get(filed).toString());
			insertSql.append(filed);
			valuesSql.append(new StringBuilder("T2.").append(filed).toString());
			updatesql.append(new StringBuilder("T1.").append(filed).append("=T2.").append(filed).toString());

		}

	}

	/**
	 * For each column in colMap, it sums the values of the listed items across the sub-organs and
	 * merges the totals into the parent organ's rows for the same report and date. Only columns of
	 * double type are handled. The statements are collected first and run together through
	 * executeSum, which is only called when colMap is not null.
	 */
	@Override
	public void sumReportData(final String reportid, final String organid, final String subOrganIds, final String reportdate, final TargetSupport ts, Map<String, String> colMap,
			final FormulaItemHandler fih) throws Exception, SQLException {
		super.sumReportData(reportid, organid, subOrganIds, reportdate, ts, colMap, fih);

		// A null currency column makes every currency fragment empty, so rows are grouped and
		// matched by item alone.
		final String colCurrency = ts.getTableColumnName("CURRENCY");
		final String colItemId = ts.getTableColumnName("ITEM_ID");
		final String colReportId = ts.getTableColumnName("REPORT_ID");
		final String colOrganId = ts.getTableColumnName("ORGAN_ID");
		final String colReportDate = ts.getTableColumnName("REPORT_DATE");

		final List<JdbcSQL> sqlList = new ArrayList<JdbcSQL>();
		if (colMap != null) {
			for (Map.Entry<String, String> entry : colMap.entrySet()) {
				String columnName = ts.getTableColumnName(entry.getKey());
				// The source and target table is the one the field is mapped to, so both sides of
				// the MERGE read the same table.
				String tableName = ts.getFiledMap().get(entry.getKey()).getTargetTableName();
				if (StringUtil.equals(ts.getStoreType(), "1")) {
					tableName = new StringBuilder("(").append(tableName).append(")").toString();
				}
				// Columns of any other type are skipped, as they cannot be summed.
				if (ReportValue.REPORT_VALUE_DOUBLE == ts.getFiledColumnType(entry.getKey())) {
					String itemIds = entry.getValue();
					String t2Currencyselect;
					String t2insertvalue;
					String t2group;
					String t1insertvalue;
					String t1oncurrency;

					if (colCurrency != null) {
						t2Currencyselect = new StringBuilder(",").append(colCurrency).append(" as CURRENCY").toString();
						t2insertvalue = ",T2.CURRENCY";
						t2group = new StringBuilder(colCurrency).append(",").toString();
						t1insertvalue = new StringBuilder(",").append(colCurrency).toString();
						// Both sides are coalesced to a space so that rows with a null currency
						// still match each other.
						t1oncurrency = new StringBuilder(" and coalesce(T1.").append(colCurrency).append(",' ')=coalesce(T2.CURRENCY,' ')").toString();
					} else {
						t2Currencyselect = "";
						t2insertvalue = "";
						t2group = "";
						t1insertvalue = "";
						t1oncurrency = "";
					}

					// Param order follows the placeholders: sub-organ list, report id, date and
					// item list in USING, then organ, date and report id in ON, then organ, report
					// id and date in VALUES.
					List<Object> params = new ArrayList<Object>();
					String organs = ReportDAOUtil.bindList(subOrganIds, params);
					params.addAll(Arrays.asList(reportid, reportdate));
					String items = ReportDAOUtil.bindList(itemIds, params);
					params.addAll(Arrays.asList(organid, reportdate, reportid, organid, reportid, reportdate));
					StringBuffer sqlBuf = new StringBuffer();
					sqlBuf.append(new StringBuilder("MERGE INTO ").append(tableName).append(" T1 ").toString());

					// The source sums the column per item, and per currency when there is one,
					// over the sub-organs, and keeps only the listed items.
					sqlBuf.append(new StringBuilder(" USING (SELECT ").append(colItemId).append(" as ").append(colItemId).append(t2Currencyselect).append(", sum(").append(columnName)
							.append(") as ").append(columnName).append(" FROM ").append(tableName).append(" WHERE ").append(colOrganId).append(" IN (").append(organs).append(") and ")
							.append(colReportId).append("=? and ").append(colReportDate).append("=? and ").append(colItemId)
							.append(" in(").append(items).append(") GROUP BY ").append(t2group).append(colItemId).append(") T2 ").toString());

					sqlBuf.append(new StringBuilder(" ON (T1.").append(colItemId).append("=T2.").append(colItemId).append(" and T1.").append(colOrganId).append("=?")
							.append(" and T1.").append(colReportDate).append("=? and T1.").append(colReportId).append("=?")
							.append(t1oncurrency).append(") WHEN MATCHED THEN UPDATE SET T1.").append(columnName).append(" = T2.").append(columnName).toString());

					sqlBuf.append(new StringBuilder(" WHEN NOT MATCHED THEN INSERT (").append(colOrganId).append(",").append(colReportId).append(",").append(colReportDate).append(",")
							.append(colItemId).append(t1insertvalue).append(",").append(columnName).append(")").append(" VALUES (?,?,?")
							.append(",T2.").append(colItemId).append(t2insertvalue).append(",T2.").append(columnName).append(")").toString());

					// Statements are only built here and are executed after the loop.
					sqlList.add(JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sqlBuf.toString(), fih), params.toArray()));
				}
			}
			executeSum(sqlList);
		}
	}

	/**
	 * For each stored table, it merges the rows selected by the rule into the validate result
	 * table, keyed by the primary key columns. A new row stores the rule type in the checked
	 * column. A matched value is multiplied by the type unless it is already divisible by it. With
	 * type 2, an existing value of 3 gives 3 mod 2 = 1 and becomes 6, and a later run leaves 6
	 * unchanged, so each type is applied as a factor only once.
	 */
	@Override
	public void reportValidate(TargetSupport ts, final String reportdate, Ruleable rule, FormulaItemHandler fih) throws Exception {
		super.reportValidate(ts, reportdate, rule, fih);
		// When there is no report date column, the rule's condition alone filters the source rows.
		String reportDateColumn = ts.getTableColumnName("REPORT_DATE");

		// One connection serves all the tables and is closed in finally.
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		try {
			for (String tablestr : ts.getTableNnameMap().keySet()) {
				String tableName = null;
				if (StringUtil.equals(ts.getStoreType(), "1")) {
					tableName = new StringBuilder("(").append(tablestr).append(")").toString();
				} else {
					tableName = tablestr;
				}
				StringBuffer morgesql = new StringBuffer();

				StringBuffer selectsql = new StringBuffer();
				StringBuffer insertsql = new StringBuffer();
				StringBuffer updatesql = new StringBuffer();
				StringBuffer valuessql = new StringBuffer();
				StringBuffer wheresql = new StringBuffer();
				// 得到元数据表的主键信息
				List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
				for (RepportTarget rt : primaryKyes) {
					if (wheresql.length() > 0) {
						wheresql.append(" and ");
					}
					String columnname = rt.getTargetColumnName();
					wheresql.append(new StringBuilder("T1.").append(columnname).append("=T2.").append(columnname).toString());
					if (selectsql.length() > 0) {
						selectsql.append(",");
					}
					selectsql.append(columnname);

					if (insertsql.length() > 0) {
						insertsql.append(",");
					}
					insertsql.append(columnname);

					if (valuessql.length() > 0) {
						valuessql.append(",");
					}
					valuessql.append(new StringBuilder("T2.").append(columnname).toString());
				}
				// The checked column is the one named by the field referenced in the rule's
				// formula.
				String filed = ReportDAOUtil.getFormulaFiled(rule.getFormula());
				String checkcolumname = ts.getTableColumnName(filed);
				updatesql.append(new StringBuilder("T1.").append(checkcolumname).append("=case when mod(T1.").append(checkcolumname).append(",").append(rule.getType()).append(")=0 then T1.")
						.append(checkcolumname).append(" else T1.").append(checkcolumname).append("*T2.").append(checkcolumname).append(" end").toString());
				// The source offers the rule type as a constant under the checked column's name,
				// so T2 carries the factor used in the update and insert.
				selectsql.append(new StringBuilder(",").append(rule.getType()).append(" ").append(checkcolumname).toString());
				insertsql.append(new StringBuilder(",").append(checkcolumname).toString());
				valuessql.append(new StringBuilder(",T2.").append(checkcolumname).toString());
				morgesql.append(new StringBuilder("MERGE INTO ").append(ts.getValidateResultTable()).append(" T1").toString());
				morgesql.append(new StringBuilder(" USING(SELECT ").append(selectsql.toString()).append(" FROM ").append(tableName).toString());
				List<Object> params = new ArrayList<Object>();
				// The report date is the only bound parameter, and it is added only when the date
				// filter is written.
				if (reportDateColumn != null) {
					morgesql.append(new StringBuilder(" where ").append(reportDateColumn).append(" = ?").toString());
					params.add(reportdate);
					morgesql.append(new StringBuilder(" AND ").append(rule.getSQL(getType())).toString());
				} else {
					morgesql.append(new StringBuilder(" where ").append(rule.getSQL(getType())).toString());
				}
				morgesql.append(new StringBuilder(") T2 ON (").append(wheresql.toString()).append(")").toString());
				morgesql.append(" WHEN MATCHED THEN UPDATE SET ");
				morgesql.append(updatesql);
				morgesql.append(" WHEN NOT MATCHED THEN ");
				morgesql.append(new StringBuilder(" INSERT(").append(insertsql.toString()).append(") VALUES(").append(valuessql).append(")").toString());
				// The text passes through buildSQL with the handler before the date parameter is
				// bound.
				String sql = ReportDAOUtil.buildSQL(morgesql.toString(), fih);
				JdbcSQL js = JdbcUtil.createJdbcSQL(sql, params.toArray());
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			}
		} finally {
			ju.close();
		}
	}
}
