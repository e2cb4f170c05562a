/*
 * Contract for a report data store: a read/write mode, a data source, query builders keyed by
 * operator, and operations that save, load, sum and validate report data. Each operation takes a
 * TargetSupport that maps report fields to tables and columns, and a FormulaItemHandler used to
 * resolve placeholders in the generated SQL.
 */
package com.ec.report.core.dao;

import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.QueryBuilde;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.validate.ReportValidateable;
import com.ec.report.core.engine.validate.Ruleable;

import java.util.List;
import java.util.Map;

/**
 * @ Description 
 * @ 数据库接口
 */
public interface ReportDataDAO {

	/**
	 * When this mode is set, the write operations in ReportDataBaseDAO throw RuntimeException
	 * before doing any work.
	 */
	public static final int STORE_OPERATE_TYPE_READ = 1;
	
	public static final int STORE_OPERATE_TYPE_WRITE = 2;
	
	public void setStoreOperateType(int sot);
	
	public int getStoreOperateType();
	
	/**
	 * ReportDataBaseDAO passes this value to Ruleable.getSQL when building validation SQL.
	 */
	public int getType();
	
	/**
	 * Keyed by condition operator; ReportDAOUtil.getWheres looks up one builder per query
	 * condition.
	 */
	public void setQueryBuild(Map<String,QueryBuilde> qbmap);
	
	/**
	 * Typed as Object; ReportDataBaseDAO casts the value to javax.sql.DataSource.
	 */
	public Object getDataSource();
	
	public void setDataSource(Object obj);

	public void saveReportData(ReportData rd, FormulaItemHandler fih) throws Exception;
	
	public void loadReportData(String reportid, String organid, String reportdate, TargetSupport ts, ReportDataBinding rdb,FormulaItemHandler fih) throws Exception;

	/**
	 * Returns the SQL text that was executed.
	 */
	public String loadReportData(TargetSupport ts,EntryProcess dph,Queryable querys, String[][] groupss, List<String[]> orders, FormulaItemHandler fih,boolean pdb) throws Exception;
	
	public String loadReportData(TargetSupport ts, EntryProcess dph, List<String> columns, Queryable querys, List<String> groups, List<String[]> orders, FormulaItemHandler fih) throws Exception;

	public void sumReportData(String reportid, String organid, String subOrganIds, String reportdate, TargetSupport ts, Map<String,String> colMap,FormulaItemHandler fih) throws Exception;
	
	public void reportValidate(TargetSupport ts,String reportdate, Ruleable rule,FormulaItemHandler fih ) throws Exception ;
	
	/**
	 * Each key is a row's primary key values joined with "^", in primary-key order.
	 */
	public List<Map<String,String>>  reportValidateLine(final TargetSupport ts,Map<String, ReportValidateable> validateMap,final List<String> keys, FormulaItemHandler fih);
	
	public List<Map<String,String>> viewReportValidateResult(final TargetSupport ts, Map<String, ReportValidateable> validateMap,final List<String> keys, FormulaItemHandler fih);
	
	public void deleteValidateResult(TargetSupport ts, String reportdate,FormulaItemHandler fih ) throws Exception;	
}
