// Part of the workflow engine stand-in: keeps work items and activity items in WF_WORKITEM and
// WF_ACTIVITYITEM (DataSource "scrittura"), moves items between the activities of ProcessDefinitions, tells
// the auditor and notifiers, and, while running, runs the class tools of items in state "ready", each in
// its own transaction.
package com.brarotro.workflow.engine;

import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.RemoteWorkitemFactory;
import com.brarotro.workflow.remote.WorkflowAuditor;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowNotifier;
import com.brarotro.workflow.remote.WorkflowStore;
import com.brarotro.workflow.remote.WorkitemData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;
import org.apache.openejb.core.security.SecurityServiceImpl;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;

public class WorkflowEngine implements WorkflowStore {
	private static Category log = Category.getInstance(WorkflowEngine.class);
	private static WorkflowEngine engine = new WorkflowEngine();
	private static final String SELECT = "SELECT a.WORKITEMID, a.WFPID, a.ACTIVITYID, a.ARRTRANID, a.STATE,"
		+ " a.ENQUEUETIME, a.PRIORITY, w.REMOTEID, w.REMOTETYPE, w.PRIORITY"
		+ " FROM WF_ACTIVITYITEM a, WF_WORKITEM w WHERE a.WORKITEMID = w.WORKITEMID";

	private ProcessDefinitions defs;
	private WorkflowAuditor auditor;
	private RemoteWorkitemFactory remoteItems;
	private volatile Thread runner;

	public static WorkflowEngine get() {
		return engine;
	}

	/** Reads the process definitions and takes the auditor and remote-workitem factory they name. */
	public synchronized void load() {
		try {
			defs = ProcessDefinitions.read(System.getProperty("scrittura.home", "/opt/scrittura3"));
			auditor = (WorkflowAuditor) instance(defs.auditor);
			remoteItems = (RemoteWorkitemFactory) instance(defs.remoteWorkitemFactory);
		} catch (Exception e) {
			throw new EJBException("Cannot read workflow.xml: " + e, e);
		}
	}

	private synchronized ProcessDefinitions defs() {
		if (defs == null) load();
		return defs;
	}

	private static Object instance(String className) throws Exception {
		return Class.forName(className).getMethod("getInstance").invoke(null);
	}

	public boolean isRunning() {
		return runner != null;
	}

	public synchronized void start() {
		if (runner != null) return;
		// the engine works as the user who started it (Admin -wfenginestart), not as the container's guest
		final Object starter = Starter.copy(SystemInstance.get().getComponent(SecurityService.class).currentState());
		runner = new Thread("WorkflowEngine") {
			public void run() {
				SystemInstance.get().getComponent(SecurityService.class).setState(starter);
				while (runner == this) {
					List ready = findItems(null, null, "ready");
					for (Iterator i = ready.iterator(); i.hasNext() && runner == this;)
						runInTransaction((ActivityItemImpl) i.next());
					if (ready.isEmpty()) try { sleep(1000); } catch (InterruptedException e) { }
				}
			}
		};
		runner.start();
	}

	/** OpenEJB's identity of a user, with a copy of the principals, which the user's logout clears */
	private static class Starter extends SecurityServiceImpl {
		static Object copy(Object identity) {
			return identity == null ? null : new Identity(new Subject(true, ((Identity) identity).getSubject().getPrincipals(),
				new HashSet(), new HashSet()));
		}
	}

	public synchronized void stop() {
		runner = null;
	}

	/** Creates the work item of a record and its first activity item. */
	public int startWorkitem(String remoteType, Integer remoteId, String processId, String activityId)
		throws AuditRollbackException {
		int id;
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(
			"INSERT INTO WF_WORKITEM (REMOTETYPE, REMOTEID, PRIORITY) VALUES (?, ?, 5)",
			Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, remoteType);
			ps.setInt(2, remoteId.intValue());
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			id = rs.getInt(1);
		} catch (Exception e) {
			throw new EJBException(e);
		}
		arrive(processId, activityId, id, "start", 5);
		return id;
	}

	/** Puts the work item into the activity: "ready" for an automatic one, else "ready_manual". */
	private ActivityItemImpl arrive(String processId, String activityId, int workitemId, String transition,
		int priority) throws AuditRollbackException {
		ProcessDefinitions.Activity act = defs().activity(processId, activityId);
		boolean manual = act == null || act.tool.length() == 0;
		ActivityItemData d = new ActivityItemData();
		d.pk = new ActivityItemPK(activityId, workitemId, transition, processId);
		d.workflowProcessId = processId;
		d.activityId = activityId;
		d.workitemId = workitemId;
		d.arrivalTransitionId = transition;
		d.state = manual ? "ready_manual" : "ready";
		d.enqueueTime = new Timestamp(System.currentTimeMillis());
		d.priority = priority;
		update("INSERT INTO WF_ACTIVITYITEM (WORKITEMID, WFPID, ACTIVITYID, ARRTRANID, STATE, ENQUEUETIME, PRIORITY)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {Integer.valueOf(workitemId), processId, activityId,
			transition, d.state, d.enqueueTime, Integer.valueOf(priority)});
		ActivityItemImpl item = getActivityItem(d.pk);
		auditor.stateArrivalNotification(new ItemHandle(new WorkitemImpl(item.workitem)), processId, activityId,
			d.state, transition);
		if (manual && act != null && act.notifier.length() > 0) {
			int count = findItems(activityId, processId, "ready_manual").size();
			if (count >= act.watermark) {
				try {
					((WorkflowNotifier) instance(act.notifier)).notify(processId, activityId, count);
				} catch (Exception e) {
					throw new EJBException(e);
				}
			}
		}
		return item;
	}

	/** Runs the item's class tool in its own transaction; a failure leaves the item in state "error". */
	private void runInTransaction(ActivityItemImpl item) {
		try {
			TransactionManager tm = (TransactionManager) new InitialContext().lookup("javax/transaction/TransactionManager");
			tm.begin();
			try {
				run(item);
				tm.commit();
			} catch (Exception e) {
				log.error("Activity " + item.data.pk + " failed: " + e, e);
				tm.rollback();
				tm.begin();
				changeState(item, "error");
				tm.commit();
			}
		} catch (Exception e) {
			log.error("Cannot run activity " + item.data.pk + ": " + e, e);
		}
	}

	private void run(ActivityItemImpl item) throws Exception {
		ProcessDefinitions.Activity act = defs().activity(item.data.workflowProcessId, item.data.activityId);
		WorkflowClassTool tool = (WorkflowClassTool) instance(act.tool);
		if (!Boolean.TRUE.equals(tool.runTool(item, act.attributes))) {
			changeState(item, "error");
			return;
		}
		changeState(item, "outbound");
		removeActivityItem(item.data.pk);
		if (act.next.length() > 0)
			arrive(item.data.workflowProcessId, act.next, item.data.workitemId, item.data.activityId, item.data.priority);
	}

	/** Tells the auditor (the item still shows its old state), then stores the new state. */
	private void changeState(ActivityItemImpl item, String state) throws AuditRollbackException {
		auditor.stateChangeNotification(new ItemHandle(item), state, item.data.arrivalTransitionId);
		ActivityItemPK pk = item.data.pk;
		update("UPDATE WF_ACTIVITYITEM SET STATE = ? WHERE WORKITEMID = ? AND WFPID = ? AND ACTIVITYID = ? AND ARRTRANID = ?",
			new Object[] {state, Integer.valueOf(pk.workitemId), pk.workflowProcessId, pk.activityId, pk.arrivalTransitionId});
	}

	public List findItems(String activityId, String processId, String state) {
		List args = new ArrayList();
		String sql = SELECT;
		if (activityId != null) { sql += " AND a.ACTIVITYID = ?"; args.add(activityId); }
		if (processId != null) { sql += " AND a.WFPID = ?"; args.add(processId); }
		if (state != null) { sql += " AND a.STATE = ?"; args.add(state); }
		return query(sql + " ORDER BY a.PRIORITY, a.ENQUEUETIME", args.toArray());
	}

	public ActivityItemImpl getActivityItem(ActivityItemPK pk) {
		List l = query(SELECT + " AND a.WORKITEMID = ? AND a.WFPID = ? AND a.ACTIVITYID = ? AND a.ARRTRANID = ?",
			new Object[] {Integer.valueOf(pk.workitemId), pk.workflowProcessId, pk.activityId, pk.arrivalTransitionId});
		return l.isEmpty() ? null : (ActivityItemImpl) l.get(0);
	}

	public ActivityItemImpl createActivityItem(String processId, String activityId, int workitemId,
		String transition, int priority) throws CreateException {
		try {
			return arrive(processId, activityId, workitemId, transition, priority);
		} catch (AuditRollbackException e) {
			throw new CreateException(e.getMessage());
		}
	}

	public void removeActivityItem(ActivityItemPK pk) {
		update("DELETE FROM WF_ACTIVITYITEM WHERE WORKITEMID = ? AND WFPID = ? AND ACTIVITYID = ? AND ARRTRANID = ?",
			new Object[] {Integer.valueOf(pk.workitemId), pk.workflowProcessId, pk.activityId, pk.arrivalTransitionId});
	}

	/** Tells the auditor of a move by hand (blank state, transition "User Manual Move"). */
	public void processManualMove(ActivityItemPK pk) {
		try {
			auditor.stateChangeNotification(new ItemHandle(getActivityItem(pk)), "", "User Manual Move");
		} catch (AuditRollbackException e) {
			throw new EJBException(e);
		}
	}

	Object remoteItem(WorkitemData data) {
		defs();
		return remoteItems.getItem(data.getRemoteId(), data.getRemoteType());
	}

	void attach(int workitemId, Integer remoteId, String remoteType) {
		update("UPDATE WF_WORKITEM SET REMOTEID = ?, REMOTETYPE = ? WHERE WORKITEMID = ?",
			new Object[] {remoteId, remoteType, Integer.valueOf(workitemId)});
	}

	private Connection connection() throws Exception {
		return DBConnectionUtil.getConnection();
	}

	private void update(String sql, Object[] args) {
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	private List query(String sql, Object[] args) {
		List items = new ArrayList();
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ActivityItemData d = new ActivityItemData();
				d.workitemId = rs.getInt(1);
				d.workflowProcessId = rs.getString(2);
				d.activityId = rs.getString(3);
				d.arrivalTransitionId = rs.getString(4);
				d.state = rs.getString(5);
				d.enqueueTime = rs.getTimestamp(6);
				d.priority = rs.getInt(7);
				d.pk = new ActivityItemPK(d.activityId, d.workitemId, d.arrivalTransitionId, d.workflowProcessId);
				Integer remoteId = rs.getObject(8) == null ? null : Integer.valueOf(rs.getInt(8));
				items.add(new ActivityItemImpl(d, new WorkitemData(d.workitemId, remoteId, rs.getString(9), rs.getInt(10)), this));
			}
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return items;
	}
}
