/*
 * Command-line tool that fetches the activity items the finder returns for "Executed", "WordML"
 * and "ready_manual" and asks the archive admin bean to move each one's workitem to the archive,
 * printing each PIID as it goes. The whole job runs inside the constructor through RemoteTool, so
 * args[0] must be the connection string and no further arguments are read.
 */
package com.brarotro.scrittura.archiving.remote;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.IpiWorkflowFactory;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Category;

public final class MoveToArchive extends RemoteTool {
  private final static Category log = Category.getInstance(MoveToArchive.class);
 
  /**
   * Returns only after the job has finished or the JVM has exited.
   */
  public MoveToArchive(String[] argv) {
    super(argv);
  }

  public static void main(String[] argv) {
    new MoveToArchive(argv);
  }

  protected void run() {
    try{
      ArchiveAdmin admin = getArchiveAdmin();
      IpiWorkflowFactory workflowFactory = getWorkflowRemoteFactory();
      ActivityItemHome aiHome = workflowFactory.getActivityItemHome();
      // Process name and state are fixed here
      Collection col = aiHome.findItemsInActivityInState("Executed","WordML","ready_manual");
      Iterator iter = col.iterator();
      while (iter.hasNext()){
        ActivityItem item = (ActivityItem) iter.next();
        WorkitemData wid = item.getWorkitem().getData();
        // The archive call takes the local workitem id, while the printed PIID is the workitem's
        // remote id.
        admin.moveToArchive("WordML","Executed",new Integer(wid.getWorkitemId()));
        System.out.println("Moved to archive: PIID="+wid.getRemoteId());
      }
    }
    catch(Exception e){
      log.error("Error while retreiving items: "+e.getMessage(), e);
      // Rethrown unchecked, so RemoteTool.process prints it and exits with status 1 without
      // processing the remaining items.
      throw new RuntimeException("Error while retreiving items: "+e.getMessage());}
  }
}
