package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.scrittura.util.BlobExternalData;
import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * Moves pre-4 trade data into the 4.x layout: the variables of a trade, kept in SCRITTURA_PRODVARS rows
 * and the SCRITTURA_VARBLOB blob, go into its SCRITTURA_VARS blob (a map of variable name to
 * VariableData); then the FA tables are written from them as the ProductInstance bean writes them.
 */
public final class MigrationTo4 {

	private static final Category log = Category.getInstance(MigrationTo4.class);

	/** migrates every trade with pre-4 data, nbThreads at a time */
	public static void migrate(int nbThreads) {
		// UNION lists a trade once even when it has rows in both tables.
		forEach(piids("SELECT PIID FROM SCRITTURA_PRODVARS UNION SELECT PIID FROM SCRITTURA_VARBLOB", null),
				nbThreads, MigrationTo4::migrateIndiv);
	}

	public static void migrateIndiv(int piid) {
		try {
			// Blob values are read first, so a PRODVARS row of the same name replaces the blob's
			// entry.
			HashMap vars = BlobExternalData.getInstanceMigrateVARBLOB().queryForValues(Integer.valueOf(piid));
			// A trade with only PRODVARS rows has no blob.
			if (vars == null)
				vars = new HashMap();
			try (Connection con = DBConnectionUtil.getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT VARID, \"VALUE\", PRODTYPE FROM SCRITTURA_PRODVARS WHERE PIID = ?")) {
				ps.setInt(1, piid);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					VariableData d = new VariableData();
					d.prodinstId = Integer.valueOf(piid);
					d.variableId = Integer.valueOf(rs.getInt(1));
					d.variableName = VariableNameMap.getName(d.variableId);
					// Pre-4 values are plain text: value and valueStr get the same string.
					d.value = d.valueStr = rs.getString(2);
					d.productType = rs.getString(3);
					d.isInDb = true;
					vars.put(d.variableName, d);
				}
			}
			// The merged map is written to the default BlobExternalData storage before the FA
			// tables are built from it.
			if (!BlobExternalData.getInstance().updateValues(Integer.valueOf(piid), null, null, vars))
				throw new EJBException("Could not store the variables of trade " + piid);
			// populate reads the variables back through the bean, so the FA columns reflect what
			// was stored.
			populateIndiv(piid);
			log.info("Migrated trade " + piid + ": " + vars.size() + " variables");
		} catch (EJBException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException("Could not migrate trade " + piid, e);
		}
	}

	/** writes the FA table columns of every trade again from its stored variables, nbThreads at a time */
	public static void populate(int nbThreads) {
		forEach(piids("SELECT PIID FROM SCRITTURA_PRODINST", null), nbThreads, MigrationTo4::populateIndiv);
	}

	static void populateIndiv(int piid) {
		try {
			ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome()
					.findByPrimaryKey(Integer.valueOf(piid));
			ProductInstanceBeanBMPImpl.saveFA(Integer.valueOf(piid), pi.getVariableData());
		} catch (Exception e) {
			throw new EJBException("Could not populate the FA tables for trade " + piid, e);
		}
	}

	/** the PIIDs the query selects; param, if not null, is its one parameter */
	static List piids(String sql, String param) {
		List piids = new ArrayList();
		try (Connection con = DBConnectionUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// Only one parameter can be bound, so a query with more than one cannot be used here.
			if (param != null)
				ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				piids.add(Integer.valueOf(rs.getInt(1)));
		} catch (Exception e) {
			throw new EJBException("Could not list the trades", e);
		}
		return piids;
	}

	/** runs the work for each PIID in nbThreads threads; fails after all ran if any trade failed */
	static void forEach(List piids, int nbThreads, IntConsumer work) {
		AtomicInteger failed = new AtomicInteger();
		// A count below 1 still runs one thread.
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nbThreads));
		for (Object piid : piids)
			pool.execute(() -> {
				try {
					work.accept(((Integer) piid).intValue());
				} catch (RuntimeException e) {
					log.error(e.getMessage(), e);
					failed.incrementAndGet();
				}
			});
		pool.shutdown();
		try {
			// Waits without limit for every queued trade.
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			throw new EJBException(e);
		}
		// Each failure was logged as it happened. The caller only gets the total.
		if (failed.get() > 0)
			throw new EJBException(failed.get() + " of " + piids.size() + " trades failed, see the server log");
	}
}
