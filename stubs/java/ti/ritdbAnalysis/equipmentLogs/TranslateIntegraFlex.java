// Stand-in for the equipment-log translator ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFlex, outside
// code that no registry serves. It reads the plain raw log layout of the README: table
// logInfo(testerId, pgmGuid, startTime yyyy-MM-ddTHH:mm:ss UTC) and table boards(slot, boardType, serial);
// it writes them as ritdb1 rows (entity 1 the log, one entity per board) and drops the raw tables.
package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import obviTor.TranslatorInterface;
import rtalk.models.ModelInterface;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbRow;

public class TranslateIntegraFlex implements TranslatorInterface {
	private String _testerId;
	private String _pgmGuid;
	private String _startTime;

	public String getUUID(Connection conn, ModelInterface model) {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT pgmGuid FROM logInfo")) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			model.getPortal().logError("no program GUID: " + e.getMessage());
			return null;
		}
	}

	public boolean translate(Connection conn, ModelInterface model) throws SQLException {
		try (Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT testerId, pgmGuid, startTime FROM logInfo")) {
				rs.next();
				_testerId = rs.getString(1);
				_pgmGuid = rs.getString(2);
				_startTime = rs.getString(3);
			}
			long sequence = RitdbEvent.eventTimeOfPattern(_startTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss") * 1000;
			st.execute("CREATE TABLE ritdb1(sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2)");
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ritdb1 VALUES (?,?,?,?,?,?)");
					ResultSet rs = st.executeQuery("SELECT slot, boardType, serial FROM boards ORDER BY slot")) {
				new RitdbRow(sequence, 1, 0, "TESTER_ID", _testerId, null).insert(ps);
				new RitdbRow(sequence, 1, 0, "PGM_GUID", _pgmGuid, null).insert(ps);
				for (long eid = 2; rs.next(); eid++) {
					new RitdbRow(sequence, eid, 0, "BOARD_SLOT", rs.getLong(1), null).insert(ps);
					new RitdbRow(sequence, eid, 0, "BOARD_TYPE", rs.getString(2), null).insert(ps);
					new RitdbRow(sequence, eid, 0, "BOARD_SERIAL", rs.getString(3), null).insert(ps);
				}
			}
			st.execute("DROP TABLE logInfo");
			st.execute("DROP TABLE boards");
		}
		return true;
	}

	public void updateGuruKeys(HashMap<String, String> guruKeys) {
		guruKeys.put("ri.sys.PgmLoadMarker", _pgmGuid);
		guruKeys.put("ri.sys.SystemID", _testerId);
		guruKeys.put("ri.sys.ObjClass", "EquipmentLog");
		guruKeys.put("ri.sys.StartTimeUTC", _startTime);
	}

	public String getVersion() {
		return "1.0";
	}
}
