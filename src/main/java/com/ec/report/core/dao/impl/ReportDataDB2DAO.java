/*
 * Writes report data, roll-up sums and validation results to a DB2 database as generated MERGE and
 * DELETE statements. Each public method first runs the superclass version of itself and then does
 * its DB2-specific work. Saving and validation open one JdbcUtil on the shared data source and
 * timeout, run one statement per item or table, and close it in a finally block. Summing instead
 * collects its statements and hands them to executeSum. Every statement passes through
 * ReportDAOUtil.buildSQL with the formula handler before its parameters are bound in placeholder
 * order.
 */
package com.ec.report.core.dao.impl;

import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.validate.Ruleable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataDB2DAO extends ReportDataBaseDAO implements ReportDataDAO{

	private static final Logger logger = LoggerFactory.getLogger(ReportDataDB2DAO.class);
	
	@Override
	public int getType() {
		// This value is passed to rule.getSQL in reportValidate, so it selects which rule SQL text
		// is used for this database.
		return 2;// 数据库类型
	}

	@Override
	public void saveReportData(ReportData rd,FormulaItemHandler fih) throws Exception {
		super.saveReportData(rd,fih);
		// One connection helper serves every MERGE of this call and is closed in the finally block
		// even when a statement fails.
		JdbcUtil ju = new JdbcUtil(ds,timeout);//TODO 要设置时间
		TargetSupport ts = rd.getTargetSupport();
		StringBuffer sql = new StringBuffer();
		StringBuffer selectsql = new StringBuffer();
		StringBuffer insertsql = new StringBuffer();
		StringBuffer updatesql = new StringBuffer();
		StringBuffer valuessql = new StringBuffer();
		StringBuffer wheresql = new StringBuffer();
		try{
			// The update map is keyed by table, then by item key, then by column name.
			for(String tablestr :rd.getUpdate().keySet()){
				String tableName = "";
				// 2.拼主键的sql merge语句
				if(StringUtil.equals(ts.getStoreType(), "1")){
					tableName = new StringBuilder().append("(").append(tablestr).append(")").toString();
				}else{
					tableName = tablestr;
				}
				Map<String,Map<String,ReportValue>> updateItmesMap = rd.getUpdate().get(tablestr);
				// The ON condition is built once per table from the primary key columns, for
				// example "T1.ORGAN_ID=T2.ORGAN_ID and T1.ITEM_ID=T2.ITEM_ID", and is reused for
				// every item of that table.
				List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
				for(RepportTarget rt:primaryKyes){
					if(wheresql.length()>0)
						wheresql.append(" and ");
					String columnname = rt.getTargetColumnName();
					wheresql.append(new StringBuilder().append("T1.").append(columnname).append("=T2.").append(columnname).toString());
				}
					for(String item : updateItmesMap.keySet()){

						Map<String, ReportValue> updateMap = updateItmesMap.get(item);
						// The item key holds the primary key values joined by "^", in the same
						// order as getPrimaryKeys; "A^B" gives keys ["A","B"].
						String[] keys = item.split("\\^");
						List<Object> params = new ArrayList<Object>();
					    buildSaveSQL(selectsql,insertsql,valuessql,updatesql,updateMap,primaryKyes,keys,params);
						
					sql.append(new StringBuilder().append("MERGE INTO ").append(tableName).append(" T1 USING ").toString());
					// SYSIBM.SYSDUMMY1 is DB2's one-row catalog table, so T2 is a single row made
					// only of the bound values.
					sql.append(new StringBuilder().append(" (SELECT ").append(selectsql).append(" from SYSIBM.SYSDUMMY1) T2").toString());
					sql.append(new StringBuilder().append(" ON ").append(" (").append(wheresql).append(") ").append("WHEN MATCHED THEN ").toString());
					sql.append(new StringBuilder().append(" UPDATE SET ").append(updatesql).append("  WHEN NOT MATCHED THEN ").toString()); 
					sql.append(new StringBuilder().append(" INSERT(").append(insertsql).append(")").toString());
					sql.append(new StringBuilder().append(" VALUES(").append(valuessql).append(")").toString());
					// The params list is filled by buildSaveSQL in the same order as the markers
					// appear in the select list, which is the only place markers occur in this
					// statement.
					JdbcSQL js = JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sql.toString(), fih), params.toArray());
					logger.debug(JdbcUtil.asString(js));
			        ju.executeUpdate(js);
			        // The buffers are shared across items, so they must be emptied here or the
			        // next item's MERGE would repeat this item's columns.
			        selectsql.delete(0, selectsql.length());
					insertsql.delete(0, insertsql.length());
					updatesql.delete(0, updatesql.length());
					valuessql.delete(0, valuessql.length());
					sql.delete(0, sql.length());
					}
					// The ON condition is cleared only after all items of a table, because the
					// next table needs a fresh one built from the keys.
					wheresql.delete(0, wheresql.length());
			}
		}finally{
			ju.close();
		}
	}
	/**
	 * Appends to the four buffers and to params in step, so that each select-list marker lines up
	 * with one param. For pk [ORGAN_ID, ITEM_ID], keys ["A","B"] and data {VAL}, params become [A,
	 * B, VAL's text], and VAL alone goes into the UPDATE SET list.
	 */
	private void buildSaveSQL(StringBuffer selectSql,StringBuffer insertSql,StringBuffer valuesSql,StringBuffer updatesql,Map<String,ReportValue> updateFiledMap,List<RepportTarget> pk,String keys[],List<Object> params){
		//2.1拼主键
		for(int i = 0;i< pk.size();i++){
			String filed = pk.get(i).getTargetColumnName();
			if(!updateFiledMap.containsKey(filed)){
				if(selectSql.length()>0){	
					selectSql.append(",");
					insertSql.append(",");
					valuesSql.append(",");
				}
				
				// Casting gives each parameter marker a type, which DB2 requires for a marker in a
				// select list. Every value is therefore sent as text of at most 4000 characters.
				selectSql.append(new StringBuilder().append("cast(? as varchar(4000)) as ").append(filed).toString());
				// keys must have at least as many pieces as there are primary key columns, or this
				// index fails.
				params.add(keys[i]);
				insertSql.append(filed);
				valuesSql.append(new StringBuilder().append("T2.").append(filed).toString());
			}
		}
					
		//2.2拼数据
		for(String filed:updateFiledMap.keySet()){
			if(selectSql.length()>0){	
				selectSql.append(",");
				insertSql.append(",");
				valuesSql.append(",");
			}
			if(updatesql.length()>0){
				updatesql.append(",");
			}
			selectSql.append(new StringBuilder().append("cast(? as varchar(4000)) as ").append(filed).toString());
			// The stored text is the ReportValue's toString result.
			params.add(updateFiledMap.get(filed).toString());
			insertSql.append(filed);
			valuesSql.append(new StringBuilder().append("T2.").append(filed).toString());
			updatesql.append(new StringBuilder().append("T1.").append(filed).append("=T2.").append(filed).toString());
	}
	}
	
	@Override
	public void sumReportData(String reportid, String organid,
			String subOrganIds, final String reportdate, TargetSupport ts, Map<String, String> colMap,FormulaItemHandler fih) throws Exception,
			SQLException {
		super.sumReportData(reportid, organid, subOrganIds, reportdate, ts, colMap, fih);
		// Each of these may be null when TargetSupport has no such column. A null currency column
		// selects the branch without currency below.
		String colCurrency = ts.getTableColumnName("CURRENCY");
		String colItemId = ts.getTableColumnName("ITEM_ID");
		String colReportId = ts.getTableColumnName("REPORT_ID");
		String colOrganId = ts.getTableColumnName("ORGAN_ID");
		String colReportDate = ts.getTableColumnName("REPORT_DATE");
		
		final List<JdbcSQL> sqlList = new ArrayList<JdbcSQL>();
		
		// 汇总每个栏位 
		if(colMap!=null){
			for(Map.Entry<String, String> entry : colMap.entrySet()){
				
				String columnName = ts.getTableColumnName(entry.getKey());
				
				String tableName = ts.getFiledMap().get(entry.getKey()).getTargetTableName();
				
				if(StringUtil.equals(ts.getStoreType(), "1"))tableName = "("+tableName+")";
				// Only columns of the double value type are summed; other columns in colMap
				// produce no statement.
				if(ReportValue.REPORT_VALUE_DOUBLE == ts.getFiledColumnType(entry.getKey())){// 矩阵类型
					
					String itemIds = entry.getValue();
					
					String t2Currencyselect;
					String t2insertvalue;
					String t2group;
					String t1insertvalue;
					String t1oncurrency;
					if(colCurrency != null){
						 t2Currencyselect = new StringBuilder().append(",").append(colCurrency).append(" as CURRENCY").toString();
						 t2insertvalue = ",T2.CURRENCY";
						 t2group =new StringBuilder().append(colCurrency).append(",").toString();
						 t1insertvalue = new StringBuilder().append(",").append(colCurrency).toString();
						 // Both sides are coalesced to a blank, so rows whose currency is null
						 // still match each other.
						 t1oncurrency = new StringBuilder().append(" and coalesce(T1.").append(colCurrency).append(",' ')=coalesce(T2.CURRENCY,' ')").toString();
					}else{
						 t2Currencyselect = "";
						 t2insertvalue = "";
						 t2group = "";
						 t1insertvalue = "";
						 t1oncurrency = "";
					}
					
					// Parameter order must follow the markers: sub-organ list, report id, date,
					// item list (source), then organ, date, report id (ON), then organ, report id,
					// date (VALUES).
					List<Object> params = new ArrayList<Object>();
					String organs = ReportDAOUtil.bindList(subOrganIds, params);
					params.addAll(Arrays.asList(reportid, reportdate));
					String items = ReportDAOUtil.bindList(itemIds, params);
					params.addAll(Arrays.asList(organid, reportdate, reportid, organid, reportid, reportdate));
					StringBuffer sqlBuf = new StringBuffer();
					sqlBuf.append(new StringBuilder().append("MERGE INTO ").append(tableName).append(" T1 ").toString());
					
					// T2 sums the column over all sub-organs per item, and per currency when there
					// is one, for this report and date.
					sqlBuf.append(new StringBuilder().append(" USING (SELECT ").append(colItemId).append(" as ").append(colItemId).append(t2Currencyselect).append(", sum(").append(columnName).append(") as ").append(columnName).append(" FROM (").append(tableName).append(") WHERE ").append(colOrganId).append(" IN (").append(organs).append(") and ").append(colReportId).append("=? and ").append(colReportDate).append("=? and ").append(colItemId).append(" in(").append(items).append(") GROUP BY ").append(t2group).append(colItemId).append(") T2 ").toString());
					// The target row is the parent organ's row for the same item, so the sum of
					// the children overwrites or creates the parent's value.
					sqlBuf.append(new StringBuilder().append(" ON (T1.").append(colItemId).append("=T2.").append(colItemId).append(" and T1.").append(colOrganId)
							.append("=? and T1.").append(colReportDate).append("=?")
							.append(" and T1.").append(colReportId).append("=?").append(t1oncurrency).append(") ")
							.append("WHEN MATCHED THEN UPDATE SET T1.").append(columnName).append(" = T2.").append(columnName).toString());
					//insert no exist data
					sqlBuf.append(new StringBuilder().append(" WHEN NOT MATCHED THEN ")
							.append("INSERT (").append(colOrganId).append(",").append(colReportId).append(",").append(colReportDate).append(",").append(colItemId).append(t1insertvalue).append(",").append(columnName).append(")")
							.append(" VALUES (?,?,?,T2.").append(colItemId).append(t2insertvalue).append(",T2.").append(columnName).append(")").toString());

					sqlList.add(JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sqlBuf.toString(), fih), params.toArray()));
					
				}
			}
			
			// All statements run together after the loop, and only when colMap is non-null.
			executeSum(sqlList);
		}
		
	}
	
	@Override
	public void reportValidate(TargetSupport ts, final String reportdate,
			final Ruleable rule,FormulaItemHandler fih) throws Exception {
		super.reportValidate(ts, reportdate, rule, fih);
		String reportDateColumn = ts.getTableColumnName("REPORT_DATE");
		String tableName;
		
		JdbcUtil ju = new JdbcUtil(ds,timeout);
		try{
			// Buffers are created fresh for each table, so nothing from one table's statement
			// carries into the next.
			for(String tablestr : ts.getTableNnameMap().keySet()){
				// 2.拼主键的sql merge语
				StringBuffer morgesql = new StringBuffer();
				StringBuffer selectsql = new StringBuffer();
				StringBuffer insertsql = new StringBuffer();
				StringBuffer updatesql = new StringBuffer();
				StringBuffer valuessql = new StringBuffer();
				StringBuffer wheresql = new StringBuffer();
				if(StringUtil.equals(ts.getStoreType(), "1")){
					tableName = new StringBuilder().append("(").append(tablestr).append(")").toString();
				}else{
					tableName = tablestr;
				}
				List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
				for(RepportTarget rt:primaryKyes){
					if(wheresql.length()>0)
						wheresql.append(" and ");
					String columnname = rt.getTargetColumnName();
					wheresql.append(new StringBuilder().append("T1.").append(columnname).append("=T2.").append(columnname).toString());
					if(selectsql.length()>0)
						selectsql.append(",");
					selectsql.append(columnname);
					if(insertsql.length()>0)
						insertsql.append(",");
					insertsql.append(columnname);
					if(valuessql.length()>0)
						valuessql.append(",");
					valuessql.append(new StringBuilder().append("T2.").append(columnname).toString());
					
				}
				
				// The check column is the column named by the field that the rule's formula refers
				// to.
				String filed = ReportDAOUtil.getFormulaFiled(rule.getFormula());
			    String checkcolumname=ts.getTableColumnName(filed);
				String rulesql = rule.getSQL(getType());
				List<Object> params = new ArrayList<Object>();
				if(reportDateColumn !=null){
					// When a report date column exists, the date condition is put in front of the
					// rule SQL, and the date is the only bound parameter.
					rulesql = new StringBuilder().append(reportDateColumn).append(" = ? AND ").append(rulesql).toString();
					params.add(reportdate);
				}
				// The stored value works as a product of rule types. With existing 2 and type 3,
				// mod(2,3)=2, so it becomes 2*3=6. Running the same rule again gives mod(6,3)=0,
				// so 6 is kept and not multiplied twice.
				updatesql.append(new StringBuilder().append("T1.").append(checkcolumname).append("=case when mod(T1.").append(checkcolumname).append(",").append(rule.getType())
						.append(")=0 then T1.").append(checkcolumname).append(" else T1.").append(checkcolumname).append("*T2.").append(checkcolumname).append(" end").toString());
				// Every source row carries the rule type as a constant in the check column, which
				// is the value inserted for a new row.
				selectsql.append(new StringBuilder().append(",").append(rule.getType()).append(" ").append(checkcolumname).toString());
				insertsql.append(new StringBuilder().append(",").append(checkcolumname).toString());
				valuessql.append(new StringBuilder().append(",T2.").append(checkcolumname).toString());
				 //2.2拼数据
				// 2.3拼sql
			    	morgesql.append(new StringBuilder().append("MERGE INTO ").append(ts.getValidateResultTable()).append(" T1").toString());
					morgesql.append(new StringBuilder().append(" USING(SELECT ").append(selectsql.toString()).append(" FROM ").append(tableName).append(" WHERE ").append(rulesql).append(")").append(" T2").toString());
					morgesql.append(new StringBuilder().append(" ON (").append(wheresql.toString()).append(")").toString()); 
					morgesql.append(" WHEN MATCHED THEN UPDATE SET ");
					morgesql.append(updatesql);
					morgesql.append(" WHEN NOT MATCHED THEN ");
					morgesql.append(new StringBuilder().append(" INSERT(").append(insertsql.toString()).append(")").toString());
					morgesql.append(" VALUES(");
					morgesql.append(valuessql).append(")");
				
				String sql = ReportDAOUtil.buildSQL(morgesql.toString(), fih);
				JdbcSQL js = JdbcUtil.createJdbcSQL(sql, params.toArray());
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			}
		}finally{
			ju.close();
		}
	}
	
	
	@Override
	public void deleteValidateResult(TargetSupport ts, final String reportdate,FormulaItemHandler fih) throws Exception {
		super.deleteValidateResult(ts, reportdate, fih);
		String tableName;
		String reportDateColumn = ts.getTableColumnName("REPORT_DATE");
		JdbcUtil ju = new JdbcUtil(ds,timeout);
		try{
			for(String tablestr : ts.getTableNnameMap().keySet()){
				if(StringUtil.equals(ts.getStoreType(), "1")){
					tableName = new StringBuilder().append("(").append(tablestr).append(")").toString();
				}else{
					tableName = tablestr;
				}
				StringBuffer deletesql = new StringBuffer();
				// Deletes from the validate result table, limited to the report date when the
				// table has a date column and otherwise removing every row.
				deletesql.append(new StringBuilder().append("delete from ").append(ts.getValidateResultTable()).toString());
				List<Object> params = new ArrayList<Object>();
				if(reportDateColumn !=null){
					deletesql.append(new StringBuilder().append(" where ").append(reportDateColumn).append("=?").toString());
					params.add(reportdate);
				}
				String sql = ReportDAOUtil.buildSQL(deletesql.toString(), fih);
				JdbcSQL js = JdbcUtil.createJdbcSQL(sql, params.toArray());
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			}
		}finally{
			ju.close();
		}
		
		
	}

}
