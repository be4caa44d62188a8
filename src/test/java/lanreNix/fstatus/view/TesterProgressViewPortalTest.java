/*
 * Tests TesterProgressPanel: each tester row has 480 one-minute slots, eight hours, and an event
 * paints the slot of its time with a state number. The first event makes the portal ask
 * eventArchive for the two hours before it. Setup stops the timer so slots don't move during a
 * test, and state() turns minutes back into a slot index.
 */
package lanreNix.fstatus.view;

import static lanreNix.TestSupport.args;
import static lanreNix.TestSupport.event;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

public class TesterProgressViewPortalTest {
	static final long T0 = 1796112000000L;
	static final long MINUTE = 60000L; // one time slot at the default 8 hours
	TesterProgressViewPortal _view;
	TesterProgressPanel _panel;

	@Before
	public void start() throws Exception {
		_view = new TesterProgressViewPortal(null, args("channel=progressT"));
		_panel = _view._progress;
		_view._timer.stop(); // the slots stay where the first event put them
	}

	@After
	public void stop() {
		_view.close();
		_panel._frame.dispose();
	}

	static SystemMessage events(int msgId, String tester, long timeMs, String state) {
		SystemMessage sm = new SystemMessage("cell", "events", Integer.toString(msgId), null);
		// Event number msgId and event id msgId + 1, at timeMs.
		event(tester, timeMs, state, msgId, msgId + 1).copyToMessage(sm.getPayload());
		return sm;
	}

	int state(int tester, long minutesBack) {
		// Slot (480 - minutesBack) % 480: 0 minutes back is slot 0, 30 back is 450, 90 back is
		// 390.
		return _panel.testers[tester].state[(int) ((480 - minutesBack) % 480)];
	}

	@Test
	public void eventsPaintTheirTesterRowAndTheFirstAsksTheArchiveForTwoHours() throws Exception {
		// Catches the queryHistory request the portal sends to the archive.
		Listener archive = new Listener("+/+/eventArchive/queryHistory/#");
		Listener cell = new Listener();
		cell.sendEvent("cell1", 0, "t1", T0, "productive", 1);
		cell.sendEvent("cell1", 1, "t2", T0, "down", 1);
		SystemMessage query = archive.next();
		SmOmap rLinda = (SmOmap) query.nextOmap().get("rLinda");
		// The last rLinda entry limits seq to the two hours before T0, in microseconds.
		assertEquals(List.of("seq", "between", Long.toString((T0 - 7200000) * 1000), Long.toString(T0 * 1000)),
				((SmArray) rLinda.valueAt(rLinda.keys().size() - 1)).toList());
		// Waits up to five seconds for the second tester's row.
		for (int i = 0; i < 50 && _panel.testers[1] == null; i++)
			Thread.sleep(100);
		// Rows are in order of arrival, with names upper-cased: t1 shows as T1.
		assertEquals("T1", _panel.testers[0]._name);
		assertEquals("T2", _panel.testers[1]._name);
		// productive paints 3 and down paints 4.
		assertEquals(3, state(0, 0));
		assertEquals(4, state(1, 0));
		archive.close();
		cell.close();
	}

	@Test
	public void eventsFallInTheSlotOfTheirTimeAndASlotKeepsItsHighestState() {
		_panel.processMsg(events(0, "t1", T0, "idle"));
		_panel.processMsg(events(1, "t1", T0 - 30 * MINUTE, "down"));
		_panel.processMsg(events(2, "t1", T0 - 30 * MINUTE, "idle"));
		_panel.processMsg(events(3, "t1", T0 - 90 * MINUTE, "unknownState"));
		// idle is 1; at 30 minutes back down (4) stays over the later idle; an unknown state
		// paints 0.
		assertEquals(1, state(0, 0));
		assertEquals(4, state(0, 30));
		assertEquals(0, state(0, 90));
	}

	@Test
	public void historyRowsPaintOnlyCompleteEvents() {
		_panel.processMsg(events(0, "t1", T0, "idle"));
		SystemMessage history = new SystemMessage("progressT", "updateHistory", "1", null);
		history.getPayload().startOmap("history");
		history.getPayload().end();
		history.getPayload().startArray();
		// Rows are seq, eid, name, value. Event 5 has no EVENT_NUMBER, so 20 minutes back stays 0;
		// event 6 has all three and paints down on T2, row 1 after t1.
		Object[] rows = { (T0 - 20 * MINUTE) * 1000, 5L, "OEE_STATE", "setup", (T0 - 20 * MINUTE) * 1000, 5L,
				"EVENT_CELL_ID", "T2", (T0 - 10 * MINUTE) * 1000, 6L, "OEE_STATE", "down",
				(T0 - 10 * MINUTE) * 1000, 6L, "EVENT_NUMBER", 3L, (T0 - 10 * MINUTE) * 1000, 6L, "EVENT_CELL_ID", "T2" };
		for (Object item : rows)
			history.getPayload().put(item);
		history.getPayload().end();
		_panel.processMsg(history);
		assertEquals("T2", _panel.testers[1]._name);
		assertEquals(4, state(1, 10));
		assertEquals(0, state(1, 20));
	}
}
