/*
 * Builds and sends plain-text emails through a JavaMail session looked up in JNDI, optionally
 * attaching the current version of named documents from a product instance's document folder.
 * runTool is the workflow entry point: it resolves the workitem's product instance and calls
 * emailDocument. The shorter emailDocument overloads fill in defaults and pass everything to the
 * 13-argument version. That version composes the body text, collects attachments into a map keyed
 * by file name, and hands the result to sendEmail. sendEmail assembles a multipart MIME message
 * with the text part first and one part per attachment, each wrapped by ByteArrayDataSource.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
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

public final class Emailer implements WorkflowClassTool {

  /**
   * Shared by all instances; the class has no other fields, so any instance behaves the same as
   * another.
   */
  private static Category log = Category.getInstance(Emailer.class);

  /**
   * Returns a new object on every call; because there is no instance state, a caller may equally
   * reuse one.
   */
  public static Emailer getInstance() {
    return new Emailer();
  }

  /**
   * Sends a confirmation email for the product instance behind the workitem.
   * This method only works if the workitem is related to a productInstance.
   *
   * @return TRUE if the email was sent, FALSE otherwise
   */
  public Boolean runTool(ActivityItemLocal pItemParam, Map extendedAttributes) throws AuditRollbackException {

    try {
      WorkitemLocal witem = pItemParam.getWorkitemLocal();
      WorkitemData data = witem.getData();
      // Only workitems whose remote type is exactly "prodinst" have a product instance id in
      // getRemoteId; any other type is logged and answered with FALSE.
      if (!data.getRemoteType().equals("prodinst")) {
       log.warn("Emailer Requested for non-ProductInstance: "
         +data.getWorkitemId()+"="+data.getRemoteType()+"."+data.getRemoteId());
        return Boolean.FALSE;
      }

      // The remote id is used as the product instance primary key; if no instance has that key,
      // the FinderException is caught below and the result is FALSE.
      ProductInstanceLocal pi = ProdinstFactory
        .getProductInstanceLocalHome()
        .findByPrimaryKey(data.getRemoteId());

      // Calls the 11-argument overload, so useDefaultBody is true and replyTo is empty. Because
      // attachDoc is false, the body becomes the "new work" text, with a link built from the
      // server and an empty queue. The null subject, cc and bcc become empty strings in sendEmail.
      emailDocument(pi, "Confirmation", "recipient@mail.example", false, "http://localhost:7001", "",
                    "noreploy@sender.example", "", null, null, null);
      return Boolean.TRUE;
    }
    catch (EJBException ex) {
      // EJB failures are the only exceptions runTool lets escape, as an AuditRollbackException;
      // the original exception and its message are not carried over.
      throw new AuditRollbackException("rollback");
    }
    catch (Exception ex) {
      // Every other failure, such as a missing product instance or a mail error, is logged and
      // falls through to FALSE.
      log.error(ex.getMessage(), ex);
    }

    return Boolean.FALSE;
  }

  /**
   * Looks up the mail Session under the JNDI name "ScritturaMail" on each call and sends
   * synchronously with Transport.send. Address, naming and transport errors propagate to the
   * caller.
   */
  public void sendEmail(String from, String to, String cc, String bcc, String subj, String body, Map attachments, String replyto)
    throws AddressException, IOException, MessagingException, NamingException {
    InitialContext ic = null;
    try {
      ic = new InitialContext();
      Session session = (Session) ic.lookup("ScritturaMail");
      Message msg = new MimeMessage(session);
      // Only the first address parsed from from becomes the sender.
      msg.setFrom( (InternetAddress.parse(from, false)) [0]);
      // Null optional fields become empty strings, so the parse calls, setSubject, the reply-to
      // check and the debug log all receive non-null text.
      subj = (subj == null) ? "" : subj;
      cc = (cc == null) ? "" : cc;
      bcc = (bcc == null) ? "" : bcc;
      body = (body == null) ? "" : body;
      replyto = (replyto == null) ? "" : replyto;
      msg.setSubject(subj);
      msg.setSentDate(new Date());
      // Recipient lists are parsed non-strictly and may hold several comma-separated addresses,
      // whereas the reply-to below uses the strict one-argument parse.
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
      msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
      msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
      // An empty reply-to leaves the Reply-To header unset.
      if (!replyto.equals(""))
        msg.setReplyTo(InternetAddress.parse(replyto));

      // The text part is added before any attachment, so it is always the first part of the
      // message.
      Multipart mp = new MimeMultipart();
      MimeBodyPart mbp = new MimeBodyPart();
      mbp.setContent(body,
                     "text/plain");

      mp.addBodyPart(mbp);

      if (attachments != null) {

        // Keys are used only for iteration. Each value must be an EmailAttachment, and its own
        // name field becomes the part's file name.
        Iterator i = attachments.keySet().iterator();
        while (i.hasNext()) {
          mbp = new MimeBodyPart();
          EmailAttachment at = (EmailAttachment) attachments.get(i.next());
          mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(at.byteArray, at.mimeType)));
          mbp.setFileName(at.name);
          mp.addBodyPart(mbp);
        }
      }
      msg.setContent(mp);
      
      log.info("Sending email.");
      // At debug level this logs the full body and every attachment's toString.
      log.debug("Sending email {from=" + from + ", to=" + to + ", cc=" +cc + ", bcc=" + bcc + ", subject=" + subj + ", body=" + body + ", attachments=" + attachments + ", reply-to=" + replyto);
      Transport.send(msg);

    } finally {
      // The naming context is closed even when sending fails, and any exception from close is
      // discarded so it cannot replace the original error.
      if (ic != null)
        try {
          ic.close();
        }
        catch (Exception e) {
        }
    }
  }

  public void sendEmail(String from, String to, String cc, String bcc, String subj, String body, Map attachments)
    throws AddressException, IOException, MessagingException, NamingException {
    // Same as the full version, with no reply-to.
    sendEmail(from,to,cc,bcc,subj,body,attachments,"");
  }

  public void emailDocument(
    ProductInstanceLocal pi,
    String title,
    String destEmail,
    boolean attachDoc,
    String server,
    String queue,
    String from,
    String body,
    String subject,
    String cc,
    String bcc)
    throws
    AddressException,
    FinderException,
    IOException,
    NamingException,
    MessagingException,
    ResourceException {
      // Delegates with useDefaultBody true and an empty reply-to.
      emailDocument(pi,title,destEmail,attachDoc,server,queue,from,body,subject,cc,bcc,true,"");
    }

  public void emailDocument(
      ProductInstanceLocal pi,
      String title,
      String destEmail,
      boolean attachDoc,
      String server,
      String queue,
      String from,
      String body,
      String subject,
      String cc,
      String bcc,
      boolean useDefaultBody)
      throws
      AddressException,
      FinderException,
      IOException,
      NamingException,
      MessagingException,
      ResourceException {
        // Delegates with an empty reply-to.
        emailDocument(pi,title,destEmail,attachDoc,server,queue,from,body,subject,cc,bcc,useDefaultBody,"");
      }

  /**
   * Params:
   * <ul>
   * <li>title: The title of the document (or schedule definition)</li>
   * <li>destEmail: The email address to send the document to.</li>
   * <li>attachDoc: true to attach the doc in the email.</li>
   * <li>server: The http://servername.</li>
   * <li>queue: The queue to link to.</li>
   * <li>from: The from address for the email.</li>
   * <li>body: The msgtxt for the email.</li>
   * <li>subject: The subject for the email.</li>
   * <li>cc: The cc for the email.</li>
   * <li>bcc: The bcc for the email.</li>
   * <li>useDefaultBody: true if should add the default url, false to just use body.</li>
   * <li>replyTo: the replyTo field.</li>
   * </ul>
   */
  public void emailDocument(
    ProductInstanceLocal pi,
    String title,
    String destEmail,
    boolean attachDoc,
    String server,
    String queue,
    String from,
    String body,
    String subject,
    String cc,
    String bcc,
    boolean useDefaultBody,
    String replyTo)
    throws
    AddressException,
    FinderException,
    IOException,
    NamingException,
    MessagingException,
    ResourceException {

    queue = URLEncoder.encode(queue);
    String queueUrl = server + "/scrittura/controller?e=frame&q=" + queue;
    String messageTxt = null;
    // There are three cases. With an attachment and the default body, one line is prefixed to
    // body. With the default body and no attachment, body is wrapped with the reference id and the
    // queue link. Otherwise body is sent unchanged. The queue link appears only in the second
    // case.
    if (attachDoc && useDefaultBody) {
      messageTxt = "The attached document has been sent by Scrittura.\n" + body;
    }
    else
    if (useDefaultBody) {
      messageTxt = "You have new work in Scrittura.\n"
        + "This message refers to reference: "+pi.getCommonRefId()+".\n"+
         body +"\n"
        + "Click here:\n\n" + queueUrl + "\n\nto view your queue.";
    }
    else {
      messageTxt = body;
    }
    HashMap attMap = null;
    if (attachDoc) {
      //Name of the DocMgr Document/schedule...
      StringTokenizer st = new StringTokenizer(title,",");
      String docTitle = "";
      attMap = new HashMap();
      while  (st.hasMoreTokens()) {
        docTitle = st.nextToken().trim();
        log.debug("Add Attachment: "+docTitle);

        // Searches the instance's document folder for resources with type code 2 whose index0
        // equals the title; only the first match found is used.
        Collection docs = DocMgrFactoryInternal.getInstance().getLocalHome()
          .findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(), 2, docTitle);
        // If any listed title has no match, the method returns without sending anything, even when
        // earlier titles were found.
        if (docs.size() == 0) {
          log.warn("Unable to email document, source not found: " + docTitle + " for PI: " + pi.getCommonRefId());
          return;
        }
        ResourceLocal doc = (ResourceLocal) docs.iterator().next();

        // Takes the bytes and MIME type of the document's current version.
        FileData fd = doc.getFileVersion(doc.getCurrentVersion(), false);
        EmailAttachment at = new EmailAttachment();
        at.mimeType = fd.getMimeType();
        String extension = fd.getExtension();
        // The extension may arrive with or without its dot; for example, both "pdf" and ".pdf"
        // give Confirm.pdf for title Confirm.
        if (extension.indexOf(".") == -1)
          extension = "." + extension;
        at.name = docTitle + extension;
        at.byteArray = fd.data;
        // The map is keyed by file name, so two titles that produce the same name leave only the
        // later attachment.
        attMap.put(at.name, at);
      }

    }
    // attMap stays null when attachDoc is false, which sendEmail treats as having no attachments.
    sendEmail(from, destEmail, cc, bcc, subject, messageTxt, attMap,replyTo);
  }

  /**
   * Read-only DataSource over an in-memory byte array, used to turn attachment bytes into MIME
   * parts.
   */
  private class ByteArrayDataSource implements DataSource {
    private byte[] data; // data
    private String type; // content-type

    private ByteArrayOutputStream baos;

    /* Create a datasource from a byte array */
    public ByteArrayDataSource(byte[] data, String type) {
      this.data = data;
      this.type = type;
    }

    /* Create a datasource from an input stream */
    public ByteArrayDataSource(InputStream is, String type) throws IOException {
      this.type = type;
      // Copies the stream byte by byte until end of stream; the input stream is left open.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      BufferedInputStream isReader = new BufferedInputStream(is);
      BufferedOutputStream osWriter = new BufferedOutputStream(os);
      int ch;
      while ( (ch = isReader.read()) != -1) {
        osWriter.write(ch);
      }
      osWriter.flush();
      data = os.toByteArray();
    }

    /* Create a datasource from a String */
    public ByteArrayDataSource(String data, String type) throws UnsupportedEncodingException {
      this.type = type;
      // The string is stored as ISO-8859-1 bytes, so characters outside that charset are not kept
      // as they were.
      this.data = data.getBytes("iso-8859-1");
    }

    /* Return an InputStream to the data */
    public InputStream getInputStream() throws IOException {
      // Each call returns a fresh stream that starts at the beginning of the data. A null array,
      // which is possible only through the byte-array constructor, gives an IOException.
      if (data == null)
        throw new IOException("no data");
      return new ByteArrayInputStream(data);
    }

    public String getContentType() {
      // A null type falls back to application/octet-stream.
      if (type == null)
        return "application/octet-stream";
      else
        return type;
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
   * Plain holder for one attachment. name is the file name the recipient sees and is also the key
   * emailDocument uses in its map.
   */
  public static class EmailAttachment {
    public String mimeType;
    public byte[] byteArray;
    public String name;

    public String toString() {
      return "mimeType=" + mimeType + ", byteArray(size)=" + byteArray.length + ", name=" + name;
    }

  }

  /**
   * Removes all non-digit characters from the given fax number.
   *
   * @param faxNo A fax number in any format
   * @return The digits of the fax number
   */
 public String formatFaxNumber(String faxNo)
 {
     // Keeps, in order, only the characters for which Character.isDigit is true; for example, "+1
     // (212) 555-0100" gives "12125550100". A null faxNo fails at length().
     String formattedFax = ""; int lenFax =  faxNo.length();
     for (int i = 0; i < lenFax; i++)
     {
         char nextChar = faxNo.charAt(i);
         if (Character.isDigit(nextChar))
         {
             formattedFax += nextChar;
         }
     }
     return formattedFax;
 }//end formatFaxNumber
}
