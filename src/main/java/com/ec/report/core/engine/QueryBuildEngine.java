/*
 * Turns query conditions into SQL WHERE fragments with ? placeholders, appending bind values to a
 * caller-supplied list in placeholder order. Builders are kept per operator in one map, which is
 * registered for data source types 1, 2, 4 and 5; getQueryBuild returns null for any other type.
 * Field names are mapped to column names and typed through the TargetSupport's field map. IN lists
 * are split into chunks of at most SPLIT_SIZE values.
 */
package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.engine.jsonreport.QueryConditionable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class QueryBuildEngine {

    /** 最大查询字段可占列数(一般数据库最大为1000列) */
    private static final int SPLIT_SIZE = 990;
    /** oracle数据库引擎任务匹配表 */
    private static Map<Integer, Map<String, QueryBuilde>> dsMap = new HashMap<Integer, Map<String, QueryBuilde>>();
    static {
        // oracle简单匹配器
        Map<String, QueryBuilde> oraclequery = new HashMap<String, QueryBuilde>();
        // Every comparison and like operator shares this single-value builder. For example, field
        // amt mapped to column AMT with operator ">" and value 5 gives "AMT > ?" and binds one
        // value.
        oraclequery.put("=", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue());
                return name + " " + q.getOperator() + " ?";
            }
        });
        oraclequery.put("!=", oraclequery.get("="));
        oraclequery.put("<", oraclequery.get("="));
        oraclequery.put("<=", oraclequery.get("="));
        oraclequery.put(">", oraclequery.get("="));
        oraclequery.put(">=", oraclequery.get("="));
        oraclequery.put("like", oraclequery.get("="));
        oraclequery.put("not like", oraclequery.get("="));
        oraclequery.put("in", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                // In and not in bind nothing here; the values go through sqlSplitIn, which passes
                // params on to ReportDAOUtil.bindList.
                return sqlSplitIn(q.getFiledValue(), name, q.getOperator(), params);
            }
        });
        oraclequery.put("not in", oraclequery.get("in"));
        oraclequery.put("between", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue(), q.getFiledValue1());
                return name + " between ? and ?";
            }
        });
        // Interval keys follow bracket notation: a parenthesis excludes that bound and a square
        // bracket includes it, so "[a,b)" becomes " col>=? and col<?". These fragments start with
        // a space.
        oraclequery.put("(a,b)", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue(), q.getFiledValue1());
                return " " + name + ">? and " + name + "<?";
            }
        });
        oraclequery.put("[a,b]", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue(), q.getFiledValue1());
                return " " + name + ">=? and " + name + "<=?";
            }
        });
        oraclequery.put("(a,b]", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue(), q.getFiledValue1());
                return " " + name + ">? and " + name + "<=?";
            }
        });
        oraclequery.put("[a,b)", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts, List<Object> params) {
                String name = getWheresParam(q.getFiledname(), ts);
                bind(q, ts, params, q.getFiledValue(), q.getFiledValue1());
                return " " + name + ">=? and " + name + "<?";
            }
        });

        // 添加到表
        dsMap.put(1, oraclequery);
        dsMap.put(2, oraclequery);
        dsMap.put(4, oraclequery);
        dsMap.put(5, oraclequery);
    }

    /** 获取参数 */
    @SuppressWarnings("unchecked")
    private static String getWheresParam(String key, TargetSupport ts) {
        // The field must be present in the TargetSupport field map; the SQL uses its mapped target
        // column name.
        return ts.getFiledMap().get(key).getTargetColumnName();
    }

    /** 条件值作为参数：字符型原样，数值型按数字 */
    private static void bind(QueryConditionable q, TargetSupport ts, List<Object> params, String... values) {
        for (String v : values) {
            // String-typed fields bind the raw text. Any other type binds new BigDecimal(v), which
            // throws NumberFormatException for non-numeric text. Values are added in the same
            // order as their placeholders.
            params.add(ts.getFiledColumnType(q.getFiledname()) == ReportValue.REPORT_VALUE_STRING ? v : new BigDecimal(v));
        }
    }

    /** 获取查询匹配器 */
    public static Map<String, QueryBuilde> getQueryBuild(int type) {
        return dsMap.get(type);
    }

    /**
     * 处理sql中的in， not in别分主要针对oracle， 以单数据源处理
     * 
     * @param s
     *            sql值，仅支持单个字段切取，如果是多个字段此方法需要改造
     * @param name
     *            sql参数列名
     * @param oper
     *            sql操作符
     * @param params
     *            依次加入各值的绑定参数
     * @return
     */
    public static String sqlSplitIn(String s, String name, String oper, List<Object> params) {
        int index = 0, i = 1, size;
        StringBuilder sb = new StringBuilder();
        while(index < s.length()) {
            // Finds the (i*SPLIT_SIZE)-th comma to end this chunk; -1 means the chunk runs to the
            // end of the string. With 2000 values the chunks hold 990, 990 and 20 values, giving
            // "(c in (...) or c in (...) or c in (...))".
            size = StringUtil.ordinalIndexOf(s, ",", i * SPLIT_SIZE);
            size = size == -1 ? s.length() : size;
            if(sb.length() > 0) {
                // Negated operators join chunks with and, so a value must lie outside every chunk;
                // other operators use or.
                sb.append(oper.startsWith("not") ? " and " : " or ");
            }
            sb.append(name + " " + oper + " (" + ReportDAOUtil.bindList(s.substring(index, size), params) + ")");
            index = size + 1;
            i++;
        }
        // An empty value string skips the loop and yields "()".
        return "(" + sb.toString() + ")";
    }

    /**
     * Prints the single not in clause built for four values.
     */
    public static void main(String[] args) {
        String s = "aaa,bbb,ccc,ddd";
        String ss = sqlSplitIn(s, "organ", "not in", new ArrayList<Object>());
        System.out.println(ss);
    }
}
