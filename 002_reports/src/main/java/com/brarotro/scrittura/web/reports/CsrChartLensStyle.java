/*
 * Turns a CsrLensStyle's runner lists into a one-dataset chart of item counts per activity.
 * Activities are counted once in the constructor, with first-seen order kept in acts and counts in
 * actsMap. For example, [A, B, A] gives A=2 and B=1.
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.lens.AbstractChartLens;

import java.util.ArrayList;
import java.util.HashMap;

class CsrChartLensStyle extends AbstractChartLens {
  private CsrRunnerStyle csr;
  private HashMap actsMap = new HashMap();
  private ArrayList acts = new ArrayList();

  public CsrChartLensStyle(CsrLensStyle lens) {
    // Reuses the lens's runner, already filled by the CsrLensStyle constructor.
    csr = lens.csr;

    // The runner fills crids and activities together, so they share indices.
    for (int i = 0; i < csr.crids.size(); i++) {
      String act = (String) csr.activities.get(i);

      if (actsMap.containsKey(act)) {
        Integer cnt = (Integer)actsMap.get(act);
        cnt = new Integer(cnt.intValue() + 1);
        actsMap.put(act, cnt);
      } else {
        actsMap.put(act, new Integer(1));
        acts.add(act);
      }
    }
  }

  public int getDatasetCount() {
    return 1;
  }

  public int getDatasetSize() {
    return acts.size();
  }

  public Number getData(int did, int id) {
    // The dataset index is ignored; id selects an activity in first-seen order.
    return (Integer)actsMap.get(acts.get(id));
  }

  public String getLabel(int did) {
    return (String)acts.get(did);
  }
}
