/*
 * Renders one requested page of a grouped report. repaint works out which report rows fall on the
 * page, processRuleBuild wraps each template area (header, header group, detail, trailer group,
 * summary, footer, pagination) in a GroupProcess filed under the first, middle or summary rule,
 * and mainPaint streams query records through a callback that picks a rule per record and runs
 * that rule's processes in order. All steps share one GroupRule whose counters (output row
 * rowPoint, pageRownum, reportRownum and the view sequence numbers) the processes read and
 * advance. Records before the page are counted but not painted, so numbering matches the full
 * report.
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

public class GroupProcessBuilderPagination extends GroupProcessBuilder {
	
	private final Logger log = LoggerFactory.getLogger(GroupProcessBuilderPagination.class);
	
	/**
	 * Builds the rule-to-process map and shrinks rr.pageSize by the height of each trailer-group,
	 * summary and footer area. Processes run in insertion order, so header precedes header group,
	 * detail precedes trailer group, and summary, footer and pagination follow that order.
	 */
	private Map<Byte, List<GroupProcess>> processRuleBuild(FormulaItemHandler fih,DataAreaable das,DataMetaable dm,final GroupRule rr) {

		// The Machine is stored in the formula handler so the callback's doProcess can fetch it
		// later by the same key and re-evaluate the area formulas registered by formulaPreprocess.
		Machine machine=new Machine();
		fih.put("__MACHINE_NAME", machine);
		DataGroupAreaable da=(DataGroupAreaable) das;

		//打印阶段顺序  1-表头+表体(明细、分组)  2-表体(明细、分组)  3-表尾(汇总、页脚、分页)
		Map<Byte,List<GroupProcess>> processMap=new HashMap<Byte, List<GroupProcess>>();
		List<GroupProcess> process1=new ArrayList<GroupProcess>();
		List<GroupProcess> process2=new ArrayList<GroupProcess>();
		List<GroupProcess> process3=new ArrayList<GroupProcess>();
		// Detail and trailer-group processes go into both the first and middle lists, while the
		// header areas appear only under first.
		processMap.put(GroupRule.first, process1);
		processMap.put(GroupRule.middle, process2);
		processMap.put(GroupRule.summary, process3);

		if(da.getHeader()!=null){
			GroupProcess gp=makeHeaderProcess(dm,machine,da);
			process1.add(gp);
		}

		if(da.getHeaderGroup()!=null){
			GroupProcess gp=makeHeaderGroupProcess(dm,da);
			process1.add(gp);
		}

		if(da.getDetail()!=null){
			GroupProcess gp=makeDetailProcess(dm,machine,da);
			// Index 0 of an area array is its first row and index 2 its last, as getTotalRow's
			// height arithmetic shows.
			rr.detailBegin=da.getDetail()[0];//用于分页时获得detail区域的第一行
			process1.add(gp);
			process2.add(gp);
		}

		if(da.getTrailerGroup()!=null){
			GroupProcess gp=makeTrailerGroupProcess(dm,machine,da);
			process1.add(gp);
			process2.add(gp);
			// This subtracts the area height: for a trailer group on rows 10 to 11, pageSize - 11
			// + 10 - 1 removes 2 rows from the page budget.
			rr.pageSize=rr.pageSize-da.getTrailerGroup()[2]+da.getTrailerGroup()[0]- 1; 
		}

		if(da.getSummary()!=null){
			GroupProcess gp=makeSummerGroupProcess(dm,machine,da);
			process3.add(gp);
			rr.pageSize= rr.pageSize-da.getSummary()[2]+da.getSummary()[0]- 1;
		}

		if(da.getFooter()!=null){
			GroupProcess gp=makeFooterGroupProcess(dm,machine,da);
			process3.add(gp);
			rr.pageSize= rr.pageSize-da.getFooter()[2]+da.getFooter()[0]- 1;
		}

		// Unlike summary and footer, the pagination area's height is not taken from pageSize.
		if(da.getPagination()!=null){
			GroupProcess gp=makePaginationProcess(dm,da);
			process3.add(gp);
		}

		return processMap;
	}

	/**
	 * Resets the row counters, then hands a DataProcessHandle to the report context's lookup. The
	 * handle's process method drives the per-record painting and finally writes the data area's
	 * end row, total row count and records read back into da.
	 */
	private void mainPaint(ReportFormateEntityable rf ,final DataGroupAreaable da,DataMetaable dm,final FormulaItemHandler fih,
			final Map<Byte,List<GroupProcess>> processMap,final GroupRule rr) {
		final String reportid=da.getReportid();
		String organid=fih.get("ORGAN").toString();
		final String reportdate=fih.get("REPORTDATE").toString();
		List<String[]> orders=new ArrayList<String[]>(Arrays.asList(da.getSortstr()));
		rr.pageRownum=0;
		rr.reportRownum=0;
		da.setOtherRow(0);//已读取记录数
		Queryable querys = rf.getQueryables().get(reportid);
		// Group columns are passed to the lookup only when a trailer-group area exists; otherwise
		// null is passed.
		final String[][] groupss=(da.getTrailerGroup()==null)?null:da.getGroupstr();

		fih.getReportContext().lookup(reportid, organid, reportdate, new DataProcessHandle() {
			
			int detailtotalCount; 

			public void setDetailTotalRow(int count){
				detailtotalCount=count;
			}

			public int getDetailTotalRow(){
				return detailtotalCount;
			}

			int trailerGroupCount;

			public void setTrailerGroupRow(int count){
				trailerGroupCount=count;
			}

			public int getTrailerGroupRow(){
				return trailerGroupCount;
			}

			// Estimates the full report height. For example, 50 detail records on a 1-row detail
			// area plus 5 groups on a 2-row trailer area give 50*1 + 5*2 = 60.
			public int getTotalRow(){
				int rows=0;
				if(da.getDetail()!=null){
					int[] area=da.getDetail();
					rows = getDetailTotalRow() * (area[2] - area[0] + 1);
				}
				if(da.getTrailerGroup()!=null){
					int[] area=da.getTrailerGroup();
					rows= rows + getTrailerGroupRow() * (area[2] - area[0] + 1);
				}
				return rows;
			}

			// Looks up the Machine's formula map for area b, evaluates each key prefixed with "_"
			// against the current handler and stores the result as a string in the matching
			// ReportValue. An area with no registered formulas returns immediately.
			public void doProcess(FormulaItemHandler fih,byte b) {
				Machine machine=(Machine)fih.get("__MACHINE_NAME");
				Map<String,ReportValue> map=machine.getAreaMap(b);
				if (map==null) {
					return;
				}
				for (Map.Entry<String, ReportValue> entry : map.entrySet()) {
					String formula= "_" + entry.getKey();
					ReportValue rv=ComputeEngine.calc(formula,fih);
					entry.getValue().setValue(rv.toString());
				}
		    }

			@Override
			public Object process(DataResultSet resultSet,TargetSupport ts,Object columns,boolean pdb) {
				FormulaItemHandler fih2=makeFormulaListHandler(fih,rr, ts);
				// These sequence values are objects whose toString reads rr when a formula is
				// evaluated, so every formula sees the counters as they stand at that moment
				// rather than when they were registered.
				fih2.put("REPORT_SEQ", new StringProcess() {
					@Override
					public String toString() {
						return Integer.toString(rr.viewReportRowNum);
					}
				});
				fih2.put("PAGE_SEQ", new StringProcess() {
					@Override
					public String toString() {
						return Integer.toString(rr.viewPageRowNum);
					}
				});
				fih2.put("GROUP_SEQ", new StringProcess() {
					@Override
					public String toString() {
						return Integer.toString(rr.viewTrailerGroupNum);
					}
				});
				fih2.put("ROWNUMBER", new StringProcess() {
					@Override
					public String toString() {
						return Integer.toString(rr.rowPoint+1);
					}
				});
				rr.setDataResultSet(resultSet);
				int processPoint=0;

				// For each record, the rule is chosen and the trailer-group and footer formulas
				// are refreshed before that rule's processes paint. Summary formulas are refreshed
				// only while the record lies inside the requested page.
				while (rr.next(fih2)) {		
					rr.rows++;
					log.debug("数据库记录行号:"+rr.rows);
					rr.rule=rr.selectRule();
					log.debug("策略:"+rr.rule);
					List<GroupProcess> groupProcess=processMap.get(rr.rule);
					doProcess(fih2,PAINT_PROCESS_TRAILERGROUP);
					if(rr.isReview()&&rr.rule!=GroupRule.summary){
						doProcess(fih2,PAINT_PROCESS_SUMMARY);
					}
					if(rr.rule!=GroupRule.summary){
						doProcess(fih2,PAINT_PROCESS_FOOTER);
					}

					for(processPoint=0;processPoint<groupProcess.size();processPoint++){
						GroupProcess gp=groupProcess.get(processPoint);
						log.debug("准备执行 GroupProcess"+gp.toString());
						gp.remake(fih2,dm,resultSet,ts,rr);
						log.debug("reportRownum:"+rr.reportRownum);
						log.debug("pageRownum:"+rr.pageRownum);
					}
					// Under the summary rule the summary formulas are refreshed once more and the
					// loop ends. If pdb is false and there is no next record, the summary list is
					// run directly so the closing areas are still painted.
					if (rr.rule==GroupRule.summary) {

						doProcess(fih2,PAINT_PROCESS_SUMMARY);
						break;
					}else if(!pdb&&rr.nextrs==null){
						groupProcess=processMap.get(GroupRule.summary);
						log.debug("自定义策略:"+3);
						for(processPoint=0;processPoint<groupProcess.size();processPoint++){
							GroupProcess gp=groupProcess.get(processPoint);
							gp.remake(fih2,dm,resultSet,ts,rr);
						}
					}
				}
				// When pdb is true, startstate is reset and the area end row, total row count and
				// records read are left unchanged in da.
				if(pdb){
					rr.startstate=0;
					return null;
				}
				//数据区域结束行
				da.getArea()[2]= rr.rowPoint;
				//报表总行数
				da.setTotalRow(getTotalRow());
				//已读取记录数
				da.setOtherRow(rr.rows);
				return null;
			}
		},querys,orders,groupss);

	}


	/**
	 * 功能描述: 分页行打印过程
	 */
	private GroupProcessBase makePaginationProcess(DataMetaable dm, final DataGroupAreaable da) {
		// Pagination clones its template rows and then removes those cells from dm, so they appear
		// only where this process paints them.
		final int[] area=da.getPagination();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
		removeCell(dm, area);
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
				return "PaginationProcess";
			}

			@Override
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts, GroupRule rr) {
				// A rowPoint of 0 means nothing has been painted yet, so painting starts at the
				// area's own first row.
				rr.rowPoint=(rr.rowPoint==0)?beginRowNum():rr.rowPoint;
				baseRemake(fih,dm, rs, ts,rr.rowPoint);
				rr.rowPoint=rr.rowPoint+rowSize();
				rr.pageRownum=rr.pageRownum+rowSize();
				rr.reportRownum=rr.reportRownum+rowSize();
				return rr;
			}
		};
	}
	
	/**
	 * 功能描述: 页脚打印处理
	 */
	private GroupProcessBase makeFooterGroupProcess(DataMetaable dm,final Machine machine,DataGroupAreaable da) {
		// Footer formulas are registered with the Machine before the template rows are cloned.
		formulaPreprocess(dm, da.getFooter(), machine, PAINT_PROCESS_FOOTER);
		final int[] area=da.getFooter();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				rr.rowPoint=(rr.rowPoint==0)?beginRowNum():rr.rowPoint;
				machine.getAreaMap(PAINT_PROCESS_FOOTER);// 选中正在绘制的区域
				baseRemake(fih,dm, rs, ts,rr.rowPoint);
				rr.rowPoint=rr.rowPoint+rowSize();
				// Painting a footer closes a page: the page row count restarts at 0 and pagenum
				// advances. The footer's rows are not added to reportRownum.
				rr.pageRownum=0;
				rr.pagenum++;
				rr.addPrintPoint(rr.rowPoint);
				return rr;
			}
		};
	}

	/**
	 * 功能描述: 表头分组打印处理
	 */
	private GroupProcessBase makeHeaderGroupProcess(DataMetaable dm,DataGroupAreaable da) {
		final int[] area=da.getHeaderGroup();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				// The header group paints at its fixed template position and then restores
				// rowPoint, so the output cursor does not move; only pageRownum grows.
				int tmp=rr.rowPoint;
				rr.rowPoint=beginRowNum();
				baseRemake(fih,dm, rs, ts,rr.rowPoint);
				rr.rowPoint=tmp;
				rr.pageRownum=rr.pageRownum+rowSize();
				return rr;
			}
		};
	}

	private GroupProcessBase makeSummerGroupProcess(DataMetaable dm,final Machine machine ,DataGroupAreaable da) {
		formulaPreprocess(dm, da.getSummary(), machine, PAINT_PROCESS_SUMMARY);
		final int[] area=da.getSummary();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				rr.rowPoint=(rr.rowPoint==0)?beginRowNum():rr.rowPoint;
				machine.getAreaMap(PAINT_PROCESS_SUMMARY);// 选中正在绘制的区域
				baseRemake(fih,dm, rs, ts,rr.rowPoint);
				rr.rowPoint=rr.rowPoint+rowSize();
				// The summary area's Machine values are cleared only after baseRemake, so the
				// painted cells still carry the accumulated results.
				doClear(fih, PAINT_PROCESS_SUMMARY);
				return rr;
			}
		};
	}

	private GroupProcessBase makeTrailerGroupProcess(DataMetaable dm,final Machine machine,DataGroupAreaable da) {
		formulaPreprocess(dm, da.getTrailerGroup(), machine, PAINT_PROCESS_TRAILERGROUP);
		final int[] area=da.getTrailerGroup();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				// Only acts on a group change. Outside the page, the group's values are still
				// cleared and its height is still added to reportRownum, keeping the page
				// boundaries the same as in a full render.
				if (rr.isNewGroup) {
					if (rr.isReview()) {
						rr.viewTrailerGroupNum=1;
						// On the first painted row, the trailer starts at the detail area's first
						// row when one is known (detailBegin above 0), otherwise at its own first
						// row.
						rr.rowPoint=(rr.rowPoint==0)?(rr.detailBegin>0?rr.detailBegin:beginRowNum()):rr.rowPoint;
						machine.getAreaMap(PAINT_PROCESS_TRAILERGROUP);// 选中正在绘制的区域
						baseRemake(fih, dm, rs, ts,rr.rowPoint);
						rr.rowPoint=rr.rowPoint+rowSize();
						rr.pageRownum=rr.pageRownum+rowSize();
					}
					doClear(fih,PAINT_PROCESS_TRAILERGROUP);	
					rr.reportRownum=rr.reportRownum+rowSize();
				}
				return rr;
			}
		};
	}

	private GroupProcessBase makeDetailProcess(DataMetaable dm,final Machine machine,DataGroupAreaable da) {
		final int[] area=da.getDetail();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				// viewReportRowNum rises for every record, painted or not, so REPORT_SEQ continues
				// correctly on later pages.
				rr.viewReportRowNum++;
				if(rr.isReview()){
					rr.rowPoint=(rr.rowPoint==0)?beginRowNum():rr.rowPoint;
					baseRemake(fih,dm, rs, ts,rr.rowPoint);
					rr.viewPageRowNum++;
					rr.viewTrailerGroupNum++;
					rr.rowPoint=rr.rowPoint+rowSize();
					rr.pageRownum=rr.pageRownum+rowSize();
					// detailRowNum keeps the row after the last painted detail; repaint later uses
					// it as the detail area's new end row.
					rr.detailRowNum=rr.rowPoint;
				}
				// reportRownum grows even for unpainted records, which is how doCheck moves past
				// earlier pages.
				rr.reportRownum=rr.reportRownum+rowSize();
				return rr;
			}
		};
	}

	private GroupProcessBase makeHeaderProcess(DataMetaable dm, final Machine machine,DataGroupAreaable da) {
		final int[] area=da.getHeader();
		final List<List<CellDataMetaable>> list=cloneRowDescribe(area, dm);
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
			public GroupRule remake(FormulaItemHandler fih, DataMetaable dm,DataResultSet rs, TargetSupport ts,GroupRule rr) {
				int tmp=rr.rowPoint;
				rr.rowPoint=beginRowNum();
				baseRemake(fih,dm, rs, ts,rr.rowPoint);
				rr.rowPoint=tmp;
				rr.pageRownum=rr.pageRownum+rowSize();
				return rr;
			}
		};
	}

	@Override
	public void repaint(ReportFormateEntityable rf,FormulaItemHandler fih,DataGroupAreaable da,DataMetaable dm) {
		// doCheck places the current report row relative to the page window [begin, end). With
		// begin 20 and end 40, row 5 gives first, row 25 with a current record gives middle, and
		// row 40 or a missing record gives summary.
		GroupRule rr=new GroupRule(da.getGroupstr()){

			@Override
			public byte doCheck() {
				if (reportRownum < begin) {
					return GroupRule.first;
				}else if(reportRownum < end && current != null){
					return GroupRule.middle;
				}else{
					return GroupRule.summary;
				}
			}

			// Print points are not collected in this mode, so the footer's call has no effect.
			@Override
			public void addPrintPoint(int i) {
			}

			@Override
			public boolean isNewPage() {
				if(this.pageRownum >= this.pageSize){
					return true;
				}
				return false;
			}

			@Override
			public boolean isReview() {
				if(doCheck() == GroupRule.middle){
					return true;
				}
				return false;
			}

			/**
			 * 功能描述: 模拟打印选择执行策略
			 * byte 1-表头+表体(明细、分组)  2-表体(明细、分组)  3-表尾(汇总、页脚、分页)
			 */
			@Override
			public byte selectRule(){
				// When paginationHand is set and the record is inside the page, the first rule is
				// returned once so the header areas paint; the flag is then cleared.
				if (paginationHand && doCheck() == GroupRule.middle) {
					paginationHand=false;
					return GroupRule.first;
				}
				// Any check result ranked below summary, including rows before the page, runs the
				// middle list; those rows are counted but not painted because isReview is false
				// for them.
				return doCheck()<GroupRule.summary?GroupRule.middle:GroupRule.summary;
			}
		};


		rr.pageSize=da.getPagerowsize();
		
        int pageNumber = da.getPagenumber();
        
        // The window is computed from the full page size before processRuleBuild reduces pageSize.
        // For example, page 3 at 20 rows gives begin 40 and end 60.
        rr.begin = (pageNumber - 1) * da.getPagerowsize();
		rr.end = pageNumber * da.getPagerowsize();

		// processRuleBuild must run first: it registers the Machine and sets detailBegin and
		// pageSize, all of which mainPaint's callback relies on.
		Map<Byte,List<GroupProcess>> processMap=processRuleBuild(fih,da,dm,rr);
		mainPaint(rf,da,dm,fih,processMap, rr);

		//以新数组更新明细区域的结束行
		int[] area=da.getDetail();
		// The detail area gets a new array with the same first row and columns and the end row
		// recorded during painting.
		if(area!=null){
			da.setDetail(new int[]{area[0],area[1],rr.detailRowNum,area[3]});
		}
	}

}
