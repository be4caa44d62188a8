// Stand-in for the rtalk framework's ModelInterface (the maker's code is not here): a model that an
// RtalkModelPortal runs.
package rtalk.models;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortalInterface;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;

public interface ModelInterface {
	RtalkAppPortalInterface getPortal();

	void modelSendSmToCellSync(SystemMessage sm);

	void modelInit();

	void modelReceiveSmFromCell(SystemMessage sm);

	void modelExtendPing(SmCborBuffer reply);

	void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds);

	void modelClose();

	String getVersion();
}
