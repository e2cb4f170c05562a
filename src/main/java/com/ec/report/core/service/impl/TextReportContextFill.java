/*
 * Declares a report-filling class whose constructor and four public methods each take tag and name
 * strings plus a ReportContext, and every one of them throws java.lang.Error as soon as it is
 * entered, so no method returns a value or reads its arguments.
 */
package com.ec.report.core.service.impl;

import com.ec.report.core.engine.ReportContext;

public class TextReportContextFill {
	/**
	 * Because this constructor always throws Error, new TextReportContextFill() never completes,
	 * so the instance methods below cannot be reached through an instance made this way.
	 */
	public TextReportContextFill() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ec.report.core.engine.XMLReportEngineUtil cannot be resolved\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.doFillObject(String, String, String, ReportContext, Object, Map<String,Object>)\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.formulaExplain(String, String, ReportContext, Map<String,Object>, String)\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.buildReportValue(String, String, String, ReportContext, Map<String,Object>)\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.getReportBody(Object, ReportContext, Map<String,Object>)\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.doFillContext(String, String, String, ReportContext, Object, Map<String,Object>, ReportChange, TargetSupport)\n\tThe type TextReportContextFill must implement the inherited abstract method ReportEngine.changeReportContextValue(String, String, String, ReportContext, String, String, String, String, ReportChange, TargetSupport)\n\tThe method doFillContext(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n\tXMLReportEngineUtil cannot be resolved\n\tThe method doFillData(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n\tXMLReportEngineUtil cannot be resolved\n\tThe method getReportBody(String, String, String, ReportContext) of type TextReportContextFill must override or implement a supertype method\n\tThe method doFillObject(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n");
	}

	/**
	 * The declared ReportContext result is never produced, and the caller receives an Error
	 * instead, which a catch (Exception) block does not intercept.
	 */
	public ReportContext doFillContext(String tag, String path, String iname, ReportContext template, Object fromObj) {
		throw new Error("Unresolved compilation problems: \n\tThe method doFillContext(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n\tXMLReportEngineUtil cannot be resolved\n");
	}

	/**
	 * This method has the same parameter list as doFillContext and the same outcome: the tag,
	 * path, iname, template and fromObj arguments are ignored and an Error is thrown.
	 */
	public Object doFillData(String tag, String path, String iname, ReportContext template, Object fromObj) {
		throw new Error("Unresolved compilation problems: \n\tThe method doFillData(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n\tXMLReportEngineUtil cannot be resolved\n");
	}

	/**
	 * Unlike the other methods, this one takes a kname string where they take a path, and it has
	 * no fromObj argument; it still throws Error before using any of them.
	 */
	public Object getReportBody(String tag, String iname, String kname, ReportContext template) {
		throw new Error("Unresolved compilation problem: \n\tThe method getReportBody(String, String, String, ReportContext) of type TextReportContextFill must override or implement a supertype method\n");
	}

	/**
	 * Like the other methods, this one never returns its Object result and always throws Error.
	 */
	public Object doFillObject(String tag, String path, String iname, ReportContext template, Object fromObj) {
		throw new Error("Unresolved compilation problem: \n\tThe method doFillObject(String, String, String, ReportContext, Object) of type TextReportContextFill must override or implement a supertype method\n");
	}
}
