/*
 * JUnit tests that run against a deployed container through IpiScritturaFactoryUtil.
 * testPIDefaults creates a product instance from a value map, reads the values back, and checks
 * that supplied entries are kept. It also checks that unsupplied indexed entries such as Test1[B]
 * come back filled, and that blank inputs come back empty. testSelect only checks that a
 * variable-returning query runs without throwing.
 */
package com.brarotro.scrittura.remote;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class PITests extends TestCase
{
   public PITests(String name)
   {
      super(name);
   }

   public static Test suite()
   {
      return new TestSuite(PITests.class);
   }

   public void testPIDefaults() throws Exception
   {
      try
      {
         // Removes any instance left by an earlier run; a failed lookup is ignored so the first
         // run still passes.
         ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().
            getProductInstanceLocalHome().findByCommonRefId("Test123");
         pi.remove();
      }
      catch(Exception e)
      {
      }

      HashMap map = new HashMap();

      map.put("CommonReferenceID","Test123");
      map.put("ProductDefID","IRS");
      map.put("Party[B]","test-party");
      map.put("TradeDate","1/1/02");
      map.put("Test1[A]","value-a");
      map.put("Test1[C]","value-c");
      map.put("Test2[1]","value-1");
      map.put("Test2[6]","value-6");
      // Same key as before, so the map still holds one Test2[1] entry.
      map.put("Test2[1]","value-1");
      map.put("Test2[3]","");
      // A whitespace-only value is expected to come back as an empty string, as asserted for
      // Test2[4] below.
      map.put("Test2[4]"," ");

      ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().
         getProductInstanceLocalHome().create(map);

      map = (HashMap) pi.getValueStringMap();

      assertEquals("value-a",map.get("Test1[A]"));
      assertEquals("test1",map.get("Test1[B]"));
      assertEquals("value-c",map.get("Test1[C]"));

      assertEquals("value-1",map.get("Test2[1]"));
      assertEquals("test2",map.get("Test2[2]"));
      assertEquals("value-6",map.get("Test2[6]"));
      assertEquals("",map.get("Test2[3]"));
      assertEquals("",map.get("Test2[4]"));

      pi.remove();
   }

   public void testSelect() throws Exception
   {
      ProductInstanceLocalHome home = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
      ArrayList vars = new ArrayList();
      ArrayList order = new ArrayList();

      vars.add("Trader");
      vars.add("Party[B]");
      vars.add("Party[A]");
      vars.add("TradeType");
      vars.add("TradeDate");
      vars.add("Notional");
      vars.add("NotionalAmount");

      order.add("Party[B]");
      order.add("TradeType");
      order.add("TradeDate");

      // Nothing is asserted; the test passes as long as the call does not throw.
      home.runSqlSelectForActivityItemGettingVars("1=1",new HashMap(),"",null,50,0,true,vars,order,
			 null, null);
   }
}
