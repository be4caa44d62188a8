// Stand-in for the rtalk framework's RtalkModelPortal (the maker's code is not here): a portal that creates
// the class named by its "model" arg through its (RtalkAppPortal, SystemMessage, HashMap) constructor and
// hands it the messages, ping, set and close.
package rtalk.models;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkMqttConnector;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;

public class RtalkModelPortal extends RtalkAppPortal {
	private ModelInterface _model;

	public RtalkModelPortal(SystemMessage sm, HashMap<String, String> args) {
		_channel = args.get("channel");
		initConnection(args);
		try {
			_model = (ModelInterface) Class.forName(args.get("model"))
					.getConstructor(RtalkAppPortal.class, SystemMessage.class, HashMap.class).newInstance(this, sm, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create model " + args.get("model"), e);
		}
		createConnection(args);
	}

	public void finishConnection(RtalkMqttConnector conn) {
		_model.modelInit();
	}

	public void passSmToApp(SystemMessage sm) {
		_model.modelReceiveSmFromCell(sm);
	}

	public String getVersion() {
		return _model.getVersion();
	}

	public void extendPingResponse(SmCborBuffer reply) {
		_model.modelExtendPing(reply);
	}

	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
		_model.modelHandleAdminSet(sm, setCmds);
		return setCmds;
	}

	public void close() {
		_model.modelClose();
		super.close();
	}
}
