package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.json.Entry;
import com.ec.report.core.engine.jsonbi.BiEntryable;

/**
 * 图表模板：entry 为 Graph，type 选择 D1 或 D2 处理
 */
public class BiEntry extends Entry implements BiEntryable {
}
