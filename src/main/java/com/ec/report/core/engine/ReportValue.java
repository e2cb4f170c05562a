/*
 * Wraps one report value with a type byte that decides how the held object is read. Callers can
 * read any value as a double, integer, boolean or string. toString goes through a table of
 * per-type formatting hooks. setValue parses a string into the object's current type, except that
 * a null-typed value turns into a string.
 */
package com.ec.report.core.engine;

import com.ec.core.util.NumberUtils;
import com.ec.core.util.StringUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReportValue {
	// 空类型
	public static final byte REPORT_VALUE_NULL = -1;
	// 字符串类型
	public static final byte REPORT_VALUE_STRING = 0;
	// 浮点类型
	public static final byte REPORT_VALUE_DOUBLE = 1;
	// 布尔类型
	public static final byte REPORT_VALUE_BOOLEAN = 2;

	public static final String REPORT_VALUE_BOOLEAN_TRUE = "1";
	public static final String REPORT_VALUE_BOOLEAN_FALSE = "0";

	/**
	 * Its runtime class must match type: String for null and string types, Double for double,
	 * Boolean for boolean, and Integer for the unnamed type 3 used in setValue and equals. The
	 * casts below depend on this.
	 */
	private Object obj;

	private byte type;
	
	/**
	 * Set only by the three-argument constructor, and null otherwise.
	 */
	public String format;

	/**
	 * Holds an empty string, so toString yields "" and getDoubleValue yields 0.0.
	 */
	public static ReportValue nullValue() {
		return new ReportValue(REPORT_VALUE_NULL, "");
	}

	public static ReportValue zeroDoubleValue() {
		return new ReportValue(REPORT_VALUE_DOUBLE, 0.0);
	}

	/**
	 * Has hooks for the four named types only, so toString throws for type 3.
	 */
	private static final Map<Byte, Hook<String, Object>> ReportValueTypeMap = new HashMap<Byte, Hook<String, Object>>();
	static {
		ReportValueTypeMap.put(ReportValue.REPORT_VALUE_NULL, new Hook<String, Object>() {
			public String process(Object obj) {
				return (String) obj;
			}
		});

		ReportValueTypeMap.put(ReportValue.REPORT_VALUE_STRING, new Hook<String, Object>() {
			public String process(Object obj) {
				return (String) obj;
			}
		});
		ReportValueTypeMap.put(ReportValue.REPORT_VALUE_DOUBLE, new Hook<String, Object>() {
			public String process(Object obj) {
				// Always six decimals and at least one integer digit: 1.5 becomes "1.500000", and
				// 0.25 becomes "0.250000".
				DecimalFormat df = new DecimalFormat("######0.000000");
				return df.format((Double) obj);
			}
		});
		ReportValueTypeMap.put(ReportValue.REPORT_VALUE_BOOLEAN, new Hook<String, Object>() {
			public String process(Object obj) {
				return (Boolean) obj ? "true" : "false";
			}
		});
	}

	public ReportValue(byte type, Object obj) {
		this.obj = obj;
		this.type = type;
	}
	
	public ReportValue(byte type, Object obj, String format) {
		this.obj = obj;
		this.type = type;
		this.format = format;
	}	

	public byte getType() {
		return type;
	}

	public double getDoubleValue() {
		if (type == REPORT_VALUE_NULL) {
			return 0.0;
		} else if (type == REPORT_VALUE_STRING) {
			return NumberUtils.toDouble(obj.toString());
		} else if (type == REPORT_VALUE_BOOLEAN) {
			return (Boolean) obj ? 1 : 0;
		}
		return (Double) obj;
	}

	public Integer getIntegerValue() {
		if (type == REPORT_VALUE_DOUBLE) {
			return ((Double) obj).intValue();
		} else if (type == REPORT_VALUE_NULL) {
			return 0;
		} else if (type == REPORT_VALUE_STRING) {
			// Converts to double, then truncates: "3.9" gives 3.
			return (int) NumberUtils.toDouble(obj.toString());
		} else if (type == REPORT_VALUE_BOOLEAN) {
			return (Boolean) obj ? 1 : 0;
		}
		throw new RuntimeException("不存在的类型");
	}

	public boolean getBooleanValue() {
		if (type == REPORT_VALUE_NULL) {
			return false;
		} else if (type == REPORT_VALUE_STRING) {
			// Boolean.valueOf is true only for "true", ignoring case, so "1" reads as false here.
			return Boolean.valueOf(obj.toString());
		} else if (type == REPORT_VALUE_BOOLEAN) {
			return (Boolean) obj;
		}
		throw new RuntimeException("reportvalue error：type=" + type + ",value=" + obj);
	}

	public String toString() {
		if (ReportValueTypeMap.containsKey(type)) {
			return ReportValueTypeMap.get(type).process(obj);
		}
		throw new RuntimeException("reportvalue error：type=" + type + ",value=" + obj);
	}
	
	public String getFormat() {
		return this.format;
	}

	/**
	 * Null-typed values are promoted to strings. For the double type an empty or null string
	 * parses as 0. For the boolean type, null defaults to "false", and any text other than "true"
	 * (ignoring case) parses as false.
	 */
	public void setValue(String obj) {
		switch (type) {
		case REPORT_VALUE_NULL:
		case REPORT_VALUE_STRING:
			type = REPORT_VALUE_STRING;
			this.obj = obj;
			return;
		case REPORT_VALUE_DOUBLE:
			this.obj = Double.parseDouble(StringUtil.defaultIfEmpty(obj, "0"));
			return;
		case REPORT_VALUE_BOOLEAN:
			this.obj = Boolean.parseBoolean(StringUtil.defaultString(obj, "false"));
			return;
		case 3:
			this.obj = Integer.valueOf(obj);
			return;
		default:
			throw new RuntimeException("reportvalue error：type=" + type + ",value=" + obj);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Compares against the other object's string form rather than another ReportValue's
		// content. For the double type, null or "" counts as 0, so a value of 0.0 equals null. For
		// type 3, o is cast to Integer.
		switch (type) {
		case REPORT_VALUE_NULL:
		case REPORT_VALUE_STRING:
			return obj.equals(o);
		case REPORT_VALUE_DOUBLE:
			if ((Double) obj == Double.parseDouble(StringUtil.defaultIfEmpty(Objects.toString(o, null), "0"))) {
				return true;
			} else {
				return false;
			}
		case REPORT_VALUE_BOOLEAN:
			if ((Boolean) obj == Boolean.parseBoolean(StringUtil.defaultString(Objects.toString(o, null), "false"))) {
				return true;
			} else {
				return false;
			}
		case 3:
			if (Objects.equals((Integer) obj, (Integer) o)) {
				return true;
			} else {
				return false;
			}
		default:
			throw new RuntimeException("reportvalue error：type=" + type + ",value=" + obj);
		}
	}

	@Override
	public int hashCode() {
		// Uses the held object's hash.
		return obj.hashCode();
	}

	public static void main(String[] args) {
		System.out.println(Boolean.valueOf("true"));
	}
}
