/*
 * Runs work in a new JTA transaction kept apart from any transaction the calling thread already
 * has. startTransaction looks up the TransactionManager and UserTransaction through JNDI, suspends
 * the current transaction and begins a new one. commitTransaction or rollbackTransaction then ends
 * it and, in a finally block, resumes the suspended one. Each instance holds the state for one
 * start followed by one commit or rollback, and every step is timed by a Monitor under "jtaXA".
 */
package com.brarotro.scrittura.util;

import com.brarotro.tools.perf.Monitor;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class ScritturaUserTransaction
{
	private Transaction trans;
	private UserTransaction utx;
	private TransactionManager tman;
	
	public void startTransaction() throws NamingException, SystemException, 
		NotSupportedException 
	{
		InitialContext ic = null;

		Monitor.MonitorStop monitor = Monitor.start( "ScritturaUserTransaction.startTransaction", "jtaXA" );

		try 
		{
			ic = new InitialContext();			
			
			tman = (TransactionManager)(TransactionManager) ic.lookup("javax/transaction/TransactionManager");
			
			// getTransaction returns null when the thread has no transaction, so suspend runs only
			// when there is one.
			trans = tman.getTransaction();

			if (trans != null)
			{
				trans = tman.suspend();
			}

			utx = null;	
			utx = (UserTransaction)(UserTransaction) ic.lookup("javax/transaction/UserTransaction");
			utx.begin();
			
		} 
		finally 
		{
			if (ic != null) {ic.close();}
			monitor.stop();
		}
  	}

	public void commitTransaction() throws SystemException, 
		InvalidTransactionException, HeuristicMixedException,
		HeuristicRollbackException, RollbackException
	{
		Monitor.MonitorStop monitor = Monitor.start( "ScritturaUserTransaction.commitTransaction", "jtaXA" );

		try 
		{		
			// Without a prior startTransaction, utx is null and nothing is committed.
			if (utx != null)
			{
				utx.commit();			
			}
		} 
		finally 
		{
			// Resuming in finally restores the caller's transaction even when commit throws.
			if (trans != null)
			{
				Monitor.MonitorStop monitor2 = Monitor.start( "ScritturaUserTransaction.commitTransaction.resume", "jtaXA" );
				tman.resume(trans);
				monitor2.stop();
			}
			monitor.stop();
		}
	}
	
	public void rollbackTransaction() throws SystemException, InvalidTransactionException
	{
		Monitor.MonitorStop monitor = Monitor.start( "ScritturaUserTransaction.rollbackTransaction", "jtaXA" );

		try 
		{		
			if (utx != null)
			{
				utx.rollback();			
			}
		} 
		finally 
		{
			if (trans != null)
			{
				Monitor.MonitorStop monitor2 = Monitor.start( "ScritturaUserTransaction.rollbackTransaction.resume", "jtaXA" );
				tman.resume(trans);
				monitor2.stop();
			}
			monitor.stop();
		}
	}	
}
