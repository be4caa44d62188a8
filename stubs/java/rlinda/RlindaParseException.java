// Stand-in for the maker's rLinda RlindaParseException (its code is not here): an rLinda form MakeQuery
// doesn't know.
package rlinda;

public class RlindaParseException extends Exception {
	public RlindaParseException(String msg) {
		super(msg);
	}
}
