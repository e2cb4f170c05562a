/*
 * Finds the tables in the from clause of a select statement and registers, through
 * SelectSqlBuilder, where an extra condition for each table could be inserted. Each rule in
 * TABLE_REGEX pairs a regex with an insertion point and with the text placed before and after the
 * condition. The regex ends the from list at a keyword (where, on, group by, order by or having)
 * or at the end of the text. parseTable picks the rule whose from list ends first and splits that
 * list at top-level commas. It recurses into every piece so subqueries are handled, then registers
 * each piece with the builder, with positions counted in the whole statement.
 */
package com.ec.report.core.engine.sql;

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

	/**
	 * A from-clause rule: group 2 of its match is the table list, getPosition gives the insertion
	 * offset, and getStart and getEnd wrap the inserted condition.
	 */
	public static interface Ruleable {

		String getRegExp();

		int getPosition(Matcher m);

		String[] getTableNames(Matcher m);

		String getStart();

		String getEnd();

	}

	/**
	 * Filled once by the static block; the list order only matters on a tie in parseTable, where
	 * the earlier rule wins.
	 */
	public static final List<Ruleable> TABLE_REGEX = new ArrayList<Ruleable>();
	static {
		TABLE_REGEX.add(new Ruleable() {
			
			@Override
			public String getRegExp() {
				// Where and on rules insert just after the keyword and end with " and " so the
				// existing condition follows: in "select * from T1 where a=b" group 2 is " T1 "
				// ending at 17, m.end() is 22, and the result reads "... where <cond> and a=b".
				return "\\b(from)\\b(.+)\\b(where)\\b";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end();
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
				return "\\b(from)\\b(.+)\\b(on)\\b";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end();
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
				return "\\b(from)\\b(.+)\\b(group +by)\\b";
			}

			@Override
			public int getPosition(Matcher m) {
				// Group by, order by and having may have no where before them, so the condition
				// goes just before the keyword (the start of group 3, the last group), wrapped as
				// " where <cond> ".
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
				return "\\b(from)\\b(.+)\\b(order +by)\\b";
			}

			@Override
			public int getPosition(Matcher m) {
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
				return "\\b(from)\\b(.+)\\b(having)\\b";
			}

			@Override
			public int getPosition(Matcher m) {
				return m.start(m.groupCount());
			}

			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
				// Fallback when no keyword follows: the list runs to the end of the text and the
				// condition is appended there.
				return "\\b(from)\\b(.+)";
			}
			
			@Override
			public int getPosition(Matcher m) {
				return m.end(2);
			}
			
			@Override
			public String[] getTableNames(Matcher m) {
				return splitTables(m.group(2));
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
	
	/**
	 * Used as a guard: text without a select word followed later by a from word is not treated as
	 * a query.
	 */
	public static final String TABLE_SELECT = "\\b(select)\\b(.+)\\b(from)\\b";
	

	/**
	 * 解析 from 子句中的表,把需要追加条件的表及插入位置登记到 ssb 中.
	 */
	public static void parseTable(String tablename,SelectSqlBuilder ssb) {
		parseTable(tablename, ssb, 0);
	}

	/**
	 * offset: tablename 在整条语句中的起始位置,登记的插入位置都相对整条语句.
	 */
	private static void parseTable(String tablename,SelectSqlBuilder ssb,int offset) {
		// All patterns are matched case-insensitively, so FROM and from are treated alike.
		Pattern pp = Pattern.compile(TABLE_SELECT, Pattern.CASE_INSENSITIVE);
		if(!pp.matcher(tablename).find()) return;//不是数据库语句.
		
		Ruleable r = null;
		int index = Integer.MAX_VALUE;
		
		// Every match of every rule is tried, and the smallest end of group 2 wins, so the nearest
		// keyword bounds the list. In "from T1 where a=b group by x" the where rule ends before
		// "where" and beats the group by rule, whose list runs up to "group".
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
		// No rule matched, so there is nothing to register.
		if (r == null) {
			return;
		}
		Pattern pattern = Pattern.compile(r.getRegExp(), Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(tablename);

		// This find succeeds because the chosen rule matched the same text above.
		m.find();
		
		// start is each piece's offset in tablename; it grows by the piece length plus one for the
		// comma that splitTables dropped, so positions found in the recursion are counted in the
		// whole statement.
		int start = m.start(2);
		for (String s : r.getTableNames(m)) {
			// Recursing first registers a subquery's own insertion point before the outer one;
			// order does not matter later because the builder sorts by position.
			parseTable(s,ssb,offset + start);// 递归处理.
			ssb.addBuildRule(s.trim(), offset + r.getPosition(m), r);
			start += s.length() + 1;
		}
	}

	/**
	 * 按括号外的逗号切分 from 子句,子查询中的逗号不切.
	 */
	private static String[] splitTables(String from) {
		List<String> tables = new ArrayList<String>();
		// depth counts open parentheses so commas inside a subquery do not split: " T1,(select a,b
		// from t) x" gives " T1" and "(select a,b from t) x".
		int depth = 0, begin = 0;
		for (int i = 0; i < from.length(); i++) {
			char c = from.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				tables.add(from.substring(begin, i));
				begin = i + 1;
			}
		}
		// The last piece is always added, so text with no top-level comma gives one element and
		// empty text gives one empty string.
		tables.add(from.substring(begin));
		return tables.toArray(new String[tables.size()]);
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
