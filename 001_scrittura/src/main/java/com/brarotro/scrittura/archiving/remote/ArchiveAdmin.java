/*
 * Remote EJB interface of the archive administration bean; each command-line tool in this package
 * obtains it through RemoteTool.getArchiveAdmin and calls one of these operations.
 */
package com.brarotro.scrittura.archiving.remote;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ArchiveAdmin extends EJBObject{

  public void moveToArchive(String processName, String activityId, Integer workitemId) throws RemoteException;
  public void deleteFromDatabase(Integer workitemId) throws RemoteException;
  public void resurrect(Integer workitemId) throws RemoteException;
  public void removeOrphanedAuditData()throws RemoteException;
}
