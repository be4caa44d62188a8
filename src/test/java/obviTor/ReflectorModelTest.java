/*
 * Starts a GuruServer on a temporary store and ReflectorModel watching equipLog, then sends raw
 * equipment logs built as SQLite files. The tests check that a log is stored in guru with keys
 * read from it, that a second log with the same program GUID is not stored again, and that boards
 * changing slots between two logs of one tester go out as a move event. The store and Listener are
 * shared by both tests, so each uses its own tester and GUIDs.
 */
package obviTor;

import static lanreNix.TestSupport.args;
import static lanreNix.TestSupport.broker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.guru.GuruServer;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class ReflectorModelTest {
	static File _store;
	static GuruServer _guru;
	static Listener _tester;

	@BeforeClass
	public static void start() throws Exception {
		_store = Files.createTempDirectory("guru").toFile();
		_guru = new GuruServer(args("store=" + _store));
		InputStream in = System.in;
		// main runs with an empty standard input, and the real one is put back afterwards.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		ReflectorModel.main(new String[] { "monitor=equipLog", "broker=" + broker() });
		System.setIn(in);
		// Catches only move events for board changes.
		_tester = new Listener("+/+/+/events/+/detail/+/TesterStatus/TesterBoard/move");
	}

	@AfterClass
	public static void stop() {
		_guru.close();
		_tester.close();
	}

	/** sends a raw equipment log: tester, program GUID, start day, then the board serials by slot */
	static void sendLog(String tester, String guid, int day, String... serials) throws Exception {
		File file = File.createTempFile("raw", ".sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			c.createStatement().execute("CREATE TABLE logInfo(testerId TEXT, pgmGuid TEXT, startTime TEXT)");
			c.createStatement().execute("CREATE TABLE boards(slot INTEGER, boardType TEXT, serial TEXT)");
			c.createStatement().execute("INSERT INTO logInfo VALUES ('" + tester + "', '" + guid
					+ "', '2026-12-0" + day + "T08:00:00')");
			for (int slot = 0; slot < serials.length; slot++)
				c.createStatement().execute("INSERT INTO boards VALUES (" + slot + ", 'PIN', '" + serials[slot] + "')");
		}
		SystemMessage sm = new SystemMessage("tester1", "equipLog", "5", null);
		// The whole SQLite file goes as one payload item on channel tester1.
		sm.getPayload().put(Files.readAllBytes(file.toPath()));
		_tester.sendSmToCell(sm);
	}

	/** the sidecars of the stored objects of this program GUID, waiting for the first */
	static List<String> stored(String guid) throws Exception {
		List<String> found = new ArrayList<>();
		// Polls up to ten seconds and stops after the first pass that finds a match. Matching the
		// trailing newline keeps GA-1 from also matching GA-10.
		for (int i = 0; i < 100 && found.isEmpty(); i++) {
			Thread.sleep(100);
			for (File f : _store.listFiles((d, n) -> n.endsWith(".attr"))) {
				String attributes = Files.readString(f.toPath());
				if (attributes.contains("ri.sys.PgmLoadMarker=" + guid + "\n"))
					found.add(attributes);
			}
		}
		return found;
	}

	@Test
	public void aLogIsTranslatedAndStoredInGuruWithItsKeys() throws Exception {
		sendLog("TA", "GA-1", 4, "SN-1", "SN-2");
		String attributes = stored("GA-1").get(0);
		assertTrue(attributes.contains("ri.sys.SystemID=TA\n"));
		assertTrue(attributes.contains("ri.sys.ObjClass=EquipmentLog\n"));
		assertTrue(attributes.contains("ri.sys.StartTimeUTC=2026-12-04T08:00:00\n"));
		assertTrue(attributes.contains("ri.sm.Channel=tester1\n"));
	}

	@Test
	public void aDuplicateIsRefusedAndMovedBoardsGoOutAsAnEvent() throws Exception {
		sendLog("TB", "GB-1", 4, "SN-1", "SN-2", "SN-3");
		assertEquals(1, stored("GB-1").size());
		// Sends the same GUID again; the count still has to be one after the next log.
		sendLog("TB", "GB-1", 4, "SN-1", "SN-2", "SN-3");
		// GB-2 swaps SN-1 and SN-2 between slots 0 and 1 and leaves SN-3 in slot 2.
		sendLog("TB", "GB-2", 5, "SN-2", "SN-1", "SN-3");
		assertEquals(1, stored("GB-2").size());
		assertEquals(1, stored("GB-1").size());
		SystemMessage move = _tester.next();
		assertEquals("detail/TB/TesterStatus/TesterBoard/move", move.getTopicExtension());
		List<String> moves = new ArrayList<>();
		// Reads events until an invalid one marks the end of the payload.
		for (RitdbEvent ev = new RitdbEvent(move.getPayload()); ev.isValid(); ev = new RitdbEvent(move.getPayload()))
			moves.add(ev.getString("BOARD_SERIAL") + ":" + ev.getString("FROM_SLOT") + ">" + ev.getString("TO_SLOT"));
		// One event per moved board, as serial:from>to; SN-3 did not move, so it has none.
		assertEquals(List.of("SN-2:1>0", "SN-1:0>1"), moves);
	}
}
