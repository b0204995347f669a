/*
 * Holds a JVM-wide archive-enabled flag in a public static field, which is false until
 * setArchiveEnabled changes it.
 */
package com.brarotro.scrittura.archiving.remote;

public class ArchiveHelper {

  public static boolean isArchiveEnabled = false;
  
  public static void setArchiveEnabled(boolean isArchiveEnabledInput){
    isArchiveEnabled = isArchiveEnabledInput;
  }
  
  public static boolean isArchiveEnabled(){
    return isArchiveEnabled;
  }
}
