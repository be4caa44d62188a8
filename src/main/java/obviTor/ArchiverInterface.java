package obviTor;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import rtalk.models.ModelInterface;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

/**
 * archiving strategy used by the reflector to store reflected sqlite files as GuruObjects
 * and to look up earlier files for comparison
 */
public interface ArchiverInterface {
	/**
	 * checks whether a program with this uuid was already archived
	 * @param uuid program uuid extracted by the translator
	 * @param model gives access to the portal
	 * @return true if already present
	 */
	public boolean ifPresent(String uuid,ModelInterface model);
	public boolean save(SystemMessage inputSm,Connection conn,File dbFile,HashMap<String, String> guruKeys,ModelInterface model);
	/**
	 * picks a reference log file from the archive
	 * CompareInterface provides a query appropriate for its analysis
	 * @param query  filter used to find the best matching guru reference file
	 * @param model gives access to the portal
	 * @return
	 */
	public GuruObject getReference(SmOmap query,ModelInterface model);
    public HashMap<String, String> getGuruKeys(HashMap<String, String> guruKeys);
    
    public abstract String getVersion();

}
