/*
 * Mutable bean describing a grouped list area. It holds the area bounds and the sub-ranges for
 * header, group header, detail, group trailer, summary, footer and pagination. It also holds
 * grouping and sort strings and paging settings. Only detail, the last-page flag, and the
 * other-row and total-row counts have setters.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonreport.DataGroupAreaable;

/**
 * 分组列表区域：各部分的范围为 {起始行, 起始列, 结束行, 结束列}
 * page: 1 分页，2 行，3 分组
 */
public class DataGroupArea implements DataGroupAreaable {
	private int areaType = 1;
	/**
	 * Range arrays are stored and returned without copying, so the caller and this object share
	 * them.
	 */
	private int[] area;
	private String reportid;
	private int[] header;
	private int[] headerGroup;
	private int[] detail;
	private int[] trailerGroup;
	private int[] summary;
	private int[] footer;
	private int[] pagination;
	private String[][] groupstr;
	/**
	 * Starts as an empty array, so loops over sort strings need no null check; groupstr has no
	 * such default and may be null.
	 */
	private String[][] sortstr = new String[0][];
	/**
	 * Read through ispage, which returns this byte code rather than a boolean.
	 */
	private byte page;
	private int pagerowsize;
	private int pagenumber;
	private boolean islastpage;
	private int otherRow;
	private int totalRow;

	public int[] getArea() {
		return area;
	}

	public int getAreaType() {
		return areaType;
	}

	public String getReportid() {
		return reportid;
	}

	public int[] getHeader() {
		return header;
	}

	public int[] getHeaderGroup() {
		return headerGroup;
	}

	public int[] getDetail() {
		return detail;
	}

	public int[] getTrailerGroup() {
		return trailerGroup;
	}

	public int[] getSummary() {
		return summary;
	}

	public int[] getFooter() {
		return footer;
	}

	public String[][] getGroupstr() {
		return groupstr;
	}

	public String[][] getSortstr() {
		return sortstr;
	}

	public byte ispage() {
		return page;
	}

	public int[] getPagination() {
		return pagination;
	}

	public int getPagerowsize() {
		return pagerowsize;
	}

	public int getPagenumber() {
		return pagenumber;
	}

	public boolean islastpage() {
		return islastpage;
	}

	public void setIslastpage(boolean lastpage) {
		this.islastpage = lastpage;
	}

	public void setDetail(int[] arr) {
		this.detail = arr;
	}

	public int getOtherRow() {
		return otherRow;
	}

	public void setOtherRow(int rows) {
		this.otherRow = rows;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int rows) {
		this.totalRow = rows;
	}
}
