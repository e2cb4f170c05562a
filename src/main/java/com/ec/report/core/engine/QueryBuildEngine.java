package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.jsonreport.QueryConditionable;

import java.util.HashMap;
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
        oraclequery.put("=", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return name + " " + q.getOperator() + " '" + q.getFiledValue() + "'";
                } else {
                    return name + " " + q.getOperator() + " " + q.getFiledValue();
                }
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
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                return sqlSplitIn(q.getFiledValue(), name, q.getOperator());
            }
        });
        oraclequery.put("not in", oraclequery.get("in"));
        oraclequery.put("between", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return name + " between '" + q.getFiledValue() + "' and '" + q.getFiledValue1() + "'";
                } else {
                    return name + " between " + q.getFiledValue() + " and " + q.getFiledValue1();
                }
            }
        });
        oraclequery.put("(a,b)", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return " " + name + ">'" + q.getFiledValue() + "' and " + name + "<'" + q.getFiledValue1() + "'";
                } else {
                    return " " + name + ">" + q.getFiledValue() + " and " + name + "<" + q.getFiledValue1();
                }
            }
        });
        oraclequery.put("[a,b]", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return " " + name + ">='" + q.getFiledValue() + "' and " + name + "<='" + q.getFiledValue1() + "'";
                } else {
                    return " " + name + ">=" + q.getFiledValue() + " and " + name + "<=" + q.getFiledValue1();
                }
            }
        });
        oraclequery.put("(a,b]", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return " " + name + ">'" + q.getFiledValue() + "' and " + name + "<='" + q.getFiledValue1() + "'";
                } else {
                    return " " + name + ">" + q.getFiledValue() + " and " + name + "<=" + q.getFiledValue1();
                }
            }
        });
        oraclequery.put("[a,b)", new QueryBuilde() {
            public String build(QueryConditionable q, TargetSupport ts) {
                String name = getWheresParam(q.getFiledname(), ts);
                if(ts.getFiledColumnType(q.getFiledname()) == 0) {
                    return " " + name + ">='" + q.getFiledValue() + "' and " + name + "<'" + q.getFiledValue1() + "'";
                } else {
                    return " " + name + ">=" + q.getFiledValue() + " and " + name + "<" + q.getFiledValue1();
                }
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
        return ((RepportTarget) ts.getFiledMap().get(key)).getTargetColumnName();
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
     * @return
     */
    public static String sqlSplitIn(String s, String name, String oper) {
        int index = 0, i = 1, size;
        StringBuilder sb = new StringBuilder();
        while(index < s.length()) {
            size = StringUtil.ordinalIndexOf(s, ",", i * SPLIT_SIZE);
            size = size == -1 ? s.length() : size;
            if(sb.length() > 0) {
                sb.append(oper.startsWith("not") ? " and " : " or ");
            }
            sb.append(name + " " + oper + " (" + s.substring(index, size) + ")");
            index = size + 1;
            i++;
        }
        return "(" + sb.toString() + ")";
    }

    public static void main(String[] args) {
        String s = "aaa,bbb,ccc,ddd";
        String ss = sqlSplitIn(s, "organ", "not in");
        System.out.println(ss);
    }
}
