/*
 * Evaluates report formula strings in one left-to-right pass with two stacks, one of operand
 * values and one of operator codes, reducing by priority as operators arrive and at each closing
 * parenthesis. The same scan serves calc, which computes a ReportValue, and explain, which
 * rebuilds the formula as text with operands replaced by their resolved values; analyze only
 * splits the text into a flat list of Formula pieces. Operands, variables and function calls are
 * resolved through the FormulaItemHandler passed in, and ${...} groups are handled by a recursive
 * call. The static tables are filled in the two static blocks at class initialisation and only
 * read afterwards.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.fun.BaseFunction;
import com.ec.report.core.engine.lang.ComputeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ComputeEngine {

	/**
	 * Characters after which a '-' is a sign rather than subtraction. Only the keys are read. ')'
	 * is not a key, so in "(a)-b" the '-' subtracts.
	 */
	private static Map<Character, Integer> MINUS_COMPARE = new HashMap();

	static {
		MINUS_COMPARE.put('+', 0);

		MINUS_COMPARE.put('-', 0);

		MINUS_COMPARE.put('*', 1);
		MINUS_COMPARE.put('/', 1);
		MINUS_COMPARE.put('(', 2);

		MINUS_COMPARE.put('$', 2);

		MINUS_COMPARE.put('>', 3);
		MINUS_COMPARE.put('<', 3);
		MINUS_COMPARE.put('=', 3);
		MINUS_COMPARE.put('&', 4);
		MINUS_COMPARE.put('|', 4);

		MINUS_COMPARE.put('!', 6);
	}

	/**
	 * Characters that end an operand token; anything else, including digits, letters, '.', ',' and
	 * braces, is collected into the current token. Only the keys are read.
	 */
	private static Map<Character, Integer> OPERATOR_COMPARE = new HashMap();
	// two-character operators are stored on the operator stack as single-character codes
	private static Map<Character, Character> LOGICMAP;

	/**
	 * Written symbol for each operator code, used by explain, so code '0' prints as ">=".
	 */
	private static Map<Character, String> CALC_OPEATORS_MAP;

	private static Map<Character, CalcHandler> CALC_PROCESS_MAP = new HashMap();

	// operator stack codes and their priority: arithmetic, comparison, &&, ||
	private static Map<Character, Integer> PRIORITY_MAP = new HashMap<Character, Integer>();

	/**
	 * A blank formula gives an empty string value. If an operator is still pending at the end, the
	 * computed top value is returned, e.g. "1+2" gives a double 3; if none is left, every stacked
	 * value is joined into one string value, as for "(1+2)" or a bare operand.
	 */
	public static ReportValue calc(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();

		if (formulastr.length() == 0)
			return new ReportValue(ReportValue.REPORT_VALUE_STRING, "");
		Stack numberStack = new Stack();
		Stack opeators = new Stack();
		StringBuffer token = new StringBuffer();
		for (int i = 0; i < formulastr.length(); i++) {
			char c = formulastr.charAt(i);
			if (OPERATOR_COMPARE.containsKey(c)) {
				String tokenStr = token.toString().trim();

				// A function name followed by its '(' is read up to the matching ')', with find
				// counting nested pairs, and the raw argument text goes to execFunction: for
				// "sum(a,(b))" it is "a,(b)". The first charAt skips the '(' and the loop's i++
				// after continue skips the final ')'.
				if (fh.checkFunction(tokenStr)) {
					StringBuffer fun = new StringBuffer();
					c = formulastr.charAt(++i);

					int find = 0;
					while ((c != ')') || (find > 0)) {
						if (c == '(') {
							find++;
						}
						if (c == ')') {
							find--;
						}
						fun.append(c);
						if (i + 1 >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(fh.execFunction(tokenStr, fun.toString()));
					token.delete(0, token.length());
					continue;
				}

				// A "${" group is cut out up to the matching '}' and computed by a recursive calc,
				// so "${a+b}*2" pushes the value of "a+b" as one operand.
				if ((c == '$') && (formulastr.charAt(i + 1) == '{')) {
					c = formulastr.charAt(++i);
					StringBuffer param = new StringBuffer();
					c = formulastr.charAt(++i);

					int find = 0;
					while ((c != '}') || (find > 0)) {
						if (c == '{') {
							find++;
						}
						if (c == '}') {
							find--;
						}
						param.append(c);
						if (i + 1 >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(calc(param.toString(), fh));
					token.delete(0, token.length());
					continue;
				}
				// The text gathered before this operator is resolved first, so operands enter the
				// stack in source order.
				if (tokenStr.length() > 0) {
					numberStack.push(fh.getValue(tokenStr));
					token.delete(0, token.length());
				}

				switch (c) {
				case '+':
				case '-':
					// A sign is kept in token and becomes part of the next operand, so "2*-3"
					// resolves "-3" through getValue.
					if ((c == '-') && ((i == 0) || (MINUS_COMPARE.containsKey(formulastr.charAt(i - 1))))) {
						token.append(c);
					} else
						if (formulastr.charAt(i - 1) == '(') {
							token.append(c);
							while (!OPERATOR_COMPARE.containsKey(formulastr.charAt(i + 1))) {
								c = formulastr.charAt(++i);
								token.append(c);
							}

							numberStack.push(fh.getValue(token.toString()));
							token.delete(0, token.length());
						} else {
							pushOperator(numberStack, opeators, c, false);
						}
					break;
				case '*':
				case '/':
					pushOperator(numberStack, opeators, c, false);
					break;
				case '(':
					// pushOperator never reduces past a '(', so it fences the operators inside the
					// group.
					opeators.push(c);
					break;
				case ')':
					// Reduces everything pushed since the latest '(' and drops that '('.
					if (opeators.contains('(')) {
						for (char op = ((Character) opeators.pop()).charValue(); op != '('; op = ((Character) opeators
								.pop()).charValue()) {
							reduce(numberStack, op, false);
						}

					} else {
						throw new RuntimeException("缺少 (," + "详细脚本:" + f);
					}
					break;
				case '&':
				case '|':
					// A following '=' or a repeat of the same character makes a two-character
					// operator: i skips it and its LOGICMAP code is pushed, so "a>=b" pushes '0'
					// and "a&&b" pushes '3'.
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, false);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), false);
					}
					break;
				case '=':
				case '!':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, false);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), false);
					}
					break;
				case '<':
				case '>':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, false);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), false);
					}
					break;
				case '\'':
				case '"':
					char op = c;

					// The quotes are left out and there is no escape, so the text cannot contain
					// its own quote character.
					while (formulastr.charAt(i + 1) != op) {
						c = formulastr.charAt(++i);
						token.append(c);
					}
					c = formulastr.charAt(++i);
					numberStack.push(new ReportValue(ReportValue.REPORT_VALUE_STRING, token
							.toString()));
					token.delete(0, token.length());
				}
			} else {
				token.append(c);
			}
		}
		String s = token.toString().trim();
		if (s.length() > 0) {
			numberStack.push(fh.getValue(s));
		}

		if (opeators.size() > 0) {
			while (opeators.size() > 0) {
				char op = ((Character)opeators.pop()).charValue();
				// Each reduction needs two values, so "1+" fails here.
				if (numberStack.size() == 1)
					throw new RuntimeException("计算公式：" + f + "参数个数小于2个");
				reduce(numberStack, op, false);
			}

			return ((ReportValue) numberStack.pop());
		}
		StringBuffer sb = new StringBuffer();
		// No operator left: values such as the two strings from "'a''b'" are joined by toString in
		// push order.
		for (int ii = 0; ii < numberStack.size(); ii++) {
			sb.append((ReportValue)numberStack.get(ii));
		}

		return new ReportValue(ReportValue.REPORT_VALUE_STRING, sb.toString());
	}

	/**
	 * 运算符入栈：先归约栈顶优先级不低于它的运算符（括号除外）
	 */
	private static void pushOperator(Stack numberStack, Stack opeators, char op, boolean explain) {
		// Larger numbers bind tighter, and equal priority also reduces, so one level is
		// left-associative: in "8-3-2" the second '-' first reduces 8-3, giving 5-2 = 3, while in
		// "1+2*3" the '*' (5) stays above '+' (4).
		while (opeators.size() > 0 && ((Character) opeators.peek()).charValue() != '('
				&& PRIORITY_MAP.get(opeators.peek()) >= PRIORITY_MAP.get(op)) {
			reduce(numberStack, ((Character) opeators.pop()).charValue(), explain);
		}
		opeators.push(op);
	}

	/**
	 * 归约一个运算符：计算，或在解释时按原顺序拼出文字
	 */
	private static void reduce(Stack numberStack, char op, boolean explain) {
		// The right operand is on top, so it is popped first and passed first to calcProcess;
		// explain writes left, symbol, right.
		ReportValue right = (ReportValue) numberStack.pop();
		ReportValue left = (ReportValue) numberStack.pop();
		numberStack.push(explain ? new ReportValue(ReportValue.REPORT_VALUE_STRING, left + CALC_OPEATORS_MAP.get(op) + right) : calcProcess(right, left, op));
	}

	/**
	 * v2 is the right operand and v1 the left, the order reduce passes them in.
	 */
	public static ReportValue calcProcess(ReportValue v2, ReportValue v1, char op) {
		return CALC_PROCESS_MAP.get(op)
				.calc(v2, v1);
	}

	/**
	 * Same scan as calc, but each reduction joins text instead of computing; functions are still
	 * executed and ${...} groups are explained recursively. Leftover operators are always folded
	 * and the top value is returned.
	 */
	public static ReportValue explain(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();

		if (formulastr.length() == 0) {
			return new ReportValue(ReportValue.REPORT_VALUE_STRING, "");
		}
		Stack<ReportValue> numberStack = new Stack<ReportValue>();
		Stack<Character> opeators = new Stack<Character>();
		StringBuffer token = new StringBuffer();
		for (int i = 0; i < formulastr.length(); i++) {
			char c = formulastr.charAt(i);
			if (OPERATOR_COMPARE.containsKey(c)) {
				String tokenStr = token.toString().trim();

				if (fh.checkFunction(tokenStr)) {
					StringBuffer fun = new StringBuffer();
					c = formulastr.charAt(++i);

					int find = 0;
					while ((c != ')') || (find > 0)) {
						if (c == '(') {
							find++;
						}
						if (c == ')') {
							find--;
						}
						fun.append(c);
						if (i + 1 >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(fh.execFunction(tokenStr, fun.toString()));
					token.delete(0, token.length());
					continue;
				}

				if ((c == '$') && (formulastr.charAt(i + 1) == '{')) {
					c = formulastr.charAt(++i);
					StringBuffer param = new StringBuffer();
					c = formulastr.charAt(++i);

					int find = 0;
					while ((c != '}') || (find > 0)) {
						if (c == '{') {
							find++;
						}
						if (c == '}') {
							find--;
						}
						param.append(c);
						if (i + 1 >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(explain(param.toString(), fh));
					token.delete(0, token.length());
					continue;
				}
				if (tokenStr.length() > 0) {
					numberStack.push(fh.getValue(tokenStr));
					token.delete(0, token.length());
				}

				switch (c) {
				case '+':
				case '-':
					if ((c == '-') && ((i == 0) || (MINUS_COMPARE.containsKey(formulastr.charAt(i - 1))))) {
						token.append(c);
					} else if (formulastr.charAt(i - 1) == '(') {
						token.append(c);
						while (!OPERATOR_COMPARE.containsKey(formulastr.charAt(i + 1))) {
							c = formulastr.charAt(++i);
							token.append(c);
						}

						numberStack.push(fh.getValue(token.toString()));
						token.delete(0, token.length());
					} else {
						pushOperator(numberStack, opeators, c, true);
					}
					break;
				case '*':
				case '/':
					pushOperator(numberStack, opeators, c, true);
					break;
				case '(':
					opeators.push(c);
					break;
				case ')':
					if (opeators.contains('(')) {
						for (char op = opeators.pop(); op != '('; op = opeators.pop()) {
							reduce(numberStack, op, true);
						}
						// The parentheses are dropped from the operator stack, so the group's text
						// is wrapped in them again.
						numberStack.push(new ReportValue(ReportValue.REPORT_VALUE_STRING, "(" + numberStack.pop() + ")"));
					} else {
						throw new RuntimeException("缺少 (," + "详细脚本:" + f);
					}
					break;
				case '&':
				case '|':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, true);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), true);
					}
					break;
				case '=':
				case '!':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, true);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), true);
					}
					break;
				case '<':
				case '>':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						pushOperator(numberStack, opeators, c, true);
					} else {
						i++;
						pushOperator(numberStack, opeators, LOGICMAP.get(c), true);
					}
					break;
				case '\'':
				case '"':
					char op = c;

					while (formulastr.charAt(i + 1) != op) {
						c = formulastr.charAt(++i);
						token.append(c);
					}
					c = formulastr.charAt(++i);
					numberStack.push(new ReportValue(ReportValue.REPORT_VALUE_STRING, token
							.toString()));
					token.delete(0, token.length());
				}
			} else {
				token.append(c);
			}
		}
		String s = token.toString().trim();
		if (s.length() > 0) {
			numberStack.push(fh.getValue(s));
		}

		while (opeators.size() > 0) {
			char op = opeators.pop();
			if (numberStack.size() < 2) {
				throw new RuntimeException("计算公式：" + f + "参数个数小于2");
			}
			reduce(numberStack, op, true);
		}

		return numberStack.pop();
	}

	/**
	 * Nothing is computed; only checkFunction is consulted. Operand text becomes F_TYPE_FORMULA,
	 * each operator character F_TYPE_TOKEN, function calls F_TYPE_FUNCTION pieces; a blank formula
	 * gives an empty list.
	 */
	public static List<Formula> analyze(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();
		List fmlist = new ArrayList();

		if (formulastr.length() == 0) {
			return fmlist;
		}
		StringBuffer token = new StringBuffer();
		for (int i = 0; i < formulastr.length(); i++) {
			char c = formulastr.charAt(i);

			if (!OPERATOR_COMPARE.containsKey(c)) {
				token.append(c);
			} else {
				String tokenStr = token.toString().trim();

				// "max(a,b)" becomes max, "(", a, ",", b, ")", with each argument split on commas
				// by BaseFunction.split and analyzed recursively.
				if (fh.checkFunction(tokenStr)) {
					StringBuffer fun = new StringBuffer();
					c = formulastr.charAt(++i);

					int find = 0;
					while ((c != ')') || (find > 0)) {
						if (c == '(') {
							find++;
						}
						if (c == ')') {
							find--;
						}
						fun.append(c);
						if (i + 1 >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}
					fmlist.add(fmlist.size(), new Formula(tokenStr, Formula.F_TYPE_FUNCTION));
					fmlist.add(fmlist.size(), new Formula("(", Formula.F_TYPE_FUNCTION));
					List<String> list = BaseFunction.split(fun.toString(), ',');
					for (int s = 0; s < list.size(); s++) {
						if (s > 0) {
							fmlist.add(fmlist.size(), new Formula(",", Formula.F_TYPE_FUNCTION));
						}
						String _token = list.get(s);
						fmlist.addAll(fmlist.size(), analyze(_token, fh));
					}
					fmlist.add(fmlist.size(), new Formula(")", Formula.F_TYPE_FUNCTION));
					token.delete(0, token.length());
					continue;
				}

				if (tokenStr.length() > 0) {
					fmlist.add(fmlist.size(), new Formula(tokenStr,  Formula.F_TYPE_FORMULA));
					token.delete(0, token.length());
				}

				// Operators are recorded one character at a time, so ">=" gives two TOKEN pieces;
				// '$' has no case and adds nothing; quoted text comes out as operand text between
				// two quote tokens.
				switch (c) {
				case '+':
				case '-':
					if ((c == '-') && ((i == 0) || (MINUS_COMPARE.containsKey(formulastr.charAt(i - 1))))) {
						token.append(c);
					} else
						if (formulastr.charAt(i - 1) == '(') {
							token.append(c);
							while (!OPERATOR_COMPARE.containsKey(formulastr.charAt(i + 1))) {
								c = formulastr.charAt(++i);
								token.append(c);
							}

							fmlist.add(fmlist.size(), new Formula(token
									.toString(), Formula.F_TYPE_FORMULA));
							token.delete(0, token.length());
						} else {
							fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
						}
					break;
				case '*':
				case '/':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
					break;
				case '(':
				case ')':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
					break;
				case '&':
				case '|':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
					break;
				case '=':
				case '!':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
					break;
				case '<':
				case '>':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
					break;
				case '\'':
				case '"':
					fmlist.add(fmlist.size(), new Formula(String.valueOf(c), Formula.F_TYPE_TOKEN));
				}
			}
		}
		String s = token.toString().trim();
		if (s.length() > 0) {
			fmlist.add(fmlist.size(), new Formula(s, Formula.F_TYPE_FORMULA));
		}

		return fmlist;
	}

	static {
		OPERATOR_COMPARE.put('+', 0);
		OPERATOR_COMPARE.put('-', 0);
		OPERATOR_COMPARE.put('*', 1);
		OPERATOR_COMPARE.put('/', 1);
		OPERATOR_COMPARE.put('(', 2);
		OPERATOR_COMPARE.put(')', 2);

		OPERATOR_COMPARE.put('$', 2);

		OPERATOR_COMPARE.put('>', 3);
		OPERATOR_COMPARE.put('<', 3);
		OPERATOR_COMPARE.put('=', 3);
		OPERATOR_COMPARE.put('&', 4);
		OPERATOR_COMPARE.put('|', 4);

		OPERATOR_COMPARE.put('\'', 5);
		OPERATOR_COMPARE.put('"', 5);

		OPERATOR_COMPARE.put('!', 6);

		// Operator priorities for pushOperator; the digit codes rank with their first character,
		// so ">=" ('0') ranks with '>' and "&&" ('3') with '&'.
		for (char op : "*/".toCharArray()) PRIORITY_MAP.put(op, 5);
		for (char op : "+-".toCharArray()) PRIORITY_MAP.put(op, 4);
		for (char op : "><=!0125".toCharArray()) PRIORITY_MAP.put(op, 3);
		for (char op : "&3".toCharArray()) PRIORITY_MAP.put(op, 2);
		for (char op : "|4".toCharArray()) PRIORITY_MAP.put(op, 1);

		// Codes: >= to '0', <= to '1', == to '2', && to '3', || to '4', != to '5'.
		LOGICMAP = new HashMap<Character, Character>();
		LOGICMAP.put('>', '0');
		LOGICMAP.put('<', '1');
		LOGICMAP.put('=', '2');
		LOGICMAP.put('&', '3');
		LOGICMAP.put('|', '4');
		LOGICMAP.put('!', '5');

		CALC_OPEATORS_MAP = new HashMap<Character, String>();
		CALC_OPEATORS_MAP.put('+', "+");
		CALC_OPEATORS_MAP.put('-', "-");
		CALC_OPEATORS_MAP.put('*', "*");
		CALC_OPEATORS_MAP.put('/', "/");

		CALC_OPEATORS_MAP.put('>', ">");

		CALC_OPEATORS_MAP.put('=', "=");
		CALC_OPEATORS_MAP.put('<', "<");
		
		CALC_OPEATORS_MAP.put('0', ">=");
		CALC_OPEATORS_MAP.put('1', "<=");
		CALC_OPEATORS_MAP.put('2', "==");
		CALC_OPEATORS_MAP.put('3', "&&");
		CALC_OPEATORS_MAP.put('4', "||");
		CALC_OPEATORS_MAP.put('5', "!=");

		// Arithmetic handlers read both operands as doubles and return a double of left op right,
		// v1 being the left.
		CALC_PROCESS_MAP.put('+', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_DOUBLE,
						(v1.getDoubleValue() + v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('-', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_DOUBLE,
						(v1.getDoubleValue() - v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('*', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_DOUBLE,
						(v1.getDoubleValue() * v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('/', new CalcHandler() {

			@Override
			public ReportValue calc(ReportValue v1, ReportValue v2) {
				// Here the parameter names are swapped: v1 is the divisor, so "6/0" throws before
				// dividing and "6/3" gives 2.0.
				if (v1.getDoubleValue() == 0.0D) {
					throw new ComputeException(
							v2.getDoubleValue() + "/" + v1.getDoubleValue() + "计算异常，除数不能为0");
				}

				return new ReportValue(ReportValue.REPORT_VALUE_DOUBLE, (v2.getDoubleValue() / v1
						.getDoubleValue()));
			}
		});

		// Comparisons use doubles and return a boolean value; '=' and code '2' compare alike, so
		// "a=b" and "a==b" agree.
		CALC_PROCESS_MAP.put('>', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() > v2
						.getDoubleValue());
			}
		});

		CALC_PROCESS_MAP.put('<', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() < v2
						.getDoubleValue());
			}
		});

		CALC_PROCESS_MAP.put('=', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() == v2
						.getDoubleValue());
			}
		});
		//>0 <1 =2 & 3 | 4

		CALC_PROCESS_MAP.put('0', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() >= v2
						.getDoubleValue());
			}
		});
		CALC_PROCESS_MAP.put('1', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() <= v2
						.getDoubleValue());
			}
		});
		CALC_PROCESS_MAP.put('2', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() == v2
						.getDoubleValue());
			}
		});
		// Both operands are already computed before reduction, so there is no short-circuit.
		CALC_PROCESS_MAP.put('3', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getBooleanValue() && v2.getBooleanValue());
			}
		});
		CALC_PROCESS_MAP.put('4', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getBooleanValue() || v2.getBooleanValue());
			}
		});
		CALC_PROCESS_MAP.put('5', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue(ReportValue.REPORT_VALUE_BOOLEAN, v1.getDoubleValue() != v2.getDoubleValue());
			}
		});
	}
	
	/**
	 * Each registered handler returns a new ReportValue, double for arithmetic and boolean for
	 * comparison and logic.
	 */
	public static interface CalcHandler {
		// the right-hand operand comes first, as it is popped first from the stack
		public ReportValue calc(ReportValue right,
				ReportValue left);
	}
}
