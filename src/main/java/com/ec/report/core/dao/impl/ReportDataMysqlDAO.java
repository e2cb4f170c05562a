package com.ec.report.core.dao.impl;

import com.ec.core.jdbc.BatchProcessHandle;
import com.ec.core.jdbc.util.JdbcUtil;
import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportData;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.engine.validate.Ruleable;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mysql数据库实现
 */
public class ReportDataMysqlDAO extends ReportDataBaseDAO implements ReportDataDAO {
	private final static Logger logger = LoggerFactory.getLogger(ReportDataMysqlDAO.class);
	
	@Override
	public int getType() {
		return 1;
	}

	public void saveReportData(String reportid, String organid, String reportdate, ReportData data) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method saveReportData(String, String, String, ReportData) of type ReportDataMysqlDAO must override or implement a supertype method\n");
	}

	@Override
	public void loadReportData(String reportid, String organid, String reportdate, TargetSupport ts, ReportDataBinding rdb, final FormulaItemHandler fih) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n");
	}
	
	public String loadReportData(final TargetSupport ts,final DataProcessHandle handle, Queryable querys, final List<String[]> rows, final FormulaItemHandler fih) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n\tThe method setTotalRow(int) is undefined for the type DataProcessHandle\n\tThe method process(DataResultSet, TargetSupport, Object, boolean) in the type EntryProcess is not applicable for the arguments (JDBCDataSet, TargetSupport)\n");
	}
	
	public String loadReportData(final TargetSupport ts,final DataProcessHandle handle, final List<String> keys, final Queryable querys, final List<String> filds, final List<String[]> rows, final FormulaItemHandler fih) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe method buildSQL(String, FormulaItemHandler) in the type ReportDAOUtil is not applicable for the arguments (String, String, String, FormulaItemHandler)\n\tThe method process(DataResultSet, TargetSupport, Object, boolean) in the type EntryProcess is not applicable for the arguments (JDBCDataSet, TargetSupport)\n");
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
		JdbcUtil ju = new JdbcUtil(ds, timeout);
		String colCurrency = ts.getTableColumnName("CURRENCY");
		String colItemId = ts.getTableColumnName("ITEM_ID");
		String colTablename = ts.getTableColumnName("REPORT_ID");
		String colOrganId = ts.getTableColumnName("ORGAN_ID");
		String colReportDate = ts.getTableColumnName("REPORT_DATE");
		String colCreateDate = ts.getTableColumnName("CREATE_DATE");

		final List<String> sqlList = new ArrayList<String>();
		if(colMap!=null){
		
			for(Map.Entry<String,String> entry : colMap.entrySet()){
				String columnName = ts.getTableColumnName(entry.getKey()); //指标内部字段名称
				String tableName = ((RepportTarget) ts.getFiledMap().get(entry.getKey())).getTargetTableName(); //指标内部字段所属数据表
				
				if(1 == ts.getFiledColumnType(entry.getKey())){
					//获取当前指标已经加载数据的ITEMID集合（即 tableName 字段 columnName集合）
					String itemIds  = entry.getValue();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String createDate = sdf.format(System.currentTimeMillis());
					
					StringBuffer sqlBuf = new StringBuffer();
					sqlBuf.append("MERGE INTO (SELECT ").append(colOrganId).append(",").append(colTablename).append(",").append(colReportDate).append(",").append(colCreateDate).append(",").append(colCurrency).append(",").append(colItemId).append(",").append(columnName).append(" FROM ").append(tableName).append(" WHERE ").append(colOrganId).append("='").append(organid).append("' and ").append(colReportDate).append("='").append(reportdate).append("' and ").append(colTablename).append("='").append(reportid).append("' and ").append(colItemId).append(" in(").append(itemIds).append("))").append(" T1 ");
					sqlBuf.append(" USING (SELECT ").append(colItemId).append(" as ").append(colItemId).append(", sum("+columnName +") as " +columnName).append(" FROM ").append(tableName).append(" WHERE ").append(colOrganId).append(" IN (").append(subOrganIds).append(") and ").append(colTablename).append("='").append(reportid).append("' and ").append(colReportDate).append("='").append(reportdate).append("' and ").append(colItemId).append(" in(").append(itemIds).append(") GROUP BY ").append(colItemId).append(") T2 ");
					sqlBuf.append(" ON (T1.").append(colItemId).append("=T2.").append(colItemId).append(") WHEN MATCHED THEN UPDATE SET T1.").append(columnName).append(" = T2.").append(columnName);
					sqlBuf.append(" WHEN NOT MATCHED THEN INSERT (T1.").append(colOrganId).append(",T1.").append(colTablename).append(",T1.").append(colReportDate).append(",T1.").append(colCreateDate).append(",T1.").append(colItemId).append(",T1.").append(colCurrency).append(",T1.").append(columnName).append(")").append(" VALUES ('").append(organid).append("','").append(reportid).append("','").append(reportdate).append("','").append(createDate).append("',T2.").append(colItemId).append(",'',T2.").append(columnName).append(")");
					sqlList.add(sqlBuf.toString());
				}
			}

			ju.executeBatchUpdate(new BatchProcessHandle(){
			   public boolean doBatch(Statement ps){
					boolean flag = true;
					try {
						for(String sql : sqlList){
							ps.addBatch(sql);
						}
						ps.executeBatch();
					} catch (SQLException e) {
						flag = false;
						logger.error("指标汇总批量执行sql异常!", e);
						throw new RuntimeException(e);
					}
					return flag;
			    }
			});  
			ju.close();
		}
	}

	@Override
	public void deleteValidateResult(final TargetSupport ts,final String reportdate,final FormulaItemHandler fih)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe type ReportDataMysqlDAO must implement the inherited abstract method ReportDataDAO.deleteValidateResult(TargetSupport, String, FormulaItemHandler)\n");
	}

	@Override
	public void reportValidate(final TargetSupport ts, String reportdate,
			Ruleable ruleable, FormulaItemHandler fih) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe type ReportDataMysqlDAO must implement the inherited abstract method ReportDataDAO.reportValidate(TargetSupport, String, Ruleable, FormulaItemHandler)\n");
	}

	@Override
	public int getStoreOperateType() {
		throw new Error("Unresolved compilation problem: \n\tThe type ReportDataMysqlDAO must implement the inherited abstract method ReportDataDAO.getStoreOperateType()\n");
	}

	@Override
	public void setStoreOperateType(int storeOperateType) {
		throw new Error("Unresolved compilation problem: \n\tThe type ReportDataMysqlDAO must implement the inherited abstract method ReportDataDAO.setStoreOperateType(int)\n");
	}

	@Override
	public void saveReportData(ReportData data, FormulaItemHandler fih)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe type ReportDataMysqlDAO must implement the inherited abstract method ReportDataDAO.saveReportData(ReportData, FormulaItemHandler)\n");
	}
	
}
