/*
 * Converts between a comma-separated queue list and a map whose keys and values are both the queue
 * names, so duplicate names collapse into one entry.
 */
package com.brarotro.scrittura.remote;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class ManualQueuesHelper
{
   public static HashMap tokenizeManualQueues(String vals)
   {
      // Empty tokens are skipped, so "a,,b" yields just a and b.
      StringTokenizer tok = new StringTokenizer(vals,",");
      HashMap queues = new HashMap();

      while(tok.hasMoreTokens())
      {
         String queue = tok.nextToken();
         queues.put(queue,queue);
      }

      return queues;
   }

   public static String restringManualQueues(HashMap queues)
   {
      String vals = "";
      // The output order follows the HashMap key iteration, not the original string; "b,a,b" comes
      // back as two names in either order.
      Iterator q = queues.keySet().iterator();

      while(q.hasNext())
      {
         if(vals.length() > 0)
            vals += ","+(String)q.next();
         else
            vals = (String)q.next();
      }

      return vals;
   }
}
