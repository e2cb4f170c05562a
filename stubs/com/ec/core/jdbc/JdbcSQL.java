package com.ec.core.jdbc;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): an SQL text with its bound parameters.
 */
public class JdbcSQL {
	private final String sql;
	private final Object[] params;

	public JdbcSQL(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}
}
