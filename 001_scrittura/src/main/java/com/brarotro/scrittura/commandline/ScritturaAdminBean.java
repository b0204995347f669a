/*
 * Loads configuration files from a local folder into document-manager folders, starts and stops
 * workflow message processing and the workflow engine, runs migration and backfill jobs, triggers
 * scheduler jobs and reports configuration checks. setConfig drives the main path. It finds or
 * creates the "Configuration" and "Product Definitions" folders and stops message processing. It
 * then pushes each system and workflow file through ConfigFileTool and setConfigFile, reloads
 * configuration, pushes the product definitions that the reloaded config lists, reloads again and
 * starts processing. The migration methods share one pattern: record which workflow parts were
 * running, stop both, run the job, then restart only what had been running.
 */
package com.brarotro.scrittura.commandline;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.prodinst.BackfillVariables;
import com.brarotro.scrittura.prodinst.MigrationTo4;
import com.brarotro.scrittura.scheduler.JobNotFoundException;
import com.brarotro.scrittura.scheduler.ScritturaCron;
import com.brarotro.scrittura.util.EncryptDecrypt;
import com.brarotro.tools.io.FileUtil;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.util.CheckConfig;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.brarotro.workflow.remote.WorkflowPackageList;
import com.brarotro.workflow.remote.WorkflowStatus;
import com.brarotro.workflow.startup.WorkflowStartupHome;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static members, so each call works on server-wide state (workflow status, the
 * document manager, configuration singletons) rather than on bean fields.
 */
public class ScritturaAdminBean implements SessionBean {

    // -- Class Constants ------------------------------------------------------

    /** line seperator */
    private static final String LINE_SEP = "\n";

    /** logging category object.*/
    private static final Category log = Category.getInstance(ScritturaAdminBean.class);

    /** Default Constructor. */
    public ScritturaAdminBean() {
        // init has an empty body, so construction sets nothing up.
        init();
    }

    /** Init method, called by constructor. */
    private void init() {
    }

    /**
     * Required Empty method from SessionBean interface
     */
    public void ejbCreate() throws CreateException, RemoteException {
    }

    /**
     * Required Empty method from SessionBean interface
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    /**
     * Required Empty method from SessionBean interface
     */
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    /**
     * Required Empty method from SessionBean interface
     */
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Required Empty method from SessionBean interface
     */
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
    }

    /**
     * setConfig loads configuration files
     * @param String location of local files
     */
    public void setConfig( String folder ) throws EJBException, RemoteException {

        // Reused for each path in the loop below, only to probe file access.
        File file = null;
        ResourceLocal configFolder  = null;

        // The product definition folder receives the product definitions.
        ResourceLocal productDefinitionFolder = null;
        try {
            // Both folders and the ConfigFileTool are obtained before wfStop, so a failure in any
            // of them aborts setConfig with message processing left as it was.
            productDefinitionFolder = getProductDefinitionFolder();
        } catch (Exception e) {
            // Only this fixed message reaches the caller; the cause's details are in the log
            // written by getProductDefinitionFolder.
            throw new EJBException("Failed to get Product Definition Folder");
        }

        try {
            configFolder = getConfigFolder();
        } catch (Exception e) {
            throw new EJBException("Failed to get config folder");
        }

        log.debug("Creating ConfigFileTool object");

        // Create config file tool used for loading local files
        ConfigFileTool configFileTool = null;
        try {
            configFileTool = new ConfigFileTool();
        } catch (Exception e) {
            throw new EJBException("Failed to create Config File Tool. \n\t[" + e.getMessage() + "]");
        }

        log.debug("Stopping workflow");
        // From here on, the only restart is the wfStart call at the end of this method, so an
        // exception thrown from reloadConfig or getProductDefs leaves message processing stopped.
        wfStop();

        // Create map used to determine which files are loaded locally, in this order
        Map configMap = new java.util.LinkedHashMap();

        // system config
        configMap.put("entity-types.xml", "/config/entity-types.xml");
        // Keys are the document names stored in docmgr and values are paths relative to folder;
        // for example, folder "/opt/app" gives "/opt/app/config/log.cfg".
        configMap.put("log.cfg", "/config/log.cfg");
        configMap.put("mime.types", "/config/mime.types");
        configMap.put("matching.dict", "/config/matching.dict");
        configMap.put("workflow.xml", "/config/workflow.xml");
        configMap.put("inbound-config.xml", "/config/inbound-config.xml");
        configMap.put("scrittura3-config.xml", "/config/scrittura3-config.xml");
        configMap.put("signatures.xml", "/config/signatures.xml");
        configMap.put("signature-config.xml", "/config/signature-config.xml");
        configMap.put("scheduler.xml", "/config/scheduler.xml");
        configMap.put("adg.conf", "/config/adg.conf");
        configMap.put("mvc-extend.cfg", "/config/mvc-extend.cfg");

        // workflow definitions
        String workflow = null, workflowFile = null;
        // Workflow names become keys in the same map as the system files, so a name equal to an
        // earlier key replaces that entry.
        List workflowList = com.brarotro.workflow.remote.WorkflowPackageList.packages;
        // Each workflow package name maps to folder + "/workflow/" + name, e.g. "approval.xml"
        // becomes "/opt/app/workflow/approval.xml" for folder "/opt/app".
        Iterator workflowIterator = workflowList.iterator();
        while (workflowIterator.hasNext()) {
            workflow = (String)workflowIterator.next();
            workflowFile = "/workflow/" + workflow;
            log.debug("Adding workflow configuration [" + workflow + "] for loading");
            configMap.put(workflow, workflowFile);
        }

        // special flag to initiate a reload of config
        configMap.put("PRE_PRODUCT_DEFINITION_SCRITTURA_RELOAD_CONFIG","SCRITTURA_RELOAD_CONFIG");

        // Iterate over the files to load and set to docmgr then reload configs
        String configName = null, configFileName = null;
        // LinkedHashMap yields insertion order: the twelve system files, then the workflow files,
        // then the reload marker. A workflow name that replaces an earlier key keeps that key's
        // original position.
        Iterator configIterator = configMap.keySet().iterator();
        while(configIterator.hasNext()) {
            configName = (String)configIterator.next();
            // For the marker entry this builds an unused path; the marker branch below checks the
            // raw map value instead.
            configFileName = folder + (String)configMap.get(configName);

            // The reload comes after the system and workflow files; the products follow it.
            if (((String)configMap.get(configName)).equals("SCRITTURA_RELOAD_CONFIG")) {
                // Reloading here, after the system and workflow files are stored, means the
                // product list read after this loop comes from the reloaded configuration.
                com.brarotro.scrittura.config.ScritturaConfig.reloadConfig();
                // Skips the access probe and both load steps, which apply only to real files.
                continue;
            }

            // The results of exists and canRead are not checked; only an exception thrown by the
            // probe is logged, and loading continues either way.
            log.debug("Testing file access to [" + configFileName + "]");
            // temp check if file exists to check for file access exception
            try {
                file = new File(configFileName);
                file.exists();
                file.canRead();
            } catch (Exception fe) {
                log.error("Set config can not read file [" + configFileName + "]");
            }

            try {
                // A failure here is logged and swallowed, including Errors, since Throwable is
                // caught; the docmgr upload below still runs for the same file.
                configFileTool.setConfigFileFromDiskFile(configName, configFileName);
                log.info("Loaded configuration file [" + configFileName + "]");
            } catch (Throwable t) {
                log.error("Failed to load configuration file [" + configFileName + "]");
            }

            //Load to DocMgr
            try {
                if(configFileName.length()>0) {
                    // encrypt passwords and save in scheduler xml file before
                    // sending file to docmgr
                    if (configName.equals("scheduler.xml")) {
                        // scheduler.xml is rewritten on disk with encrypted passwords before
                        // upload. If that returns false, the file is not uploaded to docmgr, while
                        // the ConfigFileTool load earlier in this iteration has already happened.
                        if (this.encryptSchedulerPasswords(configFileName)) {
                            setConfigFile(configFolder, configName, configFileName);
                        }
                    } else {
                        setConfigFile(configFolder, configName, configFileName);
                    }
                }
            } catch (Exception de) {
                // Per-file failures are logged and the loop moves on to the next entry.
                log.error("Failed to set config file for " + configName);
            }
        }

        // product definitions, as the reloaded config lists them, go to the folder ProductFactory reads
        String product = null, productFile = null;
        // Product names come from the configuration reloaded by the marker step, not from the map
        // above.
        List productList = com.brarotro.scrittura.config.ScritturaConfig.getInstance().getProductDefs();
        Iterator productIterator = productList.iterator();
        while (productIterator.hasNext()) {
            product = (String)productIterator.next();
            // For example, product "swap.xml" with folder "/opt/app" reads
            // "/opt/app/products/swap.xml".
            productFile = folder + "/products/" + product;
            log.debug("Adding product configuration [" + product + "] for loading");
            try {
                setConfigFile(productDefinitionFolder, product, productFile);
            } catch (Exception de) {
                // A failed product is logged and skipped; the remaining products are still loaded.
                log.error("Failed to set product definition " + product);
            }
        }
        // Second reload so the configuration sees the product definitions just stored.
        com.brarotro.scrittura.config.ScritturaConfig.reloadConfig();

        // Starts message processing even if it was not running before setConfig was called.
        wfStart();
    }

    /**
     * Only logs the call; fileContents is not read.
     */
    public void setConfigFromLocalFile( byte [] fileContents ) throws EJBException, RemoteException {
        log.debug("Called");
        // TODO: implement call to hotdeploy from local server config
    }

    /** Restart workflow system */
    public void wfRestart() throws EJBException, RemoteException {
        // Both calls check the running state first, so restarting a stopped system simply starts
        // it.
        log.debug("Restarting Workflow");
        wfStop();
        wfStart();
    }

    /** Start workflow system */
    public void wfStart() throws EJBException, RemoteException {
        // Does nothing beyond logging when message processing is already running, so repeated
        // calls are harmless.
        if (WorkflowStatus.isMessageProcessingRunning()) {
            log.debug(this.getClass().getName() + ".wfStart: Workflow System is up");

        } else {
            log.debug(this.getClass().getName() + ".wfStart: Workflow System is being started");
            WorkflowStatus.start();
        }
    }

    /** Stop workflow system */
    public void wfStop() throws EJBException, RemoteException {
        // Stopping when message processing is already down only logs.
        if (WorkflowStatus.isMessageProcessingRunning()) {
            log.debug(this.getClass().getName() + ".wfStart: Workflow System is being stopped");
            WorkflowStatus.stop();
        } else {
            log.debug(this.getClass().getName() + ".wfStart: Workflow System is down");
        }
    }

    /** Start workflow engine */
    public void wfEngineStart() throws EJBException, RemoteException {
        // Checks the engine flag (isWorkflowRunning), which is separate from the
        // message-processing flag that wfStart and wfStop use.
        if (WorkflowStatus.isWorkflowRunning()) {
            log.debug(this.getClass().getName() + ".wfEngineStart: Workflow System is up");

        } else {
            log.debug(this.getClass().getName() + ".wfEngineStart: Workflow System is being started");

            try {
                // The engine is started through a WorkflowStartup bean created from the home that
                // the workflow factory supplies.
                com.brarotro.workflow.startup.WorkflowStartupHome wfShome
                    = com.brarotro.workflow.remote.IpiWorkflowFactoryUtil.getFactory().getWorkflowStartupHome();
                com.brarotro.workflow.startup.WorkflowStartup wfs = wfShome.create();
                wfs.startup(true);
            } catch (CreateException ce) {
                // Only the CreateException's message is carried into the EJBException.
                throw new EJBException(ce.getMessage());
            }
        }
    }

    /** Stop workflow engine */
    public void wfEngineStop() throws EJBException, RemoteException {
        // Mirrors wfEngineStart: shuts down through a freshly created WorkflowStartup bean only
        // when the engine reports running.
        if (WorkflowStatus.isWorkflowRunning()) {
            log.debug(this.getClass().getName() + ".wfEngineStop: Workflow System is being stopped");

            try {
                com.brarotro.workflow.startup.WorkflowStartupHome wfShome
                    = com.brarotro.workflow.remote.IpiWorkflowFactoryUtil.getFactory().getWorkflowStartupHome();
                com.brarotro.workflow.startup.WorkflowStartup wfs = wfShome.create();
                wfs.shutdown();
            } catch (CreateException ce) {
                throw new EJBException(ce.getMessage());
            }
        } else {
            log.debug(this.getClass().getName() + ".wfEngineStop: Workflow System is down");
        }
    }

    /**
     * Both flags are read before anything is stopped, so the restart below restores exactly the
     * prior state; for example, engine up and processing down gives an engine restart only.
     */
    public void migrateTo4( int nbThreads ) throws EJBException, RemoteException {
        //Determine if WF Engine is running
        boolean isWFEngineRunning = WorkflowStatus.isWorkflowRunning();
        //Determine if Message Processing is running
        boolean isWFRunning = WorkflowStatus.isMessageProcessingRunning();

        //Stop Message Processing
        wfStop();
        //Stop WF Engine
        wfEngineStop();

        // execute migration
        com.brarotro.scrittura.prodinst.MigrationTo4.migrate( nbThreads );

        // restart if previously running
        if (isWFRunning) {
            // Restart order is message processing first, then the engine, the reverse of the stop
            // order.
            wfStart();
        }

        if (isWFEngineRunning) {
            wfEngineStart();
        }
    }

    /**
     * Same stop, run, restore pattern as migrateTo4, applied to the single item identified by
     * piid.
     */
    public void migrateTo4Indiv( int piid ) throws EJBException, RemoteException {
        //Determine if WF Engine is running
        boolean isWFEngineRunning = WorkflowStatus.isWorkflowRunning();
        //Determine if Message Processing is running
        boolean isWFRunning = WorkflowStatus.isMessageProcessingRunning();

        //Stop Message Processing
        wfStop();
        //Stop WF Engine
        wfEngineStop();

        // call migrateIndiv
	    com.brarotro.scrittura.prodinst.MigrationTo4.migrateIndiv( piid );

        // restart if previously running
        if (isWFRunning) {
            wfStart();
        }

        if (isWFEngineRunning) {
            wfEngineStart();
        }
    }

    /**
     * Same stop, run, restore pattern as migrateTo4, around MigrationTo4.populate.
     */
    public void populateFATables( int nbThreads ) throws EJBException, RemoteException {
        //Determine if WF Engine is running
        boolean isWFEngineRunning = WorkflowStatus.isWorkflowRunning();
        //Determine if Message Processing is running
        boolean isWFRunning = WorkflowStatus.isMessageProcessingRunning();

        //Stop Message Processing
        wfStop();
        //Stop WF Engine
        wfEngineStop();

        // execute migration
        com.brarotro.scrittura.prodinst.MigrationTo4.populate( nbThreads );

        // restart if previously running
        if (isWFRunning) {
            wfStart();
        }

        if (isWFEngineRunning) {
            wfEngineStart();
        }
    }

    /**
     * Same stop, run, restore pattern, passing vars unchanged to BackfillVariables.
     */
    public void backfillVariables( int nbThreads, HashMap vars ) throws EJBException, RemoteException {
        //Determine if WF Engine is running
        boolean isWFEngineRunning = WorkflowStatus.isWorkflowRunning();
        //Determine if Message Processing is running
        boolean isWFRunning = WorkflowStatus.isMessageProcessingRunning();

        //Stop Message Processing
        wfStop();
        //Stop WF Engine
        wfEngineStop();

        // execute migration
        com.brarotro.scrittura.prodinst.BackfillVariables.backfillVariables(nbThreads, vars);

        // restart if previously running
        if (isWFRunning) {
            wfStart();
        }

        if (isWFEngineRunning) {
            wfEngineStart();
        }
    }

    public void manuallyRunCronJob( String jobName ) throws EJBException, RemoteException, com.brarotro.scrittura.scheduler.JobNotFoundException {
        // A JobNotFoundException from the scheduler propagates directly to the caller.
        ScritturaCron.getInstance().manuallyRunJob( jobName );
    }

    // -- Private Methods ------------------------------------------------------

    /**
     * getConfigFolder gets/creates Configuration folder
     * @return ResourceLocal folder
     * @throws Exception
     */
    private ResourceLocal getConfigFolder() throws Exception {

        ResourceLocal configFolder  = null;

        // A folder matches only when both its title and its entity type are "Configuration"; if
        // several match, the first one the iterator returns is used.
        try {
            // look for Configuration folder
            Collection folders = DocMgrFactoryInternal.getInstance().getLocalHome().findFolderByTitleAndEntityType(
                    "Configuration",
                    "Configuration");

            // check if Configuration folder was found
            if (folders.size() != 0 ) {
                // get folder
                configFolder = (ResourceLocal) folders.iterator().next();
                folders = null;
                return configFolder;

            } else {
                // create Configuration folder
                DocMgrFactoryInternal.getInstance().getLocalHome().findByPrimaryKey(new Integer("0"));
                // When none exists, a root folder is created, its index[1] is set to the title, it
                // is marked visible, and the changed data is written back with setData.
                configFolder = DocMgrFactoryInternal.getInstance().getLocalHome().createRootFolder("Configuration", "Configuration");
                ResourceData data = configFolder.getData();
                data.index[1]  = "Configuration";
                data.visible = true;
                configFolder.setData(data);

                log.debug("Created folder: " + configFolder.getId());

                // get folder
                return configFolder;

            }
        } catch (Exception ie) {
            // Logs the stack trace at debug and the message at error, then rethrows the same
            // exception; setConfig turns it into an EJBException.
            log.debug("Unable to get/create configuration folder: " + ie.getMessage(), ie);
            log.error("Unable to get/create configuration folder: " + ie.getMessage());
            throw ie;
        }
    }

    /**
     * setConfigFile - Loads local file content into docmgr
     * @param ResourceLocal configuration folder
     * @param String name, name of config file
     * @param String path, path to local file
     * @throws Exception
     */
    private void setConfigFile(ResourceLocal configFolder, String name, String path) throws Exception {
        ResourceLocal doc = null;

        try {
            // A null folder is logged and the method returns without throwing, so the caller
            // treats the file as handled.
            if(configFolder == null) {
                log.error("Unable to get configuration folder! Unable to get file " + name);
                return;
            }
            List docs = null;
            // will want to get document by SearchValue
            // or simply create it if it doesn't exist
            docs = configFolder.getChildrenLocal();
            // Linear scan over the folder's children, matching index 0 against the name. A match
            // has its current version locked and a new version added, so the upload below lands in
            // a fresh version.
            for(int d=0;d<docs.size();d++) {
                doc = (ResourceLocal) docs.get(d);
                if(((String)doc.getIndex(0)).equals(name)) {
                    // write file
                    doc.lockCurrentVersion();    // Lock current version
                    doc.addNewVersion();   // Creates new version
                    break;
                }
                // Reset for each non-matching child, so doc is null after the loop exactly when no
                // child matched.
                doc = null;
            }
            // if doc was never found, create it
            if(doc==null) {
                // A new document is created under the folder with the name stored in index[9], and
                // it is marked visible.
                doc = DocMgrFactoryInternal.getInstance().getLocalHome().createDocument(configFolder.getId(), name);
                ResourceData data = doc.getData();
                data.index[9]  = name;
                data.visible = true;
                doc.setData(data);

                log.debug("Created document: " + doc.getId());
            }
            FileData fdata = new FileData();
            // Locks the current version, which is the new one for a matched document, for the
            // duration of the write.
            doc.lockCurrentVersion();
            // Every upload is tagged ".xml", including non-XML files such as log.cfg and
            // mime.types.
            fdata.extension = ".xml";
            fdata.version = doc.getCurrentVersion();
            fdata.data = FileUtil.readFully(path);


            File inFile = new File(path);
            FileInputStream in = new FileInputStream(inFile);
            fdata.data = new byte[(int)inFile.length()];
            in.read(fdata.data);
            in.close();


            // The file bytes are stored against the current version, which is then unlocked.
            doc.putFile(fdata);
            doc.unlockCurrentVersion();
        } catch(Exception ie) {
            // On failure the document is unlocked if it was found or created, then the exception
            // is rethrown so setConfig logs it per file.
            if(doc!=null) {
                log.debug("IO Error:  unlocking Resource");
                doc.unlockCurrentVersion();
            }

            log.error("Unable to set config file: " + name + ": " + ie.getMessage());

            throw ie;
        }
    }

    /**
     * getProductDefinitionFolder gets/creates Product Definitions folder
     * @return ResourceLocal folder
     * @throws Exception
     */
    private ResourceLocal getProductDefinitionFolder() throws Exception {

        ResourceLocal productDefinitionFolder  = null;

        try {
            // look for Product Definitions folder
            Collection folds = DocMgrFactoryInternal.getInstance().getLocalHome().findFolderByTitleAndEntityType("Product Definitions", "Product Definitions");

            // check if folder was found
            if (folds.size() != 0 ) {
                // get folder
                productDefinitionFolder = (ResourceLocal) folds.iterator().next();
                folds = null;
                return productDefinitionFolder;

            } else {
                // create Product Definitions folder
                DocMgrFactoryInternal.getInstance().getLocalHome().findByPrimaryKey(new Integer("0"));
                productDefinitionFolder = DocMgrFactoryInternal.getInstance().getLocalHome().createRootFolder("Product Definitions", "Product Definitions");
                ResourceData data = productDefinitionFolder.getData();
                data.index[1]  = "Product Definitions";
                data.visible = true;
                productDefinitionFolder.setData(data);

                log.debug("Created folder: " + productDefinitionFolder.getId());

                // get folder
                return productDefinitionFolder;

            }
         } catch (Exception ie) {
            // Rethrows after logging; setConfig turns this into an EJBException before workflow is
            // stopped.
            log.debug("Unable to get/create product definition folder: " + ie.getMessage(), ie);
            log.error("Unable to get/create product definition folder: " + ie.getMessage());
            throw ie;
        }
    }

    /**
     * Returns true when the file was parsed, whether or not anything changed. It returns false
     * when the file cannot be opened or when parsing, encryption or writing throws.
     */
    private boolean encryptSchedulerPasswords(String filePath) {
        DOMParser parser = new DOMParser();
        Document doc = null;

        try {
            FileInputStream in = null;
            try {
                in = new FileInputStream(filePath);

            } catch (IOException ioe) {
                log.warn("ScritturaConfig could not be found at location '" + filePath + "'");
                return false;
            }

            // Set parser features.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            // Validation, external DTD loading and both kinds of external entity are switched off,
            // so parsing reads only the file itself.
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // Parse
            parser.parse(new InputSource(in));
            in.close();
            doc = parser.getDocument();
            // Only direct children of the root element named "users" are examined, and within them
            // only children named "user".
            Element schedulerEl = doc.getDocumentElement();
            NodeList schedulerNL = schedulerEl.getChildNodes();
            boolean save = false;

            for (int x=0; x<schedulerNL.getLength(); x++) {
                Node schedulerN = schedulerNL.item(x);
                log.debug("nodeName : " + schedulerN.getNodeName());

                if (schedulerN.getNodeName().equals("users")) {
                    NodeList usersNL = schedulerN.getChildNodes();

                    for (int y=0; y<usersNL.getLength(); y++) {
                        if (usersNL.item(y).getNodeName().equals("user")) {
                            Element el = (Element) usersNL.item(y);
                            String isEncrypted = el.getAttribute("isEncrypted");
                            String password = el.getAttribute("password");

                            // Only an isEncrypted value of "no", in any case, triggers encryption.
                            // For example, user password "p" with isEncrypted="no" becomes the
                            // encrypted value with isEncrypted="yes". A missing attribute reads as
                            // "" and is left alone.
                            if ("no".equalsIgnoreCase(isEncrypted)) {
                                password = EncryptDecrypt.encrypt(password);
                                el.setAttribute("password", password);
                                el.setAttribute("isEncrypted", "yes");
                                save = true;
                            }
                        }
                    }
                }
            }

            // write the conf back to the disk
            if (save) {
                // The file is overwritten only if at least one password changed, as indented UTF-8
                // with an 80-column line width.
                Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filePath)), "UTF-8");
                OutputFormat of = new OutputFormat(doc, "UTF-8", true);

                of.setLineWidth(80);
                of.setIndent(1);
                XMLSerializer xmlOut = new XMLSerializer(out, of);
                xmlOut.serialize(doc);
                out.close();
            }

            return true;

        } catch (Exception e) {
            log.error("Could not encrypt passwords in scheduler config.", e);
            return false;
        }
    }

    /**
     * CheckConfig.set fills four parallel vectors. Each index gives one block of three lines, for
     * example "Check: db\nLevel: OK\nInfo:  reachable\n". The loop is bounded by apps, whose
     * values are not printed.
     */
    public java.lang.String checkConfig() throws EJBException, RemoteException {
        String configCheck = "";
        Vector apps = new Vector();
        Vector names = new Vector();
        Vector results = new Vector();
        Vector comments = new Vector();

        CheckConfig.set(apps, names, results, comments);

        for (int i=0; i < apps.size(); i++) {
            String check = (String)names.get(i);
            String level = (String)results.get(i);
            String info = (String)comments.get(i);

            configCheck += "Check: " + check + "\n"
                + "Level: " + level + "\n"
                + "Info:  " + info + "\n";
        }

        // Returns an empty string when no checks were reported.
        return configCheck;
    }
}
