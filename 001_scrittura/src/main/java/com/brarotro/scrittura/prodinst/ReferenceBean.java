/*
 * Keeps one SCRITTURA_REFERENCES row per CRID and CRIDREF pair as a bean-managed entity, running
 * its SQL through the query and update helpers of ProductInstanceBeanBMPImpl. Create checks for
 * the pair before inserting it. The finders turn matching rows into ReferencePK keys, and ejbLoad
 * fills the fields from the key held by the entity context. Rows are only inserted and deleted
 * here, never updated.
 */
package com.brarotro.scrittura.prodinst;

import static com.brarotro.scrittura.prodinst.ProductInstanceBeanBMPImpl.query;
import static com.brarotro.scrittura.prodinst.ProductInstanceBeanBMPImpl.update;

import com.brarotro.scrittura.remote.ReferenceData;
import com.brarotro.scrittura.remote.ReferencePK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * BMP entity behind Reference/ReferenceHome: one SCRITTURA_REFERENCES row per (CRID, CRIDREF), with
 * its free-form type.
 */
public class ReferenceBean implements EntityBean {
	/**
	 * Set by the container; ejbLoad and ejbRemove take the row's key from it rather than from the
	 * fields.
	 */
	private EntityContext ctx;
	private String crid;
	private String cridRef;
	private String refType;

	public String getCrid() {
		return crid;
	}

	public String getCridRef() {
		return cridRef;
	}

	public String getRefType() {
		return refType;
	}

	/**
	 * A new ReferenceData on each call, so a caller changing it does not change the bean.
	 */
	public ReferenceData getData() {
		ReferenceData d = new ReferenceData();
		d.commonRefId = crid;
		d.commonRefIdRef = cridRef;
		d.type = refType;
		return d;
	}

	public ReferencePK ejbCreate(String crid, String cridRef, String type) throws CreateException {
		this.crid = crid;
		this.cridRef = cridRef;
		this.refType = type;
		try {
			// An existing row with the same pair fails the create with DuplicateKeyException, and
			// nothing is inserted.
			if (query("SELECT CRID, CRIDREF FROM SCRITTURA_REFERENCES WHERE CRID = ? AND CRIDREF = ?", crid, cridRef).size() > 0)
				throw new javax.ejb.DuplicateKeyException(crid + " already refers to " + cridRef);
			update("INSERT INTO SCRITTURA_REFERENCES (CRID, CRIDREF, REFTYPE) VALUES (?, ?, ?)", crid, cridRef, type);
		} catch (CreateException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return new ReferencePK(crid, cridRef);
	}

	public void ejbPostCreate(String crid, String cridRef, String type) {
	}

	public ReferencePK ejbFindByPrimaryKey(ReferencePK pk) throws FinderException {
		if (find("SELECT CRID, CRIDREF FROM SCRITTURA_REFERENCES WHERE CRID = ? AND CRIDREF = ?", pk.crid, pk.cridRef).isEmpty())
			throw new ObjectNotFoundException(pk.toString());
		return pk;
	}

	public Collection ejbFindByCrid(String crid) throws FinderException {
		return find("SELECT CRID, CRIDREF FROM SCRITTURA_REFERENCES WHERE CRID = ?", crid);
	}

	public Collection ejbFindByRef(String cridRef) throws FinderException {
		return find("SELECT CRID, CRIDREF FROM SCRITTURA_REFERENCES WHERE CRIDREF = ?", cridRef);
	}

	private Collection find(String sql, Object... args) throws FinderException {
		try {
			ArrayList keys = new ArrayList();
			// Each row's first two columns, CRID then CRIDREF in the selected order, form a key;
			// no matching rows give an empty collection.
			for (Object[] row : query(sql, args))
				keys.add(new ReferencePK((String) row[0], (String) row[1]));
			return keys;
		} catch (Exception e) {
			throw new FinderException(e.toString());
		}
	}

	public void ejbLoad() {
		ReferencePK pk = (ReferencePK) ctx.getPrimaryKey();
		try {
			List<Object[]> rows = query("SELECT REFTYPE FROM SCRITTURA_REFERENCES WHERE CRID = ? AND CRIDREF = ?", pk.crid, pk.cridRef);
			if (rows.isEmpty())
				throw new javax.ejb.NoSuchEntityException(pk.toString());
			crid = pk.crid;
			cridRef = pk.cridRef;
			refType = (String) rows.get(0)[0];
		} catch (EJBException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/**
	 * No setter changes the fields, so there is nothing to write back.
	 */
	public void ejbStore() {
	}

	public void ejbRemove() {
		ReferencePK pk = (ReferencePK) ctx.getPrimaryKey();
		try {
			update("DELETE FROM SCRITTURA_REFERENCES WHERE CRID = ? AND CRIDREF = ?", pk.crid, pk.cridRef);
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
	}
}
