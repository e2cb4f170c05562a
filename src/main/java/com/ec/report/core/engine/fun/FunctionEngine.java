/*
 * Registry of named formula functions, filled once in a static block, covering group-area
 * aggregates and report-date functions. execFunction splits the argument text at top-level commas,
 * evaluates each piece with ComputeEngine.calc, then passes both the raw text and the values to
 * the function. The function objects hold no state of their own. Aggregates work on the Machine
 * stored under __MACHINE_NAME, keyed by text such as sum(args), and date functions delegate to the
 * ReportDateBuilder stored under _ReportDateBuilder.
 */
package com.ec.report.core.engine.fun;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineException;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.area.Machine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公式函数引擎：分组区域的聚合函数与报表日期函数
 */
public class FunctionEngine {

	private static final Map<String, BaseFunction> FUNCTION_MAP = new HashMap<String, BaseFunction>();

	static {
		/* 区域当前的聚合值 */
		for (final String name : new String[] { "sum", "count", "avg", "max", "min" }) {
			FUNCTION_MAP.put(name, new BaseFunction() {
				public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
					Machine machine = machine(fih);
					// The key is the exact text name(args), so spacing in args must match the
					// formula as registered with the Machine.
					ReportValue value = machine == null ? null : machine.getValue(name + "(" + args + ")");
					// A missing Machine, or a formula not in the selected area, becomes an
					// EngineException.
					if (value == null) {
						throw new EngineException(name + "(" + args + ") 只能用于分组区域的组尾、合计和页脚");
					}
					return value;
				}
			});
		}
		/* 加入本条记录后的累计值 */
		FUNCTION_MAP.put("_sum", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				// Adds this record's first argument to the stored sum and returns the result
				// without storing it. For example, old 10 and value 5 give 15.
				return number(old(fih, "sum", args) + values.get(0).getDoubleValue());
			}
		});
		FUNCTION_MAP.put("_count", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				// Adds one to the stored count; the evaluated argument values are not read.
				return number(old(fih, "count", args) + 1);
			}
		});
		FUNCTION_MAP.put("_avg", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				double old = old(fih, "avg", args);
				// Incremental mean old + (v - old) / n, where n is this record's ordinal from
				// count. For example, old 4, v 10 and n 3 give 4 + 6/3 = 6. Each call advances the
				// counter.
				return number(old + (values.get(0).getDoubleValue() - old) / machine(fih).count("avg(" + args + ")"));
			}
		});
		FUNCTION_MAP.put("_max", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				double v = values.get(0).getDoubleValue();
				// The first record (count 1) takes its own value, so the starting value cannot
				// win. For example, -3 then -5 gives -3.
				return number(machine(fih).count("max(" + args + ")") == 1 ? v : Math.max(old(fih, "max", args), v));
			}
		});
		FUNCTION_MAP.put("_min", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				double v = values.get(0).getDoubleValue();
				// Same first-record rule as _max.
				return number(machine(fih).count("min(" + args + ")") == 1 ? v : Math.min(old(fih, "min", args), v));
			}
		});

		/* 报表日期函数，使用公式内置对象 _ReportDateBuilder */
		FUNCTION_MAP.put("getDate", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				// Needs three arguments: a date string, an integer, and an integer narrowed to a
				// byte.
				return date(dateBuilder(fih).getDate(values.get(0).toString(), values.get(1).getIntegerValue(), values.get(2).getIntegerValue().byteValue()));
			}
		});
		FUNCTION_MAP.put("getFastDate", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				return date(dateBuilder(fih).getFastDate(values.get(0).toString()));
			}
		});
		FUNCTION_MAP.put("add_month", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				return date(dateBuilder(fih).add_month(values.get(0).toString(), values.get(1).getIntegerValue()));
			}
		});
		FUNCTION_MAP.put("lastDay", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				return date(dateBuilder(fih).lastDay(values.get(0).toString()));
			}
		});
		FUNCTION_MAP.put("dateformat", new BaseFunction() {
			public ReportValue process(String args, List<ReportValue> values, FormulaItemHandler fih) {
				ReportDateBuilder rdb = dateBuilder(fih);
				String d = values.get(0).toString();
				// One argument calls the one-parameter dateformat. A second argument is passed as
				// the format, and any further arguments are ignored.
				return date(values.size() == 1 ? rdb.dateformat(d) : rdb.dateformat(d, values.get(1).toString()));
			}
		});
	}

	private static Machine machine(FormulaItemHandler fih) {
		// Returns null when the handler holds no such property; the plain aggregates turn that
		// into an EngineException.
		return (Machine) fih.get("__MACHINE_NAME");
	}

	private static double old(FormulaItemHandler fih, String name, String args) {
		// Reads the previous value from the currently selected area. This fails if the formula is
		// not registered there.
		return machine(fih).getValue(name + "(" + args + ")").getDoubleValue();
	}

	private static ReportDateBuilder dateBuilder(FormulaItemHandler fih) {
		return (ReportDateBuilder) fih.get("_ReportDateBuilder");
	}

	private static ReportValue number(double d) {
		return new ReportValue(ReportValue.REPORT_VALUE_DOUBLE, d);
	}

	private static ReportValue date(String d) {
		return new ReportValue(ReportValue.REPORT_VALUE_STRING, d);
	}

	public static boolean checkFunction(String name) {
		return FUNCTION_MAP.containsKey(name);
	}

	public static ReportValue execFunction(String name, String args, FormulaItemHandler fih) {
		List<ReportValue> values = new ArrayList<ReportValue>();
		// Every top-level argument is computed before the function runs, even for functions such
		// as _count that do not read the values.
		for (String arg : BaseFunction.split(args, ',')) {
			values.add(ComputeEngine.calc(arg, fih));
		}
		// An unknown name gets null from the map and fails here, so callers check checkFunction
		// first.
		return FUNCTION_MAP.get(name).process(args, values, fih);
	}
}
