package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;

/**
 * Sets given variable values on every trade of a product, through the ProductInstance bean (so the
 * values are converted, stored and audited as an edit would be).
 */
public final class BackfillVariables {

	/** vars: product short name to (variable name to value text); nbThreads trades at a time */
	public static void backfillVariables(int nbThreads, HashMap vars) {
		// Products are done in turn. A failing trade fails the run only after all trades of that
		// product ran, and later products are then skipped.
		for (Iterator it = vars.entrySet().iterator(); it.hasNext();) {
			Map.Entry product = (Map.Entry) it.next();
			HashMap values = (HashMap) product.getValue();
			MigrationTo4.forEach(MigrationTo4.piids("SELECT PIID FROM SCRITTURA_PRODINST WHERE PRODTYPE = ?", (String) product.getKey()),
					nbThreads, piid -> {
						try {
							// Each trade gets its own copy of the values, so threads share no map.
							// false skips validation, but changes are still audited.
							IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(Integer.valueOf(piid))
									.setValuesFromStringMap(new HashMap(values), false);
						} catch (Exception e) {
							throw new EJBException("Could not backfill trade " + piid, e);
						}
					});
		}
	}
}
