/*
 * Polls one or more drop-box folders every 10 seconds and sends the text of each file ending in
 * the configured extension as a persistent JMS text message to the scrittura_tickets queue, then
 * deletes the file. run reads the space-separated folder list once, stops if any folder is
 * missing, and then loops until interrupted. Each doFiles pass opens JMS objects lazily on its
 * first send and closes them in its finally block, so they live for at most one pass. Files that
 * cannot be deleted are remembered with their modification time and skipped until that time
 * changes.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.tools.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Category;

/**
 * Background thread that monitors the trade drop box folders and sends
 * each file with the monitored extension to the ticket queue.
 */
public final class TradeDropMonitorThread implements Runnable {
	static Category log = Category.getInstance(TradeDropMonitorThread.class);
	static Category performanceLogger = Category.getInstance("ScritturaPerformanceLogger");
	/**
	 * Stamped as folders and files are scanned, so it shows when the monitor last made progress.
	 */
	public static Date lastTime = null;
	private ArrayList folders = new ArrayList();
	/**
	 * Maps a file path to the lastModified value it had when it was sent but could not be deleted;
	 * entries are never removed.
	 */
	private HashMap undeleted = new HashMap();
	
	
	public TradeDropMonitorThread() {}
	
	/**
	 * Start the monitor thread
	 */
	public void run() {
		String fold = ScritturaConfig.getInstance().getMonitorFolder();
		if(fold==null || fold.trim().length()==0) {
			log.warn("No Trade Dropbox Folder Specified, not starting monitor thread.");
			return;
		} else {
			int p = 0;
			while (p >= 0) {
				// Splits on single spaces, e.g. "/drop/a /drop/b" finds the space at 7, adds
				// "/drop/a", and then takes "/drop/b" from 8 to the end. Two spaces in a row add
				// an empty name.
				int nextp = fold.indexOf(' ',p);
				if (nextp >= 0) {
					String index = fold.substring(p,nextp);
					folders.add(index.trim());
					log.debug("Adding dropbox folder: "+ index);
					p = nextp+1;
				} else {
					String index = fold.substring(p);
					folders.add(index.trim());
					log.debug("Adding dropbox folder: "+ index);
					p = -1;
				}
			}
			Iterator i = folders.iterator();
			while (i.hasNext()) {
				fold = (String) i.next();
				File folder = new File(fold);
				// A single missing folder stops the whole monitor, so none of the folders is
				// watched; an empty name from doubled spaces also fails this check.
				if (!folder.exists()) {
					log.warn("Trade Dropbox Folder does not exist ("+fold+"), not starting monitor thread.");
					return;
				}
			}
			log.info("Trade Dropbox Monitor started for: '"+folders.toString()+"'");
			try {
				// sleep for 10 seconds between each trip
				while (true) {
					try {
						doFiles();
					} catch (Exception e) {
						log.warn("Exception caught sending tag messages: "+ e.getMessage());
						e.printStackTrace();
					}
					Thread.sleep(10000);
				}
			} catch(InterruptedException e) {
				log.info("Shutting down trade drop box monitor");
				return;
			}
		} 
	}

	/**
	 * Check the drop box folders for files with the monitored extension.
	 * Each one found is sent to the JMS queue for processing and then deleted.
	 */
	void doFiles() throws Exception {
		// Read again on every pass rather than once at start.
		String ext = ScritturaConfig.getInstance().getMonitorExt();
		byte[] bytes;
		// scan dir
		try {
			Iterator i = folders.iterator();
			while (i.hasNext()) {
				String foldName = (String) i.next();
				File fold = new File(foldName);
				// listFiles returns null if the folder disappears or cannot be read; such a folder
				// is skipped on this pass.
				File[] files = fold.listFiles();
				if (files == null) {
					log.warn("Cannot list Trade Dropbox Folder: " + foldName);
					continue;
				}
				lastTime = new Date();
				for (int f = 0; f < files.length; f++) {
					lastTime = new Date();
					if (files[f].getName().endsWith(ext)) {
						Long modified = new Long(files[f].lastModified());
						// Skips a file only while its path and modification time match a recorded
						// failed delete; once the file changes it is sent again.
						if (modified.equals(undeleted.get(files[f].getPath()))) {
							continue;
						}
						bytes = FileUtil.readFully(files[f].getPath());
						String msgText = new String(bytes);
	
						// send file to queue
						log.info("Sending tag file: " + files[f].getName());
						if (performanceLogger.isInfoEnabled()) {
							performanceLogger.info("Sending tage file:" + files[f].getName());
						}
						// Sending happens before deleting: if the send throws, the file stays, the
						// rest of the pass is abandoned, and the file is retried on the next pass.
						sendMessage(msgText);
	
						// delete file
						if (!files[f].delete()) {
							log.error("Could not delete tag file, not sending again unless modified: " + files[f].getName());
							undeleted.put(files[f].getPath(), modified);
						}
					}
				}
			}
		} finally {
			// Closing on every pass means the next pass reconnects and repeats the JNDI lookups on
			// its first send.
			closeQueues();
		}
	}
	
	/**
	 * The session and connection are closed only when a sender exists; setting queue to null makes
	 * the next sendMessage repeat the lookups.
	 */
	private void closeQueues () {
		if (qsender != null) {
			try { qsender.close(); } catch (JMSException dummy) {log.debug(dummy);}
			try { qsess.close(); } catch (JMSException dummy) {log.debug(dummy);}
			try { qconn.close(); } catch (JMSException dummy) {log.debug(dummy);}
		}
		if (jndiContext != null) {
			try { jndiContext.close();} catch (Exception dummy){}
		}
		qconn = null; qsess = null; qsender = null; queue = null; jndiContext = null;
	}

	/**
	 * Send message to process queue
	 * 
	 * @param text message body
	 */
	void sendMessage(String text) throws Exception {
		TextMessage msg = null;
		
		/* cache this object */
		if (qconnf == null || queue == null) {
			jndiContext = new InitialContext();
			qconnf = (QueueConnectionFactory) jndiContext.lookup("ScritturaQueueFactory");
			queue = (Queue) jndiContext.lookup("scrittura_tickets");
		}
		// Within one pass the connection, session and sender are created once and reused for every
		// file.
		if (qconn == null || qsess == null || qsender == null) {
			qconn = qconnf.createQueueConnection();
			qsess = qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			qsender = qsess.createSender(queue);
		}
		msg = qsess.createTextMessage();

		msg.setText(text);
		// Persistent delivery at priority 5 with time-to-live 0, which under JMS means the message
		// never expires.
		qsender.send(msg,DeliveryMode.PERSISTENT,5,0);
	}
	/**
	 * JMS state shared between sendMessage and closeQueues.
	 */
	QueueConnectionFactory qconnf = null;
	QueueConnection qconn = null;
	QueueSession qsess = null;
	QueueSender qsender = null;
	Queue queue = null;
	Context jndiContext = null;
}
