package com.ec.report.core.engine.sql;

import com.ec.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * select * FROM
 * T1,T2,(select * T,TS T2) f
 * where a=b group by
 */
public class FromSqlParser {

	public static interface Ruleable {

		String getRegExp();

		int getPosition(Matcher m);

		String[] getTableNames(Matcher m);

		String getStart();

		String getEnd();

	}

	public static final List<Ruleable> TABLE_REGEX = new ArrayList<Ruleable>();
	static {
		TABLE_REGEX.add(new Ruleable() {
			
			@Override
			public String getRegExp() {
				return "(from)(.+)(where)";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end();
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}

			@Override
			public String getStart() {
				return " ";
			}
			
			@Override
			public String getEnd() {
				return " and ";
			}
		});
		
		TABLE_REGEX.add(new Ruleable() {
			
			@Override
			public String getRegExp() {
				return "(from)(.+)(on)";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end();
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}
			
			@Override
			public String getStart() {
				return " ";
			}
			
			@Override
			public String getEnd() {
				return " and ";
			}
		});
		TABLE_REGEX.add(new Ruleable() {

			@Override
			public String getRegExp() {
				return "(from)(.+)(group +by)";
			}

			@Override
			public int getPosition(Matcher m) {
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}

			@Override
			public String getStart() {
				return " where ";
			}
			
			@Override
			public String getEnd() {
				return " ";
			}
		});
		TABLE_REGEX.add(new Ruleable() {

			@Override
			public String getRegExp() {
				return "(from)(.+)(order +by)";
			}

			@Override
			public int getPosition(Matcher m) {
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}

			@Override
			public String getStart() {
				return " where ";
			}
			
			@Override
			public String getEnd() {
				return " ";
			}
		});
		
		TABLE_REGEX.add(new Ruleable() {

			@Override
			public String getRegExp() {
				return "(from)(.+)(having)";
			}

			@Override
			public int getPosition(Matcher m) {
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}

			@Override
			public String getStart() {
				return " where ";
			}
			
			@Override
			public String getEnd() {
				return " ";
			}
		});

		TABLE_REGEX.add(new Ruleable() {
			
			@Override
			public String getRegExp() {
				return "(from)(.+)";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end(2);
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return StringUtil.split(m.group(2), ",");
			}
			
			@Override
			public String getStart() {
				return " where ";
			}
			
			@Override
			public String getEnd() {
				return " ";
			}
		});
	}
	
	public static final String TABLE_SELECT = "(select)(.+)(from)";
	

	/**
	 * 解析 from 子句中的表,把需要追加条件的表及插入位置登记到 ssb 中.
	 */
	public static void parseTable(String tablename,SelectSqlBuilder ssb) {
		Pattern pp = Pattern.compile(TABLE_SELECT, Pattern.CASE_INSENSITIVE);
		if(!pp.matcher(tablename).find()) return;//不是数据库语句.
		
		Ruleable r = null;
		int index = Integer.MAX_VALUE;
		
		for (Ruleable rule : TABLE_REGEX) {
			Pattern pattern = Pattern.compile(rule.getRegExp(), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(tablename);
			while(matcher.find()){
				if(matcher.end(2) < index){
					index = matcher.end(2);
					r = rule;
				}
			}
		}
		if (r == null) {
			return;
		}
		Pattern pattern = Pattern.compile(r.getRegExp(), Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(tablename);

		m.find();
		
		for (String s : r.getTableNames(m)) {
			parseTable(s,ssb);// 递归处理.
			ssb.addBuildRule(s.trim(), r.getPosition(m), r);
		}
	}
	

	public void paserselectsql(){
		
	}
	
	public static void main(String[] args) {
		String sql = "select * FROM T1,T2,(select * from m111 ) f where a=b order by t1.a group by aa" ;
		sql = "select * FROM T1,T2,(select * from m) f where 1=1 order by t1.a group by aa";
		String regex = "(from)(.+)(?'group' where)";
		regex = "(from)(.+)(group +by|order +by|where)";
		regex = "(from)(.+)(where|group +by|order +by)";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(sql);
		
		m.find();
		 
		System.out.println(m.groupCount());
		System.out.println(m.group(1));
		System.out.println(m.group(2));
		System.out.println(m.group(3));
		
		SelectSqlBuilder ssb = new SelectSqlBuilder(sql,new SelectTableHandler() {
			
			@Override
			public boolean containsKey(String tablename) {
				return tablename.equals("T1");
			}
			
			@Override
			public String getFlag() {
				return "${tablename}";
			}
			
			@Override
			public String getSql(String tmp) {
				return "${tablename}.a in(select organ from organ where organ ='1001')";
			}
		});
		
		
		parseTable(sql,ssb);
		
		System.out.println(ssb.buildSqL());
	}

}
