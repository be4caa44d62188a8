// Stand-in for the test equipment, a device. In this order, as its args ask: marker=WORD sends an
// equipEventsMarker WORD; name=NAME dir=DIR sends equipEventsMarker start NAME DIR; events=FILE sends each
// event of that RITdb file as an equipEvents message; end sends equipEventsMarker end; file=FILE api=API
// sends the file's bytes on API. Messages go to channel= (default tester1); then it exits.
package rtalk.cell;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class Tester extends RtalkAppPortal {
	private int _messageId = 0;

	public Tester(HashMap<String, String> args) {
		initConnection(args);
		createConnection(args);
	}

	private SystemMessage message(String api) {
		return new SystemMessage(_args.getOrDefault("channel", "tester1"), api, Integer.toString(_messageId++), null);
	}

	private void send(String api, Object... items) {
		SystemMessage sm = message(api);
		for (Object item : items)
			sm.getPayload().put(item);
		sendSmToCell(sm);
	}

	private void sendEvents(File file) throws Exception {
		RITdbContainer source = new RITdbContainer(this);
		source._srcFile = file;
		source.openDb();
		source.startQuery("SELECT * FROM ritdb1 ORDER BY entityID");
		for (RitdbEvent ev = source.getNextEvent(); ev != null; ev = source.getNextEvent()) {
			SystemMessage sm = message("equipEvents");
			ev.copyToMessage(sm.getPayload());
			sendSmToCell(sm);
		}
		source.queryDone();
		source.close();
	}

	public void passSmToApp(SystemMessage sm) {
	}

	public static void main(String[] args) throws Exception {
		HashMap<String, String> a = parseArgs(args);
		a.put("standalone", "true");
		Tester tester = new Tester(a);
		if (a.containsKey("marker"))
			tester.send("equipEventsMarker", a.get("marker"));
		if (a.containsKey("name"))
			tester.send("equipEventsMarker", "start", a.get("name"), a.get("dir"));
		if (a.containsKey("events"))
			tester.sendEvents(new File(a.get("events")));
		if (a.containsKey("end"))
			tester.send("equipEventsMarker", "end");
		if (a.containsKey("file"))
			tester.send(a.get("api"), (Object) Files.readAllBytes(new File(a.get("file")).toPath()));
		tester.close();
	}
}
