/*
 * Turns a result set into chart records for the one-dimension graph type. For each row and each
 * value column it emits one string of the form {'xAxis':...,'legend':...,'value1':...}. The x-axis
 * comes from the first group column and the legend from the display text mapped to that value
 * column. For example, 2 rows and 3 value columns yield 6 strings, in row order and then column
 * order.
 */
package com.ec.report.core.engine.jsonbi.process;

import com.ec.core.util.StringUtil;
import com.ec.report.core.dao.ReportDAOUtil;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.engine.dataset.DataResultSet;
import com.ec.report.core.engine.json.Entryable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D1Process implements BiEntryProcess {

private static final String FLAG_SPLIT = ",";
	
	private static final String FLAG_ASSIGN = ":";
	
	private static final String FLAG_DESC = "'";
	
	private static final String FLAG_BEGIN = "{";
	
	private static final String FLAG_END = "}";
	
	private static final Map<Integer,String> Column_map = new HashMap<Integer,String>();
	
	private static final Map<Integer,String> Value_map = new HashMap<Integer,String>();
	
	static{
		
		Column_map.put(0, "xAxis");
		Column_map.put(1, "legend");
		
		Value_map.put(0, "value1");
		
	}
	
	@Override
	public byte getType() {
		
		return Entryable.ENTRY_TYPE_GRAPH_D1;
	}

	@Override
	public Object process(DataResultSet rs, TargetSupport ts,Object obj,boolean pdb) {
		
		List<String> list = new ArrayList<String>();
		
		StringBuffer sb = new StringBuffer();
		
		// obj must be an Object array whose slots 0, 1 and 3 hold the value-column formula list,
		// the group formula list and the formula-to-text map; slot 2 is not read here.
		Object objs [] = (Object [])obj;
		
		List<String> columns =  ReportDAOUtil.formulasToColumns((List)objs[0],ts);
		
		List<String> groups =  ReportDAOUtil.formulasToColumns((List)objs[1],ts);
		
		Map<String,String> textMap = ReportDAOUtil.formulasToColumnMap((Map)objs[3],ts);					
		while(rs.next()){
			
			for(int c=0;c<columns.size();c++){
				
			sb.append(FLAG_BEGIN);
			
			//xAxis
			wrap(sb,Column_map.get(0),FLAG_DESC);
			addFlag(sb,FLAG_ASSIGN);
			wrap(sb,rs.getString(groups.get(0)).toString(),FLAG_DESC);
			
			addFlag(sb,FLAG_SPLIT);
			
			//legend :
			wrap(sb,Column_map.get(1),FLAG_DESC);
			addFlag(sb,FLAG_ASSIGN);
			wrap(sb,textMap.get(columns.get(c)),FLAG_DESC);
			
			addFlag(sb,FLAG_SPLIT);
			
			//value1 :
			wrap(sb,Value_map.get(0),FLAG_DESC);
			addFlag(sb,FLAG_ASSIGN);
			wrap(sb,rs.getString(columns.get(c)).toString(),FLAG_DESC);
						
			addFlag(sb,FLAG_END);
			
			list.add(sb.toString());
			
			// Clears the buffer so the next record starts empty instead of appending to the
			// previous one.
			sb.delete(0, sb.length());
			}
			
		}		
						
		return list;
	}
	
	private static  void addFlag(StringBuffer sb,String flag){
			
		sb.append(flag);
	}
	
	private static  void wrap(StringBuffer sb,String name,String flag){
		
		// Escapes backslashes before quotes, so the backslash inserted ahead of a quote is not
		// doubled again; O'Brien is written as 'O\'Brien'.
		sb.append(flag).append(StringUtil.replace(StringUtil.replace(name, "\\", "\\\\"), flag, "\\" + flag)).append(flag);
	}
	
	public static void  buildColumn(Object obj){
		
		Object objs [] = (Object [])obj;		
		
	} 
}
