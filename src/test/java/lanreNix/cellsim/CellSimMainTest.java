/*
 * Starts one GuruServer over a store of two RITdb files, for T1 and T2, each with four events half
 * an hour apart, T2's a quarter hour later than T1's. The tests run CellSimMain replays against it
 * and check which events reach the floor and in what order. Sim counts down _ended on close, so
 * replay() can wait for the simulator to finish. _silentTo makes the guru ignore lookups for one
 * tester, and the last test drives a CellSimPortal directly with a send that fails once.
 */
package lanreNix.cellsim;

import static lanreNix.TestSupport.args;
import static lanreNix.TestSupport.ritdbFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.guru.GuruServer;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

public class CellSimMainTest {
	static final long T0 = 1796112000000L; // 2026-12-01T08:00:00Z
	static final long HALF_HOUR = 1800000L;
	static GuruServer _guru;
	/**
	 * A new latch for each replay; it is static because Sim.close reads it.
	 */
	static CountDownLatch _ended;
	static String _silentTo; // guru leaves this tester's lookups unanswered

	static class Sim extends CellSimMain {
		Sim(HashMap<String, String> args) {
			super(null, args);
		}

		public void close() {
			super.close();
			_ended.countDown();
		}
	}

	@BeforeClass
	public static void store() throws Exception {
		File dir = Files.createTempDirectory("guru").toFile();
		for (String tester : new String[] { "T1", "T2" }) {
			// T2 starts HALF_HOUR / 2 after T1, so the eight events alternate T1, T2, T1 and so
			// on.
			long start = tester.equals("T1") ? T0 : T0 + HALF_HOUR / 2;
			ritdbFile(new File(dir, tester + ".ritdb"), tester, start, HALF_HOUR, "idle", "productive", "down", "setup");
			// A sidecar with class, system id and start time, formatted in UTC to the second, as
			// the guru store reads it.
			Files.writeString(new File(dir, tester + ".ritdb.attr").toPath(), "ObjClass=RITdb.event\nri.sys.SystemID="
					+ tester + "\nri.sys.StartTime=" + RitdbEvent.eventTimeToPattern(start, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
		}
		_guru = new GuruServer(args("store=" + dir)) {
			public void passSmToApp(SystemMessage sm) {
				// Reads the query omap and then rewinds, so that super gets the message from its
				// start; a message with no query is passed on.
				SmOmap query = (SmOmap) sm.nextOmap().get("query");
				sm.rewind();
				if (_silentTo == null || query == null || !_silentTo.equals(query.get("ri.sys.SystemID")))
					super.passSmToApp(sm);
			}
		};
	}

	@AfterClass
	public static void stop() {
		_guru.close();
	}

	/** the events the simulator sends until it ends, as "tester:messageId" */
	List<String> replay(String... words) throws Exception {
		Listener floor = new Listener("+/+/+/events/+/detail/#");
		_ended = new CountDownLatch(1);
		new Sim(args(words));
		// Waits up to 20 seconds for the simulator to close, then 300 ms more for messages still
		// in flight.
		assertTrue(_ended.await(20, TimeUnit.SECONDS));
		Thread.sleep(300);
		List<String> sent = new ArrayList<>();
		long lastTime = 0;
		// Drains the queue: event times must never go back, each topic must end in detail/ and the
		// cellID, and each entry is tester:messageId.
		for (SystemMessage sm = floor._received.poll(); sm != null; sm = floor._received.poll()) {
			RitdbEvent ev = new RitdbEvent(sm.getPayload());
			assertTrue(ev.getEventTimeMs() >= lastTime);
			lastTime = ev.getEventTimeMs();
			assertEquals("detail/" + ev.getMetadataValue("cellID"), sm.getTopicExtension());
			sent.add(ev.getMetadataValue("cellID") + ":" + sm.getMessageId());
		}
		floor.close();
		return sent;
	}

	@Test
	public void replaysEachTestersFileInTimeOrder() throws Exception {
		// Starts one hour before T0. Message ids count per tester, 0 to 3, and all eight events
		// come in time order.
		assertEquals(Arrays.asList("T1:0", "T2:0", "T1:1", "T2:1", "T1:2", "T2:2", "T1:3", "T2:3"),
				replay("startTime=2026-12-01T07:00:00", "maxTime=4", "timeScale=3000"));
	}

	@Test
	public void replayStopsAtMaxEventsOrMaxTimeAndSendIntervalSendsEveryEvent() throws Exception {
		// maxEvents=2 stops each tester after two events; the shorter maxTime below gives the same
		// four.
		assertEquals(Arrays.asList("T1:0", "T2:0", "T1:1", "T2:1"),
				replay("startTime=2026-12-01T08:00:00", "maxTime=4", "timeScale=3000", "maxEvents=2"));
		assertEquals(Arrays.asList("T1:0", "T2:0", "T1:1", "T2:1"),
				replay("startTime=2026-12-01T08:00:00", "maxTime=1", "timeScale=3000"));
		// Without timeScale, sendInterval sends each event in turn; maxTesters=1 replays one
		// tester, either T1 or T2.
		List<String> sent = replay("startTime=2026-12-01T08:00:00", "maxTime=4", "sendInterval=20", "maxTesters=1");
		assertEquals(4, sent.size());
		assertTrue(sent.containsAll(Arrays.asList("T1:0", "T1:1", "T1:2", "T1:3"))
				|| sent.containsAll(Arrays.asList("T2:0", "T2:1", "T2:2", "T2:3")));
	}

	@Test
	public void aTesterWhoseLookupGoesUnansweredEndsAloneAndTheOthersReplay() throws Exception {
		_silentTo = "T2";
		try {
			// T2's lookup is never answered, so only T1's four events go out and the replay still
			// ends.
			assertEquals(Arrays.asList("T1:0", "T1:1", "T1:2", "T1:3"),
					replay("startTime=2026-12-01T07:00:00", "maxTime=4", "timeScale=3000"));
		} finally {
			_silentTo = null;
		}
	}

	@Test
	public void aSendThatFailedGoesAgainBeforeTheNextEvent() throws Exception {
		Listener floor = new Listener("+/+/+/events/+/detail/#");
		CellSimMain master = new CellSimMain(null, args("startTime=2026-12-01T06:00:00", "maxTime=1"));
		new CellSimPortal(args("systemName=T1", "startTime=2026-12-01T07:00:00", "stopTime=2026-12-01T11:00:00",
				"sendInterval=20"), master) {
			int _sent;

			public boolean sendSmToCell(SystemMessage sm) { // the second event fails to go once
				// The second events send returns false without sending; && stops before super, so
				// nothing is published for it.
				return !(sm.getApi().equals("events") && ++_sent == 2) && super.sendSmToCell(sm);
			}
		}.startTimer(0);
		// A fixed one-second wait for the four sends.
		Thread.sleep(1000);
		List<String> sent = new ArrayList<>();
		for (SystemMessage sm = floor._received.poll(); sm != null; sm = floor._received.poll())
			sent.add(sm.getMessageId() + ":" + new RitdbEvent(sm.getPayload()).getString("OEE_STATE"));
		// All four arrive with ids 0 to 3 in order, so the failed event went again with its own id
		// before the third.
		assertEquals(Arrays.asList("0:idle", "1:productive", "2:down", "3:setup"), sent);
		master.close();
		floor.close();
	}
}
