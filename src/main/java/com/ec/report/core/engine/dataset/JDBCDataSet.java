/*
 * Adapts a JDBC ResultSet to the report data set and rethrows SQLExceptions as EngineException. An
 * instance is either live, reading the open ResultSet, or a snapshot made by copy. A snapshot
 * holds one row in a map keyed by upper-cased column label.
 */
package com.ec.report.core.engine.dataset;

import com.ec.report.core.engine.EngineException;
import com.ec.report.core.engine.ReportValue;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于打开的 ResultSet 的数据集
 */
public class JDBCDataSet implements DataResultSet {
	private ResultSet rs;
	private Map<String, Object> row;

	public JDBCDataSet(ResultSet rs) {
		this.rs = rs;
	}

	private JDBCDataSet(Map<String, Object> row) {
		this.row = row;
	}

	public boolean next() {
		try {
			// A snapshot has no ResultSet, so it reports no rows.
			return rs != null && rs.next();
		} catch (SQLException e) {
			throw new EngineException(e.getMessage());
		}
	}

	public DataResultSet copy() {
		Map<String, Object> m = new HashMap<String, Object>();
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Labels are upper-cased so that get can match any case. If two columns share a
				// label, the later one overwrites the earlier.
				m.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
			}
		} catch (SQLException e) {
			throw new EngineException(e.getMessage());
		}
		return new JDBCDataSet(m);
	}

	private Object get(String column) {
		// Snapshot lookup upper-cases the name to match the keys built in copy.
		if (rs == null) {
			return row.get(column.toUpperCase());
		}
		try {
			return rs.getObject(column);
		} catch (SQLException e) {
			throw new EngineException(e.getMessage());
		}
	}

	public ReportValue getValue(String column, byte type) {
		Object o = get(column);
		if (type == ReportValue.REPORT_VALUE_DOUBLE) {
			// Null becomes 0.0 and other non-numbers are parsed from their text. For example,
			// "12.5" gives 12.5, while non-numeric text throws NumberFormatException.
			return new ReportValue(type, o == null ? 0.0 : o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString()));
		}
		if (type == ReportValue.REPORT_VALUE_BOOLEAN) {
			// Only text equal to "true", in any case, gives true; null gives false.
			return new ReportValue(type, o != null && Boolean.parseBoolean(o.toString()));
		}
		// Every other type yields a string, with null turned into an empty string.
		return new ReportValue(ReportValue.REPORT_VALUE_STRING, o == null ? "" : o.toString());
	}

	public String getString(String column) {
		Object o = get(column);
		// Unlike getValue, this returns null for a null column.
		return o == null ? null : o.toString();
	}
}
