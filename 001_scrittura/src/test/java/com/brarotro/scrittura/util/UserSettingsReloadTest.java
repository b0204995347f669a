/*
 * Checks that saved searches, queue column settings and user preferences are written to the test
 * database and read back once the in-memory caches are emptied. Each test stores settings through
 * the public API, calls reload, and compares what the same API then returns. The queue test also
 * corrupts the stored row to check that unreadable bytes raise an error and stay in the store.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.remote.UserPreferences;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved searches, queue column settings and user preferences come back from the store after a reload. */
public class UserSettingsReloadTest {

	@BeforeClass
	public static void db() throws Exception {
		TestDb.start();
	}

	/** what a server restart does to the settings: the caches are empty */
	private static void reload() throws Exception {
		SearchList.globalList.clear();
		SearchList.globalDeList.clear();
		TestUserPreferenceManager.allUsers.clear();
		// globalQueueSettings is private and static, so it is reached by reflection and read with
		// a null instance.
		Field f = QueueSettingsUtil.class.getDeclaredField("globalQueueSettings");
		f.setAccessible(true);
		((Map) f.get(null)).clear();
	}

	@Test
	public void savedSearchesSurviveReload() throws Exception {
		SearchList searches = new SearchList();
		searches.searches.put("big trades", "Notional > 1000000");
		SearchList.setListForPrincipal("ann", searches);
		SearchList trades = new SearchList();
		trades.searches.put("mine", new HashMap(Map.of("owner", "ann")));
		// The same principal holds a separate list per key. Here it is the trade searches, whose
		// values are maps rather than condition strings.
		SearchList.setListForPrincipal("ann", trades, SearchList.KEY_ID_TRADE);
		SearchList de = new SearchList();
		de.searches.put("all", new HashMap());
		de.searches.put("usd", new HashMap(Map.of("Currency", "USD")));
		SearchList.setListForPrincipal("ann", de, SearchList.KEY_ID_DE);
		reload();

		// Map.of compares equal to a loaded HashMap by content, so the check does not depend on
		// the map type the store returns.
		assertEquals(Map.of("big trades", "Notional > 1000000"), SearchList.getListForPrincipal("ann").searches);
		assertEquals(Map.of("mine", Map.of("owner", "ann")), SearchList.getListForPrincipal("ann", SearchList.KEY_ID_TRADE).searches);
		// the cached "searches" list does not stand in for the trade searches
		assertEquals(Map.of("big trades", "Notional > 1000000"), SearchList.getListForPrincipal("ann").searches);
		// Emptied again so the data-entry list is also read from the store, not from the cache the
		// calls above filled.
		reload();
		assertEquals(Map.of("all", Map.of(), "usd", Map.of("Currency", "USD")), SearchList.getListForPrincipal("ann", SearchList.KEY_ID_DE).searches);
	}

	@Test
	public void queueColumnsSurviveReload() throws Exception {
		QueueConfig qc = new QueueConfig();
		qc.maxOptionalColumnsNo = 5;
		for (String var : new String[] { "Counterparty", "Notional", "TradeDate" }) {
			qc.vars.add(var);
			qc.labels.add(var + " label");
			qc.visible.add(Boolean.TRUE);
			qc.mandatory.add(Boolean.FALSE);
		}
		QueueVisibilitySettings qvs = QueueSettingsUtil.getQueueVisibilitySettingsForPrincipal("bob", "Trades.Review", qc);
		// Moving TradeDate left gives Counterparty, TradeDate, Notional. Hiding Notional then
		// leaves the two visible columns checked below.
		qvs.updateVisibilitySettings(new ColumnKey("TradeDate"), QueueVisibilitySettings.MOVE_COLUMN_LEFT);
		qvs.switchVisible(new ColumnKey("Notional"));
		QueueSettingsUtil qsu = QueueSettingsUtil.getQueueVisibilitySettingsForPrincipal("bob");
		qsu.putQueueVisibilitySettings("Trades.Review", qvs);
		QueueSettingsUtil.saveQueueVisibilitySettingsForPrincipal("bob", qsu);
		reload();

		QueueVisibilitySettings back = QueueSettingsUtil.getQueueVisibilitySettingsForPrincipal("bob", "Trades.Review", qc);
		StringBuilder shown = new StringBuilder();
		for (Iterator it = back.getVisibleColumns().values().iterator(); it.hasNext();)
			shown.append(((ColumnAttributes) it.next()).getVarName()).append(' ');
		assertEquals("Counterparty TradeDate ", shown.toString());

		// stored settings that cannot be read are not replaced by fresh ones
		String sql = "UPDATE IPITOOLS_USERSETTINGS SET SETTINGS = ? WHERE PRINCIPAL = 'bob' AND SETTINGNAME = ?";
		try (Connection con = TestDb.start().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setBytes(1, "unreadable".getBytes());
			ps.setString(2, QueueSettingsUtil.KEY_ID_QUEUE_VISIBILITY_SETTINGS);
			// An update count of 1 proves bob's row exists under that setting name before it is
			// overwritten with unreadable bytes.
			assertEquals(1, ps.executeUpdate());
		}
		reload();
		try {
			// With the cache empty, the bytes must be read from the store, and unreadable ones
			// surface as a RuntimeException rather than as default settings.
			QueueSettingsUtil.getQueueVisibilitySettingsForPrincipal("bob", "Trades.Review", qc);
			fail("unreadable settings were taken as none");
		} catch (RuntimeException expected) {
		}
		try (Connection con = TestDb.start().getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT SETTINGS FROM IPITOOLS_USERSETTINGS WHERE PRINCIPAL = 'bob' AND SETTINGNAME = ?")) {
			ps.setString(1, QueueSettingsUtil.KEY_ID_QUEUE_VISIBILITY_SETTINGS);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			// The failed read left the stored bytes unchanged instead of saving new settings over
			// them.
			assertEquals("unreadable", new String(rs.getBytes(1)));
		}
	}

	@Test
	public void userPreferencesSurviveReload() throws Exception {
		UserPreferences prefs = new UserPreferences();
		prefs.dateDisplay = "dd/MM/yyyy";
		prefs.dateInput = "ddMMyy";
		prefs.numberDec = ",";
		prefs.numberSep = ".";
		IpiUserPreferenceManager.getInstance().setUserPreferences("carl", prefs);
		reload();

		UserPreferences back = IpiUserPreferenceManager.getInstance().getUserPreferences("carl");
		// All four fields are joined into one string so a single assertion shows which of them
		// came back different.
		assertEquals("dd/MM/yyyy ddMMyy , .", back.dateDisplay + " " + back.dateInput + " " + back.numberDec + " " + back.numberSep);
	}
}
