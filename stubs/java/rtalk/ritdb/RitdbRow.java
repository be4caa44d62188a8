// Stand-in for the rtalk framework's RitdbRow (the maker's code is not here): one row of a RITdb file's
// table ritdb1(sequence, entityID, indexID, name, value, value2).
package rtalk.ritdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RitdbRow {
	public long _sequence;
	public long _entityId;
	public long _indexId;
	public String _name;
	public Object _value;
	public Object _value2;

	public RitdbRow(long sequence, long entityId, long indexId, String name, Object value, Object value2) {
		_sequence = sequence;
		_entityId = entityId;
		_indexId = indexId;
		_name = name;
		_value = value;
		_value2 = value2;
	}

	/** adds this row under entity eid to a container's insert */
	public void insert(long eid, PreparedStatement ps) {
		try {
			ps.setLong(1, _sequence);
			ps.setLong(2, eid);
			ps.setLong(3, _indexId);
			ps.setString(4, _name);
			ps.setObject(5, _value);
			ps.setObject(6, _value2);
			ps.executeUpdate();
		} catch (SQLException e) {
			System.err.println("ERROR row " + _name + " not inserted: " + e);
		}
	}

	public void insert(PreparedStatement ps) {
		insert(_entityId, ps);
	}
}
