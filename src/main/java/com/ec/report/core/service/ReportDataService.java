/*
 * Contract for report data access. It holds a ReportDataDAOFactory and a DataSourceService, and it
 * declares operations to read, save, generate, sum and load report data, to validate reports and
 * to analyse formulas. Most calls identify data by a Targetable or TargetSupport together with
 * report, organ and date strings and a map of named parameters.
 */
package com.ec.report.core.service;

import com.ec.report.core.engine.EntryProcess;
import com.ec.report.core.engine.Formula;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportChange;
import com.ec.report.core.engine.ReportDataBinding;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;
import com.ec.report.core.engine.validate.ReportValidateable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ReportDataService {

    /**
     * The factory and data source service are set and read through these pairs, so implementations
     * hold both as state.
     */
    void setReportDataDAOFactory(ReportDataDAOFactory df);

    ReportDataDAOFactory getReportDataDAOFactory();

    void setDataSourceService(DataSourceService dss);

    DataSourceService getDataSourceService();

    /**
     * Both body methods take a target, a query object and named parameters and return an untyped
     * result.
     */
    Object getReportBody(Targetable target, Object query, Map<String, Object> params);

    Object getBiBody(Targetable target, Object query, Map<String, Object> params);

    void saveReportData(Targetable target, String reportId, String organId, String reportDate, Map<String, Object> data, Map<String, Object> params, ReportChange change);

    /**
     * 存储自动生成的报表数据
     */
    void saveReportDataForGenerate(Targetable target, String reportId, String organId, String reportDate, Map<String, Object> data, Map<String, Object> params, ReportChange change);

    /**
     * Overload taking columns, a flat group list and order entries as string arrays, with an
     * EntryProcess as the receiver.
     */
    void loadReportData(EntryProcess process, List<String> columns, Queryable query, List<String> groups, List<String[]> orders, TargetSupport[] target, FormulaItemHandler fih);

    /**
     * Overload with groups as a two-dimensional array and a DataProcessHandle in place of explicit
     * columns.
     */
    void loadReportData(DataProcessHandle dph, Queryable query, String[][] groupss, List<String[]> orders, TargetSupport[] target, FormulaItemHandler fih);

    /**
     * Overload for a single report, organ and date with one TargetSupport and a ReportDataBinding.
     */
    void loadReportData(String reportId, String organId, String reportDate, TargetSupport target, ReportDataBinding binding, FormulaItemHandler fih);

    String getFormulaExplain(Targetable target, String reportId, String organId, Map<String, Object> params, final String formula);

    void generateReportData(Targetable target, String reportId, String organId, String[][] grid, String reportDate, ReportChange change);

    void sumReportData(String reportId, String organId, String subOrganIds, String reportDate, TargetSupport baseTarget, Map<String, String> colMap);

    /**
     * The three formula helpers each take a formula string; only explainParams also needs report,
     * organ and parameters.
     */
    Set<String> explainExpression(String formula);

    List<String> explainParams(String formula, String reportId, String organId, Map<String, Object> params);

    List<String> decompose(String formula);

    /**
     * 获取报表数据Hook
     *
     * @param reportId
     * @param organId
     * @param target
     * @param params
     * @return
     */
    Hook<ReportValue, String> makeReportValueHook(String reportId, String organId, Targetable target, Map<String, Object> params);

    List<Formula> analyze(String formula);

    /**
     * 计算自动生成的报表数据
     *
     * @param reportId
     * @param organId
     * @param target
     * @param params
     * @return
     */
    Hook<ReportValue, String> makeRecalculateHook(String reportId, String organId, Targetable target, Map<String, Object> params);

    /**
     * 上报服务器端验证
     *
     * @param target
     * @param reportDate
     * @param rv
     */
    void reportValidate(TargetSupport target, String reportDate, ReportValidateable rv);

    /**
     * Both take rule sets keyed by string plus a list of keys, and return result rows as string
     * maps.
     */
    List<Map<String, String>> reportValidateLine(Targetable target, String reportId, Map<String, ReportValidateable> mrv, List<String> keys);

    List<Map<String, String>> viewReportValidateResult(Targetable target, String reportId, Map<String, ReportValidateable> mrv, List<String> keys);

}
