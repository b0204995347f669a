package com.brarotro.scrittura.archiving.remote;

import com.brarotro.scrittura.remote.ProductInstance;
import com.brarotro.scrittura.search.Search;
import com.brarotro.scrittura.search.SearchClause;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.perf.Monitor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Arguments read here: args[1] is either a bracketed CRID list such as "[C1,C2]" or a single
 * numeric PIID, and args[2] and args[3] are the directories the archive zip is copied from and to.
 */
public final class TestArchiving extends RemoteTool {
	final private static Category log = Category.getInstance(TestArchiving.class);
	
	public TestArchiving(String[] args) {
		super(args);
		fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static void main(String[] argv) {
		new TestArchiving(argv);
	}

	/**
	 * args is null on this path, so it must go straight to the array-based runAll, which reads no
	 * args.
	 */
	public static void runFromServer(String[] crids, String archivesIn, String archivesOut) {
		new TestArchiving(null).runAll(crids, archivesOut, archivesIn);
	}

	/**
	 * A leading "[" in args[1] selects the CRID-list mode in runAll; anything else is parsed as a
	 * PIID by runOne.
	 */
	protected void run() {
		if (args[1].startsWith("[")) {
			runAll();
		} else {
			runOne();
		}
	}

	protected void runAll() {
		getArchiveAdmin();

		log.info("Testing the archive system on trade: " + args[1]);
		// "[", "," and "]" all act as delimiters, so "[C1,C2]" yields C1 and C2; spaces are not
		// trimmed and stay part of a token.
		StringTokenizer tok = new StringTokenizer(args[1], "[,]");
		Vector vect = new Vector();
		while(tok.hasMoreTokens()) vect.add(tok.nextToken());

		runAll((String[])vect.toArray(new String[vect.size()]), args[2], args[3]);
	}

	/**
	 * Only the first size/2 trades go through the cycle: with 5 CRIDs, indexes 0 and 1 are
	 * archived and the rest are only looked up. Each phase runs for all chosen trades before the
	 * next phase starts, so each fixed sleep is paid once per batch. Any exception, including the
	 * final "Error found!", is logged and rethrown as a RuntimeException prefixed "Error: ".
	 */
	protected void runAll(String[] crids, String archivesOut, String archivesIn) {
		Connection con = null;
		try {
			boolean errorFound = false;

			con = DBConnectionUtil.getConnection(getDataSource());

			// get all PIIDs
			Vector vect = new Vector();
			// Building a TradeInfo resolves the CRID to its PIID and document id list; a failure
			// here ends the run before any trade is archived.
			for(int i = 0; i < crids.length; i++) {
				vect.add(new TradeInfo(con, crids[i]));
			}

			// move half to archive
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				moveToArchive(con, ti.piid);
			}
			
			// wait 5 secs
			Thread.sleep(5000);
			
			// wait for all trades to be archived
			long time = System.currentTimeMillis();
			// The limit of 20*60*1000 = 1,200,000 ms is measured from one start time for the whole
			// batch, not per trade, so later trades only get the time earlier ones left. Each
			// check is retried every 5 seconds.
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				while (!checkInArchiveGenerated(con, ti.piid)) {
					Thread.sleep(5000);
					if (System.currentTimeMillis() - time > 20*60*1000)
						throw new RuntimeException("Archive not generated for: " + ti.piid);
				}
			}

			// recording
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				record(con, ti, ti.start);
			}

			// delete from DB
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				getArchiveAdmin().deleteFromDatabase(new Integer(ti.piid));
			}

			// wait 1 minute
			Thread.sleep(60000);
				
			// check gone
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				errorFound |= isGone(con, ti);
			}

			// check search
			for(int i=0; i<(vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				Search search = new Search();
				SearchClause sc = new SearchClause();
				sc.addInputValue(ti.crid);
				sc.addOperator("=");
				sc.addVariable("CRID");
				search.addClause(sc);
				search.setArchiveIncluded(true);
				List list = getScritturaRemoteFactory().getProductInstanceHome().runSearch(search, 0, "stringmap", false, "admin");
				if (list.size()==0) {
					errorFound = true;
					log.error("Archive trade not found in search");
				}
				
				search.setArchiveIncluded(false);
				list = getScritturaRemoteFactory().getProductInstanceHome().runSearch(search, 0, "stringmap", false, "admin");
				if (list.size()>0) {
					errorFound = true;
					log.error("Archive trade found in non archive result");
				}
			}
			
			// check archive table
			for(int i=0; i<(vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				if (serialize(toDocument(getScritturaArchive(con, ti)))==null) {
					errorFound = true;
					log.error("The trade is not in the SCRITTURA_ARCHIVE Table!");
				}
			}
			
			
			// copy files from archives OUT to archives IN
			log.info("Copying archive from out to in");
			// <piid>.zip is copied from archivesOut to archivesIn before resurrection is
			// requested; an existing target file is overwritten.
			for(int i=0; i<(vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				
				File fileIn =  new File(archivesIn+File.separator+ti.piid+".zip");
				File fileOut = new File(archivesOut+File.separator+ti.piid+".zip");
				copyFile(fileOut, fileIn);
			}
			
			// resurrect
			log.info("Resurrecting");
			for(int i=0; i<(vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				getArchiveAdmin().resurrect(new Integer(ti.piid));
			}
			
			// wait 1 minute
			log.info("Sleep");
			Thread.sleep(60000);

			// check identical
			log.info("Checking Data");
			// The post-resurrection snapshot goes into ti.end, and compare then checks all nine
			// slots against ti.start.
			for(int i = 0; i < (vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);

				record(con, ti, ti.end);
				errorFound |= compare(ti);
			}

			// check archive table
			log.info("Checking Archive table");
			// After resurrection the SCRITTURA_ARCHIVE row must be gone, the reverse of the
			// earlier check.
			for(int i=0; i<(vect.size()/2); i++) {
				TradeInfo ti = (TradeInfo)vect.elementAt(i);
				if (serialize(toDocument(getScritturaArchive(con, ti)))!=null) {
					errorFound = true;
					log.error("The trade is still in the SCRITTURA_ARCHIVE Table!");
				}
			}

			// errorFound is only ever set, never cleared, so one failing trade fails the whole
			// batch.
			if (errorFound) {
				log.info("Please report the full logs as well as Scrittura logs to Scrittura. The trade couldn't be archived and restored cleanely.");
				throw new RuntimeException("Error found!");
			} else {
				log.info("This trade was archived and resurrected without error");
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException("Error: " + e.getMessage());
		} finally {
			// Close failures are ignored so they cannot replace the outcome or exception of the
			// run.
			if (con!=null) {try{con.close();}catch(Exception e){}}
		}
	}

	/**
	 * Single-trade variant keyed by PIID. Unlike runAll, it checks ArchiveGenerated once after 5
	 * seconds without polling and waits only 5 seconds after the delete and after the resurrect.
	 * It also skips the search check, and it reports a mismatch through the log instead of
	 * throwing.
	 */
	protected void runOne() {
		Connection con = null;
		try {
			boolean errorFound = false;
			
			getArchiveAdmin();
			
			log.info("Testing the archive system on trade: " + args[1]);

			con = DBConnectionUtil.getConnection(getDataSource());

			// look up the trade by PIID
			TradeInfo ti = new TradeInfo(con, new Integer(args[1]).intValue());
			
			// move the trade to archive
			log.info("1. Moving the trade to the archive workflow (creates the archive, wait 5 secs)");
			moveToArchive(con, ti.piid);
			
			// wait 5 secs
			Thread.sleep(5000);
			
			// check the trade was archived
			log.info("2. Checking the trade is in ArchiveGenerated step");
			// A failed check is logged and the run continues, so the later steps still execute and
			// report.
			if (!checkInArchiveGenerated(con, ti.piid)) {
				errorFound = true;
				log.error("Trade is not in Archive Generated!");
			}

			// recording
			log.info("3. Recording all the data related to this trade:");
			record(con, ti, ti.start);

			// delete from DB
			log.info("4. Removing trade from DB (and wait 5 secs)");
			getArchiveAdmin().deleteFromDatabase(new Integer(ti.piid));
			Thread.sleep(5000);
				
			// check gone
			log.info("4. Checking trade is gone from DB");
			errorFound |= isGone(con, ti);

			// check archive table
			log.info("5. Checking trade available for search");
			if (serialize(toDocument(getScritturaArchive(con, ti)))==null) {
				errorFound = true;
				log.error("The trade is not in the SCRITTURA_ARCHIVE Table!");
			}

			// copy files from archives OUT to archives IN
			log.info("Copying archive from out to in");
			// Copies args[2]/<piid>.zip to args[3]/<piid>.zip, the same direction as runAll.
			File fileIn =  new File(args[2]+File.separator+ti.piid+".zip");
			File fileOut = new File(args[3]+File.separator+ti.piid+".zip");
			copyFile(fileIn, fileOut);
			
			// resurrect
			log.info("6. Resurrecting trade (and wait 5 secs)");
			getArchiveAdmin().resurrect(new Integer(ti.piid));
			Thread.sleep(5000);
			
			// check identical
			log.info("7. Checking trade is identical as before");
			log.info("7.1 Checking SCRITTURA_PRODINST");
			log.info("7.2 Checking SCRITTURA_ANNOTATION");
			log.info("7.3 Checking IPITOOLS_AUDIT");
			log.info("7.4 Checking DOCMGR_RESOURCE");
			log.info("7.5 Checking DOCMGR_RESOURCEFILE");
			log.info("7.6 Checking DOCMGR_RESOURCEFIELDS");
			log.info("7.7 Checking FA");
			log.info("7.8 Checking DOCMGR_RESOURCEFILETEXT");
			log.info("7.9 Checking SCRITTURA_VARS");
			record(con, ti, ti.end);
			errorFound |= compare(ti);
			
			log.info("8 Checking SCRITTURA_ARCHIVE doesn't contain trade");
			if (serialize(toDocument(getScritturaArchive(con, ti)))!=null) {
				errorFound = true;
				log.error("The trade is still in the SCRITTURA_ARCHIVE Table!");
			}

			if (errorFound)
				log.info("Please report the full logs as well as Scrittura logs to Scrittura. The trade couldn't be archived and restored cleanely.");
			else
				log.info("This trade was archived and resurrected without error");
			log.info("Resurrected:"+args[1]);
		} catch(Exception e) {
			log.error("Error while retreiving items: " + e.getMessage(), e);
			e.printStackTrace();
			throw new RuntimeException("Error while retreiving items: " + e.getMessage());
		} finally {
			if (con!=null) {try{con.close();}catch(Exception e){}}
		}
	}

	/**
	 * Copies in 1 KB chunks; the target file is created or truncated first.
	 */
	private void copyFile(File in, File out) throws Exception {
		FileInputStream fis  = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		byte[] buf = new byte[1024];
		int i = 0;
		while((i=fis.read(buf))!=-1) {
			fos.write(buf, 0, i);
		}
		fis.close();
		fos.close();
	}
	
	/**
	 * Returns true only when the trade's work item (REMOTETYPE 'prodinst') sits in process
	 * "Archiving" at activity "ArchiveGenerated". Only the first returned row is examined.
	 */
	private boolean checkInArchiveGenerated(Connection con, int piid) throws Exception {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.checkInArchiveGenerated", "jdbc");
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT WFPID, ACTIVITYID, WORKITEMID FROM WF_ACTIVITYITEM WHERE WORKITEMID = (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = " + piid + " AND REMOTETYPE='prodinst')");
			rs.next();
			return (rs.getString(1).equals("Archiving") && rs.getString(2).equals("ArchiveGenerated"));
		} finally {
			monitor.stop();
		}
	}

	/**
	 * Hands the work item's process id, activity id and work item id to the archive admin, and
	 * throws if the trade has no such row.
	 */
	private void moveToArchive(Connection con, int piid) throws Exception {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.moveToArchive", "jdbc");
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT WFPID, ACTIVITYID, WORKITEMID FROM WF_ACTIVITYITEM WHERE WORKITEMID = (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = " + piid + " AND REMOTETYPE='prodinst')");
			if (!rs.next()) throw new RuntimeException("Cannot find PI:" + piid);
			getArchiveAdmin().moveToArchive(rs.getString(1), rs.getString(2), new Integer(rs.getInt(3)));
		} finally {
			monitor.stop();
		}
	}
	
	private ResultSet getProdinst(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getProdinst", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT PIID, CRID, VERSION, PRODTYPE, DMSFOLDER, DMSDOC, UPDSEQ, UPDUSER, LOCKTIME, LOCKUSER FROM SCRITTURA_PRODINST WHERE PIID ="+ti.piid);
			return retval;
		} finally {
			monitor.stop();
		}
	}
	
	private ResultSet getFA(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getFA", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM FA_0 WHERE PIID ="+ti.piid);
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getScritturaVars(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getScritturaVars", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM SCRITTURA_VARS WHERE PIID ="+ti.piid);
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getResourceFileText(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getResourceFileText", "jdbc");
		try {
			// docList is the bracketed id list built by findDocs, so the IN clause is always
			// non-empty. ORDER BY ID, SERIAL keeps the row order stable, so the before and after
			// snapshots can be compared as plain strings.
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM DOCMGR_RESOURCEFILETEXT WHERE ID IN " + ti.docList + " ORDER BY ID, SERIAL");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getAnnotation(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getAnnotation", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT ANNID, PIID, USERNAME, TIMESTAMP, THREAD, TEXT FROM SCRITTURA_ANNOTATION WHERE PIID ="+ti.piid + " ORDER BY ANNID");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getAudit(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getAudit", "jdbc");
		try {
			// Audit rows belong to the trade either directly (REFTYPE 'CRID' with REFID equal to
			// the PIID) or through any of its documents (REFTYPE 'RESID').
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM IPITOOLS_AUDIT WHERE ((REFTYPE='CRID' AND REFID="+ti.piid+") OR (REFTYPE='RESID' AND REFID IN " + ti.docList + ")) ORDER BY AUDITID");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getResources(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getResources", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM DOCMGR_RESOURCE WHERE ID IN " + ti.docList + " ORDER BY ID");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getResourceFile(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getResourceFile", "jdbc");
		try {
			// Reads DOCMGR_RESOURCEFILEPART, the table behind the slot logged as
			// DOCMGR_RESOURCEFILE.
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM DOCMGR_RESOURCEFILEPART WHERE ID IN " + ti.docList + " ORDER BY ID, VERSION");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getResourceFields(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getResourceFiles", "jdbc");
		try {
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM DOCMGR_RESOURCEFIELDS WHERE ID IN " + ti.docList + " ORDER BY ID");
			return retval;
		} finally {
			monitor.stop();
		}
	}

	private ResultSet getScritturaArchive(Connection con, TradeInfo ti) throws SQLException {
		Monitor.MonitorStop monitor = Monitor.start("TestArchiving.getScritturaArchive", "jdbc");
		try {
			// There is no ORDER BY because this result is only tested for presence, never
			// compared.
			ResultSet retval = con.createStatement().executeQuery("SELECT * FROM SCRITTURA_ARCHIVE WHERE PIID = " + ti.piid);
			return retval;
		} finally {
			monitor.stop();
		}
	}

	/**
	 * Turns a result set into <Results><Row><COLUMN>text</COLUMN></Row></Results>, normalizing
	 * values so that snapshots taken before and after the cycle can match as strings. It returns
	 * null when there are no rows, which callers read as "nothing for this trade". hasOne is set
	 * before any filtering, so a result whose rows are all dropped gives an empty Results document
	 * rather than null.
	 */
	private Document toDocument (ResultSet rs) throws ParserConfigurationException, SQLException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		Element results = doc.createElement("Results");
		doc.appendChild(results);
		
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		
		boolean hasOne = false;
		
		if (fmt == null)
			fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		rows:
		while (rs.next()) {
			hasOne = true;
			
			Element row = doc.createElement("Row");
			for (int i = 1; i <= colCount; i++) {
				String columnName = rsmd.getColumnName(i);
				Object value = rs.getObject(i);
				
				// Columns whose name contains _TIMESTAMP are left out entirely, so they never
				// affect the comparison.
				if (columnName.toUpperCase().indexOf("_TIMESTAMP")!=-1) continue;
				
				Element node = doc.createElement(columnName);
				// A Blob becomes a byte[] and a Clob becomes a String here, so the branches below
				// treat them like ordinary column values, including the String filters.
				if (value instanceof Blob) {
					log.debug("read blob " + value);
					value = readFully((Blob)value);
					log.debug("blob = " + value);
				} else if (value instanceof Clob) {
					log.debug("read clob " + value);
					Reader reader = ((Clob)value).getCharacterStream();
					value = readFully(reader);
					log.debug("clob = " + value);
				}
				// Array elements are joined by their toString with no separator.
				if (value instanceof Object[]) {
					Object[] arr = (Object[])value;
					String str = "";
					for (int j = 0; j < arr.length; j++)
						str += arr[j].toString();
					value = str;
				} else if (value instanceof byte[]) {
					// FIELDS holds a Java-serialized ArrayList; comparing its toString keeps the
					// snapshot independent of the serialized bytes. Any failure aborts the whole
					// snapshot.
					if (columnName.toUpperCase().equals("FIELDS")) {
						try {
							ObjectInputStream dis = new ObjectInputStream(new ByteArrayInputStream((byte[])value));
							ArrayList o = (ArrayList)dis.readObject();
							value = o.toString();
						} catch(Exception e) {
							log.error(e.getMessage(), e);
							throw new RuntimeException();
						}
					} else if (columnName.toUpperCase().equals("ROWDATA")) {
						try {
							ObjectInputStream dis = new ObjectInputStream(new ByteArrayInputStream((byte[])value));
							HashMap obj = (HashMap)dis.readObject();
							ArrayList arrList = new ArrayList(obj.entrySet());
							Map.Entry[] arr = (Map.Entry[])arrList.toArray(new Map.Entry[arrList.size()]);
							Arrays.sort(arr, new Comparator() {
								public int compare(Object first, Object second) {
									Map.Entry aa = (Map.Entry)first;
									Map.Entry bb = (Map.Entry)second;
									return ((String)aa.getKey()).compareTo(((String)bb.getKey()));
								}
							});
							StringBuffer str = new StringBuffer();
							str.append("[");
							for (int z = 0; z < arr.length; z++) {
								if (arr[z].getKey().equals("CurrentManualQueues") || arr[z].getKey().equals("CurrentManualQueue") || arr[z].getKey().equals("workflowWorkitemID")) continue;
								
								str.append("["+arr[z].getKey()+"|"+arr[z].getValue() + "]" + ((z==(arr.length-1)) ? "" : "\n"));
							}
							str.append("]");
							value = str.toString();
						} catch(Exception e) {
							throw new RuntimeException();
						}
					} else {
						// Other binary columns are compared by length only: a 10-byte value
						// becomes "bytes10".
						value = "bytes" + ((byte[])value).length;
					}
				} else if (value != null && value instanceof Date) {
					// java.sql.Timestamp extends Date, so timestamps are formatted down to
					// milliseconds with fmt.
					value = fmt.format((Date)value);
				} else if (value instanceof String) {
					// A value mentioning ArchiveGenerated or Resurrected in a column whose name
					// contains VAR drops only that column; the row itself is kept.
					if ((value.toString().indexOf("ArchiveGenerated")!=-1 || value.toString().indexOf("Resurrected")!=-1) && columnName.indexOf("VAR")!=-1) continue;

					// audit entries produced by the archiving workflow itself drop the whole row
					if (columnName.toUpperCase().equals("ACTION") && (
														value.toString().equals("Moved to state outbound on Archiving.CreateArchive") ||
														value.toString().equals("Moved to state inbound on Archiving.ArchiveGenerated") ||
														value.toString().equals("Moved to state ready_manual on Archiving.ArchiveGenerated") || 
														value.toString().startsWith("CurrentManualQueue:") ||
														value.toString().startsWith("CurrentManualQueues:") ||
														value.toString().startsWith("CurrentManualProcess:") ||
														value.toString().equals("Moved to state inbound on Archiving.Resurrected") ||
														value.toString().startsWith("workflowWorkitemID:") ||
														value.toString().equals("Moved to state ready_manual on Archiving.Resurrected") ||
														value.toString().equals("CurrentManualQueues: old=&apos;&apos;, new value= &apos;Archiving.Resurrected&apos;"))) {
														    continue rows;
					}
				}
				// A null value is written as "nullValue", so it stays distinct from an empty
				// string.
				node.appendChild(doc.createTextNode(value==null ? "nullValue" : value.toString()));
				row.appendChild(node);
			}
			results.appendChild(row);
		}
		
		return (hasOne ? doc : null);
	}

	/**
	 * Ends every line with "\n", so "a\r\nb" becomes "a\nb\n". A read error is logged, and
	 * whatever was read up to that point is returned.
	 */
	private static Object readFully(Reader r) {
		StringBuffer str = new StringBuffer();
		BufferedReader b = new BufferedReader(r);
		try {
			String s = "";
			while ((s=b.readLine())!=null) {
				str.append(s);
				str.append("\n");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return str.toString();
	}

	/**
	 * Copies the blob's whole stream into a byte array in 1000-byte chunks.
	 */
	private static Object readFully(Blob r) throws IOException, SQLException {
		InputStream inFile = r.getBinaryStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		BufferedInputStream ds = new BufferedInputStream(inFile);
		
		byte[] ba = new byte[1000];
		
		int i = 0;
		while((i=ds.read(ba))!=-1) {
			bos.write(ba, 0, i);
		}
		
		return bos.toByteArray();
	}

	/**
	 * Null in gives null out, which lets callers test for "no rows" after serializing. The
	 * indented XML text it returns is what gets compared for equality.
	 */
	private static String serialize (Document doc) throws IOException {
		if (doc == null) return null;
		StringWriter writer = new StringWriter();

		OutputFormat format = new OutputFormat();
		format.setIndenting(true);
		XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.serialize(doc);
		return writer.getBuffer().toString();
	}

	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Returns true when any of the nine tables still holds a row for the trade after deletion.
	 * Every table is checked and logged, even after the first hit.
	 */
	private boolean isGone(Connection con, TradeInfo ti) throws Exception {
		boolean errorFound = false;

		log.info("4.1 Checking SCRITTURA_PRODINST");
		String empty = null;
		
		empty = serialize(toDocument(getProdinst(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}

		log.info("4.2 Checking SCRITTURA_ANNOTATION");
		empty = serialize(toDocument(getAnnotation(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}

		log.info("4.3 Checking IPITOOLS_AUDIT");
		empty = serialize(toDocument(getAudit(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}

		log.info("4.4 Checking DOCMGR_RESOURCE");
		empty = serialize(toDocument(getResources(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}
		
		log.info("4.5 Checking DOCMGR_RESOURCEFILE");
		empty = serialize(toDocument(getResourceFile(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}
		
		log.info("4.6 Checking DOCMGR_RESOURCEFIELDS");
		empty = serialize(toDocument(getResourceFields(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}
		
		log.info("4.7 Checking FA");
		empty = serialize(toDocument(getFA(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}
		
		log.info("4.8 Checking DOCMGR_RESOURCEFILETEXT");
		empty = serialize(toDocument(getResourceFileText(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}
		
		log.info("4.9 Checking SCRITTURA_VARS");
		empty = serialize(toDocument(getScritturaVars(con, ti)));
		if (empty!=null) {
			errorFound = true;
			log.error("DB STILL HAS DATA RELATED TO TRADE: " + empty);
		}

		return errorFound;
	}

	/**
	 * Slot order matches record: 0 PRODINST, 1 ANNOTATION, 2 AUDIT, 3 RESOURCE, 4
	 * RESOURCEFILEPART, 5 RESOURCEFIELDS, 6 FA_0, 7 RESOURCEFILETEXT, 8 VARS. Two nulls count as
	 * equal, while null against text is a difference.
	 */
	private boolean compare(TradeInfo ti) throws Exception {
		boolean errorFound = false;

		// a null entry means the table had no rows for the trade
		if (ti.start[0] == null ? ti.end[0] != null : !ti.start[0].equals(ti.end[0])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[0]+"], is now ["+ti.end[0]+"]");}
		if (ti.start[1] == null ? ti.end[1] != null : !ti.start[1].equals(ti.end[1])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[1]+"], is now ["+ti.end[1]+"]");}
		if (ti.start[2] == null ? ti.end[2] != null : !ti.start[2].equals(ti.end[2])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[2]+"], is now ["+ti.end[2]+"]");}
		if (ti.start[3] == null ? ti.end[3] != null : !ti.start[3].equals(ti.end[3])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[3]+"], is now ["+ti.end[3]+"]");}
		if (ti.start[4] == null ? ti.end[4] != null : !ti.start[4].equals(ti.end[4])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[4]+"], is now ["+ti.end[4]+"]");}
		if (ti.start[5] == null ? ti.end[5] != null : !ti.start[5].equals(ti.end[5])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[5]+"], is now ["+ti.end[5]+"]");}
		if (ti.start[6] == null ? ti.end[6] != null : !ti.start[6].equals(ti.end[6])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[6]+"], is now ["+ti.end[6]+"]");}
		if (ti.start[7] == null ? ti.end[7] != null : !ti.start[7].equals(ti.end[7])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[7]+"], is now ["+ti.end[7]+"]");}
		if (ti.start[8] == null ? ti.end[8] != null : !ti.start[8].equals(ti.end[8])) {errorFound = true; log.error("DB is different!!! was ["+ti.start[8]+"], is now ["+ti.end[8]+"]");}

		return errorFound;
	}

	/**
	 * Fills the given array in place, so passing ti.start or ti.end decides which snapshot is
	 * written. The slot order must stay in step with compare.
	 */
	private void record(Connection con, TradeInfo ti, String[] start) throws Exception {
		log.info("2. Recording all the data related to this trade:");
		start[0] = serialize(toDocument(getProdinst(con, ti)));
		start[1] = serialize(toDocument(getAnnotation(con, ti)));
		start[2] = serialize(toDocument(getAudit(con, ti)));
		start[3] = serialize(toDocument(getResources(con, ti)));
		start[4] = serialize(toDocument(getResourceFile(con, ti)));
		start[5] = serialize(toDocument(getResourceFields(con, ti)));
		start[6] = serialize(toDocument(getFA(con, ti)));
		start[7] = serialize(toDocument(getResourceFileText(con, ti)));
		start[8] = serialize(toDocument(getScritturaVars(con, ti)));
	}

	/**
	 * A non-static inner class, so its constructors can reach the outer tool's remote factory. It
	 * holds the trade's PIID, CRID, document id list and the two nine-slot snapshots.
	 */
	private class TradeInfo {
		public TradeInfo(Connection con, int piid) throws Exception {
			this.piid = piid;

			ProductInstance pi = getScritturaRemoteFactory().getProductInstanceHome().findByPrimaryKey(new Integer(piid));
			int parentFolder = pi.getDocmgrFolder();

			findDocs(con, parentFolder, this);
		}
		
		public TradeInfo(Connection con, String crid) throws Exception {
			ProductInstance pi = getScritturaRemoteFactory().getProductInstanceHome().findByCommonRefId(crid);
			int parentFolder = pi.getDocmgrFolder();

			piid = pi.getProdinstId();
			this.crid = crid;

			findDocs(con, parentFolder, this);
		}
		
		/**
		 * docList starts with the folder id itself and then lists each child resource. Folder 40
		 * with children 41 and 42 gives "(40, 41, 42)", and a folder with no children gives
		 * "(40)".
		 */
		private void findDocs(Connection con, int parentId, TradeInfo ti) throws SQLException {
			Monitor.MonitorStop monitor = Monitor.start("TestArchiving.findDocs", "jdbc");
			try {
				ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM DOCMGR_RESOURCE WHERE PARENTID =" + parentId);
				String docList = "(" + parentId;
				while (rs.next()) docList += ", " + rs.getInt(1);
				docList += ")";
				ti.docList = docList;
			} finally {
				monitor.stop();
			}
		}

		/**
		 * start holds the snapshot from before deletion and end the one from after resurrection; a
		 * slot is null when its table had no rows.
		 */
		String[] start = new String[9];
		String[] end = new String[9];
		private int piid;
		private String crid;
		private String docList;
	}
}
