/*
 * Builds a JSON-defined report in place. Fixed cells get their display values computed and their
 * persist formulas rewritten with primary-key values, cross tables go to JSONCrossEngine, and data
 * areas are expanded by AreaEngine. Organ and report date come from the first non-null queryable,
 * and fixed cells are built only when both are non-blank. Each stage creates its own
 * FormulaExecHandler over the same props map, and each one registers itself on the ReportContext.
 * The engine also evaluates or explains single formulas and writes edited values back into the
 * context's report data, notifying a ReportChange first.
 */
package com.ec.report.core.engine;

import com.ec.core.util.StringUtil;
import com.ec.report.core.engine.cross.JSONCrossEngine;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * json报表引擎
 */
@SuppressWarnings("rawtypes")
public class JSONReportEngine implements ReportEngine {
    /* 缺省SQL主键列处理接口 */
    private static final Map<String, Hook<String, Object[]>> FORMULAP_PRIMARYKEY_PROCESS_MAP =
            new HashMap<String, Hook<String, Object[]>>();
    static {
        // Each hook reads one key value from a two-element array: index 0 is {organid,
        // reportdate}, and index 1 is the decomposed formula, whose parts 0, 1 and 2 serve as
        // report id, item id and currency.
        FORMULAP_PRIMARYKEY_PROCESS_MAP.put("ORGAN_ID", new Hook<String, Object[]>() {
            public String process(Object[] obj) {
                String[] organdate = (String[]) obj[0];
                return organdate[0];
            }
        });
        FORMULAP_PRIMARYKEY_PROCESS_MAP.put("REPORT_DATE", new Hook<String, Object[]>() {
            public String process(Object[] obj) {
                String[] organdate = (String[]) obj[0];
                return organdate[1];
            }
        });
        FORMULAP_PRIMARYKEY_PROCESS_MAP.put("REPORT_ID", new Hook<String, Object[]>() {
            public String process(Object[] obj) {
                String[] formula = (String[]) obj[1];
                return formula[0];
            }
        });
        FORMULAP_PRIMARYKEY_PROCESS_MAP.put("ITEM_ID", new Hook<String, Object[]>() {
            public String process(Object[] obj) {
                String[] formula = (String[]) obj[1];
                return formula[1];
            }
        });
        FORMULAP_PRIMARYKEY_PROCESS_MAP.put("CURRENCY", new Hook<String, Object[]>() {
            public String process(Object[] obj) {
                String[] formula = (String[]) obj[1];
                return formula[2];
            }
        });
    }

    /**
     * 从map中获取主键列的值
     * 
     * @param key
     *            主键字段名
     * @param obj
     *            公式信息
     * @return
     */
    public static String getPrimarykeyValue(String key, Object[] obj) {
        // A primary-key column without a hook here cannot be filled for a fixed report, so the
        // call throws a RuntimeException naming the column.
        if(FORMULAP_PRIMARYKEY_PROCESS_MAP.containsKey(key)) {
            return FORMULAP_PRIMARYKEY_PROCESS_MAP.get(key).process(obj);
        }
        throw new RuntimeException("固定报表不支持的主键列:" + key);
    }

    /**
     * json report body build
     */
    @Override
    public Object getReportBody(Object body, ReportContext rc, Map<String, Object> props) {
        ReportFormateEntityable rf = (ReportFormateEntityable) body;
        
        String organid = null;
        String reportdate = null;
        for (Map.Entry<String, Queryable> entry : rf.getQueryables().entrySet()) {
            Queryable query = entry.getValue();
            if(query != null) {
                organid = query.getOrganid();
                reportdate = query.getReportDate();
                break;
            }
        }

        /* 固定报表 */
        DataMetaable t = rf.getDataMeta();
        // A blank organ or date skips fixed cells, but cross tables and areas are still built with
        // those values.
        if(StringUtil.isNotBlank(organid) && StringUtil.isNotBlank(reportdate)) {
            /* 固定报表 */
            buildFixed(rc, props, organid, reportdate, t);
        }

        /* 交叉表 */
        if(rf.getCrossTable() != null && rf.getCrossTable().size() > 0) {
            buildCross(rf, organid, reportdate, rc, props, t);
        }

        /* 区域扩展 */
        List<DataAreaable> das = rf.getDataArea();
        if(das != null && das.size() > 0) {
            /* 开始进行区域扩展 */
            buildArea(rf, organid, reportdate, rc, props, das, t);
        }

        // The same entity is returned, filled in by the build steps.
        return rf;
    }

    /** build fixed cell formula */
    private void buildFixed(ReportContext rc, Map<String, Object> props, String organid, String reportdate, DataMetaable t) {
        FormulaItemHandler fih = new FormulaExecHandler(organid, reportdate, rc, props);
        for (int r = 0; r < t.size(); r++) {
            List<CellDataMetaable> columns = t.getRow(r);
            for (int c = 0; c < columns.size(); c++) {
                CellDataMetaable cell = t.getRowColumn(r, c);
                // Only cells whose data area type is "-1" are handled here.
                if(StringUtil.equals(cell.getDataAreaType(), "-1")) {
                    String generateFormula = cell.getGenerateFormat();
                    String persistformula = cell.getPersistFormat();
                    
                    //构建数据的显示值，数据的显示值应该字符型
                    if(StringUtil.isNotBlank(generateFormula)) {
                        EngineUtil.build(generateFormula, cell, fih);
                    }
                    if(StringUtil.isNotBlank(persistformula)) {
                    	//获取公式中取值主键列的名称
                        String[] f = EngineUtil.decomposeFormula(persistformula);
                        
                        //根据公式中标识的报表id从报表配置中取得固定报表的主键列
                        List<RepportTarget> keys = getTargetable(rc, f[0], organid, reportdate)
                        		.getPrimaryKeys();
                        
                        //动态取出公式中主键列的实际值
                        Object[] objs = {new String[] { organid, reportdate }, f};
                        // The join reads f before f[1] is replaced below, so ITEM_ID still yields
                        // the formula's own item part. For example, with keys ORGAN_ID,
                        // REPORT_DATE, ITEM_ID, organ O1, date D1 and f = {"R01", "A1", "CNY"}, fs
                        // is "O1^D1^A1" and the persist formula becomes "R01.O1^D1^A1.CNY".
                        String fs = EngineUtil.join(keys, "^", new Hook<String, RepportTarget>() {
                            public String process(RepportTarget rt) {
                                return getPrimarykeyValue(rt.getTargetField(), objs);
                            }});
                        //更新公式主键列
                        f[1] = fs;
                        String formual = StringUtil.join(f, ".");
                        cell.setPersistFormat(formual);
                    }
                }
            }
        }
    }

    /** 获取报表配置 */
    private TargetSupport getTargetable(ReportContext rc, String reportid, String organid, String reportdate) {
        // buildFixed takes its primary keys from this configuration for the given report, organ
        // and date.
        return rc.getTargetable().getTargetSupport(reportid, organid, reportdate);
    }
    
    /**
     * 交叉表构建
     */
    private void buildCross(ReportFormateEntityable rf, String organid, String reportdate, ReportContext rc, Map<String, Object> props,
            DataMetaable dm) {
        FormulaItemHandler fih = new FormulaExecHandler(organid, reportdate, rc, props);
        new JSONCrossEngine().buildReport(rf, fih, null, dm);
    }

    /** build area cell formula */
    private void buildArea(ReportFormateEntityable rf, String organid, String reportdate, ReportContext rc, Map<String, Object> props,
            List<DataAreaable> das, DataMetaable dm) {
        FormulaItemHandler fih = new FormulaExecHandler(organid, reportdate, rc, props);
        for (int i = 0; i < das.size(); i++) {
            DataAreaable da = das.get(i);
            // Areas are built in list order and share one handler and the same DataMetaable.
            AreaEngine.build(rf, da.getAreaType(), fih, da, dm);
        }
    }

    @Override
    public Object doFillObject(String reportid, String organid, String reportdate, ReportContext reportContext, Object body,
            Map<String, Object> props) {
        // Filling from an object is not supported by this engine; every call throws.
        throw new RuntimeException("json report engine 暂时不支持.");
    }

    @Override
    public String formulaExplain(String organid, String reportdate, ReportContext rc, Map<String, Object> props, String formula) {
        FormulaItemHandler fih = new FormulaExplainHandler(organid, reportdate, rc, props);
        // Uses FormulaExplainHandler instead of the executing handler and returns the result's
        // string form.
        return ComputeEngine.explain(formula, fih).toString();
    }

    /** build formula report value */
    @Override
    public ReportValue buildReportValue(String organid, String reportdate, String formula, ReportContext rc, Map<String, Object> props) {
        FormulaItemHandler fih = new FormulaExecHandler(organid, reportdate, rc, props);
        // A new executing handler is made for each call, so ORGAN and REPORTDATE in props are
        // reset to these arguments.
        return ComputeEngine.calc(formula, fih);
    }

    @Override
    public ReportContext doFillContext(String reportid, String organid, String reportdate, ReportContext reportContext, Object obj,
            Map<String, Object> props, ReportChange change, TargetSupport ts) {
        // obj must map each formula key to an array holding the old value at index 0 and the new
        // value at index 1.
        Map<String, String[]> map = (Map) obj;
        Set<Map.Entry<String, String[]>> entrySet = map.entrySet();
        for (Map.Entry<String, String[]> entry : entrySet) {
            String formula = entry.getKey();
            //真正的公式名称
            formula = formula.replace("{", "").replace("}", "");
            String oldvalue = entry.getValue()[0];
            String newvalue = entry.getValue()[1];
            // An empty field name is passed, so the change listener gets "" as the field for every
            // entry.
            changeReportContextValue(reportid, organid, reportdate, reportContext, "", formula, oldvalue, newvalue, change, ts);
        }
        return reportContext;
    }

    @Override
    public void changeReportContextValue(String reportid, String organid, String reportdate, ReportContext rc, String f, String saveformula, 
            String oldvalue, String newvalue, ReportChange change, TargetSupport ts) {
        // Listeners are told first. The new text is then stored as a string value under
        // saveformula in the report data keyed organ.report.date, e.g. "O1.R01.D1".
        change.change(f, oldvalue, newvalue);
        ReportValue rv = new ReportValue(ReportValue.REPORT_VALUE_STRING, newvalue);
        rc.getReportData(organid + "." + reportid + "." + reportdate, ts).updateState(saveformula, rv);
    }
}
