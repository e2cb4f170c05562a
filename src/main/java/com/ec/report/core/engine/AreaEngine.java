/*
 * Builds an expanding report area by handing it to the builder registered for its area type. The
 * static map is filled once when the class loads and is only read after that. One builder,
 * JSONGroupEngine, is registered.
 */
package com.ec.report.core.engine;

import com.ec.report.core.engine.area.BaseAreaBuild;
import com.ec.report.core.engine.area.JSONGroupEngine;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.HashMap;
import java.util.Map;

/**
 * 区域扩展引擎，按区域类型分派
 */
public class AreaEngine {
	/**
	 * Maps each area type to its builder. The key comes from the builder's own getAreaType, so a
	 * key always matches its builder.
	 */
	private static final Map<Integer, BaseAreaBuild> AREA_BUILD_MAP = new HashMap<Integer, BaseAreaBuild>();
	static {
		BaseAreaBuild group = new JSONGroupEngine();
		AREA_BUILD_MAP.put(group.getAreaType(), group);
	}

	public static void build(ReportFormateEntityable rf, int areaType, FormulaItemHandler fih, DataAreaable da, DataMetaable dm) {
		// An unregistered type fails here with a message that names the type, before get could
		// return null.
		if (!AREA_BUILD_MAP.containsKey(areaType)) {
			throw new RuntimeException("暂时不支持处理此区域，区域类型为" + areaType);
		}
		AREA_BUILD_MAP.get(areaType).buildReport(rf, fih, da, dm);
	}
}
