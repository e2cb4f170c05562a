/*
 * Resolves audit-formula names like its parent, except that stored values are used as plain text
 * without formatting. When a TargetSupport is given, a name found in its field map resolves to
 * that field's table column name; otherwise the name is returned as is.
 */
package com.ec.report.core.engine;

import java.util.Map;

/**
 * 专于报表审核公式对数据的处理<br>
 * <b>注意：</b>与普通报表生成时的公式解析有所不同，普通报表生成时会从历史链中找出所有取值的字段，而审核公式只取公式内写的字段
 */
public class FormulaVaildataHandler extends FormulaExecHandler {
    private TargetSupport ts;

    public FormulaVaildataHandler(ReportContext rc, Map<String, Object> props, TargetSupport ts) {
        super(rc, props);
        this.ts = ts;
    }

    public FormulaVaildataHandler(String organid, String reportdate, ReportContext rc, Map<String, Object> props) {
        super(organid, reportdate, rc, props);
    }

    @Override
    public ReportValue getValue(String s) {
        if(countStr(s, ".") >= 2) {
            String rid = s.substring(0, s.indexOf("."));
            return rc.lookup(rid, get("ORGAN").toString(), get("REPORTDATE").toString(), s);
        }
        if(containsKey(s)) {
            return new ReportValue(ReportValue.REPORT_VALUE_STRING, get(s).toString());
        }
        // ts is null when built with the four-argument constructor, so only props and the literal
        // fallback apply then.
        if(ts != null && ts.getFiledMap().containsKey(s)) {
            return new ReportValue(ReportValue.REPORT_VALUE_STRING, ts.getTableColumnName(s));
        } else {
            return new ReportValue(ReportValue.REPORT_VALUE_STRING, s); // 此处有待进一步严谨，或在setTargetable时进行判断
        }
    }
}
