// Stand-in for the maker's cell, the host program that starts portals with no main of their own: creates
// the class named by the portal= arg through its (SystemMessage, HashMap) constructor with all the args,
// then reads typed commands.
package rtalk.cell;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

public class CellLauncher {
	public static void main(String[] args) throws ReflectiveOperationException {
		HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
		startupArgs.put("standalone", "true");
		RtalkAppPortal portal = (RtalkAppPortal) Class.forName(startupArgs.get("portal"))
				.getConstructor(SystemMessage.class, HashMap.class).newInstance(null, startupArgs);
		portal.monitorInput();
	}
}
