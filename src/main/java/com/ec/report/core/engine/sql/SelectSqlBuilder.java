/*
 * Collects condition insertions for one SQL string and applies them in a single pass. addBuildRule
 * keeps an entry only for tables that the SelectTableHandler accepts, and buildSqL inserts every
 * kept entry into the buffered statement.
 */
package com.ec.report.core.engine.sql;

import com.ec.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectSqlBuilder {

	private List<build> list = new ArrayList<build>();
	private StringBuffer sqlstring = new StringBuffer();
	private SelectTableHandler sth;
	public SelectSqlBuilder(String sql,SelectTableHandler sth){
		sqlstring.append(sql); this.sth=sth;
	}
	/**
	 * The handler's SQL is taken for the first part of t, while the last part (an alias when
	 * present) replaces the flag later.
	 */
	public void addBuildRule(String t, int position, FromSqlParser.Ruleable rule){
		String[] tn = getTableName(t);
		if(sth.containsKey(tn[0])){
			//如果存在.
			build b = new build();
			b.position=position;
			b.sql=buildReplaceSql(tn,sth.getSql(tn[0]));
			b.tablename=tn[tn.length-1];
			b.start=rule.getStart();
			b.end=rule.getEnd();
			list.add(b);
		}
	}

	private String buildReplaceSql(String[] tn, String sql) {
		return sql;
	}
	private static String[] getTableName(String tablename){
		return StringUtil.splitByWholeSeparator(tablename,null,2);
	}
	/**
	 * Positions refer to the original text, so entries are applied from the highest position down:
	 * inserting at 40 first leaves position 22 valid. The buffer and entries are changed in place,
	 * so a second call inserts everything again.
	 */
	public String buildSqL() {
		//子查询内的插入位置在外层之前,按位置从后往前插入
		Collections.sort(list, new Comparator<build>() {
			public int compare(build b1, build b2) {
				return b1.position - b2.position;
			}
		});
		for(int i= list.size();i>0;i--){
			build b = list.get(i-1);
			b.sql = StringUtil.replaceOnce(b.sql, sth.getFlag(), b.tablename);
			sqlstring.insert(b.position, b.start+b.sql+b.end);
		}
		return sqlstring.toString();
	}
	
	private class build{
		private String tablename;//表名,可能是别名
		private int position;//将要插入的位置.
		private String sql;//将要插入的sql
		private String start;
		private String end;
		
	}

}
