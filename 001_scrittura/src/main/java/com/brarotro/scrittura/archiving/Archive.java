/*
 * Copies one trade out of the live tables into a map of serialized entries, removes it from those
 * tables, and later writes it back under the same ids. createArchive reads the trade through
 * getPIData, getDocsData and faRows and hands six named byte arrays to the storage tool.
 * deleteFromDatabase then records a SCRITTURA_ARCHIVE row and deletes the live rows. resurrect
 * reads the same six entries back, replays them through resurrectPI and the FA inserts, and drops
 * the archive row. The storage, selector and backfiller tools live in one shared instance, are
 * built lazily under its lock, and are rebuilt from the current config after clearCache.
 */
package com.brarotro.scrittura.archiving;

import com.brarotro.docmgr.util.ArchiveDocsData;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.FileTextData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.AnnotationData;
import com.brarotro.scrittura.remote.ArchivePIData;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceData;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.scrittura.util.BlobExternalData;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * The server-side archive engine: snapshots a trade (product instance, variables, annotations,
 * audit rows, docmgr folder and documents, FA rows) for the StorageClassTool, deletes it from
 * the live tables leaving a SCRITTURA_ARCHIVE row, and restores it with its original ids.
 * The tools are built from the config on first use (not while the config is being loaded).
 */
public final class Archive {
	private static Category log = Category.getInstance(Archive.class);

	/**
	 * The single instance returned by getInstance; the three tool fields below belong to it and
	 * are guarded by its monitor.
	 */
	private static final Archive instance = new Archive();

	/**
	 * Null until the first getStorage call or after clearCache; once built, it has been
	 * initialised with the config's storage attributes.
	 */
	private StorageClassTool storage;
	private DocumentSelectorClassTool selector;
	private BackfillerClassTool backfiller;

	public static Archive getInstance() {
		return instance;
	}

	/** Drops the tool instances; they are built again from the config when next needed. */
	public synchronized void clearCache() {
		// Only the references are dropped; a caller that still holds a tool keeps using that
		// instance.
		storage = null;
		selector = null;
		backfiller = null;
	}

	/**
	 * Builds a tool by reflection through its no-argument constructor. A missing class, a missing
	 * constructor or a failing constructor all surface as EJBException naming the class.
	 */
	private static Object tool(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new EJBException("Cannot create archive tool " + className + ": " + e, e);
		}
	}

	public synchronized StorageClassTool getStorage() {
		// The check and the build run under the instance lock, so two concurrent first calls
		// create and initialise only one tool.
		if (storage == null) {
			ScritturaConfig cfg = ScritturaConfig.getInstance();
			storage = (StorageClassTool) tool(cfg.getStorageClassTool());
			// init runs once for each built instance; after clearCache, the new instance is
			// initialised again with the config as it is then.
			storage.init(cfg.getStorageAttributes());
		}
		return storage;
	}

	public synchronized DocumentSelectorClassTool getDocumentSelector() {
		if (selector == null)
			selector = (DocumentSelectorClassTool) tool(ScritturaConfig.getInstance().getDocumentSelectorClassTool());
		return selector;
	}

	public synchronized BackfillerClassTool getBackfiller() {
		if (backfiller == null)
			backfiller = (BackfillerClassTool) tool(ScritturaConfig.getInstance().getBackfillerClassTool());
		return backfiller;
	}

	public ArchivePIData getPIData(ProductInstanceLocal pi) {
		return getPIData(pi.getProdinstId());
	}

	/** Reads the product instance row, its variables, annotations and CRID audit rows. */
	public ArchivePIData getPIData(Integer piid) {
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			ArchivePIData data = new ArchivePIData();
			// The ten columns fill ProductInstanceData in select order.
			ResultSet rs = query(con, "SELECT PIID, CRID, VERSION, PRODTYPE, DMSFOLDER, DMSDOC, UPDSEQ, UPDUSER, LOCKTIME, LOCKUSER FROM SCRITTURA_PRODINST WHERE PIID = ?", piid);
			// A missing row is reported as EJBException, which the first catch rethrows unchanged
			// rather than wrapping it again.
			if (!rs.next())
				throw new EJBException("No product instance " + piid);
			ProductInstanceData pd = new ProductInstanceData();
			pd.piid = piid;
			pd.crid = rs.getString(2);
			pd.version = rs.getInt(3);
			pd.productType = rs.getString(4);
			// DMSFOLDER and DMSDOC are read with getObject, so a NULL stays null instead of
			// becoming 0.
			pd.dmsFolder = (Integer) rs.getObject(5);
			pd.dmsDoc = (Integer) rs.getObject(6);
			pd.updateSeq = rs.getInt(7);
			pd.updateUser = rs.getString(8);
			pd.lockTime = rs.getTimestamp(9);
			pd.lockUser = rs.getString(10);
			data.piData = pd;

			HashMap vars = BlobExternalData.getInstance().queryForValues(piid);
			// A null map from the variable store becomes an empty array, so callers never see
			// data.vars as null.
			data.vars = (VariableData[]) (vars == null ? new ArrayList() : new ArrayList(vars.values())).toArray(new VariableData[0]);

			ArrayList anns = new ArrayList();
			rs = query(con, "SELECT ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT FROM SCRITTURA_ANNOTATION WHERE PIID = ? ORDER BY ANNID", piid);
			while (rs.next()) {
				AnnotationData a = new AnnotationData();
				a.annotationId = (Integer) rs.getObject(1);
				a.prodinstId = piid;
				a.user = rs.getString(3);
				a.timestamp = rs.getTimestamp(4);
				a.thread = rs.getString(5);
				a.text = rs.getString(6);
				anns.add(a);
			}
			data.annotations = (AnnotationData[]) anns.toArray(new AnnotationData[anns.size()]);
			// Trade audits use REFTYPE CRID with the PIID as REFID; deleteFromDatabase and
			// removeOrphanedAuditData match on the same pair.
			data.audits = audits(con, "CRID", piid.intValue());
			return data;
		} catch (EJBException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException("Cannot read product instance " + piid + ": " + e, e);
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
	}

	/** Reads the docmgr resources of the given ids (Integer), in that order. */
	public ArchiveDocsData getDocsData(ArrayList ids) throws GenerationException {
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			ArchiveDocsData docs = new ArchiveDocsData();
			// There is one slot per id, in the caller's order, and resurrectPI later replays that
			// order as it stands.
			docs.resources = new ArchiveDocsData.Resource[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				int id = ((Integer) ids.get(i)).intValue();
				ArchiveDocsData.Resource res = new ArchiveDocsData.Resource();
				ResultSet rs = query(con, "SELECT R.PARENTID, R.RESOURCETYPE, R.ENTITYTYPE, R.LOGICALPATH, R.VISIBLE, R.CURRENTVERSION, F.FIELDS"
					+ " FROM DOCMGR_RESOURCE R LEFT JOIN DOCMGR_RESOURCEFIELDS F ON F.ID = R.ID WHERE R.ID = ?", Integer.valueOf(id));
				// A single id without a DOCMGR_RESOURCE row stops the whole read.
				if (!rs.next())
					throw new GenerationException("No docmgr resource " + id);
				res.data = new ResourceData();
				res.data.id = id;
				res.data.parentId = rs.getInt(1);
				res.data.type = rs.getInt(2);
				res.data.entityType = rs.getString(3);
				res.data.logicalPath = rs.getString(4);
				res.data.visible = rs.getBoolean(5);
				res.data.currentVersion = rs.getInt(6);
				// FIELDS holds a serialized ArrayList of strings. A NULL, or no fields row at all
				// through the left join, leaves index null, and resurrectPI then writes no fields
				// row.
				if (rs.getBytes(7) != null)
					res.data.index = (String[]) ((ArrayList) deserialize(rs.getBytes(7))).toArray(new String[0]);

				ArrayList files = new ArrayList();
				rs = query(con, "SELECT VERSION, EXTENSION, MIMETYPE, DATA FROM DOCMGR_RESOURCEFILEPART WHERE ID = ? ORDER BY VERSION", Integer.valueOf(id));
				while (rs.next()) {
					FileData f = new FileData();
					f.version = rs.getInt(1);
					f.extension = rs.getString(2);
					f.mimeType = rs.getString(3);
					f.data = rs.getBytes(4);
					files.add(f);
				}
				res.files = (FileData[]) files.toArray(new FileData[files.size()]);

				ArrayList texts = new ArrayList();
				rs = query(con, "SELECT SERIAL, TEXT FROM DOCMGR_RESOURCEFILETEXT WHERE ID = ? ORDER BY SERIAL", Integer.valueOf(id));
				while (rs.next()) {
					FileTextData t = new FileTextData();
					t.id = id;
					t.serial = Integer.valueOf(rs.getInt(1));
					t.text = rs.getString(2);
					texts.add(t);
				}
				res.texts = (FileTextData[]) texts.toArray(new FileTextData[texts.size()]);
				// Resource audits are keyed by REFTYPE RESID and the resource id.
				res.audits = audits(con, "RESID", id);
				docs.resources[i] = res;
			}
			return docs;
		} catch (GenerationException e) {
			throw e;
		} catch (Exception e) {
			throw new GenerationException("Cannot read the documents: " + e.getMessage());
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
	}

	/**
	 * Reads every audit row of one reference, lowest AUDITID first. refType and refId are copied
	 * into each row so that insertAudits can write them back unchanged.
	 */
	private static AuditData[] audits(Connection con, String refType, int refId) throws Exception {
		ArrayList list = new ArrayList();
		ResultSet rs = query(con, "SELECT AUDITID, ARRIVALDATE, USERNAME, ACTIVITY, ACTIONTYPE, ACTION FROM IPITOOLS_AUDIT WHERE REFTYPE = ? AND REFID = ? ORDER BY AUDITID",
			refType, Integer.valueOf(refId));
		while (rs.next()) {
			AuditData a = new AuditData();
			a.id = (Integer) rs.getObject(1);
			a.refType = refType;
			a.refId = Integer.valueOf(refId);
			a.arrivalDate = rs.getTimestamp(2);
			a.user = rs.getString(3);
			a.activity = rs.getString(4);
			a.actionType = rs.getString(5);
			a.action = rs.getString(6);
			list.add(a);
		}
		return (AuditData[]) list.toArray(new AuditData[list.size()]);
	}

	/**
	 * Stores a product instance and its documents under the ids the data holds: the docmgr
	 * resources with their files, texts and audits, the product instance row (and its FA_0 row),
	 * its variables, annotations and audits.
	 */
	public ProductInstanceLocal resurrectPI(ArchivePIData data, ArchiveDocsData docs) throws CreateException {
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			// Resources are inserted first, in the order of docs.resources; with the selector's
			// order, each child comes before its parent.
			for (int i = 0; i < docs.resources.length; i++) {
				ArchiveDocsData.Resource res = docs.resources[i];
				ResourceData d = res.data;
				Integer id = Integer.valueOf(d.id);
				update(con, "INSERT INTO DOCMGR_RESOURCE (ID, PARENTID, RESOURCETYPE, ENTITYTYPE, LOGICALPATH, VISIBLE, CURRENTVERSION) VALUES (?, ?, ?, ?, ?, ?, ?)",
					id, Integer.valueOf(d.parentId), Integer.valueOf(d.type), d.entityType, d.logicalPath, Boolean.valueOf(d.visible), Integer.valueOf(d.currentVersion));
				if (d.index != null)
					update(con, "INSERT INTO DOCMGR_RESOURCEFIELDS (ID, FIELDS) VALUES (?, ?)", id, serialize(new ArrayList(Arrays.asList(d.index))));
				for (int j = 0; j < res.files.length; j++) {
					FileData f = res.files[j];
					// Restored file parts are always written unlocked.
					update(con, "INSERT INTO DOCMGR_RESOURCEFILEPART (ID, VERSION, LOCKED, EXTENSION, MIMETYPE, DATA) VALUES (?, ?, ?, ?, ?, ?)",
						id, Integer.valueOf(f.version), Boolean.FALSE, f.extension, f.mimeType, f.data);
				}
				for (int j = 0; j < res.texts.length; j++)
					update(con, "INSERT INTO DOCMGR_RESOURCEFILETEXT (SERIAL, ID, TEXT) VALUES (?, ?, ?)", res.texts[j].serial, id, res.texts[j].text);
				insertAudits(con, res.audits);
			}

			ProductInstanceData pd = data.piData;
			update(con, "INSERT INTO SCRITTURA_PRODINST (PIID, CRID, VERSION, PRODTYPE, DMSFOLDER, DMSDOC, UPDSEQ, UPDUSER, LOCKTIME, LOCKUSER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				pd.piid, pd.crid, Integer.valueOf(pd.version), pd.productType, pd.dmsFolder, pd.dmsDoc, Integer.valueOf(pd.updateSeq), pd.updateUser,
				pd.lockTime == null ? null : new Timestamp(pd.lockTime.getTime()), pd.lockUser);
			// Only a four-column FA_0 row is made here; resurrect then deletes it and inserts the
			// archived FA rows with their full column set.
			update(con, "INSERT INTO FA_0 (PIID, VERSION, DMSDOC, LOCKUSER) VALUES (?, ?, ?, ?)", pd.piid, Integer.valueOf(pd.version), pd.dmsDoc, pd.lockUser);
			// The variable store takes a map keyed by variable name, so two variables with the
			// same name leave only the last one.
			HashMap vars = new HashMap();
			for (int i = 0; i < data.vars.length; i++)
				vars.put(data.vars[i].variableName, data.vars[i]);
			BlobExternalData.getInstance().updateValues(pd.piid, vars);
			for (int i = 0; i < data.annotations.length; i++) {
				AnnotationData a = data.annotations[i];
				update(con, "INSERT INTO SCRITTURA_ANNOTATION (ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT) VALUES (?, ?, ?, ?, ?, ?)",
					a.annotationId, a.prodinstId, a.user, a.timestamp == null ? null : new Timestamp(a.timestamp.getTime()), a.thread, a.text);
			}
			insertAudits(con, data.audits);
		} catch (Exception e) {
			// Any failure is logged with its stack trace and rethrown as CreateException carrying
			// only the message.
			log.error("Cannot store product instance " + data.piData.piid + ": " + e.getMessage(), e);
			throw new CreateException(e.getMessage());
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
		try {
			// The entity is looked up by the restored PIID only after the insert connection has
			// been closed.
			return ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(data.piData.piid);
		} catch (Exception e) {
			throw new CreateException(e.getMessage());
		}
	}

	/**
	 * Writes audits under their original AUDITID, REFTYPE and REFID; an empty array writes
	 * nothing.
	 */
	private static void insertAudits(Connection con, AuditData[] audits) throws Exception {
		for (int i = 0; i < audits.length; i++) {
			AuditData a = audits[i];
			update(con, "INSERT INTO IPITOOLS_AUDIT (AUDITID, REFTYPE, REFID, ARRIVALDATE, USERNAME, ACTIVITY, ACTIONTYPE, ACTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				a.id, a.refType, a.refId, a.arrivalDate == null ? null : new Timestamp(a.arrivalDate.getTime()), a.user, a.activity, a.actionType, a.action);
		}
	}

	/** Writes the archive of the trade through the StorageClassTool. */
	public void createArchive(Integer piid) throws Exception {
		// Everything is read before the storage tool is called, so a read failure stores nothing.
		ArchivePIData data = getPIData(piid);
		ArchiveDocsData docs = getDocsData(getDocumentSelector().getDocuments(piid));
		// The six entry names are the archive format, and resurrect reads the same names back.
		// Renaming one here breaks the reading of archives already stored.
		Map entries = new LinkedHashMap();
		// Values are Java-serialized, so changing the serialized classes can make older archives
		// unreadable.
		entries.put("prodinst", serialize(data.piData));
		entries.put("vars", serialize(data.vars));
		entries.put("annotations", serialize(data.annotations));
		entries.put("audits", serialize(data.audits));
		entries.put("docs", serialize(docs));
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			entries.put("fa", serialize(faRows(con, piid)));
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
		getStorage().store(piid, entries);
		log.info("Archived trade " + piid);
	}

	/**
	 * Removes the trade from the live tables (product instance, variables, FA rows, annotations,
	 * audits, documents, queue membership and activity items) and leaves its SCRITTURA_ARCHIVE row.
	 * The work item stays, so the trade keeps it when resurrected.
	 */
	public void deleteFromDatabase(Integer piid) throws Exception {
		// The PI data and the document ids are read before any delete, because the PI row and the
		// resources disappear below.
		ArchivePIData data = getPIData(piid);
		ArrayList ids = getDocumentSelector().getDocuments(piid);
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			Map values = getBackfiller().getArchiveValues(data, ScritturaConfig.getInstance().getArchiveVars());
			ArrayList cols = new ArrayList();
			ArrayList args = new ArrayList();
			cols.add("PIID"); args.add(piid);
			cols.add("CRID"); args.add(data.piData.crid);
			cols.add("PRODTYPE"); args.add(data.piData.productType);
			// Only values whose name matches an archive column, ignoring case, are kept. For
			// example, values {Counterparty=X, Note=Y} with a COUNTERPARTY column give the columns
			// PIID, CRID, PRODTYPE, Counterparty and four placeholders.
			for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (ArchiveTableHelper.getColumns().contains(((String) e.getKey()).toUpperCase())) {
					cols.add(e.getKey());
					args.add(e.getValue());
				}
			}
			update(con, "INSERT INTO SCRITTURA_ARCHIVE (" + join(cols, "") + ") VALUES (" + join(cols, "?") + ")", args.toArray());

			// Every FA_n table is cleared for this trade, FA_0 included.
			String[] tables = faTables(con);
			for (int i = 0; i < tables.length; i++)
				update(con, "DELETE FROM " + tables[i] + " WHERE PIID = ?", piid);
			update(con, "DELETE FROM SCRITTURA_ANNOTATION WHERE PIID = ?", piid);
			update(con, "DELETE FROM IPITOOLS_AUDIT WHERE REFTYPE = 'CRID' AND REFID = ?", piid);
			// For each resource, its audits, texts, file parts and fields go before its
			// DOCMGR_RESOURCE row; the ids come in the selector's order.
			for (int i = 0; i < ids.size(); i++) {
				Object id = ids.get(i);
				update(con, "DELETE FROM IPITOOLS_AUDIT WHERE REFTYPE = 'RESID' AND REFID = ?", id);
				update(con, "DELETE FROM DOCMGR_RESOURCEFILETEXT WHERE ID = ?", id);
				update(con, "DELETE FROM DOCMGR_RESOURCEFILEPART WHERE ID = ?", id);
				update(con, "DELETE FROM DOCMGR_RESOURCEFIELDS WHERE ID = ?", id);
				update(con, "DELETE FROM DOCMGR_RESOURCE WHERE ID = ?", id);
			}
			update(con, "DELETE FROM WF_QMEMBERS WHERE PIID = ?", piid);
			// The activity items of the trade's prodinst work item are removed, while the
			// WF_WORKITEM row stays for resurrect to reuse.
			update(con, "DELETE FROM WF_ACTIVITYITEM WHERE WORKITEMID IN (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = ? AND REMOTETYPE = 'prodinst')", piid);
			update(con, "DELETE FROM SCRITTURA_PRODINST WHERE PIID = ?", piid);
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
		// Variables are removed through the variable store after the connection is closed.
		BlobExternalData.getInstance().deleteProduct(piid);
		log.info("Removed trade " + piid + " from the live database");
	}

	/**
	 * Restores the trade from its archive with the original ids, drops its SCRITTURA_ARCHIVE row
	 * and puts its work item (a new one if it has none) at Archiving.Resurrected.
	 */
	public void resurrect(Integer piid) throws Exception {
		// The storage tool must return the six entries createArchive stored; a missing entry gives
		// null bytes, and deserialize then fails.
		Map entries = getStorage().retrieve(piid);
		ArchivePIData data = new ArchivePIData();
		data.piData = (ProductInstanceData) deserialize((byte[]) entries.get("prodinst"));
		data.vars = (VariableData[]) deserialize((byte[]) entries.get("vars"));
		data.annotations = (AnnotationData[]) deserialize((byte[]) entries.get("annotations"));
		data.audits = (AuditData[]) deserialize((byte[]) entries.get("audits"));
		// resurrectPI uses its own connection and closes it before the FA rows below are written.
		resurrectPI(data, (ArchiveDocsData) deserialize((byte[]) entries.get("docs")));
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			// Each archived FA row is { table, columns }. The delete clears the bare FA_0 row that
			// resurrectPI inserted before the full row goes in.
			ArrayList fa = (ArrayList) deserialize((byte[]) entries.get("fa"));
			for (int i = 0; i < fa.size(); i++) {
				Object[] row = (Object[]) fa.get(i);
				Map cols = (Map) row[1];
				update(con, "DELETE FROM " + row[0] + " WHERE PIID = ?", piid);
				// For example, cols {PIID=7, VERSION=2} gives INSERT INTO FA_0 (PIID, VERSION)
				// VALUES (?, ?) bound to 7 and 2. keySet and values follow the same order from
				// faRows' LinkedHashMap.
				update(con, "INSERT INTO " + row[0] + " (" + join(new ArrayList(cols.keySet()), "") + ") VALUES (" + join(new ArrayList(cols.keySet()), "?") + ")",
					cols.values().toArray());
			}
			update(con, "DELETE FROM SCRITTURA_ARCHIVE WHERE PIID = ?", piid);
			// An existing prodinst work item gets a new Archiving/Resurrected activity item with
			// its old priority; without one, a new work item is started at that activity.
			ResultSet rs = query(con, "SELECT WORKITEMID, PRIORITY FROM WF_WORKITEM WHERE REMOTEID = ? AND REMOTETYPE = 'prodinst'", piid);
			if (rs.next())
				IpiWorkflowFactoryUtil.getFactory().getActivityItemHome().create("Archiving", "Resurrected", rs.getInt(1), "Resurrect", rs.getInt(2));
			else
				IpiWorkflowFactoryUtil.getFactory().getWorkflowClientLocalHome().create().startWorkitem("prodinst", piid, "Archiving", "Resurrected");
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
		log.info("Resurrected trade " + piid);
	}

	/** Deletes audit rows of trades (CRID) and resources (RESID) that are no longer in the live tables. */
	public int removeOrphanedAuditData() throws Exception {
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			// Returns the number of deleted rows. A CRID row is orphaned when no
			// SCRITTURA_PRODINST has its REFID as PIID, and a RESID row when no DOCMGR_RESOURCE
			// has it as ID; other reference types are left alone.
			return update(con, "DELETE FROM IPITOOLS_AUDIT WHERE (REFTYPE = 'CRID' AND NOT EXISTS (SELECT 1 FROM SCRITTURA_PRODINST P WHERE P.PIID = REFID))"
				+ " OR (REFTYPE = 'RESID' AND NOT EXISTS (SELECT 1 FROM DOCMGR_RESOURCE R WHERE R.ID = REFID))");
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
	}

	/** The flat-attribute tables (FA_n); each has a PIID column. */
	private static String[] faTables(Connection con) throws Exception {
		ArrayList list = new ArrayList();
		// The underscore is escaped because it is a one-character wildcard in metadata patterns;
		// only base tables are listed.
		ResultSet rs = con.getMetaData().getTables(null, null, "FA\\_%", new String[] {"TABLE"});
		while (rs.next())
			list.add(rs.getString("TABLE_NAME"));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/** The trade's FA rows, each as { table, column name to value }. */
	private static ArrayList faRows(Connection con, Integer piid) throws Exception {
		// Column names come from the result metadata and keep select order, so resurrect can
		// rebuild an INSERT from the map alone. Each value must be Serializable, or the cast
		// fails.
		ArrayList rows = new ArrayList();
		String[] tables = faTables(con);
		for (int t = 0; t < tables.length; t++) {
			ResultSet rs = query(con, "SELECT * FROM " + tables[t] + " WHERE PIID = ?", piid);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				LinkedHashMap cols = new LinkedHashMap();
				for (int i = 1; i <= md.getColumnCount(); i++)
					cols.put(md.getColumnName(i), (Serializable) rs.getObject(i));
				rows.add(new Object[] {tables[t], cols});
			}
		}
		return rows;
	}

	/**
	 * With an empty mark it lists the column names; otherwise it repeats the mark. For example,
	 * [PIID, CRID] gives "PIID, CRID", or "?, ?" with "?". The names go into the SQL text as they
	 * are.
	 */
	private static String join(ArrayList cols, String mark) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < cols.size(); i++)
			buf.append(i == 0 ? "" : ", ").append(mark.length() > 0 ? mark : cols.get(i));
		return buf.toString();
	}

	private static ResultSet query(Connection con, String sql, Object... args) throws Exception {
		// Binds args by position from 1 and leaves the statement open, since closing it would
		// close the returned ResultSet.
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps.executeQuery();
	}

	private static int update(Connection con, String sql, Object... args) throws Exception {
		// Binds the same way as query, but closes the statement here and returns the count of
		// affected rows.
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	static byte[] serialize(Object o) throws Exception {
		// Plain Java serialization, used both for the FIELDS column and for the archive entries.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	static Object deserialize(byte[] b) throws Exception {
		// Reverses serialize; each caller casts the result to the type it expects.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
			return in.readObject();
		}
	}
}
