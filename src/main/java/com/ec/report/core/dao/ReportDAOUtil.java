/*
 * Static helpers that turn report formula strings of the form fun({FIELD}) or {FIELD} into SQL
 * fragments, mapping each field to its table column through TargetSupport.getTableColumnName. The
 * fragments are select lists, group by, order by and where clauses, bind placeholder lists and
 * "^"-joined row keys. buildSQL and buildRuleSQL hand brace placeholders to FlagAnalyze, using the
 * "$" prefix for values computed by ComputeEngine and the "#" prefix for values produced by a
 * caller's hook. getWheres and bindList append bind values to a caller-supplied params list, in
 * the order their "?" marks appear in the returned SQL.
 */
package com.ec.report.core.dao;

import com.ec.core.util.StringUtil;
import com.ec.core.util.param.FlagAnalyze;
import com.ec.core.util.param.FlagParms;
import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.EngineUtil;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.QueryBuilde;
import com.ec.report.core.engine.RepportTarget;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonreport.QueryConditionable;
import com.ec.report.core.engine.jsonreport.Queryable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ Description 
 * @ 数据库操作工具类
 */
public class ReportDAOUtil {
	
	/**
	 * 获取公式中的字段
	 * @param ss
	 * @return
	 */
	public static final String getFormulaFiled(String ss){
		// Takes the text between the first "{" and the first "}", so "sum({AMT})" gives "AMT"; if
		// either brace is absent the result is "".
		int begin = ss.indexOf("{");
		int end = ss.indexOf("}");
		if(begin ==-1 || end ==-1){
			return "";
		}
		return ss.substring(begin+1, end);
	}
	
	/**
	 * 获取公式内的函数名
	 * @param ss
	 * @return
	 */
	private final static String formulaFunctionName(String ss){
		// Everything before the first "(" is the function name, so "sum({AMT})" gives "sum"; a
		// formula without "(" is a plain field and gives "".
		int begin = ss.indexOf("(");
		if(begin ==-1){
			return "";
		}
		return ss.substring(0,begin);
	}

	/**
	 * 公式转化为sql中格式
	 * @param ss
	 * @return
	 */
	public final static String formulaToSql(String ss,TargetSupport ts) {
		if(StringUtil.isBlank(ss)){
			return "";
		}
		String fun = formulaFunctionName(ss);
		String filed = getFormulaFiled(ss);
		// With a function, the column name is also used as the alias, so "sum({AMT})" with AMT
		// mapped to C_AMT becomes "sum(C_AMT) C_AMT" and can be read back under the plain column
		// name; a plain field gives just "C_AMT".
		if(fun.length()>0){
			return new StringBuilder(fun).append("(").append(ts.getTableColumnName(filed)).append(") ").append(ts.getTableColumnName(filed)).toString();
		}else{
			return ts.getTableColumnName(filed);
		}
	}
	
	
	/**
	 * 转化为select语句中格式
	 * @param list
	 * @param ts
	 * @return
	 */
	public final static String formulasToSelectSql(List<String> list,TargetSupport ts) {
		StringBuffer sb = new StringBuffer();
		for(String s:list){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(formulaToSql(s,ts));
		}
		return  sb.toString();
	}
	
	/**
	 * Only the field is kept, not the function, and the name is upper-cased; list order is
	 * preserved.
	 */
	public final static List<String> formulasToColumns(List<String> list,TargetSupport ts) {
		List<String> cs = new ArrayList<String>(); 
		for(String s:list){
			String filed = getFormulaFiled(s);
			cs.add(ts.getTableColumnName(filed).toUpperCase());
		}
		return  cs;
	}
	
	/**
	 * Re-keys the map by upper-cased column name; two formulas on the same field collapse to one
	 * entry, and the later put wins.
	 */
	public final static Map<String,String> formulasToColumnMap(Map<String,String> map,TargetSupport ts) {
		Map<String,String> m = new HashMap<String,String>(); 
		for(String s:map.keySet()){
			String filed = getFormulaFiled(s);
			m.put(ts.getTableColumnName(filed).toUpperCase(),map.get(s));
		}
		return  m;
	}
	
	/**
	 * An empty list yields "", so callers may append the result unconditionally.
	 */
	public final static String formulasToGroupSql(List<String> list,TargetSupport ts) {
		String s = formulasToSelectSql(list, ts);
		if(s.length() > 0){
			return new StringBuilder(" group by ").append(s).toString();
		}
		return "";
	}
	
	/**
	 * 替换sql中的${}变量为计算结果
	 * @param pastr
	 * @param fih
	 * @return
	 */
	public static String buildSQL(String pastr,final FormulaItemHandler fih){
		// FlagAnalyze is configured with braces and the "$" prefix, and the callback evaluates
		// "${name}" through ComputeEngine with fih. Its result, as text, is what the placeholder
		// becomes in the returned SQL.
		FlagAnalyze fl = new FlagAnalyze('{', '}');
		Object obj = fl.parseFlagString(pastr, "$",new FlagParms() {
			
			@Override
			public Object getParams(String type, String name) {
				return ComputeEngine.calc("${"+name+"}", fih).toString();
			}
		});
		return obj.toString();
	}
	
	/**
	 * A null Queryable means no filter and gives "". Each condition is rendered by the QueryBuilde
	 * registered for its operator and joined with " and ". An operator with no registered builder
	 * makes the get return null and the call fail with NullPointerException.
	 */
	public static String getWheres(Queryable querys,TargetSupport ts,Map<String,QueryBuilde> builerMap,List<Object> params){
		if(querys == null){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String, QueryConditionable> entry :querys.getConditionMap().entrySet()){
			if(sb.length()>0){
				sb.append(" and ");
			}
			QueryConditionable qc = entry.getValue();
			sb.append(builerMap.get(qc.getOperator()).build(qc, ts, params));
		}
		return sb.toString();
	}
	
	/**
	 * 逗号分隔的值列表换成 ?,?,... ,各值（单引号括起的取引号内的值）依次加入 params
	 * @param list
	 * @param params
	 * @return
	 */
	public static String bindList(String list,final List<Object> params){
		// Example: "'a','b''c',7" becomes "?,?,?", with params a, b'c and 7 added in that order.
		return EngineUtil.join(Arrays.asList(StringUtil.split(list, ',')), ",", new Hook<String, String>() {
			@Override
			public String process(String value) {
				String v = value.trim();
				// Quotes are stripped only when the trimmed value has at least two characters and
				// starts and ends with "'"; a doubled '' inside is turned back into a single
				// quote.
				params.add(v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v);
				return "?";
			}
		});
	}
	
	/**
	 * Each entry holds the formula at [0] and the direction at [1], so {"sum({AMT})","desc"}
	 * becomes "sum(C_AMT) desc". Empty arrays are skipped, and nothing is returned when no entry
	 * remains.
	 */
	public static String getOrderBys(List<String[]> orders,TargetSupport ts){
		StringBuffer sb = new StringBuffer();
		for(String[] ss :orders){
			if(ss.length == 0){
				continue;
			}
			int begin = ss[0].indexOf("{")+1;
			int end = ss[0].indexOf("}");
			String c = ss[0].substring(begin,end);
			c = ts.getTableColumnName(c);
			String fun = formulaFunctionName(ss[0]);
			if(fun.length()>0){
				c = new StringBuilder(fun).append("(").append(c).append(")").toString();
			}
			if(sb.length() >0){
				sb.append(",");
			}
			sb.append(new StringBuilder(String.valueOf(c)).append(" ").append(ss[1]).toString());
		}
		return sb.toString().length()>0 ? new StringBuilder(" order by ").append(sb.toString()).toString() : "";
	}
	
	/**
	 * Comma-joins the map's keys, which are used directly as column names, in the map's iteration
	 * order.
	 */
	public static String buildSelectDataSql(Map<String,RepportTarget> map){
		Iterator<String> it = map.keySet().iterator();
    	StringBuffer sb = new StringBuffer();
    	while (it.hasNext()) {
			String c =  it.next();
			if(sb.length() > 0){
				sb.append(",");
			}
			
			sb.append(c);
		}
    	return sb.toString();
	}
	
	/**
	 * 构建分组Sql
	 * @param gropss 分组公式
	 * @param ts
	 * @return
	 */
	public static String  buildGroupss(String[][] gropss, TargetSupport ts){
		// Only the column of each group's first element is used, with any function dropped; the
		// caller adds the " group by " prefix.
		StringBuffer sb = new StringBuffer();
		for (String[] gs: gropss) {
			if(sb.length() >0){
				sb.append(",");
			}
			sb.append(ts.getTableColumnName(ReportDAOUtil.getFormulaFiled(gs[0])));
		}
	   return sb.toString();
	}
	
	/**
	 * 构建表名
	 * @param storeType
	 * @param tableName
	 * @return
	 */
	public static String getTableNameSQL(String storeType,String tableName){
		// For store type "1" the table name is SQL text and is wrapped in parentheses so it can be
		// used as a derived table.
		return StringUtil.equals(storeType, "1") ? new StringBuilder("(").append(tableName).append(")").toString() : tableName;
	}
	
	/**
	 * 获取数据外键
	 * @param key
	 * @return
	 */
	public static String[] getTableKeys(String key){
		// The "^" is escaped because String.split takes a regex; "A01^7" gives ["A01","7"], the
		// reverse of buildKeyString.
		return key.split("\\^");
	}
	
	
	/**
	 * Joins the current row's values of the given target columns with "^", in list order; a SQL
	 * NULL is appended as the text "null".
	 */
	public static String buildKeyString(List<RepportTarget> list,ResultSet rs) throws SQLException{
		StringBuffer sb = new StringBuffer();
		for(RepportTarget rt:list){
			if(sb.length() >0){
				sb.append("^");
			}
			sb.append(rs.getString(rt.getTargetColumnName()));
		}
		return sb.toString();
	}
	
	/**
	 * Blank input gives ""; otherwise each "#"-prefixed brace placeholder is replaced by
	 * hook.process applied to its name.
	 */
	public static String buildRuleSQL(String pastr,Hook<String, String> hook){
		if(StringUtil.isBlank(pastr)){
			return "";
		}
		FlagAnalyze fl = new FlagAnalyze('{', '}');
		return (String)fl.parseFlagString(pastr, "#",new FlagParms() {
			@Override
			public Object getParams(String type, String name) {
				return hook.process(name);
			}
		});
	}
	
}
