/*
 * Presents a CsrRunnerStyle's results as a three-column table of reference id, activity and
 * arrival time behind one header row. The runner queries once, in the constructor. When isHtml is
 * set, the id cell links to the audit search page with the id as "i".
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.lens.AbstractTableLens;

class CsrLensStyle extends AbstractTableLens {
  CsrRunnerStyle csr = new CsrRunnerStyle();
  boolean isHtml;

  public CsrLensStyle(String type, boolean isHtml) throws Exception {
    csr.runQuery(type);
    this.isHtml = isHtml;
  }

  public int getRowCount() {
    return csr.crids.size() + 1;
  }

  public int getColCount() {
    return 3;
  }

  public Object getObject(int row, int col) {
    String href;

    // Row 0 is the header; after the decrement, row indexes the runner lists directly.
    if (--row < 0) {
      String[] heads = { "ID", "Activity", "Arrival Time" };
      return heads[col];
    }

    switch (col) {
    case 0:
      if (isHtml) {
        href = "<a href=\"/scrittura/controller?e=auditsearch&i=" + csr.crids.get(row) + "\">" + csr.crids.get(row) + "</a>";
        return href;
      }
      else 
        return csr.crids.get(row);
    case 1:
      return csr.activities.get(row);
    case 2:
      return csr.arrivals.get(row);
    default:
      return null;
    }
  }

  public int getHeaderRowCount() {
    return 1;
  }
}
