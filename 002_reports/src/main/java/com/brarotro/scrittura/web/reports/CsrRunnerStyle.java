/*
 * Loads the workflow activity items in a given state and flattens each one into three public
 * lists: the product instance's common reference id, a "process.activity" name and the enqueue
 * time. runQuery fetches the items, sorts them with DataSorter, then reads each one. The styled
 * table and chart lenses read the lists directly by index.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.brarotro.workflow.remote.Workitem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class CsrRunnerStyle {
  private ActivityItemHome home;
  public ArrayList crids = new ArrayList();
  public ArrayList activities = new ArrayList();
  public ArrayList arrivals = new ArrayList();

  public CsrRunnerStyle() throws Exception {
    // Resolves the activity item home once per runner; a failure here fails construction.
    home = IpiWorkflowFactoryUtil.getFactory().getActivityItemHome();
  }

  public void runQuery(String state) throws Exception {
    ArrayList col = new ArrayList();
    // Copied into a list so it can be sorted. Repeated calls append to the existing lists rather
    // than replacing them.
    col.addAll(home.findItemsInState(state));
    Collections.sort(col, new DataSorter());

    for (Iterator i = col.iterator(); i.hasNext();) {
      Object obj = i.next();

      try {
        ActivityItem item = (ActivityItem) obj;

        Workitem wi = item.getWorkitem();
        ProductInstanceLocal pi = (ProductInstanceLocal) wi.getRemoteItem();

        crids.add(pi.getCommonRefId());
        // The process id and the activity id are joined with a dot; the chart counts items per
        // resulting string.
        activities.add(item.getWorkflowProcessId() + "." + item.getActivityId());
        arrivals.add(item.getEnqueueTime());
      } catch (Exception ex) {
        // items that cannot be resolved are skipped
      }
    }
  }
}
