/*
 * Builds ReportDataDAO instances for report targets from each target's data source configuration.
 * The type code picks a DAO class and the query builder with the same code. The data source and
 * the target's store operate type are then copied onto the DAO.
 */
package com.ec.report.core.service;

import com.ec.report.core.dao.ReportDataDAO;
import com.ec.report.core.dao.impl.ReportDataDB2DAO;
import com.ec.report.core.dao.impl.ReportDataMysqlDAO;
import com.ec.report.core.dao.impl.ReportDataOracleDAO;
import com.ec.report.core.dao.impl.ReportDataXcloudDAO;
import com.ec.report.core.engine.QueryBuildEngine;
import com.ec.report.core.engine.TargetSupport;

/**
 * 报表DAO工厂
 */
public class ReportDataDAOFactory {
	
	/**
	 * Returns one DAO per target, in the same order; an empty array gives an empty result.
	 */
	public static ReportDataDAO[] getReportDataDAO(TargetSupport[] ts){
		ReportDataDAO[] daos = new ReportDataDAO[ts.length];
		for (int i = 0; i < ts.length; i++) {
			daos[i]=getReportDataDAO(ts[i]);
		}
		return daos;
	}
	
	public static ReportDataDAO getReportDataDAO(TargetSupport ts){
		ReportDataDAO daos;
		// The config is read once and supplies both the type code and the data source.
		DataSourceConfig dsc = ts.getDataSourceConfig();
		switch (dsc.getType()) {
		case 1:
			daos = new ReportDataOracleDAO();
			daos.setQueryBuild(QueryBuildEngine.getQueryBuild(1));
			break;
		case 2:
			daos = new ReportDataDB2DAO();
			daos.setQueryBuild(QueryBuildEngine.getQueryBuild(2));
			break;
		case 4:
			daos = new ReportDataXcloudDAO();
			daos.setQueryBuild(QueryBuildEngine.getQueryBuild(4));
			break;
		case 5:
			daos = new ReportDataMysqlDAO();
			daos.setQueryBuild(QueryBuildEngine.getQueryBuild(5));
			break;
		default:
			// Codes other than 1, 2, 4 and 5 stop here, so the array overload fails as a whole.
			throw new RuntimeException("不支持的数据源类型");
		}
		
		daos.setDataSource(dsc.getDataSource());
		daos.setStoreOperateType(ts.getStoreOperateType());
		return daos;
	}

}
