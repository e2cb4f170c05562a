/*
 * Drives grouped list areas through the report service and compares the painted grid, as text,
 * with the expected rows. Each template has a header row and a detail row showing ITEM_ID and a
 * chosen formula, followed by extra rows for subtotals, summaries, footers or page numbers. The
 * dataArea entry says which rows play which part, how records are sorted and grouped, and how many
 * rows fit a page. Expected grids show base records I1 to I5 with AMT 10 to 50.
 */
package com.ec.report.core.engine.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ec.report.core.Db;
import com.ec.report.core.ServiceFixture;
import com.krm.report.web.report.model.json.DataGroupArea;
import com.krm.report.web.report.model.json.ReportFormateEntity;

import org.junit.jupiter.api.Test;

/** Grouped list areas through ReportDataService.getReportBody, on H2 in MODE=Oracle. */
class GroupAreaTest extends ServiceFixture {

	private ReportFormateEntity area(String rows, String area) {
		return area("{AMT}", rows, area);
	}

	/** a header, a detail row of the item and the given formula, then the given rows */
	private ReportFormateEntity area(String detail, String rows, String area) {
		// Rectangles are given as start row, start column, end row, end column, so header
		// [0,0,0,1] is row 0 and detail [1,0,1,1] is row 1, both spanning the two columns.
		return report("dataMeta:{rows:[[{data:'Item'},{data:'Amount'}],[{generateFormat:'{ITEM_ID}'},{generateFormat:'" + detail + "'}]," + rows
				+ "]},dataArea:[{reportid:'R',header:[0,0,0,1],detail:[1,0,1,1]," + area + "}]");
	}

	private void nineRows() throws Exception {
		for (int i = 6; i <= 9; i++) {
			// For i from 6 to 9 this inserts item Ii with AMT i*10, so I6 gets 60 and I9 gets 90,
			// nine records in all.
			Db.exec(ds, "insert into T_DATA (REPORT_ID, ORGAN_ID, REPORT_DATE, ITEM_ID, AMT) values ('R','0001','20240100','I" + i + "'," + i * 10 + ")");
		}
	}

	private static DataGroupArea da(ReportFormateEntity rf) {
		return (DataGroupArea) rf.getDataArea().get(0);
	}

	private static String grid(ReportFormateEntity rf) {
		// Strips the six-decimal tail so computed numbers compare as 150 rather than 150.000000.
		return rf.getDataMeta().toString().replace(".000000", "");
	}

	@Test
	void rowModePaintsEveryRecordThenTheSummary() {
		ReportFormateEntity rf = area("[{generateFormat:'count({AMT})'},{generateFormat:'sum({AMT})'}]",
				"page:2,pagerowsize:100,area:[0,0,2,1],summary:[2,0,2,1],sortstr:[['{ITEM_ID}','asc']]");
		// Five detail rows replace the single template detail row, then the summary counts 5
		// records summing 150; the area's end row moves from 2 to 7.
		assertEquals("[Item, Amount]\n[I1, 10]\n[I2, 20]\n[I3, 30]\n[I4, 40]\n[I5, 50]\n[5, 150]\n", grid(rf));
		assertEquals(5, da(rf).getOtherRow());
		assertEquals(7, da(rf).getArea()[2]);
	}

	@Test
	void groupModePaintsEachSubtotalAndTheGrandTotal() throws Exception {
		Db.exec(ds, "update T_DATA set NAME = case when ITEM_ID in ('I1','I2') then 'x' else 'y' end");
		ReportFormateEntity rf = area("[{generateFormat:'{NAME}'},{generateFormat:'sum({AMT})'}],[{data:'Total'},{generateFormat:'sum({AMT})'}]",
				"page:3,pagerowsize:100,area:[0,0,3,1],trailerGroup:[2,0,2,1],summary:[3,0,3,1],groupstr:[['{NAME}']],sortstr:[['{NAME}','asc'],['{ITEM_ID}','asc']]");
		// With I1 and I2 named x and the rest y, each group repeats the header and ends with its
		// own subtotal, 10+20=30 and 30+40+50=120, before the grand total 150.
		assertEquals("[Item, Amount]\n[I1, 10]\n[I2, 20]\n[x, 30]\n[Item, Amount]\n[I3, 30]\n[I4, 40]\n[I5, 50]\n[y, 120]\n[Total, 150]\n", grid(rf));
	}

	@Test
	void paginationShowsOnePageNumberedInTheReportThenSummaryFooterAndPagination() throws Exception {
		nineRows();
		ReportFormateEntity rf = area("REPORT_SEQ", "[{data:'Page'},{generateFormat:'sum({AMT})'}],[{data:'So far'},{generateFormat:'count({AMT})'}],[{data:'Seq'},{generateFormat:'REPORT_SEQ'}]",
				"page:1,pagerowsize:3,pagenumber:2,area:[0,0,4,1],summary:[2,0,2,1],footer:[3,0,3,1],pagination:[4,0,4,1],sortstr:[['{ITEM_ID}','asc']]");
		// Three records per page, so page 2 holds I4 to I6, numbered 4, 5 and 6 by REPORT_SEQ. The
		// page sum is 40+50+60=150, while the footer count 6 and the pagination sequence 6 cover
		// every record up to this page.
		assertEquals("[Item, Amount]\n[I4, 4]\n[I5, 5]\n[I6, 6]\n[Page, 150]\n[So far, 6]\n[Seq, 6]\n", grid(rf));
		assertEquals(9, da(rf).getTotalRow());
	}

	@Test
	void rowAndGroupModePagesEndAfterTheirRowsWithOrWithoutAFooterAndNumberTheirRows() throws Exception {
		nineRows();
		Db.exec(ds, "update T_DATA set NAME = 'x'");
		String pages = "[Item, Amount]\n[I1, 1]\n[I2, 2]\n[I3, 3]\n[Page, 3]\nEND[Item, Amount]\n[I4, 1]\n[I5, 2]\n[I6, 3]\n[Page, 3]\nEND"
				+ "[Item, Amount]\n[I7, 1]\n[I8, 2]\n[I9, 3]\n[Page, 3]\nEND";
		String[][] cases = { { "page:2,pagerowsize:4,area:[0,0,3,1],footer:[3,0,3,1]", "[End, -]\n" }, { "page:2,pagerowsize:4,area:[0,0,2,1]", "" },
				{ "page:3,pagerowsize:6,area:[0,0,3,1],footer:[3,0,3,1]", "[End, -]\n" }, { "page:3,pagerowsize:5,area:[0,0,2,1]", "" } };
		for (String[] c : cases) {
			ReportFormateEntity rf = area("PAGE_SEQ", "[{data:'Page'},{generateFormat:'count({AMT})'}],[{data:'End'},{data:'-'}]",
					c[0] + ",summary:[2,0,2,1],groupstr:[['{NAME}']],sortstr:[['{ITEM_ID}','asc']]");
			// Every case yields three pages of three records numbered 1 to 3 by PAGE_SEQ, each
			// closed by a page count of 3; the End row is painted only where a footer is declared.
			assertEquals(pages.replace("END", c[1]), grid(rf), c[0]);
		}
	}

	@Test
	void groupAggregatesRestartAtEachGroupAndAOneRecordGroupComesFirst() throws Exception {
		Db.exec(ds, "update T_DATA set NAME = case when ITEM_ID = 'I1' then 'x' else 'y' end");
		ReportFormateEntity rf = area("[{generateFormat:'avg({AMT})'},{generateFormat:'min({AMT})'}],[{generateFormat:'max({AMT})'},{generateFormat:'count({AMT})'}]",
				"page:3,pagerowsize:100,area:[0,0,3,1],trailerGroup:[2,0,2,1],summary:[3,0,3,1],groupstr:[['{NAME}']],sortstr:[['{NAME}','asc'],['{ITEM_ID}','asc']]");
		// Group x holds I1 alone, so its average and minimum are both 10; group y gives average
		// (20+30+40+50)/4 = 35 and minimum 20; the summary's max 50 and count 5 cover all records.
		assertEquals("[Item, Amount]\n[I1, 10]\n[10, 10]\n[Item, Amount]\n[I2, 20]\n[I3, 30]\n[I4, 40]\n[I5, 50]\n[35, 20]\n[50, 5]\n", grid(rf));
	}

	@Test
	void rowModeEndsEachPageWithItsSubtotalAndTheRowsSoFar() {
		ReportFormateEntity rf = area("[{data:'Page'},{generateFormat:'sum({AMT})'}],[{data:'Rows'},{generateFormat:'count({AMT})'}]",
				"page:2,pagerowsize:3,area:[0,0,3,1],summary:[2,0,2,1],footer:[3,0,3,1],sortstr:[['{ITEM_ID}','asc']]");
		// The page subtotal restarts on each page (30, 70, 50) while the footer count runs on (2,
		// 4, 5).
		assertEquals("[Item, Amount]\n[I1, 10]\n[I2, 20]\n[Page, 30]\n[Rows, 2]\n[Item, Amount]\n[I3, 30]\n[I4, 40]\n[Page, 70]\n[Rows, 4]\n"
				+ "[Item, Amount]\n[I5, 50]\n[Page, 50]\n[Rows, 5]\n", grid(rf));
	}

	@Test
	void anEmptyResultPaintsNothing() throws Exception {
		Db.exec(ds, "delete from T_DATA");
		ReportFormateEntity rf = area("[{data:'Total'},{generateFormat:'sum({AMT})'}]",
				"page:2,pagerowsize:100,area:[0,0,2,1],summary:[2,0,2,1],sortstr:[['{ITEM_ID}','asc']]");
		// With no records the detail and summary cells are painted empty and no extra rows are
		// reported.
		assertEquals("[Item, Amount]\n[, ]\n[Total, ]\n", grid(rf));
		assertEquals(0, da(rf).getOtherRow());
	}
}
