/*
 * Bean-managed entity for message tickets, each one row of SCRITTURA_MSGTICKET. ejbCreate draws
 * the id from the "msgtkt" counter and inserts the text with an empty map. ejbLoad reads the row
 * and deserializes the map, and ejbStore writes both back through update(), whose fixed parameter
 * order every statement must follow. parseTagMessageToMap replaces the map with the first
 * configured parser's result. runLogic passes the ticket's local object to a BeanShell evaluator.
 * The finder and ejbRemove reuse the JDBC helpers of ProductInstanceBeanBMPImpl.
 */
package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.MessageException;
import com.brarotro.scrittura.remote.MessageParser;
import com.brarotro.scrittura.remote.MessageTicketLocal;
import com.brarotro.scrittura.util.MessagesBSHEvaluator;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.remote.CounterTool;
import com.brarotro.workflow.remote.AuditRollbackException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

/**
 * A message ticket (BMP entity, key MESSAGEID): the raw text of a message taken from the ticket
 * queue and the variable map parsed from it, one row of SCRITTURA_MSGTICKET. The message process
 * of the workflow routes it as a work item of remote type "msgtkt".
 */
public class MessageTicketBean implements EntityBean {
	private static Category log = Category.getInstance(MessageTicketBean.class);

	private EntityContext ctx;
	private Integer messageId;
	private String messageTxt;
	/**
	 * Starts as an empty map so a fresh instance serializes a map rather than null.
	 */
	private HashMap variableMap = new HashMap();

	public Integer ejbCreate(String messageTxt) throws CreateException {
		try {
			// The id comes from the counter before the insert. If the counter fails, creation
			// stops with CreateException and no row is written.
			messageId = Integer.valueOf(new CounterTool().getNextId("msgtkt"));
		} catch (Exception e) {
			throw new CreateException("Cannot get a message id: " + e.getMessage());
		}
		this.messageTxt = messageTxt;
		// A new ticket always starts with an empty map; parseTagMessageToMap fills it later.
		variableMap = new HashMap();
		// The column order matches what update() binds: text first, then map, then id.
		update("INSERT INTO SCRITTURA_MSGTICKET (MESSAGETXT, VARMAP, MESSAGEID) VALUES (?, ?, ?)");
		log.info("Created message ticket " + messageId);
		return messageId;
	}

	public void ejbPostCreate(String messageTxt) {
	}

	public Integer ejbFindByPrimaryKey(Integer messageId) throws ObjectNotFoundException {
		boolean found;
		try {
			// Only checks that the row exists; its contents are read later in ejbLoad.
			found = !ProductInstanceBeanBMPImpl.query("SELECT MESSAGEID FROM SCRITTURA_MSGTICKET WHERE MESSAGEID = ?", messageId).isEmpty();
		} catch (Exception e) {
			throw new EJBException(e);
		}
		if (!found)
			throw new ObjectNotFoundException("No message ticket " + messageId);
		return messageId;
	}

	public void ejbLoad() {
		messageId = (Integer) ctx.getPrimaryKey();
		try (Connection con = DBConnectionUtil.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT MESSAGETXT, VARMAP FROM SCRITTURA_MSGTICKET WHERE MESSAGEID = ?")) {
			ps.setInt(1, messageId.intValue());
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new EJBException("No message ticket " + messageId);
			messageTxt = rs.getString(1);
			// VARMAP holds a Java-serialized HashMap as update() wrote it. A null column or an
			// object of another class fails here and surfaces as EJBException.
			variableMap = (HashMap) new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2))).readObject();
		} catch (EJBException e) {
			// Rethrown as is, so the missing-row error is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void ejbStore() {
		// Rewrites text and map on every store, whether or not either changed.
		update("UPDATE SCRITTURA_MSGTICKET SET MESSAGETXT = ?, VARMAP = ? WHERE MESSAGEID = ?");
	}

	public void ejbRemove() {
		try {
			ProductInstanceBeanBMPImpl.update("DELETE FROM SCRITTURA_MSGTICKET WHERE MESSAGEID = ?", messageId);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public Integer getMessageId() {
		return messageId;
	}

	public HashMap getVariableMap() {
		// Returns the live map, so changes made through it are saved by the next ejbStore.
		return variableMap;
	}

	public void setVariableMap(HashMap variableMap) {
		this.variableMap = variableMap;
	}

	public String getMessageTxt() {
		return messageTxt;
	}

	public void setMessageTxt(String messageTxt) {
		this.messageTxt = messageTxt;
	}

	/**
	 * The first message type of the configuration whose parser gives a map for the text (a parser
	 * returns null for text that is not its type) makes the variable map.
	 */
	public void parseTagMessageToMap() throws MessageException {
		for (Iterator i = ScritturaConfig.getInstance().getMessageTypes().iterator(); i.hasNext();) {
			Class type = (Class) i.next();
			Map map;
			try {
				// A new parser is built for each type on each call, so each parser class needs a
				// public no-argument constructor. A MessageException from a parser passes through;
				// reflection failures become EJBException.
				map = ((MessageParser) type.getDeclaredConstructor().newInstance()).parseMessage(messageTxt);
			} catch (MessageException e) {
				throw e;
			} catch (Exception e) {
				throw new EJBException(e);
			}
			// For example, with types A, B and C, if A returns null and B returns a map, B's map
			// is copied and C is never tried. If all three return null, MessageException follows.
			if (map != null) {
				variableMap = new HashMap(map);
				return;
			}
		}
		throw new MessageException("No message type parses message ticket " + messageId);
	}

	public void runLogic(String logic) throws MessageException, AuditRollbackException {
		// Needs the entity context, so it works only on an instance the container has associated
		// with a ticket.
		new MessagesBSHEvaluator().runLogic((MessageTicketLocal) ctx.getEJBLocalObject(), logic);
	}

	/** Writes text, map and id, in this order, with the statement given. */
	private void update(String sql) {
		try (Connection con = DBConnectionUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// Serializing inside the try means a failure to serialize also becomes EJBException.
			// The stream is closed before toByteArray so all bytes are flushed.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(variableMap);
			out.close();
			ps.setString(1, messageTxt);
			ps.setBytes(2, bytes.toByteArray());
			ps.setInt(3, messageId.intValue());
			ps.executeUpdate();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void setEntityContext(EntityContext ctx) {
		this.ctx = ctx;
	}

	public void unsetEntityContext() {
		ctx = null;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
