package obviTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.models.ModelInterface;
import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

public class ArchiverDefault implements ArchiverInterface {

	@Override
	public String getVersion() {
		return "201117";
	}
	
   /**
    * checks whether an object with this uuid as ri.sys.PgmLoadMarker is already in the archive
    * @param uuid
    * @param model
    * @return true if the uuid is already present
    */
	@Override
	public boolean ifPresent(String uuid,ModelInterface model) {

        HashMap<String, String> tMap = new HashMap<String, String>();
        tMap.put("ri.sys.PgmLoadMarker", uuid);

        GuruObject test = GuruUtilities.guruObjectKeys(tMap, model.getPortal());

		return !test.isNull();
	}
	

	
	   /**
     * save to archive.  Counterpart to retrieve call - here save to guru objectStore
     * @param input  SysystemMessage with file to be saved as payload
     * @param conn open SQL connection, closed before the file is read
     * @param dbFile file on disk that SQL connection points to, deleted after reading
     * @param guruKeys map of keys to be saved to guru
     * @param model
     * @return
     */
	@Override
	public boolean save(SystemMessage input, Connection conn,File dbFile,HashMap<String, String> guruKeys,ModelInterface model) {
		SystemMessage reply = new SystemMessage("guru", "action", null, model.getPortal().getChannel());
		reply.setTopicExtension(input.getTopicExtension());

	    this.getGuruKeys(guruKeys);
		
	    reply.getPayload().startOmap("OS");
	    reply.getPayload().put("attributes");
	    reply.add(guruKeys);
	    reply.getPayload().end();

		InputStream din = null;
		try {
			conn.close();
			 int flen = (int) dbFile.length();
			 din = new FileInputStream(dbFile);
			 byte[] bytes = new byte[flen];
			 int cnt = din.read(bytes);
			 if (cnt != flen) {
				 System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			 }

			 reply._payload.put(bytes); 
			 dbFile.delete();

		} catch (Exception e) {
			model.getPortal().logError(e);

			dbFile.delete();
			return false;

		} finally {
			try { din.close(); } catch (Exception e) { }
		}

		model.modelSendSmToCellSync(reply);
		return true;
	}
	

/**
 * hook to attach keys for guru object matching; the default returns the keys unchanged
 * @param guruKeys
 * @return
 */
	@Override
	public HashMap<String, String> getGuruKeys(HashMap<String, String> guruKeys) {
		

		return guruKeys;
	}
	
	@Override
    public GuruObject getReference(SmOmap query,ModelInterface model) {

    	 // fetch the object matching the query with the latest start time
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("ri.sys.Cid");

        HashMap<String, SmArray> reply = GuruUtilities.guruKeyValues(query, keys, "limit:1:max:ri.sys.StartTimeUTC",model.getPortal());

        if (reply == null) {
            return new GuruObject();
        }
        ArrayList<String> cids = reply.get("ri.sys.Cid").toList();
        if (cids.size() == 0) {
            return new GuruObject();
        }

        HashMap<String, String> fetch = new HashMap<String, String>();
        fetch.put("ri.sys.Cid", cids.get(0));
        return GuruUtilities.guruObjectRetrieve(fetch, model.getPortal());
    }
}
