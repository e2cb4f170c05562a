/*
 * Plain holder that implements Entryable without a type argument, so its entry payload is an
 * Object. The type byte is meant to carry one of the Entryable ENTRY_TYPE codes, and the query map
 * set here is what getQueryables returns.
 */
package com.ec.report.core.engine.json;

import com.ec.report.core.engine.jsonreport.Queryable;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

public class Entry implements Entryable{
	
	@Expose												   //表格元数据（表格抽象成元数据实体记录各种关联属性）
	private Object entry;
	private Map<String,Queryable> mq;					   //报表过滤数据集合
	private List<ReportQuery> query;
	private byte type;									   //Entryable 的类型

	public Object getEntry() {
		return entry;
	}

	public void setEntry(Object entry) {
		this.entry = entry;
	}

	public byte getType() {
		
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public Map<String, Queryable> getQueryables() {
		
		return mq;
	}

	public void setQueryables(Map<String, Queryable> q) {
		
		this.mq = q;
		
	}

	public List<ReportQuery> getQuery() {
		return query;
	}

	public void setQuery(List<ReportQuery> query) {
		this.query = query;
	}
}
