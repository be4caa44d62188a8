/*
 * Drives an RITdbEventCollector with equipEventsMarker and equipEvents messages on channel
 * tester1, sent from a Listener, and reads back the SQLite files it writes. A start marker carries
 * a file name and a folder and opens that file, an end marker closes it, and events in between are
 * written to it. Events with no file open, an end with none open and an unknown marker type are
 * only reported on standard error, and the collector keeps working. _id numbers every message of a
 * test in the order sent.
 */
package lanreNix.archive;

import static lanreNix.TestSupport.args;
import static lanreNix.TestSupport.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.sm.SystemMessage;

public class RITdbEventCollectorTest {
	static final long T0 = 1796112000000L;
	RITdbEventCollector _collector;
	Listener _tester;
	File _dir;
	int _id = 0;

	@Before
	public void start() throws Exception {
		// passedArgs is reset to an empty array before each collector is built.
		RITdbEventCollector.passedArgs = new String[0];
		_collector = new RITdbEventCollector(args());
		_tester = new Listener();
		_dir = Files.createTempDirectory("collect").toFile();
	}

	@After
	public void stop() {
		_collector.close();
		_tester.close();
	}

	void send(String api, Object... items) {
		// The payload items go in the order given, for example start, lot1 and the folder path.
		SystemMessage sm = new SystemMessage("tester1", api, Integer.toString(_id++), null);
		for (Object item : items)
			sm.getPayload().put(item);
		_tester.sendSmToCell(sm);
	}

	void sendEvent(String state, long number) {
		SystemMessage sm = new SystemMessage("tester1", "equipEvents", Integer.toString(_id++), null);
		// Event number n is given time T0 + n seconds and event id n.
		event("T1", T0 + number * 1000, state, number, number).copyToMessage(sm.getPayload());
		_tester.sendSmToCell(sm);
	}

	/** the OEE states in the file, once the collector has closed it */
	String states(String name) throws Exception {
		// Tries every 100 ms, up to 50 times. group_concat over no rows gives NULL, so the loop
		// goes on until the file holds OEE_STATE rows, and gives null if it never does.
		File file = new File(_dir, name + ".ritdb");
		String states = null;
		for (int i = 0; i < 50 && states == null; i++) {
			Thread.sleep(100);
			if (file.exists())
				try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
						ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(value) FROM "
								+ "(SELECT value FROM ritdb1 WHERE name='OEE_STATE' ORDER BY entityID)")) {
					states = rs.getString(1);
				}
		}
		return states;
	}

	@Test
	public void eventsBetweenStartAndEndMarkersGoToTheNamedFile() throws Exception {
		send("equipEventsMarker", "start", "lot1", _dir.getPath());
		sendEvent("idle", 1);
		sendEvent("productive", 2);
		send("equipEventsMarker", "end");
		assertEquals("idle,productive", states("lot1"));
		send("equipEventsMarker", "start", "lot3", _dir.getPath());
		sendEvent("down", 5);
		send("equipEventsMarker", "end");
		assertEquals("down", states("lot3"));
		// _beginTime holds the time of the first event of the last file, down with number 5, so T0
		// + 5000.
		assertEquals(T0 + 5000, _collector.container._beginTime);
	}

	@Test
	public void strayEventsSecondEndAndUnknownMarkerAreReportedAndTheCollectorGoesOn() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// Standard error is captured with autoflush and restored in finally, so later tests print
		// as usual.
		System.setErr(new PrintStream(report, true));
		try {
			sendEvent("down", 1);
			send("equipEventsMarker", "end");
			send("equipEventsMarker", "pause");
			send("equipEventsMarker", "start", "lot2", _dir.getPath());
			sendEvent("setup", 2);
			send("equipEventsMarker", "end");
			// The reports are read only after this wait for lot2, which the collector opens after
			// the stray messages.
			assertEquals("setup", states("lot2"));
		} finally {
			System.setErr(err);
		}
		assertTrue(report.toString().contains("tried to write event with no output file open"));
		assertTrue(report.toString().contains("tried to close a database when one isn't open"));
		assertTrue(report.toString().contains("unknown markerType = pause"));
	}
}
