// Part of the workflow engine stand-in: message processing. While running it consumes the JMS queue
// scrittura_tickets on a connection of the server's in-VM broker itself (the resource adapter's factory
// ScritturaQueueFactory keeps the acknowledgements in a transaction it never commits, so its messages came
// back at each restart) and hands each text message to the message process:
// it creates a message ticket from the text (IpiScritturaFactoryUtil.getFactory().getMessageTicketLocalHome()
// .create(text), the project's ticket home) and starts its "msgtkt" work item at the config's
// message-process and message-activity (ScritturaConfig.getInstance().getMessageProcess()/getMessageActivity()).
// The project's classes are reached by name, as the engine is built before them.
package com.brarotro.workflow.engine;

import javax.ejb.EJBLocalObject;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Category;

public class MessageProcessing implements MessageListener {
	private static Category log = Category.getInstance(MessageProcessing.class);
	private static QueueConnection connection;

	public static synchronized boolean isRunning() {
		return connection != null;
	}

	public static synchronized void start() {
		if (connection != null) return;
		try {
			InitialContext ic = new InitialContext();
			QueueConnectionFactory qcf = new ActiveMQConnectionFactory("vm://localhost?create=false");
			Queue queue = (Queue) ic.lookup("scrittura_tickets");
			connection = qcf.createQueueConnection();
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createReceiver(queue).setMessageListener(new MessageProcessing());
			connection.start();
		} catch (Exception e) {
			connection = null;
			throw new RuntimeException("Cannot start message processing: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (connection == null) return;
		try {
			connection.close();
		} catch (Exception e) {
			log.warn("Closing message processing: " + e);
		}
		connection = null;
	}

	public void onMessage(Message msg) {
		try {
			String text = ((TextMessage) msg).getText();
			Object config = call(Class.forName("com.brarotro.scrittura.config.ScritturaConfig"), null, "getInstance");
			Object factory = call(Class.forName("com.brarotro.scrittura.remote.IpiScritturaFactoryUtil"), null, "getFactory");
			Object home = call(factory.getClass(), factory, "getMessageTicketLocalHome");
			EJBLocalObject ticket = (EJBLocalObject) home.getClass().getMethod("create", String.class).invoke(home, text);
			WorkflowEngine.get().startWorkitem("msgtkt", (Integer) ticket.getPrimaryKey(),
				(String) call(config.getClass(), config, "getMessageProcess"),
				(String) call(config.getClass(), config, "getMessageActivity"));
		} catch (Exception e) {
			log.error("Cannot process message: " + e, e);
		}
	}

	private static Object call(Class c, Object target, String method) throws Exception {
		return c.getMethod(method).invoke(target);
	}
}
