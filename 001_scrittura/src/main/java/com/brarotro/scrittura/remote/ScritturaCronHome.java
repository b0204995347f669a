package com.brarotro.scrittura.remote;

/**
 * This is the home information for the Scrittura internal job poller.
 *
 */
public interface ScritturaCronHome extends javax.ejb.EJBLocalHome
{
    /**
     * Takes no arguments.
     */
    public ScritturaCron create() 
		throws javax.ejb.CreateException;    
}
