/*
 * Integration tests that drive trades through the ProductInstance local home of a server started
 * once per class by ServerTestSupport. The trade helper creates an IRS trade from a CRID and
 * name/value pairs. The sql helper reads the server's H2 database directly over TCP to check what
 * the beans wrote. All tests work on one database, so each test uses its own CRIDs and search
 * values to keep counts and lookups clear of other tests' trades.
 */
package com.brarotro.scrittura.prodinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.commandline.AdminUtils;
import com.brarotro.scrittura.config.condition.ConditionParser;
import com.brarotro.scrittura.config.condition.ParserOutput;
import com.brarotro.scrittura.remote.AnnotationData;
import com.brarotro.scrittura.remote.CRIDMismatchException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.scrittura.remote.ReferenceData;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.scrittura.remote.VariableConstants;
import com.brarotro.scrittura.remote.WorklistData;
import com.brarotro.scrittura.search.Search;
import com.brarotro.scrittura.search.SearchClause;
import com.brarotro.scrittura.util.ScritturaBSHEvaluator;
import com.brarotro.tools.cache.DBInterface;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.xml.WordMLDocument;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trade jobs through the ProductInstance beans the server deploys. */
public class ProductInstanceTest {

	private static ProductInstanceLocalHome home;

	@BeforeClass
	public static void server() throws Exception {
		ServerTestSupport.start();
		home = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
	}

	/**
	 * values are read as name, value pairs after the two fixed entries, so a pair naming
	 * CommonReferenceID or ProductDefID overrides them. For example, trade("X", "Trader", "Ann")
	 * creates a trade from {CommonReferenceID=X, ProductDefID=IRS, Trader=Ann}. An odd count of
	 * values throws ArrayIndexOutOfBoundsException at the missing value.
	 */
	static ProductInstanceLocal trade(String crid, String... values) throws Exception {
		HashMap map = new HashMap();
		map.put("CommonReferenceID", crid);
		map.put("ProductDefID", "IRS");
		for (int i = 0; i < values.length; i += 2)
			map.put(values[i], values[i + 1]);
		return home.create(map);
	}

	/**
	 * Binds one parameter and returns the first column of each row followed by ";". Two rows give
	 * "a;b;", no rows give "", and a SQL NULL becomes "null;" through string concatenation. The
	 * port comes from the scrittura.db.port system property.
	 */
	static String sql(String query, Object arg) throws Exception {
		try (Connection con = DriverManager.getConnection(
				"jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port") + "/./scrittura", "sa", "")) {
			java.sql.PreparedStatement ps = con.prepareStatement(query);
			ps.setObject(1, arg);
			ResultSet rs = ps.executeQuery();
			String rows = "";
			while (rs.next())
				rows += rs.getString(1) + ";";
			return rows;
		}
	}

	@Test
	public void createFindRemove() throws Exception {
		ProductInstanceLocal pi = trade("PI-CREATE", "Trader", "Ann");
		Integer piid = (Integer) pi.getPrimaryKey();
		// Test1[B] was not among the created values, so its value comes from the server side when
		// the trade is made.
		assertEquals("test1", pi.getValue("Test1[B]"));
		assertEquals("Ann", home.findByPrimaryKey(piid).getValue("Trader"));
		// Re-enabled in finally so a failed assertion does not leave later tests reading without
		// the cache.
		DBInterface.setCacheEnabled(false); // read from the database, as after a restart
		try {
			assertEquals("Ann", home.findByPrimaryKey(piid).getValue("Trader"));
		} finally {
			DBInterface.setCacheEnabled(true);
		}
		assertEquals(piid, home.findByCommonRefId("PI-CREATE").getPrimaryKey());
		pi.setDocmgrFolder(Integer.valueOf(4711));
		// Exactly one trade is expected in folder 4711, which holds only while no other test
		// assigns that folder.
		assertEquals(1, home.findByDocMgrFolder(Integer.valueOf(4711)).size());
		pi.remove();
		try {
			home.findByCommonRefId("PI-CREATE");
			fail("removed trade found");
		} catch (ObjectNotFoundException expected) {
		}
		// the pooled instance that removed a trade makes the next one under its own CRID and id
		ProductInstanceLocal next = trade("PI-CREATE-2");
		assertEquals("PI-CREATE-2", next.getCommonRefId());
		assertTrue(!piid.equals(next.getPrimaryKey()));
	}

	@Test
	public void valuesChangeFlagsAndAudit() throws Exception {
		ProductInstanceLocal pi = trade("PI-VALUES");
		// Clearing first means only the setValue calls below count as changes, so Test1[A], which
		// is never set here, reports 0.
		pi.clearChangedFlags();
		pi.setValue("NotionalAmount", "12.5");
		assertEquals(Double.valueOf(12.5), pi.getValue("NotionalAmount"));
		assertEquals(1, pi.isChanged("NotionalAmount"));
		assertEquals(0, pi.isChanged("Test1[A]"));
		try {
			pi.setValue("NotionalAmount", "-1");
			fail("a value the definition refuses was taken");
		} catch (ValidationException expected) {
		}
		pi.setValue("NotionalAmount", "2000000000");
		assertEquals("true", pi.getValueStringMap().get(VariableConstants.CONTAINSERRORS_VAR));
		pi.setValue("NotionalAmount", "12.5");
		HashMap map = new HashMap();
		map.put("Party", "Bank A");
		pi.setValuesFromStringMap(map, true);
		assertEquals("Bank A", home.findByCommonRefId("PI-VALUES").getValueStringMap().get("Party"));
		// sql joins every audit action of this trade, so contains passes if any of them mentions
		// NotionalAmount.
		assertTrue(sql("SELECT ACTION FROM IPITOOLS_AUDIT WHERE REFID = ? ORDER BY AUDITID", pi.getPrimaryKey()).contains("NotionalAmount"));
		map.put("CommonReferenceID", "OTHER");
		try {
			pi.setValuesFromStringMap(map, true);
			fail("values of another trade taken");
		} catch (CRIDMismatchException expected) {
		}
	}

	@Test
	public void lockRefusedWhileAnotherUserHoldsIt() throws Exception {
		ProductInstanceLocal pi = trade("PI-LOCK");
		pi.setLock();
		// setLock stores the caller's principal in LOCKUSER, which sql returns with the trailing
		// ";".
		assertEquals(pi.getPrincipal() + ";", sql("SELECT LOCKUSER FROM SCRITTURA_PRODINST WHERE CRID = ?", "PI-LOCK"));
		pi.clearLock(false);
		assertEquals("null;", sql("SELECT LOCKUSER FROM SCRITTURA_PRODINST WHERE CRID = ?", "PI-LOCK"));
		// Inside one user transaction, canEdit loads the trade before a separate JDBC connection
		// writes another user's lock. setLock is still refused, so it sees the lock in the
		// database and not only the loaded state. commit runs in finally, ending the transaction
		// whether or not the refusal came.
		UserTransaction ut = (UserTransaction) new InitialContext().lookup("javax/transaction/UserTransaction");
		ut.begin();
		try {
			assertTrue(pi.canEdit("Trader")); // loaded before the other user takes the lock
			try (Connection con = DriverManager.getConnection(
					"jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port") + "/./scrittura", "sa", "")) {
				con.createStatement().executeUpdate("UPDATE SCRITTURA_PRODINST SET LOCKUSER = 'other', LOCKTIME = CURRENT_TIMESTAMP WHERE CRID = 'PI-LOCK'");
			}
			pi.setLock();
			fail("lock of another user taken");
		} catch (ValidationException expected) {
		} finally {
			ut.commit();
		}
		// The refused setLock left the other user's lock in place, and both canEdit and a second
		// setLock now see it outside the transaction.
		assertEquals("other;", sql("SELECT LOCKUSER FROM SCRITTURA_PRODINST WHERE CRID = ?", "PI-LOCK"));
		assertTrue(!pi.canEdit("Trader"));
		try {
			pi.setLock();
			fail("lock of another user taken");
		} catch (ValidationException expected) {
		}
	}

	@Test
	public void annotationsAndReferences() throws Exception {
		ProductInstanceLocal pi = trade("PI-NOTE");
		ProductInstanceLocal amended = trade("PI-NOTE-2");
		pi.addAnnotation("Comments", "call the client");
		assertEquals("call the client", ((AnnotationData) pi.getAnnotations().get(0)).text);
		// The threads come back as a list of thread names, here only the Comments thread the
		// annotation was added to.
		assertEquals("[Comments]", home.getAnnotationThreadsForProdinst((Integer) pi.getPrimaryKey()).toString());
		pi.addReference(amended, "Amendment");
		ReferenceData ref = (ReferenceData) pi.getReferences().get(0);
		assertEquals("PI-NOTE-2 Amendment", ref.commonRefIdRef + " " + ref.type);
	}

	@Test
	public void logicQueuesAndXml() throws Exception {
		ProductInstanceLocal pi = trade("PI-LOGIC");
		pi.runBSHLogic("TradeType = \"Swap\";");
		assertEquals("Swap", pi.getValue("TradeType"));
		// one evaluator, a condition then logic
		ScritturaBSHEvaluator evaluator = new ScritturaBSHEvaluator();
		assertTrue(evaluator.evaluateCondition(pi, "TradeType == \"Swap\""));
		evaluator.runLogic(pi, "Party = \"Bank L\";");
		assertEquals("Bank L", pi.getValue("Party"));
		ActivityItemData item = new ActivityItemData();
		item.activityId = "Review";
		item.workflowProcessId = "Confirmation";
		// The move sets CurrentManualQueue and adds a WF_QMEMBERS row for the trade. Departing
		// with the same item data deletes that row, so the query afterwards returns "".
		pi.alterCurrentQueue("Review", "Confirmation", true, item);
		assertEquals("Review", pi.getValue("CurrentManualQueue"));
		assertEquals("Review;", sql("SELECT ACTIVITYID FROM WF_QMEMBERS WHERE PIID = ?", pi.getPrimaryKey()));
		pi.departPIFromQueueTable(item);
		assertEquals("", sql("SELECT ACTIVITYID FROM WF_QMEMBERS WHERE PIID = ?", pi.getPrimaryKey()));
		assertTrue(pi.generateXml(false).contains("<Variable name=\"TradeType\">Swap</Variable>"));
	}

	@Test
	public void searchAndCountByCondition() throws Exception {
		trade("PI-FIND-1", "Party", "Search A");
		trade("PI-FIND-2", "Party", "Search B");
		// Parses the condition into WHERE text plus the table variables it needs. The count of 2
		// relies on no other trade having either Party value.
		ParserOutput po = ConditionParser.parseConditionToSql("Party = 'Search A' OR Party = 'Search B'", 0, false);
		assertEquals(2, home.runSqlCount(po.whereText, po.tableVars, false, false, null));
		// AdminUtils.connect changes JNDI system properties, so a copy is taken first. The finally
		// block restores or removes the three keys so later lookups in this JVM are unaffected.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			AdminUtils.connect("admin/admin@localhost:" + ServerTestSupport.port);
			List found = AdminUtils.searchWorkitems("Party = 'Search B'");
			assertEquals(1, found.size());
			assertEquals("PI-FIND-2", AdminUtils.getCridFromSearchResult(found.get(0)));
			assertEquals("Confirmation", AdminUtils.getProcessIdFromSearchResult(found.get(0)));
		} finally {
			AdminUtils.disconnect();
			for (String key : new String[] { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.SECURITY_CREDENTIALS })
				if (saved.get(key) == null)
					System.getProperties().remove(key);
				else
					System.getProperties().put(key, saved.get(key));
		}
	}

	@Test
	public void searchObjectWithColumnsOrderAndPaging() throws Exception {
		// Four trades share Party "Paged" and differ only in TradeType, so the search below
		// matches exactly these four.
		for (String type : new String[] { "B", "D", "A", "C" })
			trade("PI-PAGE-" + type, "Party", "Paged", "TradeType", type);
		Search search = new Search();
		SearchClause sc = new SearchClause();
		sc.addVariable("Party");
		sc.addOperator("=");
		sc.addInputValue("Paged");
		search.addClause(sc);
		search.addVariableToDisplay("TradeType");
		search.addAscDesc("DESC");
		search.setResultsPerPage(2);
		assertEquals(4, home.runCount(search, 0, null, false, null));
		List page = home.runSearch(search, 1, null, false, null);
		// Sorted descending, the types run D C B A. The assertion expects C then B from runSearch
		// called with 1 as its second argument, with two rows per page as set above.
		assertEquals("C B", ((WorklistData) page.get(0)).varData.get("TradeType") + " " + ((WorklistData) page.get(1)).varData.get("TradeType"));
		assertEquals(2, page.size());
	}

	@Test
	public void documentsFromTemplateSavedAsVersions() throws Exception {
		ProductInstanceLocal pi = trade("PI-DOC", "Party", "Bank B", "NotionalAmount", "1234.5");
		Integer id = pi.generateDocument("Confirmation.xml", false);
		pi.setValue("Party", "Bank C");
		// Generating the same template again returns the same resource id: the second run adds
		// version 2 to the existing document instead of creating a new one.
		assertEquals(id, pi.generateDocument("Confirmation.xml", false));
		ResourceLocal doc = IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByPrimaryKey(id);
		// The document is titled by the template name, is now at version 2, and is filed in the
		// trade's document folder.
		assertEquals("Confirmation 2 " + pi.getDocmgrFolder(), doc.getIndex(0) + " " + doc.getCurrentVersion() + " " + doc.getData().parentId);
		String xml = new String(doc.getFileVersion(2, false).data, "UTF-8");
		// Version 2 holds the changed Party and the amount with grouping and two decimals, while
		// version 1 still holds the old Party.
		assertTrue(xml, xml.contains(">PI-DOC<") && xml.contains(">Bank C<") && xml.contains(">1,234.50<"));
		assertTrue(new String(doc.getFileVersion(1, false).data, "UTF-8").contains(">Bank B<"));

		// The final true makes the saved PDF the trade's default document, which getDocmgrDoc then
		// returns.
		Integer pdf = pi.saveDoc("Confirmation PDF", "%PDF-1.4".getBytes(), "confirmation.pdf", true, true);
		assertEquals(pdf, pi.getDocmgrDoc());
		ResourceLocal pdfDoc = IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByPrimaryKey(pdf);
		assertEquals(id.intValue(), pi.getDocXmlDoc(pdfDoc).getId());
		assertTrue(pi.generateXml(false).contains("title=\"Confirmation PDF\" version=\"1\" extension=\".pdf\" default=\"true\"/>"));
		HashMap party = new HashMap();
		party.put("Party", "In memory");
		// generateMemoryDocument fills the template from the given map and returns the text
		// without storing a document.
		assertTrue(pi.generateMemoryDocument("Confirmation.xml", party).contains(">In memory<"));
		// a map's field with a subscript
		party.put("Party[1]", "Second");
		WordMLDocument doc2 = new WordMLDocument("<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\" xmlns:s=\"urn:scrittura\">"
			+ "<w:body><w:p><s:field name=\"Party[1]\"><w:r><w:t>Party</w:t></w:r></s:field></w:p></w:body></w:wordDocument>");
		// The field name Party[1] is looked up as that literal key in the map, so "Second"
		// replaces the placeholder text.
		doc2.generateDocument(party, null, false, false);
		assertTrue(doc2.toString(), doc2.toString().contains(">Second<"));
	}
}
