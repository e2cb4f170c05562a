/*
 * Abstract JDBC base for ReportDataDAO working against a javax.sql.DataSource. Here,
 * saveReportData, sumReportData and reportValidate only apply the read-only check, while the load
 * and validation-view methods build and run their SQL in full. Queries are assembled from
 * TargetSupport mappings with ReportDAOUtil, have their ${...} placeholders resolved through the
 * FormulaItemHandler, bind values as "?" parameters, and run through a JdbcUtil opened with this
 * class's timeout. Results go to a ReportDataBinding or DataProcessHandle, or come back as lists
 * of maps keyed by "KEYS" and "${field}". Store type "2" treats TargetSupport's table name as a
 * physical table; otherwise the name is SQL text wrapped as the derived table b_d_t_a_b.
 */
package com.ec.report.core.dao.impl;

import com.ec.core.dto.Columns;
import com.ec.core.dto.util.RowListUtil;
import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.ResultSetCallback;
import com.ec.core.jdbc.ResultSetProcessHandle;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.EngineUtil;
import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.QueryBuilde;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.JDBCDataSet;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.engine.validate.Ruleable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ Description 
 * @ 报表数据持久化类
 */
public abstract class ReportDataBaseDAO implements ReportDataDAO{
	
	private static final Logger logger = LoggerFactory.getLogger(ReportDataBaseDAO.class);
	
	/**
	 * Set through setQueryBuild and read by getWheres; it must be set before any query that has
	 * conditions.
	 */
	Map<String, QueryBuilde> querbuilerMap;

	DataSource ds;
	
	/**
	 * An int field starts at 0, which is neither READ nor WRITE, so the write guards let calls
	 * through until the mode is set to 1.
	 */
	int storeOperateType;
	
	/**
	 * Passed to every JdbcUtil created here; its unit is whatever JdbcUtil expects.
	 */
	public static final int timeout = 300000;
	
	/**
	 * 设置存储操作类型
	 * 1 只读
	 * 2 写
	 */
	public void setStoreOperateType(int sot){
		this.storeOperateType = sot;
	}
	
	public int getStoreOperateType(){
		return this.storeOperateType;
	}
	
	/**
	 * 保存数据到数据库
	 */
	@Override
	public void saveReportData(ReportData rd, FormulaItemHandler fih) throws Exception {
		// Only the exact READ value (1) is rejected.
		if(storeOperateType == STORE_OPERATE_TYPE_READ){
			throw new RuntimeException("存储操作类型为只读，不能进行写操作.");
		}
	}

	/**
	 * 汇总子节点报表数据
	 */
	public void sumReportData(String reportid, String organid,String subOrganIds, String reportdate, TargetSupport ts, Map<String, String> colMap,FormulaItemHandler fih) throws Exception{
		if(storeOperateType == STORE_OPERATE_TYPE_READ){
			throw new RuntimeException("存储操作类型为只读，不能进行写操作.");
		}
	};
	
	/**
	 * 逐条执行汇总语句
	 */
	protected void executeSum(List<JdbcSQL> sqlList) {
		// Statements run one at a time on a single JdbcUtil. The first SQLException stops the
		// loop, so later statements are not run, and it is rethrown unchecked after the JdbcUtil
		// is closed.
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		try {
			for (JdbcSQL js : sqlList) {
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			}
		} catch (SQLException e) {
			logger.error("指标汇总批量执行sql异常!", e);
			throw new RuntimeException(e);
		} finally {
			ju.close();
		}
	}
	
	public void reportValidate(TargetSupport ts, String reportdate, Ruleable rule,FormulaItemHandler fih) throws Exception {
		if(storeOperateType == STORE_OPERATE_TYPE_READ){
			throw new RuntimeException("存储操作类型为只读，不能进行写操作.");
		}
	}
	
	public void deleteValidateResult(TargetSupport ts, String reportdate, FormulaItemHandler fih) throws Exception {
		if(storeOperateType == STORE_OPERATE_TYPE_READ){
			throw new RuntimeException("存储操作类型为只读，不能进行写操作.");
		}
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		// The delete is bounded by report date; if REPORT_DATE has no mapped column the method
		// throws rather than deleting every row.
		String reportDateColumn = ts.getTableColumnName("REPORT_DATE");
		String tableName = ts.getValidateResultTable();
		StringBuffer deletesql = new StringBuffer();
		deletesql.append(new StringBuilder("delete from ").append(tableName).toString());
		if (reportDateColumn != null) {
			deletesql.append(new StringBuilder(" where ").append(reportDateColumn).append("=?").toString());
			// Placeholders are resolved after the statement is assembled, so ${...} inside the
			// table name are also replaced.
			String sql = ReportDAOUtil.buildSQL(deletesql.toString(), fih);
			try {
				JdbcSQL js = JdbcUtil.createJdbcSQL(sql, reportdate);
				logger.debug(JdbcUtil.asString(js));
				ju.executeUpdate(js);
			} finally {
				ju.close();
			}
		} else {
			throw new RuntimeException("删除数据必须提供日期.");
		}
	}
	
	public Object getDataSource(){
		return ds;
	}

	public void setDataSource(Object obj){
		// Anything other than a javax.sql.DataSource fails here with ClassCastException.
		this.ds = (DataSource) obj;
	}
	
	@Override
	public void setQueryBuild(Map<String, QueryBuilde> qbmap) {
		this.querbuilerMap = qbmap;
	}
	
	
	/**
	 * 装载报表数据
	 */
	public void loadReportData(final String reportid,final String organid, String reportdate, final TargetSupport ts,final ReportDataBinding rdb,final FormulaItemHandler fih) throws Exception {
		// Only CURRENCY falls back to its literal name when unmapped; the other four lookups are
		// used as returned.
		final String columnCurrenty = (ts.getTableColumnName("CURRENCY")== null? "CURRENCY" : ts.getTableColumnName("CURRENCY"));
		final String columnItemId =ts.getTableColumnName("ITEM_ID");
		final String columnReportId = ts.getTableColumnName("REPORT_ID");
		final String columnOrganId = ts.getTableColumnName("ORGAN_ID");
		final String columnReportDate = ts.getTableColumnName("REPORT_DATE");
		final JdbcUtil ju = new JdbcUtil(ds,timeout);
		// The TargetSupport is bound before any rows are handed to rdb.
		rdb.bindTargetSupport(ts);
     
		// One query per source table key; the value maps each selected column to the RepportTarget
		// that receives it.
		for (String tablestr: ts.getTableNnameMap().keySet()) {
			
			final Map<String, RepportTarget> columnMap = ts.getTableNnameMap().get(tablestr);
			logger.debug(reportid + "获取:" + tablestr + ":" + reportdate);
			StringBuffer sql = new StringBuffer();
			// For store type "2" the mapped columns are selected directly. An empty CURRENCY
			// column is added when the map has no CURRENCY key, so the row loop always has a
			// currency column to read.
			if(StringUtil.equals(ts.getStoreType(), "2")){
				sql.append("select ");
				sql.append((ts.getTableNnameMap().get(tablestr).containsKey("CURRENCY") ? "" : "'' CURRENCY,"));
				sql.append(ReportDAOUtil.buildSelectDataSql(ts.getTableNnameMap().get(tablestr)));
				sql.append(" from ").append(tablestr);
			}else{
				// For other store types the key is SQL text: its ${...} placeholders are resolved
				// and it is wrapped as b_d_t_a_b.
				sql.append("select b_d_t_a_b.*");
				sql.append((ts.getTableNnameMap().get(tablestr).containsKey("CURRENCY") ? "" : ",'' CURRENCY"));
				sql.append(" from (").append(ReportDAOUtil.buildSQL(tablestr, fih)).append(") b_d_t_a_b");
			}
			sql.append(" where ").append(columnReportId);
			sql.append("=? and ").append(columnOrganId);
			sql.append("=? and ").append(columnReportDate).append("=?");
			String sqlstr = ReportDAOUtil.buildSQL(sql.toString(),fih);
			// Bound in the same order as the three "?" marks: report id, organ id, then report
			// date.
			JdbcSQL js = JdbcUtil.createJdbcSQL(sqlstr, reportid,organid,reportdate);
			logger.debug(JdbcUtil.asString(js));
			try {
				ju.executeQuery(js,new ResultSetProcessHandle(){
					@Override
					public void onProcess(ResultSet resultSet) throws SQLException {
						while (resultSet.next()) {
							String itemid = resultSet.getString(columnItemId);
							String currentcy = resultSet.getString(columnCurrenty);
								
							// A non-blank currency prefixes every field key, so currency "USD"
							// with field F1 gives "USD.F1"; a blank or null currency gives "F1".
							currentcy = (StringUtil.isBlank(currentcy) ? "" : currentcy+".");
							Map values = new HashMap();
							for(RepportTarget tr:columnMap.values()){
								Object o = null;
								// getDouble turns SQL NULL into 0.0 for numeric targets; other
								// targets are read as strings, and a NULL stays null.
								if(tr.getType() == ReportValue.REPORT_VALUE_DOUBLE){
									o = resultSet.getDouble(tr.getTargetColumnName());
								}else{
									o = resultSet.getString(tr.getTargetColumnName());
								}
								values.put(currentcy+tr.getTargetField(), new ReportValue(tr.getType(),o));	
							}
							// One bindData call per row, keyed by the report id and the row's item
							// id.
							rdb.bindData(reportid, itemid, values);
						}
						
					}
				});
			}finally{
				ju.close();
			}
		}
	}
	
	/**
	 * 按key和条件查询
	 * @param entryprocess
	 * @param querys
	 * @param groupss 
	 * @return
	 * @throws Exception
	 */
	public String  loadReportData(TargetSupport ts,EntryProcess entryprocess, Queryable querys, String[][] groupss, List<String[]> orders, FormulaItemHandler fih,boolean pdb) throws Exception {
		 // The EntryProcess must be a DataProcessHandle; any other implementation fails here with
		 // ClassCastException.
		 final DataProcessHandle dph = (DataProcessHandle)entryprocess;
		 final JdbcUtil ju = new JdbcUtil(ds,timeout);
		 StringBuffer sql = new StringBuffer();
		 String sqlstr = null;
		 // Resolves #{a,b} rule placeholders by splitting the name at the comma and passing both
		 // parts to ts.getRuleResult.
		 Hook<String, String> hook = new Hook<String,String>() {
			 public String process(String obj) {
				String[] ss = StringUtil.split(obj, ',');
				return ts.getRuleResult(ss[0], ss[1]);
			}
		};
		String tablestr = ts.getTableName();
		if(StringUtil.equals(ts.getStoreType(), "2")){
			sql.append("select ");
			sql.append(ReportDAOUtil.buildSelectDataSql(ts.getTableNnameMap().get(tablestr)));
			sql.append(" from ").append(tablestr).append(" ");
		}else{
			tablestr = ReportDAOUtil.buildRuleSQL(tablestr, hook);
			sql.append(new StringBuilder(" select * from (").append(tablestr).append(") b_d_t_a_b ").toString());
		}
		
		// Filled by the where builders and bound, unchanged, to the count, group-count and data
		// queries, since all three embed the same sqlstr.
		final List<Object> params = new ArrayList<Object>();
		String where = ReportDAOUtil.getWheres(querys,ts,this.querbuilerMap,params);
		if(where.length()>0){
			sql.append(new StringBuilder(" where ").append(where).toString());
		}
		
		// The table rule applies only to store type "2"; it is joined with " and " when conditions
		// exist, otherwise it opens the where clause.
		if(StringUtil.equals(ts.getStoreType(), "2")){
			String ruleSql = ReportDAOUtil.buildRuleSQL(ts.getTableRule(), hook);
			if(where.length() > 0 && ruleSql.length() > 0){
				sql.append(new StringBuilder(" and ").append(ruleSql).toString());
			}else if(where.length() == 0 && ruleSql.length() > 0){
				sql.append(new StringBuilder(" where ").append(ruleSql).toString());
			}
		}

		if(orders!=null && orders.size()>0){
			sql.append(ReportDAOUtil.getOrderBys(orders,ts));
		}

		// ${...} placeholders are resolved only once the whole statement is built, so placeholders
		// inside condition fragments are replaced too.
		sqlstr = ReportDAOUtil.buildSQL(sql.toString(),fih);
		try {
			// The total is taken by wrapping the full query, including any order by, as the
			// derived table T_COUNT.
			String sqlcount =new StringBuilder("select count(0) from (").append(sqlstr).append(") T_COUNT").toString();
			logger.debug(new StringBuilder("获取sqlcount:").append(sqlcount).toString());
			int count = ju.executeQuery(JdbcUtil.createJdbcSQL(sqlcount, params.toArray()));
			dph.setDetailTotalRow(count);
			
			if(groupss!=null){
				String groupstr = ReportDAOUtil.buildGroupss(groupss, ts);
				groupstr = groupstr.length() > 0 ? new StringBuilder(" group by ").append(groupstr).toString() : "";
				// Counts groups by grouping the detail query and counting the grouped rows. If
				// buildGroupss gives "", the inner count returns a single row, so groupcount is 1.
				sqlcount = new StringBuilder("select count(0) from (select count(0) from (").append(sqlstr).append(") T_COUNT").append(groupstr).append(") T_GROUP").toString();
				logger.debug(new StringBuilder("获取sqlcount:").append(sqlcount).toString());
				int groupcount = ju.executeQuery(JdbcUtil.createJdbcSQL(sqlcount, params.toArray()));
				dph.setTrailerGroupRow(groupcount);
			}
			
			final JdbcSQL js = JdbcUtil.createJdbcSQL(sqlstr, params.toArray());
			logger.debug(JdbcUtil.asString(js));
			ju.executeQuery(js,new ResultSetProcessHandle(){
				@Override
				public void onProcess(ResultSet resultSet) throws SQLException {
					// The whole result set is handed to dph at once, with no column list and the
					// caller's pdb flag.
					dph.process(new JDBCDataSet(resultSet),ts,null,pdb);
				}
			});
		} finally{
			ju.close();
		}
		// Returns the statement with "?" marks, not the bound values.
		return sqlstr;
	}
	
	
	/**
	 * 查询独立计算公式结果数据
	 * @param columns
	 * @param querys
	 * @param groups
	 * @return
	 */
	public String  loadReportData(TargetSupport ts, EntryProcess dph,List<String> columns, Queryable querys, List<String> groups,List<String[]> orders,FormulaItemHandler fih) throws Exception {
		final JdbcUtil ju = new JdbcUtil(ds,timeout);
		StringBuffer resultSQl = new StringBuffer();
		Hook<String,String> hook = new Hook<String,String>() {
			public String process(String obj) {
				String[] ss = StringUtil.split(obj, ',');
				return ts.getRuleResult(ss[0], ss[1]);
			}
		};
		
		String tablestr = ts.getTableName();
		List<String> cols = new ArrayList<String>();
		// Group formulas go first in the select list. Groups ["{ORG}"] and columns ["sum({AMT})"]
		// give "select C_ORG,sum(C_AMT) C_AMT from ... group by C_ORG".
		cols.addAll(groups);
		cols.addAll(columns);
		StringBuffer fromtable = new StringBuffer();
		StringBuffer sql = new StringBuffer();
		if(StringUtil.equals(ts.getStoreType(), "2")){
			fromtable.append(tablestr).append(" ");
		}else{
			fromtable.append("(").append(ReportDAOUtil.buildRuleSQL(tablestr, hook)).append(") b_d_t_a_b");
		}
			
		String clientsql = ReportDAOUtil.formulasToSelectSql(cols,ts);
		sql.append(new StringBuilder("select ").append(clientsql).append(" from ").append(fromtable.toString()).append(" ").toString());
		List<Object> params = new ArrayList<Object>();
		String where = ReportDAOUtil.getWheres(querys,ts,this.querbuilerMap,params);
		if(where.length()>0){
			sql.append(new StringBuilder(" where ").append(where).toString());
		}

		if(StringUtil.equals(ts.getStoreType(), "2")){
			String ruleSql = ReportDAOUtil.buildRuleSQL(ts.getTableRule(), hook);
			if(where.length() > 0 && ruleSql.length() > 0){
				sql.append(new StringBuilder(" and ").append(ruleSql).toString());
			}else if(where.length() == 0 && ruleSql.length() > 0){
				sql.append(new StringBuilder(" where ").append(ruleSql).toString());
			}
		}
		
		// An empty groups list adds no group by clause.
		sql.append(ReportDAOUtil.formulasToGroupSql(groups,ts));
		if(orders!=null && orders.size()>0){
			sql.append(ReportDAOUtil.getOrderBys(orders,ts));
		}
	
		final JdbcSQL js = JdbcUtil.createJdbcSQL(ReportDAOUtil.buildSQL(sql.toString(),fih), params.toArray());
		resultSQl.append(JdbcUtil.asString(js));
		logger.debug(JdbcUtil.asString(js));
		// The rendered statement is stored in fih under "_query_sql", in addition to being
		// returned.
		fih.put("_query_sql", JdbcUtil.asString(js));
		try {
			ju.executeQuery(js,new ResultSetProcessHandle(){
				@Override
				public void onProcess(ResultSet resultSet) throws SQLException {
					dph.process(new JDBCDataSet(resultSet),ts,columns,false);
				}
			});
		} finally{
			ju.close();
		}
		return resultSQl.toString();
	}

	@Override
	public List<Map<String, String>> reportValidateLine(TargetSupport ts, final Map<String, ReportValidateable> ruleMap, List<String> keys, final FormulaItemHandler fih) {
		StringBuffer sql = new StringBuffer();
		StringBuffer selectsql = new StringBuffer();
		StringBuffer columnsql = new StringBuffer();
		Map<String, RepportTarget> columnMap = ts.getColumnMap();
		// For each field, all of its rules are ORed into one case expression aliased by the
		// field's column. Rules r1 and r2 on "${AMT}" give "case when (r1) or (r2) then 'T' else
		// 'F' end C_AMT".
		for (String f : ruleMap.keySet()) {
			// Cleared per field, so one field's rules do not leak into the next field's condition.
			columnsql.delete(0, columnsql.length());
			if (selectsql.length() > 0) {
				selectsql.append(",");
			}
			for (Ruleable r : ruleMap.get(f).getRuleables()) {
				if (columnsql.length() > 0) {
					columnsql.append(" or ");
				}
				columnsql.append(new StringBuilder("(").append(r.getSQL(getType())).append(")").toString());
			}
			selectsql.append(new StringBuilder("case when ").append(columnsql.toString()).append(" then 'T' else 'F' end ").append(ts.getTableColumnName(ReportDAOUtil.getFormulaFiled(f))).append(" ").toString());
		}
		List<RepportTarget> primaryKyes = ts.getPrimaryKeys();
		List<Object> params = new ArrayList<Object>();
		// Limits the query to rows whose primary key matches one of the given "^"-joined keys,
		// adding their values to params.
		String wheresql = this.buildKeysWhere(primaryKyes, keys, params);

		sql.append("select ");
		// The KEYS column is required, because queryValidateResult reads it from every row.
		sql.append(keysSQL(ts, ""));
		sql.append(new StringBuilder(",").append(selectsql).toString());
		sql.append(new StringBuilder(" from ").append(ReportDAOUtil.getTableNameSQL(ts.getStoreType(), ts.getTableName())).toString());
		sql.append(new StringBuilder(" where ").append(wheresql).toString());
		return queryValidateResult(sql.toString(), columnMap, fih, params);
	}

	/**
	 * 主键列以^拼成的 KEYS 列
	 */
	protected String keysSQL(TargetSupport ts, final String alias) {
		// Concatenates the primary key columns with '^' in SQL, so primary keys ORG and NO with
		// alias "T1." give "T1.ORG||'^'||T1.NO KEYS", matching the format that getTableKeys
		// splits.
		return EngineUtil.join(ts.getPrimaryKeys(), "||'^'||", new Hook<String, RepportTarget>() {
			@Override
			public String process(RepportTarget rt) {
				return alias + rt.getTargetColumnName();
			}
		}) + " KEYS";
	}

	/**
	 * 单元格校验结果：无状态时取校验结果表的值,否则从状态列中取出该字段后面的标志位
	 */
	protected String validateStateSQL(String validateStateColumn, String f, String field) {
		// With no state, T2's result is returned as text; otherwise the field name is searched for
		// in the state text, giving 'F' when absent. When found, the expression takes the one
		// character after the field name plus one separator. For state "AMT:T,QTY:F" and field
		// "QTY", instr is 7, so the expression reads position 7+3+1=11, which is "F".
		return new StringBuilder("case when T1.").append(validateStateColumn).append(" is null then to_char(T2.").append(f).append(") else decode(instr(T1.").append(validateStateColumn)
				.append(",'").append(field).append("',1),0,'F',substr(T1.").append(validateStateColumn).append(",instr(T1.").append(validateStateColumn).append(",'").append(field)
				.append("',1)+length('").append(field).append("')+1,1)) end ").append(f).toString();
	}

	/**
	 * 按行读取校验结果：KEYS 及各字段（${字段}）的值
	 */
	private List<Map<String, String>> queryValidateResult(String sql, final Map<String, RepportTarget> columnMap, FormulaItemHandler fih, List<Object> params) {
		// Each row becomes a map holding "KEYS" plus "${targetField}" for every result column
		// whose name is a key of columnMap. Checked exceptions are rethrown as RuntimeException.
		JdbcUtil ju = null;
		try {
			ju = new JdbcUtil(ds, timeout);
			String s = ReportDAOUtil.buildSQL(sql, fih);
			JdbcSQL js = JdbcUtil.createJdbcSQL(s, params.toArray());
			logger.debug(JdbcUtil.asString(js));
			return (List<Map<String, String>>) ju.executeQuery(js, new ResultSetCallback() {
				public Object onProcess(ResultSet rs) throws SQLException {
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					Columns columns = RowListUtil.makeColumns(rs);
					while (rs.next()) {
						Map<String, String> map = new HashMap<String, String>();
						list.add(map);
						map.put("KEYS", rs.getString("KEYS"));
						for (int i = 0; i < columns.columnsSize(); i++) {
							System.out.println(columns.getName(i));
							if (columnMap.containsKey(columns.getName(i))) {
								// Columns is indexed from 0, while JDBC columns start at 1, hence
								// i + 1.
								map.put(new StringBuilder("${").append(columnMap.get(columns.getName(i)).getTargetField()).append("}").toString(), rs.getString(i + 1));
							}
						}
					}
					return list;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			ju.close();
		}
	}

	/**
	 * Each key's i-th "^" part is bound to the i-th primary key, with numeric keys as BigDecimal,
	 * and the per-key groups are ORed. Primary keys ORG (text) and NO (numeric) with keys
	 * ["A^1","B^2"] give groups (ORG=? and NO=?) or (ORG=? and NO=?), with params A, 1, B, 2. A
	 * key with fewer parts than primary keys constrains only the leading columns.
	 */
	private String buildKeysWhere(List<RepportTarget> pk, List<String> keys, List<Object> params) {
		StringBuffer sb = new StringBuffer();
		for (String key : keys) {
			String[] ks = ReportDAOUtil.getTableKeys(key);
			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(" (");
			for (int i = 0; i < ks.length; i++) {
				RepportTarget filed = pk.get(i);
				if (i > 0) {
					sb.append(" and ");
				}
				if (pk.get(i).getType() == ReportValue.REPORT_VALUE_DOUBLE) {
					params.add(new BigDecimal(ks[i]));
				} else {
					params.add(ks[i]);
				}
				sb.append(new StringBuilder(String.valueOf(filed.getTargetColumnName())).append("=?").toString());
			}
			sb.append(" )");

		}
		return new StringBuilder(" (").append(sb.toString()).append(")").toString();
	}

	/**
	 * 获取表格数据下每个单元格的校验结果
	 */
	@Override
	public List<Map<String, String>> viewReportValidateResult(final TargetSupport ts, final Map<String, ReportValidateable> ruleMap, final List<String> keys, final FormulaItemHandler fih) {
		final String validateStateColumn = ts.getTableColumnName("VALIDATE_STATE");
		Map<String, RepportTarget> columnMap = ts.getColumnMap();
		StringBuffer sql = new StringBuffer();
		StringBuffer selectsql = new StringBuffer();
		for (String f : ruleMap.keySet()) {
			if (selectsql.length() > 0) {
				selectsql.append(",");
			}
			// "${AMT}" becomes "AMT", the name looked up in the state column.
			String field = f.replace("${", "").replace("}", "");
			// 无状态时取校验结果表的值,否则从状态列中取出该字段后面的标志位
			selectsql.append(validateStateSQL(validateStateColumn, ts.getTableColumnName(field), field));
		}

		sql.append("select ");
		sql.append(keysSQL(ts, "T1.") + ",");
		sql.append(selectsql);
		sql.append(new StringBuilder(" from ").append(ReportDAOUtil.getTableNameSQL(ts.getStoreType(), ts.getTableName())).append(" T1").toString());
		// The left join on all primary key columns keeps data rows that have no stored validation
		// result; for those rows the state and T2 values are null.
		sql.append(new StringBuilder(" left join ").append(ts.getValidateResultTable()).append(" T2").toString());
		sql.append(" on ");
		sql.append(EngineUtil.join(ts.getPrimaryKeys(), " and ", new Hook<String, RepportTarget>() {
			@Override
			public String process(RepportTarget rt) {
				return new StringBuilder("T1.").append(rt.getTargetColumnName()).append("=").append("T2.").append(rt.getTargetColumnName()).toString();
			}
		}));
		sql.append(" where (");

		final List<Object> params = new ArrayList<Object>();
		// Each key becomes an ANDed group of T1 primary key conditions, and the groups are ORed,
		// with values added to params in the same order as the "?" marks.
		sql.append(EngineUtil.join(keys, " or ", new Hook<String, String>() {
			@Override
			public String process(String keyStr) {
				final String[] keys = ReportDAOUtil.getTableKeys(keyStr);
				return new StringBuilder("(").append(EngineUtil.join(ts.getPrimaryKeys(), " and ", new Hook<String, RepportTarget>() {
					// A new inner hook is created per key, so this counter restarts at 0 and walks
					// the key's parts in primary-key order.
					int i = 0;

					@Override
					public String process(RepportTarget rt) {
						if (rt.getType() == ReportValue.REPORT_VALUE_DOUBLE) {
							// The key text is parsed as a BigDecimal for numeric keys; text that
							// is not numeric throws NumberFormatException.
							params.add(new BigDecimal(keys[i]));
						} else {
							params.add(keys[i]);
						}
						i++;
						return new StringBuilder("T1.").append(rt.getTargetColumnName()).append("=?").toString();
					}
				}))
						.append(")").toString();
			}
		}));

		sql.append(")");
		return queryValidateResult(sql.toString(), columnMap, fih, params);
	}
}
