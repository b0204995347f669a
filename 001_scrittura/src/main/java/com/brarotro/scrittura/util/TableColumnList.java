/*
 * Keeps the variable names of one table, tagged with a process id and an activity id. Each name
 * maps to the number that follows its first three characters, so a caller can look up an entry by
 * name or by number.
 */
package com.brarotro.scrittura.util;

import java.util.HashMap;
import java.util.Iterator;

public final class TableColumnList {
    private HashMap myMap = new HashMap();
    private String myTableName;
    private String myProcessId;
    private String myActivityId;
    public TableColumnList(String tableName, String wfpid, String actid) {
    	myTableName = tableName;
    	myProcessId = wfpid;
    	myActivityId = actid;
    }
    public String getTableName(){
    	return myTableName;
    }
    public String getProcessName(){
    	return myProcessId;
    }
    public String getActivityName(){
    	return myActivityId;
    }
    public boolean contains(String varName){
    	return myMap.containsKey(varName);
    }
    /**
     * A lookup by number only finds names stored with the exact prefix VAR, so 7 checks for
     * "VAR7".
     */
    public boolean contains(int varId){
    	return myMap.containsKey("VAR"+varId);
    }
    public boolean contains(Integer varId){
    	return myMap.containsKey("VAR"+varId.intValue());
    }
    public void add(String varName){
    	// "VAR12" maps to 12. A name shorter than three characters, or one with a non-numeric
    	// tail, throws. Adding the same name again replaces its entry.
    	Integer ni = new Integer(varName.substring(3));
    	myMap.put(varName,ni);
    }
    public Integer get(String varName){
    	return (Integer) myMap.get(varName);
    }
    public void clear(){
    	myMap.clear();
    }
    public int size(){
    	return myMap.size();
    }
    /**
     * Iterates over the stored names in HashMap order, which is unspecified.
     */
    public Iterator iterator() {
    	return myMap.keySet().iterator();
    }
}
