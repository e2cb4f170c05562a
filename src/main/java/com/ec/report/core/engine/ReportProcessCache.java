package com.ec.report.core.engine;

/**
 * 计算周期使用的缓存对象
 */
public class ReportProcessCache {
}
