/*
 * Stands in for external data storage as a single shared instance. Queries return made-up values
 * built from the requested names, and updates only log the name/value pairs.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.ExternalDataStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

public class TestExternalData implements ExternalDataStorage {

  private static Category log = Category.getInstance(TestExternalData.class);
  private static TestExternalData _inst = null;

  private TestExternalData() {
  }

  /**
   * The instance is created lazily on the first call. The synchronized method keeps concurrent
   * first calls from creating two instances.
   */
  public synchronized static ExternalDataStorage getInstance() {
    if (_inst == null)
      _inst = new TestExternalData();
    return _inst;
  }

  public HashMap queryForValues(Integer piid, String crid, HashMap piVals, ArrayList exVals) {
    HashMap vals = new HashMap();
    for (Iterator v = exVals.iterator(); v.hasNext(); ) {
        String name = (String)v.next();
    	// "testArray" expands into ten entries, testArray[1] to testArray[10], with the values
    	// testval[1] to testval[10]. Any other name maps to "test-value for: " plus the name.
    	// piid, crid and piVals are ignored.
    	if (name.equals("testArray")){
    	    for (int i = 1; i <= 10; i++) {
    	    	String vname = name+"["+i+"]";
        	    String val = "testval["+i+"]";
                log.warn("Test External Value Retrieve: " + vname + "=" + val);
                vals.put(vname, val);
			}
    	}else{
        	log.warn("Test External Value Retrieve: " + name + "=" + "test-value for: " + name);
	        vals.put(name, "test-value for: " + name);
        }
    }
    return vals;
  }
  /**
   * The overloads that take only an id return null or false without doing anything.
   */
  public java.util.HashMap queryForValues(Integer piid) throws Exception{
    return null;
  }
  public boolean updateValues(Integer piid, java.util.HashMap vars) throws Exception{
    return false;
  }
  public boolean updateValues(Integer piid, String crid, HashMap piVals, HashMap exVals) {
    // Each value is cast to String, so a value of any other type throws ClassCastException.
    // Nothing is stored, and the method returns true once every pair has been logged.
    for (Iterator v = exVals.keySet().iterator(); v.hasNext(); ) {
      String name = (String) v.next();
      String val = (String) exVals.get(name);
      log.warn("Storing External Value: " + name + "=" + val);
    }
    return true;
  }

}
