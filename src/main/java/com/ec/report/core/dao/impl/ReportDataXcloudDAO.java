/*
 * Reads report data from the store for dialect code 4 and supports loading only. loadReportData
 * builds a select for each source table, runs a row count and an optional group count, and streams
 * the rows to the DataProcessHandle. The save, sum, validate and validation-result methods all
 * throw a RuntimeException whatever their arguments, so callers must not use this class for writes
 * or checks.
 */
package com.ec.report.core.dao.impl;

import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.ResultSetProcessHandle;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.JDBCDataSet;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.engine.validate.Ruleable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xcloud数据访问实现，仅支持数据加载
 */
public class ReportDataXcloudDAO extends ReportDataBaseDAO implements ReportDataDAO {
	private final static Logger logger = LoggerFactory.getLogger(ReportDataXcloudDAO.class);
	
	/**
	 * Dialect code that identifies this implementation.
	 */
	@Override
	public int getType() {
		return 4;
	}

	@Override
	public String loadReportData(final TargetSupport ts,final EntryProcess entryprocess, Queryable querys, final String[][] groupss, final List<String[]> orders, final FormulaItemHandler fih,final boolean pdb) throws Exception {
		// entryprocess must be a DataProcessHandle, otherwise the cast throws ClassCastException.
		final DataProcessHandle dph = (DataProcessHandle)entryprocess;
		String reportdate=querys!=null?querys.getReportDate():"";	
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		StringBuffer sql = new StringBuffer();
		String sqlstr = null;
		try {
			for(final String tablestr:ts.getTableNnameMap().keySet()){
				// One buffer is reused for every table, so it is cleared first.
				sql.delete(0, sql.length());
				// Store type "2" selects the mapped columns from a named table; any other type
				// wraps tablestr as a subquery.
				if(StringUtil.equals(ts.getStoreType(), "2")){
					sql.append("select ");
					sql.append(ReportDAOUtil.buildSelectDataSql( ts.getTableNnameMap().get(tablestr) ));
					sql.append(" from ");
					sql.append(tablestr);
				}else{	
					sql.append(" select * from (").append(tablestr).append(") ");
				};

				// A fresh params list is filled by getWheres for each table, in the same order as
				// the placeholders in the returned WHERE text.
				List<Object> params = new ArrayList<Object>();
				String where = ReportDAOUtil.getWheres(querys, ts, querbuilerMap, params);

				if( where.length() > 0 ){
					sql.append(" where ").append(where);
				}	
			
				if(orders!=null&&orders.size()>0){
					sql.append(ReportDAOUtil.getOrderBys(orders,ts));
				}
				sqlstr = ReportDAOUtil.buildSQL(sql.toString(), fih);
				
				// The count wraps the final SQL and reuses the same params, and its result becomes
				// the detail total row count.
				String sqlcount="select count(0) from ("+sqlstr +") ";
				logger.debug("获取sqlcount:"+sqlcount);
				int count = ju.executeQuery(JdbcUtil.createJdbcSQL(sqlcount, params.toArray()));
				dph.setDetailTotalRow(count);
				// With groupss set, the grouped query is wrapped and its rows are counted to give
				// the trailer group count; an empty group list leaves no GROUP BY, so the count is
				// 1.
				if(groupss!=null) {
					String groupstr = ReportDAOUtil.buildGroupss(groupss,ts);
					groupstr = groupstr.length() > 0 ? " group by "+groupstr : "";
					sqlcount="select count(0) from (select count(0) from ("+sqlstr +") "+groupstr+")";
					logger.debug("获取sqlcount:"+sqlcount);
					int groupcount = ju.executeQuery(JdbcUtil.createJdbcSQL(sqlcount, params.toArray()));
					dph.setTrailerGroupRow(groupcount);
				}
			
				JdbcSQL js = JdbcUtil.createJdbcSQL(sqlstr, params.toArray());
				logger.debug(JdbcUtil.asString(js));
			
				// Each result set is wrapped in a JDBCDataSet and passed to dph.process with the
				// pdb flag.
				ju.executeQuery(js, new ResultSetProcessHandle(){

					@Override
					public void onProcess(ResultSet resultSet) throws SQLException {
						dph.process(new JDBCDataSet(resultSet), ts, null, pdb);
					}
				
				});
			}
		} finally {
			// Closed in finally so the connection is released if any query fails.
			ju.close();
		}
		
		// Returns the SQL of the last table processed, or null when ts has no tables.
		return sqlstr;
	}

	/**
	 * Writes are not supported, so the call throws without touching the store.
	 */
	@Override
	public void saveReportData(ReportData rd, FormulaItemHandler fih) throws Exception {
		throw new RuntimeException("saveReportData: Xcloud 不支持此操作.");
	}

	@Override
	public void sumReportData(String reportid, String organid, String subOrganIds, String reportdate, TargetSupport ts, Map<String, String> colMap, FormulaItemHandler fih)
			throws Exception, SQLException {
		// Summing across organs is not supported for this store.
		throw new RuntimeException("sumReportData: Xcloud 不支持此操作.");
	}

	@Override
	public void reportValidate(TargetSupport ts, String reportdate, Ruleable rule, FormulaItemHandler fih)
			throws Exception {
		// Rule validation is not supported; the shared validation tables are not written.
		throw new RuntimeException("reportValidate: Xcloud 不支持此操作.");

		
	}

	@Override
	public void deleteValidateResult(TargetSupport ts, String reportdate, FormulaItemHandler fih)
			throws Exception {
		// Validation results cannot be deleted here, as none are ever written.
		throw new RuntimeException("deleteValidateResult: Xcloud 不支持此操作.");
		
	}
	

	@Override
	public List<Map<String, String>> reportValidateLine(TargetSupport ts,
			Map<String, ReportValidateable> ruleMap, List<String> keys,
			FormulaItemHandler fih) {
		
		// No per-line validation is supported, so no list is returned.
		throw new RuntimeException("reportValidateLine: Xcloud 不支持此操作.");
		
	}
	
	@Override
	public List<Map<String, String>> viewReportValidateResult(TargetSupport ts,
			Map<String, ReportValidateable> ruleMap, List<String> keys,
			FormulaItemHandler fih) {
		
		// Validation results cannot be viewed here, as none are ever stored.
		throw new RuntimeException("viewReportValidateResult: Xcloud 不支持此操作.");
		
	}
	
}
