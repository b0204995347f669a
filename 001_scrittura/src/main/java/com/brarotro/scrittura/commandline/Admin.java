/*
 * Runs one administrative session from the command line against a remote admin bean reached over
 * WebLogic JNDI. The first argument is a connection string of the form userid/password@host:port,
 * parsed into fields. Each later argument is handled in order, and most arguments run one remote
 * command. Each command opens a naming context, creates a fresh bean through its home interface,
 * makes the call and closes the context again. Failures are wrapped in ScritturaAdminException,
 * which stops the run with exit status 1, so arguments after a failing command are never
 * processed.
 */
package com.brarotro.scrittura.commandline;

import com.brarotro.scrittura.scheduler.JobNotFoundException;
import com.brarotro.scrittura.util.EncryptDecrypt;

import java.io.File;
import java.io.FileReader;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import weblogic.common.T3User;

/**
 * All work happens inside the constructor, so creating an instance runs the whole session, and
 * nothing is reusable afterwards.
 */
public final class Admin {

    /**
     * Raw command-line arguments; index 0 is the connection string, or the -encrypt flag, and the
     * rest are commands and their operands.
     */
    private String[] args = null;
    /**
     * userId, password, host and port stay unset until validateConnectionStringFormat parses
     * args[0]; connect depends on them.
     */
    private String userId = null;
    private String password = null;
    private String host = null;
    private int port;
    /**
     * Null means no open connection; connect and disconnect use that null check to avoid opening
     * twice or closing twice.
     */
    private InitialContext initialContext;
    /**
     * Thread count forwarded to migrateTo4, populateFATables and backfillVariables; defaults to 1
     * when -nbThreads is not given.
     */
    private int nbThreads = 1;


    public Admin (String[] args) {

        this.args = args;
        // init must run before process so the context starts out null and connect actually opens a
        // connection.
        init();
        process();
    }

    private void init () {

        initialContext = null;
    }

    private void process () {

        try {

            // Make a syntax check on the connection string

            if (args[0].equalsIgnoreCase("-encrypt") == false) {
                // With -encrypt first there is no connection string, so parsing is skipped; the
                // encrypt branch never connects, and the final disconnect finds a null context and
                // does nothing.
                validateConnectionStringFormat();
            }

            // Iterate through all args and process each one in turn

            for (int iArg = 1; iArg < args.length; iArg++) {

                // Arguments are consumed left to right, so -nbThreads must come before the
                // commands that read it, as in "-nbThreads 4 -migrateTo4".
                if (args[iArg].equalsIgnoreCase("-wfstop")) {
                    wfStop();
                } else if (args[iArg].equalsIgnoreCase("-wfstart")) {
                    wfStart();
                } else if (args[iArg].equalsIgnoreCase("-wfrestart")) {
                    wfRestart();
                } else if (args[iArg].equalsIgnoreCase("-wfenginestop")) {
                    wfEngineStop();
                } else if (args[iArg].equalsIgnoreCase("-wfenginestart")) {
                    wfEngineStart();
                } else if (args[iArg].equalsIgnoreCase("-migrateTo4")) {
                    migrateTo4();
                } else if (args[iArg].equalsIgnoreCase("-checkConfig")) {
                    System.out.println(checkConfig());
                } else if (args[iArg].equalsIgnoreCase("-migrateTo4Indiv")) {
                    if (iArg == args.length - 1) {
                        System.err.println("Missing argument for migrateTo4Indiv");
                        // Calling main with an empty array prints the usage text and exits with
                        // status 1, so processing never continues past a bad argument.
                        main(new String[0]);
                    }
                    int piid = 0;
                    try {
                        // The pre-increment consumes the operand, so the loop's own increment then
                        // moves past it to the next option.
                        piid = (new Integer(args[++iArg])).intValue();
                    } catch (Exception e) {
                        System.err.println("Bad argument for migrateTo4Indiv");
                        main(new String[0]);
                    }
                    migrateTo4Indiv(piid);
                } else if (args[iArg].equalsIgnoreCase("-populateFATables")) {
                    populateFATables();
                } else if (args[iArg-1].equalsIgnoreCase("-encrypt")) {
                    if (iArg == args.length) {
                        System.err.println("Missing argument for encrypt");
                        main(new String[0]);
                    }
                    String unencryptedPassword = args[iArg];
                    System.out.println("Now encrypting: " + unencryptedPassword);
                    System.out.println("Encrypted password: " + EncryptDecrypt.encrypt(unencryptedPassword));
                } else if (args[iArg].equalsIgnoreCase("-backfill")) {
                    if (iArg == args.length - 1) {
                        System.err.println("Missing argument for -backfill");
                        main(new String[0]);
                    }
                    // The operand is the path of a backfill XML file and is consumed just as the
                    // migrateTo4Indiv operand is.
                    backfillVariables(args[++iArg]);
                } else if (args[iArg].regionMatches(true, 0, "-setconfig", 0, 10)) {
                    System.out.println("Calling setConfig");
                    String folder = null;
                    int startIndex = args[iArg].indexOf('=');
                    if (startIndex < 0) {
                        folder = null;
                    }else {
                        folder = args[iArg].substring(startIndex+1);
                    }
                    setConfig(folder);
                } else if (args[iArg].equals("-nbThreads")) {
                    if (iArg == args.length - 1) {
                        System.err.println("Missing argument for nbThreads");
                        main(new String[0]);
                    }
                    try {
                        nbThreads = (new Integer(args[++iArg])).intValue();
                    } catch (Exception e) {
                        System.err.println("Bad argument for nbThreads");
                        main(new String[0]);
                    }
                } else if (args[iArg].startsWith("-launchCronJob")) {
                    String jobName = null;
                    int startIndex = args[iArg].indexOf('=');
                    if (startIndex < 0) {
                        jobName = null;
                    }else {
                        jobName = args[iArg].substring(startIndex+1);
                    }
                    manuallyRunCronJob(jobName);
                } else {
                    System.err.println("Unrecognized option: " + args[iArg]);
                    main(new String[0]);
                }
            }
        } catch (ScritturaAdminException sae) {
            // Any command failure ends the process here, so later arguments are skipped.
            sae.printStackTrace(System.err);
            System.exit(1);
        } finally {
            // Runs on every exit path, so a context left open by a command (manuallyRunCronJob
            // does not close its own) is still closed.
            disconnect();
        }
    }


    /**
    * main class -> Called from command Line
    */
    public static void main(String[] args) {

        // Fewer than two arguments means there is no command to run; main also reaches this branch
        // when process calls it with an empty array to abort.
        if (args.length < 2) {
            System.out.println("Usage: admin <userid>/<password>@host:port [option] command");
            System.out.println();
            System.out.println("Option:   -nbThreads X                    Set the number of threads to use");
            System.out.println("Commands: -wfstop                         Stop message processing");
            System.out.println("          -wfstart                        Start message processing");
            System.out.println("          -wfrestart                      Restart message processing");
            System.out.println("          -wfenginestop                   Stop workflow engine");
            System.out.println("          -wfenginestart                  Start workflow engine");
            System.out.println("          -migrateTo4                     Migrate data to V4 of Quillmark");
            System.out.println("          -migrateTo4Indiv PIID           Migrate individual trade data to V4 of Quillmark");
            System.out.println("          -populateFATables               Populate the FA tables");
            System.out.println("          -backfill XMLFile               Backfill database with new variable values");
            System.out.println("          -setconfig=<remote directory>   Set config");
            System.out.println("          -launchCronJob=<jobName>        Manually starts a cron job");
            System.out.println("          -encrypt password               Outputs encrypted password");
            System.out.println("");
            System.out.println("Copyright (c) 2001-2007 Quillmark, Inc. All Rights Reserved.");
            System.exit(1);
        }

        new Admin(args);
    }

    /**
     * The '/' is the first one in the string, and the ':' is searched only after the '@'. For
     * "u/p@h:7001": slashIndex 1, atIndex 3, colonIndex 5, giving userId "u", password "p", host
     * "h" and port 7001.
     */
    private void validateConnectionStringFormat () throws ScritturaAdminException {

        String connectionString = args[0];

        if (connectionString == null || connectionString.equals("")) {
            throw new ScritturaAdminException("Error: Connection string empty");
        }

        int slashIndex = connectionString.indexOf('/');
        int atIndex = connectionString.indexOf('@');
        int colonIndex = connectionString.indexOf(':', atIndex + 1);

        if (slashIndex < 0) {
            throw new ScritturaAdminException("Error: Invalid <userid>/<password> format");
        }
        if (atIndex < 0) {
            throw new ScritturaAdminException("Error: Invalid connection string format '@' missing");
        }
        if (colonIndex < 0) {
            throw new ScritturaAdminException("Error: Invalid connection string format ':' missing");
        }

        // Parse out the connection values -- we validate the port as an int.

        userId = connectionString.substring(0, slashIndex);
        password = connectionString.substring(slashIndex + 1, atIndex);
        host = connectionString.substring(atIndex + 1, colonIndex);
        try {
            // A non-numeric port such as "h:abc" fails parseInt and becomes the "Invalid port
            // number" error.
            port = Integer.parseInt(connectionString.substring(colonIndex + 1));
        } catch (Exception ex) {
            throw new ScritturaAdminException("Error: Invalid port number");
        }
    }

    /**
     * Idempotent: returns at once if a context is already open, which lets getScritturaAdmin call
     * it again after a command has connected.
     */
    private void connect () throws ScritturaAdminException {

        if (initialContext != null) {
            return;
        }
        try {
            Hashtable environment = new Hashtable();
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
            environment.put(Context.PROVIDER_URL, "T3://" + host + ":" + Integer.toString(port));
            // Credentials travel as a T3User object instead of the usual principal and credentials
            // string pair.
            environment.put(Context.SECURITY_CREDENTIALS, new T3User(userId, password));
            initialContext = new InitialContext(environment);
        } catch (NamingException ne) {
            ne.printStackTrace(System.err);
            throw new ScritturaAdminException("Failed to connect to application server on " + host + ":" + Integer.toString(port));
        }
    }

    private void disconnect () {

        if (initialContext == null) {
            return;
        }
        try {
            initialContext.close();
        } catch (NamingException ne) {
            ne.printStackTrace(System.err);
        }
        // Reset even when close fails, so a later connect builds a fresh context instead of
        // reusing a broken one.
        initialContext = null;
    }

    /**
     * Unlike the other commands, this one returns the server's report. process prints it.
     */
    public String checkConfig() throws ScritturaAdminException {
        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            return scritturaAdmin.checkConfig();
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } finally {
            disconnect();
        }
    }

    /**
     * Each command method follows the same pattern: connect, fetch a new bean, make one remote
     * call, map RemoteException to a network error and EJBException to its message, and disconnect
     * in finally.
     */
    private void wfStop() throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.wfStop();
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void wfStart () throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.wfStart();
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void wfEngineStop() throws ScritturaAdminException {
        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.wfEngineStop();
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void wfEngineStart () throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.wfEngineStart();
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void migrateTo4() throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            // Wall-clock timing around the blocking remote call; for example 5,400,000 ms elapsed
            // prints 1.5 hours.
            long begin = System.currentTimeMillis();
            System.out.println("Migrating data...");
            scritturaAdmin.migrateTo4(nbThreads);
            long end = System.currentTimeMillis();
            System.out.println("Migration done: "+ ((end - begin) / 1000.0 / 60 / 60) + " hours to complete");
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void migrateTo4Indiv(int piid) throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            System.out.println("Migrating individual data: " + piid);
            scritturaAdmin.migrateTo4Indiv(piid);
            System.out.println("Migration individual data done: " + piid);
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    private void populateFATables() throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            System.out.println("Populating FA tables...");
            scritturaAdmin.populateFATables(nbThreads);
            System.out.println("Population done");
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    /**
     * The XML file is parsed inside the try, so a missing or malformed file is also reported
     * through ScritturaAdminException after the connection is already open.
     */
    private void backfillVariables(String xmlFilename) throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            HashMap vars= parseBackfillXML(new File(xmlFilename));
            System.out.println("Backfilling new variable values ...");
            scritturaAdmin.backfillVariables(nbThreads, vars);
            System.out.println("Backfill done");
        }
        catch (ScritturaAdminException sae) {
            // Rethrown unchanged so the parser's own messages are not swallowed by the generic
            // Exception handler below.
            throw sae;
        }
        catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ScritturaAdminException(e.getMessage());
        } finally {
            disconnect();
        }
    }

    /**
     * The <code>manuallyRunCronJob</code> calls the EJB method used to manually start the specified
     * cron job.  If <code>jobName</code> is null or empty, an exception will be thrown.
     * @param jobName The name of the job to run.
     * @throws ScritturaAdminException If there is a problem.
     */
    private void manuallyRunCronJob(String jobName) throws ScritturaAdminException {

        // Rejects both null and empty names before any connection is made.
        if (jobName != null && !"".equals(jobName)) {

            connect(); //Connect to the EJB.

            try {
                ScritturaAdmin admin = getScritturaAdmin();
                System.out.println("Running cron job " + jobName);
                admin.manuallyRunCronJob(jobName);  //Here's where the cron job is actually launched
                System.out.println("Cron job " + jobName + " successfully launched.");
            } catch (JobNotFoundException jnfe) {
                throw new ScritturaAdminException("The job was not found.", jnfe);
            } catch (Exception e) {
                // Also wraps RemoteException and EJBException, so unlike the other commands every
                // failure keeps its original cause attached.
                throw new ScritturaAdminException("An exception occurred", e);
            }

        } else {
            throw new ScritturaAdminException("Job name was not specified");
        }
    }

    /**
     * Builds a two-level map from product attribute to a map of variable name to text, e.g.
     * <backfill><variable product="P" name="v">42</variable></backfill> gives {P={v=42}}. A
     * repeated product and name pair keeps the last value, and a missing attribute yields the DOM
     * empty string.
     */
    private HashMap parseBackfillXML(File xmlFile) throws Exception {
        HashMap map = new HashMap();

        // Store product as key, and a map of variable names to values as value
        FileReader reader=new FileReader(xmlFile);

        // Parse XML message
        DOMParser parser = new DOMParser();
        // Builds the full DOM up front, and the following features turn off validation, external
        // DTD loading and external entity expansion.
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        // set the features of the Xerces parser to be non_validating
        parser.setFeature("http://xml.org/sax/features/validation", false); // Do not validate against a DTD
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.parse(new InputSource(reader));
        Document doc = parser.getDocument();
        if(doc == null){
            throw new ScritturaAdminException("Doc is null! Parsing failed!");
        }
        // Top level node
        Element top = doc.getDocumentElement();
        // The root element must be named exactly "backfill"; any other root is rejected before
        // children are read.
        if (!top.getNodeName().equals("backfill"))   {
            throw new ScritturaAdminException("XML is not backfill");
        }
        NodeList children = top.getChildNodes();
        for (int c = 0; c < children.getLength(); c++) {
            Node node = children.item(c);
            if (node.getNodeName().equals("variable")) {
                Element el=(Element)node;
                String ptype=el.getAttribute("product");
                String vname=el.getAttribute("name");
                String value=getNodeText(el);
                HashMap vmap=(HashMap)map.get(ptype);
                if (null==vmap) {
                    vmap=new HashMap();
                    map.put(ptype, vmap);
                }
                vmap.put(vname, value);
            } else if (!node.getNodeName().equals("#text")){
                throw new ScritturaAdminException("Unexpected node in XML Message: " + node.getNodeName());
            }
        }
        return map;
    }

    /**
     * Returns only the first child's text. For <variable>a<x/>b</variable> it returns "a", and an
     * element with no children, or whose first child is an element, returns "".
     */
    private static String getNodeText(Node node) {
        Node child = node.getFirstChild();
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            String text = node.getNodeValue();
            return text;
        } else {
            if (child == null) {
                return "";
            }
            // If text or CDATA
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = node.getFirstChild().getNodeValue();
                return text;
            } else {
                return "";
            }
        }
    }

    /**
     * Stop and start run on one bean in sequence; if wfStop fails, wfStart is never called and
     * processing stays stopped.
     */
    private void wfRestart () throws ScritturaAdminException {

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.wfStop();
            scritturaAdmin.wfStart();
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    /**
     * Validates the folder name before connecting, so a bare -setconfig fails without any network
     * traffic.
     */
    private void setConfig (String folderName) throws ScritturaAdminException {

        if (folderName == null || folderName.equals("")) {
            throw new ScritturaAdminException("No folderName specified");
        }

        connect();
        try {
            ScritturaAdmin scritturaAdmin = getScritturaAdmin();
            scritturaAdmin.setConfig(folderName);
        } catch (RemoteException re) {
            throw new ScritturaAdminException("A network error occurred: " + re);
        } catch (EJBException se) {
            throw new ScritturaAdminException(se.getMessage());
        } finally {
            disconnect();
        }
    }

    /**
     * Looks up the home under the JNDI name "ejb.ScritturaAdmin", narrows it as RMI-IIOP requires,
     * and creates a new bean, so each command works on its own instance. The connect call here is
     * a no-op when the caller has already connected.
     */
    private ScritturaAdmin getScritturaAdmin() throws ScritturaAdminException {

        ScritturaAdmin returnValue = null;
        connect();
        try {
            ScritturaAdminHome scritturaAdminHome = (ScritturaAdminHome)
                    PortableRemoteObject.narrow(initialContext.lookup("ejb.ScritturaAdmin"),
                    ScritturaAdminHome.class);
            returnValue = scritturaAdminHome.create();
        } catch (NamingException ne) {
            ne.printStackTrace(System.err);
            throw new ScritturaAdminException("Failed to locate admin server");
        } catch (RemoteException re) {
            re.printStackTrace(System.err);
            throw new ScritturaAdminException("A transmission error occured");
        } catch (CreateException ce) {
            ce.printStackTrace(System.err);
            throw new ScritturaAdminException(ce.getMessage());
        }
        return returnValue;
    }
}
