/*
 * Command-line tool that asks the archive admin bean to delete each id given after the connection
 * string from the live database. It handles one id at a time and reports failures without
 * stopping.
 */
package com.brarotro.scrittura.archiving.remote;

import org.apache.log4j.Category;

public final class RemoveFromLiveDatabase extends RemoteTool {
  private final static Category log = Category.getInstance(RemoveFromLiveDatabase.class);

  public RemoveFromLiveDatabase(String[] argv) {
    super(argv);
  }

  public static void main(String[] argv) {
    // Needs the connection string plus at least one id; with fewer arguments it prints the usage
    // line and exits with status 1 before connecting.
    if (argv.length < 2) {
      System.err.println("Usage: RemoveFromLiveDatabase user/passwd@host:port (piid)+");
      System.exit(1);
    }
    new RemoveFromLiveDatabase(argv);      
  }  

  protected void run() {
    try{
      ArchiveAdmin admin = getArchiveAdmin();
      for  ( int i = 1;  i<args.length; i++) {
        try { 
          // A non-numeric id throws here and, like a failed delete, is reported and skipped, so
          // the remaining ids are still processed.
          admin.deleteFromDatabase(new Integer(args[i]));
        }
        catch(Exception e){
          System.err.println("Error while removing from the DB:   "+ args[i] + ", " + e.getMessage());
          log.error("Error while removing from the DB:    " + args[i]+", "+e.getMessage(), e);
          continue;
        }
        System.out.println("Removed from live database: " + args[i]);
      }
    }
    catch(Exception e){
      log.error("Error while retreiving items: "+e.getMessage(), e);
      throw new RuntimeException("Error while retreiving items: "+e.getMessage());}
  }
}
