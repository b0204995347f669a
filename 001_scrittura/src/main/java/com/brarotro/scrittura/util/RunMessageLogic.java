package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.MessageException;
import com.brarotro.scrittura.remote.MessageTicketLocal;
import com.brarotro.tools.io.FileUtil;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.io.File;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * The class tool of the message process: parses the message ticket of the work item into its
 * variable map and runs on it the logic script named by the attribute "logic", a file of the
 * config's logic-folder. A message no message type parses is logged and the item stays in error.
 */
public class RunMessageLogic implements WorkflowClassTool {
	private static Category log = Category.getInstance(RunMessageLogic.class);

	/**
	 * A new tool for each call; it keeps no state.
	 */
	public static RunMessageLogic getInstance() {
		return new RunMessageLogic();
	}

	public Boolean runTool(ActivityItemLocal item, Map extendedAttributes) throws AuditRollbackException {
		WorkitemData data = null;
		try {
			data = item.getWorkitemLocal().getData();
			// Only work items of remote type msgtkt are message tickets. Others return FALSE,
			// which is not an error.
			if (!"msgtkt".equals(data.getRemoteType())) {
				log.warn("Message logic requested for non-ticket: " + data.getRemoteType() + "." + data.getRemoteId());
				return Boolean.FALSE;
			}
			MessageTicketLocal tkt = IpiScritturaFactoryUtil.getFactory().getMessageTicketLocalHome().findByPrimaryKey(data.getRemoteId());
			// The message must be in the ticket's map before the logic script runs on it.
			tkt.parseTagMessageToMap();
			// The attribute names a file within the logic folder. Without a "logic" attribute this
			// fails, is logged below and returns FALSE.
			File logic = new File(ScritturaConfig.getInstance().getLogicPath(), (String) extendedAttributes.get("logic"));
			// The script is decoded with the platform's default charset.
			tkt.runLogic(new String(FileUtil.readFully(logic)));
			return Boolean.TRUE;
		} catch (MessageException e) {
			log.warn("Message ticket " + data.getRemoteId() + " rejected: " + e.getMessage());
		} catch (EJBException e) {
			// Container failures are rethrown as AuditRollbackException. Every other failure is
			// logged and returns FALSE.
			throw new AuditRollbackException(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return Boolean.FALSE;
	}
}
