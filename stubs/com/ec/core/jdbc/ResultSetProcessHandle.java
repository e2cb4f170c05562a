package com.ec.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): reads an open result set.
 */
public interface ResultSetProcessHandle {
	void onProcess(ResultSet resultSet) throws SQLException;
}
