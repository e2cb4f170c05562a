/*
 * Checks the formula engine end to end. Small helpers build a context whose Targetable returns one
 * target: report Balance, item I1 and field F1. They also supply parameters A=10 and B=4. Each
 * test then computes a formula, explains it into readable names, or splits it into tokens.
 * Computation goes through JSONReportEngine.buildReportValue and explanation through
 * formulaExplain, both for organ 0001, so expected values follow from those parameters and that
 * one target.
 */
package com.ec.report.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ec.report.core.engine.fun.ReportDateBuilder;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.service.Targetable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaTest {

	private static Map<String, Object> props() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("A", "10");
		props.put("B", "4");
		return props;
	}

	private static TargetSupportbase target() {
		TargetSupportbase ts = new TargetSupportbase();
		ts.setReportName("Balance");
		ts.addItem("I1", "Cash");
		// Field F1 is labelled Amount and stored in column COL_F1 of table T_R, which is why the
		// validate handler below turns F1 into COL_F1.
		ts.addTarget("F1", "Amount", (byte) 1, "T_R", "COL_F1", (byte) 2, 0);
		return ts;
	}

	private static ReportContext context() {
		ReportContext rc = new ReportContext();
		rc.setTargetable(new Targetable() {
			public TargetSupport getTargetSupport(String reportid, String organid, String reportdate) {
				return target();
			}

			public TargetSupport[] getTargetSupport(String reportid, Queryable query) {
				return new TargetSupport[] { target() };
			}
		});
		return rc;
	}

	/**
	 * Numeric results come back with six decimals, so 26 is expected as "26.000000".
	 */
	private static String calc(String formula, String reportdate) {
		return new JSONReportEngine().buildReportValue("0001", reportdate, formula, context(), props()).toString();
	}

	private static String calc(String formula) {
		return calc(formula, "20240100");
	}

	private static String explain(String formula) {
		return new JSONReportEngine().formulaExplain("0001", "20240100", context(), props(), formula);
	}

	@Test
	void calcKeepsPrecedenceAndParenthesesAndTrimsOperands() {
		// With A=10 and B=4: (10+4)*2 = 28, minus 10/5 = 2, gives 26; the second line shows that
		// blanks around operands and parentheses change nothing.
		assertEquals("26.000000", calc("(A+B)*2-A/5"));
		assertEquals("26.000000", calc(" ( A + B ) * 2 - A / 5 "));
	}

	@Test
	void explainNamesDataReferencesAndKeepsTheRest() {
		// The data reference R.I1.F1 becomes report, item and field labels, with or without the
		// ${} wrapper, while the parameter B and the operators stay as written.
		assertEquals("(Balance.Cash.Amount+B)*2", explain("(R.I1.F1+B)*2"));
		assertEquals("Balance.Cash.Amount*2", explain("${R.I1.F1}*2"));
	}

	@Test
	void analyzeSplitsFunctionsAndOperators() {
		FormulaItemHandler fih = new FormulaExecHandler("0001", "20240100", context(), props());
		// In each token the number after the colon is its kind: operands are 2, plain operators
		// and grouping parentheses 1, and a function name together with its own parentheses and
		// commas 3.
		assertEquals("[A:2\n, +:1\n, getFastDate:3\n, (:3\n, REPORTDATE:2\n, ):3\n]", ComputeEngine.analyze("A+getFastDate(REPORTDATE)", fih).toString());
		assertEquals("[getDate:3\n, (:3\n, REPORTDATE:2\n, ,:3\n, 1:2\n, ,:3\n, 0:2\n, ):3\n]", ComputeEngine.analyze("getDate(REPORTDATE,1,0)", fih).toString());
		assertEquals("[(:1\n, A:2\n, +:1\n, B:2\n, ):1\n, -:1\n, B:2\n]", ComputeEngine.analyze("(A+B)-B", fih).toString());
	}

	@Test
	void reportDateFunctionsInFormulas() {
		assertEquals("20240111", calc("getDate(REPORTDATE,1,0)", "20240110"));
		assertEquals("2024-02", calc("dateformat(add_month(REPORTDATE,1),'yyyy-MM')"));
		assertEquals("20231200", calc("getFastDate(REPORTDATE)"));
		assertEquals("2024年01月", calc("dateformat(REPORTDATE)"));
	}

	@Test
	void comparisonsAndLogicWaitForArithmetic() {
		String[] formulas = { "A+1>B", "A*2>B*3", "A<B||B>1", "A!=B", "B==A-6", "A>=B&&B<=A" };
		for (String f : formulas) {
			// Each check holds with A=10 and B=4, e.g. A*2>B*3 is 20>12 and B==A-6 is 4==4;
			// explain returns the text unchanged because no data reference appears.
			assertEquals("true", calc(f), f);
			assertEquals(f, explain(f));
		}
		assertEquals("false", calc("A==B"));
	}

	@Test
	void explainKeepsOperandOrderAndText() {
		assertEquals("A-B", explain("A-B"));
		assertEquals("A+B+1", explain("A+B+1"));
		assertEquals("A-(B-1)*2", explain("A-(B-1)*2"));
		assertEquals("-A+B", explain("-A+B"));
		assertEquals("A*-B", explain("A*-B"));
	}

	@Test
	void reportDatesOfDaysEndingInZeroAndOctober() {
		ReportDateBuilder rdb = new ReportDateBuilder();
		assertEquals("20240111", rdb.getDate("20240110", 1, ReportDateBuilder.DAY));
		assertEquals("2024年01月10日", rdb.dateformat("20240110"));
		assertEquals("20241031", rdb.lastDay("20241000"));
		assertEquals("20240331", rdb.lastDay("20241"));
	}

	@Test
	void validateHandlerTurnsFieldsIntoColumns() {
		// Built with a target, the validate handler maps field names to their storage columns;
		// built without one, the same formula stays F1.
		FormulaItemHandler fih = new FormulaVaildataHandler(context(), props(), target());
		assertEquals("COL_F1>0", ComputeEngine.explain("F1>0", fih).toString());
		assertFalse(fih.checkFunction(""));
		assertFalse(fih.checkFunction("nosuch"));
		assertEquals("F1>0", ComputeEngine.explain("F1>0", new FormulaVaildataHandler("0001", "20240100", context(), props())).toString());
	}
}
