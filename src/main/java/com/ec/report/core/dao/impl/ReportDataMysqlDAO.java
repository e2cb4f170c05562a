/*
 * Persists, sums and validates report data with MySQL statements, each public method first running
 * the superclass version of the same call. saveReportData turns every changed item row into an
 * INSERT ... ON DUPLICATE KEY UPDATE upsert. sumReportData builds one INSERT ... SELECT sum(...)
 * GROUP BY statement per numeric indicator and hands the list to executeSum. reportValidate writes
 * rule results into the validation table and merges them with results already stored there.
 * keysSQL and validateStateSQL return MySQL expression fragments (concat_ws, locate, substr).
 */
package com.ec.report.core.dao.impl;

import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.EngineUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.validate.Ruleable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mysql数据库实现
 */
public class ReportDataMysqlDAO extends ReportDataBaseDAO implements ReportDataDAO {
	private final static Logger logger = LoggerFactory.getLogger(ReportDataMysqlDAO.class);
	
	/**
	 * Returned as the dialect code that reportValidate passes to rule.getSQL(getType()).
	 */
	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void saveReportData(ReportData rd, FormulaItemHandler fih) throws Exception {
		super.saveReportData(rd, fih);
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		TargetSupport ts = rd.getTargetSupport();
		// keys[i] from getTableKeys(item) is paired with primaryKyes.get(i), so both must list key
		// columns in the same order.
		List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
		try {
			// getUpdate() maps table name to item key to column to value, and one statement is run
			// per item.
			for (String tablestr : rd.getUpdate().keySet()) {
				Map<String, Map<String, ReportValue>> updateItmesMap = rd.getUpdate().get(tablestr);
				for (String item : updateItmesMap.keySet()) {
					Map<String, ReportValue> updateMap = updateItmesMap.get(item);
					String[] keys = ReportDAOUtil.getTableKeys(item);
					StringBuffer insertsql = new StringBuffer();
					StringBuffer valuessql = new StringBuffer();
					StringBuffer updatesql = new StringBuffer();
					List<Object> params = new ArrayList<Object>();
					for (int i = 0; i < primaryKyes.size(); i++) {
						String filed = primaryKyes.get(i).getTargetColumnName();
						// Key columns that also appear in updateMap are skipped here so they are
						// not listed twice; their value comes from updateMap instead.
						if (!updateMap.containsKey(filed)) {
							insertsql.append(filed).append(",");
							valuessql.append("?,");
							params.add(keys[i]);
						}
					}
					// Every updated column joins the insert list and the update list as
					// col=VALUES(col), e.g. keys ORGAN_ID,ITEM_ID with {AMT} give INSERT INTO t
					// (ORGAN_ID,ITEM_ID,AMT) VALUES (?,?,?) ON DUPLICATE KEY UPDATE
					// AMT=VALUES(AMT).
					for (String filed : updateMap.keySet()) {
						if (updatesql.length() > 0) {
							updatesql.append(",");
						}
						insertsql.append(filed).append(",");
						valuessql.append("?,");
						params.add(updateMap.get(filed).toString());
						updatesql.append(filed).append("=VALUES(").append(filed).append(")");
					}
					StringBuffer sql = new StringBuffer("INSERT INTO ").append(tablestr);
					// The substring calls drop the trailing comma left by the loops.
					sql.append(" (").append(insertsql.substring(0, insertsql.length() - 1)).append(")");
					sql.append(" VALUES (").append(valuessql.substring(0, valuessql.length() - 1)).append(")");
					sql.append(" ON DUPLICATE KEY UPDATE ").append(updatesql);
					// buildSQL rewrites the text with fih before the parameters are bound.
					JdbcSQL js = JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sql.toString(), fih), params.toArray());
					logger.debug(JdbcUtil.asString(js));
					ju.executeUpdate(js);
				}
			}
		} finally {
			// Closed in finally so the connection is released even when a statement throws.
			ju.close();
		}
	}

	@Override
	public void sumReportData(String reportid, String organid, String subOrganIds, String reportdate, TargetSupport ts, Map<String, String> colMap, FormulaItemHandler fih) throws Exception {
		super.sumReportData(reportid, organid, subOrganIds, reportdate, ts, colMap, fih);
		// After the base class work, the MySQL-specific overload below builds and runs the sum
		// statements.
		sumReportData(reportid, organid, subOrganIds, reportdate, ts, colMap);
	}

	/**
	 * 指标在所有子机构下汇总
	 * @param reportid 送审表
	 * @param organid 送审机构ID
	 * @param reportdate 送审日期
	 * @param colMap 需要汇总的指标内部字段及加载数据的表主键记录
	 * @throws Exception
	 * @throws SQLException
	 */
	public void sumReportData(String reportid, String organid, String subOrganIds, String reportdate, TargetSupport ts, Map<String, String> colMap) throws Exception, SQLException {
		// Logical column names are resolved through ts to the physical column names used in the
		// SQL.
		String colCurrency = ts.getTableColumnName("CURRENCY");
		String colItemId = ts.getTableColumnName("ITEM_ID");
		String colTablename = ts.getTableColumnName("REPORT_ID");
		String colOrganId = ts.getTableColumnName("ORGAN_ID");
		String colReportDate = ts.getTableColumnName("REPORT_DATE");
		String colCreateDate = ts.getTableColumnName("CREATE_DATE");

		final List<JdbcSQL> sqlList = new ArrayList<JdbcSQL>();
		// A null colMap builds nothing and skips executeSum.
		if(colMap!=null){
		
			for(Map.Entry<String,String> entry : colMap.entrySet()){
				String columnName = ts.getTableColumnName(entry.getKey()); //指标内部字段名称
				String tableName = ts.getFiledMap().get(entry.getKey()).getTargetTableName(); //指标内部字段所属数据表
				
				// Only indicators of double type are summed; the others are skipped.
				if(ReportValue.REPORT_VALUE_DOUBLE == ts.getFiledColumnType(entry.getKey())){
					//获取当前指标已经加载数据的ITEMID集合（即 tableName 字段 columnName集合）
					String itemIds  = entry.getValue();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					// Today's date as yyyyMMdd is written into the SQL as a literal, not bound.
					String createDate = sdf.format(System.currentTimeMillis());
					
					// params must follow placeholder order: organid, reportid, reportdate for
					// SELECT ?,?,?, then the sub-organ list, then reportid and reportdate for the
					// WHERE, then the item ids; bindList receives params at the point where each
					// IN list's values fall.
					List<Object> params = new ArrayList<Object>(Arrays.asList(organid, reportid, reportdate));
					String organs = ReportDAOUtil.bindList(subOrganIds, params);
					params.addAll(Arrays.asList(reportid, reportdate));
					String items = ReportDAOUtil.bindList(itemIds, params);
					StringBuffer sqlBuf = new StringBuffer();
					sqlBuf.append("INSERT INTO ").append(tableName).append(" (").append(colOrganId).append(",").append(colTablename).append(",").append(colReportDate).append(",").append(colCreateDate).append(",").append(colItemId).append(",").append(colCurrency).append(",").append(columnName).append(")");
					// Rows grouped per item across the sub-organs become one row under organid
					// with an empty currency, e.g. item X with 10 and 5 in two sub-organs gives
					// one row X=15.
					sqlBuf.append(" SELECT ?,?,?,'").append(createDate).append("',T2.").append(colItemId).append(",'',sum(T2.").append(columnName).append(")");
					sqlBuf.append(" FROM ").append(tableName).append(" T2 WHERE T2.").append(colOrganId).append(" IN (").append(organs).append(") and T2.").append(colTablename).append("=? and T2.").append(colReportDate).append("=? and T2.").append(colItemId).append(" in(").append(items).append(") GROUP BY T2.").append(colItemId);
					// An existing row with the same key has its value replaced by the new sum.
					sqlBuf.append(" ON DUPLICATE KEY UPDATE ").append(columnName).append("=VALUES(").append(columnName).append(")");
					sqlList.add(JdbcUtil.createJdbcSQL(sqlBuf.toString(), params.toArray()));
				}
			}

			// All statements collected above go to executeSum in a single call.
			executeSum(sqlList);
		}
	}

	@Override
	public void reportValidate(TargetSupport ts, String reportdate, Ruleable rule, FormulaItemHandler fih) throws Exception {
		super.reportValidate(ts, reportdate, rule, fih);
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		String reportDateColumn = ts.getTableColumnName("REPORT_DATE");
		String validateTable = ts.getValidateResultTable();
		String checkcolumname = ts.getTableColumnName(ReportDAOUtil.getFormulaFiled(rule.getFormula()));
		// The comma-joined key columns serve as both the insert column list and the select list.
		String keys = EngineUtil.join(ts.getPrimaryKeys(), ",", new Hook<String, RepportTarget>() {
			public String process(RepportTarget rt) {
				return rt.getTargetColumnName();
			}
		});
		try {
			// One INSERT ... SELECT is run per source table in the table-name map.
			for (String tablestr : ts.getTableNnameMap().keySet()) {
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO ").append(validateTable).append(" (").append(keys).append(",").append(checkcolumname).append(")");
				// rule.getType() is written as a literal into the check column of every row the
				// rule SQL matches.
				sql.append(" SELECT ").append(keys).append(",").append(rule.getType()).append(" FROM ").append(ReportDAOUtil.getTableNameSQL(ts.getStoreType(), tablestr)).append(" T2");
				List<Object> params = new ArrayList<Object>();
				// Without a report date column there is no date filter and no bound parameter.
				if (reportDateColumn != null) {
					sql.append(" where ").append(reportDateColumn).append(" = ? AND ").append(rule.getSQL(getType()));
					params.add(reportdate);
				} else {
					sql.append(" where ").append(rule.getSQL(getType()));
				}
				String column = validateTable + "." + checkcolumname;
				// A value already divisible by the rule type is kept; otherwise it is multiplied,
				// e.g. type 3 on stored 2 gives 6, and running type 3 again leaves 6, since 6 mod
				// 3 is 0.
				sql.append(" ON DUPLICATE KEY UPDATE ").append(column).append("=case when mod(").append(column).append(",").append(rule.getType()).append(")=0 then ")
						.append(column).append(" else ").append(column).append("*VALUES(").append(checkcolumname).append(") end");
				JdbcSQL js = JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sql.toString(), fih), params.toArray());
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			}
		} finally {
			ju.close();
		}
	}

	@Override
	protected String keysSQL(TargetSupport ts, final String alias) {
		// alias is prepended directly, so it must carry its dot, e.g. alias "T2." with
		// ORGAN_ID,ITEM_ID gives concat_ws('^',T2.ORGAN_ID,T2.ITEM_ID) `KEYS`.
		return "concat_ws('^'," + EngineUtil.join(ts.getPrimaryKeys(), ",", new Hook<String, RepportTarget>() {
			public String process(RepportTarget rt) {
				return alias + rt.getTargetColumnName();
			}
		}) + ") `KEYS`";
	}

	@Override
	protected String validateStateSQL(String validateStateColumn, String f, String field) {
		// A null state yields T2.f as char, a field missing from the state yields 'F', and
		// otherwise the one character after the field name and one separator is taken, e.g.
		// "AMT:T,QTY:F" with QTY: locate is 7, 7+3+1 is 11, which gives 'F'.
		String state = "T1." + validateStateColumn;
		String find = "locate('" + field + "'," + state + ")";
		return new StringBuilder("case when ").append(state).append(" is null then cast(T2.").append(f).append(" as char) else if(").append(find).append("=0,'F',substr(")
				.append(state).append(",").append(find).append("+length('").append(field).append("')+1,1)) end ").append(f).toString();
	}
}
