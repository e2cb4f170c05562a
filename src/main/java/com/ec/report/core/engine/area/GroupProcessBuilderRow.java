/*
 * Paints a grouped report area row by row. repaint sets up a paging GroupRule. processRuleBuild
 * turns each defined template area (header, group header, detail, group trailer, summary, footer)
 * into a GroupProcess and files it under the rule bytes first, middle, summary and END. mainPaint
 * then passes a DataProcessHandle callback to the report context's lookup. For each fetched row
 * the callback asks the GroupRule for a rule, refreshes formula cells and runs that rule's process
 * list in order. All processes advance the same GroupRule counters and share the one Machine that
 * formulaPreprocess fills for the trailer, summary and footer areas.
 */
package com.ec.report.core.engine.area;

import com.ec.report.core.engine.ComputeEngine;
import com.ec.report.core.engine.FormulaItemHandler;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.engine.jsonreport.DataAreaable;
import com.ec.report.core.engine.jsonreport.DataGroupAreaable;
import com.ec.report.core.engine.jsonreport.DataMetaable;
import com.ec.report.core.engine.jsonreport.Printable;
import com.ec.report.core.engine.jsonreport.Queryable;
import com.ec.report.core.engine.jsonreport.ReportFormateEntityable;
import com.ec.report.core.engine.jsonreport.process.DataProcessHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同一行的行数据 一对一 映射（组报表2）
 * 
 * 
 */
public class GroupProcessBuilderRow extends GroupProcessBuilder {

	private final Logger log = LoggerFactory.getLogger(GroupProcessBuilderRow.class);

	/**
	 * An area used by several rules is the same GroupProcess object in each list, so its captured
	 * template and area are shared. With every area defined the lists are: first = header, group
	 * header, detail, trailer; middle = detail, trailer; summary = summary, footer, header, group
	 * header, detail, trailer; END = summary, footer.
	 */
	private Map<Byte, List<GroupProcess>> processRuleBuild(FormulaItemHandler fih, DataAreaable das, DataMetaable dm) {
		//为地址指针预留一个固定位置变量__MACHINE_NAME 用于赋值
		Machine machine = new Machine();
		// doProcess fetches the Machine back from the handler by this key instead of capturing it.
		fih.put("__MACHINE_NAME", machine);
		DataGroupAreaable da = (DataGroupAreaable) das;
		Map<Byte, List<GroupProcess>> processMap = new HashMap<Byte, List<GroupProcess>>();
		List<GroupProcess> process1 = new ArrayList<GroupProcess>();
		List<GroupProcess> process2 = new ArrayList<GroupProcess>();
		List<GroupProcess> process3 = new ArrayList<GroupProcess>();
		List<GroupProcess> process5 = new ArrayList<GroupProcess>();
		processMap.put(GroupRule.first, process1);
		processMap.put(GroupRule.middle, process2);
		processMap.put(GroupRule.summary, process3);
		processMap.put(GroupRule.END, process5);
		GroupProcess gp;
		// Inserting at summaryIndex puts summary and then footer at the front of the summary list,
		// ahead of the header areas added earlier. At a page break the old page is therefore
		// closed before the new one starts.
		int summaryIndex = 0;

		// ================================表头
		if (da.getHeader() != null) {
			// The header is listed only for the first row and for page breaks, so it repeats at
			// the top of each page.
			gp = makeHeaderProcess(dm, machine, da);
			process1.add(gp);
			process3.add(gp);
		}
		// ================================组头
		if (da.getHeaderGroup() != null) {
			gp = makeHeaderGroupProcess(dm, da);
			process1.add(gp);
			process3.add(gp);
		}
		// ================================细节
		if (da.getDetail() != null) {
			gp = makeDetailProcess(dm, machine, da);
			process1.add(gp);
			process2.add(gp);
			process3.add(gp);
		}
		// ================================组脚
		if (da.getTrailerGroup() != null) {
			gp = makeTrailerGroupProcess(dm, machine, da);
			process1.add(gp);
			process2.add(gp);
			process3.add(gp);
		}
		// ================================合计
		if (da.getSummary() != null) {
			gp = makeSummerGroupProcess(dm, machine, da);
			process3.add(summaryIndex, gp);
			summaryIndex++;
			// END holds only the closing areas, painted once after the last row.
			process5.add(gp);
		}
		// ================================输出脚
		if (da.getFooter() != null) {
			gp = makeFooterGroupProcess(dm, machine, da);
			process3.add(summaryIndex, gp);
			process5.add(gp);
		}
		return processMap;
	}

	/**
	 * Collects the lookup arguments. The painting happens in prh.process, the callback handed to
	 * lookup.
	 */
	private void mainPaint(ReportFormateEntityable rf, DataGroupAreaable da, DataMetaable dm, FormulaItemHandler fih, final Map<Byte, List<GroupProcess>> processMap,
			final GroupRule rr) {
		String reportid = da.getReportid();
		String organid = fih.get("ORGAN").toString();
		String reportdate = fih.get("REPORTDATE").toString();
		List<String[]> orders = new ArrayList<String[]>(Arrays.asList(da.getSortstr()));
		// Page and report counters restart at 0 for this pass; rowPoint keeps its value.
		rr.pageRownum = rr.reportRownum = 0;
		da.setOtherRow(0);
		Queryable querys = rf.getQueryables().get(reportid);
		// Group columns are sent to lookup only when a trailer group area exists; otherwise null
		// is passed.
		String[][] groupss = da.getTrailerGroup() == null ? null : da.getGroupstr();
		final FormulaItemHandler bcontext = fih;
		DataProcessHandle prh = new DataProcessHandle() {
			int detailtotalCount;
			int trailerGroupCount;

			@Override
			public void setDetailTotalRow(int count) {
				detailtotalCount = count;
			}

			@Override
			public int getDetailTotalRow() {
				return detailtotalCount;
			}

			@Override
			public void setTrailerGroupRow(int count) {
				trailerGroupCount = count;
			}

			@Override
			public int getTrailerGroupRow() {
				return trailerGroupCount;
			}

			// Recomputes one area kind. Each key of the Machine's map for type is evaluated as the
			// formula "_" + key against fih, and the result is stored as text in the mapped
			// ReportValue. A type with no map is skipped.
			public void doProcess(FormulaItemHandler fih, byte type) {
				Machine machine = (Machine) fih.get("__MACHINE_NAME");
				Map<String, ReportValue> map = machine.getAreaMap(type);
				if (map == null)
					return;
				for (Map.Entry<String, ReportValue> entry : map.entrySet()) {
					String formula = "_" + entry.getKey();
					ReportValue rv = ComputeEngine.calc(formula, fih);
					entry.getValue().setValue(rv.toString());
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb) {
				GroupProcess gp;
				List<GroupProcess> groupProcess;
				// set rownumber handle
				FormulaItemHandler fih = makeFormulaListHandler(bcontext, rr, ts);
				// These variables are objects whose toString reads the GroupRule when a formula
				// uses them. Each cell therefore sees the counter as it stands at paint time, not
				// as it stood at registration.
				fih.put("REPORT_SEQ", new StringProcess() {
					public String toString() {
						return Integer.toString(rr.viewReportRowNum);
					}
				});
				fih.put("PAGE_SEQ", new StringProcess() {
					public String toString() {
						return Integer.toString(rr.viewPageRowNum);
					}
				});
				fih.put("GROUP_SEQ", new StringProcess() {
					public String toString() {
						return Integer.toString(rr.viewTrailerGroupNum);
					}
				});
				// rowPoint is the zero-based print row, shown one-based.
				fih.put("ROWNUMBER", new StringProcess() {
					public String toString() {
						return Integer.toString(rr.rowPoint+1);
					}
				});
				rr.setDataResultSet(resultSet);
				int processPoint = 0;
				// The loop ends once the row after the last has been requested and current is
				// null.
				while (rr.next(fih)) {
					rr.rows++;
					log.debug("数据库记录行号:" + rr.rows);
					rr.rule = rr.selectRule();
					log.debug("策略:" + rr.rule);
					// Trailer formulas take in the current row before anything is painted for it.
					// Summary and footer do the same except at a page break.
					doProcess(fih, PAINT_PROCESS_TRAILERGROUP);
					if (rr.rule != GroupRule.summary) {
						doProcess(fih, PAINT_PROCESS_SUMMARY);
						doProcess(fih, PAINT_PROCESS_FOOTER);
					}
					groupProcess = processMap.get(rr.rule);
					// List order matters, because each remake starts at the rowPoint left by the
					// one before it.
					for (processPoint = 0; processPoint < groupProcess.size(); processPoint++) {
						gp = groupProcess.get(processPoint);
						log.debug("准备执行 GroupProcess" + gp.toString());
						gp.remake(fih, dm, resultSet, ts, rr);
						log.debug("reportRownum:" +rr.reportRownum);
						log.debug("pageRownum:" +rr.pageRownum);
					}
					// On a page break the summary and footer were painted from the totals so far
					// and passed to doClear. Only then is the current row applied, so it counts
					// toward the new page.
					if (rr.rule == GroupRule.summary) {
						doProcess(fih, PAINT_PROCESS_SUMMARY);
						doProcess(fih, PAINT_PROCESS_FOOTER);
					}
					// nextrs is null only while the last row is current. The END list then paints
					// summary and footer, whose remake accepts nextrs == null.
					if (rr.nextrs == null) {
						rr.rule = GroupRule.END;
						log.debug("策略:" + rr.rule);
						groupProcess = processMap.get(rr.rule);
						for (processPoint = 0; processPoint < groupProcess.size(); processPoint++) {
							gp = groupProcess.get(processPoint);
							log.debug("准备执行 GroupProcess" + gp.toString());
							gp.remake(fih, dm, resultSet, ts, rr);
							log.debug("reportRownum:" +rr.reportRownum);
							log.debug("pageRownum:" +rr.pageRownum);
						}
					}
				}
				// With pdb, startstate goes back to 0 so a later next() restarts its look-ahead.
				// Otherwise the area's third entry becomes the final print row, and the fetched
				// row count is stored as other rows.
				if (pdb) {
					rr.startstate = 0;
					return null;
				} else {
					da.getArea()[2] = rr.rowPoint;
					da.setOtherRow(rr.rows);
					return null;
				}
			}
		};
		fih.getReportContext().lookup(reportid, organid, reportdate, prh, querys, orders, groupss);
	}

	/**
	 * The footer paints only at a page break or on the last row, then closes the page with endPage
	 * at the row after it. It adds nothing to pageRownum, since endPage resets that counter.
	 */
	private GroupProcessBase makeFooterGroupProcess(final DataMetaable dm, final Machine machine, DataGroupAreaable da) {
		formulaPreprocess(dm, da.getFooter(), machine, PAINT_PROCESS_FOOTER);
		final int[] area = da.getFooter();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "FooterGroupProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.isNewPage() || rr.nextrs == null) {
					// A rowPoint of 0 means nothing has been painted yet, so the area starts at
					// its template start row.
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					machine.getAreaMap(PAINT_PROCESS_FOOTER);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += this.rowSize();
					rr.endPage(rr.rowPoint);
					rr.reportRownum += this.rowSize();
				}
				return rr;
			}
		};
	}

	/**
	 * Paints for every row of the lists it belongs to, as long as a next row exists.
	 */
	private GroupProcessBase makeHeaderGroupProcess(final DataMetaable dm, DataGroupAreaable da) {
		final int[] area = da.getHeaderGroup();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "HeaderGroupProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.nextrs != null) {
					boolean b = false;
					// When painting away from its own start row, resultChooser is raised so that
					// GroupRule.getValue answers from nextrs, the look-ahead row. It is lowered
					// after painting only if this call raised it.
					if (rr.rowPoint != this.beginRowNum()) {
						b = true;
						rr.resultChooser = true;
					}
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += this.rowSize();
					rr.pageRownum += this.rowSize();
					rr.reportRownum += this.rowSize();
					if (b)
						rr.resultChooser = false;
				}

				return rr;
			}

		};
	}

	/**
	 * The summary paints at a page break or on the last row, then passes its formula cells to
	 * doClear.
	 */
	private GroupProcessBase makeSummerGroupProcess(final DataMetaable dm, final Machine machine, DataGroupAreaable da) {
		formulaPreprocess(dm, da.getSummary(), machine, PAINT_PROCESS_SUMMARY);
		final int[] area = da.getSummary();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "SummerGroupProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.isNewPage() || rr.nextrs == null) {
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					machine.getAreaMap(PAINT_PROCESS_SUMMARY);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					doClear(fih, PAINT_PROCESS_SUMMARY);
					rr.reportRownum += this.rowSize();
					// With a footer present, the footer's remake calls endPage instead, so the
					// page is closed exactly once.
					if (da.getFooter() == null) {
						rr.endPage(rr.rowPoint);
					}
				}
				return rr;
			}

		};
	}

	/**
	 * Paints only when isNewGroup, that is, when the current row's group key differs from the next
	 * row's. Because detail precedes it in each list, the trailer follows the last detail row of
	 * its group.
	 */
	private GroupProcessBase makeTrailerGroupProcess(final DataMetaable dm, final Machine machine, DataGroupAreaable da) {
		formulaPreprocess(dm, da.getTrailerGroup(), machine, PAINT_PROCESS_TRAILERGROUP);
		final int[] area = da.getTrailerGroup();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "TrailerGroupProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.isNewGroup) {
					// GROUP_SEQ restarts at 1 for the next group; the detail remake raises it
					// again.
					rr.viewTrailerGroupNum = 1;
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					machine.getAreaMap(PAINT_PROCESS_TRAILERGROUP);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();
					doClear(fih, PAINT_PROCESS_TRAILERGROUP);
					rr.reportRownum += this.rowSize();
				}
				return rr;
			}
		};
	}

	/**
	 * REPORT_SEQ is raised before painting (0 to 1 on the first row), while PAGE_SEQ and
	 * GROUP_SEQ, which start at 1, are raised after. All three show 1 on the first row.
	 */
	private GroupProcessBase makeDetailProcess(final DataMetaable dm, final Machine machine, DataGroupAreaable da) {
		final int[] area = da.getDetail();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "DetailProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.current != null) {
					rr.viewReportRowNum++;
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.viewPageRowNum++;
					rr.viewTrailerGroupNum++;
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();
					rr.reportRownum += this.rowSize();
					// The detail's third entry becomes the next free print row. For example, a
					// one-row detail painted at row 5 is stored as {area[0], area[1], 6, area[3]}.
					// The captured area stays unchanged for later rows.
					da.setDetail(new int[] { area[0], area[1], rr.rowPoint, area[3] });//自适应
				}
				return rr;
			}

		};
	}

	/**
	 * Same painting as the group header, but gated on current instead of nextrs.
	 */
	private GroupProcessBase makeHeaderProcess(final DataMetaable dm, final Machine machine, DataGroupAreaable da) {
		final int[] area = da.getHeader();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area, dm);
		return new GroupProcessBase() {
			@Override
			public List<List<CellDataMetaable>> getTemplateArea() {
				return list;
			}

			@Override
			public int[] getArea() {
				return area;
			}

			@Override
			public String toString() {
				return "HeaderProcess";
			}

			@SuppressWarnings("rawtypes")
			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm, DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.current != null) {
					boolean b = false;
					if (rr.rowPoint != this.beginRowNum()) {
						b = true;
						rr.resultChooser = true;
					}
					rr.rowPoint = (rr.rowPoint == 0) ? beginRowNum() : rr.rowPoint;
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += this.rowSize();
					rr.pageRownum += this.rowSize();
					rr.reportRownum += this.rowSize();
					if (b)
						rr.resultChooser = false;
				}
				return rr;
			}
		};
	}

	/**
	 * Print points go to the entry's Printable, or to a default one when the entry has none.
	 * Example with only one-row detail and summary areas and pagerowsize 3: rows 1 to 3 get first,
	 * middle and middle, leaving pageRownum at 3. Row 4 sees 3 >= 3 and gets summary. The
	 * summary's endPage then resets pageRownum to 0 before the detail brings it to 1.
	 */
	@Override
	public void repaint(ReportFormateEntityable rf, FormulaItemHandler fih, final DataGroupAreaable da, DataMetaable dm) {
		ReportFormateEntityable reportEntry = (ReportFormateEntityable) rf.getEntry();
		final Printable printable = reportEntry.getPrint() == null ? defaultPrintable() : reportEntry.getPrint();
		GroupRule rr = new GroupRule(da.getGroupstr()) {
			//设置策略
			@Override
			public byte doCheck() {
				return current != null ? GroupRule.middle : GroupRule.summary;
			}

			@Override
			public void addPrintPoint(int point) {
				printable.addPoint(point);
			}

			@Override
			public boolean isNewPage() {
				if (pageRownum >= pageSize) {
					return true;
				}
				return false;
			}

			@Override
			public byte selectRule() {
				if (rows == 1)
					return GroupRule.first;
				if (isNewPage())
					return GroupRule.summary;
				return GroupRule.middle;
			}
		};
		rr.pageSize = da.getPagerowsize();
		//初始化一个构造
		Map<Byte, List<GroupProcess>> processMap = processRuleBuild(fih, da, dm);
		mainPaint(rf, da, dm, fih, processMap, rr);
	}
}
