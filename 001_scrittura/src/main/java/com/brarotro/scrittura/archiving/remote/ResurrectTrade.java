/*
 * Command-line tool that asks the archive admin bean to resurrect one workitem and prints the id
 * it was given.
 */
package com.brarotro.scrittura.archiving.remote;

import org.apache.log4j.Category;

/**
 * Brings one trade back from the archive. args[1] is its PIID.
 */
public final class ResurrectTrade extends RemoteTool {
  private final static Category log = Category.getInstance(ResurrectTrade.class);

  public ResurrectTrade(String[] argv) {
    super(argv);
  }

  public static void main(String[] argv) {
    new ResurrectTrade(argv);
  }

  protected void run() {
    try{
      ArchiveAdmin admin = getArchiveAdmin();
      // A missing or non-numeric args[1] throws here and the tool exits with status 1; arguments
      // after args[1] are ignored.
      admin.resurrect(new Integer(args[1]));
      System.out.println("Resurrected:" + args[1]);
    }
    catch(Exception e){
      log.error("Error while retreiving items: "+e.getMessage(), e);
      throw new RuntimeException("Error while retreiving items: "+e.getMessage());}
  }
}
