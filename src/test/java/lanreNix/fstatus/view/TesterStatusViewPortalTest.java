/*
 * Checks that a TesterStatusViewPortal starts from each tester's latest state, read from a running
 * RITdbEventAchiverPortal, and then follows live events. Also checks that testers from events and
 * from history rows are kept in name order. Each cell reads as name, state and event.
 */
package lanreNix.fstatus.view;

import static lanreNix.TestSupport.args;
import static lanreNix.TestSupport.event;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lanreNix.TestSupport.Listener;
import lanreNix.archive.RITdbEventAchiverPortal;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

public class TesterStatusViewPortalTest {
	static final long T0 = 1796112000000L;

	static List<String> cells(TesterStatusPanel panel) {
		List<String> cells = new ArrayList<>();
		// Copies the list first, so the loop reads one snapshot.
		for (TesterStatusPanel.Tester t : new ArrayList<>(panel.testers))
			cells.add(t._name + " " + t.state + " " + t.event);
		return cells;
	}

	static List<String> waitFor(TesterStatusPanel panel, int n) throws InterruptedException {
		// Waits up to ten seconds for n testers, then 200 ms more for their states to settle.
		for (int i = 0; i < 100 && panel.testers.size() < n; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		return cells(panel);
	}

	@Test
	public void startsWithEachTestersLatestStateFromTheArchiveThenFollowsEvents() throws Exception {
		String tmp = Files.createTempDirectory("archive").toString();
		GuruObject.createTmpDirectory(args("tmpDir=" + tmp));
		RITdbEventAchiverPortal archiver = new RITdbEventAchiverPortal(null, args("channel=eventArchive", "tmpDir=" + tmp));
		Listener cell = new Listener();
		cell.sendEvent("cellA", 0, "T2", T0, "down", 9);
		cell.sendEvent("cellA", 1, "T1", T0 + 1000, "idle", 7);
		cell.sendEvent("cellA", 2, "T1", T0 + 2000, "productive", 8);
		// A fixed second for the archive to store all three events before the view asks it.
		Thread.sleep(1000);
		TesterStatusViewPortal view = new TesterStatusViewPortal(null, args("channel=statusT"));
		// T1 shows its later event (productive, 8) and not idle; names are upper-cased and numbers
		// prefixed with ev.
		assertEquals(List.of("T1 productive ev8", "T2 down ev9"), waitFor(view._status, 2));
		cell.sendEvent("cellA", 3, "T3", T0 + 3000, "setup", 4);
		cell.sendEvent("cellA", 4, "T1", T0 + 4000, "down", 10);
		// The new T3 goes in name order after T2, and T1 moves to its newer event.
		assertEquals(List.of("T1 down ev10", "T2 down ev9", "T3 setup ev4"), waitFor(view._status, 3));
		view.close();
		archiver.close();
		cell.close();
	}

	@Test
	public void testersFromEventsAndHistoryAreKeptInNameOrder() {
		TesterStatusPanel panel = new TesterStatusPanel(null);
		for (String tester : new String[] { "t3", "t1" }) {
			SystemMessage sm = new SystemMessage("cell", "events", "0", null);
			event(tester, T0, "idle", 1, 1).copyToMessage(sm.getPayload());
			panel.processMsg(sm);
		}
		SystemMessage history = new SystemMessage("statusT", "updateHistory", "1", null);
		history.getPayload().startOmap("reply");
		history.getPayload().end();
		history.getPayload().startArray();
		// History rows are eid, tester, state, event number. The events' t3 and t1 show as T3 and
		// T1, and all four come out sorted.
		for (Object item : new Object[] { 5L, "T2", "down", 3L, 6L, "T0", "setup", 4L })
			history.getPayload().put(item);
		history.getPayload().end();
		panel.processMsg(history);
		assertEquals(List.of("T0 setup ev4", "T1 idle ev1", "T2 down ev3", "T3 idle ev1"), cells(panel));
		panel._frame.dispose();
	}
}
