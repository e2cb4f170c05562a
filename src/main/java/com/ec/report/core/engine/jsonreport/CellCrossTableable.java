/*
 * Read-only view of one cross-table cell: its grid row and column, its left and top parent chains
 * as int arrays, and Integer settings for aggregation, extension direction, order and drill.
 * Because those settings are boxed Integer rather than int, callers must allow for null.
 */
package com.ec.report.core.engine.jsonreport;

public interface CellCrossTableable {
 	
	public Integer getAggregate();           
	              //0-无汇总，1-小计，2-合计         
	                                
	/**
	 * 获取所在行
	 * */                               
	public int getRow();                    

	/**
	 * 获取所在列
	 * */
	public int getCol();

	/**
	 * 获取左父节点-依赖顺序：用该单元格所属父节点倒序为依赖节点依赖顺序。
	 * */          
	public int[] getLeftParent();          

	/**
	 * 获取上父节点-：用该单元格所属父节点倒序为依赖节点父节点编号
	 * */          
	public int[] getTopParent();          
	          
	/**         
	 * 0-左，1-右，2-上，3-下        
	 * */        
	public Integer getExtendDirection();    
	               
	public Integer getOrder();          

	public Integer getDrill();          
}
