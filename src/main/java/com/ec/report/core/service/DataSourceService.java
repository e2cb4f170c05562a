/*
 * Looks up a javax.sql DataSource by a string key.
 */
package com.ec.report.core.service;

import javax.sql.DataSource;

public interface DataSourceService {
	
	/**
	 * 根据key获取数据源
	 * 
	 * @param key
	 */
	public DataSource getDataSource(String key);
	
}
