/*
 * Base class for formula functions, plus the argument splitter that FunctionEngine runs before it
 * evaluates each argument.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式函数
 */
public abstract class BaseFunction {

	/**
	 * @param args 函数参数原文
	 * @param values 各参数的计算结果
	 */
	public abstract ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih);

	/**
	 * 按顶层分隔符拆分参数，括号与引号内的分隔符不拆
	 */
	public static List<String> split(String args, char sep) {
		List<String> list = new ArrayList<String>();
		int depth = 0;
		char quote = 0;
		int begin = 0;
		// A quote opens with ' or " and closes only on the same character. Parentheses outside
		// quotes change the depth. For example, a,f(b,c),'x,y' splits into a, f(b,c) and 'x,y'.
		for (int i = 0; i < args.length(); i++) {
			char c = args.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == sep && depth == 0) {
				list.add(args.substring(begin, i));
				begin = i + 1;
			}
		}
		// The last piece is always added, so n top-level separators give n+1 items, and empty
		// input gives one empty item.
		list.add(args.substring(begin));
		return list;
	}
}
