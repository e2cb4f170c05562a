package com.ec.core.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): the column labels of a result set.
 */
public class Columns {
	private final List<String> names = new ArrayList<String>();

	public void add(String name) {
		names.add(name);
	}

	public int columnsSize() {
		return names.size();
	}

	public String getName(int index) {
		return names.get(index);
	}
}
