/*
 * Holds running aggregate values for group areas, with one insertion-ordered formula-to-value
 * table per area type. Formulas are registered with add. getAreaMap selects the area that getValue
 * and count then use, so it must be called first; otherwise those methods read area type 0.
 * FunctionEngine reaches this object through the handler property __MACHINE_NAME.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.ReportValue;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 分组区域的聚合公式容器：每种区域一张 公式 -> 当前值 的表
 */
public class Machine {
	private Map<Byte, Map<String, ReportValue>> areaMap = new HashMap<Byte, Map<String, ReportValue>>();

	/**
	 * Counters are keyed by object identity rather than equality, so two equal values still keep
	 * separate counts.
	 */
	private Map<ReportValue, Integer> countMap = new IdentityHashMap<ReportValue, Integer>();

	private byte areaType;

	public void add(byte areaType, String formula) {
		if (!areaMap.containsKey(areaType)) {
			areaMap.put(areaType, new LinkedHashMap<String, ReportValue>());
		}
		areaMap.get(areaType).put(formula, ReportValue.zeroDoubleValue());
	}

	/**
	 * 取区域的公式表，并选中该区域：聚合函数读写的是选中区域的值
	 */
	public Map<String, ReportValue> getAreaMap(byte areaType) {
		this.areaType = areaType;
		return areaMap.get(areaType);
	}

	/** 选中区域中公式的当前值 */
	public ReportValue getValue(String formula) {
		Map<String, ReportValue> map = areaMap.get(areaType);
		return map == null ? null : map.get(formula);
	}

	/** 选中区域中公式自上次清零以来累计的记录数（含本条） */
	public int count(String formula) {
		ReportValue value = getValue(formula);
		// The first call for a value object gives 1, and each later call adds 1. Replacing the
		// formula's entry with a different object starts the count again at 1.
		Integer n = countMap.containsKey(value) ? countMap.get(value) + 1 : 1;
		countMap.put(value, n);
		return n;
	}
}
