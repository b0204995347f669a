/*
 * Serves template requests over sockets, giving each accepted connection its own thread. A request
 * carries a PDF flag, a command, a template and a serialized Hashtable. The template is run
 * against the table by TemplateManager, and the HTML result can be turned into PDF by HtmlToPdf
 * using the command. The reply is the result bytes, preceded by their length. main uses TLS when a
 * keystore system property is set.
 */
package com.brarotro.scrittura.util;

import com.brarotro.logic.adg.ErrorReport;
import com.brarotro.logic.adg.TemplateManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class TemplateManagerSupportServer extends Thread {
  private static Category log = Category.getInstance(TemplateManagerSupportServer.class);
  /**
   * The client socket that this thread serves. run closes it once it is done.
   */
  Socket c;
  private static int port;
  public TemplateManagerSupportServer(Socket s){
    log.debug("Communication started");
    c = s;
  }
  public static void main(String argv[]) {
    if (System.getProperty("logConfig") != null && System.getProperty("logConfig").length() > 0) 
      PropertyConfigurator.configure(System.getProperty("logConfig"));
    if (argv.length != 1) {
      System.err.println("Usage: ImageUtilSupportServer portNumber");
      System.exit(1);
    }
    try {
      port = Integer.parseInt(argv[0]);
    }
    catch (Exception e) {
      System.err.println("Usage: ImageUtilSupportServer portNumber");
      System.err.println("portNumber: a number");
      System.err.println("Uses HTTPS if -Djavax.net.ssl.keyStore=keystore system property is set, else HTTP");
      System.exit(1);
    }
    try{
      ServerSocket s = null;
      // The presence of the keystore property alone chooses TLS. The default SSL factory reads its
      // key material from the javax.net.ssl properties.
      boolean useHTTPS = null != System.getProperty("javax.net.ssl.keyStore");
      if (useHTTPS) {
        SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
        s = (ServerSocket)factory.createServerSocket(port);
      } 
      else {
        s = new ServerSocket(port);
      }
      String protocol = (useHTTPS)? "HTTPS" : "HTTP";

      System.out.println(protocol + " Server started on port: " + port);
      log.info(protocol + " Server started on port: " + port);
      // The accept loop never ends on its own. An exception from accept ends the server, while
      // failures inside a connection stay within its thread.
      while(true){
        Thread t = new TemplateManagerSupportServer(s.accept());
        t.start();
      }
    }
    catch(Exception e){
      e.printStackTrace();
      log.error("Error in Word util server! "+e.getMessage(), e);
    }
  }
  public void run(){
    try{
      DataOutputStream ous = new DataOutputStream(c.getOutputStream());
      DataInputStream ins = new DataInputStream(c.getInputStream());
      try{
        // request: pdf flag, three lengths, then command, template and serialized table
        boolean isPdf = ins.readInt() != 0;
        // The three lengths are 4-byte big-endian ints, all read before any payload. The payloads
        // then follow in the order command, template, table.
        int sizeCmd = ins.readInt();
        int sizeStr = ins.readInt();
        int sizeData = ins.readInt();
        byte[] cmddata = readBytes(ins, sizeCmd);
        byte[] strdata = readBytes(ins, sizeStr);
        byte[] data = readBytes(ins, sizeData);
        Hashtable hash = null;
        try{
          ByteArrayInputStream bos = new ByteArrayInputStream(data);
          // Resolves only those class names that pass isTableClass, and refuses every proxy class.
          // The table can therefore hold only classes from the listed packages and primitive
          // arrays.
          ObjectInputStream out = new ObjectInputStream(bos) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              if (!isTableClass(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "Unsupported class in table");
              }
              return super.resolveClass(desc);
            }
            protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
              throw new InvalidClassException("Proxy", "Unsupported class in table");
            }
          };
          hash = (Hashtable)out.readObject();
          out.close(); 
        }catch (IOException io) {
          // Any IOException here, including a refused class, becomes a RuntimeException. The outer
          // catch logs it, and the client gets no reply before the socket closes.
          log.error("Cannot serialize hashmap!", io);
          throw new RuntimeException("Cannot serialize hashmap!");
        }
        String template = new String(strdata, "UTF-8");
        String cmd = new String(cmddata, "UTF-8");
        String result = new TemplateManager().execute(template, hash, new ErrorReport());
        byte[] ret = result.getBytes("UTF-8");
        if (isPdf){
          // The HTML goes through a temporary file because HtmlToPdf takes a path. The finally
          // block deletes that file even when the conversion throws.
          File temp = File.createTempFile("htmldoc", ".html");
          try{
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(ret);
            fos.close();
            ret = HtmlToPdf.topdf(temp.getAbsolutePath(), cmd);
          }finally{
            temp.delete();
          }
        }
        // The reply is a 4-byte length followed by the bytes. Nothing is written if any earlier
        // step failed.
        ous.writeInt(ret.length);
        ous.write(ret);
      } catch (Exception e) {
        e.printStackTrace();
        System.err.println("Exception in run(): " + e.getMessage());
        log.error("Exception in run(): " + e.getMessage(), e);
      } finally{
        if (ous != null) ous.close();
        if (ins != null) ins.close();
        c.close();  
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Exception in run(): " + e.getMessage());
      log.error("Exception in run(): " + e.getMessage(), e);
    }
    log.debug("Processing done");
  }
  private static byte[] readBytes(DataInputStream ins, int size) throws IOException {
    // A negative length is rejected. readNBytes returns fewer bytes when the stream ends early,
    // and that short read is turned into an EOFException.
    if (size < 0) throw new IOException("Invalid length: " + size);
    byte[] data = ins.readNBytes(size);
    if (data.length < size) throw new EOFException();
    return data;
  }
  private static boolean isTableClass(String name) {
    // Leading '[' characters count the array dimensions. "[[I" has two and leaves "I", a single
    // character meaning a primitive array, which is accepted. "[Ljava.lang.String;" is stripped to
    // "java.lang.String" before the prefix checks.
    int dims = 0;
    while (dims < name.length() && name.charAt(dims) == '[') dims++;
    String element = name.substring(dims);
    if (dims > 0) {
      if (element.length() == 1) return true;
      if (element.startsWith("L") && element.endsWith(";")) element = element.substring(1, element.length() - 1);
    }
    return element.startsWith("java.lang.") || element.startsWith("java.util.")
        || element.startsWith("java.math.") || element.startsWith("java.sql.")
        || element.startsWith("com.brarotro.");
  }
}
