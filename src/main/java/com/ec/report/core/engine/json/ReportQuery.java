/*
 * Configuration for one report filter control, read and written through Gson with every field
 * marked @Expose. When JSON omits a field its initializer stands: required and logicopervisible
 * start true, fulltree and multiple start false, and order starts at 1. Two-value controls pair
 * name with name1 and value with value1 for the start and end bounds.
 */
package com.ec.report.core.engine.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 过滤条件元素配置
 * */
public class ReportQuery {
	
	//控件标签（界面显示）
	@Expose
	private String lable;
	
	//控件类型
	//单值文本：text
	//单选下拉框：combox
	//审核下拉框：tree
	//两值文本：umoney
	//过滤选项：option
	//单值日期：dataox
	//文件浏览：file
	@Expose
	private String type;
	
	//查询字段名称
	@Expose
	private String name;
	
	//查询字段名称(指定每个元素的名称（针对双值）)
	@Expose
	private String name1;
	
	//是否显示所有下级（树状下拉框）
	@Expose
	private boolean fulltree = false;
	
	//是否多选（针对下拉框）
	@Expose
	private boolean multiple = false;	
	
	//选项标记：option
	@Expose
	private String optionid;
	
	//日期控件类型:(EX：yyyy,yyyy-MM,yyyy-Q,yyyy-M-d)
	@Expose
	private String dateformat;
	
	/**
	 * Kept as one raw string; nothing in this class parses or checks it.
	 */
	@Expose
	private String customProps;
	
	//必输标记
	@Expose
	private boolean required = true;
	
	//条码调用子报表数据绑定参数
	@Expose
	private List<String> indexset;
	
	@Expose
	private List<String> paramset;
	
	/**
	 * Set and read apart from paramset; nothing here keeps the two lists aligned or equal in
	 * length.
	 */
	@Expose
	private List<String> paramset1;
	
	@Expose
	private List<String> nameset;
	
	//查询参数转义(1111=测试)
	@Expose
	private String hidename;
	
	//精确维度过滤条件(DATA->DIMENSION_ID)
	@Expose
	private String field;
	
	/**
	 * Stored apart from field; no setter copies one into the other.
	 */
	@Expose
	private String oldfield;
	
	//初始值（起始）
	@Expose
	private String value;
	
	//初始值（结束）
	@Expose
	private String value1;
	
	//逻辑操作符:(EQ,GT,LT):=,>,<
	@Expose
	private String logicaloperation;
	
	//逻辑操作符是否可见
	@Expose
	private boolean logicopervisible = true;
	
	//作用优先顺序
	@Expose
	private int order = 1;

	public String getLable() {
		return lable;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getName1() {
		return name1;
	}
	public boolean isRequired() {
		return required;
	}
	/**
	 * List getters hand back the stored list itself, so a caller that edits it changes this query
	 * too.
	 */
	public List<String> getIndexset() {
		return indexset;
	}
	
	public boolean isMultiple() {
		return multiple;
	}
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
	public List<String> getParamset() {
		return paramset;
	}
	public void setParamset(List<String> paramset) {
		this.paramset = paramset;
	}
	public List<String> getParamset1() {
		return paramset1;
	}
	public void setParamset1(List<String> paramset1) {
		this.paramset1 = paramset1;
	}
	public String getField() {
		return field;
	}
	public String getValue() {
		return value;
	}
	
	public String getValue1() {
		return value1;
	}
	/**
	 * Holds 1 when JSON leaves it out; any int is accepted, with no range check.
	 */
	public int getOrder() {
		return order;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDateformat() {
		return dateformat;
	}
	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}
	public void setName1(String name1) {
		this.name1 = name1;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public void setIndexset(List<String> indexset) {
		this.indexset = indexset;
	}
	public void setField(String field) {
		this.field = field;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setValue1(String value1) {
		this.value1 = value1;
	}
	public boolean isFulltree() {
		return fulltree;
	}
	public void setFulltree(boolean fulltree) {
		this.fulltree = fulltree;
	}
	public String getOptionid() {
		return optionid;
	}
	public void setOptionid(String optionid) {
		this.optionid = optionid;
	}
	public List<String> getNameset() {
		return nameset;
	}
	public void setNameset(List<String> nameset) {
		this.nameset = nameset;
	}
	public String getHidename() {
		return hidename;
	}
	public void setHidename(String hidename) {
		this.hidename = hidename;
	}
	public String getLogicaloperation() {
		return logicaloperation;
	}
	public void setLogicaloperation(String logicaloperation) {
		this.logicaloperation = logicaloperation;
	}
	public boolean isLogicopervisible() {
		return logicopervisible;
	}
	public void setLogicopervisible(boolean logicopervisible) {
		this.logicopervisible = logicopervisible;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getOldfield() {
		return oldfield;
	}
	public void setOldfield(String oldfield) {
		this.oldfield = oldfield;
	}
	public String getCustomProps() {
		return customProps;
	}
	public void setCustomProps(String customProps) {
		this.customProps = customProps;
	}
}
