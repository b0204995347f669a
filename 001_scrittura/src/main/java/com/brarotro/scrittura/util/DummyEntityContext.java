/*
 * Stands in for an EJB container's EntityContext where no container supplies one. It grants a
 * single fixed role, reports a principal named "Dummy", exposes a primary key that callers set
 * through the public pk field, and records rollback requests in a flag. Every other container
 * service throws UnsupportedOperationException, so code given this context may call only those
 * supported methods.
 */
package com.brarotro.scrittura.util;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.transaction.UserTransaction;

public class DummyEntityContext implements EntityContext {
    /**
     * Nothing here assigns pk, so getPrimaryKey returns null until a caller sets it.
     */
    public Object pk;
    /**
     * Starts false; setRollbackOnly sets it and nothing resets it, so it stays true for the life
     * of the instance.
     */
    boolean isRollback = false;

    /**
     * Only an exact, case-sensitive match of this name returns true; a null roleName throws
     * NullPointerException.
     */
    public boolean isCallerInRole(String roleName) {
        if (roleName.equals("wSCTOAPadministr")){
            return true;
        }else{
            return false;
        }
    }

    public boolean isCallerInRole(Identity identity) {
       return false;
    }

    public Identity getCallerIdentity() {
        throw new UnsupportedOperationException("Method getCallerIdentity() not yet implemented.");
    }

	public Principal getCallerPrincipal() {
        // Builds a new principal on each call, always named "Dummy".
        return new DummyPrincipal("Dummy");
    }

    public Object getPrimaryKey() {
        return pk;
    }

    public EJBObject getEJBObject() {
        throw new UnsupportedOperationException("Method getEJBObject() not yet implemented.");
    }

    public javax.ejb.TimerService getTimerService() throws
        java.lang.IllegalStateException {
      throw new UnsupportedOperationException("Method getTimerService() not yet implemented.");
    }

    public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
      throw new UnsupportedOperationException("Method getEJBLocalObject() not yet implemented.");
    }

    public EJBHome getEJBHome() {
        throw new UnsupportedOperationException("Method getEJBHome() not yet implemented.");
    }

    public EJBLocalHome getEJBLocalHome() {
		throw new UnsupportedOperationException("Method getEJBLocalHome() not yet implemented.");
	}

    public Properties getEnvironment() {
        throw new UnsupportedOperationException("Method getEnvironment() not yet implemented.");
    }

    public boolean getRollbackOnly() throws IllegalStateException {
        return isRollback;
    }

    public UserTransaction getUserTransaction() throws IllegalStateException {
        throw new UnsupportedOperationException("Method getUserTransaction() not yet implemented.");
    }

    public void setRollbackOnly() throws IllegalStateException {
        isRollback = true;
    }

    public Object lookup(String name) {
        throw new UnsupportedOperationException("Method lookup() not yet implemented.");
    }

    public java.util.Map getContextData() {
        throw new UnsupportedOperationException("Method getContextData() not yet implemented.");
    }
}
