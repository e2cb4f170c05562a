package com.ec.report.core.engine;

import com.ec.report.core.engine.fun.BaseFunction;
import com.ec.report.core.engine.lang.ComputeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ComputeEngine {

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

	private static Map<Character, Integer> OPERATOR_COMPARE = new HashMap();
	// two-character operators are stored on the operator stack as single-character codes
	private static Map<Character, Character> LOGICMAP;

	private static Map<Character, String> CALC_OPEATORS_MAP;

	private static Map<Character, CalcHandler> CALC_PROCESS_MAP = new HashMap();

	public static ReportValue calc(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();

		if (formulastr.length() == 0)
			return new ReportValue((byte) 0, "");
		Stack numberStack = new Stack();
		Stack opeators = new Stack();
		StringBuffer token = new StringBuffer();
		for (int i = 0; i < formulastr.length(); i++) {
			char c = formulastr.charAt(i);
			if (OPERATOR_COMPARE.containsKey(Character.valueOf(c))) {
				String tokenStr = token.toString();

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
						if (i >= formulastr.length()) {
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
						if (i >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(calc(param.toString(), fh));
					token.delete(0, token.length());
					continue;
				}
				if (tokenStr.length() > 0) {
					numberStack.push(fh.getValue(tokenStr.toString()));
					token.delete(0, token.length());
				}

				switch (c) {
				case '+':
				case '-':
					if ((c == '-') && ((i == 0) || (MINUS_COMPARE.containsKey(Character
							.valueOf(formulastr.charAt(i - 1)))))) {
						token.append(c);
					} else
						if (formulastr.charAt(i - 1) == '(') {
							token.append(c);
							while (!OPERATOR_COMPARE.containsKey(Character
									.valueOf(formulastr.charAt(i + 1)))) {
								c = formulastr.charAt(++i);
								token.append(c);
							}

							numberStack.push(fh.getValue(token.toString()));
							token.delete(0, token.length());
						} else {
							while (opeators.size() > 0) {
								char op = ((Character) opeators.peek())
										.charValue();

								if ((OPERATOR_COMPARE.get(Character
										.valueOf(op))
										.intValue() >= OPERATOR_COMPARE
										.get(Character.valueOf(c)).intValue())
										&& (OPERATOR_COMPARE
												.get(Character.valueOf(op))
												.intValue() < 2)
										&& (OPERATOR_COMPARE.get(
												Character.valueOf(c))
												.intValue() < 2)) {
									op = ((Character) opeators.pop())
											.charValue();
									ReportValue rv = calcProcess(
											(ReportValue) numberStack.pop(),
											(ReportValue) numberStack.pop(), op);
									numberStack.push(rv);
								} else {
									break;
								}
							}

							opeators.push(Character.valueOf(c));
						}
					break;
				case '*':
				case '/':
					while (opeators.size() > 0) {
						char op = ((Character) opeators.peek()).charValue();
						if ((OPERATOR_COMPARE.get(Character.valueOf(op))
								.intValue() >= OPERATOR_COMPARE.get(
								Character.valueOf(c)).intValue())
								&& (OPERATOR_COMPARE.get(Character.valueOf(op))
										.intValue() < 2)
								&& (OPERATOR_COMPARE.get(Character.valueOf(c))
										.intValue() < 2)) {
							op = ((Character) opeators.pop()).charValue();
							ReportValue rv = calcProcess(
									(ReportValue) numberStack.pop(),
									(ReportValue) numberStack.pop(), op);
							numberStack.push(rv);
						} else {
							break;
						}
					}

					opeators.push(Character.valueOf(c));
					break;
				case '(':
					opeators.push(Character.valueOf(c));
					break;
				case ')':
					if (opeators.contains(Character.valueOf('('))) {
						for (char op = ((Character) opeators.pop()).charValue(); op != '('; op = ((Character) opeators
								.pop()).charValue()) {
							ReportValue rv = calcProcess(
									(ReportValue) numberStack.pop(),
									(ReportValue) numberStack.pop(), op);
							numberStack.push(rv);
						}

					} else {
						throw new RuntimeException("缺少 (," + "详细脚本:" + f);
					}
					break;
				case '&':
				case '|':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
					}
					break;
				case '=':
				case '!':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
					}
					break;
				case '<':
				case '>':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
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
					numberStack.push(new ReportValue((byte) 0, token
							.toString()));
					token.delete(0, token.length());
				}
			} else {
				token.append(c);
			}
		}
		String s = token.toString();
		if (s.length() > 0) {
			numberStack.push(fh.getValue(s.toString()));
		}

		if (opeators.size() > 0) {
			while (opeators.size() > 0) {
				char op = (char) ((Character)opeators.pop()).charValue();
				if (numberStack.size() == 1)
					throw new RuntimeException("计算公式：" + f + "参数个数小于2个");
				ReportValue rv = calcProcess((ReportValue) numberStack.pop(),
						(ReportValue) numberStack.pop(), op);
				numberStack.push(rv);
			}

			return ((ReportValue) numberStack.pop());
		}
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < numberStack.size(); ii++) {
			sb.append((ReportValue)numberStack.get(ii));
		}

		return new ReportValue((byte) 0, sb.toString());
	}

	public static ReportValue calcProcess(ReportValue v2, ReportValue v1, char op) {
		return ((CalcHandler) CALC_PROCESS_MAP.get(Character.valueOf(op)))
				.calc(v2, v1);
	}

	public static ReportValue explain(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();

		if (formulastr.length() == 0) {
			return new ReportValue((byte) 0, "");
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
						if (i >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}

					numberStack.push(fh.execFunction(tokenStr, fun.toString()));
					token.delete(0, token.length());
					continue;
				}

				if (tokenStr.length() > 0) {
					numberStack.push(fh.getValue(tokenStr.toString()));
					token.delete(0, token.length());
				}

				switch (c) {
				case '+':
				case '-':
					if (formulastr.charAt(i - 1) == '(') {
						token.append(c);
						while (!OPERATOR_COMPARE.containsKey(Character
								.valueOf(formulastr.charAt(i + 1)))) {
							c = formulastr.charAt(++i);
							token.append(c);
						}

						numberStack.push(fh.getValue(token.toString()));
						token.delete(0, token.length());
					} else {
						while (opeators.size() > 0) {
							char op = (char) ((Character)opeators.peek()).charValue();

							if ((OPERATOR_COMPARE.get(Character.valueOf(op)) >= OPERATOR_COMPARE
									.get(Character.valueOf(c)))
									&& (OPERATOR_COMPARE.get(Character
											.valueOf(op)) < 2)
									&& (OPERATOR_COMPARE.get(Character
											.valueOf(c)) < 2)) {
								op = (char) ((Character)opeators.pop()).charValue();
								ReportValue rv = calcProcess(
										(ReportValue) numberStack.pop(),
										(ReportValue) numberStack.pop(), op);
								numberStack.push(rv);
							} else {
								break;
							}
						}

						opeators.push(Character.valueOf(c));
					}
					break;
				case '*':
				case '/':
					while (opeators.size() > 0) {
						char op = (char) ((Character)opeators.peek()).charValue();
						if ((OPERATOR_COMPARE.get(Character.valueOf(op)) >= OPERATOR_COMPARE
								.get(Character.valueOf(c)))
								&& (OPERATOR_COMPARE.get(Character.valueOf(op)) < 2)
								&& (OPERATOR_COMPARE.get(Character.valueOf(c)) < 2)) {
							op = (char) ((Character)opeators.pop()).charValue();
							ReportValue rv = calcProcess(
									(ReportValue) numberStack.pop(),
									(ReportValue) numberStack.pop(), op);
							numberStack.push(rv);
						} else {
							break;
						}
					}

					opeators.push(Character.valueOf(c));
					break;
				case '(':
					opeators.push(Character.valueOf(c));
					break;
				case ')':
					if (opeators.contains(Character.valueOf('('))) {
						for (char op = (char) ((Character)opeators.pop()).charValue(); op != '('; 
								op = (char)((Character)opeators.pop()).charValue()) {
							ReportValue rv = calcProcess(
									(ReportValue) numberStack.pop(),
									(ReportValue) numberStack.pop(), op);
							numberStack.push(rv);
						}
					} else {
						throw new RuntimeException("缺少 (," + "详细脚本:" + f);
					}
					break;
				case '&':
				case '|':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
					}
					break;
				case '=':
				case '!':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
					}
					break;
				case '<':
				case '>':
					if ((formulastr.charAt(i + 1) != '=')
							&& (formulastr.charAt(i + 1) != c)) {
						opeators.push(Character.valueOf(c));
					} else {
						i++;
						opeators.push(LOGICMAP.get(Character.valueOf(c)));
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
					numberStack.push(new ReportValue((byte) 0, token
							.toString()));
					token.delete(0, token.length());
				}
			} else {
				token.append(c);
			}
		}
		String s = token.toString().trim();
		if (s.length() > 0) {
			numberStack.push(fh.getValue(s.toString()));
		}

		while (opeators.size() > 0) {
			char op = (char) ((Character)opeators.pop()).charValue();
			if (numberStack.size() != 2) {
				throw new RuntimeException("计算公式：" + f + "参数个数小于2");
			}
			ReportValue rv =  new ReportValue(
					(byte) 0,
					(new StringBuilder(String.valueOf(numberStack.pop().toString())))
							.append(CALC_OPEATORS_MAP.get(Character.valueOf(op)))
							.append(numberStack.pop()).toString());
			numberStack.push(rv);
		}

		return (ReportValue) numberStack.pop();
	}

	public static List<Formula> analyze(String f, FormulaItemHandler fh) {
		String formulastr = f.trim();
		List fmlist = new ArrayList();

		if (formulastr.length() == 0) {
			return fmlist;
		}
		StringBuffer token = new StringBuffer();
		for (int i = 0; i < formulastr.length(); i++) {
			char c = formulastr.charAt(i);

			if (!OPERATOR_COMPARE.containsKey(Character.valueOf(c))) {
				token.append(c);
			} else {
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
						if (i >= formulastr.length()) {
							break;
						}
						c = formulastr.charAt(++i);
					}
					fmlist.add(fmlist.size(), new Formula(tokenStr, (byte)3));
					fmlist.add(fmlist.size(), new Formula("(", (byte)3));
					List<String> list = BaseFunction.split(fun.toString(), ',');
					for (int s = 0; s < list.size(); s++) {
						if ((s % 2 == 1) && (s > 0)) {
							fmlist.add(fmlist.size(), new Formula(",", (byte)3));
						}
						String _token = list.get(s);
						fmlist.addAll(fmlist.size(), analyze(_token, fh));
					}
					fmlist.add(fmlist.size(), new Formula(")", (byte)3));
					token.delete(0, token.length());
					continue;
				}

				if (tokenStr.length() > 0) {
					fmlist.add(fmlist.size(), new Formula(tokenStr,  (byte)2));
					token.delete(0, token.length());
				}

				switch (c) {
				case '+':
				case '-':
					if ((c == '-') && ((i == 0) || (OPERATOR_COMPARE.containsKey(Character.valueOf(formulastr.charAt(i - 1)))))) {
						token.append(c);
					} else
						if (formulastr.charAt(i - 1) == '(') {
							token.append(c);
							while (!OPERATOR_COMPARE.containsKey(Character
									.valueOf(formulastr.charAt(i + 1)))) {
								c = formulastr.charAt(++i);
								token.append(c);
							}

							fmlist.add(fmlist.size(), new Formula(token
									.toString(), (byte)2));
							token.delete(0, token.length());
						} else {
							fmlist.add(fmlist.size(), new Formula(
									new StringBuilder().append(c).toString(), (byte)1));
						}
					break;
				case '*':
				case '/':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
					break;
				case '(':
				case ')':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
					break;
				case '&':
				case '|':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
					break;
				case '=':
				case '!':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
					break;
				case '<':
				case '>':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
					break;
				case '\'':
				case '"':
					fmlist.add(fmlist.size(), new Formula(
							new StringBuilder().append(c).toString(), (byte)1));
				}
			}
		}
		String s = token.toString().trim();
		if (s.length() > 0) {
			fmlist.add(fmlist.size(), new Formula(s, (byte)2));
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

		CALC_PROCESS_MAP.put('+', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 1,
						(v1.getDoubleValue() + v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('-', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 1,
						(v1.getDoubleValue() - v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('*', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 1,
						(v1.getDoubleValue() * v2.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('/', new CalcHandler() {

			@Override
			public ReportValue calc(ReportValue v1, ReportValue v2) {
				if (v1.getDoubleValue() == 0.0D) {
					throw new ComputeException(
							new StringBuilder().append(v2.getDoubleValue()).append("/")
									.append(v1.getDoubleValue()).append(
											"计算异常，除数不能为0").toString());
				}

				return new ReportValue((byte) 1, (v2.getDoubleValue() / v1
						.getDoubleValue()));
			}
		});

		CALC_PROCESS_MAP.put('>', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() > v2
						.getDoubleValue());
			}
		});

		CALC_PROCESS_MAP.put('<', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() < v2
						.getDoubleValue());
			}
		});

		CALC_PROCESS_MAP.put('=', new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() == v2
						.getDoubleValue());
			}
		});
		//>0 <1 =2 & 3 | 4

		CALC_PROCESS_MAP.put(Character.valueOf('0'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() >= v2
						.getDoubleValue());
			}
		});
		CALC_PROCESS_MAP.put(Character.valueOf('1'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() <= v2
						.getDoubleValue());
			}
		});
		CALC_PROCESS_MAP.put(Character.valueOf('2'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getDoubleValue() == v2
						.getDoubleValue());
			}
		});
		CALC_PROCESS_MAP.put(Character.valueOf('3'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getBooleanValue() && v2.getBooleanValue());
			}
		});
		CALC_PROCESS_MAP.put(Character.valueOf('4'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getBooleanValue() || v2.getBooleanValue());
			}
		});
		CALC_PROCESS_MAP.put(Character.valueOf('5'), new CalcHandler() {
			@Override
			public ReportValue calc(ReportValue v2, ReportValue v1) {
				return new ReportValue((byte) 2, v1.getBooleanValue() ^ v2.getBooleanValue());
			}
		});
	}
	
	public static abstract interface CalcHandler {
		// the right-hand operand comes first, as it is popped first from the stack
		public abstract ReportValue calc(ReportValue right,
				ReportValue left);
	}
}
