/*
 * Runs an RITdbEventAchiverPortal on channel eventArchive in a fresh temporary directory and feeds
 * it events through a Listener that also subscribes to floorEvents. The tests check the answers to
 * queryHistory (rLinda and plain SQL) and action OQ requests, the per-channel folders and the
 * aggregate SQLite file it writes, its windowed resend and history roll-off, and what it does with
 * files it cannot open. Because the portal works on its own threads, tests wait either on the
 * Listener's queue or by polling the aggregate file until it holds the expected number of distinct
 * entities.
 */
package lanreNix.archive;

import static lanreNix.TestSupport.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.guru.GuruServer;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

public class RITdbEventAchiverPortalTest {
	static final long T0 = 1796112000000L; // 2026-12-01T08:00:00Z
	RITdbEventAchiverPortal _archiver;
	Listener _asker;

	/**
	 * Each start makes a new temporary directory, so no archive carries over between tests. The
	 * same words are parsed twice: once to set the GuruObject temporary directory and once for the
	 * portal.
	 */
	RITdbEventAchiverPortal start(String... words) throws Exception {
		File tmp = Files.createTempDirectory("archive").toFile();
		ArrayList<String> all = new ArrayList<>(Arrays.asList(words));
		all.addAll(Arrays.asList("channel=eventArchive", "tmpDir=" + tmp));
		GuruObject.createTmpDirectory(args(all.toArray(new String[0])));
		_archiver = new RITdbEventAchiverPortal(null, args(all.toArray(new String[0])));
		// The subscription catches the floorEvents that the portal publishes; replies to ask()
		// come to the same queue.
		_asker = new Listener("+/+/+/floorEvents/#");
		return _archiver;
	}

	/**
	 * Two events from T1 on cellA, one minute apart, then one from T2 on cellB two minutes after
	 * T0; message ids start again at 0 on each channel.
	 */
	void startWithThreeEvents() throws Exception {
		start();
		_asker.sendEvent("cellA", 0, "T1", T0, "idle", 7);
		_asker.sendEvent("cellA", 1, "T1", T0 + 60000, "productive", 8);
		_asker.sendEvent("cellB", 0, "T2", T0 + 120000, "down", 9);
	}

	@After
	public void stop() {
		// The null checks cover a test that failed before start() set both fields, or one that
		// never called start().
		if (_archiver != null)
			_archiver.close();
		if (_asker != null)
			_asker.close();
	}

	/**
	 * Sends one request on eventArchive and waits for the reply. For action it gives [keys,
	 * values] from the reply's first omap, for other APIs the payload array as one flat list. A
	 * missing reply fails at nextOmap with a NullPointerException.
	 */
	List<Object> ask(String api, String riri) throws Exception {
		SystemMessage sm = new SystemMessage("eventArchive", api, "1", null);
		sm.addRiriString(riri);
		_asker.sendSmToCell(sm);
		SystemMessage reply = _asker.next();
		SmOmap head = reply.nextOmap();
		if (api.equals("action"))
			return Arrays.asList(head.getArray("keys").toList(), head.getArray("values").toList());
		return reply.getPayload().getArray().toList();
	}

	int aggregateEvents() throws Exception {
		// Each event is one entity, so the count of distinct entityIDs in the aggregate file is
		// the number of events stored there.
		File db = new File(GuruObject.tmpDir(), "eventArchive/aggregate");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("SELECT count(DISTINCT entityID) FROM ritdb1")) {
			return rs.getInt(1);
		}
	}

	void waitForEvents(int n) throws Exception {
		// Polls up to 100 times, 100 ms apart, then asserts the exact count, so too many events
		// fail the same way as too few.
		for (int i = 0; i < 100 && aggregateEvents() < n; i++)
			Thread.sleep(100);
		assertEquals(n, aggregateEvents());
	}

	@Test
	public void eventsAreArchivedPerChannelAndAnsweredToTheProgressViewsQuery() throws Exception {
		startWithThreeEvents();
		// One hour after T0, in microseconds; the between bound below goes back 7200000000 µs, two
		// hours, so all three events fall inside it.
		long stop = (T0 + 3600000) * 1000;
		List<Object> rows = ask("queryHistory", "^query+replyApi=updateHistory+replyEvent=history+rLinda="
				+ "^+find=~set1~seq~eid~name~value+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+"
				+ "rule=~set1~ritdb1~_~?eid~ENTITY_TYPE~EVENT+rule=~set1~ritdb1~?seq~?eid~?name~?value+"
				+ "function=~f1~sort~ASC~eid+function=~name~list~OEE_STATE~EVENT_NUMBER~EVENT_CELL_ID+"
				+ "function=~seq~between~" + (stop - 7200000000L) + "~" + stop);
		// 3 events × the 3 names in the list function × 4 found columns (seq, eid, name, value) =
		// 36 items.
		assertEquals(3 * 3 * 4, rows.size());
		// The first row's sequence is the T0 event's time in microseconds.
		assertEquals(T0 * 1000, rows.get(0));
		List<Object> names = new ArrayList<>();
		// Each row is four items, so the name and value of the row that starts at i sit at i + 2
		// and i + 3.
		for (int i = 2; i < rows.size(); i += 4)
			names.add(rows.get(i) + "=" + rows.get(i + 1));
		assertTrue(names.containsAll(Arrays.asList("OEE_STATE=idle", "EVENT_NUMBER=7", "EVENT_CELL_ID=T1",
				"OEE_STATE=down", "EVENT_CELL_ID=T2")));
		File dir = new File(GuruObject.tmpDir(), "eventArchive");
		// Each channel gets its own folder under eventArchive.
		assertTrue(new File(dir, "cellA").exists() && new File(dir, "cellB").exists());
		// TestSupport.event writes no EVENT_SOURCE row, so these values, one per event in entityID
		// order, have to come from the archive.
		assertEquals(Arrays.asList("T1", "T1", "T2"), ask("queryHistory",
				"^query+replyApi=updateHistory+sql=SELECT value FROM ritdb1 WHERE name='EVENT_SOURCE' ORDER BY entityID"));
	}

	@Test
	public void statusViewsQueryGivesTheLatestStatePerTesterAndBadQueriesAreSurvived() throws Exception {
		startWithThreeEvents();
		// An unknown clause (frob) and a misspelled SQL each give an empty list and not silence,
		// and the next query is still answered.
		assertEquals(Arrays.asList(), ask("queryHistory", "^query+replyApi=updateHistory+rLinda=^+find=~s~x+frob=~a~b"));
		assertEquals(Arrays.asList(), ask("queryHistory", "^query+replyApi=updateHistory+sql=SELEC nonsense"));
		// All three rules share ?eid, so they join one event's source, state and number. max on
		// eid with a group by value keeps one row per tester, its newest event, and DESC on eid
		// puts T2 first. Rows are eid, value, state, num, so items 1 to 3 and 5 to 7 skip the
		// eids.
		List<Object> rows = ask("queryHistory", "^query+replyApi=updateHistory+rLinda=^+find=~set1~eid~value~state~num+"
				+ "tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+"
				+ "rule=~set1~ritdb1~_~?eid~EVENT_SOURCE~?value+rule=~set1~ritdb1~_~?eid~OEE_STATE~?state+"
				+ "rule=~set1~ritdb1~_~?eid~EVENT_NUMBER~?num+"
				+ "function=~f1~sort~DESC~eid+function=~~max~eid+function=~f2~groupby~value");
		// T1 shows productive (event 8), its later event, and not idle (event 7).
		assertEquals(Arrays.asList("T2", "down", 9L, "T1", "productive", 8L),
				Arrays.asList(rows.get(1), rows.get(2), rows.get(3), rows.get(5), rows.get(6), rows.get(7)));
	}

	@Test
	public void actionOQAnswersKeysAndValues() throws Exception {
		start();
		_asker.sendEvent("cellA", 0, "T1", T0, "idle", 7);
		String sql = "+sql=SELECT name, value FROM ritdb1 WHERE name='OEE_STATE'";
		// Without keys the reply names the columns; keys=~n~v renames them and leaves the values
		// as they are.
		assertEquals(Arrays.asList(Arrays.asList("name", "value"), Arrays.asList("OEE_STATE", "idle")),
				ask("action", "^OQ+replyApi=answer" + sql));
		assertEquals(Arrays.asList(Arrays.asList("n", "v"), Arrays.asList("OEE_STATE", "idle")),
				ask("action", "^OQ+replyApi=answer+keys=~n~v" + sql));
	}

	@Test
	public void windowSendsOnlyNewEventsAndHistoryRollsOldOnesOut() throws Exception {
		// Both loops below count each checkAutoSave call as one minute, to match these history,
		// roll and window settings.
		start("history=60", "historyRoll=30", "window=5");
		_asker.sendEvent("cellA", 0, "T1", T0, "idle", 7);
		// The second event is 50 minutes after the first, so the two are far apart when roll-off
		// happens.
		_asker.sendEvent("cellA", 1, "T1", T0 + 50 * 60000, "productive", 8);
		waitForEvents(2);
		// After seven calls, one floorEvents message holds both events: two valid reads, then an
		// invalid read marks the end of the payload.
		for (int minute = 0; minute < 7; minute++)
			_archiver.checkAutoSave();
		SystemMessage window = _asker.next();
		assertEquals("floorEvents", window.getApi());
		assertTrue(new RitdbEvent(window.getPayload()).isValid());
		assertTrue(new RitdbEvent(window.getPayload()).isValid());
		assertFalse(new RitdbEvent(window.getPayload()).isValid());
		// After 92 calls in all the aggregate holds one event, the later one, and no further
		// floorEvents message has been queued; poll() here does not wait.
		for (int minute = 7; minute < 92; minute++)
			_archiver.checkAutoSave();
		assertEquals(1, aggregateEvents());
		assertNull(_asker._received.poll());
	}

	@Test(timeout = 30000)
	public void aChannelWhoseFileCannotBeOpenedIsDroppedAndTheOthersAreStillSaved() throws Exception {
		start();
		// A directory at the place of cellX's file means that channel's file cannot be opened.
		new File(GuruObject.tmpDir(), "eventArchive/cellX").mkdirs();
		File store = Files.createTempDirectory("guru").toFile();
		// A guru on its own temporary store; saved archives show up there as files with .attr
		// sidecars.
		GuruServer guru = new GuruServer(args("store=" + store));
		try {
			_asker.sendEvent("cellX", 0, "T9", T0, "idle", 1);
			_asker.sendEvent("cellA", 0, "T1", T0, "idle", 7);
			// Waits only for cellA's event, since cellX's never reaches the aggregate.
			waitForEvents(1);
			HashMap<String, String> set = new HashMap<>();
			set.put("saveArchives", "true");
			// Setting saveArchives starts a save; exactly one .attr sidecar means that only cellA
			// was saved and cellX did not stop it.
			_archiver.handleAdminSet(null, set);
			assertEquals(1, store.list((d, n) -> n.endsWith(".attr")).length);
		} finally {
			guru.close();
		}
	}

	@Test
	public void anAggregateThatCannotBeOpenedStopsTheStart() throws Exception {
		File tmp = Files.createTempDirectory("archive").toFile();
		// A directory at the aggregate's path keeps the portal from opening it.
		new File(tmp, "eventArchive/aggregate").mkdirs();
		GuruObject.createTmpDirectory(args("tmpDir=" + tmp));
		try {
			new RITdbEventAchiverPortal(null, args("channel=eventArchive", "tmpDir=" + tmp));
			// fail() throws an AssertionError, which the catch below does not take, so the test
			// passes only if the constructor throws IllegalStateException.
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
