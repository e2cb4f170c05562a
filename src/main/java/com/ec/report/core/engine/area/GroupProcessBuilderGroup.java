/*
 * Lays out a grouped report area record by record. repaint builds a GroupRule that classifies each
 * record. processRuleBuild maps each class to an ordered list of area painters (header, header
 * group, detail, trailer group, summary, footer), and mainPaint starts a data lookup whose
 * callback picks a rule for each record and runs that list. All painters share one GroupRule as a
 * cursor, moving rowPoint, pageRownum and reportRownum as they paint. They also share one Machine,
 * stored in the handler under "__MACHINE_NAME", which holds the formula cells of the trailer
 * group, summary and footer so they can be recomputed per record and cleared after painting.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**分组打印处理实现
 * @see GroupProcessBuilder
 */
public class GroupProcessBuilderGroup extends GroupProcessBuilder
{
	private final Logger log = LoggerFactory.getLogger(GroupProcessBuilderGroup.class);
	/**
	 * Builds one painter list per rule key. Header and header group are left out of the middle
	 * list, so ordinary records paint only detail and trailer group. In two lists the closing
	 * areas are inserted at a running index instead of appended, which puts them before the header
	 * rows. Traced with every area present: key 4 becomes detail, trailer group, summary, footer,
	 * header, header group; the summary key becomes summary, footer, header, header group, detail,
	 * trailer group.
	 */
	private Map<Byte,List<GroupProcess>> processRuleBuild(
			FormulaItemHandler fih , DataAreaable das , DataMetaable dm, GroupRule rr)
	{
		// This Machine goes to every painter that registers formulas and is read back by doProcess
		// through the handler key.
		Machine machine = new Machine();
		fih.put("__MACHINE_NAME", machine);
		DataGroupAreaable da = (DataGroupAreaable)das;
		//按策略编号(selectRule的返回值)存放要执行的处理
		Map<Byte,List<GroupProcess>> processMap = new HashMap<Byte,List<GroupProcess>>();
		List<GroupProcess> process0 = new ArrayList<GroupProcess>();
		List<GroupProcess> process1 = new ArrayList<GroupProcess>();
		List<GroupProcess> process2 = new ArrayList<GroupProcess>();
		List<GroupProcess> process3 = new ArrayList<GroupProcess>();
		List<GroupProcess> process4 = new ArrayList<GroupProcess>();
		List<GroupProcess> process6 = new ArrayList<GroupProcess>();
		processMap.put((byte) 0, process0);
		processMap.put(GroupRule.first, process1);
		processMap.put(GroupRule.middle, process2);
		processMap.put(GroupRule.summary, process3);
		processMap.put((byte) 4, process4);
		processMap.put((byte) 6, process6);
		// Insert positions for the summary list and the key-4 list; each closing area lands right
		// after the one inserted before it.
		int process3Index = 0;
		int process4Index = 0;
		if(da.getHeader()!=null)
		{
			GroupProcess gp = makeHeaderProcess(dm,machine,da);			
			process0.add(gp);
			process1.add(gp);
			process3.add(gp);
			process4.add(gp);
			process6.add(gp);
		}	
		
		if(da.getHeaderGroup()!=null)
		{
			GroupProcess gp = makeHeaderGroupProcess(dm,da);
			process0.add(gp);
			process1.add(gp);
			process3.add(gp);
			process4.add(gp);
			process6.add(gp);
		}
		
		if(da.getDetail()!=null)
		{
			GroupProcess gp = makeDetailProcess(dm,machine,da);			
			process0.add(gp);
			process1.add(gp);
			process2.add(gp);
			process3.add(gp);
			// Index 0 at this point, so detail goes ahead of the header rows already in the key-4
			// list.
			process4.add(process4Index,gp);
			process4Index++;
			process6.add(gp);
		}	
		if(da.getTrailerGroup()!=null)
		{
			GroupProcess gp = makeTrailerGroupProcess(dm,machine,da);
			process0.add(gp);
			process1.add(gp);
			process2.add(gp);
			process3.add(gp);
			process6.add(gp);
			process4.add(process4Index,gp);
			process4Index++;
			// Reserves the trailer group's height on every page: rows from index 0 through index 2
			// of the area, so an area spanning rows 12 to 13 takes 2 off pageSize.
			rr.pageSize -= da.getTrailerGroup()[2] - da.getTrailerGroup()[0] + 1;
		}
		if(da.getSummary()!=null)
		{
			GroupProcess gp = makeSummerGroupProcess(dm,machine,da);
			process0.add(gp);
			process3.add(process3Index,gp);
			process3Index++;
			process4.add(process4Index,gp);
			process4Index++;
			process6.add(gp);
			rr.pageSize -= da.getSummary()[2] - da.getSummary()[0] + 1;
		}
		
		if(da.getFooter()!=null)
		{
			GroupProcess gp = makeFooterGroupProcess(dm,machine,da);
			process0.add(gp);
			process3.add(process3Index,gp);
			// Neither index is advanced after the footer because nothing else is inserted into
			// these lists.
			process4.add(process4Index,gp);
			process6.add(gp);
			rr.pageSize -= da.getFooter()[2] - da.getFooter()[0] + 1;
		}
		
		// Key 6 reopens a page after its closing areas, so header and header group are built again
		// as new instances and appended last.
		if(da.getHeader()!=null)
		{
			GroupProcess gp = makeHeaderProcess(dm,machine,da);
			process6.add(gp);
		}			
		if(da.getHeaderGroup()!=null)
		{
			GroupProcess gp = makeHeaderGroupProcess(dm,da);
			process6.add(gp);
		}
		return processMap;
	}

	/**
	 * Starts the query for the area and drives painting from its callback. Organ and report date
	 * are read from the handler as strings, and group strings are passed only when a trailer group
	 * exists. Row counters and the area's other-row count are reset first, so every repaint starts
	 * from zero.
	 */
	private void mainPaint(final ReportFormateEntityable rf, final DataGroupAreaable da, final DataMetaable dm, 
			final FormulaItemHandler fih, final Map<Byte,List<GroupProcess>> processMap, final GroupRule rr)
	{

		String reportid = da.getReportid();
		String organid = fih.get("ORGAN").toString();
		String reportdate = fih.get("REPORTDATE").toString();
		List<String[]> orders = new ArrayList<String[]>(Arrays.asList(da.getSortstr()));		
		
		rr.pageRownum = 0;
		rr.reportRownum = 0;
		da.setOtherRow(0);
		
		Queryable querys = rf.getQueryables().get(reportid);

		final String[][] groupss = (da.getTrailerGroup()==null ? null : da.getGroupstr());
		fih.getReportContext().lookup(reportid, organid, reportdate, new DataProcessHandle() {
			int detailtotalCount;
			int trailerGroupCount;
			//内容区合计行数 - 打印后输入参数用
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
			// Recomputes every formula cell registered for the given area type: each key is
			// evaluated as a formula prefixed with an underscore, and the text result is written
			// into the shared ReportValue. An area with no map is skipped.
			@SuppressWarnings("rawtypes")
			public void doProcess(FormulaItemHandler fih,byte type)
			{
				Machine machine = (Machine)fih.get("__MACHINE_NAME");
				Map<String,ReportValue> map = machine.getAreaMap(type);
				if (map == null)
					return;
				Iterator it = map.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String,ReportValue> entry = (Map.Entry<String,ReportValue>)it.next();
					String formula = "_" + entry.getKey();
					ReportValue rv = ComputeEngine.calc(formula,fih);
					entry.getValue().setValue(rv.toString());
				}
			}
			@Override
			public Object process(DataResultSet resultSet, TargetSupport ts, Object columns, boolean pdb)
			{
				// The counters are registered as objects whose toString reads the GroupRule when a
				// formula uses them, so a painted row sees the count at that moment and not the
				// value at registration.
				FormulaItemHandler fih2 = makeFormulaListHandler(fih, rr, ts);				
				fih2.put("REPORT_SEQ", new StringProcess(){
					@Override
					public String toString() {
						return Integer.toString(rr.viewReportRowNum);
					}					
				});
				
				fih2.put("PAGE_SEQ", new StringProcess(){
					@Override
					public String toString() {
						return Integer.toString(rr.viewPageRowNum);
					}					
				});
				
				fih2.put("GROUP_SEQ", new StringProcess(){					
					@Override
					public String toString() {
						return Integer.toString(rr.viewTrailerGroupNum);
					}					
				});
				
				fih2.put("ROWNUMBER", new StringProcess(){					
					@Override
					public String toString() {
						// Reports rowPoint plus one, e.g. 5 while rowPoint is 4.
						return Integer.toString(rr.rowPoint+1);
					}					
				});
				
				rr.setDataResultSet(resultSet);	
				
				int processPoint = 0; 
				while(rr.next(fih2))
				{
					rr.rows ++;
					log.debug("数据库记录行号:"+rr.rows);
					// The rule both picks the painter list and decides whether summary and footer
					// formulas are recomputed before or after painting.
					rr.rule = rr.selectRule();
					log.debug("策略:"+rr.rule);

					//计算分组尾、汇总、页脚的公式值
					doProcess(fih2, PAINT_PROCESS_TRAILERGROUP);
					
					// On a page break the summary and footer are painted with the values computed
					// up to the previous record. The summary painter then clears its formulas, and
					// the recomputation after the loop counts this record on the new page.
					// Example: records 1 to 30 fill a page and record 31 selects summary, so the
					// printed summary reflects records 1 to 30.
					if(rr.rule != GroupRule.summary)
					{
						doProcess(fih2, PAINT_PROCESS_SUMMARY);
						doProcess(fih2, PAINT_PROCESS_FOOTER);
					}
					
					// Painters run in list order and each moves rr.rowPoint, so list order is the
					// vertical order of the printed rows.
					List<GroupProcess> groupProcess = processMap.get(rr.rule);
					for(processPoint=0;processPoint<groupProcess.size();processPoint++)
					{
						GroupProcess gp = groupProcess.get(processPoint);
						log.debug("准备执行 GroupProcess"+gp.toString());
						gp.remake(fih2,dm,resultSet,ts,rr);
						log.debug("reportRownum:"+rr.reportRownum);
						log.debug("pageRownum:"+rr.pageRownum);
					}
					
					if(rr.rule == GroupRule.summary)
					{
						doProcess(fih2, PAINT_PROCESS_SUMMARY);
						doProcess(fih2, PAINT_PROCESS_FOOTER);
					}
				}
				// When pdb is false, the final row position becomes the area's end row and the
				// record count becomes its other rows; otherwise only startstate is reset.
				if(pdb!=true)
				{
					da.getArea()[2]= rr.rowPoint;//记录下部最终位置。

					da.setOtherRow(rr.rows);
					return null;
				}
				rr.startstate = 0;
				return null;
			}
		}, querys, orders, groupss);
	}
	
	/**
	 * Footer painter: paints only on a full page or when no record follows. It ends the page at
	 * the row below the footer and does not add to pageRownum, so the footer's height counts only
	 * through the pageSize reduction.
	 */
	private GroupProcessBase makeFooterGroupProcess(DataMetaable dm,Machine machine,DataGroupAreaable da)
	{
		formulaPreprocess(dm,da.getFooter(),machine,PAINT_PROCESS_FOOTER);
		final int[] area = da.getFooter();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if (rr.isNewPage() || rr.nextrs == null) {
					rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
					machine.getAreaMap(PAINT_PROCESS_FOOTER);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					rr.endPage(rr.rowPoint);
					rr.reportRownum += rowSize();		
				}
				return rr;
			}
		};
	}
	/**
	 * Header group painter: paints only while another record follows, so nothing opens after the
	 * last record. On keys 4 and 6, when the cursor is not at the area's first row, resultChooser
	 * is true only while this area paints and is reset afterward.
	 */
	private GroupProcessBase makeHeaderGroupProcess(DataMetaable dm,DataGroupAreaable da)
	{		
		final int[] area = da.getHeaderGroup();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if(rr.nextrs != null)
				{
					boolean chooserSet = false;
					//第二页开始记录
					if(rr.rowPoint != beginRowNum() &&
							(rr.rule == 6 || rr.rule == 4))
					{
						chooserSet = true;
						rr.resultChooser = true;
					}
					rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();							
					rr.reportRownum += rowSize();
					if(chooserSet)
					{
						rr.resultChooser = false;
					}
				}
				return rr;
			}
		};
	}
	/**
	 * Summary painter: moves rowPoint to the first row even when it paints nothing. It paints on a
	 * full page or after the last record, then clears the summary formulas for the next page. It
	 * ends the page itself only when there is no footer; otherwise the footer painter ends it.
	 */
	private GroupProcessBase makeSummerGroupProcess(DataMetaable dm,Machine machine,DataGroupAreaable da)
	{

		formulaPreprocess(dm,da.getSummary(),machine,PAINT_PROCESS_SUMMARY);
		final int[] area = da.getSummary();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
				if (rr.isNewPage() || rr.nextrs == null) {
					machine.getAreaMap(PAINT_PROCESS_SUMMARY);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();							
					doClear(fih, PAINT_PROCESS_SUMMARY);
					rr.reportRownum += rowSize();
					if (da.getFooter() == null) {
						rr.endPage(rr.rowPoint);
					}
				}
				return rr;
			}			
		};
	}
	/**
	 * Trailer group painter: paints only when a new group starts. It resets the group sequence to
	 * 1 and clears the trailer formulas after painting, so the next group's values are computed
	 * from a cleared state.
	 */
	private GroupProcessBase makeTrailerGroupProcess(DataMetaable dm,Machine machine,DataGroupAreaable da)
	{
		formulaPreprocess(dm,da.getTrailerGroup(),machine,PAINT_PROCESS_TRAILERGROUP);
		final int[] area = da.getTrailerGroup();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if(rr.isNewGroup)
				{
					rr.viewTrailerGroupNum = 1;
					
					rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
					machine.getAreaMap(PAINT_PROCESS_TRAILERGROUP);// 选中正在绘制的区域
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();								
					doClear(fih, PAINT_PROCESS_TRAILERGROUP);
					rr.reportRownum += rowSize();
				}
				return rr;
			}
		};			
	}
	/**
	 * Detail painter: paints whenever a current record exists. REPORT_SEQ is raised before
	 * painting, so formulas in the row see the new count. PAGE_SEQ and GROUP_SEQ are raised after
	 * painting, so the row sees their value before this record is counted.
	 */
	private GroupProcessBase makeDetailProcess(DataMetaable dm,Machine machine,DataGroupAreaable da)
	{		
		final int[] area = da.getDetail();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if(rr.current != null)
				{
					rr.viewReportRowNum ++;
					
					rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.viewPageRowNum++;
					rr.viewTrailerGroupNum++;
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();							
					rr.reportRownum += rowSize();
					// Stores the detail end row in a new array. The captured area keeps the
					// template rows, so the next record still paints from the original template.
					da.setDetail(new int[]{area[0],area[1],rr.rowPoint,area[3]});
				}
				return rr;
			}			
		};
	}
	/**
	 * Header painter: follows the same conditions as the header group painter, including the
	 * resultChooser toggle on keys 4 and 6.
	 */
	private GroupProcessBase makeHeaderProcess(DataMetaable dm,Machine machine,DataGroupAreaable da)
	{
		final int[] area = da.getHeader();
		final List<List<CellDataMetaable>> list = cloneRowDescribe(area,dm);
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

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,
					DataResultSet rs, TargetSupport ts, GroupRule rr) {
				if(rr.nextrs != null)
				{
					boolean chooserSet = false;
					//第二页开始记录
					if(rr.rowPoint != beginRowNum() &&
							(rr.rule == 6 || rr.rule == 4))
					{
						chooserSet = true;
						rr.resultChooser = true;
					}
					rr.rowPoint = (rr.rowPoint==0?beginRowNum():rr.rowPoint);//start at first row
					baseRemake(fih, dm, rs, ts, rr.rowPoint);
					rr.rowPoint += rowSize();
					rr.pageRownum += rowSize();							
					rr.reportRownum += rowSize();
					if(chooserSet)
					{
						rr.resultChooser = false;
					}
				}		
				return rr;
			}
		};
	}
	/**
	 * Entry point. The printable falls back to a default when the entry has none, and the
	 * GroupRule sends its page break points to it through addPrintPoint.
	 */
	@Override
	public void repaint(ReportFormateEntityable
            rf, FormulaItemHandler fih , DataGroupAreaable da, DataMetaable dm)
	{
		final ReportFormateEntityable rfe = (ReportFormateEntityable)rf.getEntry();
		final Printable printable = (rfe.getPrint() == null ? defaultPrintable() : rfe.getPrint());
		GroupRule rr = new GroupRule(da.getGroupstr()){

			@Override
			public byte doCheck() {
				// Middle while a current record exists, summary once records run out.
				return (current!=null?GroupRule.middle:GroupRule.summary);
			}

			@Override
			public void addPrintPoint(int point) {
				printable.addPoint(point);
			}

			@Override
			public boolean isNewPage() {
				// pageRownum grows with header, header group, detail and trailer group rows;
				// summary and footer painters do not add to it.
				if(pageRownum >= pageSize)//打印页尾
				{
					return true;
				}
				return false;
			}

			@Override
			public byte selectRule() {
				// The checks run in this order, so the report's first record gets 6 when it also
				// starts a group, and a group start wins over a page break. Example: record 1
				// opening a group gives 6; record 50 opening a group on a full page gives 4;
				// record 50 on a full page with no new group gives the summary key.
				if(rows == 1 && isNewGroup)//分组的行
				{
					return 6;
				}
				if(rows == 1)//内容区的第一行
				{
					return GroupRule.first;
				}
				if(isNewGroup) //分组
				{
					return 4;
				}
				if(isNewPage())//新的页  页的尾
				{
					return GroupRule.summary;
				}
				return GroupRule.middle;
			}
		};
		// Must come before processRuleBuild, which subtracts the closing areas' heights: 40 page
		// rows with a 1-row trailer group, 2-row summary and 1-row footer leave 36.
		rr.pageSize = da.getPagerowsize();
		Map<Byte,List<GroupProcess>> processMap = processRuleBuild(fih, da,dm,rr);		
		mainPaint(rf,da,dm,fih,processMap,rr);
	}

}
