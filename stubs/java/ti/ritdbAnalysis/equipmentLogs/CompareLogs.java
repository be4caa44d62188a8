// Stand-in for the equipment-log comparer ti.ritdbAnalysis.equipmentLogs.CompareLogs, outside code that no
// registry serves. It compares the boards of a translated log with those of the same tester's last stored
// log and writes one RitdbEvent per board (by serial) that now sits in another slot.
package ti.ritdbAnalysis.equipmentLogs;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import obviTor.CompareInterface;
import rtalk.models.ModelInterface;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

public class CompareLogs implements CompareInterface {
	private static final String SLOTS = "SELECT e.value, s.value, e.sequence FROM ritdb1 e JOIN ritdb1 s "
			+ "ON s.entityID = e.entityID AND s.name = 'BOARD_SLOT' WHERE e.name = 'BOARD_SERIAL'";

	/** the last log of the same tester and kind */
	public SmOmap getReferenceQuery(HashMap<String, String> guruKeys) {
		return new SmOmap("query").put("ri.sys.SystemID", guruKeys.get("ri.sys.SystemID")).put("ri.sys.ObjClass",
				guruKeys.get("ri.sys.ObjClass"));
	}

	/** false when a board moved; the buffer then holds one event per moved board */
	public boolean compare(Connection conn, File reference, HashMap<String, String> guruKeys, SmCborBuffer buffer,
			ModelInterface model) {
		Connection ref = RITdbUtilities.openDb(reference, model.getPortal());
		if (ref == null)
			return true;
		boolean same = true;
		try (Statement old = ref.createStatement(); Statement now = conn.createStatement()) {
			HashMap<String, Long> oldSlots = new HashMap<>();
			try (ResultSet rs = old.executeQuery(SLOTS)) {
				while (rs.next())
					oldSlots.put(rs.getString(1), rs.getLong(2));
			}
			try (ResultSet rs = now.executeQuery(SLOTS)) {
				for (long eid = 1; rs.next();) {
					Long from = oldSlots.get(rs.getString(1));
					if (from == null || from == rs.getLong(2))
						continue;
					same = false;
					RitdbEvent move = new RitdbEvent(eid++, rs.getLong(3));
					move.addMetadata("cellID", guruKeys.get("ri.sys.SystemID"));
					move.addRow("BOARD_SERIAL", rs.getString(1));
					move.addRow("FROM_SLOT", from);
					move.addRow("TO_SLOT", rs.getLong(2));
					move.copyToMessage(buffer);
				}
			}
			ref.close();
		} catch (SQLException e) {
			model.getPortal().logError(e);
		}
		return same;
	}

	public String getVersion() {
		return "1.0";
	}
}
