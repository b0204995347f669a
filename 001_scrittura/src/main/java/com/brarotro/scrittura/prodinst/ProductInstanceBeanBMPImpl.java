/*
 * Bean-managed entity for a trade. ejbLoad reads the attributes from SCRITTURA_PRODINST, and
 * ejbStore writes them back and mirrors VERSION, DMSDOC and LOCKUSER into FA_0. Variables are read
 * lazily by loadVars from every storage the product definition names, and saved by saveVars only
 * when varsChanged is set. Every value change goes through put (typing, previous value, change
 * flags) and then setVar (update sequence, audit); setValue and setValues validate first. Searches
 * build a Select over SCRITTURA_PRODINST left-joined to the FA tables their variables live in. All
 * SQL goes through the static query and update helpers, which use testCon when it is set.
 */
package com.brarotro.scrittura.prodinst;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.scrittura.config.AnnotationConfig;
import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.proddef.LegalValues;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.ValidationAction;
import com.brarotro.scrittura.proddef.ValidationRegexp;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.proddef.VariableValidation;
import com.brarotro.scrittura.remote.AnnotationData;
import com.brarotro.scrittura.remote.CRIDMismatchException;
import com.brarotro.scrittura.remote.ExternalDataStorage;
import com.brarotro.scrittura.remote.ExternalVariableStorage;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstance;
import com.brarotro.scrittura.remote.ProductInstanceData;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.Reference;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.scrittura.remote.VariableConstants;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.scrittura.remote.VersionMismatchException;
import com.brarotro.scrittura.remote.WorklistData;
import com.brarotro.scrittura.search.Search;
import com.brarotro.scrittura.util.RunInternalWordML;
import com.brarotro.scrittura.util.ScritturaBSHEvaluator;
import com.brarotro.scrittura.util.VariableNameHelper;
import com.brarotro.scrittura.util.WordMLDocumentHelper;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditException;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.tools.remote.CounterTool;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.brarotro.xml.WordMLDocument;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

/**
 * The product instance (trade): a BMP entity over SCRITTURA_PRODINST (attributes, lock, update
 * sequence), its variables (a map of VariableData kept by the ExternalVariableStorage its variables
 * name, BlobExternalData by default, and copied as text into the VAR<id> columns of the FA tables for
 * searches), its annotations (SCRITTURA_ANNOTATION), references (Reference bean) and queue membership
 * (WF_QMEMBERS). Serves the remote and local views and homes.
 */
public class ProductInstanceBeanBMPImpl implements EntityBean {
	private static Category log = Category.getInstance(ProductInstanceBeanBMPImpl.class);
	/**
	 * This order binds insertRow's ten parameters and the r[0] to r[9] indexes read in ejbLoad, so
	 * a column must be added to all three places together.
	 */
	private static final String FIELDS = "PIID, CRID, VERSION, PRODTYPE, DMSFOLDER, DMSDOC, UPDSEQ, UPDUSER, LOCKTIME, LOCKUSER";
	/**
	 * Holds the table.column pairs already ensured in this JVM, so faColumn runs its DDL at most
	 * once per column per process. It is shared by all instances and guarded by synchronizing on
	 * it.
	 */
	private static final HashSet faColumns = new HashSet();

	/** for out-of-container tests: used instead of the DataSource when set */
	public static Connection testCon = null;

	private EntityContext ctx;
	private Integer piid;
	private String crid;
	private int version;
	private String productType;
	private Integer dmsFolder;
	private Integer dmsDoc;
	private int updateSeq;
	private String updateUser;
	private Date lockTime;
	private String lockUser;
	/** variable name to VariableData, read on first use */
	private HashMap vars;
	/**
	 * Set by every change to vars that must be stored. ejbStore saves variables only when it is
	 * true, and saveVars clears it after a full save.
	 */
	private boolean varsChanged;

	// ---- life cycle ----

	public Integer ejbCreate(HashMap values) throws CreateException {
		ProductDefinition def;
		String prodId = (String) values.get(VariableConstants.PRODID_VAR);
		try {
			// An unknown product stops creation before any row is inserted.
			def = ProductFactory.getProductDef(prodId);
		} catch (Exception e) {
			throw new CreateException("Unknown product " + prodId + ": " + e.getMessage());
		}
		crid = (String) values.get(VariableConstants.CRID_VAR);
		// A null piid makes insertRow draw a new id from the "prodinst" counter.
		piid = null;
		productType = prodId;
		version = 1;
		// The row is inserted before any variable exists, so piid is known when VariableData
		// entries and PIID_VAR are filled.
		insertRow();
		vars = new HashMap();
		Iterator i = def.getVariables().values().iterator();
		while (i.hasNext()) {
			VariableDefinition vdef = (VariableDefinition) i.next();
			// Defaults are set on every element of array variables, through names(). put here
			// neither audits nor marks the trade changed; saveVars below writes them.
			if (vdef.getDefaultValue() != null)
				for (Iterator n = names(vdef).iterator(); n.hasNext();)
					put((String) n.next(), vdef.getDefaultValue());
		}
		// The caller's values are copied, then overridden by CRID, product name, version "1" and
		// PIID. A caller passing version "5" still creates version 1.
		HashMap init = new HashMap(values);
		init.put(VariableConstants.CRID_VAR, crid);
		init.put(VariableConstants.PRODNAME_VAR, def.getName());
		init.put(VariableConstants.VERS_VAR, "1");
		init.put(VariableConstants.PIID_VAR, piid.toString());
		try {
			for (i = init.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				Object value = init.get(name);
				// Validated with the initiation actions. A null value is checked as empty text,
				// which every validation lets pass. A refusal turns into CreateException.
				validate(name, value == null ? "" : value.toString(), true);
				put(name, value);
			}
		} catch (ValidationException e) {
			throw new CreateException(e.getMessage());
		}
		// Writes the defaults and initial values to their storages and the FA tables in one go.
		saveVars();
		return piid;
	}

	public void ejbPostCreate(HashMap values) throws CreateException {
		// The creation audit is written here, once the entity has its context.
		audit("Created", "create");
		try {
			ProductDefinition def = ProductFactory.getProductDef(productType);
			// A work item starts only inside a container (ctx set) and only when the product names
			// a workflow process. setVar stores the work item id and marks the trade for saving in
			// ejbStore.
			if (ctx != null && def.getWorkflowProcessId() != null && def.getWorkflowProcessId().length() > 0) {
				int wi = IpiWorkflowFactoryUtil.getFactory().getWorkflowClientLocalHome().create()
					.startWorkitem("prodinst", piid, def.getWorkflowProcessId(), def.getActivityId());
				setVar(VariableConstants.WFWITEMID_VAR, Integer.toString(wi));
			}
		} catch (Exception e) {
			// Any failure to start the work item becomes EJBException, a system exception that
			// ends the create call.
			throw new EJBException("Cannot start the work item of " + crid + ": " + e, e);
		}
	}

	/** a trade brought back from its attributes (resurrection); its variables are saved by the caller */
	public Integer ejbCreate(ProductInstanceData data) throws CreateException {
		// Resurrection keeps the given piid, because insertRow draws a counter id only when piid
		// is null.
		piid = data.piid;
		crid = data.crid;
		version = data.version;
		productType = data.productType;
		dmsFolder = data.dmsFolder;
		dmsDoc = data.dmsDoc;
		lockUser = data.lockUser;
		lockTime = data.lockTime;
		insertRow();
		// An empty map, rather than null, keeps loadVars from reading the storages for this new
		// instance.
		vars = new HashMap();
		return piid;
	}

	public void ejbPostCreate(ProductInstanceData data) {
	}

	private void insertRow() throws CreateException {
		try {
			// CRIDs must be unique. Any existing row gives DuplicateKeyException, a
			// CreateException that the catch below passes on unchanged.
			if (query("SELECT PIID FROM SCRITTURA_PRODINST WHERE CRID = ?", crid).size() > 0)
				throw new DuplicateKeyException("A trade with CRID " + crid + " exists");
			if (piid == null)
				piid = new Integer(new CounterTool().getNextId("prodinst"));
			// Records the caller as the last updater; outside a container this is null.
			updateUser = getPrincipal();
			update("INSERT INTO SCRITTURA_PRODINST (" + FIELDS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", piid, crid,
				version, productType, dmsFolder, dmsDoc, updateSeq, updateUser, ts(lockTime), lockUser);
			// The FA_0 row is created with the trade so ejbStore's UPDATE finds it. Searches
			// always join FA_0.
			update("INSERT INTO FA_0 (PIID, VERSION, DMSDOC, LOCKUSER) VALUES (?, ?, ?, ?)", piid, version, dmsDoc, lockUser);
		} catch (CreateException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public Integer ejbFindByPrimaryKey(Integer key) throws FinderException {
		// Both single finders throw ObjectNotFoundException when no row matches. The CRID finder
		// returns the first PIID found.
		return (Integer) findOne("SELECT PIID FROM SCRITTURA_PRODINST WHERE PIID = ?", key);
	}

	public Integer ejbFindByCommonRefId(String crid) throws FinderException {
		return (Integer) findOne("SELECT PIID FROM SCRITTURA_PRODINST WHERE CRID = ?", crid);
	}

	public Collection ejbFindByDocMgrFolder(Integer folder) throws FinderException {
		ArrayList keys = new ArrayList();
		// Returns an empty collection, not an exception, when no trade uses the folder.
		for (Object[] row : queryF("SELECT PIID FROM SCRITTURA_PRODINST WHERE DMSFOLDER = ?", folder))
			keys.add(row[0]);
		return keys;
	}

	private Object findOne(String sql, Object key) throws FinderException {
		List<Object[]> rows = queryF(sql, key);
		if (rows.isEmpty())
			throw new ObjectNotFoundException("No product instance " + key);
		return rows.get(0)[0];
	}

	public void ejbLoad() {
		piid = (Integer) ctx.getPrimaryKey();
		try {
			List<Object[]> rows = query("SELECT " + FIELDS + " FROM SCRITTURA_PRODINST WHERE PIID = ?", piid);
			if (rows.isEmpty())
				throw new NoSuchEntityException("No product instance " + piid);
			Object[] r = rows.get(0);
			crid = (String) r[1];
			// Read through Number because the driver may return any numeric type for these
			// columns.
			version = ((Number) r[2]).intValue();
			productType = (String) r[3];
			dmsFolder = (Integer) r[4];
			dmsDoc = (Integer) r[5];
			updateSeq = ((Number) r[6]).intValue();
			updateUser = (String) r[7];
			// LOCKTIME may be null for an unlocked trade; the lock attributes keep that null.
			lockTime = r[8] == null ? null : new Date(((Timestamp) r[8]).getTime());
			lockUser = (String) r[9];
			// The variable cache is dropped on every load and read again on first use, so values
			// cached before this load are not kept.
			vars = null;
			varsChanged = false;
		} catch (EJBException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void ejbStore() {
		try {
			update("UPDATE SCRITTURA_PRODINST SET CRID = ?, VERSION = ?, PRODTYPE = ?, DMSFOLDER = ?, DMSDOC = ?, UPDSEQ = ?,"
				+ " UPDUSER = ?, LOCKTIME = ?, LOCKUSER = ? WHERE PIID = ?", crid, version, productType, dmsFolder, dmsDoc,
				updateSeq, updateUser, ts(lockTime), lockUser, piid);
			// Keeps the FA_0 copies of version, default document and lock holder in step for
			// searches.
			update("UPDATE FA_0 SET VERSION = ?, DMSDOC = ?, LOCKUSER = ? WHERE PIID = ?", version, dmsDoc, lockUser, piid);
			// Variables are written only when something changed them since the last load or save.
			if (varsChanged)
				saveVars();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void ejbRemove() {
		// Taken from the context, since the instance's fields may not describe this trade yet.
		piid = (Integer) ctx.getPrimaryKey();
		try {
			// Variables are read first so the removal audit can still take its activity from the
			// current queue and process.
			loadVars();
			for (Iterator i = storages().values().iterator(); i.hasNext();) {
				Object s = i.next();
				if (s instanceof ExternalVariableStorage)
					((ExternalVariableStorage) s).deleteProduct(piid);
			}
			// The ! escapes the underscore, so the pattern matches every table whose name starts
			// with FA_, including those that faColumn added.
			for (Iterator i = query("SELECT DISTINCT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME LIKE 'FA!_%' ESCAPE '!'").iterator(); i.hasNext();)
				update("DELETE FROM " + ((Object[]) i.next())[0] + " WHERE PIID = ?", piid);
			update("DELETE FROM SCRITTURA_ANNOTATION WHERE PIID = ?", piid);
			update("DELETE FROM WF_QMEMBERS WHERE PIID = ?", piid);
			update("DELETE FROM SCRITTURA_PRODINST WHERE PIID = ?", piid);
			// Audited after the rows are gone; the audit uses the variables read above.
			audit("Removed", "delete");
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
		// Passivation drops the cached variables; they are read from the storages again on next
		// use.
		vars = null;
	}

	// ---- attributes ----

	public String getCommonRefId() {
		return crid;
	}

	public void setCommonRefId(String crid) {
		this.crid = crid;
	}

	public Integer getProdinstId() {
		return piid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public Integer getDocmgrFolder() {
		return dmsFolder;
	}

	public void setDocmgrFolder(Integer value) {
		dmsFolder = value;
	}

	public Integer getDocmgrDoc() {
		return dmsDoc;
	}

	public void setDocmgrDoc(Integer value) {
		dmsDoc = value;
	}

	public Date getCurrentLockTime() {
		return lockTime;
	}

	public void setCurrentLockTime(Date time) {
		lockTime = time;
	}

	public String getCurrentLockUser() {
		return lockUser;
	}

	public void setCurrentLockUser(String user) {
		lockUser = user;
	}

	public int getUpdateSequence() {
		return updateSeq;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void bumpUpdate() {
		// Each stored variable change raises the sequence by one and records the caller; ejbStore
		// writes both.
		updateSeq++;
		updateUser = getPrincipal();
	}

	public ProductInstanceData getData() {
		ProductInstanceData d = new ProductInstanceData();
		d.piid = piid;
		d.crid = crid;
		d.version = version;
		d.productType = productType;
		d.updateSeq = updateSeq;
		d.updateUser = updateUser;
		d.dmsFolder = dmsFolder;
		d.dmsDoc = dmsDoc;
		d.lockUser = lockUser;
		d.lockTime = lockTime;
		return d;
	}

	public EJBContext getContext() {
		return ctx;
	}

	// ---- security and locks ----

	public String getPrincipal() {
		// Outside a container there is no context, so the principal, and with it lock holders and
		// updaters, are null.
		return ctx == null ? null : ctx.getCallerPrincipal().getName();
	}

	public boolean inRole(String role) {
		return ctx.isCallerInRole(role);
	}

	public boolean canEdit(String identifier) {
		// Another user's unexpired lock refuses every edit. Otherwise the variable's edit role
		// decides; no definition or an empty role lets anyone edit.
		if (lockUser != null && lockUser.length() > 0 && !lockUser.equals(getPrincipal()) && !lockExpired())
			return false;
		VariableDefinition vdef = varDef(identifier);
		return vdef == null || vdef.getEditRole() == null || vdef.getEditRole().length() == 0 || inRole(vdef.getEditRole());
	}

	public void setLock() throws ValidationException {
		String user = getPrincipal();
		// The caller may take a free lock, renew their own, or take over an expired one.
		if (lockUser != null && lockUser.length() > 0 && !lockUser.equals(user) && !lockExpired())
			throw new ValidationException(crid + " is locked by " + lockUser);
		lockUser = user;
		lockTime = new Date();
		// The in-memory check may be stale, so the conditional UPDATE decides. On refusal the real
		// holder and time are read back before the exception, so the bean matches the database.
		if (!setLockInDb()) {
			try {
				Object[] r = query("SELECT LOCKUSER, LOCKTIME FROM SCRITTURA_PRODINST WHERE PIID = ?", piid).get(0);
				lockUser = (String) r[0];
				lockTime = r[1] == null ? null : new Date(((Timestamp) r[1]).getTime());
			} catch (Exception e) {
				throw new EJBException(e);
			}
			throw new ValidationException(crid + " was locked by another user");
		}
	}

	/** takes the lock in the database unless another user holds it; false when refused */
	public boolean setLockInDb() {
		try {
			// Locks taken before this instant count as expired. For example, with 600 seconds, a
			// lock older than ten minutes can be taken over.
			Timestamp expired = new Timestamp(System.currentTimeMillis() - 1000L * lockExpirationSecs());
			// Succeeds only if exactly one row met the condition of free, own or expired lock.
			return update("UPDATE SCRITTURA_PRODINST SET LOCKUSER = ?, LOCKTIME = ? WHERE PIID = ?"
				+ " AND (LOCKUSER IS NULL OR LOCKUSER = '' OR LOCKUSER = ? OR LOCKTIME < ?)",
				lockUser, ts(lockTime), piid, lockUser, expired) == 1;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void clearLock(boolean force) {
		// Clears the lock in memory only; ejbStore writes it. Without force, only the holder or a
		// trade without a lock holder is cleared.
		if (force || lockUser == null || lockUser.equals(getPrincipal())) {
			lockUser = null;
			lockTime = null;
		}
	}

	private boolean lockExpired() {
		// A zero or negative expiration means locks never expire by this test. With 300 seconds, a
		// lock taken 400 seconds ago has expired.
		return lockTime != null && lockExpirationSecs() > 0
			&& lockTime.getTime() < System.currentTimeMillis() - 1000L * lockExpirationSecs();
	}

	private static int lockExpirationSecs() {
		// Under testCon the expiration is 0, so no lock expires in the in-memory test.
		return testCon != null ? 0 : ScritturaConfig.getInstance().getLockExpirationSecs();
	}

	// ---- values ----

	public Object getValue(String identifier) {
		VariableData d = var(identifier);
		return d == null ? null : d.value;
	}

	public Object getValue(String identifier, boolean useCache) {
		// Drops the cache so the value is read from storage, but only when nothing unsaved is
		// pending, so pending changes are never lost.
		if (!useCache && !varsChanged)
			vars = null;
		return getValue(identifier);
	}

	public Object getGenValue(String identifier) {
		VariableData d = var(identifier);
		// Prefers the value last used for generation and falls back to the current value; an
		// unknown variable gives null.
		return d == null ? null : d.lastGenValue != null ? d.lastGenValue : d.value;
	}

	public Object getObjectValue(String identifier) {
		return getValue(identifier);
	}

	public String getDisplayValue(String identifier, boolean full) {
		VariableData d = var(identifier);
		// Never null: an unknown variable or a missing text gives "".
		return d == null || d.valueStr == null ? "" : d.valueStr;
	}

	public String getLastDisplayValue(String identifier) {
		VariableData d = var(identifier);
		return d == null ? "" : d.lastValueStr != null ? d.lastValueStr : d.valueStr;
	}

	public String getGenDisplayValue(String identifier) {
		VariableData d = var(identifier);
		// Unlike getLastDisplayValue, an unknown variable gives null rather than "".
		return d == null ? null : d.lastGenValueStr != null ? d.lastGenValueStr : d.valueStr;
	}

	public Map getValueStringMap() {
		return getValueStringMap(false);
	}

	public Map getValueStringMapForGeneration() {
		HashMap map = new HashMap();
		for (Iterator i = loadVars().values().iterator(); i.hasNext();) {
			VariableData d = (VariableData) i.next();
			map.put(d.variableName, d.lastGenValueStr != null ? d.lastGenValueStr : d.valueStr);
		}
		return map;
	}

	public Map getValueStringMap(boolean includeNulls) {
		HashMap map = new HashMap();
		for (Iterator i = loadVars().values().iterator(); i.hasNext();) {
			VariableData d = (VariableData) i.next();
			// Blank-only text counts as empty. For example "  " maps to "", or to a single space
			// when includeNulls is set.
			if (d.valueStr != null && d.valueStr.trim().length() > 0)
				map.put(d.variableName, d.valueStr);
			else if (includeNulls)
				map.put(d.variableName, " ");
			else
				map.put(d.variableName, "");
		}
		return map;
	}

	public Map getValueObjectMap() {
		HashMap map = new HashMap();
		for (Iterator i = loadVars().values().iterator(); i.hasNext();) {
			VariableData d = (VariableData) i.next();
			map.put(d.variableName, d.value);
		}
		return map;
	}

	public HashMap getVariableData() {
		// A new map, but the VariableData objects in it are the cached ones, so changing them
		// changes this trade's values.
		return new HashMap(loadVars());
	}

	public void setValuesFromStringMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, VersionMismatchException {
		// Strings and other objects take the same path: put converts strings to the variable's
		// type and keeps other objects as given.
		setValues(values, validate);
	}

	public void setValuesFromObjectMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, VersionMismatchException {
		setValues(values, validate);
	}

	private void setValues(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, VersionMismatchException {
		Object c = values.get(VariableConstants.CRID_VAR);
		// Guards against values meant for another trade. A map naming a different CRID is refused
		// before anything changes.
		if (c != null && !c.toString().equals(crid))
			throw new CRIDMismatchException("Values of " + c + " given to " + crid);
		Object v = values.get(VariableConstants.VERS_VAR);
		// For example, values carrying version "2" given to version 3 are refused with
		// VersionMismatchException before anything is set.
		if (v != null && !v.toString().equals(Integer.toString(version)))
			throw new VersionMismatchException("Values of version " + v + " given to version " + version + " of " + crid);
		// All values are checked before any is set, so a refusal throws while the given values are
		// still unapplied.
		if (validate)
			for (Iterator i = values.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				validate(name, values.get(name) == null ? "" : values.get(name).toString(), false);
			}
		// Each value goes through setVar, so every real change gets its own audit entry and
		// sequence increment.
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			setVar(name, values.get(name));
		}
	}

	public void setValue(String identifier, Object value) throws ValidationException {
		validate(identifier, value == null ? "" : value.toString(), false);
		setVar(identifier, value);
	}

	/** sets one value, audits the change and marks the trade for saving */
	private void setVar(String name, Object value) {
		VariableData d = var(name);
		// The old text is captured before put overwrites it, for the audit message.
		String old = d == null ? "" : d.valueStr;
		// Unchanged values produce no audit, no sequence increment and no save.
		if (put(name, value)) {
			varsChanged = true;
			bumpUpdate();
			audit(name + ": old='" + (old == null ? "" : old) + "', new value= '" + var(name).valueStr + "'", getVariableAuditClass(name));
		}
	}

	public int isChanged(String varName) {
		VariableData d = var(varName);
		return d == null ? 0 : d.isChanged;
	}

	/** the flags are kept with the values, so clearing them is stored (without an audit or a new update sequence) */
	public void clearChangedFlags() {
		// The flags live inside the stored VariableData, so clearing them must be saved. Setting
		// varsChanged makes ejbStore do that.
		for (Iterator i = loadVars().values().iterator(); i.hasNext();)
			((VariableData) i.next()).isChanged = 0;
		varsChanged = true;
	}

	public String getVariableAuditClass(String var) {
		VariableDefinition vdef = varDef(var);
		return vdef == null ? "edit-detail" : vdef.getAuditType();
	}

	/** the subscript limit of dimension type (1 or 2) of the variable */
	public String getVarBase(String fieldName, int type) {
		VariableDefinition vdef = varDef(fieldName);
		if (vdef == null)
			return "";
		// Type 1 selects the first subscript limit, and any other number the second; an unknown
		// variable gives "".
		return type == 1 ? vdef.getSubscript1Limit() : vdef.getSubscript2Limit();
	}

	/** checks a new value against the validations of its definition: refuse throws, logAndWarn records the error */
	private void validate(String name, String text, boolean initiation) throws ValidationException {
		VariableDefinition vdef = varDef(name);
		// Validations are numbered from 0 and read until getValidation returns null; without a
		// definition nothing is checked.
		for (int n = 0; vdef != null && vdef.getValidation(n) != null; n++) {
			VariableValidation val = vdef.getValidation(n);
			ValidationAction action = initiation ? val.getOnInitiation() : val.getOnEdit();
			// A NONE action, empty text or a passing value skips the check, so empty text never
			// fails validation.
			if (action.equals(ValidationAction.NONE) || text.length() == 0 || valid(val, text))
				continue;
			String msg = name + ": " + (val.getFailureString().length() > 0 ? val.getFailureString() : "invalid value '" + text + "'");
			// Uses the configured failure text, or "invalid value" with the text itself when none
			// is set.
			if (action.equals(ValidationAction.REFUSE))
				throw new ValidationException(msg);
			log.warn(crid + ": " + msg);
			// For a non-refusing action the message is appended on a new line to the error
			// messages, and the errors flag is set to "true". This is done through put, so no
			// audit, but varsChanged makes it saved.
			VariableData e = var(VariableConstants.ERRORMSGS_VAR);
			put(VariableConstants.CONTAINSERRORS_VAR, "true");
			put(VariableConstants.ERRORMSGS_VAR, (e == null || e.valueStr == null || e.valueStr.length() == 0 ? "" : e.valueStr + "\n") + msg);
			varsChanged = true;
		}
	}

	private static boolean valid(VariableValidation val, String text) {
		// A zero length limit means no limit; with minLength 3, "ab" fails.
		if (val.getMinLength() > 0 && text.length() < val.getMinLength() || val.getMaxLength() > 0 && text.length() > val.getMaxLength())
			return false;
		LegalValues legal = val.getLegalValues();
		// An empty or missing legal-value list allows any text.
		if (legal.getValues() != null && legal.getValues().size() > 0 && !legal.getValues().contains(text))
			return false;
		for (Iterator i = val.getRegExp().iterator(); i.hasNext();) {
			ValidationRegexp re = (ValidationRegexp) i.next();
			// Each pattern must match, or must not match, as isMatch says. String.matches requires
			// the whole text to match.
			boolean found = re.isInterpretAsRegExp() ? text.matches(re.getMatchText()) : text.equals(re.getMatchText());
			if (found != re.isMatch())
				return false;
		}
		try {
			// With a numeric bound set, text that is not a number fails. For example "abc" against
			// min "0" is invalid.
			if (val.getMinValue() != null && Double.parseDouble(text) < Double.parseDouble(val.getMinValue())
				|| val.getMaxValue() != null && Double.parseDouble(text) > Double.parseDouble(val.getMaxValue()))
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	private VariableData var(String name) {
		return (VariableData) loadVars().get(name);
	}

	private static VariableDefinition varDef(String name) {
		try {
			return ProductFactory.getVariableDef(name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** the names of a variable: name, or every element name[i] / name[i][j] of an array */
	private static ArrayList names(VariableDefinition vdef) {
		ArrayList names = new ArrayList();
		// For example, array "Rate" with limit "3" gives Rate[1] to Rate[3]. A second limit "B"
		// turns these into Rate[1][A], Rate[1][B] and so on.
		names.add(vdef.getInternalName());
		if (vdef.isArray()) {
			names = subscripts(names, vdef.getSubscript1Limit());
			if (vdef.getSubscript2Limit() != null && vdef.getSubscript2Limit().length() > 0)
				names = subscripts(names, vdef.getSubscript2Limit());
		}
		return names;
	}

	private static ArrayList subscripts(ArrayList bases, String limit) {
		ArrayList names = new ArrayList();
		for (Iterator i = bases.iterator(); i.hasNext();) {
			String base = (String) i.next();
			try {
				// A numeric limit gives subscripts 1 to n. A non-numeric limit throws on the first
				// parse, before any name is added.
				for (int n = 1; n <= Integer.parseInt(limit); n++)
					names.add(base + "[" + n + "]");
			} catch (NumberFormatException e) {
				// Letter subscripts run from A to the limit's first character, uppercased; limit
				// "c" gives [A], [B] and [C].
				for (char n = 'A'; n <= Character.toUpperCase(limit.charAt(0)); n++)
					names.add(base + "[" + n + "]");
			}
		}
		return names;
	}

	/** sets the value of a variable in the map as its value type keeps it; false when unchanged */
	private boolean put(String name, Object value) {
		VariableData d = (VariableData) vars.get(name);
		// A variable not yet in the map gets a new entry, with its id from VariableNameMap.
		if (d == null) {
			d = new VariableData();
			d.variableName = name;
			d.productType = productType;
			d.prodinstId = piid;
			d.variableId = VariableNameMap.getVariableId(name);
			vars.put(name, d);
		}
		// null becomes "", a Date becomes yyyy-MM-dd text, and anything else its toString.
		String raw = value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value.toString();
		// Same text counts as unchanged for null, for strings and for an equal object. Integer 5
		// over a stored Integer 5 is no change; Long 5 over Integer 5 is a change.
		if (d.valueStr != null && raw.equals(d.valueStr) && (value == null || value instanceof String || value.equals(d.value)))
			return false;
		d.lastValue = d.value;
		d.lastValueStr = d.valueStr;
		d.valueStrRaw = raw;
		// The untrimmed text stays in valueStrRaw, while blank text is kept as "" in valueStr.
		d.valueStr = raw.trim().length() == 0 ? "" : raw;
		// Strings are converted to the variable's type; other objects are kept as given.
		d.value = value instanceof String ? typed(name, (String) value) : value;
		d.isChanged = 1;
		d.requiresInsertUpdate = true;
		return true;
	}

	/** text as the object of the variable's value type; the text itself when it does not parse */
	private static Object typed(String name, String text) {
		// Built-in and system variables always have type String.
		VariableDefinition vdef = VariableNameHelper.isBuiltinOrSystem(name) ? null : varDef(name);
		String type = vdef == null ? "String" : vdef.getValueType();
		// Blank text gives "" for the string-like types and null for the others.
		if (text.trim().length() == 0)
			return type.equals("String") || type.equals("OneOf") || type.equals("MultipleOf") ? text.trim() : null;
		try {
			if (type.equals("Integer"))
				return Integer.valueOf(text.trim());
			if (type.equals("Double"))
				return Double.valueOf(text.trim());
			if (type.equals("CurrencyAmount"))
				return VariableImplMoney.moneyParser(text, ",", '.');
			if (type.equals("Date"))
				return VariableImplDate.dateParser(text, null);
		} catch (Exception e) {
			log.debug(name + ": '" + text + "' is no " + type);
		}
		// Text that does not parse stays a String, so an Integer variable may hold text.
		return text;
	}

	// ---- storage of the variables ----

	private HashMap loadVars() {
		// The cache is filled once, then reused until a load, passivation or no-cache read drops
		// it.
		if (vars != null)
			return vars;
		vars = new HashMap();
		try {
			for (Iterator i = storages().values().iterator(); i.hasNext();) {
				// Each storage gives its share of the variables. A name returned by two storages
				// keeps whichever was read last.
				HashMap m = ((ExternalDataStorage) i.next()).queryForValues(piid, crid, new HashMap(), new ArrayList());
				if (m != null)
					vars.putAll(m);
			}
		} catch (Exception e) {
			throw new EJBException("Cannot read the variables of " + crid + ": " + e, e);
		}
		return vars;
	}

	/** the storage of each external class the product's variables name, the default one included */
	private HashMap storages() throws Exception {
		HashMap storages = new HashMap();
		HashSet classes = new HashSet();
		// The default storage is always included, even when the product has no definition.
		classes.add(VariableDefinition.DEFAULT_EXTERNAL_CLASS);
		try {
			for (Iterator i = ProductFactory.getProductDef(productType).getVariables().values().iterator(); i.hasNext();)
				classes.add(((VariableDefinition) i.next()).getExternalClass());
		} catch (Exception e) {
			log.debug("No definition of product " + productType);
		}
		for (Iterator i = classes.iterator(); i.hasNext();)
			storages.put(i.next(), null);
		// Each class name ends up mapped to one instance. Class.forName and constructor failures
		// propagate.
		for (Iterator i = classes.iterator(); i.hasNext();) {
			String name = (String) i.next();
			Class c = Class.forName(name);
			try {
				// A static getInstance is used when the class has one; otherwise a new object is
				// made with the no-argument constructor.
				storages.put(name, c.getMethod("getInstance").invoke(null));
			} catch (NoSuchMethodException e) {
				storages.put(name, c.getDeclaredConstructor().newInstance());
			}
		}
		return storages;
	}

	/** writes the variables to their storages and their text to the FA tables */
	private void saveVars() {
		try {
			HashMap storages = storages();
			HashMap parts = new HashMap();
			for (Iterator i = vars.values().iterator(); i.hasNext();) {
				VariableData d = (VariableData) i.next();
				VariableDefinition vdef = VariableNameHelper.isBuiltinOrSystem(d.variableName) ? null : varDef(d.variableName);
				// Variables without a definition, or whose class is not among the storages, go to
				// the default storage.
				String cls = vdef == null || !storages.containsKey(vdef.getExternalClass()) ? VariableDefinition.DEFAULT_EXTERNAL_CLASS : vdef.getExternalClass();
				if (!parts.containsKey(cls))
					parts.put(cls, new HashMap());
				((HashMap) parts.get(cls)).put(d.variableName, d);
				// The flags are set before writing, so a failed write below leaves them set
				// although nothing was stored.
				d.isInDb = true;
				d.requiresInsertUpdate = false;
			}
			for (Iterator i = parts.keySet().iterator(); i.hasNext();) {
				Object cls = i.next();
				// A storage reporting false stops the save. The FA tables are not written and
				// varsChanged stays true.
				if (!((ExternalDataStorage) storages.get(cls)).updateValues(piid, crid, new HashMap(), (HashMap) parts.get(cls)))
					throw new EJBException("The variables of " + crid + " were not saved by " + cls);
			}
			// The FA tables are written only after every storage has accepted its part.
			saveFA(piid, vars);
			varsChanged = false;
		} catch (Exception e) {
			throw new EJBException("Cannot save the variables of " + crid + ": " + e, e);
		}
	}

	/** writes the text of the variables to the trade's VAR columns of the FA tables (MigrationTo4.populate too) */
	static void saveFA(Integer piid, HashMap vars) throws Exception {
		HashMap tables = new HashMap();
		for (Iterator i = vars.values().iterator(); i.hasNext();) {
			VariableData d = (VariableData) i.next();
			// The table and column come from the variable id, so every variable must have a
			// non-null id.
			String table = faTable(d.variableId.intValue());
			String column = faColumn(table, d.variableId.intValue());
			VariableDefinition vdef = VariableNameHelper.isBuiltinOrSystem(d.variableName) ? null : varDef(d.variableName);
			String text = d.valueStr;
			// Types with an implementation store their storage string; when conversion fails, the
			// display text is kept.
			if (vdef != null && VariableImpl.getImpl(vdef.getValueType()) != null)
				try {
					text = ProductVariableBean.toStorageString(vdef, d);
				} catch (Exception e) {
					log.debug(d.variableName + ": no storage text for '" + d.valueStr + "'");
				}
			// Columns are grouped per table, and empty text is written as NULL so searches see no
			// value.
			if (!tables.containsKey(table))
				tables.put(table, new HashMap());
			((HashMap) tables.get(table)).put(column, text == null || text.length() == 0 ? null : text);
		}
		for (Iterator t = tables.keySet().iterator(); t.hasNext();) {
			String table = (String) t.next();
			HashMap cols = (HashMap) tables.get(table);
			StringBuffer names = new StringBuffer("PIID");
			StringBuffer marks = new StringBuffer("?");
			ArrayList args = new ArrayList();
			args.add(piid);
			for (Iterator c = cols.keySet().iterator(); c.hasNext();) {
				String col = (String) c.next();
				names.append(", ").append(col);
				marks.append(", ?");
				args.add(cols.get(col));
			}
			// One merge per table, keyed by PIID, inserts the row or updates only the named
			// columns. For example, with record size 10, ids 3 and 12 go to FA_0.VAR3 and
			// FA_1.VAR12.
			update("MERGE INTO " + table + " (" + names + ") KEY (PIID) VALUES (" + marks + ")", args.toArray());
		}
	}

	/** FA table of a variable id: FA_0 unless the config's record-size spreads the columns */
	static String faTable(int id) {
		int size = testCon != null ? 0 : ScritturaConfig.getInstance().getRecordSize();
		// For example, with record size 100, id 250 goes to FA_2. A size of 0, or testCon being
		// set, keeps every column in FA_0.
		return "FA_" + (size > 0 ? id / size : 0);
	}

	/** the VAR<id> column, added to its FA table when new */
	private static String faColumn(String table, int id) throws Exception {
		String column = "VAR" + id;
		synchronized (faColumns) {
			// DDL runs only the first time per process. Both statements are IF NOT EXISTS, so
			// columns other processes added do no harm.
			if (!faColumns.contains(table + "." + column)) {
				int length = testCon != null ? 50 : ScritturaConfig.getInstance().getFaDefaultLength();
				update("CREATE TABLE IF NOT EXISTS " + table + " (PIID INT NOT NULL PRIMARY KEY)");
				// The width is never below 255; a default length of 50 still gives VARCHAR(255).
				update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " VARCHAR(" + Math.max(length, 255) + ")");
				faColumns.add(table + "." + column);
			}
		}
		return column;
	}

	// ---- audit, annotations, references ----

	private void audit(String action, String type) {
		// With auditing disabled, no audit record is built or stored.
		if (!AuditTool.isAuditEnabled())
			return;
		AuditData a = new AuditData();
		a.refType = "CRID";
		a.refId = piid;
		a.user = getPrincipal();
		a.actionType = type;
		a.action = action;
		VariableData q = vars == null ? null : (VariableData) vars.get(VariableConstants.CURRENTQUEUE_VAR);
		VariableData p = vars == null ? null : (VariableData) vars.get(VariableConstants.CURRENTPROCESS_VAR);
		// The activity is "process.queue" only when both variables are in the loaded map;
		// otherwise it is "".
		a.activity = q == null || p == null ? "" : p.valueStr + "." + q.valueStr;
		try {
			AuditTool.getHome().insert(a);
		} catch (AuditException e) {
			// An audit failure becomes EJBException, so the change it records fails with it.
			throw new EJBException("Audit of " + crid + " failed: " + e.getMessage(), e);
		}
	}

	public void addAnnotation(String annotType, String annotText) throws CreateException, AuditException {
		try {
			// The annotation type is stored in the THREAD column; the id comes from the
			// "scrittura_annotations" counter.
			update("INSERT INTO SCRITTURA_ANNOTATION (ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT) VALUES (?, ?, ?, ?, ?, ?)",
				new CounterTool().getNextId("scrittura_annotations"), piid, getPrincipal(), new Timestamp(System.currentTimeMillis()),
				annotType, annotText);
		} catch (Exception e) {
			throw new CreateException("Cannot annotate " + crid + ": " + e);
		}
		// Audited only after the insert succeeded.
		audit("Annotation added to " + annotType, "annotation");
	}

	public ArrayList getAnnotations() {
		try {
			return annotations("SELECT ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT FROM SCRITTURA_ANNOTATION WHERE PIID = ? ORDER BY ANNID", piid);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/** the thread names of a trade's annotations */
	public List ejbHomeGetAnnotationThreadsForProdinst(Integer prodinstId) throws FinderException {
		ArrayList threads = new ArrayList();
		// Each thread name appears once, in sorted order.
		for (Object[] row : queryF("SELECT DISTINCT THREAD FROM SCRITTURA_ANNOTATION WHERE PIID = ? ORDER BY THREAD", prodinstId))
			threads.add(row[0]);
		return threads;
	}

	public List ejbHomeGetAnntationThread(Integer prodinstId, String threadName) throws FinderException {
		try {
			return annotations("SELECT ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT FROM SCRITTURA_ANNOTATION WHERE PIID = ? AND THREAD = ? ORDER BY ANNID", prodinstId, threadName);
		} catch (Exception e) {
			throw new FinderException(e.toString());
		}
	}

	private static ArrayList annotations(String sql, Object... args) throws Exception {
		ArrayList list = new ArrayList();
		for (Object[] r : query(sql, args)) {
			AnnotationData a = new AnnotationData();
			a.annotationId = (Integer) r[0];
			a.prodinstId = (Integer) r[1];
			a.user = (String) r[2];
			// TIMESTAMP must not be null; a null row would fail here.
			a.timestamp = new Date(((Timestamp) r[3]).getTime());
			a.timestampText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a.timestamp);
			a.thread = (String) r[4];
			a.text = (String) r[5];
			list.add(a);
		}
		return list;
	}

	/** may the caller read (or with write, add to) the annotation thread named in the config */
	public boolean checkAnnotationPermission(String thread, boolean write) {
		for (Iterator i = ScritturaConfig.getInstance().getAnnotations().iterator(); i.hasNext();) {
			AnnotationConfig ac = (AnnotationConfig) i.next();
			if (!ac.threadName.equals(thread))
				continue;
			// Write roles may always read. For a read check the read roles are added to them.
			ArrayList roles = new ArrayList(ac.writeRoles);
			if (!write)
				roles.addAll(ac.readRoles);
			for (Iterator r = roles.iterator(); r.hasNext();)
				if (inRole((String) r.next()))
					return true;
			// The first configured entry for the thread decides; an unconfigured thread is always
			// refused.
			return false;
		}
		return false;
	}

	public void addReference(ProductInstance refObject, String refType) throws CreateException, AuditException {
		try {
			// A remote call failure becomes EJBException.
			addReference(refObject.getCommonRefId(), refType);
		} catch (java.rmi.RemoteException e) {
			throw new EJBException(e);
		}
	}

	public void addReference(ProductInstanceLocal refObject, String refType) throws CreateException, AuditException {
		addReference(refObject.getCommonRefId(), refType);
	}

	private void addReference(String cridRef, String refType) throws CreateException {
		// The reference pairs this trade's CRID with the target's CRID. The audit follows only
		// after it is created.
		IpiScritturaFactoryUtil.getFactory().getReferenceHome().create(crid, cridRef, refType);
		audit("Reference " + refType + " to " + cridRef, "reference");
	}

	/** the ReferenceData of this trade's references */
	public ArrayList getReferences() {
		ArrayList list = new ArrayList();
		try {
			for (Iterator i = IpiScritturaFactoryUtil.getFactory().getReferenceHome().findByCrid(crid).iterator(); i.hasNext();)
				list.add(((Reference) i.next()).getData());
		} catch (FinderException e) {
			throw new EJBException(e);
		}
		return list;
	}

	// ---- logic and queues ----

	/** runs the logic file named sequenceName (logic folder, or the docmgr's "Logic Scripts") */
	public void runLogic(String sequenceName) throws GenerationException, AuditRollbackException {
		ScritturaConfig cfg = ScritturaConfig.getInstance();
		String logic;
		try {
			// The logic text comes from the DMS or from a file in the logic path; file bytes are
			// decoded with the platform charset.
			logic = cfg.getTemplatesInDocManager() ? cfg.findLogicTemplateInDMS(sequenceName)
				: new String(Files.readAllBytes(new File(cfg.getLogicPath(), sequenceName).toPath()));
		} catch (Exception e) {
			throw new GenerationException("Cannot read logic " + sequenceName + ": " + e.getMessage());
		}
		runBSHLogic(logic);
	}

	/** runs BeanShell logic text on this trade */
	public void runBSHLogic(String bshScript) throws GenerationException, AuditRollbackException {
		// Needs the entity context, so only a container-managed instance can run logic.
		new ScritturaBSHEvaluator().runLogic((ProductInstanceLocal) ctx.getEJBLocalObject(), bshScript);
	}

	/** enters (or leaves) the manual queue process.queue: queue variables and WF_QMEMBERS */
	public void alterCurrentQueue(String queue, String process, boolean commit, ActivityItemData value) {
		VariableData d = var("CurrentManualQueues");
		// CurrentManualQueues is parsed into a map keyed "process.queue".
		HashMap queues = com.brarotro.scrittura.remote.ManualQueuesHelper.tokenizeManualQueues(d == null || d.valueStr == null ? "" : d.valueStr);
		try {
			if (commit) {
				// Entering sets the current queue and process through setVar, so they are audited
				// and saved.
				queues.put(process + "." + queue, process + "." + queue);
				setVar(VariableConstants.CURRENTQUEUE_VAR, queue);
				setVar(VariableConstants.CURRENTPROCESS_VAR, process);
				// Deleting before the insert leaves one membership row per trade, process and
				// queue.
				update("DELETE FROM WF_QMEMBERS WHERE PIID = ? AND WFPID = ? AND ACTIVITYID = ?", piid, process, queue);
				// Without an item the work item id is NULL and the enqueue time is now.
				update("INSERT INTO WF_QMEMBERS (PIID, WFPID, ACTIVITYID, WORKITEMID, ENQUEUETIME) VALUES (?, ?, ?, ?, ?)", piid, process,
					queue, value == null ? null : value.workitemId, new Timestamp(value == null || value.enqueueTime == null ? System.currentTimeMillis() : value.enqueueTime.getTime()));
			} else {
				queues.remove(process + "." + queue);
				// Leaving clears the current queue only when it names this queue and process.
				if (queue.equals(getValue(VariableConstants.CURRENTQUEUE_VAR)) && process.equals(getValue(VariableConstants.CURRENTPROCESS_VAR))) {
					setVar(VariableConstants.CURRENTQUEUE_VAR, "");
					setVar(VariableConstants.CURRENTPROCESS_VAR, "");
				}
				update("DELETE FROM WF_QMEMBERS WHERE PIID = ? AND WFPID = ? AND ACTIVITYID = ?", piid, process, queue);
			}
			// The rewritten list is audited only when it actually changed.
			setVar("CurrentManualQueues", com.brarotro.scrittura.remote.ManualQueuesHelper.restringManualQueues(queues));
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/** a manual move: the trade leaves the queue of the activity item */
	public void departPIFromQueueTable(ActivityItemData itemData) throws Exception {
		// The activity id serves as the queue name, and the trade leaves it (commit false).
		alterCurrentQueue(itemData.activityId, itemData.workflowProcessId, false, itemData);
	}

	// ---- searches (home methods) ----

	public List ejbHomeRunSearch(ArrayList itemData, ArrayList operData, ArrayList valueData, ArrayList rootData,
		ArrayList groupData, int startIx, int count, String qi, boolean asc, String filter) throws FinderException {
		// The item, operator and value lists are matched by index and joined by AND here, by OR in
		// the next method.
		return criteria(itemData, operData, valueData, " AND ").select(startIx, count, asc, filter);
	}

	public List ejbHomeRunSearchOr(ArrayList itemData, ArrayList operData, ArrayList valueData, ArrayList rootData,
		ArrayList groupData, int startIx, int count, String qi, boolean asc, String filter) throws FinderException {
		return criteria(itemData, operData, valueData, " OR ").select(startIx, count, asc, filter);
	}

	public int ejbHomeRunCount(ArrayList itemData, ArrayList operData, ArrayList valueData, ArrayList rootData,
		ArrayList groupData, int startIx, int count, String qi, boolean asc, String filter) throws FinderException {
		return criteria(itemData, operData, valueData, " AND ").count(filter);
	}

	/**
	 * remote: asc; local: includeFolders. A page of the search's results-per-page rows from startIx. With a
	 * Search, filter is no SQL (TestArchiving gives its user, "admin").
	 */
	public List ejbHomeRunSearch(Search search, int startIx, String qi, boolean asc, String filter) throws FinderException {
		// The page size comes from the search, and the results start at startIx.
		return criteria(search).select(startIx, search.getResultsPerPage(), asc, null);
	}

	/** remote: simpleFind, removeDups; local: qiCountQuery, preserveOrder */
	public List ejbHomeRunSearch(Search search, int maxRows, String qi, boolean asc, String filter, boolean simpleFind,
		boolean removeDups) throws FinderException {
		return criteria(search).select(0, maxRows, asc, null);
	}

	public int ejbHomeRunCount(Search search, int startIx, String qi, boolean asc, String filter) throws FinderException {
		return criteria(search).count(null);
	}

	public int ejbHomeRunCount(Search search, int maxResults, boolean distinct, String qi, boolean includeFolders,
		boolean qiCountQuery) throws FinderException {
		int n = criteria(search).count(null);
		// For example, 120 matches with maxResults 100 gives 100; a zero maxResults gives the full
		// count.
		return maxResults > 0 ? Math.min(n, maxResults) : n;
	}

	/** remote (qi, argMap, isDistinct, qiCountQuery, cfg) and local (orderQuery, args, queueCountQuery, entityCountQuery, countCfg) */
	public int ejbHomeRunSqlCount(String where, HashMap tableVars, boolean distinct, boolean queueCount, QueueConfig cfg)
		throws FinderException {
		// Counting with work items joined means only trades with activity items count, limited to
		// the queue's activities.
		Select s = new Select(where, tableVars, true);
		s.queues(cfg);
		return s.count(null);
	}

	/** remote: order text, queue config, queue and process; local: qi, config, qiCountQuery and filter */
	public List ejbHomeRunSqlSelectForActivityItemGettingVars(String where, HashMap tableVars, String order, QueueConfig cfg,
		int rowOffset, int rowLimit, boolean ascending, List vars, List aliases, String queue, String process) throws FinderException {
		Select s = new Select(where, tableVars, true).order(order, aliases).vars(vars);
		s.queues(cfg);
		return s.select(rowOffset, rowLimit, ascending, null);
	}

	/** remote: order text, queue and process lists, filter (AdminUtils); local: qi, queue and process lists, qiCountQuery */
	public List ejbHomeRunSqlSelectForActivityItemGettingVars(String where, HashMap tableVars, String order, List queueList,
		List processList, int rowOffset, int rowLimit, boolean ascending, List vars, List aliases, String filter) throws FinderException {
		Select s = new Select(where, tableVars, true).order(order, aliases).vars(vars);
		// The queue and process lists are matched by index, so processList must be at least as
		// long.
		for (int i = 0; queueList != null && i < queueList.size(); i++)
			s.queue((String) processList.get(i), (String) queueList.get(i));
		return s.select(rowOffset, rowLimit, ascending, filter);
	}

	/** remote: order text, queue, process, filter; local: qi, step, filter, qiCountQuery */
	public List ejbHomeRunSqlSelectForActivityItemGettingVars(String where, HashMap tableVars, String order, String queue,
		String process, int rowOffset, int rowLimit, boolean ascending, List vars, List aliases, String filter) throws FinderException {
		Select s = new Select(where, tableVars, true).order(order, aliases).vars(vars);
		// A null queue adds no queue condition.
		if (queue != null)
			s.queue(process, queue);
		return s.select(rowOffset, rowLimit, ascending, filter);
	}

	/** the criteria of parallel lists: variable, operator and value, joined by and/or */
	private static Select criteria(List items, List opers, List values, String join) throws FinderException {
		StringBuffer where = new StringBuffer();
		ArrayList args = new ArrayList();
		HashMap tableVars = new HashMap();
		for (int i = 0; items != null && i < items.size(); i++) {
			where.append(i == 0 ? "" : join).append(column((String) items.get(i), tableVars)).append(' ').append(opers.get(i)).append(" ?");
			args.add(values.get(i));
		}
		// No criteria gives "1=1", matching every trade.
		return new Select(where.length() == 0 ? "1=1" : where.toString(), tableVars, false).args(args);
	}

	/** the criteria of a Search: its clauses, the variables shown, ordered by them in their directions, archived trades or not */
	private static Select criteria(Search search) throws FinderException {
		StringBuffer where = new StringBuffer();
		ArrayList args = new ArrayList();
		HashMap tableVars = new HashMap();
		for (int c = 0; c < search.getClauseListSize(); c++) {
			com.brarotro.scrittura.search.SearchClause sc = search.getClause(c);
			// Clauses are each bracketed and joined by their own AND/OR. For example "(VARa = ?)
			// OR (VARb > ? AND VARc < ?)".
			if (c > 0)
				where.append(' ').append(sc.getClauseAndOr()).append(' ');
			where.append('(');
			for (int i = 0; i < sc.getVariableListSize(); i++) {
				// Inside a clause, getAndOr(i - 1) joins variable i to the one before it.
				if (i > 0)
					where.append(' ').append(sc.getAndOr(i - 1)).append(' ');
				where.append(column(sc.getVariable(i), tableVars)).append(' ').append(sc.getOperator(i)).append(" ?");
				args.add(sc.getInputValue(i));
			}
			where.append(')');
		}
		ArrayList order = new ArrayList();
		// Each display variable is paired with its direction as "name DIR"; Select.order splits
		// them again.
		for (int i = 0; i < search.getAscDescListSize(); i++)
			order.add(search.getVariableToDisplay(i) + " " + search.getAscDesc(i));
		Select s = new Select(where.length() == 0 ? "1=1" : where.toString(), tableVars, false).args(args)
			.vars(search.getVariablesToDisplayList()).order(null, order);
		// Including archived trades makes sql() read SCRITTURA_ARCHIVE as well.
		s.archive = search.isArchiveIncluded();
		return s;
	}

	/** the SQL column of a variable: CRID, PIID, or its VAR<id> column */
	private static String column(String name, HashMap tableVars) {
		// The CRID is matched by its variable constant or the literal "CRID".
		if (name.equals(VariableConstants.CRID_VAR) || name.equals("CRID"))
			return "P.CRID";
		if (name.equals(VariableConstants.PIID_VAR))
			return "P.PIID";
		Integer id = VariableNameMap.getVariableId(name);
		// The id is recorded so sql() joins the FA table holding the column.
		if (tableVars != null)
			tableVars.put(id, "w");
		// Unqualified, which works because each id lives in one FA table only.
		return "VAR" + id;
	}

	/**
	 * One query over SCRITTURA_PRODINST, the FA tables its variables need and, for work lists, the work
	 * items and activity items of the trades; gives WorklistData rows or a count.
	 */
	private static class Select {
		String where;
		HashMap tableVars;
		boolean items;
		ArrayList args = new ArrayList();
		String order = "";
		List vars = new ArrayList();
		StringBuffer queues = new StringBuffer();
		boolean archive;

		Select(String where, HashMap tableVars, boolean items) {
			// A null or blank condition becomes "1=1".
			this.where = where == null || where.trim().length() == 0 ? "1=1" : where;
			this.tableVars = tableVars == null ? new HashMap() : tableVars;
			this.items = items;
		}

		Select args(ArrayList args) {
			this.args = args;
			return this;
		}

		Select vars(List vars) {
			if (vars != null)
				this.vars = vars;
			return this;
		}

		/** order text of the condition parser, then the ordering variables (callers pass them as aliases) */
		Select order(String text, List orderVars) {
			order = text == null ? "" : text.trim();
			// A trailing comma left by the condition parser is dropped before more terms are
			// appended.
			if (order.endsWith(","))
				order = order.substring(0, order.length() - 1);
			for (int i = 0; orderVars != null && i < orderVars.size(); i++) {
				String v = ((String) orderVars.get(i)).trim();
				// For example, "Rate DESC" becomes "VARn DESC". A name without a direction gets
				// none, and that term follows the database default order.
				String dir = v.toUpperCase().endsWith(" DESC") ? " DESC" : v.toUpperCase().endsWith(" ASC") ? " ASC" : "";
				v = v.substring(0, v.length() - dir.length()).trim();
				order += (order.length() > 0 ? ", " : "") + column(v, tableVars) + dir;
			}
			return this;
		}

		void queue(String process, String activity) {
			// Each queue adds one OR'd condition. Its values are appended to args in placeholder
			// order: activity, then process.
			queues.append(queues.length() > 0 ? " OR " : "").append(process == null ? "(A.ACTIVITYID = ?)" : "(A.ACTIVITYID = ? AND A.WFPID = ?)");
			args.add(activity);
			if (process != null)
				args.add(process);
		}

		/** the activities of a queue, each "activity" or "process.activity" */
		void queues(QueueConfig cfg) {
			for (int i = 0; cfg != null && i < cfg.activity.size(); i++) {
				String a = (String) cfg.activity.get(i);
				int dot = a.indexOf('.');
				// "activity" matches any process; "p.a" matches activity a in process p.
				queue(dot < 0 ? null : a.substring(0, dot), a.substring(dot + 1));
			}
		}

		String sql(String select, boolean asc, String filter) throws Exception {
			HashSet tables = new HashSet();
			// FA_0 is always joined, so its columns are searchable without a recorded id.
			tables.add("FA_0");
			ArrayList ids = new ArrayList(tableVars.keySet());
			for (Iterator i = vars.iterator(); i.hasNext();)
				ids.add(VariableNameMap.getVariableId((String) i.next()));
			for (Iterator i = ids.iterator(); i.hasNext();) {
				int id = ((Number) i.next()).intValue();
				tables.add(faTable(id));
				// Ensures every needed column exists before the query, so a variable never stored
				// does not make the SQL fail.
				faColumn(faTable(id), id);
			}
			// archived trades (SCRITTURA_ARCHIVE rows) are found by their ids only: their FA rows left with them
			StringBuffer sql = new StringBuffer("SELECT " + select + " FROM " + (archive ? "(SELECT PIID, CRID, DMSDOC, LOCKUSER FROM SCRITTURA_PRODINST"
				+ " UNION ALL SELECT PIID, CRID, NULL, NULL FROM SCRITTURA_ARCHIVE)" : "SCRITTURA_PRODINST") + " P");
			// Left joins keep trades that have no row in a table; their columns read NULL.
			for (Iterator i = tables.iterator(); i.hasNext();) {
				String t = (String) i.next();
				sql.append(" LEFT JOIN ").append(t).append(" ON ").append(t).append(".PIID = P.PIID");
			}
			// Inner joins to the trade's work items and activity items, so a trade with several
			// activity items gives one row for each.
			if (items)
				sql.append(" JOIN WF_WORKITEM W ON W.REMOTEID = P.PIID AND W.REMOTETYPE = 'prodinst' JOIN WF_ACTIVITYITEM A ON A.WORKITEMID = W.WORKITEMID");
			sql.append(" WHERE (").append(where).append(")");
			// The queue conditions are ANDed with the main condition as one bracketed group.
			if (queues.length() > 0)
				sql.append(" AND (").append(queues).append(")");
			// The filter is added as raw SQL.
			if (filter != null && filter.trim().length() > 0)
				sql.append(" AND (").append(filter).append(")");
			return sql.toString();
		}

		List select(int offset, int limit, boolean asc, String filter) throws FinderException {
			try {
				StringBuffer cols = new StringBuffer("P.PIID, P.CRID, P.DMSDOC, P.LOCKUSER");
				cols.append(items ? ", A.ACTIVITYID, A.WORKITEMID, A.ARRTRANID, A.WFPID, A.ENQUEUETIME" : ", NULL, NULL, NULL, NULL, NULL");
				for (Iterator i = vars.iterator(); i.hasNext();)
					cols.append(", VAR").append(VariableNameMap.getVariableId((String) i.next()));
				// PIID comes last as a tie-breaker so pages are stable. asc applies to PIID only;
				// order terms keep their own directions.
				String sql = sql(cols.toString(), asc, filter) + " ORDER BY " + (order.length() > 0 ? order + ", " : "") + "P.PIID" + (asc ? "" : " DESC");
				ArrayList list = new ArrayList();
				int n = 0;
				// All rows are fetched and the page is cut here. For example, offset 20 and limit
				// 10 give rows 21 to 30; a limit of 0 or less means all rows.
				for (Object[] r : query(sql, args.toArray())) {
					if (n++ < offset)
						continue;
					// Stops once the page is full, without reading the remaining rows.
					if (limit > 0 && list.size() >= limit)
						break;
					WorklistData w = new WorklistData();
					w.piid = (Integer) r[0];
					w.crid = (String) r[1];
					w.dmsdoc = (Integer) r[2];
					w.lockUser = (String) r[3];
					// The activity columns are NULL when work items are not joined, so the key and
					// arrival are set only for work lists.
					if (r[4] != null) {
						w.pk = new ActivityItemPK((String) r[4], ((Number) r[5]).intValue(), (String) r[6], (String) r[7]);
						w.arrival = new Date(((Timestamp) r[8]).getTime());
					}
					// Variable values start at column index 9, after four trade columns and five
					// activity columns.
					for (int i = 0; i < vars.size(); i++)
						w.varData.put(vars.get(i), r[9 + i]);
					list.add(w);
				}
				return list;
			} catch (Exception e) {
				log.warn("Search failed: " + e.getMessage(), e);
				throw new FinderException(e.toString());
			}
		}

		int count(String filter) throws FinderException {
			try {
				// The count uses the same joins and conditions as select, so a trade with several
				// activity items counts several times.
				return ((Number) query(sql("COUNT(*)", true, filter), args.toArray()).get(0)[0]).intValue();
			} catch (Exception e) {
				throw new FinderException(e.toString());
			}
		}
	}

	// ---- documents ----

	/** fills the WordML template (template folder) for this trade and saves it as the document named after the template */
	public Integer generateDocument(String template, boolean countTemplate) throws GenerationException, AuditRollbackException {
		// Needs the entity context, since the template is filled from this trade's local object.
		WordMLDocument doc = fill(template, ctx.getEJBLocalObject());
		String title = new File(template).getName();
		// The title is the template's file name without extension: "templates/contract.xml" gives
		// "contract". It is saved as a new ".xml" version and is not the default document.
		return saveDoc(title.lastIndexOf('.') > 0 ? title.substring(0, title.lastIndexOf('.')) : title, doc.getBytes(), ".xml", false, true);
	}

	/** the template filled from this trade's values, overlaid with varMap; nothing is saved */
	public String generateMemoryDocument(String template, Map varMap) throws GenerationException {
		// Map precedence: the trade's values, then CRID under "CRID", then varMap, whose entries
		// win.
		HashMap values = new HashMap(getValueObjectMap());
		values.put("CRID", crid);
		// A null varMap leaves the trade's values and CRID as they are.
		if (varMap != null)
			values.putAll(varMap);
		return fill(template, values).toString();
	}

	private static WordMLDocument fill(String template, Object pi) throws GenerationException {
		// The helper is set the first time a document is filled.
		if (WordMLDocument.getHelper() == null)
			WordMLDocument.setHelper(new WordMLDocumentHelper());
		try {
			WordMLDocument doc = RunInternalWordML.getWordMLTemplate(template);
			// For a map, the template also gets the loader for the templates it includes.
			if (pi instanceof HashMap)
				doc.generateDocument((HashMap) pi, RunInternalWordML::getWordMLTemplate, false, false);
			else
				doc.generateDocument(pi, false, false);
			return doc;
		} catch (RuntimeException e) {
			// Only runtime exceptions become GenerationException; the template's name and message
			// are kept.
			throw new GenerationException("Cannot generate " + template + ": " + e.getMessage());
		}
	}

	public Integer saveDoc(String docVar, byte[] docContents, String mimeType, boolean doTiff, boolean concatenate)
		throws GenerationException, AuditRollbackException {
		return saveDoc(docVar, docContents, mimeType, doTiff, concatenate, false, null);
	}

	public Integer saveDoc(String docVar, byte[] docContents, String mimeType, boolean doTiff, boolean concatenate,
		boolean disableCaching) throws GenerationException, AuditRollbackException {
		return saveDoc(docVar, docContents, mimeType, doTiff, concatenate, disableCaching, null);
	}

	/**
	 * Saves the document docVar (its title) in the trade's docmgr folder, made on first use: a new
	 * version of it with concatenate, else its current version is replaced. mimeType is an
	 * extension or a file name (callers pass ".pdf" or the file's name); doTiff makes the document
	 * the trade's default one (callers pass their setMaster). The document-version field of the
	 * document takes the trade's version, pairing the files made for one version.
	 */
	public Integer saveDoc(String docVar, byte[] docContents, String mimeType, boolean doTiff, boolean concatenate,
		boolean disableCaching, String originalFormat) throws GenerationException, AuditRollbackException {
		try {
			ResourceLocalHome home = IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome();
			// The folder is named after the CRID and reused when one exists. The new id is saved
			// by ejbStore.
			if (dmsFolder == null) {
				Collection prior = home.findFolderByTitleAndEntityType(crid, "Scrittura");
				dmsFolder = Integer.valueOf((prior.isEmpty() ? home.createRootFolder(crid, "Scrittura") : (ResourceLocal) prior.iterator().next()).getId());
			}
			// Type 2 selects documents, the same number as DocmgrScritturaProxyBean's DOCUMENT.
			Collection docs = home.findByParentIdResourceTypeAndIndex0(dmsFolder, 2, docVar);
			ResourceLocal doc = docs.isEmpty() ? home.createDocument(dmsFolder, docVar) : (ResourceLocal) docs.iterator().next();
			// Without concatenate, an existing document's current version receives the new file in
			// place of the old.
			if (!docs.isEmpty() && concatenate)
				doc.addNewVersion();
			FileData file = new FileData();
			// For example, "pdf" and "report.pdf" both give ".pdf".
			file.extension = mimeType.lastIndexOf('.') < 0 ? "." + mimeType : mimeType.substring(mimeType.lastIndexOf('.'));
			file.data = docContents;
			file.version = doc.getCurrentVersion();
			doc.lockCurrentVersion();
			doc.putFile(file);
			// Always unlocked afterwards, so these documents stay editable.
			doc.unlockCurrentVersion();
			ResourceData data = doc.getData();
			data.visible = true;
			int field = ScritturaConfig.getInstance().getDocumentVersionField();
			// When the field is configured, that index slot takes the trade version. getDocXmlDoc
			// pairs documents by it.
			if (field > 0)
				data.index[field] = Integer.toString(version);
			doc.setData(data);
			// Makes this the default document; ejbStore writes it to SCRITTURA_PRODINST and FA_0.
			if (doTiff)
				dmsDoc = Integer.valueOf(doc.getId());
			audit("Document " + docVar + " version " + file.version + " saved", "document");
			return Integer.valueOf(doc.getId());
		} catch (Exception e) {
			throw new GenerationException("Cannot save " + docVar + " of " + crid + ": " + e.getMessage());
		}
	}

	/** the WordML (.xml) document made for the same trade version as res (document-version field); res if it is one */
	public ResourceLocal getDocXmlDoc(ResourceLocal res) {
		try {
			int field = ScritturaConfig.getInstance().getDocumentVersionField();
			// Searches res's folder, with res put first so it is returned when it is itself an
			// .xml document.
			ArrayList docs = new ArrayList(IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByParentIdandTypeNS(Integer.valueOf(res.getData().parentId), 2));
			docs.add(0, res);
			for (Iterator i = docs.iterator(); i.hasNext();) {
				ResourceLocal d = (ResourceLocal) i.next();
				// Paired means res itself, or the same version index. With the field at 0, only
				// res can match.
				boolean paired = d.getId() == res.getId() || field > 0 && res.getIndex(field) != null && res.getIndex(field).equals(d.getIndex(field));
				if (paired && ".xml".equals(d.getFileVersion(d.getCurrentVersion(), false).extension))
					return d;
			}
			// Null when no paired document has an .xml current file.
			return null;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void addNewVersion() throws GenerationException, AuditRollbackException {
		// The version also goes into VERS_VAR, so setValues carrying the old version is refused
		// from now on.
		version++;
		setVar(VariableConstants.VERS_VAR, Integer.toString(version));
	}

	/** the documents of the trade's folder: title, version, extension, and with includeDocs the file in base64 */
	private String documentsXml(boolean includeDocs) throws Exception {
		StringBuffer xml = new StringBuffer();
		// A trade with no folder lists no documents.
		if (dmsFolder == null)
			return "";
		for (Iterator i = IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByParentIdandTypeNS(dmsFolder, 2).iterator(); i.hasNext();) {
			ResourceLocal d = (ResourceLocal) i.next();
			FileData f = d.getFileVersion(d.getCurrentVersion(), false);
			// The title is index 0, escaped. The default document is marked with default="true".
			xml.append("  <Document id=\"" + d.getId() + "\" title=\"" + esc(d.getIndex(0)) + "\" version=\"" + f.version
				+ "\" extension=\"" + esc(f.extension) + "\"" + (dmsDoc != null && dmsDoc.intValue() == d.getId() ? " default=\"true\"" : ""));
			// The file is embedded in base64 only with includeDocs and when it has data; otherwise
			// the element is empty.
			xml.append(includeDocs && f.data != null ? ">" + java.util.Base64.getEncoder().encodeToString(f.data) + "</Document>\n" : "/>\n");
		}
		return xml.toString();
	}

	// ---- XML ----

	public String generateXml(boolean includeDocs) throws Exception {
		StringBuffer xml = new StringBuffer("<ProductInstance piid=\"" + piid + "\" crid=\"" + esc(crid) + "\" version=\"" + version
			+ "\" productType=\"" + esc(productType) + "\" dmsFolder=\"" + (dmsFolder == null ? "" : dmsFolder)
			+ "\" dmsDoc=\"" + (dmsDoc == null ? "" : dmsDoc) + "\">\n");
		// Sorted by name; blank values arrive as "" and are left out.
		java.util.TreeMap sorted = new java.util.TreeMap(getValueStringMap());
		for (Iterator i = sorted.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			String value = (String) sorted.get(name);
			// Blank variables are omitted from the XML, not written as empty elements.
			if (value.length() > 0)
				xml.append("  <Variable name=\"").append(esc(name)).append("\">").append(esc(value)).append("</Variable>\n");
		}
		xml.append(documentsXml(includeDocs));
		return xml.append("</ProductInstance>\n").toString();
	}

	public String generateAnnotationXml() throws Exception {
		StringBuffer xml = new StringBuffer("<Annotations crid=\"" + esc(crid) + "\">\n");
		for (Iterator i = getAnnotations().iterator(); i.hasNext();) {
			AnnotationData a = (AnnotationData) i.next();
			xml.append("  <Annotation id=\"" + a.annotationId + "\" thread=\"" + esc(a.thread) + "\" user=\"" + esc(a.user)
				+ "\" timestamp=\"" + a.timestampText + "\">" + esc(a.text) + "</Annotation>\n");
		}
		return xml.append("</Annotations>\n").toString();
	}

	static String esc(String s) {
		// The ampersand is replaced first so the entities added after it are not escaped twice.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// ---- JDBC ----

	private static Connection connection() throws Exception {
		// Under test, every call shares one connection; otherwise each call takes its own.
		return testCon != null ? testCon : DBConnectionUtil.getConnection();
	}

	static List<Object[]> query(String sql, Object... args) throws Exception {
		Connection con = connection();
		// Parameters are bound by position with setObject, so a null argument binds as SQL NULL.
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Each row becomes an array of column values, in select order.
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
			return rows;
		} finally {
			// The test connection is left open; any other connection is closed after each call.
			if (con != testCon)
				con.close();
		}
	}

	private static List<Object[]> queryF(String sql, Object... args) throws FinderException {
		try {
			return query(sql, args);
		} catch (Exception e) {
			throw new FinderException(e.toString());
		}
	}

	static int update(String sql, Object... args) throws Exception {
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			// Returns the number of rows changed; setLockInDb depends on this count.
			return ps.executeUpdate();
		} finally {
			if (con != testCon)
				con.close();
		}
	}

	private static Timestamp ts(Date d) {
		return d == null ? null : new Timestamp(d.getTime());
	}
}
