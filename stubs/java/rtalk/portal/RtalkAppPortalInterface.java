// Stand-in for the rtalk framework's RtalkAppPortalInterface (the maker's code is not here): what models
// and the guru client reach through a portal.
package rtalk.portal;

import rtalk.sm.SystemMessage;

public interface RtalkAppPortalInterface {
	String getChannel();

	void logError(String msg);

	void logError(Exception e);

	SystemMessage sendSyncSmToCell(SystemMessage sm, Integer timeoutMs);
}
