package com.ec.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): turns an open result set into a value.
 */
public interface ResultSetCallback {
	Object onProcess(ResultSet resultSet) throws SQLException;
}
