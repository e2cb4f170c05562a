/*
 * Describes a grouped data area as int arrays for its sections, string tables for group and sort
 * settings, and paging state. Unlike the other descriptors it is writable: setters replace the
 * detail array, the other and total row counts and the last-page flag. Paging is reported as a
 * byte from ispage rather than a boolean.
 */
package com.ec.report.core.engine.jsonreport;

public interface DataGroupAreaable extends DataAreaable {
	
	public int[] getArea();
	
	public int getAreaType();

	public String getReportid();
	
	/**
	 * 
	 * 组头区域分布情况，下标为组编号
	 * */
	public int[] getHeader();       
	
	public int[] getHeaderGroup();

	public int[] getDetail();	
	
	public int[] getTrailerGroup();	
	
	public int []getSummary();	
	
	/**
	 * 组尾区域分布情况，下标为组编号
	 * */
	public int[] getFooter();	
		
	/**
	 * 组信息描述，用于参考设置
	 *         第一维下标为组编号
	 *         第二维下标为属性编号，属性有：
	 *             0：数据源，CONFIG当前数据源，[REPORTID]不同数据源
	 *             
	 * */	
	public String[][] getGroupstr();
	
	public String[][] getSortstr();
	
	public byte ispage();
	
	public int[] getPagination();
	
	public int getPagerowsize();
	
	public int getPagenumber();
	
	public boolean islastpage();
	
	public void setIslastpage(boolean lastpage);
	
	public void setDetail(int [] arr);

	public void setOtherRow(int rows);

	public void setTotalRow(int rows);
}
