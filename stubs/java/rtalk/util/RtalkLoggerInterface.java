// Stand-in for the rtalk framework's RtalkLoggerInterface (the maker's code is not here): the logging
// side of a portal; RtalkAppPortal implements it.
package rtalk.util;

public interface RtalkLoggerInterface {
	void log(String msg);

	void logError(String msg);
}
