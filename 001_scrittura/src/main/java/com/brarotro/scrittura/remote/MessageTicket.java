/*
 * Remote EJB view of a stored message. It exposes the message's id and text and a variable map
 * that can be read or replaced. It can also parse the tagged text into that map and run a logic
 * statement against the message.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.workflow.remote.AuditRollbackException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface MessageTicket extends EJBObject
{   
   public Integer getMessageId() throws RemoteException;
   
   public HashMap getVariableMap() throws RemoteException;
   
   public void setVariableMap(HashMap variableMap) throws RemoteException;
   
   public String getMessageTxt() throws RemoteException;
   
   public void parseTagMessageToMap() 
      throws MessageException, RemoteException;
   
   
   /**
    * Runs the given logic statement to process the message.
    *    
    * @param logic the logic statement.
    * 
    */
   public void runLogic(String logic) 
      throws MessageException, RemoteException, AuditRollbackException;
}
