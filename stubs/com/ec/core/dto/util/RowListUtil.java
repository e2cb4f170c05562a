package com.ec.core.dto.util;

import com.ec.core.dto.Columns;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): reads the column labels of a result set.
 */
public class RowListUtil {
	public static Columns makeColumns(ResultSet rs) throws SQLException {
		Columns columns = new Columns();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			columns.add(md.getColumnLabel(i));
		}
		return columns;
	}
}
