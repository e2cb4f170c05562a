/*
 * Looks up the shared BiEntryProcess for an entry type byte. Only the D1 and D2 graph types are
 * registered, at class load, so getProcess returns null for ENTRY_TYPE_TABLE or any other code.
 * The shown processes keep no per-call fields, since each call builds its own buffer and list.
 */
package com.ec.report.core.engine.jsonbi.process;

import com.ec.report.core.engine.json.Entryable;

import java.util.HashMap;
import java.util.Map;

public class BiEntryProcessFactory {

	private static Map<Byte,BiEntryProcess> EntryProcessMap = new HashMap<Byte,BiEntryProcess>();
	
	static{
		
	EntryProcessMap.put(Entryable.ENTRY_TYPE_GRAPH_D1, new D1Process());	
	EntryProcessMap.put(Entryable.ENTRY_TYPE_GRAPH_D2, new  D2Process());
	}
	
	public static BiEntryProcess getProcess(byte type){
	
		return EntryProcessMap.get(type);
	}
	
	public static void main(String... ar){
		
		System.out.println(Entryable.ENTRY_TYPE_GRAPH_D1);
		
	}
}
