/*
 * Maps each operator string to its one-based position in a fixed list, returned as text.
 */
package com.krm.report.web.report.model.json;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询操作符编号：1-10 单值，11-15 双值
 */
public class QueryConverter {
	private static final Map<String, String> OPERATE_KEY_MAP = new HashMap<String, String>();
	static {
		String[] operators = { "=", "!=", "<", "<=", ">", ">=", "like", "not like", "in", "not in", "between", "(a,b)", "[a,b]", "(a,b]", "[a,b)" };
		for (int i = 0; i < operators.length; i++) {
			// Position i gets key i + 1, so [a,b], the 13th entry, maps to "13"; an operator not
			// in the list gets null.
			OPERATE_KEY_MAP.put(operators[i], String.valueOf(i + 1));
		}
	}

	public static String getOperateKey(String operator) {
		return OPERATE_KEY_MAP.get(operator);
	}
}
