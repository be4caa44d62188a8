package obviTor;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import rtalk.models.ModelInterface;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

public interface CompareInterface {
	/**
	 * populates buffer with anomaly object
	 * @param conn
	 * @param avoid
	 * @param guruKeys
	 * @param buffer
	 * @return false if differences were found; the buffer is then sent as a move event
	 */
	public boolean compare(Connection conn,File avoid,HashMap<String, String> guruKeys,SmCborBuffer buffer,ModelInterface model);
    public String getVersion();
    public SmOmap getReferenceQuery(HashMap<String, String> guruKeys);
}
