package com.ec.core.jdbc.util;

import com.ec.core.jdbc.JdbcSQL;
import com.ec.core.jdbc.ResultSetCallback;
import com.ec.core.jdbc.ResultSetProcessHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): runs JDBC on a DataSource.
 * A connection is opened on first use and kept until close().
 */
public class JdbcUtil {
	private final DataSource ds;
	private final int timeout;
	private Connection conn;

	public JdbcUtil(DataSource ds, int timeoutMs) {
		this.ds = ds;
		this.timeout = timeoutMs;
	}

	public static JdbcSQL createJdbcSQL(String sql, Object... params) {
		return new JdbcSQL(sql, params);
	}

	public static String asString(JdbcSQL js) {
		return js.getParams().length == 0 ? js.getSql() : js.getSql() + " " + Arrays.toString(js.getParams());
	}

	private Connection connection() throws SQLException {
		if (conn == null) {
			conn = ds.getConnection();
		}
		return conn;
	}

	private PreparedStatement prepare(JdbcSQL js) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(js.getSql());
		ps.setQueryTimeout(Math.max(1, timeout / 1000));
		for (int i = 0; i < js.getParams().length; i++) {
			ps.setObject(i + 1, js.getParams()[i]);
		}
		return ps;
	}

	public int executeQuery(JdbcSQL js) throws SQLException {
		Object count = executeQuery(js, new ResultSetCallback() {
			public Object onProcess(ResultSet rs) throws SQLException {
				return rs.next() ? rs.getInt(1) : 0;
			}
		});
		return (Integer) count;
	}

	public void executeQuery(JdbcSQL js, final ResultSetProcessHandle handle) throws SQLException {
		executeQuery(js, new ResultSetCallback() {
			public Object onProcess(ResultSet rs) throws SQLException {
				handle.onProcess(rs);
				return null;
			}
		});
	}

	public Object executeQuery(JdbcSQL js, ResultSetCallback callback) throws SQLException {
		PreparedStatement ps = prepare(js);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				return callback.onProcess(rs);
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	public int executeUpdate(JdbcSQL js) throws SQLException {
		PreparedStatement ps = prepare(js);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				conn = null;
			}
		}
	}
}
