/*
 * Sends mail through a mail session found under "ScritturaMail" in the naming context, as a
 * multipart message with a plain-text body part and one part per EmailAttachment. sendEmail logs
 * and swallows any failure, while sendEmailWithAckNack passes failures to its caller.
 * emailDocument composes the text and gathers the named documents of a product instance's document
 * folder, then always sends through sendEmailWithAckNack. runTool is the workflow entry point and
 * calls emailDocument for the product instance behind a workitem.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.EJBException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * SendEmail. Attempts to abstract away sending emails via SMTP and among the tasks this class can perform are,
 * attach a file or files to the email, set the from address, set the to address.
 */
public final class SendEmail implements WorkflowClassTool {
    private static Category log = Category.getInstance(SendEmail.class);

    /**
     * Returns a new object on each call; the only shared state is the static logger.
     */
    public static SendEmail getInstance() {
        return new SendEmail();
    }

    /**
     * Handles only workitems whose remote type is "prodinst"; any other type logs a warning and
     * returns FALSE without sending.
     */
    public Boolean runTool(ActivityItemLocal item, Map extendedAttributes) throws AuditRollbackException {
        try {
            WorkitemLocal witem = item.getWorkitemLocal();
            WorkitemData data = witem.getData();
            if (!data.getRemoteType().equals("prodinst")) {
                log.warn("SendEmail Requested for non-ProductInstance: " + data.getWorkitemId() + "=" + data.getRemoteType() + "." + data.getRemoteId());
                return Boolean.FALSE;
            }

            ProductInstanceLocal pi = ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(data.getRemoteId());
            // With no attachment and the default-message overload, this sends the "new work"
            // notice, and the null subject becomes an empty one.
            emailDocument(pi, "Confirmation", "recipient@mail.example", false, "http://localhost:7001", "", "noreploy@mailer.example", "", null, null, null);
            return Boolean.TRUE;
        } catch (EJBException e) {
            // An EJBException is turned into an AuditRollbackException; any other failure,
            // including the RuntimeException that emailDocument throws, is logged and ends in
            // FALSE.
            throw new AuditRollbackException("rollback");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return Boolean.FALSE;
    }

    /**
     * Passes an empty reply-to, so no Reply-To header is set.
     */
    public void sendEmail(String from, String to, String cc, String bcc, String subject, String body, Map attachments) {
        sendEmail(from, to, cc, bcc, subject, body, attachments, "");
    }

    /**
     * Any failure is only logged at warn, so callers cannot tell whether the mail was sent.
     */
    public void sendEmail(String from, String to, String cc, String bcc, String subject, String body, Map attachments, String replyTo) {
      InitialContext ic = null;
      try {
        ic = new InitialContext();

        // Obtain the mail session from the naming context
        Session session = (Session) ic.lookup("ScritturaMail");

        // Construct the mail message.
        Message msg = new MimeMessage(session);
        // Only the first address parsed from the sender string is used as From.
        msg.setFrom(InternetAddress.parse(from, false)[0]);
        // Null optional values become empty strings; an empty cc or bcc parses to no addresses, so
        // those headers list no recipients.
        subject = (subject != null) ? subject : "";
        cc = (cc != null) ? cc : "";
        bcc = (bcc != null) ? bcc : "";
        body = (body != null) ? body : "";
        replyTo = (replyTo != null) ? replyTo : "";

        msg.setSubject(subject);
        msg.setSentDate(new java.util.Date());
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
        // Reply-To is set only when a value is given, and here it is parsed in strict mode, unlike
        // the other addresses.
        if (!replyTo.equals("")) {
            msg.setReplyTo(InternetAddress.parse(replyTo));
        }

        // Create a multi-part message for the application data
        Multipart mp = new MimeMultipart();

        // Add the message body
        MimeBodyPart mbp = new MimeBodyPart();
        // The body is always the first part, even when it is empty.
        mbp.setContent(body, "text/plain");
        mp.addBodyPart(mbp);
        // Add the attachments
        if (attachments != null) {
            // Only the map values are used; each part's file name comes from the attachment's
            // name, not from the key.
            Iterator i = attachments.keySet().iterator();
            while (i.hasNext()) {
                mbp = new MimeBodyPart();
                EmailAttachment at = (EmailAttachment) attachments.get(i.next());
                // A null mimeType makes the part report "application/octet-stream" through
                // ByteArrayDataSource.getContentType.
                mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(at.byteArray, at.mimeType)));
                mbp.setFileName(at.name);
                mp.addBodyPart(mbp);
            }
        }
        // Attach the multi-part message to the email
        msg.setContent(mp); // also possible to have the main content in the message
        // Send the email.
        log.info("Sending email.");
        // Builds a string from the attachments map, which calls EmailAttachment.toString on each
        // value, so every byteArray must be non-null.
        log.debug("Sending email {from=" + from + ", to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", subject=" + subject + ", body=" + body + ", attachments=" + attachments + ", reply-to=" + replyTo);
        Transport.send(msg);
      } catch (Exception e) {
        // Errors from lookup, address parsing or sending all end here and are not rethrown.
        log.warn("Could not send email.", e);
      } finally {
        if (ic != null) {
          try {
            // The context is closed whether or not the send worked.
            ic.close();
          } catch (Exception e) {
            // we can safely ignore
          }
        }
      }
    }

  /**
   * Builds the same message as sendEmail, but address, naming and messaging errors reach the
   * caller; only the context close error is ignored.
   */
  public void sendEmailWithAckNack(String from, String to, String cc, String bcc, String subject, String body, Map attachments, String replyTo) throws AddressException, NamingException, MessagingException {
    InitialContext ic = null;
    try {
      ic = new InitialContext();
      // Obtain the mail session from the naming context
      Session session = (Session) ic.lookup("ScritturaMail");

      // Construct the mail message.
      Message msg = new MimeMessage(session);
      msg.setFrom(InternetAddress.parse(from, false)[0]);
      subject = (subject != null) ? subject : "";
      cc = (cc != null) ? cc : "";
      bcc = (bcc != null) ? bcc : "";
      body = (body != null) ? body : "";
      replyTo = (replyTo != null) ? replyTo : "";

      msg.setSubject(subject);
      msg.setSentDate(new java.util.Date());
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
      msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
      msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
      if (!replyTo.equals("")) {
          msg.setReplyTo(InternetAddress.parse(replyTo));
      }

      // Create a multi-part message for the application data
      Multipart mp = new MimeMultipart();

      // Add the message body
      MimeBodyPart mbp = new MimeBodyPart();
      mbp.setContent(body, "text/plain");
      mp.addBodyPart(mbp);
      // Add the attachments
      if (attachments != null) {
          Iterator i = attachments.keySet().iterator();
          while (i.hasNext()) {
              mbp = new MimeBodyPart();
              EmailAttachment at = (EmailAttachment) attachments.get(i.next());
              mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(at.byteArray, at.mimeType)));
              mbp.setFileName(at.name);
              mp.addBodyPart(mbp);
          }
      }
      // Attach the multi-part message to the email
      msg.setContent(mp); // also possible to have the main content in the message
      // Send the email; failures propagate to the caller.
      log.info("Sending email.");
      log.debug("Sending email {from=" + from + ", to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", subject=" + subject + ", body=" + body + ", attachments=" + attachments + ", reply-to=" + replyTo);
      Transport.send(msg);
    } finally {
      if (ic != null) {
        try {
          ic.close();
        } catch (Exception e) {
          // we can safely ignore
        }
      }
    }
  }

  /**
   * Uses the default message text and no reply-to address.
   */
  public void emailDocument(ProductInstanceLocal pi, String resourceName, String emailAddress, boolean attachDocument, String urlServerName, String taskName, String fromAddress, String customerEmailBody, String customerEmailSubj, String customerEmailCC, String bcc) {
      emailDocument(pi, resourceName, emailAddress, attachDocument, urlServerName, taskName, fromAddress, customerEmailBody, customerEmailSubj, customerEmailCC, bcc, true, "");
  }

  /**
   * Same as the full form with an empty reply-to.
   */
  public void emailDocument(ProductInstanceLocal pi, String resourceName, String emailAddress, boolean attachDocument, String urlServerName, String taskName, String fromAddress, String customerEmailBody, String customerEmailSubj, String customerEmailCC, String bcc, boolean useDefaultMessage)  {
      emailDocument(pi, resourceName, emailAddress, attachDocument, urlServerName, taskName, fromAddress, customerEmailBody, customerEmailSubj, customerEmailCC, bcc,  useDefaultMessage, "");
  }

  /**
   * Sends a default or custom message, optionally with comma-separated named documents attached.
   * One missing document cancels the whole email. A failed lookup or send reaches the caller.
   */
  public void emailDocument(ProductInstanceLocal pi, String resourceName, String emailAddress, boolean attachDocument, String urlServerName, String taskName,
        String fromAddress, String customerEmailBody, String customerEmailSubj, String customerEmailCC, String bcc, boolean useDefaultMessage, String replyTo) {
        try {
            // A null taskName throws here and is reported as a RuntimeException; spaces encode as
            // '+', so "My Task" becomes "My+Task" after "q=".
            taskName = URLEncoder.encode(taskName);
            String emailComment = urlServerName + "/scrittura/controller?e=frame&q=" + taskName;
            String emailMessage;
            // When both flags are set, a short notice goes before the custom body; with the
            // default message only, a work notice is built with the common reference id and queue
            // link; otherwise the custom body is sent alone.
            if (attachDocument && useDefaultMessage) {
                emailMessage = new StringBuffer("The attached document has been sent by Scrittura.\n")
                        .append(customerEmailBody).toString();
            } else if (useDefaultMessage) {
                emailMessage = new StringBuffer("You have new work in Scrittura.\n")
                        .append("This message refers to reference: ").append(pi.getCommonRefId()).append(".\n")
                        .append(customerEmailBody).append("\n")
                        .append("Click here:")
                        .append("\n\n").append(emailComment)
                        .append("\n\n").append("to view your queue.").toString();
            } else {
                emailMessage = customerEmailBody;
            }

            // Stays null when nothing is attached, so sendEmailWithAckNack adds only the body
            // part.
            HashMap attachments = null;
            if (attachDocument) {
                // Names are split on commas and trimmed, so "Confirmation, Terms" yields
                // "Confirmation" and "Terms".
                StringTokenizer st = new StringTokenizer(resourceName, ",");
                String srcDocName = "";
                attachments = new HashMap();
                while (st.hasMoreTokens()) {
                    srcDocName = st.nextToken().trim();
                    log.debug("Add Attachment: " + srcDocName);
                    // Searches the product instance's document folder for resources whose first
                    // index matches the name; the first match found is used.
                    Collection docs = DocMgrFactoryInternal.getInstance().getLocalHome().findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(), 2, srcDocName);
                    if (docs.size() == 0) {
                        log.warn("Unable to email document, source not found: " + srcDocName + " for PI: " + pi.getCommonRefId());
                        // Returns normally without sending anything, including documents already
                        // gathered; only the log shows the failure.
                        return;
                    }
                    ResourceLocal doc = (ResourceLocal) docs.iterator().next();
                    // Reads the data of the document's current version.
                    FileData fd = doc.getFileVersion(doc.getCurrentVersion(), false);
                    EmailAttachment at = new EmailAttachment();
                    at.mimeType = fd.getMimeType();
                    // need to append the extension to the file name
                    String extension = fd.getExtension();
                    // Adds a dot when the extension has none, so "pdf" gives "Confirmation.pdf";
                    // an extension with a dot anywhere is kept as is.
                    if (extension.indexOf(".") == -1) {
                        extension = "." + extension;
                    }
                    at.name = srcDocName + extension;
                    at.byteArray = fd.data;
                    // Keyed by file name, so a name listed twice ends up as one attachment.
                    attachments.put(at.name, at);
                }
            }
            sendEmailWithAckNack(fromAddress, emailAddress, customerEmailCC, bcc, customerEmailSubj, emailMessage, attachments, replyTo);
        } catch (EJBException e) {
          // Rethrown unchanged so runTool can map it to a rollback; other errors lose their type
          // and keep only the message.
          throw e;
        } catch (Exception e) {
          log.warn("Could not email document.", e);
          throw new RuntimeException("Could not email document: " + e.getMessage());
        }

    }

    /**
     * Keeps only characters that Character.isDigit accepts, so "(12) 345-67" gives "1234567";
     * empty input gives "" and null input throws.
     */
    public String formatFaxNumber(String faxNo) {
        String formattedFax = "";
        int lenFax = faxNo.length();
        for (int i = 0; i < lenFax; i++) {
            char nextChar = faxNo.charAt(i);
            if (Character.isDigit(nextChar)) {
                formattedFax = formattedFax + nextChar;
            }
        }
        return formattedFax;
    }

    /**
     * In-memory DataSource for attachments; getInputStream makes a new stream on each call, so the
     * content can be read more than once.
     */
    private class ByteArrayDataSource implements DataSource {
        private byte[] data;
        private String type;
        private ByteArrayOutputStream baos;

        /* Create a datasource from an input stream */
        public ByteArrayDataSource(InputStream is, String type) {
            this.type = type;
            try {
                // Copies the stream byte by byte; on an IOException the data stays null, and
                // getInputStream then throws.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                BufferedInputStream isReader = new BufferedInputStream(is);
                BufferedOutputStream osWriter = new BufferedOutputStream(os);
                int ch; // let me know when to stop
                while ((ch = isReader.read()) != -1) {
                    osWriter.write(ch);
                }
                osWriter.flush();
                data = os.toByteArray();
            } catch (IOException ioex) {
            }
        }

        /* Create a datasource from a byte array */
        public ByteArrayDataSource(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        /* Create a datasource from a String */
        public ByteArrayDataSource(String data, String type) {
            this.type = type;
            try {
                // ISO-8859-1 gives one byte per character; characters outside that set cannot be
                // kept as they are.
                this.data = data.getBytes("iso-8859-1");
            } catch (UnsupportedEncodingException uex) {
            }
        }

        /* Report the type of this file */
        public String getContentType() {
            if (type == null)
                return "application/octet-stream";
            else
                return type;
        }

        /* Return a stream over the data */
        public InputStream getInputStream() throws IOException {
            // Data stays null only when a constructor's copy or encoding failed, or when it was
            // given null.
            if (data == null)
                throw new IOException("no data");
            return new ByteArrayInputStream(data);
        }

        public String getName() {
            return "ByteArrayDataSource";
        }

        public OutputStream getOutputStream() throws IOException {
            baos = new ByteArrayOutputStream();
            return baos;
        }
    }

    /**
     * Holds one attachment; SendEmail takes the part's name, MIME type and content from these
     * public fields.
     */
    public static class EmailAttachment {
        public String mimeType;
        public byte[] byteArray;
        public String name;

        public String toString() {
            // Throws if byteArray is null.
            return "mimeType=" + mimeType + ", byteArray(size)=" + byteArray.length + ", name=" + name;
        }
    }
}
