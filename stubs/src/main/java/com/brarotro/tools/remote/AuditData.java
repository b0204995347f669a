// Stand-in for the maker's audit record (com.brarotro.tools.remote): one row of IPITOOLS_AUDIT.
package com.brarotro.tools.remote;

import java.io.Serializable;
import java.util.Date;

public class AuditData implements Serializable {
	/** AUDITID; taken from the "ipitools_audit" counter when null. */
	public Integer id;
	/** REFTYPE: CRID, RESID or MSGTKT. */
	public String refType;
	public Integer refId;
	/** ARRIVALDATE; the time of the insert when null. */
	public Date arrivalDate;
	public String user;
	public String activity;
	public String actionType;
	public String action;
}
