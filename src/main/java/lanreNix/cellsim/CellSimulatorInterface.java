/*
 * Contract through which callers configure a simulator with string key-value parameters and pull
 * SystemMessage values from it.
 */
package lanreNix.cellsim;

import java.util.HashMap;

import rtalk.sm.SystemMessage;

public interface CellSimulatorInterface {

  SystemMessage writeNext(int sendInterval);

  boolean setParameters(HashMap<String, String> map);

  boolean atEnd();

  String sourceName();
}
