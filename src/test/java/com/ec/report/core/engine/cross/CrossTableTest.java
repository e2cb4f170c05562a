/*
 * Builds a cross table from T_DATA with regions down and months across. It checks the sum in each
 * cell, the order of headings, and the grid left when some crossings or all records are missing.
 */
package com.ec.report.core.engine.cross;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.report.core.Db;
import com.ec.report.core.ServiceFixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cross tables through ReportDataService.getReportBody, on H2 in MODE=Oracle: NAME is the region, REPORT_DATE the month. */
class CrossTableTest extends ServiceFixture {

	private static final String TEMPLATE = "dataMeta:{rows:[[{data:'Region'},{generateFormat:'R.{REPORT_DATE}'}],[{generateFormat:'R.{NAME}'},{generateFormat:'R.{AMT}'}]]},"
			+ "crossTable:[{row:0,col:1,extendDirection:1,order:ORDER},{row:1,col:0,extendDirection:3,order:ORDER},{row:1,col:1,aggregate:2}]";

	@BeforeEach
	void regionsAndMonths() throws Exception {
		Db.exec(ds, "delete from T_DATA");
		String[] regions = { "East", "West" };
		int item = 0;
		for (int r = 0; r < 2; r++) {
			for (int m = 1; m <= 3; m++) {
				for (int k = 0; k < 2; k++) {
					// Each region r, month m and k gives AMT (r+1)*100 + m*10 + k, so East in
					// month 1 has 110 and 111, summing to 221, and West in month 3 has 230 and
					// 231, summing to 461.
					Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT, NAME) values ('R','0001','20240" + m + "00','I" + item++ + "',"
							+ ((r + 1) * 100 + m * 10 + k) + ",'" + regions[r] + "')");
				}
			}
		}
	}

	private String grid(int order) {
		return report(TEMPLATE.replace("ORDER", String.valueOf(order))).getDataMeta().toString().replace(".000000", "");
	}

	@Test
	void sumsByRegionDownAndMonthRightWithAnUnorderedMeasure() {
		assertEquals("[Region, 20240100, 20240200, 20240300]\n[East, 221, 241, 261]\n[West, 421, 441, 461]\n", grid(1));
	}

	@Test
	void headingsKeepEachDimensionsOrderWhenCrossingsAreMissing() throws Exception {
		Db.exec(ds, "delete from T_DATA where NAME='East' and REPORT_DATE='20240100'", "delete from T_DATA where NAME='West' and REPORT_DATE='20240300'");
		// With East's January and West's March removed, East shows a blank first value and West's
		// row stops after 441, while the headings still list all three months in order.
		assertEquals("[Region, 20240100, 20240200, 20240300]\n[East, , 241, 261]\n[West, 421, 441]\n", grid(1));
		assertEquals("[Region, 20240300, 20240200, 20240100]\n[West, , 441, 421]\n[East, 261, 241]\n", grid(2));
	}

	@Test
	void descendingDimensionsAndAnEmptyResult() throws Exception {
		assertEquals("[Region, 20240300, 20240200, 20240100]\n[West, 461, 441, 421]\n[East, 261, 241, 221]\n", grid(2));
		Db.exec(ds, "delete from T_DATA");
		// With no records only one blank heading and one blank row remain.
		assertEquals("[Region, ]\n[, ]\n", grid(1));
	}
}
