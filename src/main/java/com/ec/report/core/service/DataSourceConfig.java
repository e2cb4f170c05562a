/*
 * Holds a database type code and an untyped data source object, both fixed at construction.
 */
package com.ec.report.core.service;

/**
 * 数据源配置：类型（1 Oracle，2 DB2，4 Xcloud，5 MySQL）与数据源
 */
public class DataSourceConfig {
	private int type;

	private Object dataSource;

	public DataSourceConfig(int type, Object dataSource) {
		this.type = type;
		this.dataSource = dataSource;
	}

	public int getType() {
		return type;
	}

	public Object getDataSource() {
		return dataSource;
	}
}
