/*
 * Sends an HTML email when a workflow queue passes a watermark, telling the recipient how many
 * items wait and linking to that queue's page. notify looks up a mail session through JNDI, picks
 * the recipient and queue name from the activity id, builds a one-part multipart message and sends
 * it. Failures are logged and never thrown back to the workflow caller.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.workflow.remote.WorkflowNotifier;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;

import org.apache.log4j.Category;

public class Notifier implements WorkflowNotifier {
    private static Category log = Category.getInstance(Notifier.class );

    private Notifier() {}

    /**
     * Each call returns a new instance; the class holds no state besides the shared logger.
     */
    public static Notifier getInstance() {return new Notifier();}


    public void notify(String processId, String activityId, int cnt) {
        log.info("Watermark Notification for: "+ processId +"."+ activityId +
            " @ "+ cnt);
        InitialContext ic = null;
        try {
            ic = new InitialContext();
            Session session = (Session)ic.lookup("ScritturaMail");

            Message msg =new MimeMessage(session);
            // With no argument, the sender address comes from the mail session's own properties.
            msg.setFrom();
            msg.setSubject("You have items in the "+ activityId +" Scrittura queue");
            msg.setSentDate(new Date());

            MimeBodyPart mbp = new MimeBodyPart();
            String queue = "http://localhost:"+ 
            	ScritturaConfig.getInstance().getLocalPort() + 
            	"/scrittura/controller?e=queue&q=";
            String to = "";
            // Only Review, Signature_A and Signature_B set a recipient and a queue name; for any
            // other id, to stays empty and the link ends with an empty queue parameter.
            if (activityId.equals("Review")) {
            	to = "reviewer@mail.example";
            	queue += "Initial Review";
            } else if (activityId.equals("Signature_A")) {
            	to = "reviewer@mail.example";
            	queue += "First Signature";
            } else if (activityId.equals("Signature_B")) {
            	to = "reviewer@mail.example";
            	queue += "Second Signature";
            }
            
            msg.setRecipients(Message.RecipientType.TO,
                InternetAddress.parse(to, false));
            
			String messageTxt = "<html>You have " + cnt + " items waiting in the <b>"
					+ activityId + "</b> Scrittura queue."
					+ "<br>Click <a href='" + queue + 
					"'>here</a> to view them."
					+ "</html>";

            mbp.setContent(messageTxt, "text/html");
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp);

            msg.setContent(mp );
            
            log.info("Sending mail from: "+ msg.getFrom()[0]);
            log.info("Sending mail to: "+ msg.getAllRecipients()[0]);

            Transport.send(msg);
        } catch (Exception e) {
            // Every failure ends here, whether in the lookup, the addressing or the sending; the
            // stack trace is logged only at debug level and a one-line warning at warn level.
            log.debug("Exception Sending Email: "+ e.getClass() +": "+
                e.getMessage(), e);
            log.warn("Exception Sending Email: "+ e.getClass() +": "+
                e.getMessage());
        } finally {
            // The JNDI context is closed whether or not sending worked, and a failure while
            // closing is ignored.
            if (ic != null) try {ic.close();} catch (Exception e) {}
        }
    }
}
