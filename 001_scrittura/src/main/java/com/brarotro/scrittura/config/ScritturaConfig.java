/*
 * Loads and holds the application's runtime configuration as a lazily built singleton. getInstance
 * creates one instance, and its constructor parses scrittura3-config.xml, then signatures.xml,
 * scheduler.xml and signature-config.xml. getConfigFile fetches each of these from a
 * document-manager folder, or from disk after testInit. Parsing fills plain fields and
 * collections, and the getters hand those out directly without copies, so callers share the live
 * lists. Column-set placeholders in menu queues are expanded only after the whole top-level
 * element list is read, and a checker registered with CheckConfig reports on the result later.
 * reloadConfig drops the instance, clears related caches and builds a fresh one.
 */
package com.brarotro.scrittura.config;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.archiving.Archive;
import com.brarotro.scrittura.archiving.ArchiveTableHelper;
import com.brarotro.scrittura.archiving.BackfillerClassTool;
import com.brarotro.scrittura.archiving.DocumentSelectorClassTool;
import com.brarotro.scrittura.archiving.StorageClassTool;
import com.brarotro.scrittura.archiving.remote.ArchiveHelper;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.FATableHelper;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.prodinst.ProductVariableBean;
import com.brarotro.scrittura.prodinst.VariableImpl;
import com.brarotro.scrittura.prodinst.VariableImplLoader;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.scrittura.scheduler.CronJobSchedule;
import com.brarotro.scrittura.util.CronJob;
import com.brarotro.scrittura.util.CustomProperties;
import com.brarotro.scrittura.util.EncryptDecrypt;
import com.brarotro.scrittura.util.RunInternalJsp;
import com.brarotro.scrittura.util.TemplateManagerSupportClient;
import com.brarotro.scrittura.util.VariableNameHelper;
import com.brarotro.scrittura.util.WordMLDocumentHelper;
import com.brarotro.tools.cache.Cache;
import com.brarotro.tools.cache.DBInterface;
import com.brarotro.tools.dom.AbstractDomParserObject;
import com.brarotro.tools.image.ImageUtilSupportClient;
import com.brarotro.tools.io.FileUtil;
import com.brarotro.tools.log4j.Configurator;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.tools.remote.FactoryException;
import com.brarotro.tools.remote.ToolsConfig;
import com.brarotro.tools.util.CheckConfig;
import com.brarotro.workflow.remote.ReportHelper;
import com.brarotro.xml.WordMLDocument;
import com.brarotro.xml.WordMLSupportClient;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.ejb.FinderException;
import javax.naming.InitialContext;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Final with a private constructor, so instances come only from getInstance; loadConfig fills the
 * fields below once per instance, and getters then read them.
 */
public final class ScritturaConfig {
	
    /**
     * Counter handed out as condId to each global or queue role whose condition text is non-empty,
     * in document order, so these ids are unique within one loaded instance.
     */
    private int condId;
    private String localPort = "7001";
    private String sslPort = null;
    private String dateFormat;
    /**
     * Five throttle values, read through getTradeThrottle(id) with id 1 to 5 mapped to indexes 0
     * to 4; loadConfig writes every slot, falling back to slot 0 for a missing or unparseable
     * attribute.
     */
    private int[] tradeThrottle = new int[] {10, 10, 10, 10, 10};
    private String refreshSecs = "5";
    /**
     * Raw attribute text; loadConfig parses it into lockExpirationSecs and substitutes the default
     * when it is empty or not a number.
     */
    private String lockExpirationSeconds;
    private int lockExpirationSecs = 43200; //default to 12 hours
    private String dateParseFormat;
    private String moneySeparator;
    private String moneyDecimal;
    private String messageProcess;
    private String messageActivity;
    /**
     * Space-separated list of drop-box directories; checkConfig tests each token for existence.
     */
    private String monitorFolder = null;
    private String monitorExt = ".tag";
    private String docmgrPath;
    private String templatePath;
    /**
     * Holds Class objects, not names: only message-type classes that Class.forName could load are
     * added.
     */
    private ArrayList messageTypes = new ArrayList();
    private String logicPath;
    private ArrayList globalRoles = new ArrayList();
    private ArrayList productDefs = new ArrayList();
    /**
     * Pieces of docmgrPath split on backslashes, with a root marker first when the path starts
     * with one; see the splitting loop in loadConfig.
     */
    private ArrayList docmgrEntities = new ArrayList();
    /**
     * dms-field-ref name mapped to its ref; a repeated name keeps the last ref read.
     */
    private HashMap docmgrMaps = new HashMap();
    private HashMap signatories = new HashMap();
    /**
     * QueueConfig keyed by its full name, which parseMenu forms as menu name, a dot and queue
     * name; a repeated full name keeps the last queue parsed.
     */
    private HashMap queues = new HashMap();
    /**
     * Activity name mapped to the first QueueConfig that lists it; later queues naming the same
     * activity do not replace it.
     */
    private HashMap activities = new HashMap();
    /**
     * ColumnSetConfig by name, consulted by expandColumnSet once all top-level elements have been
     * read.
     */
    private HashMap columnsSets = new HashMap();
    private ArrayList menus = new ArrayList();
    private ArrayList auditTypes = new ArrayList();
    private ArrayList searchAllVars = new ArrayList(); // ArrayList of SearchVarConfig objects
    private ArrayList extraSearchVariables = new ArrayList();           // Strings of hidden variables
    /**
     * searchVars and searchLabels are parallel: entry i of each comes from the same non-hidden
     * search column, in the same order as searchAllVars.
     */
    private ArrayList searchVars = new ArrayList();
    private ArrayList searchLabels = new ArrayList();
    private ArrayList views = new ArrayList();
    private ArrayList annotations = new ArrayList();
    private ArrayList searches = new ArrayList();
    private boolean allowUserSearchSaves = false;
    private boolean useUpper = false;
    private boolean useUpperSearch = false;
    private String historyView = "";
    private ArrayList auditActions = new ArrayList();
    private ArrayList cronJobs = new ArrayList();
    private boolean isCronJobSynchronous = true;
    private ArrayList multiDocs = new ArrayList();
    private String userPreferenceManager = null;
    /**
     * Processor name mapped to an instance, or to null when the class could not be created, so
     * checkConfig can report the failure.
     */
    private HashMap imageProcessorList = new HashMap();

    private static Category log = Category.getInstance(ScritturaConfig.class.getName());

    // Docmgr config
    private ResourceLocal cfgFolder = null;
    
    // Simulation files location
    private String simfiles = "";
    
    // reports
    private HashMap reports = new HashMap();
    /**
     * Same ReportConfig objects as reports, in document order; reports is keyed by id, so a
     * repeated id keeps only the last there while both remain in this list.
     */
    private ArrayList reportList = new ArrayList();

    /**
     * Assigned only after construction finishes; being volatile lets the unsynchronized first read
     * in getInstance see a fully built instance.
     */
    static volatile ScritturaConfig _inst = null;

    // Defines the database.  This has to correlate with various escapes for
    // things like regular expressions and protection of string values.
    private String db;

    /**
     * Set from use-outer-joins; only the text true, ignoring case, turns it on.
     */
    private boolean useOuterJoins;
    private boolean useOracleRuleOptimizer = true;
    
    private String v2FontColor = "blue";
    private String v2SysFontColor = "";
    private int documentVersionField = 0;
    /**
     * Marks a document-manager field index the configuration did not set; CRIDField keeps this
     * value when CommonReferenceID-field is blank.
     */
    public static int DOCMGRFIELDNOTSET = Integer.MAX_VALUE;
    private int CRIDField = DOCMGRFIELDNOTSET;
    private boolean enableRefresh = false;
    private int faDefaultLength = 50;
    private int recordSize = 0;
    /**
     * Replaced, not extended, by each indexVariable element, so only the last such element counts;
     * null when none was read.
     */
    private String [] indexVar = null;
    private boolean clustered = false;

    private String exportingTool = "";
	
    /**
     * Sorted, duplicate-free archive variable names; loadConfig rebuilds it for each archive
     * element, so only the last archive element counts.
     */
    private TreeSet archiveVars = new TreeSet();
    private String storageClassTool = null;
    private String storageAttributes = null;
    private String documentSelectorClassTool = null;
    private String backfillerClassTool = null;
    private boolean archivingEnabled;    

    /**
     * All parsing happens during construction, and getInstance constructs under the class lock, so
     * other first callers wait until loading ends.
     */
    private ScritturaConfig() {
	loadConfig();
    }

    // forces config to be reloaded fresh
    public static synchronized void reloadConfig() {
	// Non-silent form: the version banner is written again for the rebuilt instance.
	reloadConfig(false);
    }
    
    // forces config to be reloaded fresh, in silence mode
    public static synchronized void reloadConfig(boolean silent) {
	// Cleared first so the getInstance call below builds a new instance instead of returning the
	// old one. Other threads that see null here block on the class lock this synchronized static
	// method holds and get the new instance; references taken earlier keep pointing at the old
	// one.
	_inst = null;
	Configurator.setDirty();

	// Clear cached config values
	Cache.disableCaches();

	// Runs before the new instance is built; that instance's loadConfig then passes its freshly
	// parsed product definitions to ProductFactory.getInstance.
	ProductFactory.reloadConfig();
	getInstance(silent);  // load new config
	
	// Restart Runtime JSP pages
	RunInternalJsp.init();
    }

    /**
     * Empties the list in place, so callers already holding it from getGlobalRoles see it empty
     * too.
     */
    public void clearGlobalRoles() {
	globalRoles.clear();
	log.debug("Global Roles Cleared");
    }

    /**
     * Stores the given list itself as the global roles; lists handed out earlier by getGlobalRoles
     * keep their old contents.
     */
    public void replaceGlobalRoles(ArrayList newGlobalRoles) {
	globalRoles = newGlobalRoles;
	log.debug("Global Roles Replaced");
    }
    
    /**
     * True once getInstance has stored an instance; being synchronized on the class, it waits
     * while reloadConfig is running.
     */
    public static synchronized boolean isLoaded() {
	if (_inst == null)
	    return false;
	return true;
    }

    private void configLog() {
	Configurator.setLog();
    }

    // Checking the configuration
    private void checkConfig() {
	// Registers a callback rather than checking now; CheckConfig calls doCheck later, and the
	// callback reads this instance's fields at that time.
	CheckConfig.setScrittura(new CheckConfig.Checker() {
		public void doCheck(CheckConfig config) {
		    // Check Trade throttling
		    String throttles = "[";
		    // Builds text such as [10, 10, 10, 10, 10] from ids 1 to 5, with no separator after
		    // the fifth.
		    for (int i=1; i<6; i++)
			throttles += (getTradeThrottle(i) + ((i == 5) ? "" : ", "));
		    config.log(CheckConfig.APP_SCRITTURA, "Throttles", 
			       2, "Trade throttles set to: " + throttles + "]");
		    
		    // Check DropBox directory
		    if (monitorFolder != null) {
			// Any failure while testing the folders is swallowed so the extension report below
			// still runs.
			try {
			    // Tokens are numbered from 0 in list order; an empty folder list yields no tokens
			    // and so no DropBox entries.
			    StringTokenizer tokens = new StringTokenizer(monitorFolder," ");
			    File dropbox;
			    int i = 0;
			    while (tokens.hasMoreElements())
			    {
				dropbox = new File(tokens.nextToken());
				if (dropbox.exists() && dropbox.isDirectory())
				    config.log(CheckConfig.APP_SCRITTURA, "DropBox-"+i,
					       2, "DropBox directory:"+ dropbox +" exists");
				else
				    config.log(CheckConfig.APP_SCRITTURA, "DropBox-"+i,
					       1, "DropBox directory:"+ dropbox + " does not exist");
				i++;
			    }
			} catch (Exception e) {}

			if (monitorExt == null || monitorExt.length() == 0)
			    config.log(CheckConfig.APP_SCRITTURA, "DropBox's trade extension",
				       2, "Trade DropBox extension set to: anything");
			else
			    config.log(CheckConfig.APP_SCRITTURA, "DropBox's trade extension",
				       2, "Trade DropBox extension set to: " + monitorExt);
		    }
		    else
			config.log(CheckConfig.APP_SCRITTURA, "DropBox",
				   2, "Disabled");

		    // Check Scrittura home directory
		    String name = System.getProperty("scrittura.home");
		    if (name != null)
		    {
			File home = new File(name);
			if (home.exists() && home.isDirectory())
			    config.log(CheckConfig.APP_SCRITTURA, "Scrittura Home", 2,
				       "Scrittura home directory:"+home+" exists");
			else
			    config.log(CheckConfig.APP_SCRITTURA, "Scrittura Home",
				       1, "Scrittura home directory:"+home+" does not exist");
		    }
		    else
			config.log(CheckConfig.APP_SCRITTURA, "Scrittura Home",
				   2, "Scrittura home directory is not set!");

		    // Check if scrittura.disableRefiling is set properly
		    String drProp = System.getProperty("com.brarotro.scrittura.disableRefiling");
		    // Only the exact string true disables refiling; any other value, including TRUE, is
		    // reported as enabled.
		    boolean disableRef = (drProp != null  && drProp.equals("true")) ? true : false;
		    config.log(CheckConfig.APP_SCRITTURA, "Automatic update of Docmgr",
			       2, ((disableRef) ? "Disabled" : "Enabled"));
		    
		    // Check database against the actual one
		    if (!(config.getActualDatabase().equals(getDb())))
			config.log(CheckConfig.APP_SCRITTURA, "Database",
				   0, "Scrittura database is set to " + getDb() +
				   " but the actual database appears to be: " + config.getActualDatabase());
		    else
			config.log(CheckConfig.APP_SCRITTURA, "Database",
				   2, "Scrittura database is set to " + getDb() +
				   " which is identical to the actual database");

		    // See if all roles compiled if not raise an error
		    if (!checkRoles())
			config.log(CheckConfig.APP_SCRITTURA, "RoleConditions", 0,
				   "Some role conditions failed to parse and are ignored. Check scrittura.log for details.");
		    else
			config.log(CheckConfig.APP_SCRITTURA, "RoleConditions", 2,
				   "All role conditions parsed without errror");

		    // Numbers processors from 1 in HashMap iteration order, which need not match their
		    // order in the file; a null value marks a class that failed to load.
		    Iterator keyList = imageProcessorList.keySet().iterator();;
		    Object value = null;
		    int i  = 0;
		    String key;
		    while (keyList.hasNext()) {
			i++;
			key = (String) keyList.next();
			value = imageProcessorList.get(key);
			if (value == null)
			    config.log(CheckConfig.APP_SCRITTURA, "ImageProcessing "+i, 0, 
				       "Image processor " + key + " class is NULL.");
			else
			    config.log(CheckConfig.APP_SCRITTURA, "ImageProcessing "+i, 2, 
				       key + ": " + value.getClass().getName());
		    }

		    // Only asynchronous cron execution needs the cron_jobs JNDI entry; the lookup serves
		    // as a presence test and its result is discarded.
		    if(!isCronJobSynchronous) {
			InitialContext jndiContext = null;
			try {
			    jndiContext = new InitialContext();
			    jndiContext.lookup("cron_jobs");
			} catch (Exception e){
			    config.log(CheckConfig.APP_SCRITTURA, "cron-job-async ", 
				       0, 
				       "The JMS queue cron_jobs should be set if using asynchronous cron job.");
			} finally {
			    // The context is closed whether the lookup succeeded or failed; close errors are
			    // ignored.
			    if (jndiContext != null) {
				try {
				    jndiContext.close();
				} catch (Exception ex) {
				}
			    }
			}
		    }
		}
	    });
    }

    /**
     * Writes the build banner to the log and to standard output; getInstance skips it when called
     * with silent set.
     */
    private static void logVersion() {
	log.info("Scrittura version 4.1.19 (build 0703272349-BAKE)\n"
		 + "Copyright (c) 2001-2007 Example Vendor, Inc. All Rights Reserved.");
	System.out.println("\nScrittura version 4.1.19 (build 0703272349-BAKE)"
			+ "\nCopyright (c) 2001-2007 Example Vendor, Inc. All Rights Reserved.\n");
    }

    /**
     * Non-silent form, so whichever caller ends up building the instance also writes the banner.
     */
    public static ScritturaConfig getInstance() {
	return getInstance(false);
    }

    /**
     * Guards runSetConfigAtStartup so the remote SetConfig call happens at most once per class
     * load, even across reloads.
     */
    private static boolean startupSetConfigDone = false;
    /**
     * Acts only when the scrittura.startup.setconfig system property is present, whatever its
     * value; it passes scrittura.home to the admin service, and a failure is logged without
     * stopping the load.
     */
    private static void runSetConfigAtStartup() {
	if (!startupSetConfigDone &&
		System.getProperty("scrittura.startup.setconfig")!=null) {
	    // Set before the call, so a failing SetConfig is not retried by later loads.
	    startupSetConfigDone = true;
	    try {
		IpiScritturaFactoryUtil.getFactory().getScritturaAdminHome().create().setConfig(System.getProperty("scrittura.home"));
	    } catch (Exception e) {
		log.error("Could not execute SetConfig at startup!", e);
	    }
	}
    }

    /**
     * Double-checked locking: the unsynchronized read of the volatile _inst serves the common
     * case, and the second read under the class lock stops two threads from both building an
     * instance. The whole of loadConfig runs inside the lock, and _inst is assigned only after the
     * constructor returns, so no caller sees a half-loaded instance.
     */
    public static ScritturaConfig getInstance(boolean silent) {
	ScritturaConfig inst = _inst;
	if (inst == null) {
	    synchronized (ScritturaConfig.class) {
		inst = _inst;
		if (inst == null) {
		    inst = new ScritturaConfig();
		    if (!silent) logVersion();
		    _inst = inst;
		}
	    }
	}
	return inst;
    }

    /**
     * Points getConfigFile at a directory on disk, reading each file from path/config/name; it has
     * to be set before an instance is built to affect loading.
     */
    public static void testInit(String path, Connection con) {
	testFilePath = path;
    }
    public static String testFilePath = null;

    /**
     * Reads scrittura3-config.xml into fields in a fixed order: global switches from
     * CustomProperties, top-level attributes, each child element by name, column-set expansion,
     * then the dependent loaders and the checker. An exception escaping any step ends the method
     * in the outer catch, so every later step is skipped and its fields keep their defaults.
     */
    private synchronized void loadConfig() {
	log.info("INSIDE loadConfig");
	// Runs before any configuration file is fetched, so a startup SetConfig happens ahead of
	// everything read below.
	runSetConfigAtStartup();
	try {
		configLog();
		
	    // Reset the Scrittura log Checking
	    CheckConfig.resetConfigLog(CheckConfig.APP_SCRITTURA);
	    
	    log.info("Loading Scrittura 3 config");
	    // Each of these switches turns a feature off only for the exact value false, so a missing
	    // property leaves the feature on.
	    if (CustomProperties.get("highPerformanceEnabled") != null && CustomProperties.get("highPerformanceEnabled").equals("false") )
	    	Cache.setHighPerformanceEnabled(false);
	    else {
		    //Disable cache in case of clustered environment 	
	    	if(this.isClustered())
	    		DBInterface.setCacheEnabled(false);
	    	else{
	    		if (CustomProperties.get("transitionHandlerOptimizationEnabled") != null && CustomProperties.get("transitionHandlerOptimizationEnabled").equals("false") )
	    			Cache.setTransitionHandlerOptimizationEnabled(false);   	
	
	    		if (CustomProperties.get("activityItemLockOptimizationEnabled") != null && CustomProperties.get("activityItemLockOptimizationEnabled").equals("false") )
	    			Cache.setActivityItemLockOptimizationEnabled(false);
	    	}
	    }
	    
	    // Audit is on unless the property is exactly false; the report and archive helpers below
	    // work the other way, on only for exactly true.
	    if (CustomProperties.get("auditEnabled") != null && CustomProperties.get("auditEnabled").equals("false") )
	    	AuditTool.setAuditEnabled(false);
	    else
	    	AuditTool.setAuditEnabled(true);

	    if (CustomProperties.get("reportEnabled") != null && CustomProperties.get("reportEnabled").equals("true") )
	    	ReportHelper.setReportEnabled(true);
	    else
	    	ReportHelper.setReportEnabled(false);

	    if (CustomProperties.get("archivingEnabled") != null && CustomProperties.get("archivingEnabled").equals("true") )
	    	ArchiveHelper.setArchiveEnabled(true);
	    else
	    	ArchiveHelper.setArchiveEnabled(false);

	    // WordML remote servers are reset so that the wordml-processor elements below register the
	    // current list; the archive caches are cleared in the same pass so nothing from a previous
	    // load is reused.
	    WordMLSupportClient.resetRemoteServer();
	    WordMLDocument.setHelper(new WordMLDocumentHelper());
	    
	    ArchiveTableHelper.clearCache();
	    Archive.getInstance().clearCache();
	    
	    // An empty string from getConfigFile makes the parser throw, which ends loading in the
	    // outer catch.
	    String data = getConfigFile("scrittura3-config.xml");
	    StringReader reader = new StringReader(data);
	    DOMParser parser = new DOMParser();

	    // Deferred node expansion, validation, external DTD loading and both kinds of external
	    // entity are switched off, so the document is built in full from the string alone; the
	    // other loaders use the same settings.
	    parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
	    parser.setFeature("http://xml.org/sax/features/validation", false);
	    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    parser.parse(new InputSource(reader));

	    Document doc = parser.getDocument();
	    if (doc == null)
	    {
		log.error("Doc is null! Parsing failed!");
		return;
	    }

	    Element top = doc.getDocumentElement();

	    // Index 0 reads trade-throttle-secs and indexes 1 to 4 read trade-throttle-secs2 to
	    // trade-throttle-secs5. DOM getAttribute returns an empty string for a missing attribute,
	    // which fails parseInt and takes the fallback. Example: only trade-throttle-secs set to 30
	    // gives [30, 30, 30, 30, 30].
	    for (int i=0; i< 5; i++) {
		String tt;
		if (i > 0)
		    tt = top.getAttribute("trade-throttle-secs" + (i+1));
		else
		    tt = top.getAttribute("trade-throttle-secs");
		if (tt != null) {
		    int val = 10;
		    try {
			val = Integer.parseInt(tt);
		    } catch (NumberFormatException e) {
			// Falls back to slot 0: for i equal to 0 that keeps its current value, and for later
			// slots it copies the value just parsed into slot 0.
			val = tradeThrottle[0];
		    }
		    tradeThrottle[i] =  val;
		}
	    }
	    // These attributes are stored as read, with an absent one becoming an empty string rather
	    // than null.
	    moneySeparator = top.getAttribute("separator");
	    moneyDecimal = top.getAttribute("decimal");
	    dateFormat = top.getAttribute("date-format");
	    dateParseFormat = top.getAttribute("date-parse-format");
	    docmgrPath = top.getAttribute("docmgr-path");
	    logicPath = top.getAttribute("logic-folder");
	    templatePath = top.getAttribute("template-folder");
	    historyView = top.getAttribute("history-view");
	    //The simfiles attribute may not be part of the config file, it is used
	    //by the simulator only
	    //if it does not exist in the config file, the simulator will assume
	    //that all the files are going to be in the current folder.
	    simfiles = top.getAttribute("simfiles-folder");
	    localPort = top.getAttribute("local-port");
	    sslPort = top.getAttribute("ssl-port");
	    messageProcess = top.getAttribute("message-process");
	    
	    userPreferenceManager = top.getAttribute("user-preference-manager");
	    
	    lockExpirationSeconds = top.getAttribute("lock-expiration-secs");
		refreshSecs = top.getAttribute("refresh-secs");
		
		// An empty value keeps the default of 50; a non-numeric one throws past this block to the
		// outer catch and stops the rest of loading.
		String tmpStr = top.getAttribute("fa-default-length");
		if(null != tmpStr && tmpStr.length() > 0){
			faDefaultLength = Integer.parseInt(tmpStr);
		}
		
		tmpStr = top.getAttribute("clustered");
	    if(tmpStr !=null && tmpStr.equalsIgnoreCase("true")) {
	    	this.clustered = true;
	    	// read only now, after the cache switches above: a clustered setup disables the DB cache
	    	DBInterface.setCacheEnabled(false);
	    }
	    
	    // Same rule as fa-default-length: empty keeps 0, and a non-numeric value aborts the rest
	    // of the load.
	    tmpStr = top.getAttribute("record-size");
		if(null != tmpStr && tmpStr.length() > 0){
	    	recordSize = Integer.parseInt(tmpStr);
		}

	    // Empty values get their defaults before parsing, and a lock value that still fails to
	    // parse falls back to the same default.
	    if (refreshSecs == null || refreshSecs.length() == 0) refreshSecs = "5";
	    if (lockExpirationSeconds == null || lockExpirationSeconds.length() == 0) lockExpirationSeconds = "43200";
	    try {
		lockExpirationSecs = Integer.parseInt(lockExpirationSeconds);
	    } catch (NumberFormatException e) {
		lockExpirationSecs = 43200;
	    }
	    // A missing message process or activity falls back to MessageProcessing and Start.
	    if (messageProcess == null || messageProcess.length() == 0) messageProcess = "MessageProcessing";
	    messageActivity = top.getAttribute("message-activity");
	    if (messageActivity == null || messageActivity.length() == 0) messageActivity = "Start";
	    // Ports are kept as trimmed strings; a blank local port becomes 7001 and a blank ssl-port
	    // becomes null.
	    if (localPort != null && localPort.trim().length() != 0){
		localPort = localPort.trim();
	    } else {
		localPort = "7001";
	    }
	    if (sslPort != null && sslPort.trim().length() != 0){
		sslPort = sslPort.trim();
	    } else {
		sslPort = null;
	    }
	    log.info("Accessing the server on port: "+localPort);
	    log.info("Accessing the server on ssl-port: "+sslPort);

	    // Read the mapping of the document version field in docmgr.
	    // This docmgr field is used to pair up the different version files of a document.
	    String dmsf = top.getAttribute("document-version-field");
	    // A missing attribute arrives as an empty string, which fails parseInt and leaves 0
	    // through the catch, with a warning.
	    if (dmsf != null){
		log.debug("dmsf="+dmsf);
		try {
		    documentVersionField = Integer.parseInt(dmsf);
		} catch (Exception e) {
		    log.warn("Bad document-version-field (using 0): " + e.getMessage());
		    documentVersionField = 0;
		}
	    } else {
		log.warn("document-version-field missing (using 0)");
	    }

	    // The Common Reference ID field is used according to the technology needs, to define a tag to group
	    // documents belonging to the same product instance.
	    // This is necessary in business cases where there are documents sent from a different application to scrittura
	    // and they have to be tagged or have to be able optionally to be tagged to an existing product instance
	    String cridf = top.getAttribute("CommonReferenceID-field");
	    // Unlike the version field, a malformed value here is rethrown and aborts the rest of
	    // loading; a blank one leaves CRIDField at DOCMGRFIELDNOTSET.
	    if (cridf != null && !cridf.trim().equals("")){
		log.debug("cridf="+cridf+".");
		try {
		    CRIDField = Integer.parseInt(cridf);
		} catch (Exception e) {
		    log.error("Bad CommonReferenceID-field", e);
		    throw e;
		}
	    } else {
		log.info("CommonReferenceID-field missing.  Assuming that Product Instance has its own folder.");
	    }

	    // Only true, ignoring case, enables refresh; anything else, including absence, disables
	    // it.
	    dmsf = top.getAttribute("enable-refresh");
	    if (dmsf != null && dmsf.equalsIgnoreCase("true")) {
		enableRefresh = true;
	    } else {
		enableRefresh = false;
	    }

	    // Defines the database type and whether to use outer joins.
	    db = top.getAttribute("database");
	    // These flags are read here but applied further down; use-oracle-rule-optimizer stays on
	    // unless the attribute is false, ignoring case.
	    String tmpOuter = top.getAttribute("use-outer-joins");
	    String tmpUpper = top.getAttribute("user-upper");
	    String tmpOracleRule = top.getAttribute("use-oracle-rule-optimizer");
	    if (tmpUpper == null) tmpUpper = "";
	    if (tmpUpper.equalsIgnoreCase("true")) {
		useUpper = true;
	    } else {
		useUpper = false;
	    }
	    
	    // Whether to generate upper case queries on search
	    String tmpUpperSearches = top.getAttribute("use-upper-searches");
	    if (tmpUpperSearches == null) tmpUpperSearches = "";
	    if (tmpUpperSearches.equalsIgnoreCase("true")) {
		useUpperSearch = true;
	    } else {
		useUpperSearch = false;
	    }

	    // Warning for duplicate names in upper/lowercase
	    String tmpAllowDupNames = top.getAttribute("allow-case-sensitive-names");
	    // Only logs which mode is in use; nothing else in this class reads this attribute.
	    if (tmpAllowDupNames == null) tmpAllowDupNames = "false";
	    if (tmpAllowDupNames.equalsIgnoreCase("true")) {
	    	log.warn("Case-sensitive variable names enabled, you can ignore duplicate name warnings.");
	    } else {
	    	log.info("Case-sensitive variable names disabled.");
	    }
	    
	    // Whether to log Session Lock details
	    String tmpLogSessionLocks = top.getAttribute("log-session-locks");
	    if (tmpLogSessionLocks == null) tmpLogSessionLocks = "";
	    ToolsConfig.setLogSessionLocks(tmpLogSessionLocks.equalsIgnoreCase("true"));
	    
	    // An empty extension becomes .tag; an empty folder list stays empty and gives checkConfig
	    // nothing to test.
	    monitorExt = top.getAttribute("monitor-ext");
	    monitorFolder = top.getAttribute("monitor-folders");
	    if (monitorExt.length() == 0) monitorExt = ".tag";

	    // The scratchpad paths keep their field defaults unless the attribute is non-empty.
	    String tmp = top.getAttribute("scratchpad");
	    if (tmp.length() > 0)
		scratchpad = tmp;

	    tmp = top.getAttribute("scratchpad-template");
	    if (tmp.length() > 0)
		scratchpadTemplate = tmp;

	    tmp = top.getAttribute("templates-in-dms");
	    if (tmp != null && tmp.equalsIgnoreCase("true"))
		templatesInDocManager = true;
	    else
		templatesInDocManager = false;

	    // Given in seconds and stored in milliseconds, so 30 becomes 30000; an empty or
	    // non-numeric value leaves the field as it was.
	    tmp = top.getAttribute("template-recheck-secs");
	    if (tmp != null) {
		try {
		    templateRecheck = Integer.parseInt(tmp) * 1000;
		} catch (Exception e) {}
	    }
	    
	    // Writes a static limit on Cache, so the value is shared by all users of that class rather
	    // than held by this instance.
	    tmp = top.getAttribute("max-items-in-cache");
	    if (tmp != null && tmp.length() != 0) {
		try {
		    Cache.CACHED_TRADES = Integer.parseInt(tmp); 
		} catch (Exception e) {}
	    }

	    // V2 font color
	    v2FontColor = top.getAttribute("v2-font-color");
	    // An empty color falls back to blue, while the system font color stays empty when unset.
	    if (v2FontColor.length() == 0) v2FontColor = "blue";
	    
	    // V2 system font color
	    v2SysFontColor = top.getAttribute("v2-sys-font-color");
	    if (v2SysFontColor == null) v2SysFontColor = "";
	    
	    if (tmpOuter != null && tmpOuter.equalsIgnoreCase("true")) {
		useOuterJoins = true;
	    } else {
		useOuterJoins = false;
	    }

	    if (tmpOracleRule != null && tmpOracleRule.equalsIgnoreCase("false")) {
		useOracleRuleOptimizer = false;
	    } else {
		useOracleRuleOptimizer = true;
	    }
		
	    // Parse docmgr path from root to parent
	    int start = 0;
	    // Splits docmgrPath on backslashes into docmgrEntities. Example: a path starting with a
	    // backslash, such as \A\B, gives the root marker \ followed by A and B; A\B gives A and B.
	    // A trailing backslash adds an empty last piece, and an empty docmgrPath makes
	    // substring(0,1) throw, ending the load.
	    int p = -1;

	    // check for explicit root path
	    if (docmgrPath.substring(0,1).equals("\\")) {
		docmgrEntities.add("\\");
		start = 1;
	    }
	    do {
		p = docmgrPath.indexOf("\\", start);
		String part;
		if (p == -1)
		    part = docmgrPath.substring(start);
		else {
		    part = docmgrPath.substring(start, p);
		    start = p + 1;
		}
		docmgrEntities.add(part);
	    } while (p != -1);

	    // Elements may appear in any order; column-set placeholders are resolved after this loop,
	    // so a menu can name a column set defined later in the file.
	    NodeList children = top.getChildNodes();
	    for (int c=0; c<children.getLength(); c++) {
		Node child = children.item(c);

		// product-def texts are collected as getNodeText returns them and handed to ProductFactory
		// after the loop.
		if (child.getNodeName().equals("product-def")) {
		    String prDef = AbstractDomParserObject.getNodeText(child);
		    productDefs.add(prDef);
		}
		else if (child.getNodeName().equals("audit-types")) {
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("audit-type")) {
			    String type = ((Element)schild).getAttribute("name");
			    log.debug("Adding audit type: " + type);
			    auditTypes.add(type);
			}
		    }
		}

		else if (child.getNodeName().equals("message-type")) {
		    String name = ((Element)child).getAttribute("name");
		    String className = ((Element)child).getAttribute("class");
		    log.info("Adding message type: " + name + " as " + className);
		    try {
			// A class that cannot be loaded is logged and left out; the remaining message types
			// still load.
			Class msgClass = Class.forName(className);
			messageTypes.add(msgClass);
		    }
		    catch (Exception e) {
			log.error("Message parser not found: " + className + ": " + e.getMessage());
		    }
		}
		else if (child.getNodeName().equals("global-role")) {
		    parseGlobalRole(child);
		}

		else if (child.getNodeName().equals("audit-user-actions")) {
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("audit-action")) {
			    String type = ((Element)schild).getAttribute("action");
			    log.debug("Adding audit action: " + type);
			    auditActions.add(type);
			}
		    }
		}
		
		else if (child.getNodeName().equals("reports")) {
			parseReport(child);
		}

		else if (child.getNodeName().equals("startup-classes")) {
		    NodeList schildren = child.getChildNodes();
		    
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			log.debug("Loading Startup Classes");
			
			if (schild.getNodeName().equals("class")) {
			    String className = AbstractDomParserObject.getNodeText(schild).trim();
			    log.debug("Class is: " + className);
			    
			    try {
				// Each startup class is created with its no-argument constructor and the object is
				// discarded, so only the constructor's side effects matter; failures are logged
				// and the next class is tried.
				Class cl = Class.forName(className);
				cl.newInstance();
			    }
			    catch (Exception e) {
				log.warn("Unable to start startup class: " + className + ": " + e.getMessage(), e);
			    }
			}
		    }
		}
		else if (child.getNodeName().equals("annotations")) {
		    log.debug("Parsing Annotations");
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("thread")) {
			    AnnotationConfig ac = parseAnnotation(schild);
			    annotations.add(ac);
			    log.debug("Added global annotation: " + ac.threadName);
			}
		    }
		}
		else if (child.getNodeName().equals("saved-searches")) {
		    log.debug("Parsing Annotations");
		    String users = ((Element)child).getAttribute("allow-user-saves");
		    // allow-user-saves can only switch user saves on; no element here turns them off
		    // again.
		    if (users != null && users.equals("true")) allowUserSearchSaves = true;
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("search-category")) {
			    SearchConfig ac = parseSearch(schild);
			    searches.add(ac);
			    log.debug("Added search category: " + ac.category);
			}
		    }
		}
		else if (child.getNodeName().equals("archive")) {
		    log.debug("Parsing Archives");
		    // These locals shadow the fields of the same names, which are written through this;
		    // each field, and archiveVars, is reset per element, so only the last archive element
		    // counts.
		    String enabled = ((Element)child).getAttribute("enabled");
		    String storageAttributes = ((Element)child).getAttribute("storageAttributes");
		    String storageClassTool = ((Element)child).getAttribute("storageClassTool");
		    String documentSelectorClassTool = ((Element)child).getAttribute("documentSelectorClassTool");
		    String backfillerClassTool = ((Element)child).getAttribute("backfillerClassTool");

		    if (enabled != null && enabled.equals("true")) {
		    	archivingEnabled = true;
		    }
		    else {
		    	archivingEnabled = false;
		    }
		    
		    if(storageAttributes != null && !storageAttributes.equals("")) {
		    	this.storageAttributes = storageAttributes; 
		    }
		    else {
		    	this.storageAttributes = null;
		    }

		    if(storageClassTool != null && !storageClassTool.equals("")) {
		    	this.storageClassTool = storageClassTool;
		    	try {
		    		// The class is loaded only to check that it implements the expected interface;
		    		// a mismatch or a missing class is logged and reported to CheckConfig, but the
		    		// name is still stored.
		    		if (! StorageClassTool.class.isAssignableFrom(Class.forName(storageClassTool))) {
		    			log.error("The StorageClassTool should implement the interface: com.brarotro.scrittura.archiving.StorageClassTool ("+storageClassTool+")");
		    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-storage-class", 0, "The StorageClassTool ("+storageClassTool+") should implement the inreface: com.brarotro.scrittura.archiving.StorageClassTool");
		    		}
				} catch (Exception e) {
	    			log.error("The StorageClassTool ("+storageClassTool+") cannot be found", e);
	    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-storage-class", 0, "The StorageClassTool ("+storageClassTool+") cannot be found");
				}
		    }
		    else {
		    	this.storageClassTool = null;
		    }
		    
		    if(backfillerClassTool != null && !backfillerClassTool.equals("")) {
		    	this.backfillerClassTool = backfillerClassTool;
		    	try {
		    		if (! BackfillerClassTool.class.isAssignableFrom(Class.forName(backfillerClassTool))) {
		    			log.error("The BackfillerClassTool should implement the interface: com.brarotro.scrittura.archiving.BackfillerClassTool ("+backfillerClassTool+")");
		    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-backfill-class", 0, "The BackfillerClassTool ("+backfillerClassTool+") should implement the inreface: com.brarotro.scrittura.archiving.BackfillerClassTool");
		    		}
				} catch (Exception e) {
	    			log.error("The BackfillerClassTool ("+backfillerClassTool+") cannot be found", e);
	    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-backfill-class", 0, "The BackfillerClassTool ("+backfillerClassTool+") cannot be found");
				}
		    }
		    else {
		    	this.backfillerClassTool = null;
		    }

		    if(documentSelectorClassTool != null && !documentSelectorClassTool.equals("")) {
		    	this.documentSelectorClassTool = documentSelectorClassTool;
	    		try {
		    		if (! DocumentSelectorClassTool.class.isAssignableFrom(Class.forName(documentSelectorClassTool))) {
		    			log.error("The DocumentSelectorClassTool should implement the interface: com.brarotro.scrittura.archiving.DocumentSelectorClassTool ("+documentSelectorClassTool+")");
		    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-docsel-class", 0, "The DocumentSelectorClassTool ("+documentSelectorClassTool+") should implement the inreface: com.brarotro.scrittura.archiving.DocumentSelectorClassTool");
		    		}
				} catch (Exception e) {
	    			log.error("The DocumentSelectorClassTool ("+documentSelectorClassTool+") cannot be found", e);
	    			CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "archive-docsel-class", 0, "The DocumentSelectorClassTool ("+documentSelectorClassTool+") cannot be found");
				}
		    }
		    else {
		    	this.documentSelectorClassTool = null;
		    }

		    // Empty names are skipped, and repeats are logged and dropped; the TreeSet keeps the
		    // names sorted.
		    archiveVars = new TreeSet();
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("archive-var")) {
			    String name = ((Element)schild).getAttribute("name");
			    if (name == null || name.equals("")) {
				log.debug("Archive variable name is empty and was ignored");
			    }
			    else if (archiveVars.contains(name)) {
				log.debug("Archive variable "+name+" is set twice!");
			    }
			    else {
				archiveVars.add(name);
			    }
			}
		    }
		}
		else if (child.getNodeName().equals("report-docs")) {
		    NodeList schildren = child.getChildNodes();
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("template")) {
			    // Each template becomes a two-element array with the name at index 0 and the file
			    // at index 1.
			    String[] els = new String[2];
			    els[0] = ((Element)schild).getAttribute("name");
			    els[1] = ((Element)schild).getAttribute("file");
			    multiDocs.add(els);
			}
		    }
		}
		else if (child.getNodeName().equals("search-columns")) {
		    // exporting-tool is overwritten by each search-columns element, while the columns
		    // accumulate across all of them.
		    exportingTool = ((Element)child).getAttribute("exporting-tool");
		    NodeList schildren = child.getChildNodes();
		    log.debug("exportingTool: " + exportingTool);
		    for (int sc=0; sc<schildren.getLength(); sc++) {
			Node schild = schildren.item(sc);
			if (schild.getNodeName().equals("column")) {
			    String varname = ((Element)schild).getAttribute("variable");
			    String label = ((Element)schild).getAttribute("display");
			    String qsearch = ((Element)schild).getAttribute("quicksearch");
			    String hidden = ((Element)schild).getAttribute("hidden");
			    // Hidden columns only feed extraSearchVariables; visible ones are appended to
			    // searchVars and searchLabels together and get a SearchVarConfig with their role
			    // list, so the three lists stay aligned.
			    if ("true".equals(hidden)) {
				extraSearchVariables.add(varname);
			    }
			    else {
				searchVars.add(varname);
				searchLabels.add(label);
				SearchVarConfig svc = new SearchVarConfig();
				svc.name = varname;
				svc.displayName = label;
				if ("true".equals(qsearch)) {
				    svc.quicksearch = true;
				}
				NodeList colChildren = schild.getChildNodes();
				for (int cc=0; cc<colChildren.getLength(); cc++) {
				    Node roleEl = colChildren.item(cc);
				    if (roleEl.getNodeName().equals("role")) {
					String newRole = ((Element)roleEl).getAttribute("name");
					log.debug("newRole=" + newRole);
					svc.roles.add(newRole);
				    }
				}
				searchAllVars.add(svc);
			    }
			}
		    }
		}

		else if (child.getNodeName().equals("imageutil-processor")) {
                    try {
                    boolean ssl = false;
                    // An absent ssl attribute is an empty string, and Boolean.valueOf treats
                    // anything but true, ignoring case, as false; a non-numeric port is logged and
                    // that server is not added.
                    if (null != ((Element)child).getAttribute("ssl")) {
                        ssl = (Boolean.valueOf( ((Element)child).getAttribute("ssl")).booleanValue());
                    }
                    ImageUtilSupportClient.addRemoteServer(((Element)child).getAttribute("hostname"), 
							Integer.parseInt(((Element)child).getAttribute("port")), ssl);
                    } catch (NumberFormatException e) {
                        log.error("Wrong port number for "+((Element)child).getAttribute("hostname")+
				":"+ ((Element)child).getAttribute("port"));
                    }
		} else if (child.getNodeName().equals("htmlgen-processor")) {
                    try {
                    boolean ssl = false;
                    if (null != ((Element)child).getAttribute("ssl")) {
                        ssl = (Boolean.valueOf( ((Element)child).getAttribute("ssl")).booleanValue());
                    }
                    TemplateManagerSupportClient.addRemoteServer(((Element)child).getAttribute("hostname"), 
							Integer.parseInt(((Element)child).getAttribute("port")), ssl);
                    } catch (NumberFormatException e) {
                        log.error("Wrong port number for "+((Element)child).getAttribute("hostname")+
				":"+ ((Element)child).getAttribute("port"));
                    }
                } else if (child.getNodeName().equals("wordml-processor")) {
                    try {
                    boolean ssl = false;
                    if (null != ((Element)child).getAttribute("ssl")) {
                        ssl = (Boolean.valueOf( ((Element)child).getAttribute("ssl")).booleanValue());
                    }
                    WordMLSupportClient.addRemoteServer(((Element)child).getAttribute("hostname"), 
                            Integer.parseInt(((Element)child).getAttribute("port")), ssl);
                    } catch (NumberFormatException e) {
                        log.error("Wrong port number for "+((Element)child).getAttribute("hostname")+
                                ":"+ ((Element)child).getAttribute("port"));
                    }
		} else if (child.getNodeName().equals("dms-field-ref")) {
		    String name = ((Element)child).getAttribute("name");
		    String ref = ((Element)child).getAttribute("ref");
		    // A repeated name overwrites the earlier reference.
		    docmgrMaps.put(name, ref);
		    } else if (child.getNodeName().equals("view")) {
			    parseGlobalView(child);
		    } else if (child.getNodeName().equals("column-set")) {
		    	// Column sets are only stored here; queues that use them are expanded after the
		    	// loop.
		    	ColumnSetConfig csc = parseColumnSet(child);
		    	columnsSets.put(csc.name, csc);
		    }else if (child.getNodeName().equals("menu")) {
		    	MenuConfig mc = parseMenu(child);
		    	menus.add(mc);
		    } else if (child.getNodeName().equals("indexVariable")) {
				log.debug("Getting indexVariable block");
				Node schild = null;
				NodeList schildren = child.getChildNodes();
				// Collects trimmed internalName texts, then copies them into a fresh array that
				// replaces any earlier indexVariable block.
				ArrayList tmpIndexVar = new ArrayList();
				log.debug("schildren.getLength()="+schildren.getLength());
				for (int sc=0; sc<schildren.getLength(); sc++) {
				    schild = schildren.item(sc);
				    if (schild.getNodeName().equals("internalName")) {
						String tmpStr1 = AbstractDomParserObject.getNodeText(schild).trim();
						tmpIndexVar.add(tmpStr1);
						log.debug("Get an indexVar: " + tmpStr1);
				    }
				}
				indexVar = new String[tmpIndexVar.size()];
				for(int iii=0 ; iii < tmpIndexVar.size(); iii++)
				    indexVar[iii] = (String) tmpIndexVar.get(iii);
		    } else if (child.getNodeName().equals("image-processing")) {
		            // Cleared so that a repeated image-processing element replaces the list rather
		            // than extending it.
		            imageProcessorList.clear();

		            NodeList ipChildren = child.getChildNodes();
		            Node ipChild = null;
		            String processorName = null;
		            String processorClass = null;
		            Element ipElement = null;

		            int length = ipChildren.getLength();
		            for(int i = 0; i < length; i++) {
		                ipChild = ipChildren.item(i);
		                if (ipChild.getNodeName().equals("processor")) {
		                    ipElement = (Element) ipChild;
		                    processorName = ipElement.getAttribute("name");
		                    processorClass = ipElement.getAttribute("class");
		                        
		                    log.debug("ScritturaConfig processorName: " + processorName);
		                    log.debug("ScritturaConfig processorClass: " + processorClass);
		                    
		                    try {
		                    	imageProcessorList.put(processorName, Class.forName(processorClass).newInstance());
		                    }
		                    catch (Exception e) {
		                    	log.error("Class Not Found for " + processorName + ": "+ e, e);
		                        imageProcessorList.put(processorName, null);
		                    }
		                }
		            }
		    }
	    }
	    // expand the column sets referenced by the queues
	    expandAllColumnSets();
		
	    log.info("scrittura-config loaded");

	    // initialize product types
	    log.info("Loading Product Types");
	    // The loaders below run only after the main file has been parsed, starting with product
	    // types built from the collected product-def texts.
	    ProductFactory.getInstance(productDefs);

	    log.info("Loading Variable Implementation Classes");
	    VariableImplLoader.LoadVariableImpls();

	    log.info("Loading Signatories");
	    // Signatories and cron jobs come from their own files; a failure in either is caught
	    // inside its loader and does not stop the steps after it.
	    loadSignatories();

	    log.info("Loading CronJobs");
	    loadCronJobs();
		
	    log.info("Setting Report Variable Lookup");
	    setReportVariableLookup();
			
	    log.info("Setting Signature App Config");
	    loadSignatureAppConfig();
		
	    log.info("Checking Configuration");
	    // Registered last, once every field its checker reads has been set.
	    checkConfig();
	    
	    log.info("*** Scrittura Started ***");
	} catch (Exception e) {
	    // Failures are reported to CheckConfig and logged but not rethrown, so the constructor
	    // completes and getInstance still stores the partly loaded instance.
	    CheckConfig.configLog(CheckConfig.APP_SCRITTURA, "parse-scrittura-config", 0, 
				  "Error found while parsing: scrittura3-config.xml. Please look at scrittura.log"+ "("+
				  e.getMessage()+")");
	    log.error("Exception in loadConfig: " + e.getClass() + ": " + e.getMessage(), e);
	}
    }

    /**
     * Returns the live set, not a copy.
     */
    public TreeSet getArchiveVars() {
    	return archiveVars;
    }

    public boolean isArchivingEnabled() {
    	return archivingEnabled;
    }

    public String getDocumentSelectorClassTool() {
	return documentSelectorClassTool;
    }

    public String getBackfillerClassTool() {
	return backfillerClassTool;
    }

    public String getStorageAttributes() {
	return storageAttributes;
    }

    public String getStorageClassTool() {
	return storageClassTool;
    }

    public String getDateFormat() {
	return dateFormat;
    }

    public String getSeparator() {
	return moneySeparator;
    }

    public String getDecimal() {
	return moneyDecimal;
    }

    public String getDocmgrPath() {
	return docmgrPath;
    }

    public String getTemplatePath() {
	return templatePath;
    }

    public String getLogicPath() {
	return logicPath;
    }

    public Map getDocmgrMaps() {
	return docmgrMaps;
    }

    public ArrayList getDocmgrEntities() {
	return docmgrEntities;
    }

    public ArrayList getMenus() {
	return menus;
    }

    /**
     * Keyed by the full menu.queue name built in parseMenu; an unknown name gives null.
     */
    public QueueConfig getQueueDetails(String name) {
	return (QueueConfig)queues.get(name);
    }

    /**
     * Returns the first queue, in file order, that listed this activity, or null.
     */
    public QueueConfig getActivityDetails(String name) {
	return (QueueConfig)activities.get(name);
    }

    /**
     * Linear scan in file order; the first menu with the given name wins, and null means none
     * matched.
     */
    public MenuConfig getMenu(String name) {
	for (int i=0; i<menus.size(); i++) {
	    MenuConfig mc = (MenuConfig)menus.get(i);
	    if (mc.name.equals(name))
		return mc;
	}
	return null;
    }

    public String getExportingTool() {
    	return exportingTool;
    }
    
    /**
     * Parses signatures.xml into signatories keyed by id, with a repeated id keeping the last
     * entry. An empty or malformed file makes the parser throw before anything is added, and that
     * is only logged.
     */
    private void loadSignatories() {
	try {
	    configLog();
	    log.info("Loading Scrittura 3 config");
	    String data = getConfigFile("signatures.xml");
	    StringReader reader = new StringReader(data);
	    DOMParser parser = new DOMParser();

	    parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
	    parser.setFeature("http://xml.org/sax/features/validation", false);
	    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    parser.parse(new InputSource(reader));

	    Document doc = parser.getDocument();
	    if (doc == null)
	    {
		log.error("Doc is null! Parsing failed!");
		return;
	    }

	    Element top = doc.getDocumentElement();
	    NodeList children = top.getChildNodes();
	    for (int c=0; c<children.getLength(); c++) {
		Node child = children.item(c);

		if (child.getNodeName().equals("signatory")) {
		    Signatory sig = new Signatory();
		    Element el = (Element)child;
		    sig.id = el.getAttribute("id");
		    sig.name = el.getAttribute("name");
		    sig.title = el.getAttribute("title");
		    sig.image = el.getAttribute("image");
		    signatories.put(sig.id, sig);
		}
	    }
	} catch (Exception e) {
	    log.error("Exception in loadSignatgories: " + e.getClass() + ": " + e.getMessage(), e);
	}
    }

    /**
     * Parses scheduler.xml into cronJobs. users elements fill a map of user name to password as
     * they are met, and each job reads its runAs user from that map while the job is parsed, so a
     * users element must come before the jobs using it or the job gets a null password. A jobs
     * element with run-async true makes cron execution asynchronous.
     */
    private void loadCronJobs() {
	try {
	    	configLog();
	    	String data = getConfigFile("scheduler.xml");

		// An empty result means the file was not found or could not be read, so no jobs are
		// loaded.
		if (data.trim().equals("")) {
			log.warn("Scheduler config file not found!  Cron thread will not be started.");
		    	return;
		}

	    	StringReader reader = new StringReader(data);
	    	DOMParser parser = new DOMParser();

	    	parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
	    	parser.setFeature("http://xml.org/sax/features/validation", false);
	    	parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
	    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	parser.parse(new InputSource(reader));

	    	Document doc = parser.getDocument();
	    	if (doc == null) {
			log.error("Doc is null! Parsing failed!");
			return;
	    	}

	    	Map users = new HashMap();
	    	Node schedulerN;

	    	Element schedulerEl = doc.getDocumentElement();
	    	NodeList schedulerNL = schedulerEl.getChildNodes();
	    	HashMap jobNames = new HashMap();
		
	    	for (int x = 0; x < schedulerNL.getLength(); x++) {
	    		schedulerN = schedulerNL.item(x);
	    		log.debug("nodeName : " + schedulerN.getNodeName());
			
	    		if (schedulerN.getNodeName().equals("jobs")) {
				NodeList jobsNL = schedulerN.getChildNodes();
				
	    			// check if synchronous or asynchronous execution
	    			Node jobsNode = schedulerN;
	    			String async = ((Element)jobsNode).getAttribute("run-async");

				// Only ever switches to asynchronous; no value here sets it back to synchronous.
				if (async != null && async.equals("true")) 
		    			isCronJobSynchronous = false;

	    			for (int y = 0; y < jobsNL.getLength(); y++) {
		    			Node jobEl = jobsNL.item(y);
		    			if (jobEl.getNodeName().equals("job")) {
						String name = null;
						String disabled = null;
						String cls = null;
						String runAs = null;
						CronJobSchedule sch = null;            
						Map vars = new HashMap();
						CronJob job = null;

			    			Element el = (Element)jobEl;
			    			// Attributes absent from a job are empty strings; disabled must be
			    			// exactly true to disable the job.
			    			name = el.getAttribute("name");
			    			disabled = el.getAttribute("disabled");
			    			cls = el.getAttribute("class");
				    		// User to run job as 
			    			runAs = el.getAttribute("runAs");
			    			NodeList jobNL = el.getChildNodes();

			    			// param elements become job variables, with a repeated key keeping its
			    			// last value; a second schedule element replaces the first.
			    			for (int cc = 0; cc < jobNL.getLength(); cc++) {
			    				Node jnode = jobNL.item(cc);
			        		if (jnode.getNodeName().equals("param")) {
			        			Element jel = (Element) jnode;
					        	vars.put(jel.getAttribute("key"), jel.getAttribute("value"));
			        		} else if (jnode.getNodeName().equals("schedule")) {
			        			Element jel = (Element) jnode;
				            		sch = new CronJobSchedule(jel.getAttribute("min"), jel.getAttribute("hour"), 
							jel.getAttribute("day"), jel.getAttribute("month"), jel.getAttribute("weekday"));
			        		}
			    			}

			    			log.debug("Added new job : " + name + "," + cls + "," + vars);
			    			try {
			    				// Class loading or construction failures reach the outer catch and
			    				// are reported as cron-class-not-found; failures from init reach
			    				// the inner catch as cron-job-failure.
			    				job = (CronJob) Class.forName(cls).newInstance();
					
							try {
								// Set username and password
								job.init(name, sch, vars, runAs, (String)users.get(runAs));
	
								if (disabled != null && disabled.equals("true"))
									job.setEnabled(false);
						
								// A duplicate name is reported below, but the job has already been
								// kept in cronJobs.
								cronJobs.add(job);
	
								if (jobNames.containsKey(name))
					    				CheckConfig.configLog(CheckConfig.APP_SCRITTURA,  
					    					"cron-duplicate-name", 0,
					    					"A cron job with name " + name + " already exists!");
								else
					    				jobNames.put(name,name);  
							} catch (Exception e1) {
								CheckConfig.configLog(CheckConfig.APP_SCRITTURA,  
										"cron-job-failure", 0,
										"The cron job with name " + name + 
										" could not be added to the job list");
							}
						} catch (Exception e) {
			    				CheckConfig.configLog(CheckConfig.APP_SCRITTURA,  
			    					"cron-class-not-found", 0,
			    					"The cron job class name: " + cls + " cannot be instanciated!");
						}
		    			}
				} 
	    		}
			// Users the jobs can run as, saved in a map of username to password
	    		else if (schedulerN.getNodeName().equals("users")) {
				NodeList usersNL = schedulerN.getChildNodes();				
				for (int y = 0; y < usersNL.getLength(); y++) {
					if (usersNL.item(y).getNodeName().equals("user")) {
						Element el = (Element)usersNL.item(y);
	    					String username = el.getAttribute("username");
		    				String password = el.getAttribute("password");
		    				String isEncrypted = el.getAttribute("isEncrypted");
		    				
		    				// Only an explicit no, ignoring case, keeps the password as written;
		    				// any other value, including an empty attribute, is decrypted.
		    				if ("no".equalsIgnoreCase(isEncrypted)) {
		    					log.warn("Password is not encrypted."); 
		    				} else {
	    						password = EncryptDecrypt.decrypt(password);
		    				}

		    				users.put(username,password);
				    }
	    		    }
			}
	    	}
	    } catch (Exception e) {
			log.error("Exception in loadScheduler: " + e.getClass() + ": " + e.getMessage(), e);
	    }
	}

	/**
	 * Copies signature-config.xml into SignatureAppConfig child by child. A user with isEncrypted
	 * set to no throws, which ends the loop, so children after that user are not applied;
	 * passwords are handed over as stored, without decryption here.
	 */
	private void loadSignatureAppConfig() {
		try {
			SignatureAppConfig sigAppConfig = SignatureAppConfig.getInstance();
			configLog();
			String data = this.getConfigFile("signature-config.xml");
	
	    	// An empty result leaves SignatureAppConfig as it was.
	    	if (data.trim().equals("")) {
	    		log.error("signature-config.xml config file not found! Signature application will fail!");
	    		return;
	    	}
	
			StringReader reader = new StringReader(data);
			DOMParser parser = new DOMParser();
	
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(reader));
	
			Document doc = parser.getDocument();
			if (doc == null) {
				log.error("Doc is null! Parsing failed!");
				return;
			}
	
			Element signatureConfig = doc.getDocumentElement();
			NodeList signatureConfigChildren = signatureConfig.getChildNodes();
			for(int x = 0; x < signatureConfigChildren.getLength(); x++) {
				Node childNode = signatureConfigChildren.item(x);
	            // Each user element sets the admin user and password again, so the last user
	            // listed is the one kept.
	            if(childNode.getNodeName().equals("users")) {
					NodeList users = childNode.getChildNodes();	
		            for (int i = 0; i < users.getLength(); i++) {
		                if (users.item(i).getNodeName().equals("user")) {
		                    Element element = (Element)users.item(i);
		                    String signerAdminUser = element.getAttribute("username");
		                    String signerAdminPassword = element.getAttribute("password");
		                    String isEncrypted = element.getAttribute("isEncrypted");
		                    
		                    // An absent isEncrypted is an empty string, so only an explicit no,
		                    // ignoring case, throws.
		                    if (isEncrypted.equalsIgnoreCase("no")) {
		                        log.error("Signature App password is NOT encrypted. Perform a SetConfig to encrypt the password in signature-config.xml");
		                        throw new Exception("Signature App password is NOT encrypted. Perform a SetConfig to encrypt the password in signature-config.xml");
		                    }
		    				
							sigAppConfig.setSignerAdminUser(signerAdminUser);
							sigAppConfig.setSignerAdminPassword(signerAdminPassword);
		                }
		            }
				} else if(childNode.getNodeName().equals("interpolation")) {
			        sigAppConfig.setInterpolation(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("add-date")) {
			        sigAppConfig.setAddDate(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("debug")) {
			        sigAppConfig.setDebug(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("width")) {
			        sigAppConfig.setWidth(AbstractDomParserObject.getNodeText(childNode));
				} else if(childNode.getNodeName().equals("height")) {
			        sigAppConfig.setHeight(AbstractDomParserObject.getNodeText(childNode));
				} else if(childNode.getNodeName().equals("resolution-x")) {
			        sigAppConfig.setResolutionX(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("resolution-y")) {
			        sigAppConfig.setResolutionY(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("application-name")) {
			        sigAppConfig.setApplicationName(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("protocol")) {
			        sigAppConfig.setProtocol(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("server-port")) {
			        sigAppConfig.setServerPort(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("server-base-url")) {
			        sigAppConfig.setServerBaseUrl(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("initial-context-factory")) {
			        sigAppConfig.setInitialContextFactory(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("server-name")) {
			        sigAppConfig.setServerName(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("font-colour")) {
			        sigAppConfig.setFontColour(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("name-mapping-rules")) {
			        // not being used
				} else if(childNode.getNodeName().equals("kernel-size")) {
			        sigAppConfig.setKernelSize(AbstractDomParserObject.getNodeText(childNode));			
				} else if(childNode.getNodeName().equals("kernel-sigma")) {
			        sigAppConfig.setKernelSigma(AbstractDomParserObject.getNodeText(childNode));			
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			log.error("Exception in loadSignatureAppConfig: " + e.getClass() + ": " + e.getMessage(), e);
		}
	}

	public Signatory getSignatory(String id) {
		return (Signatory)signatories.get(id);
	}

	public ArrayList getProductDefs() {
		return productDefs;
	}

	public ArrayList getAuditTypes() {
		return auditTypes;
	}

    /**
     * With restrictToArchive set the list is filtered by ArchiveTableHelper; otherwise the live
     * list itself is returned.
     */
    public ArrayList getAllSearchVars(boolean restrictToArchive) {
		return (restrictToArchive) ? ArchiveTableHelper.filter(searchAllVars) : searchAllVars;
    }

    public ArrayList getFATableExtraSearchVars() {
	return extraSearchVariables;
    }

    public ArrayList getSearchVars() {
	return searchVars;
    }

    public ArrayList getSearchLabels() {
	return searchLabels;
    }

    public String getHistoryView() {
	return historyView;
    }

    public ArrayList getAuditActions() {
	return auditActions;
    }

    public ArrayList getCronJobs() {
	return cronJobs;
    }
	
    public boolean isCronJobSynchronous() {
	return isCronJobSynchronous;
    }

	/**
	 * Finds the document-manager folder titled Configuration with entity type Configuration and
	 * caches the first match in cfgFolder; on failure cfgFolder stays null, so the next
	 * getConfigFile call tries again.
	 */
	private void getConfigFolder() {
		try {
			Collection folds = DocMgrFactoryInternal.getInstance().getLocalHome().findFolderByTitleAndEntityType("Configuration", "Configuration");
			if (folds.size() == 0) {
				log.error("Unable to get product configuration folder");
				return;
			}
			cfgFolder = (ResourceLocal)folds.iterator().next();
			folds = null;
		} catch (Exception e) {
			log.debug("Unable to get product configuration folder: " + e.getMessage(), e);
			log.error("Unable to get product configuration folder: " + e.getMessage());
		}
	}
	/**
	 * Returns a configuration file's text, or an empty string on any failure, so callers test for
	 * empty rather than catch. After testInit it reads path/config/name from disk; otherwise it
	 * scans the Configuration folder's children for one whose first index equals the name and
	 * decodes its current version's bytes with the platform default charset.
	 */
	private String getConfigFile(String name) {
	
		if (testFilePath != null) {
		    try {
			return new String(FileUtil.readFully(testFilePath + "/config/" + name));
		    } catch (IOException e) {
			log.warn(e.getMessage(), e);
			return "";
		    }
	    	}
	
		try {
			if (cfgFolder == null) getConfigFolder();
			if (cfgFolder == null) {
				log.error("Unable to get configuration folder! Unable to get file " + name);
				return "";
			}
			List docs = cfgFolder.getChildrenLocal();
			for (int d=0; d<docs.size(); d++) {      
				ResourceLocal doc = (ResourceLocal)docs.get(d);
				// The first child with a matching name wins.
				if (doc.getIndex(0).equals(name)) {
					FileData data = doc.getFileVersion(doc.getCurrentVersion(), false);
					return new String(data.data);
				}
			}
			log.error("Configuration file not found: " + name);
			return "";
		} catch (Exception e) {
			log.debug("Configuration file not found: " + name + ": " + e.getMessage(), e);
			log.error("Configuration file not found: " + name + ": " + e.getMessage());
			return "";
		}
	}

    	public ArrayList getReports() {
     		return reportList;
	}
	
	public ReportConfig getReport(String id) {
		return (ReportConfig)reports.get(id);
	}

    	/**
    	 * First global view in file order with the given name, or null; views nested in queues or
    	 * roles are not searched.
    	 */
    	public ViewConfig getView(String name) {
    		for (int v=0; v<views.size(); v++) {
    			ViewConfig vc = (ViewConfig)views.get(v);
			if (vc.name.equals(name))
	    			return vc;
    		}
    		return null;
    	}

    	/**
    	 * Names of global views whose show-on-search is true, ignoring case; an absent attribute
    	 * is an empty string and never matches.
    	 */
    	public ArrayList getSearchViews() {
    		ArrayList searchViews = new ArrayList();
    		for (int v=0; v<views.size(); v++) {
    			ViewConfig vc = (ViewConfig)views.get(v);
			if (vc.showOnSearch.equalsIgnoreCase("true"))
	    			searchViews.add(vc.name);
    		}
    		return searchViews;
    	}

    	public ArrayList getViews() {
    		return views;
    	}
    	
    	public String getSimfiles(){
    		return simfiles;
    	}
    	/**
    	 * Database name as configured; checkConfig compares it with the database actually in use.
    	 */
    	public String getDb() {
    		return db;
    	}
    	
    	public boolean getUseOuterJoins() {
    		return useOuterJoins;
    	}

    	public boolean getUseOracleRuleOptimizer() {
    		return useOracleRuleOptimizer;
    	}
    	
    	public String getDateParseFormat() {
    		return dateParseFormat;
    	}
    	public int getDocumentVersionField() {
    		return documentVersionField;
    	}
    	public int getCRIDField() {
    		return CRIDField;
    	}
    	public boolean isEnableRefresh() {
    		return enableRefresh;
    	}

    	/**
    	 * -1 means the Logic Scripts folder id has not been found yet; once found it is reused.
    	 */
    	private int dmsLogicFolder = -1;
    	/**
    	 * Looks up the "Logic Scripts" folder in the document manager
    	 * and returns the contents of the file named "template" in it.
    	 * 
    	 * @param template
    	 * @return the contents of the logic file
    	 */
    	public String findLogicTemplateInDMS(String template)
    		throws ResourceException, RuntimeException {
    		// Finds the folder id once under the class lock with a second check, then searches
    		// that folder by resource type and first index. When no folder exists the id stays -1,
    		// so each call repeats the lookup and throws. Finder and factory failures are logged
    		// and rethrown as RuntimeException with the folder message.
    		try {   		
    			ResourceLocalHome resHome = DocMgrFactoryInternal.getInstance().getLocalHome();
    			if (dmsLogicFolder == -1) {
    				synchronized (ScritturaConfig.class) {
    					if (dmsLogicFolder == -1) {
    						Collection col = resHome.findFolderByTitleAndEntityType("Logic Scripts", "Logic Scripts");
    						if (col.size() > 0) {
    							dmsLogicFolder = ((ResourceLocal)col.iterator().next()).getId();
    						}
    					}
			}
    			}
    			if (dmsLogicFolder == -1) {
    				throw new RuntimeException("Unable to find logic folder");
    			}
    			Collection files = resHome.findByParentIdResourceTypeAndIndex0(
    				dmsLogicFolder, 2, template);
				// Several matches are possible; the first one the finder returns is used.
				if (files.size() == 0) {
    				throw new RuntimeException("Unable to find logic file: " + template);
    			}
    			ResourceLocal dmsFile = (ResourceLocal)files.iterator().next();
    			FileData fdata = dmsFile.getFileVersion(dmsFile.getCurrentVersion(), false);
    			return new String(fdata.getData());
    		} catch (FinderException e) {
				log.debug(e.getMessage(), e);
				log.warn(e.getMessage());
				throw new RuntimeException("Unable to find logic folder");
    		} catch (FactoryException e) {
				log.debug(e.getMessage(), e);
				log.warn(e.getMessage());
				throw new RuntimeException("Unable to find logic folder");
    		}
    	}

    	public ArrayList getMultiDocs() {
    		return multiDocs;
    	}
    	
    	public String getLocalPort(){
    		return localPort;
    	}
    	
    	public String getSslPort(){
    		return sslPort;
    	}

    public ArrayList getGlobalRoles() {
	return globalRoles;
    }

    /**
     * Adds each report element to both the id map and the ordered list; a repeated id replaces
     * only the map entry.
     */
    private void parseReport(Node child) {
		NodeList schildren = child.getChildNodes();
		for (int sc=0; sc<schildren.getLength(); sc++) {
		    Node schild = schildren.item(sc);
		    if (schild.getNodeName().equals("report")) {
				String name = ((Element)schild).getAttribute("name");
				String id = ((Element)schild).getAttribute("id");
				String cname =  ((Element)schild).getAttribute("class");
				ReportConfig rpt = new ReportConfig(name, id, cname);
				reports.put(id, rpt);
				reportList.add(rpt);
				log.debug("Adding Report: "+name);
		    }
		}
    }

    /**
     * Global views only; attributes are stored as read, with absent ones as empty strings.
     */
    private void parseGlobalView(Node child) {
		ViewConfig vc = new ViewConfig();
		vc.name = ((Element)child).getAttribute("name");
		vc.type = ((Element)child).getAttribute("type");
		vc.view = ((Element)child).getAttribute("view");
		vc.frame = ((Element)child).getAttribute("frameset");
		vc.script = ((Element)child).getAttribute("script");
		vc.showOnSearch = ((Element)child).getAttribute("show-on-search");
		vc.validator = ((Element)child).getAttribute("validator-class");
		views.add(vc);
		log.debug("Added Global View: "+vc.name);
    }

    /**
     * Builds one MenuConfig and, as a side effect, registers each of its queues in the queues and
     * activities maps that getQueueDetails and getActivityDetails read. Column-set children leave
     * only placeholders here; expandAllColumnSets fills them in after the whole file is read.
     */
    private MenuConfig parseMenu(Node child) throws Exception {
    	log.debug("Adding menu");
    	MenuConfig mc = new MenuConfig();
		mc.name = ((Element)child).getAttribute("name");
    	log.debug("Adding Menu: "+mc.name);		
    	NodeList schildren = child.getChildNodes();
		for (int sc=0; sc<schildren.getLength(); sc++) {
		    Node schild = schildren.item(sc);
		    if (schild.getNodeName().equals("queue")) {
				String name = ((Element)schild).getAttribute("name");
				// The queue's own activity attribute comes first; additional-activity texts are
				// appended in order below.
				ArrayList alActivity = new ArrayList();
				alActivity.add(((Element)schild).getAttribute("activity"));
				String override = ((Element)schild).getAttribute("override-global");
				String maxOptionalColumnsNo = ((Element)schild).getAttribute("max-optional-columns-no");
				// A missing attribute arrives as an empty string, not null, so it reaches parseInt
				// and falls to Integer.MAX_VALUE through the catch, the same value that none
				// gives.
				if(maxOptionalColumnsNo == null || "none".equals(maxOptionalColumnsNo)){
					maxOptionalColumnsNo = "" + Integer.MAX_VALUE;
				}				
				log.debug("Adding Queue: "+mc.name+"."+name +
						" with the following attributes: " +
							" maxOptionalColumnsNo = " +
							maxOptionalColumnsNo );
														
				QueueConfig qc = new QueueConfig();
				qc.displayName = name;
				// The full name joins menu and queue names with a dot, so the same queue name
				// under two menus stays distinct.
				qc.name = mc.name+"."+name;
				qc.activity = alActivity;
				try{ 
					qc.maxOptionalColumnsNo = Integer.parseInt(maxOptionalColumnsNo);
				}catch(NumberFormatException nfe){
					// the attribute is not a number
					qc.maxOptionalColumnsNo = Integer.MAX_VALUE; 
				}
				// A missing override-global is an empty string and reads as false.
				if (override.equalsIgnoreCase("true")) {
					qc.override = true;
				} else {
			    	qc.override = false;
				}
				
				// Columns and column-set placeholders share one ordered list, so their relative
				// order in the queue element decides the final column order.
				NodeList qchildren = schild.getChildNodes();
				for (int qi=0; qi<qchildren.getLength(); qi++) {
						Node qchild = qchildren.item(qi);
						if (qchild.getNodeName().equals("role")) {
					    	parseRole(qchild, qc);
						} else if (qchild.getNodeName().equals("column-set")) {
							String columnSetName = ((Element)qchild).getAttribute("name");
							// Stores a placeholder row, with label "column-set" and the set's name
							// as its variable. expandAllColumnSets later replaces it with the
							// set's columns.
							parseColumn("column-set", columnSetName, "default-visible", qc);
						}else if (qchild.getNodeName().equals("column")) {
					    	String disp = ((Element)qchild).getAttribute("display");
					    	String varn = ((Element)qchild).getAttribute("variable");
					    	String visibility = ((Element)qchild).getAttribute("visibility");	    
					    	parseColumn(disp, varn, visibility, qc);	
						} else if (qchild.getNodeName().equals("additionalcolumn")) {
					    	String varName = ((Element)qchild).getAttribute("name");
					    	qc.additionalVariables.add(varName);
					    	log.debug("Adding variable: " + varName);
						} else if (qchild.getNodeName().equals("view")) {
					    	ViewConfig vc = new ViewConfig();
					    	vc.name = ((Element)qchild).getAttribute("name");
					    	vc.type = ((Element)qchild).getAttribute("type");
					    	vc.view = ((Element)qchild).getAttribute("view");
					    	vc.frame = ((Element)qchild).getAttribute("frameset");
					    	vc.script = ((Element)qchild).getAttribute("script");
					    	vc.showOnSearch = ((Element)qchild).getAttribute("show-on-search");
					    	vc.validator = ((Element)qchild).getAttribute("validator-class");
					    	log.debug("Added View: "+vc.name + " to queue: "+qc.name);
					    	qc.views.add(vc);
						}
						else if (qchild.getNodeName().equals("additional-activity")) {
					    	alActivity.add(AbstractDomParserObject.getNodeText(qchild).trim());
						}
				}
				mc.queues.add(qc);
			    	// A queue with an existing full name replaces the map entry, though the
			    	// earlier one stays in its menu's queue list.
			    	queues.put(qc.name, qc);
			    	// Only the first queue to list an activity is recorded for it.
			    	for (Iterator ai = qc.activity.iterator(); ai.hasNext(); ) {
				    	String name1 = (String)ai.next();
			    		if (activities.get(name1) == null) {
							activities.put(name1, qc);
			    		}
			    	}
		    }
		}
		
		return mc;
    }
    
    /**
     * Column sets hold ordinary columns only; parseColumn applies the same duplicate and
     * visibility rules as for queues.
     */
    private ColumnSetConfig parseColumnSet(Node child) throws Exception {
    	log.debug("Adding column set");
    	ColumnSetConfig columnSet = new ColumnSetConfig();
    	columnSet.name = ((Element)child).getAttribute("name");
    	
    	log.debug("Adding Column Set: "+columnSet.name);		
    	NodeList colChildren = child.getChildNodes();
		for (int sc=0; sc<colChildren.getLength(); sc++) {
			Node colChild = colChildren.item(sc);
			if (colChild.getNodeName().equals("column")) {
		    	String disp = ((Element)colChild).getAttribute("display");
		    	String varn = ((Element)colChild).getAttribute("variable");
		    	String visibility = ((Element)colChild).getAttribute("visibility");
		    	parseColumn(disp, varn, visibility, columnSet);
			}
		}
		return columnSet;
    }
    /**
     * Inserts a set's columns where its placeholder sits at columnSetIndex, pushing the
     * placeholder right; the caller removes it afterwards. A variable already before the
     * placeholder moves into the set's place with the set's label and visibility, while one after
     * it is kept and the set's copy is dropped. Example: queue [A, S] with S = [A, B] removes A at
     * 0, drops the index to 0, inserts A then B for [A, B, S], and the caller removes S.
     */
    private void expandColumnSet(String columnSetName, int columnSetIndex, QueueConfig qc) {
    	//check if columnSetName exists
    	if(columnSetName == null || columnSetName.length() == 0){
    		log.error("ScritturaConfig: expandColumnSet failed: invalid column-set name '" + columnSetName + "'");
    	}else{
	    	ColumnSetConfig csc =  (ColumnSetConfig) columnsSets.get(columnSetName);
	    	if(csc == null){
	    		log.error("ScritturaConfig: expandColumnSet failed: column-set name '" + columnSetName + "' does not exists.");
	    	}else{
	    		//check if variables already added
	    		for(int i = 0; i < csc.vars.size(); i++){
	    			String disp = (String) csc.labels.get(i);
	    			String varn = (String) csc.vars.get(i);
	    			String visibility = (String) csc.visibility.get(i);
	    			Boolean mandatory = (Boolean) csc.mandatory.get(i);
	    			Boolean visible = (Boolean) csc.visible.get(i);
	    			
	    			int position = columnSetIndex + i;
	    			
	    			// An existing variable is moved only when its last position lies before the
	    			// placeholder.
	    			if(qc.vars.contains(varn)) {
	    				int index = qc.vars.lastIndexOf(varn);
	    				if(index < columnSetIndex) {
	    					removeColumn(qc, index);
	    					// Removing an earlier column shifted the placeholder left by one, so
	    					// the base index moves with it before inserting.
	    					position = --columnSetIndex + i;
	    					addColumn(disp, varn, visibility, mandatory, visible, qc, position);
	    				}
	    			}else{
	    				addColumn(disp, varn, visibility, mandatory, visible, qc, position);
	    			}
	    		}
	    	}
    	}
    }
    /**
     * Repeats until no placeholder label remains in a queue, expanding the first one each time and
     * then removing it by set name; an unknown set name is logged by expandColumnSet and its
     * placeholder is still removed. Queues with no columns are skipped.
     */
    private void expandAllColumnSets() {
    	for(int i = 0; i < menus.size(); i++) {
	    	MenuConfig mc = (MenuConfig) menus.get(i);
	    	ArrayList queues = mc.queues;
	    	if(queues != null && queues.size() > 0) {
	    		for(int j = 0; j < queues.size(); j++) {
			    	QueueConfig qc = (QueueConfig) queues.get(j);
			    	
			    	if(qc != null && qc.vars.size() > 0 ){
			    		while(qc.labels.contains("column-set")) {
			    			int index = qc.labels.indexOf("column-set");
		    				String columnSetName = (String) qc.vars.get(index);
		    				expandColumnSet(columnSetName, index, qc);
		    				// Looks the placeholder up again, since the expansion inserted columns
		    				// in front of it.
		    				index = qc.vars.indexOf(columnSetName);
		    				removeColumn(qc, index);
			    		}
			    	}
	    		}
	    	}
    	}
    }
    
	/**
	 * Appends one column to the five parallel lists; a variable already present is removed first,
	 * so it ends up once, at the end, with its last definition. Visibility containing default
	 * makes the column optional, otherwise containing always makes it mandatory, and containing
	 * hidden makes it invisible. Example: always-hidden gives mandatory true and visible false; an
	 * empty value becomes default-visible, giving false and true.
	 */
	private void parseColumn(String disp, String varn, String visibility, ColumnsConfig cc) {
		//if varn is already added we should remove it 
		// and add it again so only the last occurrence is kept
		if (cc.vars.contains(varn)) {
			int index = cc.vars.lastIndexOf(varn);
			removeColumn( cc, index);
		}
		
		Boolean mandatory = Boolean.FALSE;
		Boolean visible = Boolean.TRUE;
		
		if (visibility==null || visibility.length()==0 ) visibility = "default-visible";
		
		if (visibility.indexOf("default") != -1) {
			mandatory = Boolean.FALSE;
		} else if (visibility.indexOf("always") != -1) {
			mandatory = Boolean.TRUE;
		}	    	
		if (visibility.indexOf("hidden") != -1) {
			visible = Boolean.FALSE;
		}
		
		addColumn(disp, varn, visibility, mandatory, visible, cc);	
	}
	
	/**
	 * Appends to labels, vars, visibility, mandatory and visible together; all five must stay the
	 * same length, with index i in each describing the same column.
	 */
	private void addColumn(String disp, String varn, String visibility, Boolean mandatory, Boolean visible, ColumnsConfig cc){
		cc.labels.add(disp);
	    cc.vars.add(varn);
	    cc.visibility.add(visibility);
	    cc.mandatory.add(mandatory);
	    cc.visible.add(visible);

	    log.debug("addColumn: Adding column: " + varn + " as " + disp + 
	    		" with visibility '" + visibility + "'" +
	    		" mandatory = '" + mandatory + "'" +
	    		" visible = '" + visible + "' ");		
	}
	
	/**
	 * Inserts at index in all five lists; the index may equal the current size to append, and
	 * anything outside 0 to size is logged with nothing added.
	 */
	private void addColumn(String disp, String varn, String visibility, Boolean mandatory, Boolean visible, ColumnsConfig cc, int index){
		if(index < 0 || index > cc.vars.size()){
			log.error("addColumn: Adding column failed. Reason: index out of bounds index =  " + index);
		}else{
			cc.labels.add(index, disp);
		    cc.vars.add(index, varn);
		    cc.visibility.add(index, visibility);
		    cc.mandatory.add(index, mandatory);
		    cc.visible.add(index, visible);
	
		    log.debug("addColumn: Adding column at index = " + index + ": " + varn + " as " + disp + 
		    		" with visibility '" + visibility + "'" +
		    		" mandatory = '" + mandatory + "'" +
		    		" visible = '" + visible + "' ");	
		}
	}
	
	
	
	/**
	 * Removes the same index from all five lists so they stay aligned; an out-of-range index is
	 * logged and nothing changes.
	 */
	private void removeColumn(ColumnsConfig cc, int index){
		if (index >= 0 && index < cc.vars.size()) {	
			String disp = (String) cc.labels.remove(index);
			String varn = (String) cc.vars.remove(index);
			String visibility = (String) cc.visibility.remove(index);
			Boolean mandatory = (Boolean) cc.mandatory.remove(index);
			Boolean visible = (Boolean) cc.visible.remove(index);
			log.debug(	"removeColumn: Removing column: " + varn + " as " + disp + 
	    			" with visibility '" + visibility + "'" +
	    			" mandatory = '" + mandatory + "'" +
	    			" visible = '" + visible + "' ");
		}else{
			log.error("removeColumn: Removing column failed. Reason: index out of bounds index =  " + index);
		}		
	}
	
	/**
	 * Installs the callback ReportHelper uses to turn product-instance variables into SQL value
	 * text. For each requested name it maps the variable to a literal from the instance's data:
	 * quoted when the definition is unknown or its type needs quotes, bare otherwise, and NULL for
	 * an empty bare value or a variable the instance lacks. Any failure is rethrown as a
	 * RuntimeException carrying only the original's text.
	 */
	private void setReportVariableLookup() {
		ReportHelper.setVariableLookup(
			new ReportHelper.VariableLookup() {
				public void setStatement (HashMap map, Integer piid, String[] vars) {
					try {
						// Loads the instance by primary key; a missing instance throws and ends up
						// as the RuntimeException below.
						ProductInstanceLocal pi = ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(piid);
						HashMap varData = pi.getVariableData();
						for (int i=0; i<vars.length; i++) {
							VariableData data = (VariableData)varData.get(vars[i]);
							if (data != null) {
								VariableDefinition vdef = FATableHelper.findVariableDef(vars[i]);
								String theValue;
								// Built-in and system variables use their raw stored string;
								// others are converted through their definition, and a conversion
								// failure gives the text Undefined.
								if (VariableNameHelper.isBuiltinOrSystem(vars[i])) {
									theValue = data.valueStr;
								} else {
									try {
										theValue = ProductVariableBean.toStorageString(vdef, data);
									} catch (Exception ex) {
										log.warn("Cannot access value for variable " + vdef.getInternalName() + ": " + data.valueStr, ex);
										theValue = "Undefined";
									}
								}
								
								boolean needsQuotes;
								// Without a definition the value is quoted.
								if (vdef == null) {
									needsQuotes = true;
								} else {
									VariableImpl vimpl = VariableImpl.getImpl(vdef.getValueType());
									needsQuotes = vimpl.SQLNeedsQuotes();
								}
								if (needsQuotes) {
									map.put(vars[i], ProductVariableBean.makeStringLiteral(theValue));
								} else {
									// An empty unquoted value becomes NULL rather than an empty
									// SQL token.
									if (theValue.length() > 0) {
										map.put(vars[i], theValue);
									} else {
										map.put(vars[i], "NULL");
									}
								}
							} else {
								// A variable the instance holds no data for is also written as
								// NULL.
								map.put(vars[i], "NULL");
							}
						}
					} catch (Exception ex) {
						throw new RuntimeException(ex.toString());
					}
				}
			}
		);
	}
	
	/**
	 * Stateless: the thread name comes from the name attribute, and a thread-role with access
	 * write becomes a writer, while any other access value, including an absent one, makes it a
	 * reader.
	 */
	public static AnnotationConfig parseAnnotation(Node aNode) {
		AnnotationConfig ac = new AnnotationConfig();
        ac.threadName = ((Element)aNode).getAttribute("name");
		NodeList roles = aNode.getChildNodes();
		for (int ri=0; ri<roles.getLength(); ri++) {
	    		Node role = roles.item(ri);
	    		if (role.getNodeName().equals("thread-role")) {
				String roleName = ((Element)role).getAttribute("name");
				String access = ((Element)role).getAttribute("access");
				if (access.equals("write"))
		    			ac.writeRoles.add(roleName);
				else
		    			ac.readRoles.add(roleName);
	    		}
		}
		return ac;
    }

    /**
     * Same access rule as parseAnnotation, applied to the search-role children of a search
     * category.
     */
    public static SearchConfig parseSearch(Node aNode) {
    	SearchConfig ac = new SearchConfig();
        ac.category = ((Element)aNode).getAttribute("name");
		NodeList roles = aNode.getChildNodes();
		for (int ri=0; ri<roles.getLength(); ri++) {
	    		Node role = roles.item(ri);
	    		if (role.getNodeName().equals("search-role")) {
				String roleName = ((Element)role).getAttribute("name");
				String access = ((Element)role).getAttribute("access");
				if (access.equals("write"))
		    			ac.writeRoles.add(roleName);
				else
		    			ac.readRoles.add(roleName);
	    		}
		}
		return ac;
    }

    /**
     * An absent access attribute is an empty string, which is neither null nor write, so such a
     * role is read-only; only write grants write access. Each non-empty condition takes the next
     * condId and records the queue's full name; with several condition elements the last sets
     * condition and override, yet each non-empty one still uses up an id.
     */
    private void parseRole(Node qchild, QueueConfig qc) throws Exception {
		RoleConfig rc = new RoleConfig();
		rc.role = ((Element)qchild).getAttribute("name");
		if (rc.role == null)
			rc.role = "";
		rc.role = rc.role.trim();
		String access = ((Element)qchild).getAttribute("access");
		if (access == null || access.equals("write"))
		    rc.readonly = false;
		else
		    rc.readonly = true;
		NodeList rchildren = qchild.getChildNodes();
		for (int ri=0; ri<rchildren.getLength(); ri++) {
		    	Node rchild = rchildren.item(ri);
            	if (rchild.getNodeName().equals("condition")) {
					String roleOverride = ((Element)rchild).getAttribute("override-global");
					if (roleOverride.equalsIgnoreCase("true")) {
						rc.override = true;
					} else {
				    	rc.override = false;
					}
					
					rc.condition = AbstractDomParserObject.getNodeText(rchild).trim();
					if (rc.condition != null  &&  rc.condition.length() > 0){
						rc.condId = condId++;
						rc.qcname = qc.name; //add the queue per role
					}
            	} 
            	else if (rchild.getNodeName().equals("view")) {
                    ViewConfig vc = new ViewConfig();
                    vc.name = ((Element)rchild).getAttribute("name");
                    vc.type = ((Element)rchild).getAttribute("type");
                    vc.view = ((Element)rchild).getAttribute("view");
                    vc.script = ((Element)rchild).getAttribute("script");
                    vc.frame = ((Element)rchild).getAttribute("frameset");
                    vc.showOnSearch = ((Element)rchild).getAttribute("show-on-search");
                    vc.validator = ((Element)rchild).getAttribute("validator-class");
                    rc.views.add(vc); 
                    log.debug("Added View: "+vc.name + " to role: "+rc.role);
                }
		}
		
		log.debug("Added Queue Role: "+rc);
		qc.roles.add(rc);
    }

    /**
     * Global roles keep only a name and a condition; a non-empty condition takes the next condId
     * from the counter shared with queue roles.
     */
    private void parseGlobalRole(Node child) throws Exception {
		RoleConfig rc = new RoleConfig();
		rc.role = ((Element)child).getAttribute("name");
		NodeList rchildren = child.getChildNodes();
		for (int ri=0; ri<rchildren.getLength(); ri++) {
		    	Node rchild = rchildren.item(ri);
            	if (rchild.getNodeName().equals("condition")) {
            		rc.condition = AbstractDomParserObject.getNodeText(rchild).trim();
					if (rc.condition != null  &&  rc.condition.length() > 0) {
						rc.condId = condId++;
					}
            	}
		}
		globalRoles.add(rc);
		log.debug("Added Global Role: "+rc);
    }

    /**
     * getSqlWhere is called for its effect on the role before isValid is read; every role is
     * checked even after a failure, so each invalid one is logged.
     */
    private boolean checkRoles() {
		boolean ok = true;
		for (Iterator it = globalRoles.iterator(); it.hasNext(); ) {
		    RoleConfig rc = (RoleConfig)it.next();
		    rc.getSqlWhere();
		    if (!rc.isValid()) {
				ok = false;
				log.error("Global role ignored due to errors during initialization: " + rc);
		    }
		}
		for (Iterator qit = queues.values().iterator(); qit.hasNext(); ) {
		    QueueConfig qc = (QueueConfig)qit.next();
		    for (Iterator it = qc.roles.iterator(); it.hasNext(); ) {
				RoleConfig rc = (RoleConfig)it.next();
				rc.getSqlWhere();
				if (!rc.isValid()) {
				    ok = false;
				    log.error("Queue role ignored due to errors during initialization: " + rc);
				}
		    }
		}
		return ok;
    }

    public String getMessageProcess() {
    	return messageProcess;
    }

    public String getMessageActivity() {
    	return messageActivity;
    }

    public String getV2FontColor() {
    	return v2FontColor;
    }

    public String getV2SysFontColor() {
    	return v2SysFontColor;
    }

    public String getUserPreferenceManager() {
    	return userPreferenceManager;
    }

    public ArrayList getMessageTypes() {
    	return messageTypes;
    }

    public ArrayList getAnnotations() {
	return annotations;
    }

    public String getMonitorFolder() {
		return monitorFolder;
    }

    public String getMonitorExt() {
    	return monitorExt;
    }

    public ArrayList getSearches() {
	return searches;
    }

    public boolean getAllowUserSavedSearches() {
	return allowUserSearchSaves;
    }

     /**
      * Returns the first queue's throttle, the same value as getTradeThrottle(1).
      */
     public long getTradeThrottle() {
    	return tradeThrottle[0];
    }

    /**
     * Queue ids run from 1 to 5 and map to array indexes 0 to 4; other ids throw.
     */
    public void setTradeThrottle(int id, int newThrottle) {
	if (id < 1 || id > 5)
	    throw new IndexOutOfBoundsException("Only 5 queues are defined");
	tradeThrottle[id - 1] = newThrottle;
    }

    /**
     * Same 1 to 5 id range as setTradeThrottle.
     */
    public long getTradeThrottle(int id) {
	if (id < 1 || id > 5)
	    throw new IndexOutOfBoundsException("Only 5 queues are defined");
	return tradeThrottle[id - 1];
    }
    
    public String getRefreshSecs() {
    	return refreshSecs;
    }
    
    public int getLockExpirationSecs() {
    	return lockExpirationSecs;
    }
    
    /**
     * Defaults used when the scratchpad attributes are empty.
     */
    private String scratchpad = "/opt/scrittura3/jsptemp";
    private String scratchpadTemplate = "/opt/scrittura3/temp/scrittura-web";
    private boolean templatesInDocManager = false;
    /**
     * Overwritten in milliseconds from template-recheck-secs when that attribute parses as a
     * number.
     */
    private long templateRecheck = 60;

    public String getScratchpad() {
    	return scratchpad;
    }

    public String getScratchpadTemplate() {
    return scratchpadTemplate;
    }

    public boolean getTemplatesInDocManager() {
    return templatesInDocManager;
    }

    public long getTemplateRecheck() {
    return templateRecheck;
    }

    public boolean getUpperSearches() {
    return useUpperSearch;
    }

    public boolean getUpper() {
    return useUpper;
    }
    
    public int getFaDefaultLength(){
	return faDefaultLength;
    }
    
	/**
	 * Returns the array itself; null when no indexVariable element was read.
	 */
	public String[] getIndexVar(){
		return this.indexVar;
	}
	
	public int getRecordSize(){
	    return this.recordSize;
	}
	
	 public boolean isClustered(){
		return this.clustered;
	 }

    public HashMap getImageProcessors() {
	return this.imageProcessorList;
    }
}
