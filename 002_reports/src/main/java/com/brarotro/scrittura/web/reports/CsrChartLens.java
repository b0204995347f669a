/*
 * Turns a CsrLens's runner lists into a one-dataset chart of item counts per activity. The
 * constructor counts activities once, keeping first-seen order in acts and the counts in actsMap.
 * For example, activities [A, B, A] give acts [A, B] with A=2 and B=1.
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.lens.AbstractChartLens;

import java.util.ArrayList;
import java.util.HashMap;

class CsrChartLens extends AbstractChartLens {
  private CsrRunner csr;
  private HashMap actsMap = new HashMap();
  private ArrayList acts = new ArrayList();

  public CsrChartLens(CsrLens lens) {
    // Shares the lens's runner, whose query has already run in the CsrLens constructor.
    csr = lens.csr;

    // Runner lists are filled in step, so an index into crids is also valid for activities.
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
    // The dataset index is ignored; id picks an activity in first-seen order.
    return (Integer)actsMap.get(acts.get(id));
  }

  public String getLabel(int did) {
    return (String)acts.get(did);
  }
}
