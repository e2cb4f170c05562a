/*
 * Read-only view of one grouping field for BI charts; summary kind, aggregation and chart share
 * come back as int codes.
 */
package com.ec.report.core.engine.jsonbi;

public interface GroupFieldable {

	/**
	 * 获取字段名称
	 * */
	public String getField();
	
	/**
	 * 获取汇总性质
	 * */
	public int getProperty();
	
	/**
	 * 是否汇总
	 * */
	public int getAggregate();
	
	/**
	 * 图表占比
	 * */
	public int getRatio();
	
	public String geText();
}
