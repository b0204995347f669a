/*
 * Local counterpart of MessageTicket that also extends WorkitemRemote. Unlike the remote view, it
 * lets callers replace the message text, and its methods throw no RemoteException.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkitemRemote;

import java.util.HashMap;

import javax.ejb.EJBLocalObject;

public interface MessageTicketLocal extends EJBLocalObject, WorkitemRemote
{
   public Integer getMessageId();
      
   public HashMap getVariableMap();
      
   public void setVariableMap(HashMap variableMap);
      
   public String getMessageTxt();
      
   public void setMessageTxt(String messageTxt);
      
   public void parseTagMessageToMap() throws MessageException;

   public void runLogic(String logic) throws MessageException, AuditRollbackException;
}
