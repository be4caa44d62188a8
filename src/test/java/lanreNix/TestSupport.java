/*
 * Starts one mosquitto broker per JVM on a free port and gives its URL to every portal the tests
 * build. args() parses key=value words into a map and always adds that broker, so any portal made
 * from it connects there. Listener is a portal that only queues what it is handed, so a test can
 * wait on the queue for replies and published messages. event() and ritdbFile() build RITdb events
 * with the row names the portals read, and write them to SQLite files in the ritdb1 layout.
 */
package lanreNix;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

/** a mosquitto of the tests' own, a portal that collects what it receives, and RITdb test files */
public class TestSupport {
	/**
	 * Cached broker URL. It is set only after a connect to the new port succeeds, so a start that
	 * gives up leaves it null and the next call starts another broker.
	 */
	private static String _broker;

	public static synchronized String broker() throws Exception {
		if (_broker != null)
			return _broker;
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed again here so that mosquitto
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		Process p = new ProcessBuilder(exe, "-p", Integer.toString(port)).redirectErrorStream(true)
				.redirectOutput(new File("target/mosquitto.log")).start();
		// The broker is stopped only by this hook, when the JVM exits, so one broker serves every
		// test class in the run.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Tries to connect up to 50 times, 100 ms apart, about five seconds in all, before it
		// gives up with the exception below.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return _broker = "tcp://localhost:" + port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("mosquitto did not start");
	}

	/** key=value words plus the test broker */
	public static HashMap<String, String> args(String... words) throws Exception {
		HashMap<String, String> map = RtalkAppPortal.parseArgs(words);
		map.put("broker", broker());
		return map;
	}

	public static class Listener extends RtalkAppPortal {
		public LinkedBlockingQueue<SystemMessage> _received = new LinkedBlockingQueue<>();

		public Listener(String... topics) throws Exception {
			// With no words, args() holds only the broker, so a Listener just connects and
			// subscribes to what it is given.
			createConnection(args());
			for (String topic : topics)
				_connection.subscribeBasic(topic, 1);
		}

		/**
		 * Overrides delivery so that each message handed to this portal is queued and nothing else
		 * happens with it.
		 */
		public void passSmToApp(SystemMessage sm) {
			_received.add(sm);
		}

		public SystemMessage next() throws InterruptedException {
			// Waits up to 15 seconds and gives null on timeout, so a caller that reads the result
			// at once fails with a NullPointerException instead of hanging.
			return _received.poll(15, TimeUnit.SECONDS);
		}

		/** sends one events message holding one event of that tester */
		public void sendEvent(String channel, int msgId, String tester, long timeMs, String state, long number) {
			SystemMessage sm = new SystemMessage(channel, "events", Integer.toString(msgId), null);
			sm.setTopicExtension("detail/" + tester);
			// The event id is msgId + 1 (message 0 carries event 1), and the event is written into
			// the message payload before the send.
			event(tester, timeMs, state, number, msgId + 1).copyToMessage(sm.getPayload());
			sendSmToCell(sm);
		}
	}

	public static RitdbEvent event(String tester, long timeMs, String state, long number, long eid) {
		// Times are kept in microseconds, so timeMs * 1000; T0 becomes 1796112000000000.
		RitdbEvent ev = new RitdbEvent(eid, timeMs * 1000);
		ev.addMetadata("cellID", tester);
		ev.addRow("ENTITY_TYPE", "EVENT");
		ev.addRow("OEE_STATE", state);
		ev.addRow("EVENT_NUMBER", number);
		ev.addRow("EVENT_CELL_ID", tester);
		return ev;
	}

	/** a RITdb file of events of one tester, one every stepMs from startMs, states taken in turn */
	public static File ritdbFile(File file, String tester, long startMs, long stepMs, String... states)
			throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			// The table is created without IF NOT EXISTS, so the file must not already hold a
			// ritdb1 table.
			c.createStatement().execute(
					"CREATE TABLE ritdb1(sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO ritdb1 VALUES (?,?,?,?,?,?)");
			// Event i gets time startMs + i * stepMs, event number i and id i + 1; four states
			// with a half-hour step give ids 1 to 4 at start, +30, +60 and +90 minutes.
			for (int i = 0; i < states.length; i++)
				event(tester, startMs + i * stepMs, states[i], i, i + 1).forEachRow(r -> r.insert(ps));
		}
		return file;
	}
}
