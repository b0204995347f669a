package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.MessageTicketLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowAuditor;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

/**
 * Scrittura implementation of WorkflowAuditor.
 * 
 */
public class ScritturaWorkflowAudit implements WorkflowAuditor {
  private static Category log = Category.getInstance(ScritturaWorkflowAudit.class);
  private static Category performanceLogger = Category.getInstance("ScritturaPerformanceLogger");
  private static ScritturaWorkflowAudit _inst = null;

  static {
    // Built eagerly when the class loads, so getInstance() never returns null and needs no
    // locking.
    _inst = new ScritturaWorkflowAudit();
  }
  
  private ScritturaWorkflowAudit() {
    // Touching the config singleton forces its load before any notification arrives.
    ScritturaConfig.getInstance(); //to initialize
  }

  /**
   * Get the singleton instance of the workflow auditor.
   * 
   * @return the workflow auditor.
   */
  public static ScritturaWorkflowAudit getInstance() {
    return _inst;
  }

  /**
   * Called by the workflow server to inform us that a change of state for an
   * activity item has occured. Returns void since an exception will be
   * thrown if something goes wrong.
   * 
   * @param itemH
   *          An EJB Handle to the activity item.
   * @param newState
   *          The new state of the activity item.
   * @param inboundTransition
   *          String indicating Name of the transition used to get TO this
   *          activity.
   * 
   * @throws AuditRollbackException
   *           Thrown if the workflow engine should rollback its transaction
   *           entirely.
   */
  public void stateChangeNotification(Handle itemH, String newState,
      String inboundTransition) throws AuditRollbackException {
    // A blank state means this is an activity item audit message, not an outgoing move; only a
    // manual move gets handled here. A null newState throws before the try.
    if (newState.trim().length() == 0){
      if (inboundTransition != null && inboundTransition.equals("User Manual Move")) {
        log.debug("Performing manual move of ActivityItem. Now departing PI from queue table");
        // The product instance must leave its queue table before the move is audited, so the queue
        // never keeps an item that has moved on.
        departPIFromQueueTable(itemH);
        try {
          ActivityItem item = (ActivityItem) PortableRemoteObject.narrow(itemH
              .getEJBObject(), ActivityItem.class);
          Workitem wi = item.getWorkitem();

          // The manual move is audited with the fixed state "outbound" and the item's current
          // state as the old state.
          doAudit(wi, "outbound", item.getWorkflowProcessId(), item.getActivityId(),
                  item.getState(), inboundTransition);
        } catch (EJBException e) {
          log.error("EJBException auditing manual move: " + e, e);
          // EJB and rollback failures are rethrown so the workflow engine rolls back; any other
          // failure is only logged and the move goes on.
          throw e;
        } catch (AuditRollbackException e) {
          log.error("AuditRollbackException auditing manual move: " + e, e);
          throw e;
        } catch (RuntimeException e) {
          log.warn("Unexpected RuntimeException in manual move: stateChangeNotification: "
              + e.getMessage(), e);
        } catch (Exception e) {
          log.warn("Unexpected Exception in manual move: stateChangeNotification: "
              + e.getMessage(), e);
        }
      }
      // Blank states end here, whether or not a manual move was handled.
      return; //this is an ActivityItemAudit message
    }
    try {
      ActivityItem item = (ActivityItem) PortableRemoteObject.narrow(itemH
          .getEJBObject(), ActivityItem.class);
      Workitem wi = item.getWorkitem();

      // The item's current state is passed as the old state, which lets the queue update see a
      // departure from "ready_manual".
      doAudit(wi, newState, item.getWorkflowProcessId(), item.getActivityId(),
              item.getState(), inboundTransition);
    } catch (EJBException e) {
      // EJBException and AuditRollbackException must escape so the engine's transaction rolls
      // back; all other exceptions are logged and dropped.
      throw e;
    } catch (AuditRollbackException e) { //throw this un-caught as well
      throw e;
    } catch (RuntimeException e) {
      log.warn("Unexpected RuntimeException in: stateChangeNotification: "
          + e.getMessage(), e);
    } catch (Exception e) {
      log.warn("Unexpected Exception in: stateChangeNotification: "
          + e.getMessage(), e);
    }
  }

  /**
   * Called by the workflow server to inform us that a activity has arrived in a
   * workitem. Returns void since an exception will be thrown if something goes
   * wrong.
   * 
   * @param witemH
   *          An EJB Handle to the workitem.
   * @param workflowProcessId
   *          The workflow of the new activity or null if n/a.
   * @param activityId
   *          The activity of the new activity or null if n/a.
   * @param newState
   *          The new state of the workitem.
   * @param inboundTransition
   *          String indicating Name of the transition used to get TO this
   *          activity.
   * 
   * @throws AuditRollbackException
   *           Thrown if the workflow engine should rollback its transaction
   *           entirely.
   */
  public void stateArrivalNotification(Handle witemH, String workflowProcessId,
      String activityId, String newState, String inboundTransition)
      throws AuditRollbackException {
    try {
      // A blank state means nothing is audited. A null newState throws NullPointerException, which
      // the RuntimeException handler below only logs.
      if (newState.trim().length() == 0) {
        return; //this is not a real "outgoing" message.
      }
      Workitem wi = (Workitem) PortableRemoteObject.narrow(witemH
          .getEJBObject(), Workitem.class);
      // Arrivals carry no old state, so the queue update can only record entry into
      // "ready_manual", never a departure.
      doAudit(wi, newState, workflowProcessId, activityId, null, inboundTransition);

    } catch (AuditRollbackException e) { //throw this un-caught as well
      throw e;
    } catch (EJBException e) {
      throw e; //throw this un-caught
    } catch (RuntimeException e) {
      log.warn("Unexpected RuntimeException in: stateArrivalNotification: "
          + e.getMessage(), e);
    } catch (Exception e) {
      log.warn("Unexpected Exception in: stateArrivalNotification: "
          + e.getMessage(), e);
    }
  }
  
  /**
   * Updates the product instance's current queue when it enters or leaves the
   * "ready_manual" state. Will throw exceptions back out to doAudit()
   */
  private void updatePiQueue(ProductInstanceLocal pi, String newState,
				      String workflowProcessId, String activityId, String oldState,
				      ActivityItemData ai) throws Exception {

    HashMap map = new HashMap();
    // Nulls become "" so the equals checks below cannot throw.
    if (newState == null) newState = "";
    if (oldState == null) oldState = "";
    boolean doSave = false;
    // Entering "ready_manual" adds the product instance to the activity's queue; leaving it
    // removes it. Entry is checked first, so a ready_manual to ready_manual change counts as an
    // entry.
    if (newState.equals("ready_manual"))
      pi.alterCurrentQueue(activityId, workflowProcessId, true, ai);
    else if (oldState.equals("ready_manual"))
      pi.alterCurrentQueue(activityId, workflowProcessId, false, ai);

    // doSave is never set to true, so this block never runs.
    if (doSave) {
      map.put("CommonReferenceID", pi.getCommonRefId());
      map.put("ProductInstanceVersion", Integer.toString(pi.getVersion()));
      pi.setValuesFromStringMap(map, false);
    }
  }

  /**
   * Actually perform the audit.
   */
  private void doAudit(Workitem wi, String newState, String wfpid,
      String actid, String oldState, String inboundTransition)
      throws AuditRollbackException, EJBException, WorkflowException,
      RemoteException, FinderException, CreateException, Exception {

    WorkitemData data = wi.getData();
    ProductInstanceLocal pi = null;
    MessageTicketLocal tkt = null;
    ActivityItemData ai=null;

    // ai is always null here, so a new minimal record is always built for the queue update.
    if (ai == null) { //havent created it yet
    	
      //Make just a basic object to pass to the queue update
      ai = new ActivityItemData();
      ai.activityId = actid;
      ai.workflowProcessId = wfpid;
      ai.workitemId = data.getWorkitemId();
      ai.arrivalTransitionId = inboundTransition;
      ai.enqueueTime = new Date();
      // Priority is fixed at 5, and the enqueue time is the moment of the audit.
      ai.priority = 5;
      // The key order is activity, workitem, transition, process.
      ai.pk = new ActivityItemPK(actid, data.getWorkitemId(), inboundTransition, wfpid);
    }

    // This check comes after data.getWorkitemId() was already called above, so a null data fails
    // there first.
    if (data == null) {
      throw new RuntimeException("data should not be null!");
    }

    
    // A null remote type is stored back as "", so the string compares below are safe.
    if (data.getRemoteType() == null) data.setRemoteType("");
    
    if (data.getRemoteType().equals("prodinst")) {
      try {
        pi = ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(data.getRemoteId());
      } catch (ObjectNotFoundException ex) {
        // If the linked record no longer exists, the workitem's remote link is cleared and no
        // audit is written.
        wi.attachRemoteHandle(null, null);
      }
    }
    else if (data.getRemoteType().equals("msgtkt")){
      try {
        tkt = ProdinstFactory.getMessageTicketLocalHome().findByPrimaryKey(data.getRemoteId());
      } catch (ObjectNotFoundException ex) {
        wi.attachRemoteHandle(null, null);
      }
    }
    
    //only save to DB to see audit if this is either a prodInst or MsgTkt
    if ((pi != null) || (tkt != null)) {
       AuditData adata = new AuditData();
       // Example: state "ready_manual", process "P1", activity "A2" gives "Moved to state
       // ready_manual on P1.A2".
       adata.action = "Moved to state " + newState + " on " + wfpid + "."
				+ actid;
       adata.actionType = "workflow";
       adata.activity = wfpid + "." + actid;
       
       if (pi != null) {
          adata.user = pi.getPrincipal();
          adata.refId = pi.getProdinstId();
          adata.refType = "CRID";

	      // The audit row is written only when auditing is enabled, but the log lines and the
	      // queue update always run.
	      if (AuditTool.isAuditEnabled()) {
	         AuditTool.getHome().insert(adata);
	      }
	
	      log.info("+++++++ AUDIT +++++++ State Change for " + pi.getCommonRefId()
		              + " to "
					     +  newState + " on " + wfpid + "." + actid);
	      if (performanceLogger.isInfoEnabled()) {
			  performanceLogger.info("State Change for " + 
						   pi.getCommonRefId() +
					             " to " +
					             newState + " on " + wfpid + "."
					             + actid);
		}
	      
		    //UPDATE THE USER QUEUE
          updatePiQueue(pi, newState, wfpid, actid, oldState, ai);
       }       
       else { //must be MsgTkt
          // Message tickets have no principal, so the user is left empty.
          adata.user = "";
          adata.refId = tkt.getMessageId();
          adata.refType = "MSGTKT";
          
          if (AuditTool.isAuditEnabled()) {
 	         AuditTool.getHome().insert(adata);
 	      }
 	
 	      log.info("+++++++ AUDIT +++++++ State Change for Ticket " + tkt.getMessageId()
 		              + " to "
 					     +  newState + " on " + wfpid + "." + actid);
 	      if (performanceLogger.isInfoEnabled()) {
 			  performanceLogger.info("State Change for Ticket " + 
 						   tkt.getMessageId() +
 					             " to " +
 					             newState + " on " + wfpid + "."
 					             + actid);
 		  }
       }
    }

  } // end do audit.

  /**
   * When an activity item is moved manually, the product instance behind it
   * departs its current queue.
   */
  private void departPIFromQueueTable(Handle itemH)
      throws AuditRollbackException {
    try {
      ActivityItem aitem = (ActivityItem) PortableRemoteObject.narrow(itemH
          .getEJBObject(), ActivityItem.class);
      Workitem wi = aitem.getWorkitem();
      WorkitemData data = wi.getData();

      // A null remote type throws here. The RuntimeException is only logged, so the manual move
      // still goes ahead.
      if (data.getRemoteType().equals("prodinst")) {
        ProductInstanceLocal pi = ProdinstFactory.getProductInstanceLocalHome()
            .findByPrimaryKey(data.getRemoteId());
        // Takes the activity item's full stored data, not the minimal record that doAudit builds.
        pi.departPIFromQueueTable(aitem.getData());
      }
    } catch (EJBException e) {
      // Only EJBException is rethrown; a missing product instance (a FinderException) is just
      // logged.
      throw e; //throw this un-caught
    } catch (RuntimeException e) {
      log.warn("Unexpected RuntimeException in: departPIFromQueueTable: "
          + e.getMessage(), e);
    } catch (Exception e) {
      log.warn("Unexpected Exception in: departPIFromQueueTable: "
          + e.getMessage(), e);
    }
  }
}
