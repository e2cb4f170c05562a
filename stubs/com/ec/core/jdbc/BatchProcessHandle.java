package com.ec.core.jdbc;

import java.sql.Statement;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): fills and runs a batch on a statement.
 */
public interface BatchProcessHandle {
	boolean doBatch(Statement statement);
}
