/*
 * Runs script logic against a copy of a message ticket's variable map, which the script sees as
 * "tags", and writes the map back only after eval returns. EJB failures, thrown directly or named
 * in an exception message, become AuditRollbackException; any other error is logged, and the
 * ticket keeps its old map.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.MessageTicketLocal;
import com.brarotro.workflow.remote.AuditRollbackException;

import ipibsh.Interpreter;
import ipibsh.NameSpace;

import java.util.HashMap;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

public final class MessagesBSHEvaluator {

  protected static Category log = Category.getInstance(MessagesBSHEvaluator.class);

  public void runLogic(MessageTicketLocal tkt, String logic) throws
    AuditRollbackException {
    Interpreter bsh = null;
    try {
      bsh = Interpreter.getInstance();
      NameSpace tns = bsh.getNameSpace();
      HashMap map = new HashMap();
      // Evaluating against a copy keeps a failed script from leaving partial changes on the
      // ticket.
      map.putAll(tkt.getVariableMap());
      tns.setVariable("tags", map);
      bsh.eval(logic, tns);
      tkt.setVariableMap(map);
    }
    catch (EJBException e) {
      throw new AuditRollbackException(e.getMessage());
    }catch (RuntimeException e) {
      log.warn("runtime error in runLogic: "+e.getMessage());
    }
    catch (Exception e) {
      if (e.getMessage().indexOf("EJB Exception") >= 0 ||
          e.getMessage().indexOf("EJBException") >= 0)
        throw new AuditRollbackException("EJB Exception in Messages BSH");
      log.warn("error in runLogic: " + e.getMessage(),e);
    }
    finally {
      // The interpreter is released whether or not eval throws.
      if (bsh != null)
        Interpreter.release(bsh);
    }
  }
}
