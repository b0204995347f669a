/*
 * Orders ActivityItems by comparing the toString forms of their ActivityItemPK primary keys as
 * strings.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemPK;

import java.util.Comparator;

/**
 * Sorter compares ActivityItems by the string form of their primary keys.
 */
class Sorter implements Comparator {
  public int compare(Object o1, Object o2) {
    try {
      ActivityItem i1 = (ActivityItem) o1;
      ActivityItem i2 = (ActivityItem) o2;
      ActivityItemPK pk1 = (ActivityItemPK) i1.getPrimaryKey();
      ActivityItemPK pk2 = (ActivityItemPK) i2.getPrimaryKey();
      return pk1.toString().compareTo(pk2.toString());

    } catch (Exception e) {
      // Any failure, including a bad cast, becomes an unchecked RuntimeException carrying only the
      // message.
      throw new RuntimeException(e.getMessage());
    }
  }
}
