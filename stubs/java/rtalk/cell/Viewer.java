// Stand-in for the maker's whiteboard and for the viewer that draws view models: on channel whiteboard it
// answers a createSubscriber by sending subscribe to the portal that offered its view, and prints each
// omap of the view messages it gets, one line each.
package rtalk.cell;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

public class Viewer extends RtalkAppPortal {

	public Viewer(HashMap<String, String> args) {
		_channel = args.getOrDefault("channel", "whiteboard");
		createConnection(args);
	}

	public void passSmToApp(SystemMessage sm) {
		if (sm.getApi().equals("createSubscriber")) {
			System.out.println("subscribing to " + sm.getSource());
			sendSmToCell(new SystemMessage(sm.getSource(), "subscribe", null, null));
			return;
		}
		for (Object item = sm.getPayload().getObject(); item != null; item = sm.getPayload().getObject())
			System.out.println(sm.getApi() + " from " + sm.getSource() + ": " + item);
	}

	public static void main(String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");
		new Viewer(startupArgs).monitorInput();
	}
}
