package com.ec.report.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaTest {

	private static Map<String, Object> props() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("A", "10");
		props.put("B", "4");
		return props;
	}

	private static String calc(String formula) {
		return new JSONReportEngine().buildReportValue("0001", "20240100", formula, new ReportContext(), props()).toString();
	}

	@Test
	void calcKeepsPrecedenceAndParentheses() {
		assertEquals("26.000000", calc("(A+B)*2-A/5"));
	}
}
