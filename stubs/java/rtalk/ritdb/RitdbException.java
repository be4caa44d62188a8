// Stand-in for the rtalk framework's RitdbException (the maker's code is not here): a failure on a RITdb file.
package rtalk.ritdb;

public class RitdbException extends Exception {
	public RitdbException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
