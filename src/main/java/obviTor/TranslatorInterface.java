package obviTor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import rtalk.models.ModelInterface;

/**
 * translates an imported sqlite database into a clean sqlite file.
 */
public interface TranslatorInterface {
	public boolean translate(Connection conn,ModelInterface model) throws SQLException;
	public String getUUID(Connection conn,ModelInterface model);
	public void updateGuruKeys(HashMap<String, String> guruKeys);
    public String getVersion();
}
