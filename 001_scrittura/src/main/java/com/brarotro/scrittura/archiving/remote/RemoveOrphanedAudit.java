/*
 * Command-line tool that reads only the connection string and makes one call asking the archive
 * admin bean to remove orphaned audit data.
 */
package com.brarotro.scrittura.archiving.remote;

import org.apache.log4j.Category;

public final class RemoveOrphanedAudit extends RemoteTool {

    private final static Category log = Category.getInstance(RemoveOrphanedAudit.class);

    public RemoveOrphanedAudit(String[] argv) {
      super(argv);
    }

    public static void main(String[] argv) {
      new RemoveOrphanedAudit(argv);
    }

    protected void run() {
      try{
        ArchiveAdmin admin = getArchiveAdmin();
        admin.removeOrphanedAuditData();
        System.out.println("Removed Orphaned Audit");
      }
      catch(Exception e){
        log.error("Error while retreiving items: "+e.getMessage(), e);
        // Rethrown unchecked, so RemoteTool.process prints it and exits with status 1.
        throw new RuntimeException("Error while retreiving items: "+e.getMessage());}
    }
}
